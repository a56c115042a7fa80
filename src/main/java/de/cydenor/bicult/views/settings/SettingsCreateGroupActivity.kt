/*
 * Android screen that either creates a group from a name and PIN or, when started with the
 * change-PIN extra, replaces the PIN held in luminaireModel. initView reads the mode once and sets
 * up the fields for it. Each edit to a PIN field, and to the name field in create mode, calls
 * setNextButtonState, so the next button only works once the input is complete. On click, the two
 * PINs must match before pairingService is called, and then the activity finishes. In change-PIN
 * mode a broadcast receiver is registered in initView and unregistered in onDestroy, both gated by
 * the same flag.
 */
package de.cydenor.bicult.views.settings

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.text.InputFilter
import android.text.InputType
import android.widget.Button
import android.widget.EditText

import de.cydenor.bicult.R
import de.cydenor.bicult.applicationPreferences
import de.cydenor.bicult.extensions.afterTextChanged
import de.cydenor.bicult.extensions.gone
import de.cydenor.bicult.extensions.showKeyboard
import de.cydenor.bicult.helper.ByteCountInputFilter
import de.cydenor.bicult.helper.Prefs
import de.cydenor.bicult.views.settings.groupTutorial.SettingsCreateGroupTutorialActivity

import java.nio.charset.StandardCharsets

import org.jetbrains.anko.alert
import org.jetbrains.anko.appcompat.v7.Appcompat
import org.jetbrains.anko.intentFor
import org.jetbrains.anko.startActivity

class SettingsCreateGroupActivity : SettingsBaseActivity() {

    override val titleResId = R.string.create_group_title

    override var usesCustomLayout = true

    override fun setSettingsElementData() {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_settings_create_group)
        initView()
    }

    /**
     * Set only in initView. onDestroy relies on it to unregister exactly the receiver that
     * initView registered, so it must not change afterwards.
     */
    private var changePinMode = false

    /**
     * Chains two steps: once services are discovered it requests the network parameters, and when
     * those arrive it calls smartConnectClose.
     */
    private var pinChangeBroadcastReceiver = object: BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                Prefs.INTENT_ACTION_BLUETOOTH_SERVICES_DISCOVERED ->
                    pairingService.getNetworkParameters()
                Prefs.INTENT_ACTION_NETWORK_PARAMETERS -> {
                    smartConnectClose()
                }
            }
        }
    }

    private val pinChangeIntentFilter = IntentFilter().apply {
        addAction(Prefs.INTENT_ACTION_BLUETOOTH_SERVICES_DISCOVERED)
        addAction(Prefs.INTENT_ACTION_NETWORK_PARAMETERS)
    }

    private fun initView() {
        // A missing intent, missing extras or a missing key all fall back to false, which means
        // create mode.
        changePinMode = intent?.extras?.getBoolean(Prefs.INTENT_EXTRA_SETTINGS_CHANGE_PIN, false) ?: false

        when {
            changePinMode -> {
                findViewById<EditText>(R.id.activitySettingsCreateGroup_groupName).gone()

                findViewById<Button>(R.id.activitySettingsCreateGroup_nextButton).apply {
                    setText(R.string.general_finished)
                }

                setToolbarTitle(R.string.create_group_edit_pin)

                registerReceiver(pinChangeBroadcastReceiver, pinChangeIntentFilter)

                findViewById<EditText>(R.id.activitySettingsCreateGroup_pin).apply {
                    requestFocus()
                    post {
                        showKeyboard(this)
                    }
                }
            }
            else -> {
                findViewById<EditText>(R.id.activitySettingsCreateGroup_groupName).apply {
                    inputType = InputType.TYPE_CLASS_TEXT

                    // Both filters share this limit. In US-ASCII each character takes one byte, so
                    // the character limit and the byte limit agree for ASCII input.
                    val bytes = Prefs.GROUPNAME_BYTE_COUNT_MAX
                    @Suppress("RemoveExplicitTypeArguments")
                    filters = arrayOf<InputFilter>(
                        InputFilter.LengthFilter(bytes),
                        ByteCountInputFilter(bytes, StandardCharsets.US_ASCII)
                    )

                    afterTextChanged { setNextButtonState() }

                    requestFocus()
                    post { showKeyboard(this) }
                }
            }
        }


        // Both PIN fields are configured in both modes. The length cap is what setNextButtonState
        // later compares against.
        findViewById<EditText>(R.id.activitySettingsCreateGroup_pin).apply {
            filters = arrayOf(InputFilter.LengthFilter(Prefs.PIN_LENGTH))
            afterTextChanged { setNextButtonState() }
        }

        findViewById<EditText>(R.id.activitySettingsCreateGroup_pin_repeat).apply {
            filters = arrayOf(InputFilter.LengthFilter(Prefs.PIN_LENGTH))
            afterTextChanged { setNextButtonState() }
        }

        // The button can only be pressed after setNextButtonState has enabled it, so both PIN
        // fields are full length when this runs.
        findViewById<Button>(R.id.activitySettingsCreateGroup_nextButton).setOnClickListener {
            val pin1 = findViewById<EditText>(R.id.activitySettingsCreateGroup_pin).text.toString()
            val pin2 = findViewById<EditText>(R.id.activitySettingsCreateGroup_pin_repeat).text.toString()

            // On a mismatch the screen stays open and nothing is sent, so the user can correct the
            // entries.
            if (pin1 != pin2) {
                showPinsDontMatchDialog()
                return@setOnClickListener
            }

            // Parsing to Int drops leading zeros. For example, "0123" is passed on as 123.
            val pin = findViewById<EditText>(R.id.activitySettingsCreateGroup_pin).text.toString().toInt()
            // In change-PIN mode the name field is hidden and this value is unused. Only the
            // create branch uses it.
            val groupName = findViewById<EditText>(R.id.activitySettingsCreateGroup_groupName).text.toString()

            // Both modes finish right after calling the service. In change-PIN mode the receiver
            // is still unregistered later, in onDestroy.
            if (changePinMode) {
                pairingService.changePin(luminaireModel.pin, pin)
            } else {
                pairingService.createGroup(groupName, pin)

                // Start the tutorial
                if (applicationPreferences.showCreateGroupTutorial)
                    startActivity<SettingsCreateGroupTutorialActivity>()
                else
                    // Tell the next activity (manage group) that the reset pin hint could be shown
                    startActivity(intentFor<SettingsManageGroupActivity>(Prefs.INTENT_EXTRA_RESET_PIN_ELIGIBLE to true))
            }

            finish()
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        // Uses the same flag as the registration in initView, so create mode never unregisters a
        // receiver it did not register.
        if (changePinMode) unregisterReceiver(pinChangeBroadcastReceiver)
    }

    private fun showPinsDontMatchDialog() {
        // The mismatch message is shown under the unknown-error title, and OK only closes the
        // dialog.
        alert(Appcompat, getString(R.string.create_group_pins_dont_match), getString(R.string.unknown_error_title)) {
            positiveButton(getString(R.string.general_ok)) { it.dismiss() }
        }.show()
    }

    /**
     * Checks only lengths, not whether the two PINs are equal; the click handler checks equality.
     * For example, in create mode with both PINs at full length but an empty name, the button
     * stays disabled and is drawn at half opacity.
     */
    private fun setNextButtonState() {
        val isEnabled = when (changePinMode) {
            true ->
                findViewById<EditText>(R.id.activitySettingsCreateGroup_pin).text.length == Prefs.PIN_LENGTH &&
                findViewById<EditText>(R.id.activitySettingsCreateGroup_pin_repeat).text.length == Prefs.PIN_LENGTH
            false ->
                findViewById<EditText>(R.id.activitySettingsCreateGroup_pin).text.length == Prefs.PIN_LENGTH &&
                findViewById<EditText>(R.id.activitySettingsCreateGroup_pin_repeat).text.length == Prefs.PIN_LENGTH &&
                findViewById<EditText>(R.id.activitySettingsCreateGroup_groupName).text?.isNotEmpty() ?: false
        }

        findViewById<Button>(R.id.activitySettingsCreateGroup_nextButton).apply {
            setEnabled(isEnabled)
            setAlpha(if (isEnabled) 1f else .5f)
        }
    }

}
