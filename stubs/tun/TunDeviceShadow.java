/*
 * Stand-in for the TUN device under Robolectric, which has no VpnService.Builder of its own: a
 * shadow, listed in robolectric.properties, that records what the app configured and, once the
 * VPN is prepared, establishes a real descriptor (on /dev/null) in place of the device.
 */
package tun;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;

@Implements(VpnService.Builder.class)
public class TunDeviceShadow {
    /** The last builder that was established: what the device received. */
    public static TunDeviceShadow established;

    public String session;
    public int mtu;
    public final List<String> addresses = new ArrayList<>();
    public final List<String> routes = new ArrayList<>();
    public final List<String> dnsServers = new ArrayList<>();
    public final List<String> disallowedApplications = new ArrayList<>();
    public ParcelFileDescriptor descriptor;

    @RealObject private VpnService.Builder builder;

    @Resetter
    public static void reset() {
        established = null;
    }

    @Implementation
    protected VpnService.Builder setSession(String session) {
        this.session = session;
        return builder;
    }

    @Implementation
    protected VpnService.Builder setMtu(int mtu) {
        this.mtu = mtu;
        return builder;
    }

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        addresses.add(address + "/" + prefixLength);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        routes.add(address + "/" + prefixLength);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        dnsServers.add(address);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addDisallowedApplication(String packageName) {
        disallowedApplications.add(packageName);
        return builder;
    }

    /** Like the device's: null while the VPN is not prepared. */
    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        if (VpnService.prepare(RuntimeEnvironment.getApplication()) != null) {
            return null;
        }
        descriptor = ParcelFileDescriptor.open(new File("/dev/null"), ParcelFileDescriptor.MODE_READ_WRITE);
        established = this;
        return descriptor;
    }

    @Override
    public String toString() {
        return "session=" + session + " mtu=" + mtu + " addresses=" + addresses + " routes=" + routes
                + " dns=" + dnsServers + " excluded=" + disallowedApplications;
    }
}
