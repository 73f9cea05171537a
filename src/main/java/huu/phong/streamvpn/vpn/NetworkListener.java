/*
 * Receives per-packet byte counts for incoming and outgoing traffic.
 */
package huu.phong.streamvpn.vpn;

public interface NetworkListener {
    void updateByteIn(int pByte);

    void updateByteOut(int pByte);
}
