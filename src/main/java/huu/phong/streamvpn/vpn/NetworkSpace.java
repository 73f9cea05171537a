package huu.phong.streamvpn.vpn;

import java.math.BigInteger;
import java.net.Inet6Address;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * A route set: networks added as included or excluded, resolved into the CIDR blocks to route.
 */
public class NetworkSpace {

    public final List<NetworkAddress> mNetworks = new ArrayList<>();

    public void addIP(IPAddress ip, boolean include) {
        add(new NetworkAddress(ip, include));
    }

    public void addIPv6(Inet6Address ip, int prefix, boolean include) {
        add(new NetworkAddress(ip, prefix, include));
    }

    private void add(NetworkAddress net) {
        // Adding a network again replaces it, so its last flag counts.
        Iterator<NetworkAddress> iterator = mNetworks.iterator();
        while (iterator.hasNext()) {
            if (iterator.next().sameNet(net)) {
                iterator.remove();
            }
        }
        mNetworks.add(net);
    }

    public void clear() {
        mNetworks.clear();
    }

    public Collection<NetworkAddress> getNetworks(boolean included) {
        List<NetworkAddress> networks = new ArrayList<>();
        for (NetworkAddress net : mNetworks) {
            if (net.included == included) {
                networks.add(net);
            }
        }
        return networks;
    }

    /**
     * The addresses to route as the fewest CIDR blocks, in address order. Like a route table, the
     * most specific network holding an address decides it: an address is routed when that network
     * is included, and addresses in no network are not routed. So 0.0.0.0/0 less 10.0.0.0/8 gives
     * 0.0.0.0/5, 8.0.0.0/7, 11.0.0.0/8, 12.0.0.0/6, 16.0.0.0/4, 32.0.0.0/3, 64.0.0.0/2 and
     * 128.0.0.0/1, and a /24 included inside 10.0.0.0/8 comes back as well.
     */
    public Collection<NetworkAddress> getPositiveIPList() {
        List<NetworkAddress> v4 = new ArrayList<>();
        List<NetworkAddress> v6 = new ArrayList<>();
        for (NetworkAddress net : mNetworks) {
            (net.isV4 ? v4 : v6).add(net);
        }
        List<NetworkAddress> result = new ArrayList<>();
        result.addAll(resolve(new NetworkAddress(BigInteger.ZERO, 0, false, true), v4));
        result.addAll(resolve(new NetworkAddress(BigInteger.ZERO, 0, false, false), v6));
        return result;
    }

    /**
     * Resolves block, whose flag comes from the closest enclosing network, against the networks
     * inside it. A block holding no more specific network is routed whole or not at all; otherwise
     * its halves are resolved, and two halves routed whole merge back into the block.
     */
    private List<NetworkAddress> resolve(NetworkAddress block, List<NetworkAddress> networks) {
        boolean included = block.included;
        List<NetworkAddress> inner = new ArrayList<>();
        for (NetworkAddress net : networks) {
            if (net.sameNet(block)) {
                included = net.included;
            } else if (block.containsNet(net)) {
                inner.add(net);
            }
        }
        List<NetworkAddress> result = new ArrayList<>();
        if (inner.isEmpty()) {
            if (included) {
                result.add(new NetworkAddress(block.netAddress, block.networkMask, true, block.isV4));
            }
            return result;
        }
        NetworkAddress[] halves = block.split(included);
        List<NetworkAddress> low = resolve(halves[0], inner);
        List<NetworkAddress> high = resolve(halves[1], inner);
        if (low.size() == 1 && low.get(0).sameNet(halves[0]) && high.size() == 1 && high.get(0).sameNet(halves[1])) {
            result.add(new NetworkAddress(block.netAddress, block.networkMask, true, block.isV4));
        } else {
            result.addAll(low);
            result.addAll(high);
        }
        return result;
    }
}
