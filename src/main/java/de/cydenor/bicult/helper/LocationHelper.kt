package de.cydenor.bicult.helper

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsStatusCodes
import de.cydenor.bicult.R
import de.cydenor.bicult.interfaces.ILocationBase
import org.jetbrains.anko.alert
import org.jetbrains.anko.appcompat.v7.Appcompat

class LocationHelper {
    companion object {

        /**
         * Check whether GPS is needed for the device and if so, enable it
         *
         * @param activity Activity from which it is called
         */
        fun checkIfGPSIsNeededAndActivate(activity: Activity) {
            // Below Android M nothing is checked or shown.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                // The dialog appears only when the GPS provider is off. Tapping OK starts the
                // settings check.
                if (!isGPSEnabled(activity)) {

                    activity.alert(Appcompat, R.string.gps_needed_message, R.string.gps_needed_title) {
                        positiveButton(android.R.string.ok) {
                            activateGps(activity)
                            it.dismiss()
                        }
                    }.show()
                }
            }
        }

        /**
         * Check whether the GPS service of this device is enabled
         *
         * @param context The context to use
         * @return <code>true</code> if the GPS service is activated, <code>false</code> otherwise
         */
        private fun isGPSEnabled(context: Context): Boolean {
            val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
        }

        /**
         * Start GPS service and defines behaviour if it is/not is activated
         *
         * @param activity Activity from which it is called
         */
        internal fun activateGps(activity: Activity) {
            GoogleApiClient.Builder(activity.applicationContext)
                .addApi(LocationServices.API)
                .build()
                .connect()

            val locationRequest = LocationRequest.create()
            // High accuracy requires GPS, so the settings check fails while GPS is off.
            locationRequest.priority = LocationRequest.PRIORITY_HIGH_ACCURACY

            val builder = LocationSettingsRequest.Builder()
                .addLocationRequest(locationRequest)
                .setAlwaysShow(true)

            val task = LocationServices.getSettingsClient(activity).checkLocationSettings(builder.build())

            // If the gps service is not activated: open normal activation popup
            task.addOnCompleteListener { task ->
                try {
                    // Throws ApiException when the location settings do not satisfy the request.
                    // Success needs no action.
                    task.getResult(ApiException::class.java)
                } catch (exception: ApiException) {
                    resolveSettingsClientException(exception, activity)
                }
            }
        }

        /**
         * Checks what should be done in which SettingsClient state based on its status
         *
         * @param exception The exception returned by the SettingsClient
         * @param activity Activity from which it is called
         */
        internal fun resolveSettingsClientException(exception: ApiException, activity: Activity) {
            // Only RESOLUTION_REQUIRED can be fixed from a dialog. Other status codes are ignored.
            if (exception.statusCode == LocationSettingsStatusCodes.RESOLUTION_REQUIRED) {
                try {
                    val resolvable = exception as ResolvableApiException
                    // The request code must stay equal to the one checked in onActivityResult.
                    resolvable.startResolutionForResult(activity, Prefs.INTENT_REQUEST_CODE_CHECK_SETTINGS)
                } catch (e: Exception) {
                }
            }
        }

        /**
         * [ILocationBase.onResultCancelAction] will be executed in the activity from which it is called
         */
        fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?, locationBase: ILocationBase) {
            // Activity.RESULT_CANCELED means the user dismissed the location dialog.
            if (requestCode == Prefs.INTENT_REQUEST_CODE_CHECK_SETTINGS && resultCode == Activity.RESULT_CANCELED)
                locationBase.onResultCancelAction()
        }

    }
}
