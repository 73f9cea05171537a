/*
 * Callback interface whose single method receives a FacebookAccount result.
 */
package huu.phong.streamvpn.facebook;

public interface FacebookAccountListener {
    void onCompleted(FacebookAccount result);
}
