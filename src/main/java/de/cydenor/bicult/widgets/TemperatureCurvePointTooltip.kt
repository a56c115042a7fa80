/*
 * Shows a small text label that floats above a TemperatureCurvePoint, fading it in and out, or
 * moving it without animation while dragging. getX, setX, getY and setY are overridden so that x
 * is the label's horizontal centre and y is the point just below it, including the bottom margin.
 * Because of this, setPositionWithView can assign a point's coordinates directly. The label
 * remembers the point it was last placed on. At the end of each fade it records the visibility in
 * previousVisibility, and hide(fromDrag = true) restores that value after moving the label.
 */
package de.cydenor.bicult.widgets

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import de.cydenor.bicult.R
import de.cydenor.bicult.extensions.AnimatorAnimationListener
import de.cydenor.bicult.extensions.inflate
import de.cydenor.bicult.extensions.isVisible
import de.cydenor.bicult.helper.Prefs

import kotlinx.android.synthetic.main.widget_tooltip.view.*

class TemperatureCurvePointTooltip : LinearLayout {
    // Holds the visibility at the end of the last fade. It starts as GONE, becomes VISIBLE after a
    // fade-in and becomes GONE again after a fade-out.
    private var previousVisibility = View.GONE

    private var target: TemperatureCurvePoint? = null

    private val bottomMargin = resources.getDimensionPixelSize(R.dimen.widget_tooltipMarginBottom)

    @JvmOverloads
    constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
    ) : super(context, attrs, defStyleAttr)

    constructor(
        context: Context,
        attrs: AttributeSet?,
        defStyleAttr: Int,
        defStyleRes: Int
    ) : super(context, attrs, defStyleAttr, defStyleRes)

    init {
        inflate(R.layout.widget_tooltip)
        orientation = VERTICAL
        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        // The label starts transparent and INVISIBLE rather than GONE, so it still gets measured.
        // The measured size is used as a fallback in the coordinate overrides.
        alpha = 0f
        visibility = View.INVISIBLE

        tooltipWidget_text.text = "00:00"
    }

    fun setText(text: String) {
        tooltipWidget_text.text = text
    }

    fun show(temperatureCurvePoint: TemperatureCurvePoint, text: String, fromDrag: Boolean = false) {
        setText(text)
        // This reads as (visible and a different point) or hidden, so the label is shown or moved
        // in those cases. A repeated show for the same visible point hides the label instead.
        if (isVisible() && target != temperatureCurvePoint || !isVisible()) {
            showInternal(temperatureCurvePoint, fromDrag)
        } else {
            hide(fromDrag)
        }
    }

    fun hide(fromDrag: Boolean = false) {
        if (fromDrag) {
            // This requires an earlier show or update to have set target. Otherwise the non-null
            // assertion throws.
            setPositionWithView(target!!)
            visibility = previousVisibility
        } else if (!fromDrag) {
            animate().alpha(0f).setDuration(Prefs.DEFAULT_ANIMATION_DURATION)
                .setListener(AnimatorAnimationListener().apply {
                    onAnimationEnd {
                        alpha = 0f
                        previousVisibility = View.GONE
                        visibility = View.GONE
                    }
                })
                .start()
        }
    }

    // Makes the label fully visible at once, with no animation, and leaves previousVisibility
    // unchanged.
    fun update(temperatureCurvePoint: TemperatureCurvePoint, text: String) {
        alpha = 1f
        visibility = VISIBLE
        setPositionWithView(temperatureCurvePoint)
        setText(text)
    }

    private fun showInternal(temperatureCurvePoint: TemperatureCurvePoint, fromDrag: Boolean) {
        setPositionWithView(temperatureCurvePoint)
        visibility = VISIBLE
        if (!fromDrag) {
            // Resets alpha to transparent so every fade-in starts from zero.
            alpha = 0f
            animate().alpha(1f).setDuration(Prefs.DEFAULT_ANIMATION_DURATION)
                .setListener(AnimatorAnimationListener().apply {
                    onAnimationStart {
                        visibility = VISIBLE
                    }
                    onAnimationEnd {
                        alpha = 1f
                        previousVisibility = visibility
                    }
                })
                .start()
        }
    }

    private fun setPositionWithView(view: View) {
        if (view is TemperatureCurvePoint) {
            target = view
        }
        val viewLocation = IntArray(2)
        view.getLocationOnScreen(viewLocation)
        // Places the centre over the middle of the point's scaled width. For example, left 100,
        // width 40 and scaleX 1.5 give x = 130.
        x = viewLocation[0] + (view.width / 2f * view.scaleX)
        // The label's base sits one point-height above the point's top. For example, top 500 and
        // height 40 give y = 460.
        y = viewLocation[1] - view.height.toFloat()
    }

    // x refers to the horizontal center of the tooltip
    override fun getX(): Float {
        // Before layout, width is 0, so the measured width is used instead. For example, a left
        // edge of 100 and a width of 80 give 140.
        return super.getX() + (if (width != 0) width / 2 else measuredWidth / 2)
    }

    override fun setX(x: Float) {
        return super.setX(x - (if (width != 0) width / 2 else measuredWidth / 2))
    }

    // y refers to the point below the tooltip, including the bottom margin
    override fun getY(): Float {
        // For example, a margin of 8, a height of 50 and a y of 460 passed to setY put the top at
        // 402. getY reverses this and returns 460.
        return super.getY() + bottomMargin + if (height != 0) height else measuredHeight
    }

    override fun setY(y: Float) {
        return super.setY(y - bottomMargin - if (height != 0) height else measuredHeight)
    }
}
