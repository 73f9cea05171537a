package huu.phong.streamvpn.vpn;

import java.math.BigInteger;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Locale;

/**
 * One IPv4 or IPv6 network (address and prefix length) that a route set includes or excludes.
 * Host bits of the given address are cleared.
 */
public class NetworkAddress {

    public final BigInteger netAddress;
    public final int networkMask;
    public final boolean included;
    public final boolean isV4;

    public NetworkAddress(IPAddress ip, boolean included) {
        this(BigInteger.valueOf(ip.getInt()), ip.length, included, true);
    }

    public NetworkAddress(Inet6Address ip, int prefix, boolean included) {
        this(new BigInteger(1, ip.getAddress()), prefix, included, false);
    }

    public NetworkAddress(BigInteger address, int prefix, boolean included, boolean isV4) {
        this.networkMask = prefix;
        this.included = included;
        this.isV4 = isV4;
        int hostBits = getBits() - prefix;
        this.netAddress = address.shiftRight(hostBits).shiftLeft(hostBits);
    }

    public int getBits() {
        return isV4 ? 32 : 128;
    }

    /**
     * True when net is this network or lies inside it (same family only).
     */
    public boolean containsNet(NetworkAddress net) {
        if (isV4 != net.isV4 || net.networkMask < networkMask) {
            return false;
        }
        int hostBits = getBits() - networkMask;
        return net.netAddress.shiftRight(hostBits).equals(netAddress.shiftRight(hostBits));
    }

    public boolean sameNet(NetworkAddress net) {
        return isV4 == net.isV4 && networkMask == net.networkMask && netAddress.equals(net.netAddress);
    }

    /**
     * The two halves of this network, one prefix bit longer, with the given flag.
     */
    public NetworkAddress[] split(boolean included) {
        BigInteger high = netAddress.setBit(getBits() - networkMask - 1);
        return new NetworkAddress[]{
                new NetworkAddress(netAddress, networkMask + 1, included, isV4),
                new NetworkAddress(high, networkMask + 1, included, isV4)};
    }

    public String getIPv4Address() {
        long value = netAddress.longValue();
        return String.format(Locale.ENGLISH, "%d.%d.%d.%d", value >> 24, (value >> 16) & 255,
                (value >> 8) & 255, value & 255);
    }

    public String getIPv6Address() {
        return toInetAddress(16).getHostAddress();
    }

    private InetAddress toInetAddress(int length) {
        byte[] raw = netAddress.toByteArray();
        byte[] bytes = new byte[length];
        // toByteArray may add a leading sign byte or drop leading zero bytes.
        for (int i = 1; i <= length && i <= raw.length; i++) {
            bytes[length - i] = raw[raw.length - i];
        }
        try {
            return InetAddress.getByAddress(bytes);
        } catch (UnknownHostException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public String toString() {
        return (isV4 ? getIPv4Address() : getIPv6Address()) + "/" + networkMask;
    }
}
