/*
 * Syncs with the central script and checks the cache: every campaign file is copied byte for byte
 * under the name Playlist.cacheName gives, playlist.json is saved, and a file no campaign names is
 * deleted. It then takes the central's address and port with a JDK HttpServer to see the status
 * line the app's repeated syncs show for a reply without campaigns, for an HTTP 500 and for a
 * refused connection.
 */
package gr.rensabex.signage

import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SyncTest {
    @Test fun syncFillsTheCacheAndFailuresShowOnThePanel() {
        val a = launch()
        val status = a.findViewById<TextView>(R.id.status)
        // A file no campaign names, which the sync must remove.
        val stale = File(Engine.cacheDir, "stale.png").apply { writeText("old") }
        Central().use {
            a.findViewById<EditText>(R.id.host).setText("10.77.0.2")
            a.findViewById<Button>(R.id.save).performClick()
            waitFor(20, "a sync") { status.text.startsWith("✔ Συνδεδεμένη με τον κεντρικό 10.77.0.2 · 3 αρχεία") }
        }
        val synced = JSONObject(File(Engine.cacheDir, "playlist.json").readText()).getJSONArray("campaigns")
        val names = mutableSetOf("playlist.json")
        for (i in 0 until synced.length()) {
            val c = synced.getJSONObject(i)
            val f = c.getJSONArray("files").getJSONObject(0)
            val source = File("stubs/sample/${c.getString("key")}/${f.getString("name")}")
            // The expected name is built from the source file's size and its modification time in
            // seconds, and must match the URL the synced playlist gives.
            val name = Playlist.cacheName(c.getString("key"), f.getString("name"), source.length(), source.lastModified() / 1000)
            assertEquals("/cache/$name", f.getString("url"))
            assertArrayEquals(source.readBytes(), File(Engine.cacheDir, name).readBytes())
            names.add(name)
        }
        // Exactly playlist.json and the synced files remain in the cache.
        assertEquals(names, Engine.cacheDir.list()!!.toSet())
        assertEquals(false, stale.exists())

        // The central is gone: a server without campaigns, then an HTTP error, then a refused port.
        var code = 200
        val server = HttpServer.create(InetSocketAddress("10.77.0.2", Engine.CENTRAL_PORT), 0)
        // code is read on each request, so changing it below switches the answer without
        // restarting the server; the body {} has no campaigns.
        server.createContext("/") { ex -> ex.sendResponseHeaders(code, 2); ex.responseBody.use { it.write("{}".toByteArray()) } }
        server.start()
        waitFor(40, "no campaigns") { status.text.startsWith("✖ Ο υπολογιστής 10.77.0.2 δεν είναι κεντρικός ITNow Signage") }
        code = 500
        waitFor(40, "HTTP 500") { status.text.startsWith("✖ Ο 10.77.0.2 απάντησε με σφάλμα (HTTP 500).") }
        // With the server stopped nothing listens on the port, so the next sync is refused.
        server.stop(0)
        waitFor(40, "refused") { status.text.startsWith("✖ Ο κεντρικός 10.77.0.2 αρνήθηκε τη σύνδεση στη θύρα 8765.") }
    }
}
