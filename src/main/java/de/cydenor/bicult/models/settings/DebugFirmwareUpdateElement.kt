/*
 * Settings entry with no data of its own beyond the LuminaireEdition it passes on.
 */
package de.cydenor.bicult.models.settings

import de.cydenor.bicult.models.LuminaireEdition

class DebugFirmwareUpdateElement(
    visibleInLuminaireEdition: LuminaireEdition = LuminaireEdition.BOTH
) : SettingsElement(visibleInLuminaireEdition)
