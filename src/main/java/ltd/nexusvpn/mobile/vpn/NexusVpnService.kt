package ltd.nexusvpn.mobile.vpn

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.net.VpnService
import ltd.nexusvpn.mobile.R

/**
 * The VPN service: a start intent carries the sing-box config that SingboxBridge hands to the
 * core; a stop intent, or the service's destruction, tears the core and the TUN down. What happens
 * is broadcast to this app's package as log lines.
 */
class NexusVpnService : VpnService() {
    private var bridge: SingboxBridge? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == ACTION_STOP) {
            disconnect()
            return START_NOT_STICKY
        }
        startForeground(NOTIFICATION_ID, buildNotification())
        val config = intent?.getStringExtra(EXTRA_CONFIG).orEmpty()
        SingboxBridge(this).also { bridge = it }.start(
            config,
            onConnected = { broadcastLog("info", "VPN connected: the tunnel is up") },
            onError = { e ->
                broadcastLog("error", e.message ?: e.toString())
                disconnect()
            }
        )
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        disconnect()
        super.onDestroy()
    }

    private fun disconnect() {
        bridge?.stop()
        bridge = null
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    private fun buildNotification(): Notification {
        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Nexus VPN", NotificationManager.IMPORTANCE_LOW)
        )
        return Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_vpn_notification)
            .setContentTitle("Nexus VPN")
            .setContentText("VPN is running")
            .setOngoing(true)
            .build()
    }

    /** Sends one line of the app's log stream, limited to this app's package. */
    fun broadcastLog(level: String, message: String) {
        sendBroadcast(
            Intent(ACTION_LOG).setPackage(packageName)
                .putExtra(EXTRA_LEVEL, level)
                .putExtra(EXTRA_MESSAGE, message)
        )
    }

    companion object {
        const val ACTION_START = "ltd.nexusvpn.mobile.vpn.START"
        const val ACTION_STOP = "ltd.nexusvpn.mobile.vpn.STOP"
        const val ACTION_LOG = "ltd.nexusvpn.mobile.vpn.LOG"
        const val EXTRA_CONFIG = "config"
        const val EXTRA_LEVEL = "level"
        const val EXTRA_MESSAGE = "message"
        private const val CHANNEL_ID = "nexus_vpn"
        private const val NOTIFICATION_ID = 1
    }
}
