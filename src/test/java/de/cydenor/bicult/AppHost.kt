package de.cydenor.bicult

import android.app.Activity
import android.app.Application
import android.app.Service
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import de.cydenor.bicult.views.BaseActivity

import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

import java.time.Duration

/**
 * Test side: plays Android's part for the app under Robolectric. It runs the main looper in step
 * with the clock, starts each activity the app asks for (standard and singleTop launch modes,
 * FLAG_ACTIVITY_CLEAR_TASK), brings the one below back when the top one finishes and hands results
 * back. The app's own code makes every step; [onScreen] hears of each screen that comes to the front.
 */
class AppHost(private val onScreen: (Activity) -> Unit = {}) {

    val app: Application = RuntimeEnvironment.getApplication()

    init {
        // Each test is a new start of the app's process, where static state begins afresh (Robolectric
        // keeps the app's classes loaded from one test to the next).
        BaseActivity::class.java.getDeclaredField("isBluetoothBroadcastReceiverInitialized").apply { isAccessible = true }.setBoolean(null, false)
        BicultApplication.isBluetoothDisabledActivityShown = false
        BicultApplication.isAppInBackground = false
    }
    private val stack = mutableListOf<ActivityController<out Activity>>()
    private val forResult = mutableMapOf<Intent, Pair<Activity, Int>>()

    val top: Activity? get() = stack.lastOrNull()?.get()

    @Suppress("UNCHECKED_CAST")
    fun <T : Activity> launch(activityClass: Class<T>): T = launch(Intent(app, activityClass)) as T

    fun launch(intent: Intent): Activity {
        start(intent)
        return top!!
    }

    /**
     * Lets the app run for [millis] of clock time, or until [until] holds.
     */
    fun run(millis: Long, until: () -> Boolean = { false }): Boolean {
        val end = SystemClock.uptimeMillis() + millis
        while (SystemClock.uptimeMillis() < end) {
            step()
            if (until()) return true
            Thread.sleep(STEP)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP))
        }
        step()
        return until()
    }

    /**
     * Runs until a screen of [activityClass] is in front; fails after [millis].
     */
    fun <T : Activity> runUntil(activityClass: Class<T>, millis: Long = 30_000): T {
        check(run(millis) { activityClass.isInstance(top) }) {
            "${activityClass.simpleName} did not come to the front; in front: ${top?.javaClass?.simpleName}"
        }
        @Suppress("UNCHECKED_CAST")
        return top as T
    }

    private fun step() {
        shadowOf(Looper.getMainLooper()).idle()
        var changed = true
        while (changed) {
            changed = false
            // Robolectric keeps one list of starts for a result for the whole app: the one in front asked
            stack.lastOrNull()?.let { controller ->
                val activity = controller.get()
                while (true) {
                    val started = shadowOf(activity).nextStartedActivityForResult ?: break
                    // a plain start asks with -1, and Android hands no result back to it
                    if (started.requestCode >= 0) forResult[started.intent] = activity to started.requestCode
                }
            }
            shadowOf(app).nextStartedActivity?.let { start(it); changed = true }
            // a started service runs its start command (an IntentService hands it to its own thread)
            shadowOf(app).nextStartedService?.let { intent ->
                Robolectric.buildService(Class.forName(intent.component!!.className).asSubclass(Service::class.java), intent).create().startCommand(0, 1)
                changed = true
            }
            stack.lastOrNull { it.get().isFinishing }?.let { finish(it); changed = true }
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    private fun start(intent: Intent) {
        // a screen of the system (permission dialog, Android's settings) is not the host's to show
        if (intent.component == null) return
        val activityClass = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
        val current = stack.lastOrNull()
        val launchMode = app.packageManager.getActivityInfo(intent.component!!, 0).launchMode
        if (current != null && launchMode == ActivityInfo.LAUNCH_SINGLE_TOP && activityClass.isInstance(current.get())) {
            current.newIntent(intent)
            return
        }
        if (intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0) {
            // only the one in front is still resumed; the others were stopped when it came
            stack.reversed().forEach { if (!it.get().isDestroyed) (if (it === current) it.pause().stop() else it).destroy() }
            stack.clear()
        } else {
            current?.pause()
        }
        val controller = Robolectric.buildActivity(activityClass, intent)
        stack.add(controller)
        controller.setup()
        current?.let { if (!it.get().isDestroyed) it.stop() }
        onScreen(controller.get())
    }

    private fun finish(controller: ActivityController<out Activity>) {
        val activity = controller.get()
        val index = stack.indexOf(controller)
        stack.remove(controller)
        val below = stack.lastOrNull()
        if (index == stack.size) controller.pause()
        forResult.remove(activity.intent)?.let { (parent, requestCode) ->
            shadowOf(parent).callOnActivityResult(requestCode, shadowOf(activity).resultCode, shadowOf(activity).resultIntent)
        }
        if (index == stack.size && below != null) {
            below.restart().resume()
            onScreen(below.get())
        }
        controller.stop().destroy()
    }

    companion object {
        private const val STEP = 10L

        /**
         * The texts a person sees on the screen, top to bottom.
         */
        fun visibleTexts(activity: Activity): List<String> {
            val texts = mutableListOf<String>()
            fun collect(view: View) {
                if (!view.isShown) return
                if (view is TextView && view.text.isNotBlank()) texts.add(view.text.toString().trim())
                if (view is ViewGroup) (0 until view.childCount).forEach { collect(view.getChildAt(it)) }
            }
            collect(activity.window.decorView)
            return texts
        }
    }
}
