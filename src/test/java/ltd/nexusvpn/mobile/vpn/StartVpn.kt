package ltd.nexusvpn.mobile.vpn

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.os.Looper
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService
import tun.TunDeviceShadow

/**
 * The app's start in Robolectric, its Android host, outside the default test run:
 * `mvn test -Dtest=StartVpn -Dconfig=FILE`. Starts NexusVpnService with the config, prints each
 * line it broadcasts and what the TUN device received, then stops it and prints the teardown.
 */
@RunWith(RobolectricTestRunner::class)
class StartVpn {
    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        app.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                println("[${intent.getStringExtra(NexusVpnService.EXTRA_LEVEL)}] ${intent.getStringExtra(NexusVpnService.EXTRA_MESSAGE)}")
            }
        }, IntentFilter(NexusVpnService.ACTION_LOG), Context.RECEIVER_NOT_EXPORTED)
        // The user has consented to the VPN, and the default network is the loopback interface.
        ShadowVpnService.setPrepareResult(null)
        val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
        shadowOf(connectivity).setLinkProperties(connectivity.activeNetwork, LinkProperties().apply { interfaceName = "lo" })

        val config = File(System.getProperty("config", "stubs/example-config.json")).readText()
        val service = Robolectric.buildService(
            NexusVpnService::class.java,
            Intent(NexusVpnService.ACTION_START).putExtra(NexusVpnService.EXTRA_CONFIG, config)
        ).create().startCommand(0, 1).get()
        shadowOf(Looper.getMainLooper()).idle()
        println("TUN device: ${TunDeviceShadow.established ?: "not established"}")

        service.onStartCommand(Intent(NexusVpnService.ACTION_STOP), 0, 2)
        shadowOf(Looper.getMainLooper()).idle()
        val tunClosed = TunDeviceShadow.established?.descriptor?.let { runCatching { it.fd }.isFailure }
        println("teardown: network callbacks=${shadowOf(connectivity).networkCallbacks.size} TUN closed=$tunClosed" +
            " foreground=${!shadowOf(service).isForegroundStopped} stopped=${shadowOf(service).isStoppedBySelf}")
    }
}
