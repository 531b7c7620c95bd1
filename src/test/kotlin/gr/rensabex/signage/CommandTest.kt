/*
 * Drives the app against the central script: typing start, stop and restart with this screen's
 * name at the central's console must show or hide the player's web view, set playOnBoot to match,
 * and make a later sync line end with running=1 or running=0. The first command is queued before
 * any host is saved, so it can only reach the app in the answer to its first sync; the later ones
 * arrive while the app is already connected.
 */
package gr.rensabex.signage

import android.view.View
import android.widget.Button
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CommandTest {
    @Test fun commandsSwitchBetweenPlayerAndPanelAndTheNextSyncReportsIt() {
        val prefs = Prefs(RuntimeEnvironment.getApplication())
        val a = launch()
        val web = a.findViewById<View>(R.id.web)
        Central().use { central ->
            fun reported(running: Int, after: Int) =
                waitFor(40, "running=$running") { central.lines.drop(after).any { it.endsWith("running=$running") } }

            // Queued before the first sync, the command comes in the sync answer.
            central.type("start ${prefs.screenName}")
            a.findViewById<EditText>(R.id.host).setText("10.77.0.2")
            a.findViewById<Button>(R.id.save).performClick()
            waitFor(20, "start in the sync answer") { web.visibility == View.VISIBLE }
            assertEquals(true, prefs.playOnBoot)
            reported(1, 0)

            // The rest come through the long-poll.
            var seen = central.lines.size
            central.type("stop ${prefs.screenName}")
            waitFor(20, "stop") { web.visibility == View.GONE }
            assertEquals(false, prefs.playOnBoot)
            reported(0, seen)
            // Only lines printed after this point count, so the running=1 from the start step
            // cannot satisfy the restart check.
            seen = central.lines.size
            central.type("restart ${prefs.screenName}")
            waitFor(20, "restart") { web.visibility == View.VISIBLE }
            assertEquals(true, prefs.playOnBoot)
            reported(1, seen)
        }
    }
}
