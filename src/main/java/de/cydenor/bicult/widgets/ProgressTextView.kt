/*
 * A horizontal LinearLayout that inflates a text, a progress spinner and a check mark, and shows
 * one of three states by switching which indicator is visible and recoloring the text. The text
 * and state setters write straight into the inflated child views, so init inflates the layout
 * before it sets either one. Optional XML attributes give the text and an integer state, which
 * State.fromInt maps back to an enum value.
 */
package de.cydenor.bicult.widgets

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import de.cydenor.bicult.R
import de.cydenor.bicult.extensions.gone
import de.cydenor.bicult.extensions.inflate
import de.cydenor.bicult.extensions.invisible
import de.cydenor.bicult.extensions.visible

class ProgressTextView : LinearLayout {
    var text = ""
        set(value) {
            field = value
            findViewById<TextView>(R.id.progressTextView_textView).text = value
        }
    /**
     * The initializer writes INACTIVE to the field without running the setter, so without a state
     * attribute the views keep their layout defaults.
     */
    var state = State.INACTIVE
        set(value) {
            field = value
            // INACTIVE keeps the spinner's space (invisible) and removes the check mark. FINISHED
            // removes the spinner and shows the check mark. Any other state, here IN_PROGRESS,
            // shows the spinner.
            when (value) {
                State.INACTIVE -> {
                    findViewById<ProgressBar>(R.id.progressTextView_progressBar).invisible()
                    findViewById<ImageView>(R.id.progressTextView_checkMark).gone()
                    findViewById<TextView>(R.id.progressTextView_textView).setTextColor(inactiveColor)
                }
                State.FINISHED -> {
                    findViewById<ProgressBar>(R.id.progressTextView_progressBar).gone()
                    findViewById<ImageView>(R.id.progressTextView_checkMark).visible()
                    findViewById<TextView>(R.id.progressTextView_textView).setTextColor(finishedColor)
                }
                else -> {
                    findViewById<ProgressBar>(R.id.progressTextView_progressBar).visible()
                    findViewById<ImageView>(R.id.progressTextView_checkMark).gone()
                    findViewById<TextView>(R.id.progressTextView_textView).setTextColor(inProgressColor)
                }
            }
        }

    /**
     * These are set with the other property initializers before any constructor body calls init,
     * so the state setter reached from init sees resolved colors.
     */
    private val finishedColor = ContextCompat.getColor(context, R.color.textColor_finished)
    private val inactiveColor = ContextCompat.getColor(context, R.color.textColor_inactive)
    private val inProgressColor = ContextCompat.getColor(context, R.color.textColor_inProgress)

    enum class State(val value : Int) {
        INACTIVE(0), FINISHED(1), IN_PROGRESS(2);

        companion object {
            private val map = values().associateBy(State::value)
            /**
             * Returns null for an unmapped value such as 5.
             */
            fun fromInt(value: Int) = map[value]
        }
    }

    constructor(context: Context) : super(context) { init(null) }
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) { init(attrs) }
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        init(attrs)
    }
    constructor(
        context: Context,
        attrs: AttributeSet?,
        defStyleAttr: Int,
        defStyleRes: Int
    ) : super(
        context,
        attrs,
        defStyleAttr,
        defStyleRes
    ) { init(attrs) }

    private fun init(attrs : AttributeSet?) {
        inflate(R.layout.widget_progresstextview)
        this.orientation = HORIZONTAL
        layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)

        //change ProgressBars progress indicator color to white
        findViewById<ProgressBar>(R.id.progressTextView_progressBar).indeterminateDrawable.setColorFilter(
            android.graphics.Color.WHITE, android.graphics.PorterDuff.Mode.SRC_IN
        )

        // read custom attributes
        if (attrs != null) {
            context.obtainStyledAttributes(attrs, R.styleable.ProgressTextView).also {
                // text stays empty when the attribute is absent.
                if (it.hasValue(R.styleable.ProgressTextView_text)) {
                    text = it.getString(R.styleable.ProgressTextView_text) ?: ""
                }
                // A missing attribute reads as 0, which maps to INACTIVE. A value of 2 maps to
                // IN_PROGRESS, and an unmapped value also falls back to INACTIVE.
                state = State.fromInt(it.getInt(R.styleable.ProgressTextView_state, 0)) ?: State.INACTIVE
                // Recycled only after both reads, since a recycled TypedArray may no longer be
                // read.
                it.recycle()
            }
        }
    }
}
