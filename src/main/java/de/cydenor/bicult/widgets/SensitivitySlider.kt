/*
 * Wraps a five-step seek bar with a row of text labels, one per step, and shows only the label for
 * the current step. The init block inflates the layout, builds the labels, sets the seek bar
 * maximum from the label count and registers this view as its change listener. onMeasure stores
 * the measure specs so that onLayout can place each label under its tick and then re-measure the
 * label container. Each progress change fades the labels in or out and passes the step index to
 * listener. Touch tracking sets a flag that allows vibration only during a drag.
 */
package de.cydenor.bicult.widgets

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView
import de.cydenor.bicult.R
import de.cydenor.bicult.extensions.AnimatorAnimationListener
import de.cydenor.bicult.extensions.inflate
import de.cydenor.bicult.helper.HapticFeedbackHelper
import de.cydenor.bicult.helper.Prefs
import kotlinx.android.synthetic.main.widget_sensitivityslider.view.*
import kotlinx.android.synthetic.main.widget_sensitivityslider_label.view.*

class SensitivitySlider @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : RelativeLayout(context, attrs, defStyleAttr),
    SeekBar.OnSeekBarChangeListener {
    // Reads and writes the seek bar directly, so a change set here also reaches onProgressChanged,
    // with isUserInput false unless a drag is in progress.
    var progress: Int
        get() = sensitivitySlider_seekBar.progress
        set(value) {
            sensitivitySlider_seekBar.progress = value
        }
    // Receives the new step index on every progress change, whether it came from the user or from
    // code.
    var listener: ((progress: Int) -> Unit)? = null

    // Saved in onMeasure and reused in onLayout to re-measure the label container; both stay 0
    // until the first measure pass.
    private var widthMeasureSpec: Int = 0
    private var heightMeasureSpec: Int = 0

    private val descriptionIntervalStrings: MutableList<String> =
        mutableListOf()
    private val descriptionIntervalTextViews: MutableList<TextView> =
        mutableListOf()

    // True only between onStartTrackingTouch and onStopTrackingTouch.
    private var isUserInput: Boolean = false

    init {
        inflate(R.layout.widget_sensitivityslider)
        initDescriptionIntervals()
        // With five strings the max is 4, so progress values 0 to 4 are the list indices of the
        // labels.
        sensitivitySlider_seekBar.max = descriptionIntervalStrings.size - 1
        sensitivitySlider_seekBar.setOnSeekBarChangeListener(this)
    }

    private fun initDescriptionIntervals() {
        descriptionIntervalStrings.add(context.getString(R.string.very_low))
        descriptionIntervalStrings.add(context.getString(R.string.low))
        descriptionIntervalStrings.add(context.getString(R.string.medium))
        descriptionIntervalStrings.add(context.getString(R.string.high))
        descriptionIntervalStrings.add(context.getString(R.string.very_high))

        // This runs before max is set, so the label that starts visible is matched against the
        // seek bar's progress as inflated.
        descriptionIntervalStrings.forEachIndexed { index, interval ->
            val textView = createDescriptionIntervalTextView(interval)
            descriptionIntervalTextViews.add(textView)
            if (index == sensitivitySlider_seekBar.progress) {
                textView.visibility = View.VISIBLE
                textView.alpha = 1f
            }
        }

        descriptionIntervalTextViews.forEach { textView ->
            sensitivitySlider_intervalDescriptions.addView(textView)
        }
    }

    private fun getSeekBarSpacing(): Int {
        // Pixel distance between ticks. For example, a width of 420 with padding of 10 on each
        // side and max 4 gives 100; integer division drops any remainder.
        return (sensitivitySlider_seekBar.width - sensitivitySlider_seekBar.paddingLeft - sensitivitySlider_seekBar.paddingRight) / sensitivitySlider_seekBar.max
    }

    private fun createDescriptionIntervalTextView(
        intervalText: String
    ): TextView {
        val textView =
            inflate(R.layout.widget_sensitivityslider_label, null).sensitivitySlider_label_intervalDescription
        val layoutParams = RelativeLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        textView.id = View.generateViewId()
        textView.text = intervalText
        textView.layoutParams = layoutParams
        // The label starts hidden and fully transparent, so a later fade-in begins from alpha 0.
        textView.visibility = View.INVISIBLE
        textView.alpha = 0f
        return textView
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        this.widthMeasureSpec = widthMeasureSpec
        this.heightMeasureSpec = heightMeasureSpec
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bot: Int) {
        super.onLayout(changed, left, top, right, bot)

        // Positions are recalculated only when the bounds change, because they need the widths
        // from a finished layout pass.
        if (changed) {
            descriptionIntervalTextViews.forEachIndexed { index, textView ->
                textView.x = calculateLabelPosition(index)
            }
            // Measures and lays out the container again within its current bounds, so the new x
            // values take effect.
            sensitivitySlider_intervalDescriptions.measure(widthMeasureSpec, heightMeasureSpec)
            sensitivitySlider_intervalDescriptions.layout(
                sensitivitySlider_intervalDescriptions.left,
                sensitivitySlider_intervalDescriptions.top,
                sensitivitySlider_intervalDescriptions.right,
                sensitivitySlider_intervalDescriptions.bottom
            )
        }
    }

    // Centers the label horizontally on its tick mark of the seek bar.
    private fun calculateLabelPosition(labelIndex: Int): Float {
        val labelWidth = descriptionIntervalTextViews[labelIndex].width

        // Example: left 0, padding 10, spacing 100, index 2 and label width 60 give x = 210 - 30 =
        // 180.
        return (sensitivitySlider_seekBar.left + sensitivitySlider_seekBar.paddingLeft + getSeekBarSpacing() * labelIndex) - (labelWidth / 2f)
    }

    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        descriptionIntervalTextViews.forEachIndexed { index, textView ->
            val newVisibility =
                if (index == progress) View.VISIBLE else View.INVISIBLE
            val targetOpacity = if (newVisibility == View.VISIBLE) 1f else 0f

            // Every label is animated on each change: the current label fades to alpha 1 and the
            // others fade to 0.
            textView.animate().alpha(targetOpacity).setDuration(Prefs.DEFAULT_ANIMATION_DURATION).also { animation ->
                AnimatorAnimationListener().apply {
                    onAnimationStart {
                        // A label that is about to appear is made visible and reset to alpha 0 at
                        // the start, so it fades in from transparent.
                        if (newVisibility == View.VISIBLE) {
                            textView.visibility = newVisibility
                            textView.alpha = 0f
                        }
                    }
                    onAnimationEnd {
                        // A label is set invisible only after its fade-out ends, so the fade stays
                        // visible.
                        if (newVisibility == View.INVISIBLE) {
                            textView.visibility = newVisibility
                        }
                    }
                    animation.setListener(this)
                }
            }.start()
        }
        // Vibrates once per change, only while the user is dragging, not when progress is set in
        // code.
        if (isUserInput) {
            HapticFeedbackHelper.shortVibrate(context)
        }
        // Called after the animations start, for changes from code as well as from the user.
        listener?.invoke(progress)
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {
        isUserInput = true
    }

    override fun onStopTrackingTouch(seekBar: SeekBar) {
        isUserInput = false
    }
}
