/*
 * Adds a mutable hint text and a separate LuminaireEdition value for that hint to the navigation
 * element, while the element's own visibility edition is passed on to the parent unchanged.
 */
package de.cydenor.bicult.models.settings

import de.cydenor.bicult.models.LuminaireEdition

abstract class AbstractHintNavigationElement(
    title: String,
    navigateTo: SettingsActivityEnum,
    hint: String,
    isInSmartConnectMode: Boolean,
    hintVisibleInLuminaireEdition: LuminaireEdition,
    visibleInLuminaireEdition: LuminaireEdition = LuminaireEdition.BOTH
) : AbstractNavigationElement(
    title,
    navigateTo,
    isInSmartConnectMode,
    visibleInLuminaireEdition)
{

    var hint: String = hint
    var hintVisibleInLuminaireEdition: LuminaireEdition = hintVisibleInLuminaireEdition
}
