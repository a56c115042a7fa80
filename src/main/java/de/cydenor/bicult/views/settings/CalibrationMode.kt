/*
 * Gives calibration actions integer codes and resolves a code back to its constant.
 */
package de.cydenor.bicult.views.settings

enum class CalibrationMode(val value: Int) {
    CANCEL(0),
    CALIBRATE(1),
    SAVE(2);

    companion object {
        private val map = values().associateBy(
            CalibrationMode::value
        )

        /**
         * An unknown code such as 3 returns null.
         */
        fun fromInt(value: Int) = map[value]
    }
}
