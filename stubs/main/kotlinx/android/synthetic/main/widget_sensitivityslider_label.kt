// Stand-in for the Kotlin synthetic-properties plugin (kotlinx.android.synthetic) of old Kotlin,
// which no longer exists: the views of layout widget_sensitivityslider_label by id, looked up with findViewById on a View.
package kotlinx.android.synthetic.main.widget_sensitivityslider_label.view

import android.view.View
import android.widget.TextView
import de.cydenor.bicult.R

val View.sensitivitySlider_label_intervalDescription: TextView get() = findViewById<TextView>(R.id.sensitivitySlider_label_intervalDescription)
