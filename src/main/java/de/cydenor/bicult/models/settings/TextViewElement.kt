/*
 * Describes a plain text row with a title, visible in BOTH editions by default.
 */
package de.cydenor.bicult.models.settings

import de.cydenor.bicult.models.LuminaireEdition

class TextViewElement(
    var title: String,
    visibleInLuminaireEdition: LuminaireEdition = LuminaireEdition.BOTH,
) :
    SettingsElement(visibleInLuminaireEdition)
