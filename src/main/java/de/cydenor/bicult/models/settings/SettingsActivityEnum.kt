/*
 * Lists the settings screens that navigation elements store in navigateTo and copy between each
 * other in copyValues.
 */
package de.cydenor.bicult.models.settings

enum class SettingsActivityEnum {
    None,
    TemperatureCurve,
    Calibration,
    AutomaticMode,
    General,
    Misc,
    SmartConnect,
    CreateGroup,
    EditGroup,
    EditLamp,
    Location,
    SiteNotice,
    PrivacyPolicy,
    Contact,
    Licences,
    ChangeGroupPin,
    ManageGroup,
    ManageSwitch,
    ShareSettings
}
