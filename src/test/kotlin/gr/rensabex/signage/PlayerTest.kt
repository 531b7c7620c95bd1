/*
 * Syncs once with the central script, opens the player and calls the web view's client directly
 * with hand-made requests to check what the app serves inside the web view: the player page, the
 * playlist JSON, cached media with HTTP byte ranges, a 404 for unknown files, and the /api/show
 * call that returns to the panel. Requests to other hosts are left to the web view.
 */
package gr.rensabex.signage

import android.net.Uri
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PlayerTest {
    /**
     * A minimal request: only the URL and an optional Range header matter to these checks.
     */
    private fun request(url: String, range: String?) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = range?.let { mapOf("Range" to it) } ?: emptyMap()
    }

    @Test fun playerServesItsPagePlaylistCacheAndPanel() {
        val a = launch()
        Central().use {
            a.findViewById<EditText>(R.id.host).setText("10.77.0.2")
            a.findViewById<Button>(R.id.save).performClick()
            // The central is closed after the first successful sync, so everything below is served
            // from what that sync cached.
            waitFor(20, "a sync") { a.findViewById<TextView>(R.id.status).text.startsWith("✔") }
        }
        a.findViewById<Button>(R.id.play).performClick()
        val web = a.findViewById<WebView>(R.id.web)
        val client = shadowOf(web).webViewClient
        fun get(path: String, range: String? = null) =
            client.shouldInterceptRequest(web, request("https://appassets.androidplatform.net$path", range))!!

        assertTrue(get("/assets/player.html").data.reader().readText().contains("/api/playlist"))
        // null means the client does not answer this request itself and the web view fetches it.
        assertNull(client.shouldInterceptRequest(web, request("http://10.77.0.2:8765/api/sync", null)))

        // The stand-in's licence refuses: its message and no items, over the synced settings.
        val playlist = JSONObject(get("/api/playlist").data.reader().readText())
        assertEquals("Η άδεια δεν είναι ενεργή.", playlist.getString("message"))
        assertEquals(0, playlist.getJSONArray("items").length())
        assertEquals(6, playlist.getInt("image_seconds"))

        // Any cached .webm file will do; its bytes on disk are the expected body.
        val name = Engine.cacheDir.list()!!.first { it.endsWith(".webm") }
        val bytes = File(Engine.cacheDir, name).readBytes()
        val total = bytes.size
        // Content-Length is the range's length, to - from + 1, and Content-Range is checked only
        // for 206 answers.
        fun served(range: String?, code: Int, from: Int, to: Int) {
            val r = get("/cache/$name", range)
            assertEquals(code, r.statusCode)
            assertEquals("video/webm", r.mimeType)
            assertEquals("${to - from + 1}", r.responseHeaders["Content-Length"])
            if (code == 206) assertEquals("bytes $from-$to/$total", r.responseHeaders["Content-Range"])
            assertArrayEquals(bytes.copyOfRange(from, to + 1), r.data.readBytes())
        }
        served(null, 200, 0, total - 1)
        served("bytes=10-19", 206, 10, 19)
        served("bytes=100-", 206, 100, total - 1)
        // A suffix range: bytes=-200 asks for the last 200 bytes, so with a 1000-byte file from is
        // 800 and to is 999.
        served("bytes=-200", 206, total - 200, total - 1)
        assertEquals(404, get("/cache/missing.png").statusCode)

        get("/api/show")
        waitFor(5, "the panel") { a.findViewById<View>(R.id.panel).visibility == View.VISIBLE }
        assertEquals(View.GONE, web.visibility)
    }
}
