// Stand-in for the Kotlin synthetic-properties plugin (kotlinx.android.synthetic) of old Kotlin,
// which no longer exists: the views of layout activity_settings by id, looked up with findViewById on an Activity.
package kotlinx.android.synthetic.main.activity_settings

import android.app.Activity
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import de.cydenor.bicult.R

val Activity.settingsProgressLayout: FrameLayout get() = findViewById<FrameLayout>(R.id.settingsProgressLayout)
val Activity.settingsProgressBar: ProgressBar get() = findViewById<ProgressBar>(R.id.settingsProgressBar)
val Activity.settingsRetryLayout: LinearLayout get() = findViewById<LinearLayout>(R.id.settingsRetryLayout)
val Activity.settingsRetryButton: Button get() = findViewById<Button>(R.id.settingsRetryButton)
