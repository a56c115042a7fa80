// Stand-in for the Kotlin synthetic-properties plugin (kotlinx.android.synthetic) of old Kotlin,
// which no longer exists: the views of layout activity_scene_overview by id, looked up with findViewById on an Activity.
package kotlinx.android.synthetic.main.activity_scene_overview

import android.app.Activity
import androidx.recyclerview.widget.RecyclerView
import de.cydenor.bicult.R

val Activity.sceneOverviewActivity_recyclerView: RecyclerView get() = findViewById<RecyclerView>(R.id.sceneOverviewActivity_recyclerView)
