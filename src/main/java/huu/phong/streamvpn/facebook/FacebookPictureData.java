/*
 * Holds an image url plus integer width and height, which default to zero.
 */
package huu.phong.streamvpn.facebook;

public class FacebookPictureData {

    public String url;
    public int width;
    public int height;
}
