/*
 * Wraps a single FacebookPictureData object; the field starts null.
 */
package huu.phong.streamvpn.facebook;

public class FacebookPicture {

    public FacebookPictureData data;
}
