/*
 * Sizes the pager's height to the measured height of the child at index currentItem. Each
 * constructor adds a page-change listener that calls requestLayout on selection, which re-runs
 * onMeasure. onMeasure measures that child with unbounded height and passes its height to the
 * superclass as an exact spec.
 */
package de.cydenor.bicult.widgets

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.viewpager.widget.ViewPager
import de.cydenor.bicult.extensions.PageChangeListener

class HeightAwareViewPager : ViewPager {

    constructor(context: Context) : super(context) {
        this.addOnPageChangeListener(PageChangeListener().apply { onPageSelected { requestLayout() } })
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        this.addOnPageChangeListener(PageChangeListener().apply { onPageSelected { requestLayout() } })
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        if (childCount > 0) {
            var height = 0
            // A page without a live child view yet is measured as the pager itself would be.
            val child = getChildAt(currentItem) ?: return super.onMeasure(widthMeasureSpec, heightMeasureSpec)
            // An UNSPECIFIED height lets the child report its natural height instead of one
            // limited by the pager's own spec.
            child.measure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
            val h = child.measuredHeight
            if (h > height) height = h

            // For example, a child measuring 480 px fixes the pager at exactly 480 px, and a child
            // height of 0 gives an exact height of 0.
            super.onMeasure(
                widthMeasureSpec,
                View.MeasureSpec.makeMeasureSpec(
                    if (height > 0) height else 0,
                    View.MeasureSpec.EXACTLY
                )
            )
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        }
    }
}
