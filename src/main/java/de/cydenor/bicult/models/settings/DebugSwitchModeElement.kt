/*
 * Settings entry fixed at construction to one DebugSwitchMode, plus the edition for
 * SettingsElement.
 */
package de.cydenor.bicult.models.settings

import de.cydenor.bicult.models.LuminaireEdition

class DebugSwitchModeElement(
    val mode: DebugSwitchMode,
    visibleInLuminaireEdition: LuminaireEdition = LuminaireEdition.BOTH
) : SettingsElement(visibleInLuminaireEdition)
