// Stand-in for the Kotlin synthetic-properties plugin (kotlinx.android.synthetic) of old Kotlin,
// which no longer exists: the views of layout widget_temperature_curve_entry by id, looked up with findViewById on a View.
package kotlinx.android.synthetic.main.widget_temperature_curve_entry.view

import android.view.View
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import de.cydenor.bicult.R

val View.widgetTemperatureCurveEntry_timeValueContainer: LinearLayout get() = findViewById<LinearLayout>(R.id.widgetTemperatureCurveEntry_timeValueContainer)
val View.widgetTemperatureCurveEntry_time: TextView get() = findViewById<TextView>(R.id.widgetTemperatureCurveEntry_time)
val View.widgetTemperatureCurveEntry_valueRed: TextView get() = findViewById<TextView>(R.id.widgetTemperatureCurveEntry_valueRed)
val View.widgetTemperatureCurveEntry_seekBarContainer: LinearLayout get() = findViewById<LinearLayout>(R.id.widgetTemperatureCurveEntry_seekBarContainer)
val View.widgetTemperatureCurveEntry_seekBar: SeekBar get() = findViewById<SeekBar>(R.id.widgetTemperatureCurveEntry_seekBar)
