// Stand-in for the legacy Places API's com.google.android.gms.location.places.Places (not served in
// any version; it was a server API): GEO_DATA_API to add to a GoogleApiClient, and GeoDataApi, which
// hands on to Android's Geocoder.
package com.google.android.gms.location.places

import com.google.android.gms.common.api.Api
import com.google.android.gms.location.deviceApi

object Places {
    @JvmField
    val GEO_DATA_API: Api<Api.ApiOptions.NoOptions> = deviceApi("Places.GEO_DATA_API")

    @JvmField
    val GeoDataApi = GeoDataApi()
}
