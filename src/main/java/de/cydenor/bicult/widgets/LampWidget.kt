/*
 * Shows a lamp silhouette flanked by two LightConeSlider views, one for direct light and one for
 * indirect light, and keeps both in step with an injected LuminaireModel in both directions. Model
 * streams are combined, throttled and observed on the main thread to move the sliders. Slider
 * callbacks write back into the model's LuminaireLight objects. Construction must inflate the
 * layout, inject the model and only then wire subscriptions. Every layout pass repositions the
 * silhouette and rebuilds each slider's clipping path from the silhouette's current bounds, so the
 * cones follow the lamp's shape for each luminaire family.
 */
package de.cydenor.bicult.widgets

import android.content.Context
import android.graphics.Path
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.Space

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet

import de.cydenor.bicult.R
import de.cydenor.bicult.extensions.bicultComponent
import de.cydenor.bicult.extensions.inflate
import de.cydenor.bicult.extensions.toPx
import de.cydenor.bicult.interfaces.IRxDisposable
import de.cydenor.bicult.models.LuminaireFamily
import de.cydenor.bicult.models.LuminaireLight
import de.cydenor.bicult.models.LuminaireModel
import de.cydenor.bicult.models.LuminaireSubtype

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.BiFunction
import io.reactivex.rxkotlin.plusAssign
import io.reactivex.schedulers.Schedulers
import io.reactivex.schedulers.Timed

import java.util.concurrent.TimeUnit

import javax.inject.Inject

import org.jetbrains.anko.dip

/**
 * Acts as the listener of both sliders; each slider is identified by comparing it against the two
 * instances found by id, and any other instance is rejected with IllegalArgumentException.
 */
class LampWidget @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr),
    IRxDisposable,
    LightConeSlider.LightConeSliderChangeListener {

    /**
     * Holds only the direct slider's model subscription, so it can be cleared on its own without
     * touching the other streams.
     */
    private val directLightDisposable = CompositeDisposable()
    private val indirectLightDisposable = CompositeDisposable()
    /**
     * Collects the long-lived subscriptions made in setupModel, separate from the two per-slider
     * composites above.
     */
    override val disposables = CompositeDisposable()

    @Inject
    lateinit var luminaireModel: LuminaireModel

    /**
     * Assigned in setupModel before the first subscribeToLightChanges call, which reads it;
     * reading it earlier throws because it is lateinit.
     */
    private lateinit var directLight: LuminaireLight
    private lateinit var indirectLight: LuminaireLight

    /**
     * The order matters: the layout must be inflated before any findViewById, and injection must
     * happen before setupLuminaireSilhouette and setupModel read luminaireModel.
     */
    init {
        inflate(R.layout.widget_lamp)

        bicultComponent.inject(this)

        setupListeners()
        setupLuminaireSilhouette()
        setupModel()

        // The family is also pushed into each slider, so the sliders get the same luminaire family
        // that picked the silhouette.
        findViewById<LightConeSlider>(R.id.lampWidget_directLightConeSlider).family = (
            luminaireModel.luminaireFamily
        )
        findViewById<LightConeSlider>(R.id.lampWidget_indirectLightConeSlider).family = (
            luminaireModel.luminaireFamily
        )
    }

    /**
     * combineLatest emits nothing until both the value and the enabled subject have emitted once.
     * sample(300 ms) then forwards only the newest pair per window, so rapid model changes drop
     * their intermediate values. For example, values 10, 20 and 30 arriving within one window
     * reach the slider only as 30.
     */
    override fun subscribeToLightChanges(lightConeSlider: LightConeSlider) {
        when (lightConeSlider) {
            findViewById<LightConeSlider>(R.id.lampWidget_directLightConeSlider) -> {
                (Observable.combineLatest(
                    directLight.valueSubject,
                    directLight.isEnabledSubject,
                    BiFunction<Timed<Int>, Timed<Boolean>, Pair<Timed<Int>, Timed<Boolean>>> { t1, t2 ->
                        Pair(
                            t1,
                            t2
                        )
                    })
                    .sample(300, TimeUnit.MILLISECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                        {
                            // The level is applied only while the light is enabled; a disabled
                            // light keeps its last shown progress and is merely switched off.
                            if (it.second.value()) {
                                progressReceived(findViewById<LightConeSlider>(R.id.lampWidget_directLightConeSlider), it.first.value())
                            }

                            findViewById<LightConeSlider>(R.id.lampWidget_directLightConeSlider).isTurnedOn = it.second.value()
                        },
                        { progressReceived(findViewById<LightConeSlider>(R.id.lampWidget_directLightConeSlider)); findViewById<LightConeSlider>(R.id.lampWidget_directLightConeSlider).isTurnedOn = true })
                        .apply { directLightDisposable += this })
            }
            // Mirrors the direct branch, but reads indirectLight and stores into
            // indirectLightDisposable, so the two sliders can be subscribed and cleared
            // independently.
            findViewById<LightConeSlider>(R.id.lampWidget_indirectLightConeSlider) -> {
                (Observable.combineLatest(
                    indirectLight.valueSubject,
                    indirectLight.isEnabledSubject,
                    BiFunction<Timed<Int>, Timed<Boolean>, Pair<Timed<Int>, Timed<Boolean>>> { t1, t2 ->
                        Pair(
                            t1,
                            t2
                        )
                    })
                    .sample(300, TimeUnit.MILLISECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                        {
                            if (it.second.value()) {
                                progressReceived(findViewById<LightConeSlider>(R.id.lampWidget_indirectLightConeSlider), it.first.value())
                            }

                            findViewById<LightConeSlider>(R.id.lampWidget_indirectLightConeSlider).isTurnedOn = it.second.value()
                        },
                        { progressReceived(findViewById<LightConeSlider>(R.id.lampWidget_indirectLightConeSlider)); findViewById<LightConeSlider>(R.id.lampWidget_indirectLightConeSlider).isTurnedOn = true })
                        .apply { indirectLightDisposable += this })
            }
            else -> throw IllegalArgumentException("Unknown instance of lightConeSlider was passed")
        }
    }

    /**
     * clear() disposes the current subscriptions but leaves the composite reusable, so a later
     * subscribeToLightChanges for the same slider still works.
     */
    override fun disposeLightChanges(lightConeSlider: LightConeSlider) {
        when (lightConeSlider) {
            findViewById<LightConeSlider>(R.id.lampWidget_directLightConeSlider) -> {
                directLightDisposable.clear()
            }
            findViewById<LightConeSlider>(R.id.lampWidget_indirectLightConeSlider) -> {
                indirectLightDisposable.clear()
            }
            else -> throw IllegalArgumentException("Unknown instance of lightConeSlider was passed")
        }
    }

    /**
     * Clears both per-slider composites in addition to the interface's own dispose, since those
     * subscriptions are not held in disposables.
     */
    override fun dispose() {
        super<IRxDisposable>.dispose()

        directLightDisposable.clear()
        indirectLightDisposable.clear()
    }

    /**
     * Runs once from init, so the silhouette image and LUCEO's constraint changes are fixed for
     * the widget's lifetime; families not matched here keep the layout's defaults.
     */
    private fun setupLuminaireSilhouette() {
        when (luminaireModel.luminaireFamily) {
            LuminaireFamily.BICULT -> {
                findViewById<LampWidget>(R.id.homeActivity_lampWidget).findViewById<ImageView>(R.id.lampWidget_luminaireSilhouette).setImageResource(R.drawable.bicult_silhouette)
            }
            LuminaireFamily.LUCEO -> {
                val constraintSet = ConstraintSet()
                findViewById<LampWidget>(R.id.homeActivity_lampWidget).findViewById<ImageView>(R.id.lampWidget_luminaireSilhouette).setImageResource(R.drawable.luceo_silhouette)

                (findViewById<Space>(R.id.lampWidget_topSpacer).layoutParams as ConstraintLayout.LayoutParams)
                    .apply { topMargin = 5.toPx() }
                    .also { findViewById<Space>(R.id.lampWidget_topSpacer).layoutParams = it }


                // The constraint set is cloned after the margin change, so applyTo writes back the
                // current params with only the silhouette's start edge changed to pin it to the
                // parent's start with no margin.
                constraintSet.clone(this)

                constraintSet.connect(
                    findViewById<ImageView>(R.id.lampWidget_luminaireSilhouette).id,
                    ConstraintSet.START,
                    ConstraintSet.PARENT_ID,
                    ConstraintSet.START,
                    0
                )

                constraintSet.applyTo(this)
            }
            LuminaireFamily.LIGRID -> {
                findViewById<LampWidget>(R.id.homeActivity_lampWidget).findViewById<ImageView>(R.id.lampWidget_luminaireSilhouette).setImageResource(R.drawable.lightgrid_silhouette)
            }
            else -> {
            }
        }
    }

    private fun setupModel() {
        directLight = luminaireModel.directLight
        indirectLight = luminaireModel.indirectLight

        subscribeToLightChanges(findViewById<LightConeSlider>(R.id.lampWidget_directLightConeSlider))
        subscribeToLightChanges(findViewById<LightConeSlider>(R.id.lampWidget_indirectLightConeSlider))

        // debounce(200 ms) passes an auto-mode flag only after it has stayed unchanged for 200 ms,
        // so quick toggles never reach the slider text.
        disposables += luminaireModel.directLight.useAutoModeSubject
            .subscribeOn(Schedulers.io())
            .debounce(200, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                findViewById<LightConeSlider>(R.id.lampWidget_directLightConeSlider).useAutoText = (
                    it
                )
            }

        disposables += luminaireModel.indirectLight.useAutoModeSubject
            .subscribeOn(Schedulers.io())
            .debounce(200, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                findViewById<LightConeSlider>(R.id.lampWidget_indirectLightConeSlider).useAutoText = (
                    it
                )
            }

        // The min and max streams have no throttling, so every bound change is applied to the
        // slider right away on the main thread.
        disposables += luminaireModel.directLight.minValueSubject
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { findViewById<LightConeSlider>(R.id.lampWidget_directLightConeSlider).progressMin = it }
        disposables += luminaireModel.directLight.maxValueSubject
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { findViewById<LightConeSlider>(R.id.lampWidget_directLightConeSlider).progressMax = it }

        disposables += luminaireModel.indirectLight.minValueSubject
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { findViewById<LightConeSlider>(R.id.lampWidget_indirectLightConeSlider).progressMin = it }
        disposables += luminaireModel.indirectLight.maxValueSubject
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { findViewById<LightConeSlider>(R.id.lampWidget_indirectLightConeSlider).progressMax = it }

        // Only the indirect slider reacts to the subtype: it shows interconnected text exactly
        // when the subtype is WithGroup.
        disposables += luminaireModel.luminaireSubtypeSubject
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                findViewById<LightConeSlider>(R.id.lampWidget_indirectLightConeSlider).useInterconnectedText = (
                    it == LuminaireSubtype.WithGroup
                )
            }

        disposables += luminaireModel.manualIndirectModeSubject
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { findViewById<LightConeSlider>(R.id.lampWidget_indirectLightConeSlider).isManualIndirectMode = it }
    }

    private fun setupListeners() {
        findViewById<LightConeSlider>(R.id.lampWidget_indirectLightConeSlider).listener = this
        findViewById<LightConeSlider>(R.id.lampWidget_directLightConeSlider).listener = this
    }

    /**
     * Called from onLayout, so positions and clipping paths are recomputed from current sizes on
     * every layout pass.
     */
    private fun setupViewPositions() {
        updateLuminaireSilhouettePosition()
        updateIndirectLightConeSliderClippingMask()
        updateDirectLightConeSliderClippingMask()
    }

    /**
     * Any mode other than INDIRECT is treated as direct.
     */
    override fun onProgressChanged(mode: LightConeSlider.Mode, progress: Int) {
        when (mode) {
            LightConeSlider.Mode.INDIRECT -> indirectLight.value = progress
            else -> directLight.value = progress
        }
    }

    override fun onTurnedOnChanged(
        lightConeSlider: LightConeSlider,
        mode: LightConeSlider.Mode,
        isTurnedOn: Boolean
    ) {
        when (mode) {
            LightConeSlider.Mode.INDIRECT -> indirectLight.isEnabled = isTurnedOn
            else -> directLight.isEnabled = isTurnedOn
        }
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)

        setupViewPositions()
    }


    /**
     * Uses integer division. For families other than LUCEO, with widget width 900 and silhouette
     * width 300: offset 300, marginEnd = 300 − 300 + 100 = 100. For LUCEO only marginStart is set,
     * to 900 / 3 = 300.
     */
    private fun updateLuminaireSilhouettePosition() {
        val positionOffset = width / 3
        // Setting the layout params requests a layout, so they are set only when a margin changed.
        val margins = (findViewById<ImageView>(R.id.lampWidget_luminaireSilhouette).layoutParams as ConstraintLayout.LayoutParams).let { it.marginStart to it.marginEnd }

        (findViewById<ImageView>(R.id.lampWidget_luminaireSilhouette).layoutParams as ConstraintLayout.LayoutParams)
            .apply {
                if (luminaireModel.luminaireFamily == LuminaireFamily.LUCEO) {
                    marginStart = this@LampWidget.width / 3
                } else if (luminaireModel.luminaireFamily == LuminaireFamily.LIGRID) {
                    marginEnd = positionOffset - findViewById<ImageView>(R.id.lampWidget_luminaireSilhouette).width + (findViewById<ImageView>(R.id.lampWidget_luminaireSilhouette).width / 3)
                } else {
                    marginEnd = positionOffset - findViewById<ImageView>(R.id.lampWidget_luminaireSilhouette).width + (findViewById<ImageView>(R.id.lampWidget_luminaireSilhouette).width / 3)
                }
            }
            .also { if (margins != (it.marginStart to it.marginEnd)) findViewById<ImageView>(R.id.lampWidget_luminaireSilhouette).layoutParams = it }
    }

    private fun updateDirectLightConeSliderClippingMask() {
        val path = Path()

        val fromX: Float
        val farRightX: Float
        val toX: Float
        val toY: Float
        val farLeftY: Float
        val farRightY: Float
        // All coordinates scale with the silhouette's left edge and width. Example for LUCEO with
        // left 300 and width 300: fromX = 300, farRightX = 300 + 171 - 45 = 426,
        // toX = 300 + 162 - 45 = 417.
        if (luminaireModel.luminaireFamily == LuminaireFamily.LUCEO) {
            fromX = findViewById<ImageView>(R.id.lampWidget_luminaireSilhouette).left.toFloat()
            farRightX = findViewById<ImageView>(R.id.lampWidget_luminaireSilhouette).left.toFloat() +
                    findViewById<ImageView>(R.id.lampWidget_luminaireSilhouette).width
                .toFloat() *
                    0.57f -
                    findViewById<ImageView>(
                        R.id.lampWidget_luminaireSilhouette
                    ).width.toFloat() *
                    0.15f
            toX = findViewById<ImageView>(R.id.lampWidget_luminaireSilhouette).left.toFloat() +
                    findViewById<ImageView>(R.id.lampWidget_luminaireSilhouette).width
                .toFloat() *
                    0.54f -
                    findViewById<ImageView>(
                        R.id.lampWidget_luminaireSilhouette
                    ).width.toFloat() *
                    0.15f
            toY = findViewById<LightConeSlider>(R.id.lampWidget_directLightConeSlider).height
                .toFloat()
            farLeftY = 0f
            farRightY = 0f
        } else if (luminaireModel.luminaireFamily == LuminaireFamily.LIGRID) {
            // LIGRID example with silhouette left 300, width 300, height 200 and widget width 900:
            // fromX = 351, farRightX = 423, toX = 450 + 60 = 510, and both top corners sit at y =
            // 20 instead of 0.
            fromX = findViewById<ImageView>(R.id.lampWidget_luminaireSilhouette).left.toFloat() +
                    findViewById<ImageView>(R.id.lampWidget_luminaireSilhouette).width
                .toFloat() *
                    0.17f
            farRightX = findViewById<ImageView>(R.id.lampWidget_luminaireSilhouette).left.toFloat() +
                    findViewById<ImageView>(R.id.lampWidget_luminaireSilhouette).width
                .toFloat() *
                    0.41f
            toX = width / 2f + findViewById<ImageView>(R.id.lampWidget_luminaireSilhouette).width /
                    5f
            toY = findViewById<LightConeSlider>(R.id.lampWidget_directLightConeSlider).height
                .toFloat()
            farLeftY = findViewById<ImageView>(R.id.lampWidget_luminaireSilhouette).height *
                    0.1f
            farRightY = findViewById<ImageView>(R.id.lampWidget_luminaireSilhouette).height *
                    0.1f
        } else {
            // Default example with left 300, width 300 and widget width 900: fromX = 300 + 57 =
            // 357, farRightX = 300 + 198 − 45 = 453, toX = 450 + 100 = 550, with the top corners
            // at y = 0.
            fromX = findViewById<ImageView>(R.id.lampWidget_luminaireSilhouette).left.toFloat() +
                    findViewById<ImageView>(R.id.lampWidget_luminaireSilhouette).width
                .toFloat() *
                    0.19f
            farRightX = findViewById<ImageView>(R.id.lampWidget_luminaireSilhouette).left.toFloat() +
                    findViewById<ImageView>(R.id.lampWidget_luminaireSilhouette).width
                .toFloat() *
                    0.66f -
                    findViewById<ImageView>(
                        R.id.lampWidget_luminaireSilhouette
                    ).width.toFloat() *
                    0.15f
            toX = width / 2f + findViewById<ImageView>(R.id.lampWidget_luminaireSilhouette).width /
                    3f
            toY = findViewById<LightConeSlider>(R.id.lampWidget_directLightConeSlider).height
                .toFloat()
            farLeftY = 0f
            farRightY = 0f
        }

        // Quadrilateral: the bottom edge runs at the slider's height from x = 0 to toX. It then
        // rises to (farRightX, farRightY) and (fromX, farLeftY) near the top, and close() joins
        // back to the start.
        path.moveTo(0f, toY)
        path.lineTo(toX, toY)
        path.lineTo(farRightX, farRightY)
        path.lineTo(fromX, farLeftY)
        path.close()

        findViewById<LightConeSlider>(R.id.lampWidget_directLightConeSlider).clippingPathLampWidget = (
            path
        )
    }

    /**
     * Builds a trapezoid whose top edge spans the indirect slider's left to right at y = 0 and
     * whose bottom edge sits 6 dp above the slider's bottom, narrowing toward the silhouette.
     * Coordinates mix the silhouette's and the slider's left, right and bottom values as reported
     * by the views.
     */
    private fun updateIndirectLightConeSliderClippingMask() {
        val path = Path()

        val fromX =
            findViewById<ImageView>(R.id.lampWidget_luminaireSilhouette).left.toFloat()
        val toX = findViewById<LightConeSlider>(
            R.id.lampWidget_indirectLightConeSlider
        ).left.toFloat()
        val lastX = findViewById<LightConeSlider>(
            R.id.lampWidget_indirectLightConeSlider
        ).right.toFloat()
        val lastY =
            findViewById<LightConeSlider>(R.id.lampWidget_indirectLightConeSlider).bottom.toFloat() - context.dip(
                6
            )
        val farRightX: Float
        val farLeftX: Float

        // LUCEO example with silhouette left 300 and width 300: farRightX = 300 + 136.5 = 436.5
        // and farLeftX = fromX = 300. Otherwise farRightX = 300 + 198 = 498 and farLeftX = 300
        // plus 6 dp in pixels.
        if (luminaireModel.luminaireFamily == LuminaireFamily.LUCEO) {
            farRightX =
                findViewById<ImageView>(R.id.lampWidget_luminaireSilhouette).left.toFloat() +
                        findViewById<ImageView>(R.id.lampWidget_luminaireSilhouette).width
                    .toFloat() *
                        0.455f
            farLeftX = fromX
        } else {
            farRightX =
                findViewById<ImageView>(R.id.lampWidget_luminaireSilhouette).left.toFloat() +
                        findViewById<ImageView>(R.id.lampWidget_luminaireSilhouette).width
                    .toFloat() *
                        0.66f
            farLeftX =
                findViewById<ImageView>(R.id.lampWidget_luminaireSilhouette).left.toFloat() +
                        context.dip(6)
        }

        path.moveTo(toX, 0f)
        path.lineTo(lastX, 0f)
        path.lineTo(farRightX, lastY)
        path.lineTo(farLeftX, lastY)
        path.close()

        findViewById<LightConeSlider>(R.id.lampWidget_indirectLightConeSlider).clippingPathLampWidget = (
            path
        )
    }

    /**
     * Receives values from the model streams and pushes them into the slider through
     * setProgressUiOnly. It then asks the model to check for a matching scene. The default of 100
     * is used only by the error handlers in subscribeToLightChanges.
     */
    private fun progressReceived(
        slider: LightConeSlider,
        value: Int = 100
    ) {
        slider.setProgressUiOnly(value)

        luminaireModel.checkForMatchingScene()
    }
}
