/*
 * Covers its parent with a translucent overlay that holds a bubble and an arrow placed beside an
 * anchor view. show fades the overlay in and hide fades it out to GONE, and tapping the overlay
 * anywhere calls hide. The last anchor that was positioned is remembered. Calling show again with
 * that anchor, or with none, keeps the bubble's current position.
 */
package de.cydenor.bicult.widgets

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout

import androidx.core.content.ContextCompat

import de.cydenor.bicult.R
import de.cydenor.bicult.extensions.AnimatorAnimationListener
import de.cydenor.bicult.extensions.inflate
import de.cydenor.bicult.helper.Prefs

import kotlinx.android.synthetic.main.widget_toolbar_tooltip.view.*

class ToolbarTooltip : RelativeLayout {
    private var anchor: View? = null

    @JvmOverloads
    constructor(
        context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
    ) : super(context, attrs, defStyleAttr)

    constructor(
        context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int
    ) : super(context, attrs, defStyleAttr, defStyleRes)

    init {
        inflate(R.layout.widget_toolbar_tooltip)
        layoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        setBackgroundColor(ContextCompat.getColor(context, R.color.transparentBlack))
        alpha = 0f
        visibility = View.INVISIBLE
        // Being clickable lets the overlay take taps, which here dismiss it.
        isClickable = true
        setOnClickListener { hide() }
    }

    private fun setupPositionToAnchor(anchor: View) {
        // An unsized anchor has no meaningful on-screen location, so positioning is skipped and
        // the anchor is not remembered, so a later show positions it.
        if (anchor.height <= 0 ||anchor.width <= 0) {
            return
        }
        this.anchor = anchor
        val viewLocation = IntArray(2)
        anchor.getLocationOnScreen(viewLocation)
        val anchorX = viewLocation[0]
        val anchorY = viewLocation[1]
        var centerX = anchorX + anchor.width / 2
        val centerY = anchorY + anchor.height / 2
        // Puts the bubble's right edge half an arrow width past the anchor's centre. For example,
        // a centre of 500, a bubble width of 200 and an arrow width of 20 give x = 310, with the
        // right edge at 510.
        toolbarTooltip_bubble.x = centerX - toolbarTooltip_bubble.width + toolbarTooltip_arrow.width / 2f
        // Places the bubble's top a fixed offset above the anchor's vertical centre.
        toolbarTooltip_bubble.y = centerY - resources.getDimension(R.dimen.widget_toolbarTooltip_topOffset)
    }

    fun show(anchor: View? = null) {
        anchor?.let {
            // The bubble is repositioned only for a new anchor, so if the same anchor later moves,
            // the bubble keeps its old place.
            if (this.anchor != it) {
                setupPositionToAnchor(it)
            }
        }
        // Starts each fade-in from transparent. VISIBLE is set only once the animation starts,
        // which undoes the GONE left by hide.
        alpha = 0f
        animate().alpha(1f).setDuration(Prefs.DEFAULT_ANIMATION_DURATION)
            .setListener(AnimatorAnimationListener().apply {
                onAnimationStart {
                    visibility = View.VISIBLE
                }
                onAnimationEnd {
                    alpha = 1f
                }
            })
            .start()
    }

    fun hide() {
        animate().alpha(0f).setDuration(Prefs.DEFAULT_ANIMATION_DURATION)
            .setListener(AnimatorAnimationListener().apply {
                onAnimationEnd {
                    alpha = 0f
                    visibility = View.GONE
                }
            })
            .start()
    }
}
