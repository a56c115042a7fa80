// Stand-in for the legacy Places API's Place (not served in any version): a place's coordinates.
package com.google.android.gms.location.places

import com.google.android.gms.maps.model.LatLng

class Place internal constructor(val latLng: LatLng)
