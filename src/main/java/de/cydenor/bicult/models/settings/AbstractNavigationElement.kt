/*
 * Base for settings entries that hold a title, a SettingsActivityEnum target and a smart-connect
 * flag, with the edition passed on to SettingsElement. All three are var, so copyValues can update
 * an existing instance in place.
 */
package de.cydenor.bicult.models.settings

import de.cydenor.bicult.models.LuminaireEdition

abstract class AbstractNavigationElement(
    title: String,
    navigateTo: SettingsActivityEnum,
    isInSmartConnectMode: Boolean = false,
    visibleInLuminaireEdition: LuminaireEdition = LuminaireEdition.BOTH
) : SettingsElement(visibleInLuminaireEdition) {

    var title: String = title
    var navigateTo: SettingsActivityEnum = navigateTo
    var isInSmartConnectMode: Boolean = isInSmartConnectMode

    abstract fun copyValues(element: AbstractNavigationElement);
}
