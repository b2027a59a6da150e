/*
 * Stand-in for the sing-box core (io.nekohasekai.libbox), which no registry here serves. It has
 * only the members SingboxBridge reaches by reflection, and proxies no traffic: it reads the
 * config, asks the platform what a core asks, opens the TUN it describes and protects a
 * descriptor for each outbound with a server. Test class path only.
 */
package io.nekohasekai.libbox;

import android.os.ParcelFileDescriptor;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Libbox {
    static String workingPath;

    private Libbox() {}

    /**
     * This stub keeps only the working path, for its start log line, and ignores the base and temp
     * paths and the TV flag; the real libbox setup records these paths for the core's files.
     */
    public static void setup(String basePath, String workingPath, String tempPath, boolean isTV) {
        Libbox.workingPath = workingPath;
    }

    /** Parses the config: a malformed one fails with the parser's own message. */
    public static Service newService(String config, PlatformInterface platform) throws JSONException {
        return new Service(new JSONObject(config), platform);
    }

    public static WIFIState newWIFIState(String ssid, String bssid) {
        return new WIFIState(ssid, bssid);
    }

    public static final class WIFIState {
        final String ssid;
        final String bssid;

        WIFIState(String ssid, String bssid) {
            this.ssid = ssid;
            this.bssid = bssid;
        }
    }

    public static final class Service implements PlatformInterface.DefaultInterfaceListener {
        private final JSONObject config;
        private final PlatformInterface platform;
        private final List<ParcelFileDescriptor> opened = new ArrayList<>();
        private boolean monitoring;

        Service(JSONObject config, PlatformInterface platform) {
            this.config = config;
            this.platform = platform;
        }

        public void start() throws Exception {
            platform.writeLog("started in " + workingPath);
            platform.writeLog("platform: interfaceGetter=" + platform.usePlatformInterfaceGetter()
                    + " procFS=" + platform.useProcFS()
                    + " networkExtension=" + platform.underNetworkExtension());
            if (platform.usePlatformDefaultInterfaceMonitor()) {
                monitoring = true;
                platform.startDefaultInterfaceMonitor(this);
            }
            WIFIState wifi = platform.readWIFIState();
            platform.writeLog(wifi == null ? "wifi: none" : "wifi: ssid=" + wifi.ssid + " bssid=" + wifi.bssid);
            JSONArray inbounds = config.optJSONArray("inbounds");
            for (int i = 0; inbounds != null && i < inbounds.length(); i++) {
                JSONObject inbound = inbounds.getJSONObject(i);
                if ("tun".equals(inbound.optString("type"))
                        && platform.openTun(new TunOptions(inbound)) < 0) {
                    throw new IOException("open tun: the platform gave no descriptor");
                }
            }
            JSONArray outbounds = config.optJSONArray("outbounds");
            for (int i = 0; outbounds != null && i < outbounds.length(); i++) {
                JSONObject outbound = outbounds.getJSONObject(i);
                if (outbound.has("server") && platform.usePlatformAutoDetectInterfaceControl()) {
                    ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();
                    opened.add(pipe[0]);
                    opened.add(pipe[1]);
                    platform.writeLog("outbound " + outbound.optString("tag") + ": "
                            + outbound.getString("server") + ":" + outbound.optInt("server_port"));
                    if (!platform.autoDetectInterfaceControl(pipe[0].getFd())) {
                        throw new IOException("outbound " + outbound.optString("tag") + ": not protected");
                    }
                }
            }
        }

        public void close() throws IOException {
            if (monitoring) {
                monitoring = false;
                platform.closeDefaultInterfaceMonitor(this);
            }
            for (ParcelFileDescriptor descriptor : opened) {
                descriptor.close();
            }
            opened.clear();
            platform.clearDNSCache();
            platform.writeLog("closed");
        }

        @Override
        public void updateDefaultInterface(String name, int index) {
            // Here a new default interface is only logged, whereas the real core uses it to route
            // its outbound traffic.
            platform.writeLog("default interface: " + (name.isEmpty() ? "none" : name) + " (index " + index + ")");
        }
    }
}
