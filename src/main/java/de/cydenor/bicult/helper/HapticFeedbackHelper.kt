/*
 * Gives one short vibration of the default duration. On API 26 and up it uses a one-shot effect at
 * the default amplitude, and below that the older duration-only call. A context without a vibrator
 * service does nothing.
 */
package de.cydenor.bicult.helper

import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator

object HapticFeedbackHelper {
    /**
     * One short buzz of Prefs.DEFAULT_SHORT_VIBRATION_DURATION; nothing without a vibrator.
     */
    fun shortVibrate(context: Context) {
        val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator ?: return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createOneShot(Prefs.DEFAULT_SHORT_VIBRATION_DURATION, VibrationEffect.DEFAULT_AMPLITUDE))
        } else {
            @Suppress("DEPRECATION")
            vibrator.vibrate(Prefs.DEFAULT_SHORT_VIBRATION_DURATION)
        }
    }
}
