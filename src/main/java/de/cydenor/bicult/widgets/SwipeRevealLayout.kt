/*
 * Lets the user drag the second child sideways over the first and snaps it either to the open
 * position, shifted left by the first child's width, or to the closed position at the left
 * padding. ViewDragHelper handles touch drags and animated settling, which computeScroll advances
 * frame by frame. The open and close methods move the same view from code. Both touch release and
 * these methods go through setOpen, so onOpenChanged fires only when the state really changes.
 * onLayout reapplies the stored state after each layout pass.
 */
package de.cydenor.bicult.widgets

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.FrameLayout

import androidx.core.view.ViewCompat
import androidx.customview.widget.ViewDragHelper

/**
 * A row whose main view (second child) is dragged to the left to reveal the secondary view (first
 * child, the buttons behind it) at the row's end.
 */
class SwipeRevealLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * Told by SwipeRevealLayoutHelper when the row opens (true) or closes (false).
     */
    var onOpenChanged: ((Boolean) -> Unit)? = null

    private var isOpen = false
    private var isDragLocked = false
    /**
     * Minimum fling speed in pixels per second, used on release to tell a fling from a slow drag.
     */
    private val minFlingVelocity = ViewConfiguration.get(context).scaledMinimumFlingVelocity

    private val secondaryView: View get() = getChildAt(0)
    private val mainView: View get() = getChildAt(1)

    private val dragHelper: ViewDragHelper = ViewDragHelper.create(this, 1f, object : ViewDragHelper.Callback() {
        override fun tryCaptureView(child: View, pointerId: Int) = !isDragLocked && child === mainView

        override fun getViewHorizontalDragRange(child: View) = secondaryView.width

        // Example: with padding 0 and a secondary view 120 wide, the main view's left stays within
        // -120..0.
        override fun clampViewPositionHorizontal(child: View, left: Int, dx: Int) =
            left.coerceIn(paddingLeft - secondaryView.width, paddingLeft)

        // Keeps the row from moving vertically, so only horizontal drags have an effect.
        override fun clampViewPositionVertical(child: View, top: Int, dy: Int) = child.top

        override fun onViewCaptured(capturedChild: View, activePointerId: Int) {
            // Keeps a scrolling parent from taking over the gesture once the drag has started.
            parent?.requestDisallowInterceptTouchEvent(true)
        }

        override fun onViewReleased(releasedChild: View, xvel: Float, yvel: Float) {
            // A fast left fling opens and a fast right fling closes, whatever the position.
            // Otherwise, with a width of 120, releasing at -70 opens because -70 < -60.
            val open = xvel < -minFlingVelocity ||
                    (xvel <= minFlingVelocity && releasedChild.left < paddingLeft - secondaryView.width / 2)
            setOpen(open)
            dragHelper.settleCapturedViewAt(openedLeft(open), releasedChild.top)
            ViewCompat.postInvalidateOnAnimation(this@SwipeRevealLayout)
        }
    })

    fun setLockDrag(lock: Boolean) {
        isDragLocked = lock
    }

    fun open(animate: Boolean) = moveTo(true, animate)

    fun close(animate: Boolean) = moveTo(false, animate)

    private fun moveTo(open: Boolean, animate: Boolean) {
        setOpen(open)
        if (animate && childCount > 1) {
            dragHelper.smoothSlideViewTo(mainView, openedLeft(open), mainView.top)
            ViewCompat.postInvalidateOnAnimation(this)
        } else if (childCount > 1) {
            // Stops any settle in progress so that it cannot move the view again after the jump.
            dragHelper.abort()
            // offsetLeftAndRight moves relative to the current position, so the current left is
            // subtracted.
            mainView.offsetLeftAndRight(openedLeft(open) - mainView.left)
        }
    }

    private fun setOpen(open: Boolean) {
        if (isOpen != open) {
            isOpen = open
            onOpenChanged?.invoke(open)
        }
    }

    private fun openedLeft(open: Boolean) = if (open) paddingLeft - secondaryView.width else paddingLeft

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        if (childCount < 2) return
        // The secondary view sits at the end, behind the main view, which keeps its open state.
        val end = right - left - paddingRight
        secondaryView.layout(end - secondaryView.measuredWidth, secondaryView.top, end, secondaryView.bottom)
        // super.onLayout has put the main view back at the padding, so its open offset is restored
        // here.
        mainView.offsetLeftAndRight(openedLeft(isOpen) - mainView.left)
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean =
        if (isDragLocked || childCount < 2) super.onInterceptTouchEvent(ev) else dragHelper.shouldInterceptTouchEvent(ev)

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (isDragLocked || childCount < 2) return super.onTouchEvent(event)
        // Returning true keeps the rest of the gesture coming to the drag helper.
        dragHelper.processTouchEvent(event)
        return true
    }

    override fun computeScroll() {
        // Each call advances the settle by one frame and schedules the next until it finishes.
        if (dragHelper.continueSettling(true)) {
            ViewCompat.postInvalidateOnAnimation(this)
        }
    }
}
