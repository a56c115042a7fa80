/*
 * Shows the group's switches in a RecyclerView and lets the user add a switch by scanning a QR
 * code or delete one from the list. Instead of the shared element list, it uses its own layout and
 * adapter. The adapter is fed by a subscription to luminaireModel.switchesSubject, which rebuilds
 * the whole list on each emission. Adding goes out to SettingsQRCodeScannerActivity and comes back
 * through onActivityResult to pairingService.addSwitchToGroup, while deleting calls
 * pairingService.deleteSwitchFromGroup. Neither path edits the list directly; it changes only when
 * switchesSubject emits.
 */
package de.cydenor.bicult.views.settings

import android.app.Activity
import android.content.Intent
import android.os.Bundle

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import de.cydenor.bicult.R
import de.cydenor.bicult.adapters.SettingsManageSwitchAdapter
import de.cydenor.bicult.helper.Prefs
import de.cydenor.bicult.models.settings.ManageSwitchElement

import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy

import org.jetbrains.anko.startActivityForResult

import timber.log.Timber

class SettingsManageSwitchActivity() : SettingsBaseActivity() {

    override val titleResId: Int
        get() = R.string.settings_manage_switch_view_title

    /**
     * Left empty because the rows come from switchesSubject, not from settingsElements.
     */
    override fun setSettingsElementData() {}

    override var usesCustomLayout: Boolean = true

    /**
     * The trailing add row. It is lateinit because its title needs resources, which are read in
     * onCreate.
     */
    private lateinit var addElement: ManageSwitchElement

    /**
     * Created together with the activity. The two method references are the callbacks for the add
     * row and for deleting the item at a given position.
     */
    private val recyclerViewAdapter = SettingsManageSwitchAdapter(
        this,
        arrayListOf(),
        this::onAddSwitchItemClicked,
        this::onDeleteSwitchItemClicked
    )

    /**
     * Held so that onDestroy can dispose it; it stays null until setupModel runs.
     */
    private var switchSubscription: Disposable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_settings_manage_switch)

        addElement = ManageSwitchElement(
            resources.getString(
                R.string.settings_manage_switch_add
            ),
            "",
            ByteArray(6),
            "",
            "",
            ""
        )

        // addElement is assigned above before setupModel subscribes, because the subscriber
        // appends it and reading an unassigned lateinit property throws
        // UninitializedPropertyAccessException.
        initRecyclerView()
        setupModel()
    }

    override fun onDestroy() {
        super.onDestroy()
        switchSubscription?.dispose()
    }

    private fun initRecyclerView() {
        val manageSwitchRecyclerView = findViewById<RecyclerView>(R.id.manage_switch_recycler_view)
        // use a linear layout manager
        manageSwitchRecyclerView.layoutManager = LinearLayoutManager(this)
        // set the adapter
        manageSwitchRecyclerView.adapter = recyclerViewAdapter
    }

    private fun setupModel() {
        switchSubscription = luminaireModel.switchesSubject.subscribeBy {
            val switchList: ArrayList<ManageSwitchElement> =
                it.map { ManageSwitchElement("", "", it, "", "", "") }
                    .toCollection(ArrayList<ManageSwitchElement>())
            // The add row is offered only while there are fewer than four switches. Three switches
            // give four rows including the add row, while four switches give exactly four rows and
            // no add row.
            if (switchList.size == 0 || switchList.size < 4) {
                switchList.add(addElement)
            }
            recyclerViewAdapter.manageSwitchList = switchList
        }
    }

    private fun onAddSwitchItemClicked() {
        // The request code must match the one checked in onActivityResult.
        startActivityForResult<SettingsQRCodeScannerActivity>(Prefs.INTENT_REQUEST_SWITCH_QR_CODE)
    }

    /**
     * elementPosition indexes the adapter's current list, which is the one last set by the
     * subscription.
     */
    private fun onDeleteSwitchItemClicked(elementPosition: Int) {
        val elem: ManageSwitchElement =
            recyclerViewAdapter.manageSwitchList.get(elementPosition)
        val srcAddress: ByteArray = elem.sourceAddress

        pairingService.deleteSwitchFromGroup(srcAddress)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // only handle successful results of the QR code scanner
        if (requestCode != Prefs.INTENT_REQUEST_SWITCH_QR_CODE || resultCode != Activity.RESULT_OK) {
            return
        }
        // get the result from the qr code activity
        val switchData = data?.extras?.getParcelable<ManageSwitchElement>(Prefs.INTENT_EXTRA_SWITCH_QR_CODE_RESULT)
            ?: return Timber.e("Failed to get manage switch parcelable")

        // Only the source address and security key reach the pairing service; the visible list is
        // not touched here.
        pairingService.addSwitchToGroup(switchData.sourceAddress, switchData.securityKey)
    }
}
