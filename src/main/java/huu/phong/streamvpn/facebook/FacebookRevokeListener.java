/*
 * Empty interface with no methods, so implementing it imposes nothing.
 */
package huu.phong.streamvpn.facebook;

public interface FacebookRevokeListener {
}
