// The host's part, not the app's: Android itself, played by Robolectric. StartApp starts the app
// as the launcher does (App first, then MainActivity from the launcher intent), keeps the main
// looper running for -Dseconds=N (60 by default) and prints which view shows and the panel's
// status text whenever they change. stubs/start runs it beside the central stand-in.
package gr.rensabex.signage

import android.os.Looper
import android.view.View
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Starts MainActivity from the app's launcher intent, as a launcher does. */
fun launch(): MainActivity {
    val app = RuntimeEnvironment.getApplication()
    val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
}

@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test fun run() {
        val activity = launch()
        val status = activity.findViewById<TextView>(R.id.status)
        val end = System.nanoTime() + (System.getProperty("seconds") ?: "60").toLong() * 1_000_000_000
        var shown = ""
        while (System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            val panel = activity.findViewById<View>(R.id.panel).visibility == View.VISIBLE
            val now = if (panel) "[panel] ${status.text}" else "[player]"
            if (now != shown) println(now)
            shown = now
            Thread.sleep(200)
        }
    }
}
