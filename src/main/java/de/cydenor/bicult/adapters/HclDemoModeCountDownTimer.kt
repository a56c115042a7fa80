/*
 * Drives the HCL demo. Each tick sends the next colour temperature from the default curve to the
 * pairing service and refreshes the dialog's countdown message. When the timer finishes, it
 * restores the saved luminaire state and closes the dialog. All state lives in the
 * HclDemoModeDialogShowListener and is shared through Ref holders, so the counter survives across
 * ticks.
 */
package de.cydenor.bicult.adapters

import android.os.CountDownTimer
import de.cydenor.bicult.R
import de.cydenor.bicult.applicationPreferences
import io.reactivex.schedulers.Timed
import java.text.MessageFormat
import java.util.concurrent.TimeUnit

/**
 * Steps through the default HCL curve on every tick and restores the luminaire data when finished
 */
class HclDemoModeCountDownTimer(private val listener: HclDemoModeDialogShowListener, millisInFuture: Long, countDownInterval: Long) : CountDownTimer(millisInFuture, countDownInterval) {
    override fun onTick(millisUntilFinished: Long) {
        listener.holder.pairingService.setLightTemperature(
            Timed(
                applicationPreferences.defaultHclCurve[listener.demoModeRequestCounter.element],
                300L,
                TimeUnit.MILLISECONDS
            )
        )
        // The curve index advances once per tick, so consecutive ticks read consecutive curve
        // entries.
        listener.demoModeRequestCounter.element++
        listener.dialogMessage.element = listener.context.getString(R.string.settings_hcl_demo_mode_message)
        // Whole seconds left plus one, e.g. 4500 ms shows 4 + 1 = 5, so the count never reads 0
        // while ticking.
        listener.dialog.setMessage(
            MessageFormat.format(
                listener.dialogMessage.element!!,
                millisUntilFinished / 1000 + 1
            )
        )
    }

    override fun onFinish() {
        listener.holder.pairingService.restoreLuminaireData(
            listener.hclDemoModeStartLightTemperature, listener.hclDemoModeIndirectLightValue.element,
            listener.hclDemoModeIndirectLightEnabled.element, listener.hclDemoModeDirectLightValue.element,
            listener.hclDemoModeDirectLightEnabled.element
        )
        listener.dialog.dismiss()
    }
}
