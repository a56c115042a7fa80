/*
 * Sends named events to Firebase Analytics, with optional typed parameters packed into a Bundle.
 * init must run before any other call, because every method uses the shared lateinit instance and
 * throws if it is unset. Every public logEvent overload ends in the private one. Parameters pass
 * through generateParameterBundle, which stores each value by its runtime type through
 * putIntoBundle.
 */
package de.cydenor.bicult.helper

import android.content.Context
import android.os.BaseBundle
import android.os.Bundle
import android.os.PersistableBundle
import com.google.firebase.analytics.FirebaseAnalytics
import timber.log.Timber

object AnalyticsHelper {
    private lateinit var firebaseAnalytics: FirebaseAnalytics

    fun init(context: Context) {
        firebaseAnalytics = FirebaseAnalytics.getInstance(context)
    }

    fun enableAnalytics(isEnabled: Boolean) {
        firebaseAnalytics.setAnalyticsCollectionEnabled(isEnabled)
    }

    fun logEvent(event: Event) {
        // The cast selects the private Bundle? overload, so an event without parameters is sent
        // with a null bundle.
        logEvent(event, null as Bundle?)
    }

    fun logEvent(event: Event, eventParameter: EventParameter) {
        logEvent(event, generateParameterBundle(eventParameter))
    }

    fun logEvent(event: Event, vararg eventParameters: EventParameter) {
        logEvent(event, generateParameterBundle(*eventParameters))
    }

    private fun logEvent(event: Event, parameterBundle: Bundle?) {
        firebaseAnalytics.logEvent(event.id, parameterBundle)
    }

    private fun generateParameterBundle(vararg eventParameters: EventParameter): Bundle{
        val bundle = Bundle()
        eventParameters.forEach {
            try {
                putIntoBundle(bundle, it.parameterType.key, it.value)
            } catch (e: Exception) {
                // A value that putIntoBundle rejects is left out, and the event is still sent with
                // the other parameters.
                Timber.d("Failed to add eventParameter %s to bundle", it.parameterType.key)
            }
        }
        return bundle
    }

    private fun putIntoBundle(bundle: Bundle, key: String, value: Any) {
        // An Array of non-String elements matches its branch but stores nothing and throws
        // nothing. A PersistableBundle has its entries merged at the top level and ignores key.
        // Any other type throws.
        when (value) {
            is Int -> bundle.putInt(key, value)
            is IntArray -> bundle.putIntArray(key, value)
            is Long -> bundle.putLong(key, value)
            is LongArray -> bundle.putLongArray(key, value)
            is Double -> bundle.putDouble(key, value)
            is DoubleArray -> bundle.putDoubleArray(key, value)
            is String -> bundle.putString(key, value)
            is Array<*> -> if(value.isArrayOf<String>()) {
                bundle.putStringArray(key, value as Array<String>)
            }
            is Boolean -> bundle.putBoolean(key, value)
            is BooleanArray -> bundle.putBooleanArray(key, value)
            is PersistableBundle -> bundle.putAll(value)
            else -> throw IllegalArgumentException("Objects of type ${value.javaClass.simpleName} can not be put into a ${BaseBundle::class.java.simpleName}")
        }
    }

    class EventParameter(val parameterType: EventParameterType, val value: Any)

    enum class EventParameterType(val key: String) {
        ERROR_CODE("error_code")
    }

    enum class Event(val id: String) {
        MAINBOARD_UPDATE_ERROR("mainboard_update_error"),
        BLUETOOTH_UPDATE_ERROR("bluetooth_update_error")
    }
}
