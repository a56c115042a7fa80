/*
 * Builds the settings list for a luminaire in smart connect mode, and the entries depend on
 * whether the luminaire is in a group. onCreate sets the layout and subscribes to the luminaire
 * model through setupModel, then asks pairingService for network parameters. A subtype emission
 * rebuilds the element list, picks the divider colour and hands the new list to the adapter, while
 * a group name emission calls refreshRecyclerView. Both subscriptions sit in one
 * CompositeDisposable that onDestroy disposes. The element actions either send a share-settings
 * message or, after a confirmation dialog, leave the group and restart the flow at the QR scanner.
 */
package de.cydenor.bicult.views.settings

import android.content.Intent
import android.os.Bundle

import de.cydenor.bicult.R
import de.cydenor.bicult.adapters.SettingsAdapter
import de.cydenor.bicult.models.LuminaireEdition
import de.cydenor.bicult.models.LuminaireSubtype
import de.cydenor.bicult.models.settings.BigNavigationElement
import de.cydenor.bicult.models.settings.BigNavigationWithButtonElement
import de.cydenor.bicult.models.settings.ButtonElement
import de.cydenor.bicult.models.settings.SettingsActivityEnum
import de.cydenor.bicult.models.settings.SmallNavigationElement
import de.cydenor.bicult.views.QRCodeScannerActivity

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.plusAssign
import io.reactivex.rxkotlin.subscribeBy

import org.jetbrains.anko.alert
import org.jetbrains.anko.appcompat.v7.Appcompat

class SettingsSmartConnectActivity : SettingsBaseActivity() {

    override val titleResId = R.string.smart_connect_admin

    /**
     * Holds both model subscriptions so that onDestroy can end them together, which stops model
     * emissions from reaching this activity after it is destroyed.
     */
    private val modelDisposables = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings_smart_connect)
        setupModel()

        pairingService.getNetworkParameters()
    }

    override fun onDestroy() {
        super.onDestroy()
        modelDisposables.dispose()
    }

    /**
     * observing changes of group name and luminaire subtype
     * reacting with recreating the settings elements in to order to adjust the UI inside the recycler view
     */
    private fun setupModel() {
        modelDisposables += luminaireModel.luminaireSubtypeSubject.subscribeBy(
                onNext = {
                    setSettingsElementData()
                    val dividerDrawable = when(luminaireModel.luminaireSubtype) {
                        LuminaireSubtype.WithGroup -> R.drawable.recyclerview_divider_black
                        LuminaireSubtype.WithoutGroup -> R.drawable.recyclerview_divider_grey
                    }
                    dividerDrawableResId = dividerDrawable
                    setupRecyclerViewDivider()
                    val adapter = recyclerView.adapter as SettingsAdapter
                    adapter.settingsElements = settingsElements
                    adapter.notifyDataSetChanged()
                }
        )
        // The group name appears in the EditLamp hint built by setSettingsElementData, so a rename
        // must reach the visible rows.
        modelDisposables += luminaireModel.groupNameSubject.subscribeBy(
                onNext = {
                    refreshRecyclerView()
                }
        )
    }

    override fun setSettingsElementData() {
        // These titles become the subtitles of the EditGroup entry, and their order is the display
        // order: a monochrome luminaire gets four titles, and any other luminaire gets five, with
        // the HCL curve entry third.
        val overviewTitles = arrayListOf(
                getString(R.string.smart_connect_change_group_name),
                getString(R.string.smart_connect_change_group_pin))
        if(!luminaireModel.hardwareProperties.isMonochrome) {
            overviewTitles.add(getString(R.string.edit_HCL_curve))
        }
        overviewTitles.add(getString(R.string.add_lamps))
        overviewTitles.add(getString(R.string.settings_manage_switch_title))

        // Clearing first makes each call replace the list instead of appending to it, so repeated
        // subtype emissions do not duplicate entries.
        settingsElements.clear()
        when(luminaireModel.luminaireSubtype) {
            // Without a group the list has a single entry, which leads to group creation and
            // carries the two-part hint.
            LuminaireSubtype.WithoutGroup -> {
                settingsElements.add(
                        SmallNavigationElement(
                                getString(R.string.smart_connect_create_new_group),
                                SettingsActivityEnum.CreateGroup,
                                getConcatenatedHintText(),
                                true,
                                hintVisibleInLuminaireEdition = LuminaireEdition.BOTH
                        ))
            }
            // With a group the list has four entries in this order: edit lamp, edit group, share
            // settings and the remove button.
            LuminaireSubtype.WithGroup -> {
                val additionalLampSettingsTitles = listOf(
                        getString(R.string.edit_lamp_name),
                        getString(R.string.reactivation_behavior),
                        getString(R.string.reset_to_factory_settings),
                        getString(R.string.switch_sensors_on_off))
                settingsElements.add(
                        BigNavigationElement(
                                getString(R.string.smart_connect_edit_lamp),
                                SettingsActivityEnum.EditLamp,
                                hint = getString(R.string.smart_connect_is_part_of_group, luminaireModel.groupName),
                                isInSmartConnectMode = true,
                                hintVisibleInLuminaireEdition = LuminaireEdition.BOTH,
                                subtitles = additionalLampSettingsTitles
                        ))
                settingsElements.add(
                        BigNavigationElement(
                                getString(R.string.smart_connect_edit_group),
                                SettingsActivityEnum.EditGroup,
                                subtitles = overviewTitles
                        ))
                settingsElements.add(BigNavigationWithButtonElement(
                    getString(R.string.group_settings_share_settings_title),
                    SettingsActivityEnum.ShareSettings,
                    subtitles = listOf(getString(R.string.smart_connect_save_settings_description)),
                    action = {
                        shareSettings()
                    }
                ))
                settingsElements.add(
                        ButtonElement(
                                getString(R.string.smart_connect_remove_from_group),
                                action = {
                                    removeLampFromGroup()
                                }
                        ))
            }
        }
    }

    private fun removeLampFromGroup() {
        // Nothing is sent unless the user confirms, and cancel only closes the dialog.
        alert(Appcompat, getString(R.string.group_settings_remove_lamp_message), getString(R.string.group_settings_remove_lamp)) {
            positiveButton(R.string.general_yes) {
                // disband self from group
                pairingService.sendDisbandGroupMessage(false)
                val intent = Intent(this@SettingsSmartConnectActivity, QRCodeScannerActivity::class.java)
                // Together with CLEAR_TASK this empties the back stack and makes the scanner the
                // root, so back navigation cannot return to the settings of a group the lamp has
                // just left.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                startActivity(intent)
            }
            negativeButton(R.string.general_cancel) { dialog -> dialog.dismiss() }

        }.show()
    }

    private fun shareSettings() {
        pairingService.sendShareSettingsMessage()
    }

    /**
     * The two hint parts are separated by a blank line.
     */
    private fun getConcatenatedHintText() =
            getString(R.string.smart_connect_no_group_hint_part_one) + "\n\n" +
            getString(R.string.smart_connect_no_group_hint_part_two)
}
