/*
 * Holds one traffic sample, a millisecond time and byte count, ordered newest first.
 */
package huu.phong.streamvpn.vpn;

public class TimeNumber implements Comparable<TimeNumber> {

    public long time;
    public long bytes;

    @Override
    public int compareTo(TimeNumber timeNumber) {
        return (int) (timeNumber.time - time);
    }
}
