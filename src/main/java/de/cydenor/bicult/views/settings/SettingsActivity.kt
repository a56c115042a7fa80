/*
 * Shows the top-level settings screen for the connected luminaire and builds its entries from the
 * luminaire model's edition, subtype, API version and hardware. On creation, if the model has not
 * yet initialized its settings, it shows a progress indicator, registers a broadcast receiver and
 * asks the pairing service for the data. A 20-second handler timeout swaps to a retry layout when
 * no final-settings broadcast has arrived. The receiver, the timeout and the subtype subscription
 * all drive the same views, and onDestroy tears all three down; the disconnect button's action
 * disconnects and restarts the task at the QR scanner.
 */
package de.cydenor.bicult.views.settings

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Handler
import android.view.View

import de.cydenor.bicult.R
import de.cydenor.bicult.helper.Prefs
import de.cydenor.bicult.models.APIVersion
import de.cydenor.bicult.models.LuminaireEdition
import de.cydenor.bicult.models.LuminaireSubtype
import de.cydenor.bicult.models.settings.BigNavigationElement
import de.cydenor.bicult.models.settings.ButtonElement
import de.cydenor.bicult.models.settings.SettingsActivityEnum
import de.cydenor.bicult.views.QRCodeScannerActivity

import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy

import kotlinx.android.synthetic.main.activity_settings.*

import org.jetbrains.anko.clearTask
import org.jetbrains.anko.intentFor
import org.jetbrains.anko.newTask

import java.util.Locale

import timber.log.Timber

class SettingsActivity : SettingsBaseActivity() {

	override val titleResId = R.string.settings_title
	override var dividerDrawableResId: Int = R.drawable.recyclerview_divider_black
	override val backNavigationArrowDrawableResId = R.drawable.navbar_close_white

	private var settingsDisposable: Disposable? = null

	/**
	 * Set only by the receiver on the final-settings broadcast; the timeout reads it to decide
	 * whether to give up and offer a retry.
	 */
	private var areSettingsReceived = false
	private val maxSettingsRequestTime: Long = 20_000 // ms

	/**
	 * The no-argument Handler binds to the creating thread's looper, so the timeout runs on the
	 * main thread and may touch views.
	 */
	private val retryHandler = Handler()

	private val loadSettingsIntentFilter = IntentFilter().apply {
		addAction(Prefs.INTENT_EXTRA_BLUETOOTH_READ_SETTINGS_FINAL)
		addAction(Prefs.INTENT_ACTION_BLUETOOTH_CONNECTED)
	}

	private val loadSettingsBroadcastReceiver = object : BroadcastReceiver() {
		// Tracks registration so unregisterReceiver is not called for a receiver that is not
		// registered, which Android rejects with an exception.
		var isRegistered: Boolean = false
		override fun onReceive(context: Context, intent: Intent) {
			when (intent.action) {
				Prefs.INTENT_EXTRA_BLUETOOTH_READ_SETTINGS_FINAL -> {
					areSettingsReceived = true
					refreshRecyclerView()
					settingsProgressLayout.visibility = View.GONE
				}
				// A connection broadcast ends the spinner and shows the retry layout instead of a
				// settings list.
				Prefs.INTENT_ACTION_BLUETOOTH_CONNECTED -> {
					settingsProgressLayout.visibility = View.GONE
					settingsRetryLayout.visibility = View.VISIBLE
				}
			}
		}
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_settings)
		getSettingsData()
		pairingService.setBicultStatusNotification(false)
		pairingService.getNetworkParameters()
		setupModel()

		settingsRetryButton.setOnClickListener {
			// Cancelling the pending timeout first keeps it from hiding the progress bar or
			// unregistering the receiver during the new attempt.
			retryHandler.removeCallbacksAndMessages(null)
			settingsRetryLayout.visibility = View.GONE
			settingsProgressBar.visibility = View.VISIBLE
			getSettingsData()
		}
	}

	private fun setupModel() {
		// Every subtype emission rebuilds the list, so switching between grouped and ungrouped
		// swaps the General subtitles and the automatic-mode entry.
		settingsDisposable = luminaireModel.luminaireSubtypeSubject.subscribeBy(onNext = {
			refreshRecyclerView()
		})
	}

	private fun getSettingsData() {
		Timber.v("${luminaireModel.didInitSettings}")
		// With settings already initialized, nothing is registered, requested or timed.
		if (!luminaireModel.didInitSettings) {
			// start with connecting indicator
			settingsProgressLayout.visibility = View.VISIBLE

			// listen for the settings and connection broadcasts
			registerReceiver(loadSettingsBroadcastReceiver, loadSettingsIntentFilter)
			loadSettingsBroadcastReceiver.isRegistered = true

			// fetch the settings data
			pairingService.initializeSettingsData()

			// start the timeout for retrieving settings data
			retryHandler.postDelayed(
					{
						// Once 20,000 ms pass without the final broadcast, the receiver is
						// unregistered and the pairing service's queue is cleared, so only the
						// retry button starts a new request.
						if (!areSettingsReceived) {
							settingsRetryLayout.visibility = View.VISIBLE
							settingsProgressBar.visibility = View.GONE
							unregisterSettingsBroadcastReceiver()
							pairingService.clearQueue()
						}
					}, maxSettingsRequestTime)
		}
	}


	override fun setSettingsElementData() {
		settingsElements.apply {

			val defaultGeneralChildren = mutableListOf<String>()

			// The alias entry is added before the defaults, so it becomes the first subtitle.
			if (luminaireModel.userCanSetCustomAlias) {
				defaultGeneralChildren.add(getString(R.string.change_lamp_name))
			}

			// the default subelements for this category
			defaultGeneralChildren.apply {
				add(getString(R.string.lamp_information))
				add(getString(R.string.reactivation_behavior))
				add(getString(R.string.reset_to_factory_settings))
			}

			// not show these options for group lamps
			val generalChildren: List<String> = when (luminaireModel.luminaireEdition) {
				// For example, a grouped SMARTCONNECT lamp gets only the name header and lamp
				// information. SINGLE lamps and ungrouped SMARTCONNECT lamps get the default list,
				// and any other edition gets an empty list while the General entry is still added.
				LuminaireEdition.SMARTCONNECT -> when (luminaireModel.luminaireSubtype) {
					LuminaireSubtype.WithoutGroup -> defaultGeneralChildren
					LuminaireSubtype.WithGroup -> listOf(
							getString(R.string.bicult_name_header),
							getString(R.string.lamp_information))
				}
				LuminaireEdition.SINGLE -> defaultGeneralChildren
				else -> emptyList()
			}

			add(BigNavigationElement(
					title = getString(R.string.general),
					navigateTo = SettingsActivityEnum.General,
					subtitles = generalChildren))

			// automatic mode for single lamps and ungrouped smart connect lamps
			if (luminaireModel.luminaireEdition == LuminaireEdition.SMARTCONNECT &&
					luminaireModel.luminaireSubtype == LuminaireSubtype.WithoutGroup ||
					luminaireModel.luminaireEdition == LuminaireEdition.SINGLE) {

				val automaticModeSettingItems = mutableListOf<String>()

				// Monochrome lamps offer only the sensor switch; other lamps also list HCL curve
				// editing.
				if (luminaireModel.hardwareProperties.isMonochrome) {
					automaticModeSettingItems.add(getString(R.string.switch_sensors_on_off))
				} else {
					automaticModeSettingItems.apply {
						add(getString(R.string.switch_sensors_on_off))
						add(getString(R.string.edit_HCL_curve))
					}
				}

				// This also requires WithoutGroup, so a SINGLE lamp that passes the outer check
				// still gets no automatic-mode entry unless its subtype is WithoutGroup.
				if ((luminaireModel.luminaireEdition == LuminaireEdition.SINGLE ||
						luminaireModel.luminaireEdition == LuminaireEdition.SMARTCONNECT) &&
						luminaireModel.luminaireSubtype == LuminaireSubtype.WithoutGroup) {
					add(BigNavigationElement(
							title = getString(R.string.automatic_mode),
							navigateTo = SettingsActivityEnum.AutomaticMode,
							subtitles = automaticModeSettingItems))
				}
			}

			// only for LLWP
			if (luminaireModel.apiVersion == APIVersion.LLWP) {
				// This entry is added for any edition whenever the API is LLWP. The edit-lamp
				// subtitle is lowercased and then capitalized, so only its first letter is upper
				// case.
				add(BigNavigationElement(
						title = getString(R.string.smart_connect_admin),
						navigateTo = SettingsActivityEnum.SmartConnect,
						subtitles = listOf(
								getString(R.string.create_edit_groups),
								getString(R.string.switch_sensors_on_off),
								getString(R.string.smart_connect_edit_lamp).lowercase(Locale.getDefault()).capitalize()
						),
						iconResId = R.drawable.lock,
						visibleInLuminaireEdition = LuminaireEdition.SMARTCONNECT
				))
			}

			add(BigNavigationElement(
					title = getString(R.string.others),
					navigateTo = SettingsActivityEnum.Misc,
					subtitles = listOf(
							getString(R.string.settings_imprint),
							getString(R.string.settings_licenses),
							getString(R.string.settings_contact))
			))


			// PRIVACY POLICY
			add(BigNavigationElement(
					title = getString(R.string.settings_privacy).uppercase(Locale.getDefault()),
					navigateTo = SettingsActivityEnum.PrivacyPolicy,
					subtitles = emptyList()
			))

			// add disconnect button
			add(ButtonElement(
				title = getString(R.string.disconnect_lamp),
				action = {
					// disconnect
					discoveryService.disconnect(true)

					// reset up to qr scan
					startActivity(intentFor<QRCodeScannerActivity>().newTask().clearTask())
				}
			))
		}
	}

	/**
	 * The flag is cleared before unregistering, and the check makes repeated calls from the
	 * timeout and onDestroy harmless.
	 */
	private fun unregisterSettingsBroadcastReceiver() {
		if (loadSettingsBroadcastReceiver.isRegistered) {
			loadSettingsBroadcastReceiver.isRegistered = false
			unregisterReceiver(loadSettingsBroadcastReceiver)
		}
	}

	override fun onDestroy() {
		super.onDestroy()
		unregisterSettingsBroadcastReceiver()
		// Removing pending callbacks keeps the timeout from touching views or the pairing service
		// after the activity is gone.
		retryHandler.removeCallbacksAndMessages(null)
		settingsDisposable?.dispose()
	}
}
