/*
 * Each test launches MainActivity as a launcher would and inspects its views, window flags, toasts
 * and started intents through Robolectric shadows. The tests read and write the same Prefs the
 * activity uses, so a value set before launch() is what the next activity shows, and what the
 * activity stores is visible to the test at once.
 */
package gr.rensabex.signage

import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Looper
import android.provider.Settings
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PanelTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = Prefs(app)

    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun MainActivity.shows(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    @Test fun launchShowsPanelWithStoredSettings() {
        var a = launch()
        assertTrue(a.shows(R.id.panel))
        // Nothing is stored yet, so the name field holds the app's default for this Robolectric
        // device.
        assertEquals("Android robolectric", a.text(R.id.name))
        assertEquals("Acme Display 1.0 Android · display.example", a.text(R.id.version))
        // The flag keeps the display from sleeping while the app is in front.
        assertTrue(a.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)

        // Prefs changed after a launch are checked in a second, fresh activity.
        prefs.screenName = "Βιτρίνα"
        prefs.centralHost = "127.0.0.1"
        a = launch()
        assertEquals("Βιτρίνα", a.text(R.id.name))
        assertEquals("127.0.0.1", a.text(R.id.host))
    }

    @Test fun savedSettingsWithPlayOnBootOpenThePlayer() {
        // configured alone is not enough: the player opens on launch only when playOnBoot is also
        // true.
        prefs.configured = true
        prefs.playOnBoot = false
        assertTrue(launch().shows(R.id.panel))
        prefs.playOnBoot = true
        val a = launch()
        assertTrue(a.shows(R.id.web) && !a.shows(R.id.panel))
        // The player page is loaded from the appassets.androidplatform.net address, which the web
        // client serves from the app itself.
        assertEquals("https://appassets.androidplatform.net/assets/player.html",
            shadowOf(a.findViewById<WebView>(R.id.web)).lastLoadedUrl)
    }

    @Test fun saveStoresTrimmedCappedName() {
        val a = launch()
        // Seventy x's padded with spaces: the name is trimmed first, then cut to 60 characters,
        // and the host is trimmed too.
        a.findViewById<EditText>(R.id.name).setText("  " + "x".repeat(70) + "  ")
        a.findViewById<EditText>(R.id.host).setText(" 127.0.0.1 ")
        a.findViewById<Button>(R.id.save).performClick()
        // The field is rewritten with the stored value after saving.
        assertEquals("x".repeat(60), a.text(R.id.name))
        assertEquals("x".repeat(60), prefs.screenName)
        assertEquals("127.0.0.1", prefs.centralHost)
        assertTrue(prefs.configured)
        assertEquals("✔ Αποθηκεύτηκε", ShadowToast.getTextOfLatestToast())

        // A name that is blank after trimming brings the default back into the field instead of
        // leaving it empty.
        a.findViewById<EditText>(R.id.name).setText("   ")
        a.findViewById<Button>(R.id.save).performClick()
        assertEquals("Android robolectric", a.text(R.id.name))
    }

    @Test fun orientationCyclesThroughFiveChoicesAndIsKept() {
        val a = launch()
        // Before any click the orientation is auto, which maps to FULL_USER.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_FULL_USER, a.requestedOrientation)
        // Each click moves one step and at once stores the key, applies requestedOrientation and
        // relabels the button, so all three are read after every click.
        val seen = (1..5).map {
            a.findViewById<Button>(R.id.orient).performClick()
            Triple(prefs.orientation, a.requestedOrientation, a.text(R.id.orient))
        }
        assertEquals(listOf(
            Triple("landscape", ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, "📐 Προσανατολισμός: Οριζόντιος"),
            Triple("portrait", ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, "📐 Προσανατολισμός: Κάθετος (kiosk)"),
            Triple("landscape_rev", ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, "📐 Προσανατολισμός: Οριζόντιος ανάποδα"),
            Triple("portrait_rev", ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT, "📐 Προσανατολισμός: Κάθετος ανάποδα"),
            Triple("auto", ActivityInfo.SCREEN_ORIENTATION_FULL_USER, "📐 Προσανατολισμός: Αυτόματος")), seen)
        // A sixth click starts the cycle again at landscape; the fresh launch must restore it from
        // Prefs.
        a.findViewById<Button>(R.id.orient).performClick()
        val again = launch()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, again.requestedOrientation)
        assertEquals("📐 Προσανατολισμός: Οριζόντιος", again.text(R.id.orient))
    }

    @Test fun overlayButtonOpensTheSystemScreenOrSaysWhere() {
        val a = launch()
        // The overlay permission is not granted yet, so the button is shown.
        assertTrue(a.shows(R.id.overlay))
        a.findViewById<Button>(R.id.overlay).performClick()
        val opened = shadowOf(a).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, opened.action)
        assertEquals("package:gr.rensabex.signage", opened.dataString)

        // With checkActivities(true), Robolectric makes startActivity throw when nothing resolves
        // the intent, as on a device without that settings screen; the test then expects a toast
        // naming the setting instead.
        shadowOf(app).checkActivities(true)
        a.findViewById<Button>(R.id.overlay).performClick()
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Εμφάνιση πάνω από άλλες εφαρμογές"))

        // Once overlays may be drawn, a fresh launch hides the button.
        ShadowSettings.setCanDrawOverlays(true)
        assertTrue(!launch().shows(R.id.overlay))
    }

    /**
     * Starts at 599dp, one below the breakpoint; the bar fetched before the change to 600dp is
     * checked after it, so the test expects that same view to be re-oriented in place.
     */
    @Test @Config(qualifiers = "w599dp")
    fun buttonsStackBelow600dpAndRowFrom600dp() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val bar = controller.get().findViewById<LinearLayout>(R.id.buttons)
        assertEquals(LinearLayout.VERTICAL, bar.orientation)
        RuntimeEnvironment.setQualifiers("w600dp")
        controller.configurationChange(app.resources.configuration)
        assertEquals(LinearLayout.HORIZONTAL, bar.orientation)
    }

    @Test fun backInPlayerWarnsThenReturnsWithinThreeSeconds() {
        val a = launch()
        a.findViewById<Button>(R.id.play).performClick()
        // Play also turns on playOnBoot and configured.
        assertTrue(a.shows(R.id.web) && prefs.playOnBoot && prefs.configured)
        val back = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)
        // The first back press is consumed and only warns; the player stays.
        assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, back))
        assertTrue(a.shows(R.id.web))
        assertEquals("Πατήστε ξανά «Πίσω» για έξοδο από την προβολή", ShadowToast.getTextOfLatestToast())
        // Waiting past three seconds makes the next press count as a first press again, so it only
        // warns; the press right after it falls within the window and leaves the player.
        Thread.sleep(3100)
        a.onKeyDown(KeyEvent.KEYCODE_BACK, back)
        assertTrue(a.shows(R.id.web))
        a.onKeyDown(KeyEvent.KEYCODE_BACK, back)
        assertTrue(a.shows(R.id.panel) && !a.shows(R.id.web))
    }

    @Test fun bootStartsTheAppOnlyWithPlayOnBoot() {
        prefs.playOnBoot = false
        // Robolectric delivers the broadcast to the app's registered receivers; idle() lets it
        // run, and nextStartedActivity stays null when BootReceiver returns early.
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(shadowOf(app).nextStartedActivity)
        prefs.playOnBoot = true
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        shadowOf(Looper.getMainLooper()).idle()
        val started = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, started.component!!.className)
        assertTrue(started.getBooleanExtra(MainActivity.EXTRA_BOOT, false))
        assertTrue(started.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }
}
