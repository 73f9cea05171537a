/*
 * Callback interface whose single method receives a FacebookPicture result.
 */
package huu.phong.streamvpn.facebook;

public interface FacebookPictureListener {
    void onCompleted(FacebookPicture result);
}
