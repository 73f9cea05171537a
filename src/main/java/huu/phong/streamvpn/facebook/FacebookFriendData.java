/*
 * Holds one friend entry's id string as a public field.
 */
package huu.phong.streamvpn.facebook;

public class FacebookFriendData {

    public String id;
}
