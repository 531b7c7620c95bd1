/*
 * Runs a full-screen signage player in a WebView alongside a setup panel, and switches between the
 * two. The WebView client answers requests for the asset host itself: playlist JSON from Engine, a
 * request that shows the panel, cached media files with byte-range support, and bundled static
 * assets. Engine is started in onCreate. The activity registers as its listener on each resume,
 * and its stop, start and restart commands flip the views and the playOnBoot flag. The panel
 * stores the name and host in Prefs and runs sync or discovery on background threads. While it is
 * visible, its status text refreshes every five seconds.
 */
package gr.rensabex.signage

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.KeyEvent
import android.view.View
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.webkit.WebViewAssetLoader
import java.text.DateFormat
import java.util.Date

/**
 * Implements Engine.Listener so Engine can push commands and state changes into the activity; the
 * registration happens in onResume and is undone in onDestroy.
 */
class MainActivity : Activity(), Engine.Listener {

    private lateinit var prefs: Prefs
    private lateinit var web: WebView
    private lateinit var panel: View
    private lateinit var status: TextView
    private lateinit var nameField: EditText
    private lateinit var hostField: EditText
    private lateinit var overlayBtn: Button
    /**
     * Main-thread handler used to get back to the UI from WebView request threads and worker
     * threads, and to drive the repeating status tick.
     */
    private val ui = Handler(Looper.getMainLooper())

    // Bundled pages are served from the `appassets.androidplatform.net` host; only that host
    // is intercepted, everything else goes to the network as usual.
    override fun onCreate(s: Bundle?) {
        super.onCreate(s)

        prefs = Prefs(this)
        Engine.start(this)

        setContentView(R.layout.activity_main)
        // Keeps the display awake for as long as this window is shown, so playback is never
        // interrupted by the screen timing out.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        web = findViewById(R.id.web)
        panel = findViewById(R.id.panel)
        status = findViewById(R.id.status)
        nameField = findViewById(R.id.name)
        hostField = findViewById(R.id.host)
        overlayBtn = findViewById(R.id.overlay)
        findViewById<TextView>(R.id.version).text = "Acme Display ${Engine.version} · display.example"

        val loader = WebViewAssetLoader.Builder()
            .setDomain("appassets.androidplatform.net")
            .addPathHandler("/assets/", WebViewAssetLoader.AssetsPathHandler(this))
            .build()

        web.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            // Lets the player start video and audio without a tap, since an unattended screen has
            // nobody to give one.
            mediaPlaybackRequiresUserGesture = false
            allowFileAccess = false
        }
        web.setBackgroundColor(Color.BLACK)
        web.webViewClient = object : WebViewClient() {
            override fun shouldInterceptRequest(v: WebView, req: WebResourceRequest): WebResourceResponse? {
                val u = req.url
                if (u.host != "appassets.androidplatform.net") return null     // not ours
                return when {
                    u.path == "/api/playlist" -> json(Engine.playlistJson())
                    // shouldInterceptRequest runs off the main thread, so the panel switch is
                    // posted to the UI handler and the page gets its reply at once.
                    u.path == "/api/show" -> { ui.post { showPanel() }; json("""{"ok":true}""") }
                    (u.path ?: "").startsWith("/cache/") -> cached(u.lastPathSegment ?: "", req)
                    else -> loader.shouldInterceptRequest(u)    // static player assets
                }
            }
        }

        // Play saves the fields and sets playOnBoot, so the next launch goes straight to the
        // player through the check at the end of onCreate.
        findViewById<Button>(R.id.play).setOnClickListener { save(); prefs.playOnBoot = true; showPlayer() }
        findViewById<Button>(R.id.save).setOnClickListener {
            save()
            // Save alone leaves playOnBoot as it was.
            Toast.makeText(this, "✔ Αποθηκεύτηκε", Toast.LENGTH_SHORT).show()
        }
        findViewById<Button>(R.id.find).setOnClickListener { findCentral() }
        overlayBtn.setOnClickListener { askOverlay() }

        findViewById<Button>(R.id.orient).setOnClickListener {
            // Cycle to the next orientation in the list, wrapping around.
            // An unknown stored id gives index -1, which becomes 0 and moves to the first entry.
            // From the last entry (index 4 of 5) it wraps to (4+1)%5 = 0.
            val i = (ORIENTATIONS.indexOfFirst { it.first == prefs.orientation } + 1) % ORIENTATIONS.size
            prefs.orientation = ORIENTATIONS[i].first
            applyOrientation()
        }

        applyOrientation()
        fitButtons()

        nameField.setText(prefs.screenName)
        hostField.setText(prefs.centralHost)
        // The player opens only once the setup has been saved at least once (save sets configured)
        // and the last choice was to play; otherwise the panel opens.
        if (prefs.configured && prefs.playOnBoot) showPlayer() else showPanel()
    }

    // Applies the saved orientation and shows its label on the button.
    private fun applyOrientation() {
        // A stored id that matches no entry falls back to the first entry, "auto".
        val o = ORIENTATIONS.firstOrNull { it.first == prefs.orientation } ?: ORIENTATIONS[0]
        requestedOrientation = o.third
        findViewById<Button>(R.id.orient).text = "📐 Προσανατολισμός: ${o.second}"
    }

    // Row on a wide screen, column on a narrow one.
    private fun fitButtons() {
        val bar = findViewById<android.widget.LinearLayout>(R.id.buttons)
        // For example, a width of 599dp stacks the buttons vertically, while 600dp or more lays
        // them out in a row.
        val narrow = resources.configuration.screenWidthDp < 600
        bar.orientation = if (narrow) android.widget.LinearLayout.VERTICAL
                           else android.widget.LinearLayout.HORIZONTAL
    }

    override fun onConfigurationChanged(c: Configuration) {
        super.onConfigurationChanged(c)
        // Re-runs the width check whenever the configuration reaches the activity, for example
        // after a rotation.
        fitButtons()
    }

    // Serve a cached media file from the on-device cache with HTTP range support:
    // 200 for a whole file, 206 + Content-Range for a range request.
    private fun cached(name: String, req: WebResourceRequest): WebResourceResponse {
        val f = java.io.File(Engine.cacheDir, name)
        // Accepts only a non-empty name with no slash that names an existing regular file directly
        // inside Engine.cacheDir; anything else gets a 404.
        if (name.isEmpty() || name.contains("/") || !f.isFile)
            return WebResourceResponse("text/plain", null, 404, "Not Found", null, null)

        // guessContentTypeFromName can return null for types it does not know, hence the fallbacks
        // for webp and webm.
        val mime = java.net.URLConnection.guessContentTypeFromName(name)
                   ?: (if (name.endsWith(".webp")) "image/webp"
                       else if (name.endsWith(".webm")) "video/webm"
                       else "application/octet-stream")
        val total = f.length()

        // Parse a single byte range: "bytes=start-end", open-ended ("start-"), or suffix ("-N").
        val rangeHeader = req.requestHeaders.entries
            .firstOrNull { it.key.equals("Range", ignoreCase = true) }?.value
        // With no usable range, these defaults cover the whole file, from 0 through total-1.
        var start = 0L
        var end = total - 1
        val m = rangeHeader?.let { Regex("""bytes=(\d*)-(\d*)""").find(it) }
        if (m != null) {
            val (a, b) = m.destructured
            // For a 1000-byte file: "bytes=100-" gives 100..999; "bytes=100-5000" clamps the end
            // to 999; "bytes=-200" gives 800..999; "bytes=-5000" gives max(0,-4000)=0..999.
            when {
                a.isNotEmpty() -> {
                    start = a.toLong()
                    if (b.isNotEmpty()) end = minOf(b.toLong(), total - 1)
                }
                b.isNotEmpty() -> start = maxOf(0, total - b.toLong())
            }
        }
        // For example, "bytes=2000-" on a 1000-byte file gives start 2000, which is past the end
        // of 999, so start resets to 0 and the whole file is sent.
        if (start > end) start = 0

        // The stream below owns this file handle and closes it when the WebView closes the stream.
        val raf = java.io.RandomAccessFile(f, "r").apply { seek(start) }
        val length = end - start + 1
        // Wraps the file so that reads stop after length bytes, which delivers only the requested
        // range even though the file goes on.
        val stream = object : java.io.InputStream() {
            var left = length
            override fun read(): Int {
                if (left <= 0) return -1
                val b = raf.read(); if (b >= 0) left--; return b
            }
            override fun read(buf: ByteArray, off: Int, len: Int): Int {
                if (left <= 0) return -1
                // The toInt() cannot overflow, because the smaller value is never larger than len,
                // which is an Int.
                val n = raf.read(buf, off, minOf(len.toLong(), left).toInt())
                if (n > 0) left -= n; return n
            }
            override fun close() { raf.close() }
        }

        val headers = mutableMapOf(
            "Accept-Ranges" to "bytes",
            "Content-Length" to length.toString()
        )
        // Any matched Range header, including "bytes=0-", gets a 206 with Content-Range; only
        // requests without one get a 200.
        return if (m != null) {
            headers["Content-Range"] = "bytes $start-$end/$total"
            WebResourceResponse(mime, null, 206, "Partial Content", headers, stream)
        } else {
            WebResourceResponse(mime, null, 200, "OK", headers, stream)
        }
    }

    // JSON response with a UTF-8 body that is never cached.
    private fun json(body: String): WebResourceResponse {
        // Encodes explicitly as UTF-8 to match the "utf-8" encoding declared in the response.
        val bytes = body.toByteArray(Charsets.UTF_8)
        val headers = mapOf("Cache-Control" to "no-store")
        return WebResourceResponse(
            "application/json", "utf-8",
            java.io.ByteArrayInputStream(bytes)
        ).apply { responseHeaders = headers }
    }

    /**
     * Reposts itself every 5000 ms; it is started in onResume and removed in onPause, so it never
     * runs in the background.
     */
    private val tick = object : Runnable {
        override fun run() { refreshStatus(); ui.postDelayed(this, 5000) }
    }

    override fun onResume() {
        super.onResume()
        // Re-registers on every resume, so Engine callbacks go to the instance the user is looking
        // at.
        Engine.listener = this
        ui.post(tick)
        // The overlay button appears only on API 29 and above, and only while the
        // draw-over-other-apps permission is missing.
        overlayBtn.visibility = if (needsOverlay()) View.VISIBLE else View.GONE
        hideSystemBars()
    }
    override fun onPause() { super.onPause(); ui.removeCallbacks(tick) }
    /**
     * The identity check stops this instance from clearing a listener that a newer instance has
     * already registered.
     */
    override fun onDestroy() { if (Engine.listener === this) Engine.listener = null; super.onDestroy() }

    // ---- views ----

    private fun showPlayer() {
        Engine.playing = true
        panel.visibility = View.GONE
        web.visibility = View.VISIBLE
        // Loading through the asset host routes every request the player makes through the
        // interceptor above.
        web.loadUrl("https://appassets.androidplatform.net/assets/player.html")
        web.requestFocus()
        hideSystemBars()
    }

    private fun showPanel() {
        Engine.playing = false
        // Loading a blank page unloads the player, which stops any media it was playing.
        web.loadUrl("about:blank")
        web.visibility = View.GONE
        panel.visibility = View.VISIBLE
        // Puts focus on Play so that a remote or D-pad can start playback right away.
        findViewById<Button>(R.id.play).requestFocus()
        refreshStatus()
    }

    // ---- Engine.Listener ----

    override fun onCommand(cmd: String) {
        // Any command other than these three is ignored.
        when (cmd) {
            "stop" -> { prefs.playOnBoot = false; showPanel() }
            "start", "restart" -> { prefs.playOnBoot = true; showPlayer() }
        }
    }

    override fun onState() {
        // Only refreshes when the panel is showing, because the status text is hidden otherwise.
        if (panel.visibility == View.VISIBLE) refreshStatus()
    }

    // ---- panel logic ----

    private fun refreshStatus() {
        if (panel.visibility != View.VISIBLE) return
        // Shows connection details if connected, otherwise Engine's error if one is set, and
        // otherwise a searching message.
        val conn = if (Engine.connected)
            "✔ Συνδεδεμένη με τον κεντρικό ${Engine.host} · ${Engine.files} αρχεία" +
            (if (Engine.lastSync > 0) "\nΤελευταίος συγχρονισμός: " +
                DateFormat.getTimeInstance().format(Date(Engine.lastSync)) else "")
        else if (Engine.error.isNotEmpty()) "✖ ${Engine.error}"
        else "⏳ Αναζήτηση κεντρικού υπολογιστή στο δίκτυο…"
        val ip = Engine.localIps().let { if (it.isNotEmpty()) "\nIP αυτής της οθόνης: ${it.joinToString(" · ")}" else "" }
        status.text = conn + ip
    }

    private fun save() {
        prefs.screenName = nameField.text.toString()
        prefs.centralHost = hostField.text.toString()
        prefs.configured = true
        nameField.setText(prefs.screenName)           // show the name as stored
        // Syncs on a separate thread, and runCatching swallows any failure; an empty host is
        // passed to Engine.syncOnce as null.
        Thread { runCatching { Engine.syncOnce(prefs.centralHost.ifEmpty { null }) } }.start()
    }

    private fun findCentral() {
        status.text = "🔍 Αναζήτηση κεντρικού…"
        Thread {
            // discoverCentral blocks, so it runs on a worker thread and its result is posted back
            // to the UI. A host it finds is written to the field and saved, which also starts a
            // sync.
            val found = Engine.discoverCentral()
            ui.post {
                if (found != null) {
                    hostField.setText(found); save()
                    status.text = "✔ Βρέθηκε ο κεντρικός $found"
                } else {
                    status.text = "✖ Δεν βρέθηκε κεντρικός. Βεβαιωθείτε ότι είναι ανοιχτός και στο ίδιο δίκτυο, ή γράψτε την IP του."
                }
            }
        }.start()
    }

    // ---- overlay permission ----

    private fun needsOverlay() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
            !Settings.canDrawOverlays(this)

    private fun askOverlay() {
        try {
            // Opens the system page where this package can be granted the draw-over-other-apps
            // permission.
            startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:$packageName")))
        } catch (e: android.content.ActivityNotFoundException) {
            // No settings screen to open: tell the user where to find the setting.
            Toast.makeText(this,
                "Ρυθμίσεις → Εφαρμογές → Acme Display → «Εμφάνιση πάνω από άλλες εφαρμογές»",
                Toast.LENGTH_LONG).show()
        }
    }

    // ---- kiosk feel ----

    companion object {
        const val EXTRA_BOOT = "boot"
        // Panel orientation choices: <id, shown label, ActivityInfo constant>.
        private val ORIENTATIONS = listOf(
            Triple("auto", "Αυτόματος", ActivityInfo.SCREEN_ORIENTATION_FULL_USER),
            Triple("landscape", "Οριζόντιος", ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE),
            Triple("portrait", "Κάθετος (kiosk)", ActivityInfo.SCREEN_ORIENTATION_PORTRAIT),
            Triple("landscape_rev", "Οριζόντιος ανάποδα", ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE),
            Triple("portrait_rev", "Κάθετος ανάποδα", ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT)
        )
    }

    /**
     * Time of the last Back press that armed the exit. A press at t=10000 arms it; a press at
     * 12500 (2500 < 3000) opens the panel; a press at 13500 re-arms it instead.
     */
    private var backArmedAt = 0L
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK && web.visibility == View.VISIBLE) {
            val now = System.currentTimeMillis()
            if (now - backArmedAt < 3000) showPanel()
            else {
                backArmedAt = now
                Toast.makeText(this, "Πατήστε ξανά «Πίσω» για έξοδο από την προβολή", Toast.LENGTH_SHORT).show()
            }
            // Consumes Back while the player is showing, so the activity is not finished; when the
            // panel is showing, Back behaves as usual.
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    private fun hideSystemBars() {
        // On API 30 and above the bars are hidden through the insets controller, and a swipe
        // brings them back only briefly. Older versions use the sticky immersive flags instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.insetsController?.apply {
                hide(WindowInsets.Type.systemBars())
                systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            }
        } else {
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    or View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)
        }
    }
}
