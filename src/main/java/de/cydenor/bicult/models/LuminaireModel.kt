package de.cydenor.bicult.models

import io.reactivex.schedulers.Timed
import java.util.concurrent.TimeUnit

/** Helper Extensions */
inline fun <reified T> Any.asTimedObject(): Timed<T> {
    // A receiver that is not a T throws ClassCastException; the stamp follows the system clock.
    return Timed(this as T, System.currentTimeMillis(), TimeUnit.MILLISECONDS)
}
