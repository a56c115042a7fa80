/*
 * Provides animation helpers: an animated text-colour change, and builder-style listener setup
 * where a block fills a fresh listener with lambdas before it is registered on an ObjectAnimator,
 * Animation, ViewPropertyAnimator or Lottie view. The listener classes hold at most one action per
 * supported callback and forward the matching platform callback to it. Callbacks with no action
 * set, and cancel, repeat and scroll-state events, do nothing. A later call to the same setter
 * replaces the earlier action.
 */
package de.cydenor.bicult.extensions

import android.animation.Animator
import android.animation.ArgbEvaluator
import android.animation.ObjectAnimator
import android.view.ViewPropertyAnimator
import android.view.animation.Animation
import android.widget.TextView

import androidx.annotation.ColorRes
import androidx.core.content.res.ResourcesCompat
import androidx.viewpager.widget.ViewPager

import com.airbnb.lottie.LottieAnimationView
import de.cydenor.bicult.helper.Prefs

fun TextView.interpolateTextColor(
    @ColorRes newTextColorResId: Int = android.R.color.white,
    duration: Long = Prefs.DEFAULT_ANIMATION_DURATION
) {
    // The animator sets "textColor" through setTextColor, and the ArgbEvaluator below blends each
    // colour channel, where plain int interpolation of the packed ARGB values would pass through
    // unrelated colours.
    ObjectAnimator.ofInt(
        this, "textColor",
        currentTextColor,
        ResourcesCompat.getColor(resources, newTextColorResId, null)
    ).apply {
        setEvaluator(ArgbEvaluator())
        this.duration = duration
        start()
    }
}

/**
 * The block runs before addListener, so its actions are in place before the animator can start.
 */
inline fun ObjectAnimator.setAnimationListener(func: AnimatorAnimationListener.() -> Unit) {
    val listener = AnimatorAnimationListener()
    func.invoke(listener)
    addListener(listener)
}

inline fun Animation.setAnimationListener(func: AnimationListener.() -> Unit) {
    val listener = AnimationListener()
    func.invoke(listener)
    // Inside the function this call resolves to the platform member, since members win over
    // extensions, so it does not recurse.
    setAnimationListener(listener)
}

/**
 * Returns the same animator for chaining; the platform setListener replaces any listener set
 * earlier, unlike addListener above.
 */
inline fun ViewPropertyAnimator.setListener(func: AnimatorAnimationListener.() -> Unit) =
    apply {
        val listener = AnimatorAnimationListener()
        func.invoke(listener)
        setListener(listener)
    }

inline fun LottieAnimationView.addAnimatorListener(func: AnimatorAnimationListener.() -> Unit) {
    val listener = AnimatorAnimationListener()
    func.invoke(listener)
    addAnimatorListener(listener)
}

/**
 * Animator.AnimatorListener whose start and end actions are set with the blocks below.
 */
class AnimatorAnimationListener : Animator.AnimatorListener {
    /**
     * Both stay null until the matching setter is called from the block.
     */
    private var startAction: ((Animator) -> Unit)? = null
    private var endAction: ((Animator) -> Unit)? = null

    fun onAnimationStart(action: (Animator) -> Unit) {
        startAction = action
    }

    fun onAnimationEnd(action: (Animator) -> Unit) {
        endAction = action
    }

    override fun onAnimationStart(animation: Animator) {
        startAction?.invoke(animation)
    }

    override fun onAnimationEnd(animation: Animator) {
        endAction?.invoke(animation)
    }

    /**
     * For an Animator, the platform still calls onAnimationEnd after a cancel, so the end action
     * runs on cancellation too.
     */
    override fun onAnimationCancel(animation: Animator) {}

    override fun onAnimationRepeat(animation: Animator) {}
}

class AnimationListener : Animation.AnimationListener {
    private var startAction: ((Animation?) -> Unit)? = null
    private var endAction: ((Animation?) -> Unit)? = null

    fun onAnimationStart(action: (Animation?) -> Unit) {
        startAction = action
    }

    fun onAnimationEnd(action: (Animation?) -> Unit) {
        endAction = action
    }

    override fun onAnimationStart(animation: Animation?) {
        startAction?.invoke(animation)
    }

    override fun onAnimationEnd(animation: Animation?) {
        endAction?.invoke(animation)
    }

    override fun onAnimationRepeat(animation: Animation?) {}
}

class PageChangeListener : ViewPager.OnPageChangeListener {
    private var pageSelectedAction: ((Int) -> Unit)? = null
    private var pageScrolledAction: ((Int, Float, Int) -> Unit)? = null

    fun onPageSelected(action: (Int) -> Unit) {
        pageSelectedAction = action
    }

    fun onPageScrolled(action: (Int, Float, Int) -> Unit) {
        pageScrolledAction = action
    }

    override fun onPageSelected(position: Int) {
        pageSelectedAction?.invoke(position)
    }

    /**
     * The raw offset and pixel offset are passed through unchanged.
     */
    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        pageScrolledAction?.invoke(position, positionOffset, positionOffsetPixels)
    }

    override fun onPageScrollStateChanged(state: Int) {}
}
