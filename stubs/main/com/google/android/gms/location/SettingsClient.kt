// Stand-in for Play services' com.google.android.gms.location.SettingsClient (the real one needs the
// Play services app, which this host lacks). Asks Android's LocationManager whether the provider of
// each request is on; if one is off, it fails with a ResolvableApiException whose resolution opens
// Android's location settings; a provider the device lacks fails with SETTINGS_CHANGE_UNAVAILABLE.
package com.google.android.gms.location

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.provider.Settings
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class SettingsClient internal constructor(private val context: Context) {
    fun checkLocationSettings(request: LocationSettingsRequest): Task<Void> {
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val providers = request.locationRequests.map { it.provider }
        return when {
            providers.all { locationManager.isProviderEnabled(it) } -> Tasks.forResult(null)
            !locationManager.allProviders.containsAll(providers) ->
                Tasks.forException(ApiException(Status(LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE)))
            else -> {
                val locationSettings = PendingIntent.getActivity(
                    context, 0, Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), PendingIntent.FLAG_IMMUTABLE
                )
                Tasks.forException(
                    ResolvableApiException(
                        Status(LocationSettingsStatusCodes.RESOLUTION_REQUIRED, "Location provider is off", locationSettings)
                    )
                )
            }
        }
    }
}
