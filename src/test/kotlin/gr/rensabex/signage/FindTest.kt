/*
 * Checks the find button: with no central running, the status says none was found; with the
 * central script up, the host field gets the central's address, which is also stored and marks the
 * screen configured.
 */
package gr.rensabex.signage

import android.widget.Button
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class FindTest {
    @Test fun findFillsInTheCentralThatAnswersOrSaysNoneWasFound() {
        val a = launch()
        val status = a.findViewById<TextView>(R.id.status)
        val host = a.findViewById<TextView>(R.id.host)
        a.findViewById<Button>(R.id.find).performClick()
        waitFor(10, "none found") { status.text.startsWith("✖ Δεν βρέθηκε κεντρικός. Βεβαιωθείτε") }
        // Started only after the first attempt, so that attempt had nothing to answer it.
        Central().use {
            a.findViewById<Button>(R.id.find).performClick()
            waitFor(10, "the central") { host.text.toString() == "10.77.0.2" }
        }
        val prefs = Prefs(RuntimeEnvironment.getApplication())
        assertEquals("10.77.0.2", prefs.centralHost)
        assertEquals(true, prefs.configured)
    }
}
