/*
 * Settings entry bound to a mutable Int property reference; visible in both editions by default.
 */
package de.cydenor.bicult.models.settings

import de.cydenor.bicult.models.LuminaireEdition
import kotlin.reflect.KMutableProperty

class TimePickerElement(
    var minute: KMutableProperty<Int>,
    visibleInLuminaireEdition: LuminaireEdition = LuminaireEdition.BOTH
) : SettingsElement(visibleInLuminaireEdition)
