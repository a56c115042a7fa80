/*
 * An abstract settings screen that fills a RecyclerView with the SettingsElement entries each
 * subclass supplies, unless the subclass sets usesCustomLayout. Dagger injection runs in onCreate,
 * and every later setContentView call rebuilds the list. For subclasses that implement
 * FactoryResettable, the screen also subscribes to the luminaire model's factory-reset subject
 * from onStart to onStop. A false value opens the QR code scanner as the root of a fresh task and
 * then disconnects from the lamp. A result carrying SETTINGS_SMARTCONNECT_REQUEST closes each
 * stacked settings screen in turn until SettingsSmartConnectActivity is reached.
 */
package de.cydenor.bicult.views.settings

import android.content.Intent
import android.os.Bundle
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import de.cydenor.bicult.R
import de.cydenor.bicult.adapters.SettingsAdapter
import de.cydenor.bicult.extensions.getBicultComponent
import de.cydenor.bicult.models.LuminaireModel
import de.cydenor.bicult.models.settings.SettingsElement
import de.cydenor.bicult.services.BicultService
import de.cydenor.bicult.services.DiscoveryService
import de.cydenor.bicult.services.PairingService
import de.cydenor.bicult.views.BaseActivity
import de.cydenor.bicult.views.QRCodeScannerActivity
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy
import javax.inject.Inject

abstract class SettingsBaseActivity : BaseActivity() {

    @Inject
    lateinit var luminaireModel: LuminaireModel
    @Inject
    lateinit var discoveryService: DiscoveryService
    @Inject
    lateinit var bicultService: BicultService
    @Inject
    lateinit var pairingService: PairingService

    lateinit var recyclerView: RecyclerView
    /**
     * When true, refreshRecyclerView does nothing, so the layout never needs a
     * settings_recyclerView and setSettingsElementData is never called.
     */
    protected open var usesCustomLayout = false

    /**
     * The adapter receives this same list instance, and each refresh clears and refills it before
     * a new adapter is built.
     */
    protected var settingsElements = mutableListOf<SettingsElement>()
    /**
     * Assigned only in onStart and disposed only in onStop, both under the same FactoryResettable
     * check, so each start has exactly one live subscription.
     */
    private lateinit var factorySettingsDisposable: Disposable
    open var dividerDrawableResId = R.drawable.recyclerview_divider_grey

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This must run before setContentView, because refreshRecyclerView calls
        // setSettingsElementData, which may read the injected models.
        getBicultComponent().inject(this)
    }

    override fun onStart() {
        super.onStart()
        if (this is FactoryResettable) {
            setupFactorySettingsSubject()
        }
    }

    override fun onStop() {
        super.onStop()
        if (this is FactoryResettable) {
            factorySettingsDisposable.dispose()
        }
    }

    override fun setContentView(layoutResID: Int) {
        super.setContentView(layoutResID)
        // Rebuilds the settings list right after the layout is inflated, since the RecyclerView
        // can only be found once the content view exists.
        refreshRecyclerView()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // This compares resultCode, not requestCode, with the constant that smartConnectClose
        // passes to setResult, so a child screen closing this way makes its parent close too.
        if (resultCode == SETTINGS_SMARTCONNECT_REQUEST) {
            if (this !is SettingsSmartConnectActivity) {
                smartConnectClose(data)
            }
        }
    }

    abstract fun setSettingsElementData()

    protected fun smartConnectClose(data: Intent? = Intent()) {
        // Reuses the request constant as the result code, which is what onActivityResult of the
        // parent screen checks for.
        setResult(SETTINGS_SMARTCONNECT_REQUEST, data)
        finish()
    }

    protected open fun setupRecyclerView() {
        recyclerView = findViewById(R.id.settings_recyclerView)
        val linearLayoutManager = LinearLayoutManager(this)
        recyclerView.setLayoutManager(linearLayoutManager)
        val settingsAdapter = SettingsAdapter(this, settingsElements)
        recyclerView.setAdapter(settingsAdapter)

        setupRecyclerViewDivider()
    }

    protected open fun setupRecyclerViewDivider() {
        // The divider follows the orientation of the LinearLayoutManager that setupRecyclerView
        // installed.
        val dividerItemDecoration =
                DividerItemDecoration(this, (recyclerView.layoutManager as LinearLayoutManager).orientation)
        // Subclasses change the divider image by overriding dividerDrawableResId.
        dividerItemDecoration.setDrawable(ResourcesCompat.getDrawable(resources, dividerDrawableResId, null)!!)
        recyclerView.addItemDecoration(dividerItemDecoration)
    }

    fun refreshRecyclerView() {
        if (!usesCustomLayout) {
            // Clearing first keeps repeated refreshes from duplicating entries that
            // setSettingsElementData appends.
            settingsElements.clear()
            setSettingsElementData()
            setupRecyclerView()
        }
    }

    private fun setupFactorySettingsSubject() {
        factorySettingsDisposable =
                luminaireModel.factoryResetClickedSubject.skip(1)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeBy(
                                onNext = {
                                    if (!it) {
                                        startActivity(
                                                Intent(this, QRCodeScannerActivity::class.java)
                                                        .apply {
                                                            // These flags make the QR code scanner activity
                                                            // the root of a fresh task.
                                                            addFlags(
                                                                    // CLEAR_TASK clears the existing task before the activity is started
                                                                    Intent.FLAG_ACTIVITY_CLEAR_TASK
                                                                            // NEW_TASK starts the activity as the root of a new task
                                                                            or Intent.FLAG_ACTIVITY_NEW_TASK
                                                            )
                                                        })
                                        // The disconnect happens after the scanner activity has
                                        // been started.
                                        pairingService.disconnectFromLamp()
                                    }
                                }
                        )
    }

    companion object {
        /**
         * Used both as the request code and as the result code.
         */
        const val SETTINGS_SMARTCONNECT_REQUEST = 8249
    }
}
