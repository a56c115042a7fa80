// Stand-in for Play services' com.google.android.gms.location.LocationSettingsStatusCodes (the real
// location API needs the Play services app, which this host lacks): the codes SettingsClient fails with.
package com.google.android.gms.location

import com.google.android.gms.common.api.CommonStatusCodes

object LocationSettingsStatusCodes {
    const val RESOLUTION_REQUIRED = CommonStatusCodes.RESOLUTION_REQUIRED
    const val SETTINGS_CHANGE_UNAVAILABLE = 8502
}
