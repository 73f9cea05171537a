/*
 * String key constants for the status and server values.
 */
package huu.phong.streamvpn.model;

public interface Fields {
    String STATUS = "status";
    String SERVER = "server";
}
