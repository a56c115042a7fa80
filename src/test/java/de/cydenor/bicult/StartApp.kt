package de.cydenor.bicult

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.SystemClock

import de.cydenor.bicult.stubs.lamp.StandInLamp

import java.io.File

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app the way Android does, from its launcher activity, under Robolectric as the host and
 * with the lamp's stand-in in range, and follows each screen the app starts until it rests (README):
 *
 *     mvn -B -q test -Dtest=StartApp [-Dlamp=BICULT-SJT63B] [-Dknown=true]
 *
 * `known=true` starts with the data an earlier start leaves when it paired with that lamp. Each screen
 * is printed with its visible texts and saved as target/screens/<n>-<screen>.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp {

    private val screens = File("target/screens").apply { deleteRecursively(); mkdirs() }
    private var shown = 0
    private var lastChange = 0L

    @Test
    fun start() {
        val lampName = System.getProperty("lamp") ?: "BICULT-SJT63B"
        val host = AppHost { show(it) }
        if (System.getProperty("known") == "true") {
            applicationPreferences.isAppFirstStart = false
            applicationPreferences.lastKnownLamp = lampName
        }
        StandInLamp(lampName).install(host.app)
        println("Lamp in range: $lampName")
        host.launch(host.app.packageManager.getLaunchIntentForPackage(host.app.packageName)!!)
        val end = SystemClock.uptimeMillis() + MAX_RUN
        host.run(MAX_RUN) { SystemClock.uptimeMillis() - lastChange > REST || SystemClock.uptimeMillis() > end }
        println("At rest on ${host.top?.javaClass?.simpleName}")
        // the values a screen shows arrive after its first frame: shown once more at rest
        host.top?.let { show(it); host.run(100) }
    }

    private fun show(activity: Activity) {
        lastChange = SystemClock.uptimeMillis()
        val name = activity.javaClass.simpleName
        println("== $name")
        activity.window.decorView.post {
            AppHost.visibleTexts(activity).forEach { println("   $it") }
            val view = activity.window.decorView
            if (view.width > 0 && view.height > 0) {
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                File(screens, "${++shown}-$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
        }
    }

    companion object {
        // longer than the splash's progress bar (10.3 s) when no known lamp cuts it short
        private const val REST = 12_000L
        private const val MAX_RUN = 120_000L
    }
}
