// Stand-in for Play services' com.google.android.gms.location.LocationSettingsRequest (the real
// location API needs the Play services app, which this host lacks): the requests whose providers
// SettingsClient checks.
package com.google.android.gms.location

class LocationSettingsRequest private constructor(internal val locationRequests: List<LocationRequest>) {
    class Builder {
        private val locationRequests = mutableListOf<LocationRequest>()

        fun addLocationRequest(request: LocationRequest) = apply { locationRequests.add(request) }

        /** Shapes only Play services' own dialog; the stand-in's resolution is Android's location settings. */
        fun setAlwaysShow(@Suppress("UNUSED_PARAMETER") show: Boolean) = this

        fun build() = LocationSettingsRequest(locationRequests.toList())
    }
}
