/*
 * Shows the stored scenes as a reorderable RecyclerView list. Rows switch between a normal mode,
 * where tapping applies a scene to the luminaire and swiping deletes it at once, and an edit mode,
 * where rows can be renamed, dragged and deleted. The adapter owns an in-memory copy of the scenes
 * from SceneRealm. Edits change only that copy until handleAcceptChanges rewrites the store, and
 * handleCancelClick reloads the copy from the store. SceneViewHolder routes every row action back
 * through one callback, onSceneClick, which decides the outcome from the scene's type, the Source
 * tag and the current mode.
 */
package de.cydenor.bicult.adapters

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.text.InputFilter
import android.text.TextWatcher
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.recyclerview.widget.RecyclerView

import de.cydenor.bicult.R
import de.cydenor.bicult.extensions.afterTextChanged
import de.cydenor.bicult.extensions.bicultComponent
import de.cydenor.bicult.extensions.constrain
import de.cydenor.bicult.extensions.getRootView
import de.cydenor.bicult.extensions.hideKeyboard
import de.cydenor.bicult.extensions.inflate
import de.cydenor.bicult.extensions.showKeyboard
import de.cydenor.bicult.helper.Prefs
import de.cydenor.bicult.interfaces.IItemTouchHelperAdapter
import de.cydenor.bicult.interfaces.IOnSceneDragListener
import de.cydenor.bicult.models.LuminaireModel
import de.cydenor.bicult.models.Scene
import de.cydenor.bicult.models.SceneType
import de.cydenor.bicult.models.isValid
import de.cydenor.bicult.persistence.SceneRealm
import de.cydenor.bicult.services.PairingService
import de.cydenor.bicult.widgets.SceneOverviewEditText
import de.cydenor.bicult.widgets.SwipeRevealLayout
import de.cydenor.bicult.widgets.SwipeRevealLayoutHelper

import io.reactivex.subjects.BehaviorSubject

import java.util.Collections
import java.util.UUID

import javax.inject.Inject

import kotlin.math.abs
import kotlin.math.ln

import org.jetbrains.anko.alert
import org.jetbrains.anko.appcompat.v7.Appcompat

class SceneAdapter(
    val context: Context,
    private val sceneDragListener: IOnSceneDragListener,
    private val onSceneClickListener: () -> Unit
) : RecyclerView.Adapter<SceneAdapter.SceneViewHolder>(), IItemTouchHelperAdapter {
    /**
     * Tags which row control raised a callback, so onSceneClick can tell a swipe-delete, an
     * edit-mode delete, a tap on an empty slot and the keyboard's Done action apart.
     */
    enum class Source {
        None,
        Swipe,
        Delete,
        NewScene,
        EndEdit
    }

    /**
     * Rebinds every row and emits only on an actual change, so setting the same value twice does
     * nothing.
     */
    var inEditMode = false
        set(value) {
            if (field != value) {
                field = value
                notifyDataSetChanged()
                inEditModeSubject.onNext(field)
            }
        }

    @Inject
    lateinit var luminaireModel: LuminaireModel

    @Inject
    lateinit var pairingService: PairingService

    @Inject
    lateinit var sceneRealm: SceneRealm

    /**
     * Starts at false and then mirrors inEditMode, so a late subscriber still gets the current
     * mode.
     */
    val inEditModeSubject: BehaviorSubject<Boolean> = BehaviorSubject.createDefault(false)

    private var scenes: MutableList<Scene>

    companion object {
        // Held in the companion object, so it is shared by every SceneAdapter instance and not
        // just this one.
        private val binderHelper =
            SwipeRevealLayoutHelper()
    }

    init {
        // Injection must run first, because sceneRealm is lateinit and is read on the next lines.
        context.bicultComponent.inject(this)
        binderHelper.setOpenOnlyOne(true)
        scenes = sceneRealm.scenes()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        SceneViewHolder(parent.inflate(viewType, attachToRoot = false), sceneDragListener)

    override fun getItemCount(): Int = scenes.size

    override fun onBindViewHolder(holder: SceneViewHolder, position: Int) {
        val scene = scenes[position]
        holder.bind(scene, inEditMode, luminaireModel.hardwareProperties.isMonochrome, ::onSceneClick)
    }

    override fun onViewRecycled(holder: SceneViewHolder) {
        super.onViewRecycled(holder)
        holder.recycle()
    }

    override fun getItemViewType(position: Int) =
        when (scenes[position].type) {
            SceneType.NEWSCENE -> R.layout.listitem_scene_empty
            else -> R.layout.listitem_scene
        }

    override fun onItemDismiss(position: Int) {}

    /**
     * Moves the item through adjacent swaps, so the others shift by one. Example: moving 1 to 3
     * swaps (1,2) and then (2,3), which puts the old item 1 at 3 and moves items 2 and 3 to 1 and
     * 2.
     */
    override fun onItemMove(fromPosition: Int, toPosition: Int) {
        if (fromPosition < toPosition) {
            for (i in fromPosition until toPosition) {
                Collections.swap(scenes, i, i + 1)
            }
        } else {
            for (i in fromPosition downTo toPosition + 1) {
                Collections.swap(scenes, i, i - 1)
            }
        }
        notifyItemMoved(fromPosition, toPosition)
    }

    fun handleCancelClick() {
        // The list is replaced before leaving edit mode, so the rebind in the setter shows the
        // stored scenes and drops unsaved edits.
        scenes = sceneRealm.scenes()
        inEditMode = false
    }

    fun handleAcceptChanges() {
        if (scenes.isValid()) {
            // The store is wiped and refilled in list order, so the stored order follows any
            // drags. Reloading afterwards makes the list match what was saved.
            sceneRealm.deleteAll()
            scenes.forEach {
                sceneRealm.save(it)
            }
            scenes = sceneRealm.scenes()
            inEditMode = !inEditMode
            context.hideKeyboard((context as Activity).getRootView())
        } else {
            // An invalid list is kept and edit mode stays on, so the user can correct it.
            context.alert(
                Appcompat,
                context.getString(R.string.scenes_alert_hint),
                context.getString(R.string.scenes_alert_title)
            ) {
                positiveButton(android.R.string.ok) {}
            }.show()
        }
        // Runs whether or not the save succeeded.
        luminaireModel.checkForMatchingScene()
    }

    private fun onSceneClick(scene: Scene, source: Source) {
        // Branches are tested top-down. In edit mode a SCENE row always goes to deleteScene, even
        // with Source.None, and deleteScene ignores every source but Swipe and Delete.
        when {
            (source == Source.Swipe || inEditMode) && scene.type == SceneType.SCENE -> deleteScene(scene, source)
            scene.type == SceneType.NEWSCENE && source != Source.EndEdit -> createNewScene(scene)
            source == Source.EndEdit -> handleAcceptChanges()
            else -> {
                pairingService.setSceneValues(scene.directLightValue, scene.indirectLightValue, scene.kelvin)
                // The flag is raised only while activeScene is assigned, and it is lowered
                // straight after.
                luminaireModel.isFromSetScene = true
                luminaireModel.activeScene = scene
                luminaireModel.isFromSetScene = false
                onSceneClickListener()
            }
        }
    }

    private fun createNewScene(scene: Scene) {
        // A scene that is no longer in the list, giving -1, is ignored.
        val index = scenes.indexOf(scene)
        if (index != -1) {
            // The empty slot is replaced in place by a new SCENE, built from the luminaire's
            // current temperature and light values. Its isInEditMode flag makes its first bind
            // focus the name field and open the keyboard.
            scenes[index] = Scene(
                uuid = UUID.randomUUID().toString(),
                name = BehaviorSubject.createDefault(""),
                kelvin = luminaireModel.lightTemperatureValue,
                directLightValue = luminaireModel.directLight.value,
                indirectLightValue = luminaireModel.indirectLight.value,
                type = SceneType.SCENE,
                isInEditMode = true
            )
            notifyItemChanged(index)
            // Switching to edit mode rebinds all rows, so the new row and its neighbours show the
            // edit controls.
            inEditMode = true
        }
    }

    private fun deleteScene(scene: Scene, source: Source) {
        val index = scenes.indexOf(scene)
        if (index != -1) {
            when (source) {
                Source.Swipe -> {
                    // This must be checked before the slot is replaced, while the deleted scene is
                    // still at hand.
                    val isActiveScene = (scene.uuid == luminaireModel.activeScene.uuid)
                    // A swipe removes the scene from the store immediately, and whatever
                    // sceneRealm.delete returns takes its slot.
                    scenes[index] = sceneRealm.delete(scene)
                    notifyItemChanged(index)
                    if (isActiveScene) {
                        luminaireModel.activeScene = Scene.sceneWithTypeNone
                        luminaireModel.isFromSetScene = false
                    }
                }
                Source.Delete -> {
                    val isActiveScene = scene.uuid == luminaireModel.activeScene.uuid
                    // An edit-mode delete changes only the in-memory list. The store changes only
                    // when handleAcceptChanges runs.
                    scenes[index] = Scene.emptyScene
                    notifyItemChanged(index)
                    context.hideKeyboard((context as Activity).getRootView())
                    if (isActiveScene) {
                        luminaireModel.activeScene = Scene.sceneWithTypeNone
                        luminaireModel.isFromSetScene = false
                    }
                }
                else -> {}
            }
        }
    }

    class SceneViewHolder(
        itemView: View,
        private val sceneDragListener: IOnSceneDragListener
    ) : RecyclerView.ViewHolder(itemView) {

        /**
         * The watcher from the last bind is kept, so a rebind or a recycle can detach it before
         * the row shows another scene.
         */
        private var textWatcher: TextWatcher? = null

        @SuppressLint("ClickableViewAccessibility")
        fun bind(item: Scene, inEditMode: Boolean, isMonochrome: Boolean, listener: (Scene, Source) -> Unit) =
            if (item.type == SceneType.SCENE) {
                initSwipeLayout(itemView as SwipeRevealLayout, item, inEditMode, listener)
                setNameTextAndAttributes(itemView, inEditMode, item, listener)
                if (isMonochrome) {
                    setMonochromeTemperatureColor(itemView, item)
                } else {
                    setLightTemperatureColor(itemView, abs(item.kelvin))
                }
                setEditModeButtonsVisibility(itemView, inEditMode)
                when (inEditMode) {
                    true -> {
                        itemView.findViewById<ImageButton>(R.id.listItem_scene_delete).setOnClickListener {
                            listener(item, Source.Delete)
                        }
                        itemView.findViewById<ImageButton>(R.id.listItem_scene_dragHandle)
                            .setOnTouchListener { _, event ->
                                if (event.action == MotionEvent.ACTION_DOWN) {
                                    // Returning false leaves the touch event unconsumed, so the
                                    // button still receives the rest of the gesture.
                                    sceneDragListener.onStartDrag(this)
                                }
                                false
                            }

                        // The click zone is hidden in edit mode, so taps reach the name field and
                        // the edit buttons.
                        itemView.findViewById<View>(R.id.listItem_scene_clickZone).visibility = View.GONE
                    }
                    false -> {
                        itemView.findViewById<LinearLayout>(R.id.listItem_scene_mainLayout).setOnClickListener {
                            listener(item, Source.None)
                        }

                        itemView.findViewById<View>(R.id.listItem_scene_clickZone).setOnClickListener {
                            listener(item, Source.None)
                        }
                        itemView.findViewById<View>(R.id.listItem_scene_clickZone).visibility = View.VISIBLE
                    }
                }
            } else {
                itemView.setOnClickListener {
                    listener(item, Source.NewScene)
                }
            }

        fun recycle() {
            // Stops a recycled view from writing its next text changes into the old scene's name
            // subject.
            this.textWatcher?.let {
                itemView.findViewById<SceneOverviewEditText>(R.id.listItem_scene_name).removeTextChangedListener(it)
            }
        }

        private fun initSwipeLayout(
            itemView: SwipeRevealLayout,
            item: Scene,
            inEditMode: Boolean,
            listener: (Scene, Source) -> Unit
        ) {
            // The swipe state is keyed by the scene's uuid, not by adapter position.
            binderHelper.bind(itemView, item.uuid)
            itemView.findViewById<Button>(R.id.listItem_scene_swipeDeleteButton).setOnClickListener {
                listener(item, Source.Swipe)
            }

            if (inEditMode) {
                // Swiping is locked and any open row is closed in edit mode, so swipe-delete does
                // not compete with the edit-mode delete button.
                binderHelper.lockSwipeAndCloseAll()
            } else {
                binderHelper.unlockSwipeAll()
            }
        }

        private fun setNameTextAndAttributes(
            itemView: View,
            inEditMode: Boolean,
            item: Scene,
            listener: (Scene, Source) -> Unit
        ) {
            itemView.findViewById<SceneOverviewEditText>(R.id.listItem_scene_name).run {
                filters = arrayOf<InputFilter>(InputFilter.AllCaps())
                // The earlier watcher is removed and the text is set before the new watcher is
                // attached, so binding does not echo the name back into any scene's subject.
                textWatcher?.let { removeTextChangedListener(it) }
                setText(item.name.value)
                ellipsize
                isEnabled = inEditMode
                // Every editor action is consumed by returning true. Only Done ends editing, and
                // it passes Scene.emptyScene because onSceneClick does not use the scene for
                // EndEdit.
                setOnEditorActionListener { _, actionId, _ ->
                    when (actionId) {
                        EditorInfo.IME_ACTION_DONE -> listener(Scene.emptyScene, Source.EndEdit)
                    }
                    true
                }
                // The field's background shows white only while it can be edited.
                val color = if (inEditMode) Color.WHITE else Color.TRANSPARENT
                background.setColorFilter(color, PorterDuff.Mode.SRC_IN)
                textWatcher = afterTextChanged {
                    // Each edit is pushed into the scene's name subject, so the name saved on
                    // accept is already up to date.
                    item.name.onNext(it)
                }
                if (item.isInEditMode) {
                    this.requestFocus()
                    this.showKeyboard()
                    // The flag is cleared so that later rebinds do not grab focus or reopen the
                    // keyboard.
                    item.isInEditMode = false
                }
            }
        }

        private fun setEditModeButtonsVisibility(itemView: View, inEditMode: Boolean) {
            // The buttons fade rather than changing visibility, so they keep their space in the
            // layout. They are also disabled, so they cannot be tapped while transparent.
            val alpha = if (inEditMode) 1f else 0f
            itemView.findViewById<ImageButton>(R.id.listItem_scene_dragHandle).isEnabled = inEditMode
            itemView.findViewById<ImageButton>(R.id.listItem_scene_delete).isEnabled = inEditMode
            itemView.findViewById<ImageButton>(R.id.listItem_scene_dragHandle)
                .animate()
                .alpha(alpha)
                .apply {
                    duration = Prefs.DEFAULT_ANIMATION_DURATION_SHORT
                }
            itemView.findViewById<ImageButton>(R.id.listItem_scene_delete)
                .animate()
                .alpha(alpha)
                .apply {
                    duration = Prefs.DEFAULT_ANIMATION_DURATION_SHORT
                }
        }

        // Maps the average brightness (0..100) onto a grey level between 100 and 255.
        private fun setMonochromeTemperatureColor(itemView: View, scene: Scene) {
            // Dividing by 2.0 keeps the half value. Example: an average of 50 gives 50 × 155 / 100
            // + 100 = 177.5, which becomes 177.
            val brightness = ((scene.directLightValue + scene.indirectLightValue) / 2.0).toFloat()
            val color = (brightness * (255 - 100F) / 100F + 100F).toInt()
            itemView.findViewById<ImageView>(R.id.listItem_scene_lightTemperatureIndicator)
                .setColorFilter(Color.rgb(color, color, color), PorterDuff.Mode.MULTIPLY)
        }

        // Approximates the RGB tint of the given colour temperature in Kelvin.
        private fun setLightTemperatureColor(itemView: View, kelvin: Int) {
            // Clamping keeps ln's argument positive. The lowest temp is 1000, which gives x = 10 -
            // 2 = 8 for green.
            val temp = kelvin.constrain(1000, 40_000)
            val curve = { x: Double, a: Double, b: Double, c: Double -> a + b * x + c * ln(x) }
            // Below 6600 K red is fixed at 255 and green and blue follow the curve. From 6600 K
            // up, blue is fixed at 255. temp / 100 is integer division, so 2750 K is treated like
            // 2700 K.
            val color = if (temp < 6600) {
                Color.rgb(
                    255,
                    curve((temp / 100).toDouble() - 2, -155.25485562709179, -0.44596950469579133, 104.49216199393888).toInt(),
                    if (temp < 2000) {
                        // Below 2000 K blue is set to 0 without using the curve.
                        0.0
                    } else {
                        curve(
                            (temp / 100).toDouble() - 10,
                            -254.76935184120902,
                            0.8274096064007395,
                            115.67994401066147
                        )
                    }.toInt()
                )
            } else {
                // Only red is constrained to 0..255 in this branch.
                Color.rgb(
                    curve(
                        (temp / 100).toDouble() - 55,
                        351.97690566805693,
                        0.114206453784165,
                        -40.25366309332127
                    ).toInt().constrain(0, 255),
                    curve(
                        (temp / 100).toDouble() - 50,
                        325.4494125711974,
                        0.07943456536662342,
                        -28.0852963507957
                    ).toInt(),
                    255
                )
            }
            // MULTIPLY tints the indicator image rather than replacing its pixels.
            itemView.findViewById<ImageView>(R.id.listItem_scene_lightTemperatureIndicator)
                .setColorFilter(color, PorterDuff.Mode.MULTIPLY)
        }
    }
}
