// Stand-in for the Kotlin synthetic-properties plugin (kotlinx.android.synthetic) of old Kotlin,
// which no longer exists: the views of layout widget_toolbar_tooltip by id, looked up with findViewById on a View.
package kotlinx.android.synthetic.main.widget_toolbar_tooltip.view

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import de.cydenor.bicult.R

val View.toolbarTooltip_bubble: LinearLayout get() = findViewById<LinearLayout>(R.id.toolbarTooltip_bubble)
val View.toolbarTooltip_arrow: ImageView get() = findViewById<ImageView>(R.id.toolbarTooltip_arrow)
