/*
 * Holds a list of History entries together with a nextPage string.
 */
package huu.phong.streamvpn.model;

import java.util.List;

public class Histories {
    public String nextPage;
    public List<History> histories;
}
