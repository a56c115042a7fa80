/*
 * Fills the settings list for editing a luminaire group: its name, its PIN, an automatic-mode
 * curve when the hardware is not monochrome, its member lamps, disbanding it, and its switches.
 * Every element is tagged with LuminaireEdition.SMARTCONNECT. Elements are appended in a fixed
 * sequence, with each header followed by the entries it introduces. The rename dialog's open and
 * close callbacks start and dispose a group-name subscription on bicultService, so the two run as
 * a pair around one dialog.
 */
package de.cydenor.bicult.views.settings

import android.os.Bundle

import de.cydenor.bicult.R
import de.cydenor.bicult.models.LuminaireEdition
import de.cydenor.bicult.models.settings.ClickableTextViewElement
import de.cydenor.bicult.models.settings.EditTextElement
import de.cydenor.bicult.models.settings.HeaderElement
import de.cydenor.bicult.models.settings.SettingsActivityEnum
import de.cydenor.bicult.models.settings.SettingsClickAction
import de.cydenor.bicult.models.settings.SmallNavigationElement

class SettingsEditGroupActivity : SettingsBaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings_edit_group)
    }

    override val titleResId: Int
        get() = R.string.smart_connect_edit_group

    /**
     * This method only appends to settingsElements and does not clear it first.
     */
    override fun setSettingsElementData() {
        settingsElements.add(
            HeaderElement(
                getString(R.string.create_group_groupname),
                LuminaireEdition.SMARTCONNECT
            )
        )
        // Passes the groupName property reference instead of its current value, so the element can
        // get the value through it at any later time. Unlike the lamp name in the general
        // settings, this field is always editable.
        settingsElements.add(
            EditTextElement(
                title = luminaireModel::groupName,
                dialogTitle = getString(R.string.edit_group_rename_group),
                dialogMessage = getString(R.string.edit_group_rename_group_description),
                isEditable = true,
                visibleInLuminaireEdition = LuminaireEdition.SMARTCONNECT,
                onDialogOpenAction = ::onGroupNameDialogOpen,
                onDialogCloseAction = ::onGroupNameDialogClose
            )
        )

        settingsElements.add(
            HeaderElement(
                getString(R.string.create_group_pin),
                LuminaireEdition.SMARTCONNECT
            )
        )
        settingsElements.add(
            SmallNavigationElement(
                getString(R.string.create_group_edit_pin),
                navigateTo = SettingsActivityEnum.ChangeGroupPin,
                isInSmartConnectMode = true,
                visibleInLuminaireEdition = LuminaireEdition.SMARTCONNECT
            )
        )
        // Monochrome hardware gets no automatic-mode header and no HCL curve entry, so its PIN
        // entry is followed directly by the lamps-in-group header.
        if (!luminaireModel.hardwareProperties.isMonochrome) {
            settingsElements.add(
                HeaderElement(
                    getString(R.string.automatic_mode),
                    LuminaireEdition.SMARTCONNECT
                )
            )
            settingsElements.add(
                SmallNavigationElement(
                    getString(R.string.edit_HCL_curve),
                    navigateTo = SettingsActivityEnum.TemperatureCurve,
                    isInSmartConnectMode = true,
                    visibleInLuminaireEdition = LuminaireEdition.SMARTCONNECT
                )
            )
        }
        settingsElements.add(
            HeaderElement(
                getString(R.string.create_group_lamps_in_group),
                LuminaireEdition.SMARTCONNECT
            )
        )
        settingsElements.add(
            SmallNavigationElement(
                getString(R.string.edit_group_manage_group),
                navigateTo = SettingsActivityEnum.ManageGroup,
                visibleInLuminaireEdition = LuminaireEdition.SMARTCONNECT
            )
        )
        // Disbanding is not a navigation target like the rows above. It is a click element
        // carrying SettingsClickAction.DisbandGroup.
        settingsElements.add(
            ClickableTextViewElement(
                getString(R.string.edit_group_delete_group),
                SettingsClickAction.DisbandGroup,
                LuminaireEdition.SMARTCONNECT
            )
        )

        settingsElements.add(
            HeaderElement(
                getString(R.string.settings_manage_switch_head_title),
                LuminaireEdition.SMARTCONNECT
            )
        )
        settingsElements.add(
            SmallNavigationElement(
                getString(R.string.settings_manage_switch_title),
                navigateTo = SettingsActivityEnum.ManageSwitch,
                visibleInLuminaireEdition = LuminaireEdition.SMARTCONNECT
            )
        )
    }

    /**
     * Called when the rename dialog opens. It starts the group-name subscription that
     * onGroupNameDialogClose disposes.
     */
    private fun onGroupNameDialogOpen() {
        bicultService.initGroupNameSubscription()
    }

    /**
     * Pairs with onGroupNameDialogOpen for the same dialog and ends the subscription that it
     * started.
     */
    private fun onGroupNameDialogClose() {
        bicultService.disposeGroupNameSubscription()
    }
}
