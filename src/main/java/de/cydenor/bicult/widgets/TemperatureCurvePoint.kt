/*
 * A draggable marker image on a temperature curve, whose x and y always refer to its center rather
 * than its top-left corner. A touch that stays within the system touch slop counts as a click.
 * Crossing the slop starts a drag: the point grows, comes to the front, stops its ancestors from
 * intercepting touches, and then follows the finger while its center stays inside dragArea. The
 * listener hears about touch down and up, drag start, each real move, drag stop and click.
 * kelvinValue is kept next to the position and is only set by callers, never computed here.
 */
package de.cydenor.bicult.widgets

import android.content.Context
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.widget.ImageView

import de.cydenor.bicult.R
import de.cydenor.bicult.helper.HapticFeedbackHelper
import de.cydenor.bicult.helper.Prefs

import kotlin.math.abs

class TemperatureCurvePoint : ImageView {

	@JvmOverloads
	constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : super(context, attrs, defStyleAttr)

	constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes)

	/**
	 * A type with an image shows that image on a red circle with a matching description. NONE
	 * removes both the image and the background.
	 */
	var type: Type = Type.NONE
		set(value) {
			field = value
			if (field.imageResId != -1) {
				setImageResource(field.imageResId)
				setBackgroundResource(R.drawable.circle_red)
				contentDescription = when (field) {
					Type.NONE -> ""
					Type.SUNRISE -> "hcl_sunrise"
					Type.NOON -> "hcl_noon"
					Type.SUNSET -> "hcl_sunset"
				}
			} else {
				setImageDrawable(null)
				background = null
			}
		}

	var kelvinValue : Int = 0

	private var isDragging = false

	private var scaledTouchSlop: Int = 0
	private var touchX = 0f
	private var touchY = 0f
	private var deltaX: Float = 0f
	private var deltaY: Float = 0f
	/**
	 * These are bounds for the center, in the same space as x and y. While it is null, a drag
	 * changes no position.
	 */
	var dragArea  : RectF ?= null
		set(value) {
			field = value
		}

	var listener : ITemperatureCurvePointListener ?= null

	init {
		scaledTouchSlop = ViewConfiguration.get(context).scaledTouchSlop
	}

	override fun onTouchEvent(event: MotionEvent): Boolean {
		// A NONE point consumes every event without reacting, so its touches never reach views
		// below it.
		if (type == Type.NONE)
			return true

		when (event.actionMasked) {
			MotionEvent.ACTION_DOWN -> {
				listener?.onTouchDown()

				// Stores the offset between the center and the screen pointer, so later moves keep
				// the same grab point.
				deltaX = x - event.rawX
				deltaY = y - event.rawY
				touchX = event.x
				touchY = event.y
			}
			MotionEvent.ACTION_MOVE -> {
				if (isDragging)
					trackTouchEvent(event)
				else {
					// Moving beyond the touch slop threshold starts a drag.
					val pointerX: Float = event.x
					val pointerY: Float = event.y
					if (abs(pointerX - touchX) > scaledTouchSlop || abs(pointerY - touchY) > scaledTouchSlop)
						startDrag(event)
				}
			}
			MotionEvent.ACTION_UP -> {
				if (isDragging) {
					trackTouchEvent(event)
					onStopTrackingTouch()
				} else {
					// Touch up when we never crossed the touch slop threshold
					// is interpreted as a click on the point.
					val pointerX: Float = event.x
					val pointerY: Float = event.y
					// A distance exactly equal to the slop on either axis counts as no click.
					if (abs(pointerX - touchX) < scaledTouchSlop && abs(pointerY - touchY) < scaledTouchSlop)
						listener?.onTemperaturePointClick(this)
				}

				// Sent on every up, whether or not the point was dragged. A cancel does not send
				// it.
				listener?.onTouchUp()
			}
			MotionEvent.ACTION_CANCEL -> {
				if (isDragging)
					onStopTrackingTouch()
			}
		}

		return true
	}

	/**
	 * The move that crosses the slop is applied at once, so the point does not lag one event
	 * behind the finger.
	 */
	private fun startDrag(ev: MotionEvent) {
		onStartTrackingTouch()
		trackTouchEvent(ev)
	}

	private fun onStartTrackingTouch() {
		isPressed = true
		isDragging = true

		// Draws the point above its sibling points while it is dragged.
		bringToFront()

		attemptClaimDrag()

		HapticFeedbackHelper.shortVibrate(context)

		scale()

		listener?.onTemperaturePointDragStart(this)
	}

	private fun onStopTrackingTouch() {
		isDragging = false
		isPressed = false

		HapticFeedbackHelper.shortVibrate(context)

		scale(true)

		listener?.onTemperaturePointDragStop(this)
	}

	private fun trackTouchEvent(event: MotionEvent) {
		dragArea?.let {
			// For example, a center x of 100 and a rawX of 300 at down give a deltaX of -200. A
			// later rawX of 350 gives x = 150, and a dragArea right edge of 120 clamps that to
			// 120.
			var x = event.rawX + deltaX
			var y = event.rawY + deltaY

			if (x < it.left) {
				x = it.left
			} else if (x > it.right) {
				x = it.right
			}

			if (y < it.top) {
				y = it.top
			} else if (y > it.bottom) {
				y = it.bottom
			}

			// The listener hears only real position changes, so pushing against an edge sends no
			// repeated moves.
			if (x != this.x || y != this.y) {
				this.x = x
				this.y = y
				listener?.onTemperaturePointMove(this)
			}
		}
	}

	private fun scale(fromDragStop: Boolean = false) {
		// The point grows to 1.5 while it is dragged and animates back to 1.0 when the drag stops.
		val targetFactor = if (fromDragStop) 1.0f else 1.5f
		animate()
				.scaleX(targetFactor)
				.scaleY(targetFactor)
				.setDuration(Prefs.DEFAULT_ANIMATION_DURATION)
				.start()

	}

	/**
	 * Tries to claim the user's drag motion, and requests disallowing any
	 * ancestors from stealing events in the drag.
	 */
	private fun attemptClaimDrag() {
		parent?.requestDisallowInterceptTouchEvent(true)
	}

	fun setDragArea(dragArea: RectF, forceReset : Boolean = false) {
		// Only the first area is kept unless forceReset is true, so later plain calls are ignored.
		if (this.dragArea == null || forceReset)
			this.dragArea = dragArea
	}

	fun setValuesOf(point : TemperatureCurvePoint) {
		// Position and kelvin value are copied only from a point of the same type; any other point
		// is ignored.
		if (point.type == type) {
			x = point.x
			y = point.y
			kelvinValue = point.kelvinValue
			invalidate()
		}
	}

	override fun setX(x: Float) {
		// Before layout the width is 0, so half the measured width is used instead. With a width
		// of 40, setX(100) puts the left edge at 80, and getX returns 80 + 20 = 100. Integer
		// division drops the odd pixel.
		val size = if (width != 0) width / 2 else measuredWidth / 2
		super.setX(x - size.toFloat())
	}

	override fun getX(): Float {
		return super.getX() + if (width != 0) width / 2 else measuredWidth / 2
	}

	/**
	 * Sets the center y and the kelvin value together.
	 */
	fun setY(y: Float, calvin: Int) {
		this.y = y
		kelvinValue = calvin
	}

	override fun setY(y: Float) {
		val size = if (height != 0) height / 2 else measuredHeight / 2
		super.setY(y - size.toFloat())
	}

	override fun getY(): Float {
		return super.getY() + if (height != 0) height / 2 else measuredHeight / 2
	}

	/**
	 * -1 marks the one type without an image; the type setter checks for it.
	 */
	enum class Type(var imageResId : Int) {
		NONE(-1),
		SUNRISE(R.drawable.hcl_sunrise),
		NOON(R.drawable.hcl_noon),
		SUNSET(R.drawable.hcl_sunset),
	}

	interface ITemperatureCurvePointListener {
		fun onTemperaturePointMove(point: TemperatureCurvePoint)
		fun onTemperaturePointDragStop(point: TemperatureCurvePoint)
		fun onTemperaturePointDragStart(point: TemperatureCurvePoint)
		fun onTemperaturePointClick(point: TemperatureCurvePoint)

		fun onTouchDown()
		fun onTouchUp()
	}
}
