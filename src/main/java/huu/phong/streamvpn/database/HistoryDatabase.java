/*
 * Declares the History table operations: batch insert, adding traffic amounts to a row, fetching
 * one row by id, and reading rows a page at a time.
 */
package huu.phong.streamvpn.database;

import huu.phong.streamvpn.model.History;

import java.util.List;

public interface HistoryDatabase {

    @SuppressWarnings("unused")
    void insert(History... data);

    @SuppressWarnings("unused")
    void update(long id, long download, long upload);

    @SuppressWarnings("unused")
    History getHistory(long id);

    @SuppressWarnings("unused")
    List<History> loadPage(long limit, long offset);

}
