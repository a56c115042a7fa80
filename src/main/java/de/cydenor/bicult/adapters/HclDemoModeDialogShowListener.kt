/*
 * Starts the HCL demo when its dialog appears. It tags both buttons with content descriptions and
 * launches a HclDemoModeCountDownTimer. The timer reads the holder, dialog, counter, message and
 * saved light values from this object's properties. The Ref fields let the timer and whoever
 * created these Refs share the same mutable values.
 */
package de.cydenor.bicult.adapters

import android.content.Context
import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import kotlin.jvm.internal.Ref

/**
 * Labels the dialog buttons and starts the HCL demo mode countdown
 */
class HclDemoModeDialogShowListener(val holder: SettingsAdapter.ClickableTextViewElementViewHolder, val dialog: AlertDialog,     val countDownTimer: Ref.ObjectRef<android.os.CountDownTimer?>,
                                    val demoModeRequestCounter: Ref.IntRef,     val dialogMessage: Ref.ObjectRef<String?>,
                                    val context: Context,     val hclDemoModeStartLightTemperature: Int,
                                    val hclDemoModeIndirectLightValue: Ref.IntRef,     val hclDemoModeIndirectLightEnabled: Ref.BooleanRef,
                                    val hclDemoModeDirectLightValue: Ref.IntRef,
                                    val hclDemoModeDirectLightEnabled: Ref.BooleanRef,     val hclDemoModeDialogRunningTime: Long,
                                    val hclDemoModeDialogInterval: Long): DialogInterface.OnShowListener {

    override fun onShow(dialogInterface: DialogInterface) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).apply {
            contentDescription = "alertDialog_button_positive"
        }
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).apply {
            contentDescription = "alertDialog_button_negative"
        }
        // The started timer is stored in the shared Ref so holders of that Ref can reach it, e.g.
        // to cancel it; each show creates a new timer.
        countDownTimer.element = HclDemoModeCountDownTimer(this, hclDemoModeDialogRunningTime, hclDemoModeDialogInterval).start()
    }
}
