/*
 * Describes a group of two radio buttons. The selected value is read and written as an Int through
 * a KMutableProperty reference.
 */
package de.cydenor.bicult.models.settings

import de.cydenor.bicult.models.LuminaireEdition
import kotlin.reflect.KMutableProperty

class RadioButtonGroupElement(
    val firstButtonTitle: String,
    val secondButtonTitle: String,
    var value: KMutableProperty<Int>,
    visibleInLuminaireEdition: LuminaireEdition = LuminaireEdition.BOTH,
) :
    SettingsElement(visibleInLuminaireEdition)
