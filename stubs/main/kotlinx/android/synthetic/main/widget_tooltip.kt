// Stand-in for the Kotlin synthetic-properties plugin (kotlinx.android.synthetic) of old Kotlin,
// which no longer exists: the views of layout widget_tooltip by id, looked up with findViewById on a View.
package kotlinx.android.synthetic.main.widget_tooltip.view

import android.view.View
import android.widget.TextView
import de.cydenor.bicult.R

val View.tooltipWidget_text: TextView get() = findViewById<TextView>(R.id.tooltipWidget_text)
