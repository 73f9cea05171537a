/*
 * Implements the History operations over a RoomDatabase, using one insertion adapter and one
 * reusable update statement built in the constructor. Writes run inside a transaction that commits
 * only when the statement finishes. Reads bind their arguments into a pooled query, map each
 * cursor row onto a History object, and always close the cursor and release the query. The
 * statements spell the table name with different case, and SQLite treats these as the same table.
 */
package huu.phong.streamvpn.database;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import huu.phong.streamvpn.model.History;

import java.util.ArrayList;
import java.util.List;

public final class HistoryDatabase_Impl implements HistoryDatabase {

  public final RoomDatabase __db;

  public final EntityInsertionAdapter<History> __insertionAdapterOfHistory;

  public final SharedSQLiteStatement __preparedStmtOfUpdate;

  public HistoryDatabase_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfHistory = new EntityInsertionAdapter<History>(__db) {
      @Override
      public String createQuery() {
        // OR ABORT makes a duplicate id raise an error. insert then skips
        // setTransactionSuccessful, so the whole batch is rolled back.
        return "INSERT OR ABORT INTO `History` (`id`,`download`,`upload`) VALUES (?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, History value) {
        // Bind positions 1 to 3 follow the column order in the query above.
        stmt.bindLong(1, value.id);
        stmt.bindLong(2, value.download);
        stmt.bindLong(3, value.upload);
      }
    };
    this.__preparedStmtOfUpdate = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Adds to the stored totals instead of replacing them: a row with download 100 and upload
        // 40, updated with 50 and 10, becomes 150 and 50. An id with no matching row changes
        // nothing.
        final String _query = "UPDATE history SET download = download + ?, upload = upload + ? WHERE id = ?";
        return _query;
      }
    };
  }

  @Override
  public void insert(final History... data) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfHistory.insert(data);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final long id, final long download, final long upload) {
    __db.assertNotSuspendingTransaction();
    // The shared statement is taken for this call and handed back in the finally block, so later
    // calls can reuse it.
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdate.acquire();
    int _argIndex = 1;
    // Arguments are bound in placeholder order, so id goes last even though it is the first
    // parameter.
    _stmt.bindLong(_argIndex, download);
    _argIndex = 2;
    _stmt.bindLong(_argIndex, upload);
    _argIndex = 3;
    _stmt.bindLong(_argIndex, id);
    __db.beginTransaction();
    final SupportSQLiteStatement _frameworkStmt = _stmt;
    try {
      // executes the update statement
      _frameworkStmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdate.release(_stmt);
    }
  }

  @Override
  public History getHistory(final long id) {
    final String _sql = "SELECT * FROM history WHERE id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfDownload = CursorUtil.getColumnIndexOrThrow(_cursor, "download");
      final int _cursorIndexOfUpload = CursorUtil.getColumnIndexOrThrow(_cursor, "upload");
      final History _result;
      // Only the first row is read, and the method returns null when no row matches.
      if(_cursor.moveToFirst()) {
        _result = new History();
        _result.id = _cursor.getLong(_cursorIndexOfId);
        _result.download = _cursor.getLong(_cursorIndexOfDownload);
        _result.upload = _cursor.getLong(_cursorIndexOfUpload);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<History> loadPage(final long limit, final long offset) {
    // Highest ids come first. For example, limit 10 with offset 20 skips the 20 highest ids and
    // returns the next 10.
    final String _sql = "SELECT * FROM history ORDER BY id DESC LIMIT ? OFFSET ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, limit);
    _argIndex = 2;
    _statement.bindLong(_argIndex, offset);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // These lookups throw if the result lacks a column, so a mismatched table shape fails here
      // instead of mapping wrong values.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfDownload = CursorUtil.getColumnIndexOrThrow(_cursor, "download");
      final int _cursorIndexOfUpload = CursorUtil.getColumnIndexOrThrow(_cursor, "upload");
      // Sized from the row count, so the list does not grow while it is filled.
      final List<History> _result = new ArrayList<History>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final History _item;
        _item = new History();
        _item.id = _cursor.getLong(_cursorIndexOfId);
        _item.download = _cursor.getLong(_cursorIndexOfDownload);
        _item.upload = _cursor.getLong(_cursorIndexOfUpload);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
