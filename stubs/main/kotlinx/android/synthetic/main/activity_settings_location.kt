// Stand-in for the Kotlin synthetic-properties plugin (kotlinx.android.synthetic) of old Kotlin,
// which no longer exists: the views of layout activity_settings_location by id, looked up with findViewById on an Activity.
package kotlinx.android.synthetic.main.activity_settings_location

import android.app.Activity
import android.widget.EditText
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import de.cydenor.bicult.R

val Activity.settingsLocationActivity_searchEditText: EditText get() = findViewById<EditText>(R.id.settingsLocationActivity_searchEditText)
val Activity.settingsLocationActivity_locationContainer: LinearLayout get() = findViewById<LinearLayout>(R.id.settingsLocationActivity_locationContainer)
val Activity.settingsLocationActivity_recyclerView: RecyclerView get() = findViewById<RecyclerView>(R.id.settingsLocationActivity_recyclerView)
