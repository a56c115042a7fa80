package de.cydenor.bicult.models

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import java.util.concurrent.atomic.AtomicBoolean

/* LiveData, die nur einmal reagiert wenn sich der Inhalt ändert.
    Beim erneuten Registrieren wird die letzte Änderung nicht mehr gemeldet
 */

class SingleEventLiveData<T>: MutableLiveData<T>() {
    /**
     * True while a posted value has not yet been delivered to any observer.
     */
    private val pending = AtomicBoolean(false)

    override fun observe(owner: LifecycleOwner, observer: Observer<in T>) {
        // compareAndSet lets exactly one callback through per post; other observers and
        // re-registrations read false and drop the value.
        super.observe(owner, Observer { value -> pending.compareAndSet(true, false).let {
            if (it) observer.onChanged(value) } })
    }

    override fun postValue(value: T?) {
        // The flag is set before posting, so the later main-thread delivery sees it.
        pending.set(true)
        super.postValue(value)
    }

    fun call() {
        // Signals an event with no payload; the observer receives null.
        postValue(null)
    }
}
