/*
 * Settings entry holding only a mutable title, with the edition defaulting to BOTH.
 */
package de.cydenor.bicult.models.settings

import de.cydenor.bicult.models.LuminaireEdition

class ClipboardElement(
    title: String,
    visibleInLuminaireEdition: LuminaireEdition = LuminaireEdition.BOTH,
) : SettingsElement(visibleInLuminaireEdition) {

    var title: String = title
}
