/*
 * Models the state of one light channel, pairing each property with a BehaviorSubject that replays
 * its latest value to new subscribers. Every setter returns early when the new value equals the
 * stored one, so subscribers see only real changes; otherwise it stores the value and then pushes
 * it. The enabled flag and the level are wrapped in Timed with the current wall-clock
 * milliseconds, so consumers can tell when each change happened.
 */
package de.cydenor.bicult.models

import io.reactivex.schedulers.Timed
import io.reactivex.subjects.BehaviorSubject

class LuminaireLight {
    /**
     * Created empty, so subscribers get nothing until isEnabled first changes; because the field
     * starts false, assigning false first emits nothing either.
     */
    val isEnabledSubject: BehaviorSubject<Timed<Boolean>> = BehaviorSubject.create()

    /**
     * On a new object, setting true then false emits two timed values, while setting false alone
     * emits none.
     */
    var isEnabled = false
        set(enabled) {
            if (field == enabled) {
                return
            }
            field = enabled
            isEnabledSubject.onNext(enabled.asTimedObject())
        }

    val useAutoModeSubject: BehaviorSubject<Boolean> = BehaviorSubject.createDefault(false)

    var useAutoMode = false
        set(useAutoMode) {
            if (field == useAutoMode) {
                return
            }
            field = useAutoMode
            useAutoModeSubject.onNext(useAutoMode)
        }

    val motionDetectorIsActiveSubject: BehaviorSubject<Boolean> = BehaviorSubject.createDefault(false)

    var isMotionSensorActive = false
        set(motionDetectorIsActive) {
            if (field == motionDetectorIsActive) {
                return
            }
            field = motionDetectorIsActive
            motionDetectorIsActiveSubject.onNext(motionDetectorIsActive)
        }

    val motionDetectorCanToggleLightSubject: BehaviorSubject<Boolean> = BehaviorSubject.createDefault(false)

    var motionDetectorCanToggleLight = false
        set(motionDetectorCanToggleLight) {
            if (field == motionDetectorCanToggleLight) {
                return
            }
            field = motionDetectorCanToggleLight
            motionDetectorCanToggleLightSubject.onNext(motionDetectorCanToggleLight)
        }

    val motionDetectorSensitivitySubject: BehaviorSubject<Int> = BehaviorSubject.createDefault(1)

    /**
     * Public, so writing it directly skips the setter below and motionDetectorSensitivitySubject
     * is not notified.
     */
    var motionDetectorSensitivityBackingField = 1

    var motionDetectorSensitivity: Int
        get() = motionDetectorSensitivityBackingField
        set(motionDetectorSensitivity) {
            if (motionDetectorSensitivityBackingField == motionDetectorSensitivity) {
                return
            }
            motionDetectorSensitivityBackingField = motionDetectorSensitivity
            motionDetectorSensitivitySubject.onNext(motionDetectorSensitivity)
        }

    val motionDetectorShutdownTimerSubject: BehaviorSubject<Int> = BehaviorSubject.createDefault(0)

    var motionDetectorShutdownTimer = 0
        set(motionDetectorShutdownTimer) {
            if (field == motionDetectorShutdownTimer) {
                return
            }
            field = motionDetectorShutdownTimer
            motionDetectorShutdownTimerSubject.onNext(field)
        }

    var minValueSubject: BehaviorSubject<Int> = BehaviorSubject.createDefault(1)

    /**
     * No check ties minValue to maxValue or value; each setter only compares against its own
     * field.
     */
    var minValue = 1
        set(minValue) {
            if (field == minValue) return
            field = minValue
            minValueSubject.onNext(minValue)
        }

    var maxValueSubject: BehaviorSubject<Int> = BehaviorSubject.createDefault(100)

    var maxValue = 100
        set(maxValue) {
            if (field == maxValue) return
            field = maxValue
            maxValueSubject.onNext(maxValue)
        }

    /**
     * Seeded with 1 to match the field's start value, stamped with the time this object was built.
     */
    val valueSubject: BehaviorSubject<Timed<Int>> = BehaviorSubject.createDefault(1.asTimedObject<Int>())

    /**
     * Assigning 1 then 1 emits nothing after the seed, while 1 then 50 emits Timed(50, now).
     */
    var value = 1
        set(value) {
            if (field == value) return
            field = value
            valueSubject.onNext(value.asTimedObject<Int>())
        }
}
