// Stand-in for Play services' com.google.android.gms.location.LocationRequest (the real location API
// needs the Play services app, which this host lacks). The priority picks Android's provider:
// high accuracy is GPS, the lower priorities the network provider.
package com.google.android.gms.location

import android.location.LocationManager

class LocationRequest {
    var priority: Int = PRIORITY_BALANCED_POWER_ACCURACY
    var interval: Long = 3600000L
    var fastestInterval: Long = 600000L
    var numUpdates: Int = Int.MAX_VALUE

    internal val provider: String
        get() = if (priority == PRIORITY_HIGH_ACCURACY) LocationManager.GPS_PROVIDER else LocationManager.NETWORK_PROVIDER

    companion object {
        const val PRIORITY_HIGH_ACCURACY = 100
        const val PRIORITY_BALANCED_POWER_ACCURACY = 102
        const val PRIORITY_LOW_POWER = 104

        @JvmStatic
        fun create() = LocationRequest()
    }
}
