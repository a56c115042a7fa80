/*
 * Lets the user choose a location, either by typing a city name or by taking the device's current
 * position, and saves the chosen coordinates. Typed text is debounced and sent to Places
 * autocomplete. The device path checks the permission, then the location settings, then asks for
 * one low-power fix and reverse-geocodes it. Both paths replace the address adapter's list. A
 * tapped item that has no coordinates is looked up by place id first, then by geocoding its name,
 * and comes back into the click handler on the UI thread. Once coordinates exist, they are written
 * to luminaireModel and applicationPreferences and the activity finishes.
 */
package de.cydenor.bicult.views.settings

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.os.Bundle
import android.os.Looper
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager

import androidx.core.app.ActivityCompat
import androidx.recyclerview.widget.LinearLayoutManager

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsStatusCodes
import com.google.android.gms.location.SettingsClient
import com.google.android.gms.location.places.AutocompleteFilter
import com.google.android.gms.location.places.Places
import com.google.android.gms.maps.model.LatLng
import com.jakewharton.rxbinding2.widget.RxTextView

import de.cydenor.bicult.R
import de.cydenor.bicult.adapters.AddressAdapter
import de.cydenor.bicult.applicationPreferences
import de.cydenor.bicult.extensions.checkSelfPermissionCompat
import de.cydenor.bicult.helper.Prefs
import de.cydenor.bicult.models.BicultLocation

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

import java.util.concurrent.TimeUnit

import kotlinx.android.synthetic.main.activity_settings_location.*

import org.jetbrains.anko.alert
import org.jetbrains.anko.appcompat.v7.Appcompat
import org.jetbrains.anko.doAsync

/**
 * Implements OnConnectionFailedListener because enableAutoManage in setupLocationServices needs
 * one. Its onConnectionFailed is empty, so Places connection failures produce no visible reaction.
 */
class SettingsLocationActivity : SettingsBaseActivity(), GoogleApiClient.OnConnectionFailedListener {

    override val titleResId: Int = R.string.location_search_title
    override var usesCustomLayout: Boolean = true

    internal lateinit var addressAdapter: AddressAdapter
    private var debounceSubscription: Disposable? = null
    private var emptySubscription: Disposable? = null

    private lateinit var locationRequest: LocationRequest
    private lateinit var settingsClient: SettingsClient
    private lateinit var settingsRequest: LocationSettingsRequest
    private lateinit var fusedLocationClient: FusedLocationProviderClient
    internal lateinit var googleApiClient: GoogleApiClient
    internal lateinit var geoCoder: Geocoder
    /**
     * Blocks repeated permission prompts from getUserLocation. It is set after the first request
     * and reset only when the user taps OK on the permission-denied alert.
     */
    internal var askedForPermission: Boolean = false

    /**
     * The request allows only one update, so this normally fires once per getUserLocation call and
     * hands the last location on for reverse geocoding.
     */
    private val locationCallback = object : LocationCallback() {
        override fun onLocationResult(locationResult: LocationResult) {
            onGetUserLocationSuccess(locationResult.lastLocation)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings_location)
        setupClickListener()
        // Must run before setupEditText. RxBinding's textChanges emits the field's current text as
        // soon as it is subscribed, so the empty-text subscription immediately writes to
        // addressAdapter, which has to exist by then.
        initRecyclerView()
        setupEditText()
        setupLocationServices()
    }

    private fun setupEditText() {
        settingsLocationActivity_searchEditText.setOnEditorActionListener { view, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                view.clearFocus()
                (view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)
                    ?.hideSoftInputFromWindow(view.windowToken, 0)
            }
            // Returning false leaves the editor action to the default handling after the keyboard
            // has been hidden.
            false
        }
        // Only text longer than three characters is looked up, once typing pauses for 300 ms.
        // "Berl" qualifies, "Ber" does not. The length filter runs after debounce, so text that
        // was shortened during the pause is not sent.
        debounceSubscription = RxTextView.textChanges(settingsLocationActivity_searchEditText)
            .debounce(300, TimeUnit.MILLISECONDS)
            .filter { x -> x.length > 3 }
            .map { it.toString() }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                resolveCoordinatesWithAddressAsync(it)
            }
        // Not debounced, so clearing the field empties the result list at once. A debounced lookup
        // already on its way can still refill the list afterwards.
        emptySubscription = RxTextView.textChanges(settingsLocationActivity_searchEditText)
            .filter { x -> x.isEmpty() }
            .map { it.toString() }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                addressAdapter.addresses = emptyList()
            }
    }

    private fun initRecyclerView() {
        addressAdapter = AddressAdapter {
            onAddressItemClick(it)
        }
        settingsLocationActivity_recyclerView.layoutManager = LinearLayoutManager(this)
        settingsLocationActivity_recyclerView.adapter = addressAdapter
    }

    private fun setupLocationServices() {
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
        settingsClient = LocationServices.getSettingsClient(this)
        locationRequest = LocationRequest()
        // One low-power fix is enough to name the nearby cities. The same request is used for the
        // settings check and for the real update, so both agree on what is required.
        locationRequest.priority = LocationRequest.PRIORITY_LOW_POWER
        locationRequest.interval = Prefs.DEFAULT_LOCATION_UPDATE_INTERVAL
        locationRequest.fastestInterval = Prefs.DEFAULT_LOCATION_UPDATE_INTERVAL
        locationRequest.numUpdates = 1
        val builder = LocationSettingsRequest.Builder()
        settingsRequest = builder
            .addLocationRequest(locationRequest)
            .setAlwaysShow(true)
            .build()
        geoCoder = Geocoder(this)
        // enableAutoManage ties connecting and disconnecting the client to this activity's
        // lifecycle. The Places calls below block on this client from background threads.
        googleApiClient = GoogleApiClient.Builder(this)
            .addApi(Places.GEO_DATA_API)
            .enableAutoManage(this, this)
            .build()
    }

    private fun setupClickListener() {
        settingsLocationActivity_locationContainer.setOnClickListener {
            getUserLocation()
        }
    }

    override fun setSettingsElementData() {
    }

    /**
     * Autocomplete items arrive without coordinates but with a place id, so the first tap goes to
     * the async lookup, which sets coordinates and calls back here into the else branch.
     * Device-location items already carry coordinates. An item with neither is not saved, and the
     * activity just finishes.
     */
    internal fun onAddressItemClick(location: BicultLocation) {
        if (location.coordinates == null && !location.placeId.isNullOrEmpty()) {
            getCoordinatesForPlaceAndContinueAsync(location)
        } else {
            location.coordinates?.let {
                luminaireModel.location = it
                // The preferences hold Float, so the Double coordinates are cut to about seven
                // significant digits. luminaireModel keeps the full LatLng.
                applicationPreferences.locationLat = it.latitude.toFloat()
                applicationPreferences.locationLng = it.longitude.toFloat()
            }
            finish()
        }
    }

    private fun getCoordinatesForPlaceAndContinueAsync(location: BicultLocation) {
        doAsync {
            // await() blocks this worker thread until Places answers. firstOrNull covers an empty
            // result, and that case goes to the geocoder fallback just like a place without
            // latLng.
            val place = Places.GeoDataApi.getPlaceById(googleApiClient, location.placeId).await().firstOrNull()
            val latLng = place?.latLng
            if (latLng != null) {
                location.coordinates = latLng
                runOnUiThread {
                    onAddressItemClick(location)
                }
            } else {
                // Called from the worker thread; the fallback starts its own background task.
                getCoordinatesForPlaceFallbackAndContinue(location)
            }
        }
    }

    internal fun getCoordinatesForPlaceFallbackAndContinue(location: BicultLocation) {
        try {
            doAsync {
                // Asks for a single match by the item's name. With no match nothing happens, so
                // the list stays on screen and the activity does not finish.
                geoCoder.getFromLocationName(location.name, 1).firstOrNull()
                    ?.let {
                        location.coordinates = LatLng(it.latitude, it.longitude)
                        runOnUiThread {
                            onAddressItemClick(location)
                        }
                    }
            }
        } catch (e: Exception) {
            // do nothing
        }
    }

    /**
     * Path: permission check, then location settings check, then one location update. If the
     * permission is missing and has already been requested, a tap does nothing.
     */
    private fun getUserLocation() {
        if (checkSelfPermissionCompat(Manifest.permission.ACCESS_COARSE_LOCATION)) {
            settingsClient.checkLocationSettings(settingsRequest)
                .addOnCompleteListener {
                    try {
                        // getResult throws ApiException when the current settings do not meet the
                        // request. The exception's status code decides how the settings gap is
                        // handled.
                        it.getResult(ApiException::class.java)
                        // The main looper delivers the callback on the UI thread, and
                        // onGetUserLocationSuccess then moves geocoding to the background.
                        fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.getMainLooper())
                    } catch (e: ApiException) {
                        resolveSettingsClientException(e)
                    }
                }
        } else if (!askedForPermission) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION), LOCATION_PERMISSION_REQUEST)
            askedForPermission = true
        }
    }

    private fun onGetUserLocationSuccess(location: Location) {
        // Geocoding may block on the network, so it runs off the UI thread.
        doAsync {
            val addresses = resolveAddressWithCoordinates(location)
            runOnUiThread {
                addressAdapter.addresses = addresses
            }
        }
    }

    private fun resolveAddressWithCoordinates(location: Location): List<BicultLocation> {
        var addresses = emptyList<Address>()
        try {
            // Returns up to MAX_ADDRESSES raw addresses. A failure such as a missing network or
            // geocoder backend is handled by the catch below.
            addresses = geoCoder.getFromLocation(location.latitude, location.longitude, MAX_ADDRESSES)
        } catch (e: Exception) {
            val sb = StringBuilder()
            // Without a geocoder, the only entry is the raw position to four decimals, e.g.
            // "52.5200, 13.4050". String.format uses the default locale, so a German locale gives
            // "52,5200, 13,4050".
            sb.append(java.lang.String.format("%.4f", location.latitude)).append(", ")
                .append(java.lang.String.format("%.4f", location.longitude))
            return listOf(BicultLocation(sb.toString(), LatLng(location.latitude, location.longitude)))
        }
        // Keeps one entry per locality, the first address found for it, with that address's
        // coordinates. For example, three addresses in the same city become one list item, and
        // addresses without a locality are dropped.
        return addresses
            .filter { it.locality != null }
            .distinctBy { it.locality }
            .map { BicultLocation(it.locality, LatLng(it.latitude, it.longitude)) }
    }

    private fun resolveCoordinatesWithAddressAsync(address: String) {
        doAsync {
            val autocompleteFilter = AutocompleteFilter.Builder()
                .setTypeFilter(AutocompleteFilter.TYPE_FILTER_CITIES)
                .build()
            // Null bounds means no area bias; the filter limits predictions to cities. Each result
            // keeps the full text, place id and primary text but no coordinates, so tapping it
            // triggers the place lookup.
            val response = Places.GeoDataApi.getAutocompletePredictions(googleApiClient, address, null, autocompleteFilter).await()
            val addresses = response.map {
                BicultLocation(it.getFullText(null).toString(), null, it.placeId, it.getPrimaryText(null).toString())
            }
            runOnUiThread {
                addressAdapter.addresses = addresses
            }
        }
    }

    /**
     * RESOLUTION_REQUIRED opens the system dialog, whose outcome returns to onActivityResult under
     * ACTIVATE_GPS_REQUEST. SETTINGS_CHANGE_UNAVAILABLE shows a generic error alert. Any other
     * status code is ignored.
     */
    private fun resolveSettingsClientException(exception: ApiException) {
        when (exception.statusCode) {
            CommonStatusCodes.RESOLUTION_REQUIRED ->
                try {
                    val resolvable = exception as ResolvableApiException
                    resolvable.startResolutionForResult(this, ACTIVATE_GPS_REQUEST)
                } catch (sendEx: Exception) {
                }
            LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE ->
                alert(Appcompat, getString(R.string.unknown_error_description), getString(R.string.unknown_error_title)) {
                    positiveButton(android.R.string.ok) {
                    }
                }.show()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            ACTIVATE_GPS_REQUEST -> when (resultCode) {
                // After the user accepts the settings change, the update is requested directly,
                // without checking the settings again.
                Activity.RESULT_OK -> fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.getMainLooper())
                Activity.RESULT_CANCELED -> alert(Appcompat, getString(R.string.active_gps_needed_description), getString(R.string.active_gps_needed_title)) {
                    positiveButton(android.R.string.ok) {
                    }
                }.show()
            }
            else -> super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        when (requestCode) {
            // grantResults can be empty when the permission dialog is interrupted, so that case
            // counts as a denial. A grant re-enters getUserLocation, which now passes the
            // permission check.
            LOCATION_PERMISSION_REQUEST -> if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                getUserLocation()
            } else {
                alert(Appcompat, getString(R.string.location_permission_needed_description), getString(R.string.location_permission_needed_title)) {
                    positiveButton(android.R.string.ok) {
                        // Resetting only here means a new tap on the location container asks for
                        // the permission again only after this alert is confirmed.
                        askedForPermission = false
                    }
                }.show()
            }
            else -> super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Disposing both subscriptions stops text events from reaching the adapter once the
        // activity is destroyed.
        debounceSubscription?.dispose()
        emptySubscription?.dispose()
    }

    override fun onConnectionFailed(connResult: ConnectionResult) {
    }

    companion object {
        /**
         * Limits reverse-geocoding results before the locality filter, so at most this many list
         * items come from the device location.
         */
        private const val MAX_ADDRESSES = 10
        /**
         * These request codes tell apart the settings-resolution and permission callbacks; any
         * other code is passed on to the superclass.
         */
        private const val ACTIVATE_GPS_REQUEST = 8248
        private const val LOCATION_PERMISSION_REQUEST = 8251
    }
}
