package huu.phong.streamvpn.model;

/**
 * The user's account as the server sends it: id and device identify it, bytes is the remaining
 * data balance.
 */
public class Account {
    public long id;
    public String device;
    public long bytes;
}
