// Part of the stand-ins for Play services location and legacy Places (the real ones need the Play
// services app, which this host lacks): the Api that LocationServices.API and Places.GEO_DATA_API
// are, so play-services-base's GoogleApiClient can add and connect them. The work is done by
// Android's own LocationManager and Geocoder, so its client has no service to bind and connects at once.
package com.google.android.gms.location

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.Feature
import com.google.android.gms.common.api.Api
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.common.api.Scope
import com.google.android.gms.common.internal.BaseGmsClient
import com.google.android.gms.common.internal.ClientSettings
import com.google.android.gms.common.internal.IAccountAccessor
import java.io.FileDescriptor
import java.io.PrintWriter

internal fun deviceApi(name: String): Api<Api.ApiOptions.NoOptions> = Api(name, DeviceClientBuilder, Api.ClientKey())

private object DeviceClientBuilder : Api.AbstractClientBuilder<DeviceClient, Api.ApiOptions.NoOptions>() {
    override fun buildClient(
        context: Context, looper: Looper, settings: ClientSettings?, options: Api.ApiOptions.NoOptions?,
        callbacks: GoogleApiClient.ConnectionCallbacks?, failedListener: GoogleApiClient.OnConnectionFailedListener?
    ) = DeviceClient(looper, callbacks)
}

private class DeviceClient(private val looper: Looper, private val callbacks: GoogleApiClient.ConnectionCallbacks?) : Api.Client {
    private var connected = false

    override fun connect(reportCallbacks: BaseGmsClient.ConnectionProgressReportCallbacks) {
        connected = true
        // GoogleApiClient takes the reports (here and in getRemoteService) on its own looper only
        Handler(looper).post { reportCallbacks.onReportServiceBinding(ConnectionResult.RESULT_SUCCESS) }
    }

    override fun getRemoteService(accountAccessor: IAccountAccessor?, scopes: MutableSet<Scope>?) {
        Handler(looper).post { callbacks?.onConnected(null) }
    }

    override fun disconnect() {
        connected = false
    }

    override fun isConnected() = connected
    override fun isConnecting() = false
    override fun requiresSignIn() = false
    override fun onUserSignOut(signOutCallbacks: BaseGmsClient.SignOutCallbacks) = signOutCallbacks.onSignOutComplete()
    override fun requiresAccount() = false
    override fun requiresGooglePlayServices() = false
    override fun providesSignIn() = false
    override fun getSignInIntent(): Intent? = null
    override fun dump(prefix: String?, fd: FileDescriptor?, writer: PrintWriter?, args: Array<out String>?) {}
    override fun getServiceBrokerBinder(): IBinder? = null
    override fun getRequiredFeatures(): Array<Feature> = emptyArray()
    override fun getEndpointPackageName(): String = "android"
    override fun getMinApkVersion() = 0
    override fun getAvailableFeatures(): Array<Feature> = emptyArray()
}
