/*
 * Settings entry with no data of its own, shown in both luminaire editions unless another edition
 * is given.
 */
package de.cydenor.bicult.models.settings

import de.cydenor.bicult.models.LuminaireEdition

class TutorialElement(
    visibleInLuminaireEdition: LuminaireEdition = LuminaireEdition.BOTH
) : SettingsElement(visibleInLuminaireEdition)
