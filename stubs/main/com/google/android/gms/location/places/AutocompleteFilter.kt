// Stand-in for the legacy Places API's AutocompleteFilter (not served in any version): the type
// filter GeoDataApi.getAutocompletePredictions applies to the Geocoder's addresses.
package com.google.android.gms.location.places

class AutocompleteFilter private constructor(internal val typeFilter: Int) {
    class Builder {
        private var typeFilter = 0

        fun setTypeFilter(typeFilter: Int) = apply { this.typeFilter = typeFilter }

        fun build() = AutocompleteFilter(typeFilter)
    }

    companion object {
        const val TYPE_FILTER_CITIES = 5
    }
}
