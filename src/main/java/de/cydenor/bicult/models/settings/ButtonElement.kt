/*
 * Settings entry with a fixed title and a callback to run, visible per LuminaireEdition.
 */
package de.cydenor.bicult.models.settings

import de.cydenor.bicult.models.LuminaireEdition

class ButtonElement(
    val title: String,
    val action: () -> Unit,
    visibleInLuminaireEdition: LuminaireEdition = LuminaireEdition.BOTH,
) : SettingsElement(visibleInLuminaireEdition)
