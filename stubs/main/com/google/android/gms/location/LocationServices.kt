// Stand-in for Play services' com.google.android.gms.location.LocationServices (the real one needs
// the Play services app, which this host lacks): its clients hand on to Android's own LocationManager.
package com.google.android.gms.location

import android.content.Context
import com.google.android.gms.common.api.Api

object LocationServices {
    @JvmField
    val API: Api<Api.ApiOptions.NoOptions> = deviceApi("LocationServices.API")

    @JvmStatic
    fun getFusedLocationProviderClient(context: Context) = FusedLocationProviderClient(context)

    @JvmStatic
    fun getSettingsClient(context: Context) = SettingsClient(context)
}
