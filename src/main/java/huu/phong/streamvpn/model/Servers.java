package huu.phong.streamvpn.model;

import java.util.List;

/**
 * One page of servers along with the marker of the next page (null on the last page).
 */
public class Servers {
    public String nextPage;
    public List<Server> servers;
}
