package de.cydenor.bicult.adapters

import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

import de.cydenor.bicult.interfaces.IItemTouchHelperAdapter

/**
 * Forwards drags to onItemMove and swipes to onItemDismiss. A drag starts only from a row's drag
 * handle (SceneAdapter hands it on through IOnSceneDragListener), never on long press, and rows
 * move only up and down; swiping a row open is left to its SwipeRevealLayout.
 */
class SceneTouchHelperCallback(private val adapter: IItemTouchHelperAdapter) : ItemTouchHelper.Callback() {

    override fun isLongPressDragEnabled() = false

    override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int =
        makeMovementFlags(ItemTouchHelper.UP or ItemTouchHelper.DOWN, 0)

    override fun onMove(
        recyclerView: RecyclerView,
        viewHolder: RecyclerView.ViewHolder,
        target: RecyclerView.ViewHolder
    ): Boolean {
        adapter.onItemMove(viewHolder.adapterPosition, target.adapterPosition)
        return true
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
        adapter.onItemDismiss(viewHolder.adapterPosition)
    }
}
