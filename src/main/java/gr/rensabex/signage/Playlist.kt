/*
 * Turns the saved state into the player's response: default settings, overridden by saved
 * settings, then a license check that decides between a message and a playlist. When there is no
 * message, buildItems walks the groups in order and, within each group, the campaigns in array
 * order, keeping those that isActive accepts for the given weekday and date. Each kept campaign's
 * files become playlist items. cacheName derives a stable local file name from a key, file name,
 * size and modification time.
 */
package gr.rensabex.signage

import java.security.MessageDigest

import org.json.JSONArray
import org.json.JSONObject

/** Υπολογισμός playlist wall-clock από τα campaigns του συστήματος. */
object Playlist {
    /**
     * The list order sets the playlist order, and campaigns in any group not listed here never
     * play.
     */
    val GROUPS = listOf("Προσφορές Εβδομάδας", "Προσφορές Ημέρας")

    fun isActive(c: JSONObject, weekday: Int, today: String): Boolean {
        if (!c.optBoolean("enabled", true)) return false
        val days = c.optJSONArray("days")
        if (days != null) {
            // An empty days array means the campaign never runs, unlike a missing array, which
            // means every day.
            if (days.length() == 0) return false
            var okDay = false
            for (i in 0 until days.length()) if (days.optInt(i) == weekday) { okDay = true; break }
            if (!okDay) return false
        } // χωρίς days = κάθε μέρα
        val f = c.optString("from", ""); val t = c.optString("to", "")
        // Dates are compared as strings, which only orders correctly for zero-padded
        // year-month-day text, and both bounds are inclusive; a value not 10 characters long
        // disables that bound.
        if (f.length == 10 && today < f) return false
        if (t.length == 10 && today > t) return false
        return true
    }

    /** Επιστρέφει items (wall-clock playlist στη σειρά των λίστων του συστήματος). */
    fun buildItems(campaigns: JSONArray, weekday: Int, today: String): JSONArray {
        val out = JSONArray()
        for (g in GROUPS) {
            for (i in 0 until campaigns.length()) {
                val c = campaigns.getJSONObject(i)
                if (c.optString("group") != g || !isActive(c, weekday, today)) continue
                val files = c.optJSONArray("files") ?: continue
                for (j in 0 until files.length()) {
                    val f = files.getJSONObject(j)
                    val item = JSONObject()
                        .put("url", f.optString("url"))
                        .put("type", f.optString("type"))
                        .put("name", f.optString("name"))
                    // A missing or non-positive duration is left out of the item.
                    if (f.optDouble("duration", 0.0) > 0) item.put("duration", f.getDouble("duration"))
                    out.put(item)
                }
            }
        }
        return out
    }

    /** sha1('key/name|size|mtime')[:20] + ext. */
    fun cacheName(key: String, name: String, size: Long, mtime: Long): String {
        val md = MessageDigest.getInstance("SHA-1")
        val raw = "$key/$name|$size|$mtime".toByteArray(Charsets.UTF_8)
        // 20 hex characters are the first 10 bytes of the digest.
        val digest = md.digest(raw).joinToString("") { "%02x".format(it) }.take(20)
        // The extension keeps its dot and is lowercased, so "Promo.MP4" ends in ".mp4"; a name
        // without a dot gets no extension.
        val ext = name.lastIndexOf('.').let { if (it >= 0) name.substring(it).lowercase() else "" }
        return digest + ext
    }

    /** Δημιουργεί την απάντηση για το player. */
    fun response(saved: JSONObject?, weekday: Int, today: String, waitingMsg: String): JSONObject {
        // Saved settings are copied over these defaults key by key, but items and message are put
        // last, so settings cannot override them.
        val resp = JSONObject()
            .put("image_seconds", 8)
            .put("transition", "random")
            .put("transition_ms", 1200)
            .put("video_sound", false)
            .put("order", "sequence")
            .put("date", today)
            .put("clock_offset", saved?.optLong("clock_offset", 0L) ?: 0L)
        // settings από saved (merge πάνω στις προεπιλογές)
        saved?.optJSONObject("settings")?.let { s ->
            val keys = s.keys(); while (keys.hasNext()) { val k = keys.next(); resp.put(k, s.get(k)) }
        }
        val lic = saved?.optJSONObject("license")
        var message = ""
        // Missing saved state or an empty license shows the waiting message instead of any items.
        if (saved == null || lic == null || lic.length() == 0) {
            message = waitingMsg
        } else {
            if (!lic.optBoolean("valid")) {
                message = lic.optString("message", "Η άδεια δεν είναι ενεργή.")
            } else {
                val until = lic.optString("valid_until")
                // Past the valid_until date, playback stops even when the license is valid.
                if (until.length == 10 && today > until)
                    message = "Η οθόνη δεν έχει συνδεθεί με τον κεντρικό υπολογιστή για πολύ καιρό."
            }
        }
        val items = if (message.isEmpty()) {
            // Here saved is non-null, because an empty message is only possible when saved has a
            // license.
            buildItems(saved!!.optJSONArray("campaigns") ?: JSONArray(), weekday, today)
        } else JSONArray()
        return resp.put("items", items).put("message", message)
    }
}
