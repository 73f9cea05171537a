/*
 * Plain holder for a profile's id, name, link, email and gender strings.
 */
package huu.phong.streamvpn.facebook;

public class FacebookAccount {

    public String id;
    public String name;
    public String link;
    public String email;
    public String gender;
}
