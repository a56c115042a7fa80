/*
 * Base class of the settings elements; each element carries a luminaire edition, BOTH by default.
 */
package de.cydenor.bicult.models.settings

import de.cydenor.bicult.models.LuminaireEdition

abstract class SettingsElement(var visibleInLuminaireEdition: LuminaireEdition = LuminaireEdition.BOTH)
