/*
 * Checks that a scan from the central gets a JSON reply describing this screen, and that a screen
 * with no central yet takes the scanning host as its central and syncs with it.
 */
package gr.rensabex.signage

import android.widget.TextView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ScanTest {
    @Test fun scanIsAnsweredAndAnUnconnectedScreenAdoptsTheScanner() {
        val a = launch()
        val status = a.findViewById<TextView>(R.id.status)
        // The first sync finds no central; the next is 15 s away.
        waitFor(10, "the first sync to fail") { status.text.startsWith("✖") }
        Central().use { central ->
            central.type("scan 127.0.0.1")
            waitFor(10, "the reply") { central.lines.any { it.startsWith("scan reply: ") } }
            // substringAfter splits at the first colon-space, after the printed prefix, so the
            // colons inside the JSON stay intact.
            val reply = JSONObject(central.lines.first { it.startsWith("scan reply: ") }.substringAfter(": "))
            assertEquals("Android robolectric", reply.getString("name"))
            assertEquals("client", reply.getString("mode"))
            assertEquals("1.0 Android", reply.getString("version"))
            // central is empty because no host was stored when the scan arrived.
            assertEquals("", reply.getString("central"))
            waitFor(10, "adoption") { status.text.startsWith("✔ Συνδεδεμένη με τον κεντρικό 127.0.0.1") }
        }
        assertEquals("127.0.0.1", Prefs(RuntimeEnvironment.getApplication()).centralHost)
    }
}
