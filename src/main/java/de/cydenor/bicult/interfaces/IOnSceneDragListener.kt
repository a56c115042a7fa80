/*
 * Hands the SceneAdapter.SceneViewHolder whose drag is starting to the listener.
 */
package de.cydenor.bicult.interfaces

import de.cydenor.bicult.adapters.SceneAdapter

interface IOnSceneDragListener {
  fun onStartDrag(sceneViewHolder: SceneAdapter.SceneViewHolder)
}
