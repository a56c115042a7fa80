/*
 * Shows the error dialog for a failed firmware update, using an error code and update type that
 * newInstance stores in the arguments. onCreateDialog reads both values, logs one analytics event
 * chosen by the update type with the code as its parameter, and builds the message from them.
 * Pressing OK restarts the app flow at QRCodeScannerActivity in a fresh task.
 */
package de.cydenor.bicult.views.firmware

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import de.cydenor.bicult.R
import de.cydenor.bicult.helper.AnalyticsHelper
import de.cydenor.bicult.helper.Prefs
import de.cydenor.bicult.views.QRCodeScannerActivity

class FirmwareUpdateErrorFragment : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Missing arguments or a missing key both give -1, which takes the generic branch and
        // shows as the code "-1".
        val errorInt = arguments?.getInt(Prefs.FIRMWARE_UPDATE_ERROR_KEY, -1) ?: -1

        // Only the reconnect-failed code gets readable text. Any other code, for example 5,
        // appends a newline, the prefix string and " 5".
        var errorText = if (errorInt == Prefs.FIRMWARE_UPDATE_ERROR_RECONNECT_FAILED) {
            resources.getString(R.string.firmwareupdate_error_connection_failed)
        } else {
            "\n${resources.getString(R.string.firmwareupdate_error_code_prefix)} $errorInt"
        }

        val updateTypeValue = arguments?.getInt(Prefs.FIRMWARE_UPDATE_ERROR_TYPE, -1) ?: -1

        // The raw integer is logged as a string, so code 5 is sent as "5".
        logUpdateError(FirmwareUpdateActivity.UpdateType.fromInt(updateTypeValue), errorInt.toString())

        val message = "${resources.getString(R.string.firmwareupdate_error)}$errorText"

        return AlertDialog.Builder(requireContext())
            .setMessage(message)
            .setPositiveButton(R.string.general_ok) { _, _ ->
                requireContext().startActivity(
                    Intent(requireContext(), QRCodeScannerActivity::class.java).apply {
                        // CLEAR_TASK only works together with NEW_TASK. Together they finish the
                        // current task's activities before the scanner starts, so back cannot
                        // return to the update screens.
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                    }
                )
            }.create()
    }

    private fun logUpdateError(updateType: FirmwareUpdateActivity.UpdateType, errorCode: String) {
        // Every type other than BLUETOOTH is reported as a mainboard error.
        val event = when(updateType) {
            FirmwareUpdateActivity.UpdateType.BLUETOOTH -> AnalyticsHelper.Event.BLUETOOTH_UPDATE_ERROR
            else -> AnalyticsHelper.Event.MAINBOARD_UPDATE_ERROR
        }

        AnalyticsHelper.logEvent(
            event,
            AnalyticsHelper.EventParameter(
                AnalyticsHelper.EventParameterType.ERROR_CODE,
                errorCode
            )
        )
    }

    companion object {
        @JvmStatic
        fun newInstance(errorInt: Int, updateType: FirmwareUpdateActivity.UpdateType) = FirmwareUpdateErrorFragment().apply {
            arguments = Bundle().apply {
                putInt(Prefs.FIRMWARE_UPDATE_ERROR_KEY, errorInt)
                // The enum is stored as its integer value, and onCreateDialog turns it back with
                // UpdateType.fromInt.
                putInt(Prefs.FIRMWARE_UPDATE_ERROR_TYPE, updateType.value)
            }
        }
    }
}
