/*
 * Describes a titled on/off toggle whose checked state is read and written through a Boolean
 * property reference.
 */
package de.cydenor.bicult.models.settings

import de.cydenor.bicult.models.LuminaireEdition
import kotlin.reflect.KMutableProperty

class SwitchElement(
    val title: String,
    var isChecked: KMutableProperty<Boolean>,
    visibleInLuminaireEdition: LuminaireEdition = LuminaireEdition.BOTH,
) :
    SettingsElement(visibleInLuminaireEdition)
