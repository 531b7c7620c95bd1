/*
 * At startup, holds a Wi-Fi multicast lock, ignoring any failure, then calls Engine.start with
 * this application.
 */
package gr.rensabex.signage

import android.app.Application
import android.net.wifi.WifiManager

class App : Application() {
    private var mcast: WifiManager.MulticastLock? = null

    override fun onCreate() {
        super.onCreate()
        try {
            val wm = applicationContext.getSystemService(WIFI_SERVICE) as WifiManager
            val lock = wm.createMulticastLock("itnow-signage")
            // Without reference counting, a single release frees the lock.
            lock.setReferenceCounted(false)
            lock.acquire()
            mcast = lock
        } catch (_: Throwable) {}
        Engine.start(this)
    }
}
