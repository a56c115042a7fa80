/*
 * Shows the scenes in a list and lets the toolbar switch that list between normal and edit mode.
 * The adapter owns the edit-mode state. The edit button either turns it on or commits the changes,
 * and the adapter's subject reports each change back so the button icon follows. Drags are routed
 * from the adapter through onStartDrag into the ItemTouchHelper that wraps the same adapter.
 */
package de.cydenor.bicult.views

import android.os.Bundle
import android.widget.ImageButton

import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager

import de.cydenor.bicult.R
import de.cydenor.bicult.adapters.SceneAdapter
import de.cydenor.bicult.adapters.SceneTouchHelperCallback
import de.cydenor.bicult.extensions.bicultComponent
import de.cydenor.bicult.interfaces.IOnSceneDragListener

import kotlinx.android.synthetic.main.activity_scene_overview.*

class SceneOverviewActivity : BaseActivity(), IOnSceneDragListener {

    override val titleResId: Int = R.string.scene_overview_title_normal
    override var disableBackNavigationArrow = true
    override val usesActivityFadeTransition = true
    private lateinit var sceneAdapter: SceneAdapter
    private lateinit var sceneTouchHelper: ItemTouchHelper

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_scene_overview)
        bicultComponent.inject(this)
        // Must run before setupModel, which subscribes to the adapter created here.
        setupRecyclerView()
        setupModel()
    }

    private fun setupModel() {
        sceneAdapter.inEditModeSubject.subscribe { handleEditMode(it) }
    }

    override fun initToolbar() {
        super.initToolbar()
        findViewById<ImageButton>(R.id.toolbarScene_cancelButton).setOnClickListener { onBackPressed() }
        findViewById<ImageButton>(R.id.toolbarScene_editButton).setOnClickListener {
            // Turning edit mode on sets it directly, while turning it off goes through
            // handleAcceptChanges. The icon changes only when the adapter's subject emits.
            val newEditMode = !sceneAdapter.inEditMode
            // Leaving edit mode commits the pending changes
            if (!newEditMode) {
                sceneAdapter.handleAcceptChanges()
            } else {
                sceneAdapter.inEditMode = newEditMode
            }
        }
    }

    private fun handleEditMode(inEditMode: Boolean) {
        val editIcon = if (inEditMode) R.drawable.navbar_save else R.drawable.navbar_edit
        findViewById<ImageButton>(R.id.toolbarScene_editButton).setImageResource(editIcon)
    }

    private fun setupRecyclerView() {
        // The third argument closes this screen whenever the adapter invokes it.
        sceneAdapter = SceneAdapter(this, this, { finish() })
        val layoutManager = LinearLayoutManager(this)
        // Fills the list from the bottom, so a short list sits against the lower edge.
        layoutManager.stackFromEnd = true
        sceneOverviewActivity_recyclerView.layoutManager = layoutManager
        sceneOverviewActivity_recyclerView.adapter = sceneAdapter
        sceneTouchHelper = ItemTouchHelper(SceneTouchHelperCallback(sceneAdapter))
        sceneTouchHelper.attachToRecyclerView(sceneOverviewActivity_recyclerView)
    }

    override fun onStartDrag(sceneViewHolder: SceneAdapter.SceneViewHolder) {
        sceneTouchHelper.startDrag(sceneViewHolder)
    }

}
