/*
 * Enumerates the three click actions defined for settings entries.
 */
package de.cydenor.bicult.models.settings

enum class SettingsClickAction {
    FactoryReset,
    DisbandGroup,
    HclDemoMode
}
