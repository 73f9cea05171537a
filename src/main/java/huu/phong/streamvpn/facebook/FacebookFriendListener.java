/*
 * Callback interface whose single method receives a FacebookFriends result.
 */
package huu.phong.streamvpn.facebook;

public interface FacebookFriendListener {
    void onCompleted(FacebookFriends result);
}
