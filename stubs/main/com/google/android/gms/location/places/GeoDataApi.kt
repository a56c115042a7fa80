// Stand-in for the legacy Places API's GeoDataApi (not served in any version; it was a server API):
// autocomplete and place lookup by Android's Geocoder (on the client's context). A prediction's place
// id holds the coordinates the Geocoder found ("lat,lng"), which getPlaceById turns back into a Place.
// The lookups run in await(), which blocks as the real PendingResult's does; a failed lookup gives an empty list.
package com.google.android.gms.location.places

import android.location.Address
import android.location.Geocoder
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import java.io.IOException

class GeoDataApi internal constructor() {

    fun getPlaceById(client: GoogleApiClient, vararg placeIds: String?): PlacesResult<List<Place>> = PlacesResult {
        placeIds.mapNotNull { id ->
            val coordinates = id?.split(',')?.mapNotNull { it.toDoubleOrNull() }
            if (coordinates?.size == 2) Place(LatLng(coordinates[0], coordinates[1])) else null
        }
    }

    fun getAutocompletePredictions(
        client: GoogleApiClient, query: String, bounds: LatLngBounds?, filter: AutocompleteFilter?
    ): PlacesResult<List<AutocompletePrediction>> = PlacesResult {
        val cities = filter?.typeFilter == AutocompleteFilter.TYPE_FILTER_CITIES
        geocode(client, query, bounds)
            .filter { !cities || it.locality != null }
            .map {
                val primaryText = (if (cities) it.locality else it.featureName) ?: it.getAddressLine(0) ?: query
                val placeId = if (it.hasLatitude() && it.hasLongitude()) "${it.latitude},${it.longitude}" else null
                AutocompletePrediction(listOfNotNull(primaryText, it.countryName).joinToString(", "), primaryText, placeId)
            }
    }

    @Suppress("DEPRECATION") // the blocking form, as the app's own Geocoder calls
    private fun geocode(client: GoogleApiClient, query: String, bounds: LatLngBounds?): List<Address> = try {
        val geocoder = Geocoder(client.context)
        if (bounds == null) {
            geocoder.getFromLocationName(query, MAX_PREDICTIONS)
        } else {
            geocoder.getFromLocationName(
                query, MAX_PREDICTIONS, bounds.southwest.latitude, bounds.southwest.longitude,
                bounds.northeast.latitude, bounds.northeast.longitude
            )
        }.orEmpty()
    } catch (e: IOException) {
        emptyList()
    }

    class PlacesResult<R> internal constructor(private val lookup: () -> R) {
        fun await(): R = lookup()
    }

    private companion object {
        const val MAX_PREDICTIONS = 5
    }
}
