// Stand-in for the Kotlin synthetic-properties plugin (kotlinx.android.synthetic) of old Kotlin,
// which no longer exists: the views of layout widget_temperatureslider by id, looked up with findViewById on a View.
package kotlinx.android.synthetic.main.widget_temperatureslider.view

import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import de.cydenor.bicult.R

val View.temperatureSlider_value: TextView get() = findViewById<TextView>(R.id.temperatureSlider_value)
val View.temperatureSlider_seekBar: SeekBar get() = findViewById<SeekBar>(R.id.temperatureSlider_seekBar)
