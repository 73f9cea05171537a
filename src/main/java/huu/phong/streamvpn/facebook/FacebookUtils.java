/*
 * Empty class with no fields or methods beyond the default constructor.
 */
package huu.phong.streamvpn.facebook;

public class FacebookUtils {
}
