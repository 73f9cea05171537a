/*
 * A list of strings under its own type name, empty when created.
 */
package huu.phong.streamvpn.setting;

import java.util.ArrayList;

public class Filters extends ArrayList<String> {

    public Filters() {
        // empty
    }
}
