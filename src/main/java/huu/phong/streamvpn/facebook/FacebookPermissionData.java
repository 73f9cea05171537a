/*
 * Pairs a permission name with its status string, both public fields.
 */
package huu.phong.streamvpn.facebook;

public class FacebookPermissionData {

    public String permission;
    public String status;
}
