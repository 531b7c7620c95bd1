/*
 * Keeps a local cache of media files and a playlist document in step with a central computer over
 * HTTP, and publishes connection state to the UI. start() launches three daemon threads: a
 * periodic sync loop, a long-poll command loop and a UDP responder for screen scans. Every sync,
 * whether from the loop, a command report or an adopted scanner, goes through syncOnce, which is
 * serialized so cache writes never interleave. The command loop only polls after a sync has set
 * host and connected. The volatile fields are written by these threads and read by the UI, which
 * is told of changes on the main thread.
 */
package gr.rensabex.signage

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.Looper
import java.io.File
import java.io.FileOutputStream
import java.net.ConnectException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.HttpURLConnection
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.NoRouteToHostException
import java.net.SocketTimeoutException
import java.net.URL
import java.net.URLEncoder
import org.json.JSONObject

/**
 * Η μηχανή συγχρονισμού της οθόνης-client. Κρατά ενημερωμένο τον τοπικό κατάλογο
 * cache (αρχεία πολυμέσων και playlist.json) από τον κεντρικό υπολογιστή, δέχεται
 * εντολές με long-poll και απαντά σε σαρώσεις εντοπισμού οθονών.
 *
 * Singleton στο process.
 */
object Engine {
    /**
     * HTTP port of the central computer, used for sync, command long-polls and media downloads.
     */
    const val CENTRAL_PORT = 8765
    /**
     * UDP port that the discovery probe is sent to.
     */
    private const val DISCOVERY_PORT = 8766
    private const val SCAN_PORT = 8767   // αποκρίνεται σε σαρώσεις εντοπισμού οθονών
    private const val SYNC_SECS = 15L

    private lateinit var ctx: Context
    private lateinit var prefs: Prefs
    private var started = false
    private val main = Handler(Looper.getMainLooper())

    // Κατάσταση για την οθόνη της εφαρμογής.
    @Volatile var host: String = ""
        private set
    @Volatile var connected = false
        private set
    @Volatile var lastSync: Long = 0
        private set
    @Volatile var files = 0
        private set
    @Volatile var error = ""
        private set
    @Volatile var playing = false   // αναφέρεται στον κεντρικό ως running
    /**
     * Reading this before start() has set ctx fails inside the try, so version becomes "? Android"
     * and, being lazy, stays that way.
     */
    val version: String by lazy {
        val v = try { ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName } catch (e: Throwable) { null }
        (v ?: "?") + " Android"
    }

    @Volatile var listener: Listener? = null

    /** Ειδοποιήσεις προς το UI (στο main thread) για αλλαγή κατάστασης και για εντολές. */
    interface Listener { fun onState(); fun onCommand(cmd: String) }

    /**
     * The getter calls mkdirs on every access, so the directory is recreated if it was removed.
     */
    val cacheDir get() = File(ctx.filesDir, "cache").apply { mkdirs() }
    private val playlistFile get() = File(cacheDir, "playlist.json")

    fun start(context: Context) {
        // Later calls are ignored, so the three loops are started at most once per process.
        if (started) return
        started = true
        ctx = context.applicationContext
        prefs = Prefs(ctx)
        thread("sync") { syncLoop() }
        thread("cmd") { commandLoop() }
        thread("scan") { scanResponder() }
    }

    private fun thread(name: String, body: () -> Unit) =
        Thread(body, "signage-$name").apply { isDaemon = true; start() }

    /**
     * Listener callbacks are posted to the main looper, so UI code never runs on the network
     * threads.
     */
    private fun notifyState() = main.post { listener?.onState() }

    /** JSON του τρέχοντος playlist για τη σημερινή ημέρα και ημερομηνία. */
    fun playlistJson(): String {
        // A missing or unparsable playlist file yields null, and Playlist.response is then given
        // the waiting message.
        val pl = try { JSONObject(playlistFile.readText()) } catch (_: Throwable) { null }
        val now = java.util.Calendar.getInstance()
        // Calendar numbers Sunday as 1 through Saturday as 7; adding 5 modulo 7 turns Monday (2)
        // into 0 and Sunday (1) into 6.
        val dow = (now.get(java.util.Calendar.DAY_OF_WEEK) + 5) % 7
        val date = "%04d-%02d-%02d".format(now.get(java.util.Calendar.YEAR),
            now.get(java.util.Calendar.MONTH) + 1, now.get(java.util.Calendar.DAY_OF_MONTH))
        return Playlist.response(pl, dow, date,
            "Αναμονή σύνδεσης με τον κεντρικό υπολογιστή.").toString()
    }

    // --- βρόχος συγχρονισμού -------------------------------------------------------

    private fun syncLoop() {
        // Counts consecutive failures; any successful sync resets it.
        var fails = 0
        while (true) {
            try {
                syncOnce(null)
                fails = 0
            } catch (e: Exception) {
                fails++
                connected = false
                error = describe(e, prefs.centralHost)
                notifyState()
                // μετά από αρκετές αποτυχίες, ξαναανίχνευση μήπως άλλαξε η IP
                if (fails >= 3 && prefs.centralHost.isNotEmpty()) {
                    discoverCentral()?.let { prefs.centralHost = it }
                }
            }
            Thread.sleep(SYNC_SECS * 1_000)
        }
    }

    /**
     * Synchronized on Engine because the sync loop, the report thread and adopt threads can all
     * call it at once.
     */
    @Synchronized
    fun syncOnce(tryHost: String?) {
        // An explicit host wins, then the stored one, then a fresh broadcast discovery.
        val central = tryHost ?: prefs.centralHost.ifEmpty { discoverCentral().orEmpty() }
        if (central.isEmpty()) throw IllegalStateException(
            "Δεν βρέθηκε κεντρικός υπολογιστής στο δίκτυο (κανείς δεν απάντησε στην αναζήτηση). Γράψτε την IP του κεντρικού.")
        val base = "http://$central:$CENTRAL_PORT"
        val query = "screen=${enc(prefs.screenName)}&version=${enc(version)}&running=${if (playing) 1 else 0}"
        val sentAt = System.currentTimeMillis()
        val r = JSONObject(get("$base/api/sync?$query", readTimeoutMs = 10_000))
        // The server time is assumed to be taken halfway through the request: sent at 1000,
        // answered at 1200, midpoint 1100, server now 1500, so the offset is 400 ms.
        val midpoint = (sentAt + System.currentTimeMillis()) / 2
        val clockOffset = if (r.has("now")) r.getLong("now") - midpoint else 0L
        // A reply without campaigns is treated as a wrong host, before any state or preference is
        // changed.
        if (!r.has("campaigns"))
            throw IllegalStateException("Ο υπολογιστής $central δεν είναι κεντρικός ITNow Signage")

        // A discovered or explicitly tried host is remembered; a working stored host is left as
        // is.
        if (tryHost != null || prefs.centralHost.isEmpty()) prefs.centralHost = central
        host = central
        connected = true
        error = ""
        notifyState()

        // Κατέβασμα πολυμέσων και αντικατάσταση του URL με την τοπική διαδρομή cache.
        val keep = mutableSetOf("playlist.json")
        val campaigns = r.getJSONArray("campaigns")
        for (i in 0 until campaigns.length()) {
            val c = campaigns.getJSONObject(i)
            // Campaigns without a files array add nothing to keep.
            val fl = c.optJSONArray("files") ?: continue
            for (j in 0 until fl.length()) {
                val f = fl.getJSONObject(j)
                val name = Playlist.cacheName(c.optString("key"), f.optString("name"),
                    f.optLong("size"), f.optLong("mtime"))
                keep.add(name)
                val dest = File(cacheDir, name)
                // An existing file under the cache name is reused, so only the name returned by
                // Playlist.cacheName decides whether it is downloaded again.
                if (!dest.exists()) download("$base${f.optString("url")}", dest)
                // Rewrites the URL inside the received campaigns array, which is then saved as is.
                f.put("url", "/cache/$name")
            }
        }
        // Writing to a temporary file and renaming it means playlistJson never reads a
        // half-written playlist.
        val tmp = File(cacheDir, "playlist.json.tmp")
        val doc = JSONObject()
            .put("settings", r.optJSONObject("settings") ?: JSONObject())
            .put("campaigns", campaigns)
            .put("license", r.optJSONObject("license") ?: JSONObject())
            .put("clock_offset", clockOffset)
        tmp.writeText(doc.toString())
        tmp.renameTo(playlistFile)
        // καθάρισμα αγνώστων αρχείων, ποτέ του ίδιου του playlist ή των .tmp/.part
        cacheDir.listFiles()?.forEach {
            if (it.name !in keep && !it.name.endsWith(".tmp") && !it.name.endsWith(".part"))
                it.delete()
        }
        lastSync = System.currentTimeMillis()
        // keep always holds playlist.json, hence the minus one; being a set, a file shared by two
        // campaigns counts once.
        files = keep.size - 1
        notifyState()
        val command = r.optString("command")
        // optString returns the text null for a JSON null, so that value is filtered out together
        // with the empty string.
        if (command.isNotEmpty() && command != "null")
            main.post { listener?.onCommand(command) }
    }

    /** Κατέβασμα σε προσωρινό αρχείο .part, μετονομασία μόνο όταν ολοκληρωθεί. */
    private fun download(url: String, dest: File) {
        // The partial file sits next to the destination and is only renamed on success; cleanup
        // never deletes .part files.
        val part = File(dest.path + ".part")
        val conn = open(url).apply {
            connectTimeout = 10_000; readTimeout = 60_000
        }
        try {
            // Any status other than 200 aborts before the partial file is created, and the
            // connection is closed either way.
            if (conn.responseCode != 200)
                throw IllegalStateException("HTTP ${conn.responseCode}: $url")
            conn.inputStream.use { input -> FileOutputStream(part).use { output -> input.copyTo(output, 65536) } }
        } finally { conn.disconnect() }
        if (!part.renameTo(dest)) throw IllegalStateException("Δεν αποθηκεύτηκε το ${dest.name}")
    }

    // --- βρόχος εντολών (long-poll) ------------------------------------------------

    private fun commandLoop() {
        while (true) {
            // Until a sync has succeeded there is no host to poll, so it checks again every two
            // seconds.
            if (!connected || host.isEmpty()) {
                Thread.sleep(2_000)
                continue
            }
            try {
                val r = JSONObject(get("http://$host:$CENTRAL_PORT/api/cmd?screen=${enc(prefs.screenName)}",
                    readTimeoutMs = 40_000))
                val command = r.optString("command")
                if (command.isNotEmpty() && command != "null") {
                    main.post { listener?.onCommand(command) }
                    // A separate sync runs right after a command so the central computer sees the
                    // updated running flag without waiting for the next cycle.
                    thread("report") { try { syncOnce(null) } catch (_: Throwable) {} }
                }
            } catch (e: HttpStatus) {
                // An HTTP error status backs off for a minute; other failures, including a poll
                // that times out, retry after three seconds.
                Thread.sleep(60_000)
            } catch (e: Exception) {
                Thread.sleep(3_000)
            }
        }
    }

    // --- δίκτυο --------------------------------------------------------------------

    private fun get(url: String, readTimeoutMs: Int): String {
        // Every request and download is routed through open, so it uses the local network when one
        // is found.
        val conn = open(url).apply {
            connectTimeout = 5_000; readTimeout = readTimeoutMs
            setRequestProperty("Cache-Control", "no-store")
        }
        try {
            // Non-200 replies become HttpStatus so describe can word them separately.
            if (conn.responseCode != 200) throw HttpStatus(conn.responseCode)
            return conn.inputStream.bufferedReader().use { it.readText() }
        } finally { conn.disconnect() }
    }

    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

    /** Το δίκτυο WiFi/Ethernet (όχι VPN), αν υπάρχει. */
    private fun lan(): Network? = try {
        val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Only the first matching network is used; VPN networks are skipped even if they also
        // report Wi-Fi.
        cm.allNetworks.firstOrNull {
            val caps = cm.getNetworkCapabilities(it) ?: return@firstOrNull false
            !caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN) &&
                (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                 caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))
        }
    } catch (_: Throwable) { null }

    private fun open(url: String): HttpURLConnection {
        val net = lan()
        // Binding to the LAN network keeps traffic to the central computer off a VPN; with no such
        // network the default route is used.
        return (net?.openConnection(URL(url)) ?: URL(url).openConnection()) as HttpURLConnection
    }

    /**
     * Maps the common connection failures to messages naming host and port; any other exception
     * gives its message or class name.
     */
    fun describe(e: Exception, host: String): String = when (e) {
        is SocketTimeoutException ->
            "Δεν απαντά ο κεντρικός $host:$CENTRAL_PORT (timeout). Πιθανότατα το firewall των Windows στον κεντρικό κόβει τη θύρα $CENTRAL_PORT."
        is ConnectException ->
            "Ο κεντρικός $host αρνήθηκε τη σύνδεση στη θύρα $CENTRAL_PORT. Τρέχει το ITNow Signage εκεί;"
        is NoRouteToHostException ->
            "Δεν υπάρχει διαδρομή προς τον $host. Είναι στο ίδιο δίκτυο (όχι δίκτυο επισκεπτών);"
        is HttpStatus -> "Ο $host απάντησε με σφάλμα (${e.message}). Είναι ρυθμισμένος ως κεντρικός;"
        else -> e.message ?: e.javaClass.simpleName
    }

    class HttpStatus(code: Int) : Exception("HTTP $code")

    // --- ανακάλυψη -----------------------------------------------------------------

    /** IPv4 διευθύνσεις των ενεργών διεπαφών αυτής της οθόνης. */
    fun localIps(): List<String> = try {
        /**
         * Collects IPv4 addresses of every interface that is up and not loopback; any error gives
         * an empty list.
         */
        NetworkInterface.getNetworkInterfaces().asSequence()
            .filter { it.isUp && !it.isLoopback }
            .flatMap { it.interfaceAddresses.asSequence() }
            .mapNotNull { it.address as? Inet4Address }
            .mapNotNull { it.hostAddress }
            .filter { it.isNotEmpty() }.toList()
    } catch (_: Throwable) { emptyList() }

    private fun broadcastTargets(): List<InetAddress> {
        // The limited broadcast address is always included, followed by each interface's subnet
        // broadcast address.
        val targets = mutableListOf(InetAddress.getByName("255.255.255.255"))
        try {
            for (nif in NetworkInterface.getNetworkInterfaces()) {
                if (!nif.isUp || nif.isLoopback) continue
                for (addr in nif.interfaceAddresses) addr.broadcast?.let(targets::add)
            }
        } catch (_: Throwable) {}
        // distinct drops repeats when several addresses share one broadcast address.
        return targets.distinct()
    }

    /** Broadcast UDP → διεύθυνση δικτύου του κεντρικού, null αν κανείς δεν απάντησε. */
    fun discoverCentral(timeoutMs: Int = 3000): String? = try {
        DatagramSocket().use { sock ->
            lan()?.bindSocket(sock)
            sock.broadcast = true
            sock.soTimeout = timeoutMs
            val probe = "ITNOW-SIGNAGE?".encodeToByteArray()
            for (dst in broadcastTargets()) {
                // A failed send to one target is ignored so the others are still tried.
                try { sock.send(DatagramPacket(probe, probe.size, dst, DISCOVERY_PORT)) } catch (_: Throwable) {}
            }
            val buf = ByteArray(256)
            val deadline = System.currentTimeMillis() + timeoutMs
            // soTimeout bounds each receive and the deadline bounds the whole wait; packets
            // without the expected prefix are skipped.
            while (System.currentTimeMillis() < deadline) {
                val pkt = DatagramPacket(buf, buf.size)
                try { sock.receive(pkt) } catch (_: SocketTimeoutException) { break }
                val text = String(pkt.data, 0, pkt.length)
                // The sender's address of the first valid reply is returned, not anything in the
                // reply text.
                if (text.startsWith("ITNOW-SIGNAGE!")) return@use pkt.address.hostAddress
            }
            null
        }
    } catch (_: Throwable) { null }

    /**
     * Αποκρίνεται σε σαρώσεις εντοπισμού οθονών (ITNOW-SCAN).
     * Σε σφάλμα ξανανοίγει το socket μετά από 5 δευτερόλεπτα.
     */
    private fun scanResponder() {
        while (true) {
            try {
                // The socket is created unbound so reuseAddress can be set before binding to the
                // scan port.
                DatagramSocket(null).use { sock ->
                    lan()?.let { try { it.bindSocket(sock) } catch (_: Throwable) {} }
                    sock.reuseAddress = true
                    sock.bind(InetSocketAddress(SCAN_PORT))
                    val buf = ByteArray(256)
                    while (true) {
                        val pkt = DatagramPacket(buf, buf.size)
                        sock.receive(pkt)
                        if (String(pkt.data, 0, pkt.length).startsWith("ITNOW-SCAN")) {
                            val reply = JSONObject()
                                .put("name", prefs.screenName).put("mode", "client")
                                .put("version", version).put("central", prefs.centralHost)
                                .toString().encodeToByteArray()
                            // The reply goes back to the source address and port of the scan
                            // packet.
                            sock.send(DatagramPacket(reply, reply.size, pkt.address, pkt.port))
                            // Χωρίς σύνδεση, δοκιμάζουμε ως κεντρικό τον υπολογιστή που μας σάρωσε.
                            if (!connected) pkt.address.hostAddress?.let { ip ->
                                thread("adopt") { adopt(ip) }
                            }
                        }
                    }
                }
            } catch (_: Exception) { /* ξαναδοκιμάζει μετά την αναμονή */ }
            // Reached only after the socket failed; it is then reopened after five seconds.
            Thread.sleep(5_000)
        }
    }

    /** Συγχρονισμός με τον υπολογιστή που μας σάρωσε· σε αποτυχία καταγράφει το σφάλμα. */
    private fun adopt(ip: String) {
        try { syncOnce(ip) }
        catch (e: Exception) {
            // The first letter is lowered so the message from describe reads on inside the longer
            // sentence.
            val why = describe(e, ip).replaceFirstChar { it.lowercase() }
            error = "Ο κεντρικός $ip με βρήκε, αλλά $why"
            notifyState()
        }
    }
}
