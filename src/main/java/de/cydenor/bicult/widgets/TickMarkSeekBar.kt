/*
 * Draws a row of max + 1 tick marks over the standard seek bar, spaced evenly across the padded
 * track and centred vertically. Ticks up to and including progress use appRed, and later ticks use
 * the background color.
 */
package de.cydenor.bicult.widgets

import android.content.Context
import android.graphics.Canvas
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatSeekBar
import androidx.core.content.res.ResourcesCompat

import de.cydenor.bicult.R

class TickMarkSeekBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : AppCompatSeekBar(context, attrs, defStyleAttr) {
    private var mark: Drawable = ResourcesCompat.getDrawable(this.context.resources, R.drawable.seekbar_tickmark, null)!!

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        drawTickMarkRow(canvas)
    }

    private fun drawTickMarkRow(canvas: Canvas) {
        // A max of 0 or 1 draws no ticks.
        if (max <= 1) {
            return
        }
        val w = mark.intrinsicWidth
        val h = mark.intrinsicHeight
        // A negative intrinsic size means the drawable has no size of its own, so a half-size of 1
        // is used.
        val halfW = if (w >= 0) w / 2 else 1
        val halfH = if (h >= 0) h / 2 else 1
        mark.setBounds(-halfW, -halfH, halfW, halfH)
        // For example, a width of 300, padding of 20 on each side and a max of 4 give a spacing of
        // 65, so ticks fall at 0, 65 and so on up to 260.
        val spacing = (width - paddingLeft - paddingRight).toFloat() / max
        // Saving and later restoring the canvas keeps these translations from affecting other
        // drawing.
        val saveCount = canvas.save()
        canvas.translate(paddingLeft.toFloat(), (height / 2).toFloat())
        for (i in 0..max) {
            val color = if (i > progress) ResourcesCompat.getColor(context.resources, R.color.SensitivitySliderProgressDrawableBackgroundColor, null)
            else ResourcesCompat.getColor(context.resources, R.color.appRed, null)
            mark.setColorFilter(color, PorterDuff.Mode.SRC_IN)
            mark.draw(canvas)
            canvas.translate(spacing, 0f)
        }
        canvas.restoreToCount(saveCount)
    }
}
