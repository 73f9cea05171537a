/*
 * Runnable tagged with a query, so a caller can compare it to another query with isMatch.
 */
package huu.phong.streamvpn.model;

public class PendingRunnable implements Runnable {
    public String mQuery;

    public PendingRunnable(String query) {
        this.mQuery = query;
    }

    public boolean isMatch(String query) {
        return this.mQuery.equals(query);
    }

    @Override
    public void run() {

    }
}
