/*
 * Lets the user pair with a lamp by typing its code, which is then used as the lamp name for the
 * connection. The code input view reports each change and its done action to this activity, and a
 * complete code enables the connect button. Connecting shows a coupling spinner, and back
 * navigation is ignored while it runs. The spinner's callbacks either store the lamp and close the
 * screen or return focus to the input.
 */
package de.cydenor.bicult.views

import android.os.Bundle
import android.widget.Button
import android.widget.RelativeLayout
import de.cydenor.bicult.R
import de.cydenor.bicult.applicationPreferences
import de.cydenor.bicult.extensions.hideKeyboard
import de.cydenor.bicult.widgets.CodeInputView
import de.cydenor.bicult.widgets.SpinnerCouplingView

class CodePairingActivity : BluetoothBaseActivity(), CodeInputView.ICodeInputCompletedListener {

    /**
     * True from the connect request until one of the spinner callbacks runs.
     */
    private var isSpinnerCouplingViewActive = false
    override val titleResId: Int = R.string.code_pairing_title
    /**
     * Holds the full code only while the input reports it as completed and an empty string
     * otherwise.
     */
    private var lampName: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_code_pairing)
        setupViews()
    }

    private fun setupViews() {
        val view = findViewById<CodeInputView>(R.id.activityCodePairing_codeInputView)
        view.listener = this
        view.setFocus()
        findViewById<Button>(R.id.activityCodePairing_connectButton).setOnClickListener {
            handleConnectButtonClick()
        }
        // Tapping anywhere on the background puts the focus back into the code field.
        findViewById<RelativeLayout>(R.id.activityCodePairing_rootLayout).setOnClickListener {
            findViewById<CodeInputView>(R.id.activityCodePairing_codeInputView).setFocus()
        }
    }

    override fun onBackPressed() {
        // Back navigation is blocked while a coupling is in progress
        if (isSpinnerCouplingViewActive) {
            return
        }
        super.onBackPressed()
    }

    private fun handleConnectButtonClick() {
        discoveryService.connect(lampName)
        isSpinnerCouplingViewActive = true
        hideKeyboard(findViewById<CodeInputView>(R.id.activityCodePairing_codeInputView))
        // The first callback saves the lamp as the last known one and finishes the screen; the
        // second clears the flag and refocuses the input for another try.
        findViewById<SpinnerCouplingView>(R.id.activityCodePairing_spinnerCouplingView).show({ _ ->
            isSpinnerCouplingViewActive = false
            applicationPreferences.lastKnownLamp = lampName
            finish()
        }, {
            findViewById<CodeInputView>(R.id.activityCodePairing_codeInputView).setFocus()
            isSpinnerCouplingViewActive = false
        })
    }

    override fun onCodeInputChanged(completed: Boolean, code: String) {
        findViewById<Button>(R.id.activityCodePairing_connectButton).isEnabled = completed
        lampName = if (!completed) "" else code
    }

    /**
     * Routes this back callback through onBackPressed, so the same coupling check applies to it.
     */
    override fun onBackButtonPressed() {
        onBackPressed()
    }

    /**
     * The done action of the code input starts the same connect flow as the button.
     */
    override fun onCodeInputDoneClick() {
        handleConnectButtonClick()
    }
}
