// Stands in for the VPN tun interface, which Robolectric lacks (ShadowVpnService has no
// Builder.establish, and the Builder parses addresses with a platform-only InetAddress method):
// the Builder takes the tun's addresses, routes and DNS server as given, excludes an app only when the
// app's PackageManager knows it (NameNotFoundException otherwise, as on a phone), and establish hands
// out the descriptor of a plain temporary file in place of the tun device, so the service gets a real
// descriptor to duplicate and give the engine. A Robolectric shadow, test scope; register it with
// @Config(shadows = [TunStandIn::class]).
package stubs.tun

import android.content.pm.PackageManager
import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.io.File
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

@Implements(VpnService.Builder::class)
class TunStandIn {
    @RealObject
    private lateinit var builder: VpnService.Builder
    private val disallowed = mutableSetOf<String>()

    @Implementation
    fun addAddress(address: String, prefixLength: Int): VpnService.Builder = builder

    @Implementation
    fun addRoute(address: String, prefixLength: Int): VpnService.Builder = builder

    @Implementation
    fun addDnsServer(address: String): VpnService.Builder = builder

    @Implementation
    @Throws(PackageManager.NameNotFoundException::class)
    fun addDisallowedApplication(packageName: String): VpnService.Builder {
        RuntimeEnvironment.getApplication().packageManager.getApplicationInfo(packageName, 0)
        disallowed += packageName
        return builder
    }

    @Implementation
    fun establish(): ParcelFileDescriptor = ParcelFileDescriptor.open(
        File.createTempFile("tun", null).apply { deleteOnExit() },
        ParcelFileDescriptor.MODE_READ_WRITE,
    ).also { excludedApps = disallowed.toSet() }

    companion object {
        /** The apps excluded from the tun established last. */
        @Volatile
        var excludedApps: Set<String> = emptySet()
    }
}
