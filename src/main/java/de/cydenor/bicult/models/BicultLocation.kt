/*
 * Mutable data holder for a named location with optional coordinates, a place id and a city name.
 */
package de.cydenor.bicult.models

import com.google.android.gms.maps.model.LatLng

data class BicultLocation(
	var name: String,
	var coordinates: LatLng?,
	var placeId: String? = "",
	var cityName: String = ""
)
