/*
 * A compact navigation row with an optional hint. By default the hint is empty and tied to the
 * SINGLE edition, while the row itself is visible in BOTH editions.
 */
package de.cydenor.bicult.models.settings

import de.cydenor.bicult.models.LuminaireEdition

class SmallNavigationElement(
    title: String,
    navigateTo: SettingsActivityEnum,
    hint: String = "",
    isInSmartConnectMode: Boolean = false,
    hintVisibleInLuminaireEdition: LuminaireEdition = LuminaireEdition.SINGLE,
    visibleInLuminaireEdition: LuminaireEdition = LuminaireEdition.BOTH
) : AbstractHintNavigationElement(
    title, navigateTo, hint, isInSmartConnectMode, hintVisibleInLuminaireEdition,
    visibleInLuminaireEdition
) {

    /**
     * Copies every field, including both visibility settings, but only when the source is also a
     * SmallNavigationElement. For any other type this element is left unchanged.
     */
    override fun copyValues(element: AbstractNavigationElement) {
        if (element is SmallNavigationElement) {
            title = element.title
            this.navigateTo = element.navigateTo
            hint = element.hint
            isInSmartConnectMode = element.isInSmartConnectMode
            hintVisibleInLuminaireEdition = element.hintVisibleInLuminaireEdition
            visibleInLuminaireEdition = element.visibleInLuminaireEdition
        }
    }
}
