/*
 * Settings entry pairing a mutable title with a mutable SettingsClickAction; the edition defaults
 * to BOTH.
 */
package de.cydenor.bicult.models.settings

import de.cydenor.bicult.models.LuminaireEdition

class ClickableTextViewElement(
    title: String,
    clickAction: SettingsClickAction,
    visibleInLuminaireEdition: LuminaireEdition = LuminaireEdition.BOTH
) : SettingsElement(visibleInLuminaireEdition) {
    var title: String = title
    var clickAction: SettingsClickAction = clickAction
}
