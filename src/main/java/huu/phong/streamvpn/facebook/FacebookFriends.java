/*
 * Wraps an array of FacebookFriendData entries; the array starts null.
 */
package huu.phong.streamvpn.facebook;

public class FacebookFriends {

    public FacebookFriendData[] data;
}
