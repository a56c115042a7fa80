// Stand-in for Play services' com.google.android.gms.location.LocationCallback (the real location API
// needs the Play services app, which this host lacks): what FusedLocationProviderClient reports to.
package com.google.android.gms.location

abstract class LocationCallback {
    open fun onLocationResult(locationResult: LocationResult) {}
}
