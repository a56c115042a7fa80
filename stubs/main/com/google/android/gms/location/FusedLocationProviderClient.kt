// Stand-in for Play services' com.google.android.gms.location.FusedLocationProviderClient (the real
// one needs the Play services app, which this host lacks): location updates come from Android's
// LocationManager (provider by the request's priority) and stop after the request's numUpdates.
package com.google.android.gms.location

import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FusedLocationProviderClient internal constructor(context: Context) {
    private val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    fun requestLocationUpdates(request: LocationRequest, callback: LocationCallback, looper: Looper): Task<Void> {
        locationManager.requestLocationUpdates(request.provider, request.interval, 0f, object : LocationListener {
            private var updatesLeft = request.numUpdates

            override fun onLocationChanged(location: Location) {
                if (--updatesLeft <= 0) locationManager.removeUpdates(this)
                callback.onLocationResult(LocationResult(location))
            }
        }, looper)
        return Tasks.forResult(null)
    }
}
