package de.cydenor.bicult.views

import android.os.Bundle

import com.karumi.dexter.Dexter
import com.karumi.dexter.MultiplePermissionsReport
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.multi.MultiplePermissionsListener

import de.cydenor.bicult.extensions.getBicultComponent
import de.cydenor.bicult.models.LuminaireModel
import de.cydenor.bicult.services.DiscoveryService

import javax.inject.Inject

/**
 * Base of the screens that work with the lamp: injects discoveryService and luminaireModel before
 * the subclass's onCreate body runs, and asks for [neededPermissions] once the screen is created.
 */
open class BluetoothBaseActivity : BaseActivity() {

    @Inject
    lateinit var discoveryService: DiscoveryService

    @Inject
    lateinit var luminaireModel: LuminaireModel

    open val neededPermissions: Array<String> = arrayOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        getBicultComponent().inject(this)
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        // Runs after the subclass has set its content view: permissions granted earlier are
        // reported at once. Dexter rejects an empty request and then refuses every later one.
        if (neededPermissions.isNotEmpty()) {
            checkPermissions()
        }
    }

    private fun checkPermissions() {
        Dexter.withContext(this)
                .withPermissions(*neededPermissions)
                .withListener(object : MultiplePermissionsListener {
                    override fun onPermissionsChecked(report: MultiplePermissionsReport?) {
                        this@BluetoothBaseActivity.onPermissionsChecked(report)
                    }

                    override fun onPermissionRationaleShouldBeShown(permissions: MutableList<PermissionRequest>?,
                                                                    token: PermissionToken?) {
                        token?.continuePermissionRequest()
                    }
                })
                .check()
    }

    open fun onPermissionsChecked(report: MultiplePermissionsReport?) {
    }
}
