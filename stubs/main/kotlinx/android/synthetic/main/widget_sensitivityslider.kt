// Stand-in for the Kotlin synthetic-properties plugin (kotlinx.android.synthetic) of old Kotlin,
// which no longer exists: the views of layout widget_sensitivityslider by id, looked up with findViewById on a View.
package kotlinx.android.synthetic.main.widget_sensitivityslider.view

import android.view.View
import android.widget.RelativeLayout
import de.cydenor.bicult.R
import de.cydenor.bicult.widgets.TickMarkSeekBar

val View.sensitivitySlider_intervalDescriptions: RelativeLayout get() = findViewById<RelativeLayout>(R.id.sensitivitySlider_intervalDescriptions)
val View.sensitivitySlider_seekBar: TickMarkSeekBar get() = findViewById<TickMarkSeekBar>(R.id.sensitivitySlider_seekBar)
