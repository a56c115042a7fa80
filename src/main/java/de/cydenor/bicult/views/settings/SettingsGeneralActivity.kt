/*
 * Builds the general settings list for one luminaire: its name, its serial number, the
 * reactivation behaviour and factory reset where they apply, and the version text. Which rows
 * appear depends on the luminaireSubtype and apiVersion of luminaireModel. A WithGroup luminaire
 * keeps only the name, serial number and version rows. Any other subtype also gets the reset
 * entry, and with API version LLWP it additionally gets the reactivation choice above that entry.
 */
package de.cydenor.bicult.views.settings

import android.os.Bundle

import de.cydenor.bicult.R
import de.cydenor.bicult.models.APIVersion
import de.cydenor.bicult.models.LuminaireSubtype
import de.cydenor.bicult.models.settings.ClickableTextViewElement
import de.cydenor.bicult.models.settings.ClipboardElement
import de.cydenor.bicult.models.settings.EditTextElement
import de.cydenor.bicult.models.settings.HeaderElement
import de.cydenor.bicult.models.settings.RadioButtonGroupElement
import de.cydenor.bicult.models.settings.SettingsClickAction
import de.cydenor.bicult.models.settings.TextViewElement

class SettingsGeneralActivity : SettingsBaseActivity(), FactoryResettable {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings_general)
    }

    override val titleResId: Int
        get() = R.string.general

    public override fun setSettingsElementData() {
        settingsElements.add(HeaderElement(getString(R.string.bicult_name_header)))
        // The name is editable only for a WithoutGroup luminaire whose model reports
        // userCanSetCustomAlias. In every other case isEditable is false.
        settingsElements.add(
            EditTextElement(
                title = luminaireModel::lampName,
                dialogTitle = getString(R.string.change_lamp_name),
                dialogMessage = getString(R.string.general_rename),
                isEditable = luminaireModel.luminaireSubtype === LuminaireSubtype.WithoutGroup
                        && luminaireModel.userCanSetCustomAlias
            )
        )

        settingsElements.add(HeaderElement(getString(R.string.serial_number)))
        settingsElements.add(
            ClipboardElement(
                title = luminaireModel.serialNumber
            )
        )

        // Inside this block, unqualified names such as luminaireSubtype and apiVersion are looked
        // up on luminaireModel first.
        with(luminaireModel) {
            if (luminaireSubtype !== LuminaireSubtype.WithGroup) {
                if (apiVersion === APIVersion.LLWP) {
                    settingsElements.add(HeaderElement(getString(R.string.reactivation_behavior)))
                    // Takes the two option labels and the reactivationBehavior property reference,
                    // through which the element can reach the model's value.
                    settingsElements.add(
                        RadioButtonGroupElement(
                            getString(R.string.turn_back_on_previous_state),
                            getString(R.string.turn_back_on_automatic),
                            luminaireModel::reactivationBehavior
                        )
                    )
                }

                settingsElements.add(HeaderElement(getString(R.string.reset_header)))
                settingsElements.add(
                    ClickableTextViewElement(
                        getString(R.string.reset_to_defaults),
                        SettingsClickAction.FactoryReset
                    )
                )
            }

            settingsElements.add(HeaderElement(getString(R.string.general_version)))
            // Repeats the header text as a prefix. With a header string of Version and a
            // versionNumber of 2.3, the row reads Version 2.3.
            val version = getString(R.string.general_version) + " " + versionNumber
            settingsElements.add(TextViewElement(version))
        }
    }
}
