/*
 * Stand-in for the sing-box core's TUN options, read from the config's tun inbound: "mtu",
 * the IPv4 entries of "address" and "route_address", and the DNS server, which is the address
 * after the first IPv4 address of the tun.
 */
package io.nekohasekai.libbox;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;

public final class TunOptions {
    private final JSONObject inbound;

    TunOptions(JSONObject inbound) {
        this.inbound = inbound;
    }

    public int getMTU() {
        return inbound.optInt("mtu");
    }

    public Prefixes getInet4Address() {
        return new Prefixes(inbound.optJSONArray("address"));
    }

    public Prefixes getInet4RouteAddress() {
        return new Prefixes(inbound.optJSONArray("route_address"));
    }

    public String getDNSServerAddress() throws UnknownHostException {
        Prefixes addresses = getInet4Address();
        // With no IPv4 address this stub returns an empty string, whereas the real libbox fails
        // here, needing an IPv4 address for DNS.
        if (!addresses.hasNext()) {
            return "";
        }
        byte[] first = InetAddress.getByName(addresses.next().address()).getAddress();
        int next = ByteBuffer.wrap(first).getInt() + 1;
        return InetAddress.getByAddress(ByteBuffer.allocate(4).putInt(next).array()).getHostAddress();
    }

    public static final class Prefixes {
        private final Iterator<Prefix> iterator;

        Prefixes(JSONArray entries) {
            List<Prefix> prefixes = new ArrayList<>();
            for (int i = 0; entries != null && i < entries.length(); i++) {
                String[] parts = entries.optString(i).split("/");
                if (parts.length == 2 && parts[0].contains(".")) {
                    prefixes.add(new Prefix(parts[0], Integer.parseInt(parts[1])));
                }
            }
            iterator = prefixes.iterator();
        }

        public boolean hasNext() {
            return iterator.hasNext();
        }

        public Prefix next() {
            return iterator.next();
        }
    }

    public static final class Prefix {
        private final String address;
        private final int prefix;

        Prefix(String address, int prefix) {
            this.address = address;
            this.prefix = prefix;
        }

        public String address() {
            return address;
        }

        public int prefix() {
            return prefix;
        }
    }
}
