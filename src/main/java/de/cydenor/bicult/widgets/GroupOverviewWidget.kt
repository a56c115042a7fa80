/*
 * Shows the serial numbers of a luminaire group in a list that can be collapsed, with the number
 * of entries in a header. On construction it inflates its layout, wires the arrow button and the
 * list, then injects a LuminaireModel and subscribes to its group serials. Each emission becomes
 * the adapter's lamp list through the lamps setter. The click and remove callbacks and the
 * connected device name also pass to the adapter through setters. The adapter reports its count
 * back through setLampCount. The subscription stays open until disposeViewCompletable is called.
 */
package de.cydenor.bicult.widgets

import android.content.Context
import android.util.AttributeSet
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import de.cydenor.bicult.R
import de.cydenor.bicult.adapters.SmartConnectGroupAdapter
import de.cydenor.bicult.extensions.collapse
import de.cydenor.bicult.extensions.expand
import de.cydenor.bicult.extensions.getBicultComponent
import de.cydenor.bicult.extensions.inflate
import de.cydenor.bicult.interfaces.ViewDisposable
import de.cydenor.bicult.models.LuminaireModel

import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy

import javax.inject.Inject

class GroupOverviewWidget : LinearLayout, ViewDisposable {

    constructor(context: Context) : this(context, null, 0)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int)
            : super(context, attrs, defStyle)

    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int, defStyleRes: Int)
            : super(context, attrs, defStyle, defStyleRes)

    @Inject
    lateinit var luminaireModel: LuminaireModel

    private var isCollapsed = false
    private var inGroupSubscription: Disposable? = null

    var onLampClickedAction: ((serial: String, isToggleButton: Boolean) -> Unit)? = null
    set(onLampClickedAction) {
        field = onLampClickedAction
        // Forwards to the adapter, so setting this before or after construction has the same
        // effect.
        recyclerViewAdapter.onLampClickedAction = onLampClickedAction
    }
    var onRemoveLampAction: ((serial: String) -> Unit)? = null
    set(onRemoveLampAction) {
        field = onRemoveLampAction
        recyclerViewAdapter.onRemoveLampClickedAction = onRemoveLampAction
    }
    /**
     * The initial value is stored without running the setter, which matters because
     * recyclerViewAdapter is not yet created at this point.
     */
    private var lamps = mutableListOf<String>()
    private set(lamps) {
        field = lamps
        recyclerViewAdapter.lamps = lamps
    }
    var connectedDeviceName = ""
        set(value) {
            // The adapter is updated only when the name actually changes.
            if (field != value) {
                field = value
                recyclerViewAdapter.connectedLampName = connectedDeviceName
            }
        }


    /**
     * Receives the current, empty lamps list and setLampCount as the callback that writes the
     * count into the header.
     */
    private val recyclerViewAdapter: SmartConnectGroupAdapter = SmartConnectGroupAdapter(
        lamps,
        this::setLampCount,
        false,
        context
    )

    /**
     * Property initializers and init blocks run in declaration order, so this block must stay
     * below recyclerViewAdapter, which setupRecyclerView and the lamps setter use.
     */
    init {
        inflate(R.layout.widget_groupoverview)
        orientation = VERTICAL
        setBackgroundColor(ContextCompat.getColor(getContext(), R.color.listItemHeaderElement_backgroundColor))
        initImageButton()
        setupRecyclerView()
        setupModel()
    }

    private fun setupModel() {
        // Injection must happen before luminaireModel is read below.
        this.getBicultComponent().inject(this)

        // The own luminaire is always listed first, followed by the other group members
        luminaireModel.serialsInGroupSubject.subscribeBy(
            onNext = { lamps ->
                val allLamps = lamps.toMutableList()
                allLamps.add(0, luminaireModel.serialNumber)

                this.lamps = allLamps
            }
        ).let {
            // Stored so disposeViewCompletable can end the subscription.
            this.inGroupSubscription = it
        }
    }

    private fun initImageButton() {
        val imageButton = findViewById<ImageButton>(
            R.id.groupOverviewWidget_arrow
        )
        imageButton.setOnClickListener {
            // When collapsed, the arrow rotates back to 0 and the list expands. When expanded, it
            // turns to -90 and the list collapses. The flag is flipped only after choosing the
            // action.
            val rotationDegree = if (isCollapsed) 0f else -90f
            it.animate()
                .rotation(rotationDegree)
                .setInterpolator(AccelerateDecelerateInterpolator())
                .start()

            if (isCollapsed) {
                findViewById<RecyclerView>(R.id.groupOverviewWidget_recyclerView).expand()
            } else {
                findViewById<RecyclerView>(R.id.groupOverviewWidget_recyclerView).collapse()
            }
            isCollapsed = !isCollapsed
        }
    }

    private fun setupRecyclerView() {
        val linearLayoutManager = LinearLayoutManager(context)
        val dividerItemDecoration = DividerItemDecoration(context, linearLayoutManager.orientation)
        val drawable = ResourcesCompat
            .getDrawable(
                resources,
                R.drawable.recyclerview_divider_grey,
                null
            )
        // Throws if the divider drawable cannot be loaded.
        dividerItemDecoration.setDrawable(drawable!!)

        val recyclerView = findViewById<RecyclerView>(R.id.groupOverviewWidget_recyclerView)
        recyclerView.adapter = recyclerViewAdapter
        recyclerView.layoutManager = linearLayoutManager
        recyclerView.addItemDecoration(dividerItemDecoration)
        // Turns off nested scrolling for the list.
        ViewCompat.setNestedScrollingEnabled(
            findViewById<RecyclerView>(R.id.groupOverviewWidget_recyclerView),
            false
        )
    }

    override fun disposeViewCompletable() {
        // After this, group updates no longer reach the list; without it the subscription keeps
        // this view referenced.
        inGroupSubscription?.dispose()
    }


    private fun setLampCount(count: Int) {
        // If the layout has no count view, the update is skipped; with 3 lamps the header shows
        // "(3)".
        findViewById<TextView>(R.id.groupOverviewWidget_count)?.apply {
            text = "($count)"
        }
    }
}
