/*
 * Receives a list item's move between two positions, or its dismissal.
 */
package de.cydenor.bicult.interfaces

interface IItemTouchHelperAdapter {
  fun onItemMove(fromPosition: Int, toPosition: Int)
  fun onItemDismiss(position: Int)
}
