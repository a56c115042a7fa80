/*
 * Describes a text row in the settings list that opens a dialog. Its String value is held in a
 * bound property, and the optional callbacks run when the dialog opens and closes.
 */
package de.cydenor.bicult.models.settings

import de.cydenor.bicult.models.LuminaireEdition
import kotlin.reflect.KMutableProperty

class EditTextElement(
    var title: KMutableProperty<String>,
    var dialogTitle: String,
    var dialogMessage: String,
    var isEditable: Boolean,
    visibleInLuminaireEdition: LuminaireEdition = LuminaireEdition.BOTH,
    var onDialogOpenAction: (() -> Unit)? = null,
    var onDialogCloseAction: (() -> Unit)? = null
) : SettingsElement(visibleInLuminaireEdition)
