/*
 * Plain JUnit checks of Playlist's static rules, run without Robolectric and pinned to a fixed
 * weekday index and date string so nothing depends on the clock. They cover which campaigns count
 * as active, how active campaigns become the ordered item list, how cache file names are formed,
 * and what playlist answer is given when the licence is missing, refused or out of date.
 */
package gr.rensabex.signage

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class PlaylistTest {
    private val today = "2026-12-15"
    private val tuesday = 1

    /**
     * Builds a campaign from key-value pairs; no pairs gives an empty object.
     */
    private fun active(vararg kv: Pair<String, Any>) =
        Playlist.isActive(JSONObject().apply { kv.forEach { put(it.first, it.second) } }, tuesday, today)

    @Test fun isActiveFollowsEnabledDaysAndDates() {
        // An empty object is active: a missing enabled, days, from or to sets no limit.
        assertTrue(active())
        assertFalse(active("enabled" to false))
        // An empty days array matches no day at all.
        assertFalse(active("days" to JSONArray()))
        assertTrue(active("days" to JSONArray(listOf(0, 1))))
        assertFalse(active("days" to JSONArray(listOf(0, 2))))
        // from and to both include the day they name.
        assertTrue(active("from" to today, "to" to today))
        assertFalse(active("from" to "2026-12-16"))
        assertFalse(active("to" to "2026-12-14"))
        // Values that are not full year-month-day dates exclude nothing: 2027-01 lies after today
        // and 2026-1-1 before it, yet the campaign stays active.
        assertTrue(active("from" to "2027-01", "to" to "2026-1-1"))
    }

    private fun campaign(group: String, vararg files: Pair<String, Double>) = JSONObject()
        .put("group", group)
        .put("files", JSONArray(files.map {
            JSONObject().put("name", it.first).put("url", "/cache/${it.first}").put("type", "image").put("duration", it.second)
        }))

    @Test fun buildItemsPlaysTheWeekGroupFirstAndOnlyKnownGroups() {
        val campaigns = JSONArray()
            .put(campaign("Προσφορές Ημέρας", "day.png" to 0.0))
            .put(campaign("Αρχείο", "archive.png" to 5.0))
            .put(campaign("Προσφορές Εβδομάδας", "week.png" to 7.5, "week2.png" to -1.0))
            .put(campaign("Προσφορές Εβδομάδας", "off.png" to 5.0).put("enabled", false))
        val items = Playlist.buildItems(campaigns, tuesday, today)
        // The disabled week campaign and the unknown group Αρχείο are dropped, and week-group
        // items come before day-group items although the day campaign is listed first.
        assertEquals(listOf("week.png", "week2.png", "day.png"), (0 until items.length()).map { items.getJSONObject(it).getString("name") })
        assertEquals(7.5, items.getJSONObject(0).getDouble("duration"), 0.0)
        assertEquals("/cache/week.png", items.getJSONObject(0).getString("url"))
        // Durations 0.0 and -1.0 are left out of the item, while 7.5 is copied.
        assertFalse(items.getJSONObject(1).has("duration"))
        assertFalse(items.getJSONObject(2).has("duration"))
    }

    @Test fun cacheNameIsTwentyHexDigitsAndTheLowercasedExtension() {
        // Twenty hex digits followed by the lowercased extension: Clip.MP4 ends in .mp4, and
        // README, with no dot, gets no extension, so the name is exactly 20 characters.
        assertEquals("b547c2f264e210c2d10a.mp4", Playlist.cacheName("k", "Clip.MP4", 10, 20))
        assertEquals(20, Playlist.cacheName("k", "README", 10, 20).length)
    }

    @Test fun responseRefusesWithoutAValidLicence() {
        fun message(saved: JSONObject?): String {
            // Every refusal gives an empty item list; only the message differs.
            val r = Playlist.response(saved, tuesday, today, "Αναμονή")
            assertEquals(0, r.getJSONArray("items").length())
            return r.getString("message")
        }
        fun saved(license: JSONObject) = JSONObject().put("license", license)
            .put("campaigns", JSONArray().put(campaign("Προσφορές Ημέρας", "day.png" to 0.0)))
        // No saved data, or a licence without a valid field, gives the caller's waiting text.
        assertEquals("Αναμονή", message(null))
        assertEquals("Αναμονή", message(saved(JSONObject())))
        assertEquals("Η άδεια δεν είναι ενεργή.", message(saved(JSONObject().put("valid", false))))
        // A licence's own message replaces the default refusal text.
        assertEquals("Έληξε", message(saved(JSONObject().put("valid", false).put("message", "Έληξε"))))
        // valid_until one day before today counts as expired even though valid is true.
        assertEquals("Η οθόνη δεν έχει συνδεθεί με τον κεντρικό υπολογιστή για πολύ καιρό.",
            message(saved(JSONObject().put("valid", true).put("valid_until", "2026-12-14"))))

        // items and message in settings do not override the computed ones; image_seconds passes
        // through, transition_ms defaults to 1200, and clock_offset is copied from the saved data.
        val settings = JSONObject().put("image_seconds", 3).put("items", "x").put("message", "y")
        val r = Playlist.response(saved(JSONObject()).put("settings", settings).put("clock_offset", 42L), tuesday, today, "Αναμονή")
        assertEquals(3, r.getInt("image_seconds"))
        assertEquals(1200, r.getInt("transition_ms"))
        assertEquals(42L, r.getLong("clock_offset"))
        assertEquals("Αναμονή", r.getString("message"))
        assertEquals(0, r.getJSONArray("items").length())
    }
}
