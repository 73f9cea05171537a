/*
 * Holds an IPv4 address with a prefix length, taken directly or derived from a dotted netmask; it
 * converts dotted strings to 32-bit values, can clear the host bits to leave the network address,
 * and prints as "a.b.c.d/n".
 */
package huu.phong.streamvpn.vpn;

import java.util.Locale;

public class IPAddress {
    public int length;
    public String mAddress;

    public IPAddress(String address, int length) {
        this.length = length;
        this.mAddress = address;
    }

    public IPAddress(String ip, String netMask) {
        this.mAddress = ip;
        // Count trailing zero bits of the mask; a non-contiguous mask falls back to /32
        long mask = getInt(netMask) + 4294967296L;
        int i = 0;
        while ((1 & mask) == 0) {
            i++;
            mask >>= 1;
        }
        if (mask != (8589934591L >> i)) {
            this.length = 32;
        } else {
            this.length = 32 - i;
        }
    }

    public static long getInt(String str) {
        String[] split = str.split("\\.");
        // Expects four dot-separated decimal parts. The first is parsed as a long so that shifting
        // values of 128 or more by 24 stays positive.
        return (Long.parseLong(split[0]) << 24) + (Integer.parseInt(split[1]) << 16) + (Integer.parseInt(split[2]) << 8) + Integer.parseInt(split[3]);
    }

    public long getInt() {
        return getInt(this.mAddress);
    }

    public boolean normalise() {
        long longAddress = getInt(this.mAddress);
        long network = (4294967295L << (32 - this.length)) & longAddress;
        if (network != longAddress) {
            this.mAddress = String.format(Locale.ENGLISH, "%d.%d.%d.%d",
                    new Object[]{Long.valueOf((network & ~0xffffffL) >> 24), Long.valueOf((network & 16711680) >> 16), Long.valueOf((network & 65280) >> 8), Long.valueOf(network & 255)});
            return true;
        }
        return false;
    }

    @Override
    public String toString() {
        return String.format(Locale.ENGLISH, "%s/%d", new Object[]{this.mAddress, Integer.valueOf(this.length)});
    }
}
