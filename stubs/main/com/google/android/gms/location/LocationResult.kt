// Stand-in for Play services' com.google.android.gms.location.LocationResult (the real location API
// needs the Play services app, which this host lacks): one fix from Android's LocationManager.
package com.google.android.gms.location

import android.location.Location

class LocationResult internal constructor(val lastLocation: Location)
