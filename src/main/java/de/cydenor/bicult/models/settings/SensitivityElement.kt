/*
 * Describes a titled settings row whose Int value is reached through a KMutableProperty reference.
 */
package de.cydenor.bicult.models.settings

import de.cydenor.bicult.models.LuminaireEdition
import kotlin.reflect.KMutableProperty

class SensitivityElement(
    var title: String,
    var value: KMutableProperty<Int>,
    visibleInLuminaireEdition: LuminaireEdition = LuminaireEdition.BOTH,
) :
    SettingsElement(visibleInLuminaireEdition)
