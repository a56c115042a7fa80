package de.cydenor.bicult.widgets

/**
 * Keeps the open state of recycled SwipeRevealLayout rows by item id, and can keep at most one
 * row open.
 */
class SwipeRevealLayoutHelper {
    private val layouts = mutableMapOf<String, SwipeRevealLayout>()
    private val openIds = mutableSetOf<String>()
    private var openOnlyOne = false

    fun setOpenOnlyOne(openOnlyOne: Boolean) {
        this.openOnlyOne = openOnlyOne
    }

    /**
     * Binds a (possibly recycled) row to the item id and restores that item's open state.
     */
    fun bind(layout: SwipeRevealLayout, id: String) {
        layouts.values.remove(layout)
        layouts[id] = layout
        layout.onOpenChanged = { open ->
            if (open) {
                if (openOnlyOne) {
                    openIds.clear()
                    layouts.filterKeys { it != id }.values.forEach { it.close(true) }
                }
                openIds.add(id)
            } else {
                openIds.remove(id)
            }
        }
        if (id in openIds) layout.open(false) else layout.close(false)
    }

    fun lockSwipeAndCloseAll() {
        layouts.values.forEach {
            it.setLockDrag(true)
            it.close(true)
        }
    }

    fun unlockSwipeAll() {
        layouts.values.forEach { it.setLockDrag(false) }
    }
}
