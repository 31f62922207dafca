// Stands in for android.net.Network's per-network lookup and connections, which Robolectric runs
// through libcore methods the JVM lacks: getAllByName resolves on the JVM (the run's hosts file),
// the socket factory gives plain sockets, and openConnection opens the URL as the device's own
// network would, straight to the stand-in server (stubs/host), the only outside this machine has,
// never through the engine stand-in's tunnel relay. online() gives the device a Wi-Fi network with
// internet. A Robolectric shadow, test scope, extending Robolectric's own for android.net.Network;
// registered for every test in robolectric.properties, since the sandbox keeps its Network objects
// from one test class to the next.
package stubs.net

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.URL
import java.net.URLConnection
import javax.net.SocketFactory
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import stubs.host.StandInHosts

@Implements(Network::class)
class NetworkStandIn : ShadowNetwork() {
    @Implementation
    fun getAllByName(host: String): Array<InetAddress> = InetAddress.getAllByName(host)

    @Implementation
    public override fun getSocketFactory(): SocketFactory = SocketFactory.getDefault()

    /** The stand-in server answers as every outside host, so the connection goes to it whatever the proxy. */
    @Implementation
    @Suppress("UNUSED_PARAMETER")
    fun openConnection(url: URL, proxy: Proxy): URLConnection {
        val outside = StandInHosts.running ?: throw IOException("no route to $url: the stand-in server is not running")
        return url.openConnection(Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", outside.port)))
    }

    companion object {
        /** The device is online: its active network is Wi-Fi with internet. */
        fun online(context: Context) {
            val cm = context.getSystemService(ConnectivityManager::class.java)
            shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
                shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            })
        }
    }
}
