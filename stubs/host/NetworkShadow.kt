// The host's part, not the app's: Robolectric's Network.openConnection calls the Android-only
// InetAddress.getAllByNameOnNet; this shadow answers Network.getAllByName with the JVM's
// resolver, so Engine's own HTTP code reaches the central. The rest is Robolectric's ShadowNetwork.
package gr.rensabex.signage

import android.net.Network
import java.net.InetAddress
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowNetwork

@Implements(Network::class)
class NetworkShadow : ShadowNetwork() {
    @Implementation
    fun getAllByName(host: String): Array<InetAddress> = InetAddress.getAllByName(host)
}
