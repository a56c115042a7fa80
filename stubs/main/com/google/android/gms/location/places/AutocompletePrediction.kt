// Stand-in for the legacy Places API's AutocompletePrediction (not served in any version): one
// address the Geocoder found for the query (the style for matched text is not applied).
package com.google.android.gms.location.places

import android.text.style.CharacterStyle

class AutocompletePrediction internal constructor(
    private val fullText: String,
    private val primaryText: String,
    val placeId: String?
) {
    fun getFullText(@Suppress("UNUSED_PARAMETER") matchStyle: CharacterStyle?): CharSequence = fullText

    fun getPrimaryText(@Suppress("UNUSED_PARAMETER") matchStyle: CharacterStyle?): CharSequence = primaryText
}
