// Stand-in for the Kotlin synthetic-properties plugin (kotlinx.android.synthetic) of old Kotlin,
// which no longer exists: the views of layout activity_splashscreen by id, looked up with findViewById on an Activity.
package kotlinx.android.synthetic.main.activity_splashscreen

import android.app.Activity
import android.widget.ProgressBar
import de.cydenor.bicult.R
import de.cydenor.bicult.widgets.SpinnerCouplingView

val Activity.splashActivity_progressBar: ProgressBar get() = findViewById<ProgressBar>(R.id.splashActivity_progressBar)
val Activity.splashActivity_spinnerCouplingView: SpinnerCouplingView get() = findViewById<SpinnerCouplingView>(R.id.splashActivity_spinnerCouplingView)
