/*
 * Stores screen settings in a private preferences file, with a default for each key when it is
 * absent. Setters write with apply, which does not wait for the disk.
 */
package gr.rensabex.signage

import android.content.Context
import android.content.SharedPreferences
import android.os.Build

/** Ρυθμίσεις (SharedPreferences). */
class Prefs(context: Context) {
    private val p = context.getSharedPreferences("signage", Context.MODE_PRIVATE)

    /**
     * A blank stored name falls back to the device-model name. The setter trims the value and caps
     * it at 60 characters.
     */
    var screenName: String
        get() = p.getString("screen_name", null)?.takeIf { it.isNotBlank() } ?: defaultName()
        set(v) { p.edit().putString("screen_name", v.trim().take(60)).apply() }

    /** IP/host του κεντρικού (π.χ. 192.168.10.10 ή central.example). */
    var centralHost: String
        get() = p.getString("central_host", "") ?: ""
        set(v) { p.edit().putString("central_host", v.trim()).apply() }

    /** Αυτόματη εκκίνηση του player μετά από restart. */
    var playOnBoot: Boolean
        get() = p.getBoolean("play_on_boot", true)
        set(v) { p.edit().putBoolean("play_on_boot", v).apply() }

    var orientation: String
        get() = p.getString("orientation", "auto") ?: "auto"
        set(v) { p.edit().putString("orientation", v).apply() }

    var configured: Boolean
        get() = p.getBoolean("configured", false)
        set(v) { p.edit().putBoolean("configured", v).apply() }

    private fun defaultName(): String {
        val m = Build.MODEL?.trim().orEmpty()
        // A model of " X1 " gives "Android X1"; the result is also capped at 60 characters.
        return if (m.isNotEmpty()) "Android $m".take(60) else "Οθόνη Android"
    }
}
