/*
 * Drives NexusVpnService under Robolectric, with Libbox on the test class path and TunDeviceShadow
 * as the TUN builder, and checks what the service broadcasts and configures. Each test starts the
 * service with a start intent, reads the log lines broadcast to the app's package by level, and
 * inspects the builder the last establish recorded. Consent to the VPN is granted before each
 * test, and one test withdraws it so that opening the TUN fails. The failure, stop and destroy
 * paths share one set of teardown checks.
 */
package ltd.nexusvpn.mobile.vpn

import android.content.Intent
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.os.ParcelFileDescriptor
import java.io.File
import java.net.NetworkInterface
import ltd.nexusvpn.mobile.R
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowVpnService
import tun.TunDeviceShadow

@RunWith(RobolectricTestRunner::class)
class NexusVpnServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
    private lateinit var controller: ServiceController<NexusVpnService>

    /**
     * A null prepare result means the user has consented, so TunDeviceShadow.establish hands out a
     * descriptor; a test that needs refusal sets an Intent instead.
     */
    @Before
    fun consentToVpn() = ShadowVpnService.setPrepareResult(null)

    /**
     * Runs onCreate and then onStartCommand with flags 0 and start id 1; the controller is kept so
     * a test can later destroy the same service.
     */
    private fun start(config: String = CONFIG): NexusVpnService {
        controller = Robolectric.buildService(
            NexusVpnService::class.java,
            Intent(NexusVpnService.ACTION_START).putExtra(NexusVpnService.EXTRA_CONFIG, config)
        ).create().startCommand(0, 1)
        return controller.get()
    }

    /**
     * Broadcasts recorded on the application accumulate over a test, so each call sees every log
     * line so far, in order, filtered to one level.
     */
    private fun lines(level: String) = shadowOf(app).broadcastIntents
        .filter { it.action == NexusVpnService.ACTION_LOG && it.`package` == app.packageName }
        .filter { it.getStringExtra(NexusVpnService.EXTRA_LEVEL) == level }
        .map { it.getStringExtra(NexusVpnService.EXTRA_MESSAGE)!! }

    private fun tun() = TunDeviceShadow.established!!

    /**
     * tunDescriptor is null when no TUN was opened; otherwise reading fd of a closed
     * ParcelFileDescriptor throws, which isFailure detects. The last core line must be the
     * "closed" that Libbox.Service.close writes after releasing everything.
     */
    private fun assertTornDown(service: NexusVpnService, tunDescriptor: ParcelFileDescriptor?) {
        assertTrue(shadowOf(connectivity).networkCallbacks.isEmpty())
        assertEquals("closed", lines("core").last())
        assertTrue(tunDescriptor == null || runCatching { tunDescriptor.fd }.isFailure)
        assertTrue(shadowOf(service).isForegroundStopped)
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun connectGoesForegroundSetsUpTheCoreAndBroadcastsConnected() {
        val service = start()
        assertEquals(R.drawable.ic_vpn_notification, shadowOf(service).lastForegroundNotification.smallIcon.resId)
        val workingDir = File(app.filesDir, "singbox")
        assertTrue(workingDir.isDirectory)
        // The first core line comes from Libbox.Service.start, so it shows the working path the
        // service passed to Libbox.setup.
        assertEquals("started in ${workingDir.absolutePath}", lines("core").first())
        assertEquals(listOf("VPN connected: the tunnel is up"), lines("info"))
    }

    @Test
    fun openTunConfiguresTheDeviceFromTheCoreOptions() {
        start()
        assertEquals("Nexus VPN", tun().session)
        assertEquals(listOf(app.packageName), tun().disallowedApplications)
        assertEquals(1400, tun().mtu)
        assertEquals(listOf("10.8.0.1/24"), tun().addresses)
        assertEquals(listOf("10.0.0.0/8", "0.0.0.0/0"), tun().routes)
        assertEquals(listOf("10.8.0.2"), tun().dnsServers)
    }

    @Test
    fun openTunFallsBackToDefaultsWhenTheCoreGivesNoAddressDnsOrMtu() {
        start("""{"inbounds": [{"type": "tun", "mtu": 0}]}""")
        assertEquals(0, tun().mtu)
        assertEquals(listOf("172.19.0.1/28"), tun().addresses)
        assertEquals(listOf("0.0.0.0/0"), tun().routes)
        assertEquals(listOf("172.19.0.2"), tun().dnsServers)
    }

    @Test
    fun outboundSocketsAreProtectedAndTheCoreIsToldTrue() {
        start()
        val protect = lines("debug").single()
        // Protect reports false under Robolectric, yet the core was answered true. Had it been
        // answered false, Libbox.Service.start would throw "not protected" and no connected line
        // would follow, which the info count of 1 rules out.
        val fd = Regex("""Socket protect\((\d+)\) -> false""").matchEntire(protect)!!.groupValues[1].toInt()
        assertTrue(fd > 0)
        assertEquals(1, lines("info").size)
    }

    @Test
    fun coreLogIsBroadcastAtLevelCore() {
        start()
        assertTrue("outbound proxy: 127.0.0.1:1080" in lines("core"))
    }

    @Test
    fun defaultNetworkIsFollowedUntilStop() {
        val network = connectivity.activeNetwork!!
        // Naming the active network's interface lo lets the reported index be checked against
        // NetworkInterface.
        shadowOf(connectivity).setLinkProperties(network, LinkProperties().apply { interfaceName = "lo" })
        val service = start()
        val loopback = "default interface: lo (index ${NetworkInterface.getByName("lo").index})"
        assertEquals(listOf(loopback), lines("core").filter { it.startsWith("default interface") })

        val callback = shadowOf(connectivity).networkCallbacks.single()
        // A repeated onAvailable reports the same interface again, giving a second loopback line,
        // plus one info line about the change. onLost then gives one warning and an empty
        // interface, which is logged as none with index 0.
        callback.onAvailable(network)
        assertEquals(2, lines("core").count { it == loopback })
        assertEquals(1, lines("info").count { it.startsWith("检测到物理网络变更") })
        callback.onLost(network)
        assertEquals(1, lines("warn").size)
        assertEquals("default interface: none (index 0)", lines("core").last())

        service.onStartCommand(Intent(NexusVpnService.ACTION_STOP), 0, 2)
        assertTrue(shadowOf(connectivity).networkCallbacks.isEmpty())
    }

    @Test
    fun unknownDefaultInterfaceIsEmptyAndZero() {
        start()
        // With no link properties set, the interface name is empty and the index is 0, which
        // Libbox.Service logs as none.
        assertTrue("default interface: none (index 0)" in lines("core"))
    }

    @Test
    fun wifiStateComesFromTheCoreFactory() {
        start()
        // The SSID and BSSID are empty strings, not a null state; a null state would log "wifi:
        // none".
        assertTrue("wifi: ssid= bssid=" in lines("core"))
    }

    @Test
    fun coreQuestionsGetTheBridgeAnswers() {
        start()
        assertTrue("platform: interfaceGetter=false procFS=false networkExtension=false" in lines("core"))
    }

    @Test
    fun rejectedConfigReportsTheCoreOwnMessageAndStops() {
        // The expected text comes from the same JSONObject parser that Libbox.newService uses, so
        // the test does not depend on the parser's wording.
        val parserMessage = runCatching { JSONObject("{") }.exceptionOrNull()!!.message
        val service = start("{")
        assertEquals(listOf(parserMessage), lines("error"))
        assertTrue(lines("info").isEmpty())
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun tunThatCannotOpenTearsEverythingDownAndStops() {
        // A non-null prepare result means no consent. Establish returns null, openTun reports a
        // negative descriptor and Libbox.Service.start throws, so teardown runs with no TUN to
        // close.
        ShadowVpnService.setPrepareResult(Intent())
        val service = start()
        assertEquals(listOf("open tun: the platform gave no descriptor"), lines("error"))
        assertTrue(lines("info").isEmpty())
        assertTornDown(service, null)
    }

    @Test
    fun stopIntentAndDestroyTearEverythingDown() {
        val stopped = start()
        stopped.onStartCommand(Intent(NexusVpnService.ACTION_STOP), 0, 2)
        assertTornDown(stopped, tun().descriptor)

        // A second start establishes a new builder, so tun() now refers to this service's TUN. The
        // broadcast log still holds the first run's lines, which is why only the last core line is
        // checked.
        val destroyed = start()
        controller.destroy()
        assertTornDown(destroyed, tun().descriptor)
    }

    private companion object {
        val CONFIG = """{
            "inbounds": [{"type": "tun", "mtu": 1400, "address": ["10.8.0.1/24"], "route_address": ["10.0.0.0/8"]}],
            "outbounds": [{"type": "socks", "tag": "proxy", "server": "127.0.0.1", "server_port": 1080}]
        }"""
    }
}
