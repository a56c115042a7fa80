package de.cydenor.bicult.extensions

import android.animation.ArgbEvaluator
import android.animation.ObjectAnimator
import android.view.ViewPropertyAnimator
import android.view.animation.Animation
import android.widget.TextView

import androidx.annotation.ColorRes
import androidx.core.content.res.ResourcesCompat

import com.airbnb.lottie.LottieAnimationView

fun TextView.interpolateTextColor(
    @ColorRes newTextColorResId: Int = android.R.color.white,
    duration: Long = 200
) {
    // The "textColor" property drives setTextColor(int) on each frame.
    ObjectAnimator.ofInt(
        this, "textColor",
        currentTextColor,
        ResourcesCompat.getColor(resources, newTextColorResId, null)
    ).apply {
        // Colours are packed ARGB ints; plain int interpolation would produce wrong intermediate
        // colours.
        setEvaluator(ArgbEvaluator())
        this.duration = duration
        start()
    }
}

/**
 * The block configures the listener before it is registered.
 */
inline fun ObjectAnimator.setAnimationListener(func: AnimatorAnimationListener.() -> Unit) {
    val listener = AnimatorAnimationListener()
    func.invoke(listener)
    addListener(listener)
}

inline fun Animation.setAnimationListener(func: AnimationListener.() -> Unit) {
    val listener = AnimationListener()
    func.invoke(listener)
    setAnimationListener(listener)
}

/**
 * Inside apply, setListener resolves to the member method, not this extension, so there is no
 * recursion; the animator is returned for chaining.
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
