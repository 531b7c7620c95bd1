/*
 * Test helpers: waitFor polls the main looper until a condition holds or a deadline passes, and
 * Central runs the Python central script as a child process, collecting its output lines on a
 * background thread and writing lines to its console.
 */
package gr.rensabex.signage

import android.os.Looper
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf

/** Runs the main looper until [done] holds; fails after [secs] seconds. */
fun waitFor(secs: Int, what: String, done: () -> Boolean) {
    val end = System.nanoTime() + secs * 1_000_000_000L
    while (true) {
        // idle() runs what is queued on the main looper, so results posted by the app's background
        // work reach the views before done is checked.
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        if (System.nanoTime() > end) fail("waited $secs s for $what")
        Thread.sleep(100)
    }
}

/** The central stand-in, stubs/central.py on the sample data, as its user runs it. */
class Central : AutoCloseable {
    private val proc = ProcessBuilder("python3", "stubs/central.py", "stubs/sample")
        .redirectErrorStream(true).start()
    val lines = CopyOnWriteArrayList<String>()

    init {
        thread(isDaemon = true) { proc.inputStream.bufferedReader().forEachLine { lines.add(it) } }
        // Construction blocks until the script prints its startup line, so a test can use it at
        // once.
        waitFor(10, "the central to start") { lines.any { it.startsWith("central on") } }
    }

    fun type(line: String) = proc.outputStream.run { write("$line\n".toByteArray()); flush() }

    override fun close() { proc.destroy(); proc.waitFor() }
}
