// Stand-in for the Kotlin synthetic-properties plugin (kotlinx.android.synthetic) of old Kotlin,
// which no longer exists: the views of layout widget_addtogroup by id, looked up with findViewById on a View.
package kotlinx.android.synthetic.main.widget_addtogroup.view

import android.view.View
import com.google.android.material.tabs.TabLayout
import de.cydenor.bicult.R
import de.cydenor.bicult.widgets.HeightAwareViewPager

val View.addToGroupWidget_tabLayout: TabLayout get() = findViewById<TabLayout>(R.id.addToGroupWidget_tabLayout)
val View.addToGroupWidget_viewPager: HeightAwareViewPager get() = findViewById<HeightAwareViewPager>(R.id.addToGroupWidget_viewPager)
