/*
 * Shows one of two pages for adding luminaires to a group, picked by the index that newInstance
 * stores. Page 0 only inflates a switch layout. Page 1 fills a list with the serials that
 * LuminaireModel's serialsWithoutGroupSubject emits. If the host activity implements
 * AddToGroupFragmentListener, onAttach stores it, and setupRecyclerView binds the adapter's
 * callbacks to it. Because onAttach and the injection in onCreate both run before onViewCreated,
 * the listener and luminaireModel are ready when the list is set up.
 */
package de.cydenor.bicult.views.settings

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import de.cydenor.bicult.R
import de.cydenor.bicult.adapters.SmartConnectGroupAdapter
import de.cydenor.bicult.extensions.getBicultApplication
import de.cydenor.bicult.helper.Prefs
import de.cydenor.bicult.models.LuminaireModel
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy
import javax.inject.Inject
import timber.log.Timber

class AddToGroupFragment : Fragment() {

    /**
     * Stays -1 without arguments. That value gets the list layout, but no list setup runs for it.
     */
    private var fragmentIndex: Int = -1
    @Inject lateinit var luminaireModel: LuminaireModel
    private var recyclerViewAdapter: SmartConnectGroupAdapter? = null
    private val viaListPageIndex = 1
    private var viaSwitchPageIndex = 0
    private var withoutGroupSubscription: Disposable? = null
    private var listener: AddToGroupFragmentListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let { fragmentIndex = it.getInt(Prefs.INTENT_EXTRA_ADD_TO_GROUP_PAGE_INDEX) }
        // If there is no activity or component, the failure is only logged and luminaireModel
        // stays unset.
        this.activity?.getBicultApplication()?.bicultComponent?.inject(this) ?: run { Timber.e("Failed to inject") }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Every index except 0 inflates the list layout.
        return if (fragmentIndex == viaSwitchPageIndex) {
            inflater.inflate(R.layout.fragment_add_to_group_via_switch, container, false)
        } else {
            inflater.inflate(R.layout.fragment_add_to_group_via_list, container, false)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Only index 1 wires the adapter and the model subscription.
        if (fragmentIndex == viaListPageIndex) {
            setupRecyclerView()
        }
    }

    private fun setupRecyclerView() {
        val layoutManager = LinearLayoutManager(context)
        val dividerItemDecoration = DividerItemDecoration(context, layoutManager.orientation)

        dividerItemDecoration.setDrawable(
            ResourcesCompat.getDrawable(resources, R.drawable.recyclerview_divider_grey, null)!!
        )

        requireView().findViewById<RecyclerView>(R.id.addToGroupViaListFragment_recyclerView).apply {

            // The adapter starts with an empty list, and setupModel fills it later.
            recyclerViewAdapter = SmartConnectGroupAdapter(mutableListOf<String>(), null, true, requireContext())

            // Callbacks are bound to the listener attached at this point
            listener?.let {
                // With no listener attached, the adapter's callbacks keep whatever values they
                // already had.
                recyclerViewAdapter?.apply {
                    countCallback = it::setLampCount
                    onLampClickedAction = it::onLampButtonClicked
                    onAddLampClickedAction = it::onAddLampClicked
                    onRemoveLampClickedAction = it::onRemoveLampClicked
                }
            }

            adapter = recyclerViewAdapter
            this.layoutManager = layoutManager
            addItemDecoration(dividerItemDecoration)
        }
        // Nested scrolling is turned off for the same list view that was configured above.
        ViewCompat.setNestedScrollingEnabled(
            requireView().findViewById<RecyclerView>(R.id.addToGroupViaListFragment_recyclerView), false
        )
        // Runs after the adapter is assigned, so the first emission already has an adapter to
        // receive it.
        setupModel()
    }

    private fun setupModel() {
        // Each emission replaces the adapter's list with a mutable copy. The subscription is
        // disposed in onDestroy, and an earlier view's one when the view is created again.
        withoutGroupSubscription?.dispose()
        withoutGroupSubscription = luminaireModel.serialsWithoutGroupSubject.subscribeBy (
            onNext = { lamps ->
                recyclerViewAdapter?.lamps = lamps.toMutableList()
            }
        )
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        if (context is AddToGroupFragmentListener) {
            listener = context
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        withoutGroupSubscription?.dispose()
    }

    override fun onDetach() {
        super.onDetach()
        // Only this reference is cleared. Callbacks already bound into the adapter still point to
        // the old listener.
        listener = null
    }

    /**
     * The host activity implements this interface to receive the list's lamp count and the lamp,
     * add and remove clicks.
     */
    interface AddToGroupFragmentListener {
        fun setLampCount(lampCount: Int)
        fun onLampButtonClicked(clickedLamp: String, shouldTurnOn: Boolean)
        fun onAddLampClicked(clickedLamp: String)
        fun onRemoveLampClicked(clickedLamp: String)
    }

    companion object {
        @JvmStatic
        fun newInstance(fragmentIndex: Int) = AddToGroupFragment().apply {
            arguments = Bundle().apply { putInt(Prefs.INTENT_EXTRA_ADD_TO_GROUP_PAGE_INDEX, fragmentIndex) }
        }
    }
}
