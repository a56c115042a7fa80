/*
 * disableSwipe starts true. Both touch handlers then return false without calling the superclass,
 * so drags never change the page.
 */
package de.cydenor.bicult.widgets

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.viewpager.widget.ViewPager

class NonSwipeableViewPager : ViewPager {
    private var disableSwipe = true

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        // The superclass is consulted only when swiping is enabled, because of short-circuiting.
        return !disableSwipe && super.onInterceptTouchEvent(ev)
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        return !disableSwipe && super.onTouchEvent(ev)
    }
}
