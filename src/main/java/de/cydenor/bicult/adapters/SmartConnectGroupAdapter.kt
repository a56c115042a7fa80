/*
 * Shows a list of lamp names, using one of three row layouts chosen for each position:
 * add-to-group rows in add mode, an inactive row for the connected lamp, and group-overview rows
 * otherwise. Replacing the list goes through a setter that moves the connected lamp to the top,
 * diffs against the previous list and reports the new count. Tapping a lamp button toggles a blink
 * animation on that row. Starting a blink first resets blinking in the other visible rows of this
 * list, and in every row of the paired list when that list is present in the same activity. The
 * RecyclerView is tracked through attach and detach so these resets can walk its child rows.
 */
package de.cydenor.bicult.adapters

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView

import de.cydenor.bicult.R
import de.cydenor.bicult.extensions.AnimationListener
import de.cydenor.bicult.extensions.inflate
import de.cydenor.bicult.helper.SmartConnectGroupDiffCallback

import timber.log.Timber

/**
 * The constructor's lamps and countCallback go through the property setters in init. That way the
 * initial list also gets the connected-lamp reordering, and the callback receives the starting
 * count.
 */
class SmartConnectGroupAdapter(
    lamps: MutableList<String>,
    countCallback: ((Int) -> Unit)?,
    private val addToGroupMode: Boolean = false,
    val context: Context
) :
    RecyclerView.Adapter<SmartConnectGroupAdapter.GroupViewHolder>() {

    /**
     * The list passed to the setter becomes the backing list itself and is reordered in place, so
     * the caller's list object changes too.
     */
    var lamps: MutableList<String> = ArrayList()
        set(value) {
            val oldLamps = field
            field = value
            // The connected lamp is moved to index 0 before the diff, so the dispatched updates
            // match the order shown. For example, ["A", "B", "C"] with connected lamp "C" becomes
            // ["C", "A", "B"].
            moveConnectedLampToTop()
            val diffResult =
                DiffUtil.calculateDiff(
                    SmartConnectGroupDiffCallback(
                        oldLamps,
                        field
                    )
                )
            // The diff is computed from the previous list to the new one and dispatched after the
            // field is replaced, so the adapter reports the new size when the updates are applied.
            diffResult.dispatchUpdatesTo(this)
            // During init this property is still null, because it is only assigned on the next
            // init line. The constructor's callback gets its first count from its own setter
            // instead.
            countCallback?.invoke(field.size)
        }

    /**
     * An empty name means no lamp is connected. Setting a name reorders the list and rebinds every
     * row, because the view type of each row depends on this value.
     */
    var connectedLampName = ""
        set(value) {
            field = value
            moveConnectedLampToTop()
            notifyDataSetChanged()
        }

    var countCallback: ((Int) -> Unit)? = null
        set(value) {
            field = value
            // A newly set listener receives the current size at once, so it starts in step with
            // the list.
            value?.invoke(lamps.size)
        }

    /**
     * This is null while the adapter is detached; then the blink resets across rows are skipped.
     */
    var recyclerView: RecyclerView? = null

    /**
     * isActive receives the holder's wasLampButtonPressed value at the moment of the call; see
     * setLampButtonState.
     */
    var onLampClickedAction: ((lampName: String, isActive: Boolean) -> Unit)? = null

    var onAddLampClickedAction: ((lampName: String) -> Unit)? = null

    var onRemoveLampClickedAction: ((lampName: String) -> Unit)? = null

    init {
        this.lamps = lamps
        this.countCallback = countCallback
    }

    override fun onViewRecycled(holder: GroupViewHolder) {
        super.onViewRecycled(holder)
        // A reused holder must not keep the blink flag or the running animation from the lamp it
        // showed before.
        holder.resetBlink()
    }

    inner class GroupViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        /**
         * This holds the animation loaded by the last startBlinking call, so that resetBlink can
         * cancel it.
         */
        private var blinkAnimation: Animation? = null

        /**
         * This is true while the row is blinking. It makes a repeated startBlinking call return
         * early and picks the branch in setLampButtonState.
         */
        var wasLampButtonPressed = false

        /**
         * This clears the flag, stops the animation and sets the bulb icon back to off. Any
         * exception is logged at debug level and not rethrown.
         */
        fun resetBlink() {
            try {
                wasLampButtonPressed = false
                blinkAnimation?.let {
                    it.cancel()
                    it.reset()
                }
                // Every view type except the group-overview one is looked up by the add-to-group
                // button id.
                val lampButton: ImageView = when {
                    itemViewType != R.layout.listitem_groupoverview -> itemView.findViewById(
                        R.id.listItem_addToGroup_lampButton
                    )

                    else -> itemView.findViewById<ImageView>(R.id.listItem_groupOverview_lampButton)
                }
                lampButton.clearAnimation()
                lampButton.setImageDrawable(
                    ContextCompat.getDrawable(
                        itemView.context,
                        R.drawable.bulb_off
                    )
                )
            } catch (ex: Exception) {
                Timber.d("resetBlink error occurred")
            }
        }

        fun startBlinking() {
            if (wasLampButtonPressed) return

            // stop blinking in the counterpart list shown on the same screen
            if (recyclerView != null && recyclerView!!.id == R.id.addToGroupViaListFragment_recyclerView) {
                // The RecyclerView's context must be an AppCompatActivity, otherwise this cast
                // throws.
                val groupOverviewRecyclerView = (recyclerView!!.context as AppCompatActivity)
                    .findViewById<RecyclerView>(R.id.groupOverviewWidget_recyclerView)
                // The paired list may be absent from the activity, and then nothing is done. When
                // present, its adapter must be a SmartConnectGroupAdapter for the cast to succeed.
                groupOverviewRecyclerView?.let { recyclerView ->
                    ((recyclerView.adapter) as SmartConnectGroupAdapter).stopBlinkingForAllViewHolders()
                }
            } else if (recyclerView != null && recyclerView!!.id == R.id.groupOverviewWidget_recyclerView) {
                val addToGroupRecyclerView = (recyclerView!!.context as AppCompatActivity)
                    .findViewById<RecyclerView>(R.id.addToGroupViaListFragment_recyclerView)
                addToGroupRecyclerView?.let { recyclerView ->
                    ((recyclerView.adapter) as SmartConnectGroupAdapter).stopBlinkingForAllViewHolders()
                }
            }

            // iterate rv-childs and stop blinking
            this@SmartConnectGroupAdapter.recyclerView?.let { rv ->
                for (i in 0 until rv.childCount) {
                    // Every child row is expected to be one of this adapter's holders.
                    val vh = rv.getChildViewHolder(rv.getChildAt(i)) as GroupViewHolder
                    // This row and the inactive connected-lamp row are skipped.
                    if (vh != this && vh.itemViewType != R.layout.listitem_groupoverview_inactive) {
                        vh.resetBlink()
                    }
                }
            }

            // The flag is set before the icon changes, so setLampButtonState passes true to its
            // callback after this method returns.
            wasLampButtonPressed = true
            val lampButton: ImageView = when {
                itemViewType != R.layout.listitem_groupoverview -> itemView.findViewById(
                    R.id.listItem_addToGroup_lampButton
                )
                else -> itemView.findViewById<ImageView>(R.id.listItem_groupOverview_lampButton)
            }
            lampButton.setImageDrawable(
                ContextCompat.getDrawable(
                    itemView.context,
                    R.drawable.bulb_on
                )
            )
            blinkAnimation =
                AnimationUtils.loadAnimation(itemView.context, R.anim.fade_blink)
            blinkAnimation?.setAnimationListener(AnimationListener().apply {
                // When the blink ends by itself the row goes back to off, so the next tap starts a
                // new blink instead of ending this one.
                onAnimationEnd {
                    resetBlink()
                }
            })
            lampButton.startAnimation(blinkAnimation)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GroupViewHolder {
        // viewType is a layout resource id returned by getItemViewType, so it is inflated
        // directly.
        return GroupViewHolder(parent.inflate(viewType, attachToRoot = false))
    }

    override fun getItemCount(): Int {
        return lamps.size
    }

    override fun onBindViewHolder(holder: GroupViewHolder, position: Int, payloads: MutableList<Any>) {
        val lampItem = holder.itemView
        // Each payload's string form becomes the row name through the group-overview name id,
        // after the blink is reset. With no payloads the full bind runs instead.
        if (payloads.isNotEmpty()) {
            payloads.forEach {
                holder.resetBlink()
                lampItem.findViewById<TextView>(R.id.listItem_groupOverview_name).text = it.toString()
            }
        } else {
            onBindViewHolder(holder, position)
        }
    }

    override fun onBindViewHolder(holder: GroupViewHolder, position: Int) {
        val lampItem = holder.itemView
        when (holder.itemViewType) {
            R.layout.listitem_addtogroup -> {
                lampItem.findViewById<TextView>(R.id.listItem_addToGroup_name).text =
                    lamps[position]

                // Listeners are set again on each bind. They get the holder rather than the
                // position, so the position is read at click time.
                lampItem.findViewById<ImageView>(R.id.listItem_addToGroup_lampButton)
                    .setOnClickListener {
                    setLampButtonState(holder)
                }

                lampItem.findViewById<ImageButton>(R.id.listItem_addToGroup_addButton)
                    .setOnClickListener {
                    // The position is read at click time because earlier removals shift rows after
                    // they were bound.
                    val lampName = lamps[holder.adapterPosition]
                    onAddLampClickedAction?.invoke(lampName)
                    // This removes the first entry equal to the name; with duplicate names that is
                    // the earliest one.
                    lamps.remove(lampName)
                    notifyItemRemoved(holder.adapterPosition)
                    // The list is changed without the setter, so the count is reported here by
                    // hand.
                    countCallback?.invoke(lamps.size)
                }
            }
            R.layout.listitem_groupoverview -> {
                lampItem.findViewById<TextView>(R.id.listItem_groupOverview_name).text =
                    lamps[position]

                lampItem.findViewById<ImageButton>(R.id.listItem_groupOverview_deleteButton)
                    .setOnClickListener {
                        // The adapter position counts removals not laid out yet; a row already
                        // removed has none.
                        val currentPos = holder.adapterPosition
                        if (currentPos == RecyclerView.NO_POSITION) return@setOnClickListener
                        onRemoveLampClickedAction?.invoke(lamps[currentPos])
                        lamps.removeAt(currentPos)
                        notifyItemRemoved(currentPos)
                        // This rebinds the rows from the removed position onward, since they moved
                        // up by one.
                        notifyItemRangeChanged(currentPos, itemCount)
                        countCallback?.invoke(lamps.size)
                    }

                lampItem.findViewById<ImageView>(R.id.listItem_groupOverview_lampButton)
                    .setOnClickListener {
                        setLampButtonState(holder)
                    }
            }
            // The inactive row only gets its name, followed by a space and the connected-lamp
            // suffix. It gets no listeners, so it cannot be removed or made to blink.
            R.layout.listitem_groupoverview_inactive -> {
                lampItem.findViewById<TextView>(R.id.listItem_groupOverviewInactive_name).text =
                    "${lamps[position]} ${lampItem.context.getString(R.string.create_group_connected_lamp_suffix)}"
            }
        }
    }

    fun stopBlinkingForAllViewHolders() {
        recyclerView?.let { recyclerView ->
            for (i in 0 until recyclerView.childCount) {
                (recyclerView.getChildViewHolder(recyclerView.getChildAt(i)) as GroupViewHolder).apply {
                    if (this.itemViewType != R.layout.listitem_groupoverview_inactive) {
                        this.resetBlink()
                    }
                }
            }
        }
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        this.recyclerView = recyclerView
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        this.recyclerView = null
    }

    /**
     * If the row is blinking, the callback gets true, because it runs before resetBlink clears the
     * flag. Otherwise the blink starts first, and the callback gets the flag as startBlinking left
     * it.
     */
    private fun setLampButtonState(holder: GroupViewHolder) {
        when (holder.wasLampButtonPressed) {
            true -> {
                val lampName = lamps[holder.adapterPosition]
                onLampClickedAction?.invoke(
                    lampName,
                    holder.wasLampButtonPressed
                )
                holder.resetBlink()
            }
            else -> {
                holder.startBlinking()
                onLampClickedAction?.invoke(
                    lamps[holder.adapterPosition],
                    holder.wasLampButtonPressed
                )
            }
        }
    }

    override fun getItemViewType(position: Int): Int {
        return when {
            // Add mode takes precedence over the connected-lamp check. For example, outside add
            // mode with lamps ["C", "A"] and connected lamp "C", position 0 is inactive and
            // position 1 is a group-overview row.
            addToGroupMode -> R.layout.listitem_addtogroup
            lamps[position] == connectedLampName -> R.layout.listitem_groupoverview_inactive
            else -> R.layout.listitem_groupoverview
        }
    }

    /**
     * This moves only the first entry equal to the connected name. It changes the list in place
     * and sends no notification itself; the lamps setter diffs afterwards, and the
     * connectedLampName setter calls notifyDataSetChanged.
     */
    private fun moveConnectedLampToTop() {
        if (connectedLampName == "") return
        if (lamps.isNotEmpty()) {
            val connectedLamp = lamps.find { it == connectedLampName }
            connectedLamp?.let { lamp ->
                lamps.remove(lamp)
                lamps.add(0, lamp)
            }
        }
    }
}
