/*
 * Dims the whole view with a solid color and cuts a rounded, almost transparent window over the
 * drag area of one TemperatureCurvePoint. show stores the point and makes the view visible, and
 * hide clears it and removes the view from layout. onDraw then rebuilds an offscreen bitmap,
 * paints the overlay and the cut-out into it, and copies it onto the view canvas. The window
 * follows whatever dragArea the point holds at the time of each draw.
 */
package de.cydenor.bicult.widgets

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.util.AttributeSet
import android.view.View

import androidx.core.content.res.ResourcesCompat

import de.cydenor.bicult.R

class TemperatureCurveOverlay : View {
	private val overlayCornerRadius = resources.getDimensionPixelSize(R.dimen.widget_temperatureOverlayCornerRadius).toFloat()
	private var overlayColor = ResourcesCompat.getColor(resources, R.color.temperature_curve_overlayColor, null)
	private var activeClearAreaPoint : TemperatureCurvePoint? = null

	private val eraserPaint = Paint()
	private val paint = Paint()

	private var bitmapBuffer: Bitmap? = null

	@JvmOverloads
	constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : super(context, attrs, defStyleAttr)

	constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes)

	init {
		eraserPaint.color = Color.TRANSPARENT
		// Alpha is set after the color, so the paint has an alpha of 1 out of 255. With DST_IN,
		// the pixels under the shape keep only that fraction of their alpha.
		eraserPaint.alpha = 1
		eraserPaint.xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_IN)
		eraserPaint.isAntiAlias = true

		// The view starts hidden, so nothing is drawn until show supplies a point.
		visibility = View.GONE
	}

	fun show(temperatureCurvePoint: TemperatureCurvePoint) {
		activeClearAreaPoint = temperatureCurvePoint
		visibility = View.VISIBLE
	}

	fun hide() {
		activeClearAreaPoint = null
		visibility = View.GONE
	}

	override fun onDraw(canvas: Canvas) {
		super.onDraw(canvas)

		// With no point, the view canvas is cleared to full transparency instead of showing the
		// overlay.
		if (activeClearAreaPoint == null) {
			canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
			return
		}

		if (activeClearAreaPoint == null)
			return

		// A fresh buffer is built on every draw, so it always matches the current measured size.
		updateBitmapBuffer()

		bitmapBuffer?.let {
			drawOverlay(it)
			canvas.drawBitmap(it, 0f, 0f, paint)
		}
	}

	private fun drawOverlay(bitmap: Bitmap) {
		val canvas = Canvas(bitmap)

		if (activeClearAreaPoint == null) {
			canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
			return
		}

		activeClearAreaPoint?.let {
			// The fill comes first so the eraser has overlay pixels to cut into. A point with a
			// null dragArea leaves the whole view dimmed.
			canvas.drawColor(overlayColor, PorterDuff.Mode.SRC_OVER)
			it.dragArea?.apply {
				canvas.drawRoundRect(this, overlayCornerRadius, overlayCornerRadius, eraserPaint)
			}
		}
	}

	private fun updateBitmapBuffer() {
		// The previous buffer is freed before it is replaced. The measured width and height must
		// be above zero, because createBitmap rejects zero sizes.
		bitmapBuffer?.recycle()
		bitmapBuffer = Bitmap.createBitmap(measuredWidth, measuredHeight, Bitmap.Config.ARGB_8888)

		eraseBitmapBuffer()
	}

	private fun eraseBitmapBuffer() {
		bitmapBuffer?.eraseColor(Color.TRANSPARENT)
	}
}
