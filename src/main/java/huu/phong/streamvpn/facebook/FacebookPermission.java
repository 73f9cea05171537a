/*
 * Wraps an array of FacebookPermissionData entries; the array starts null.
 */
package huu.phong.streamvpn.facebook;

public class FacebookPermission {

    public FacebookPermissionData[] data;
}
