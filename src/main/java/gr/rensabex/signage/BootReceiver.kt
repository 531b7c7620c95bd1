/*
 * Opens MainActivity with EXTRA_BOOT set when a broadcast arrives, unless the stored playOnBoot
 * setting is off.
 */
package gr.rensabex.signage

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Εκκίνηση μετά από restart της συσκευής, όταν είναι ενεργό το playOnBoot. */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (!Prefs(context).playOnBoot) return
        // A receiver's context is not an activity, so the start needs NEW_TASK.
        context.startActivity(Intent(context, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            .putExtra(MainActivity.EXTRA_BOOT, true))
    }
}
