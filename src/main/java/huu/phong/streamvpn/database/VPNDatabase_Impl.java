package huu.phong.streamvpn.database;

import android.content.Context;

import b.t.f;
import b.t.q;
import b.t.r;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Holds the single History table at schema version 1.
 */
public final class VPNDatabase_Impl extends VPNDatabase {

    public volatile HistoryDatabase _historyDatabase;

    @Override
    public b.v.a.c_2 createOpenHelper(b.t.a_2 configuration) {
        // The 1 is the schema version. The first hash string after the callback must stay equal to
        // the one written into room_master_table below.
        final r _openCallback = new r(configuration, new r.a_2(1) {
            @Override
            public void createAllTables(b.v.a.b_2 _db) {
                ((b.v.a.a.c_2) _db).b.execSQL("CREATE TABLE IF NOT EXISTS `History` (`id` INTEGER NOT NULL, `download` INTEGER NOT NULL, `upload` INTEGER NOT NULL, PRIMARY KEY(`id`))");
                final b.v.a.a.c_2 _frameworkDb = (b.v.a.a.c_2) _db;
                _frameworkDb.b.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // The stored hash must match the identity hash passed to the open callback.
                // Changing the schema means changing both together.
                _frameworkDb.b.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'b18df0e79c0c81b17d0f46d01e25046c')");
            }

            @Override
            public void dropAllTables(b.v.a.b_2 _db) {
                ((b.v.a.a.c_2) _db).b.execSQL("DROP TABLE IF EXISTS `History`");
                // mCallbacks is null when no callbacks were registered, hence the check before
                // every loop.
                if (mCallbacks != null) {
                    for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
                        ((q.b_2) mCallbacks.get(_i)).b(_db);
                    }
                }
            }

            @Override
            public void onCreate(b.v.a.b_2 _db) {
                if (mCallbacks != null) {
                    for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
                        ((q.b_2) mCallbacks.get(_i)).a(_db);
                    }
                }
            }

            @Override
            public void onOpen(b.v.a.b_2 _db) {
                // Stored before the tracker setup and the callbacks, which may use it.
                mDatabase = _db;
                internalInitInvalidationTracker(_db);
                if (mCallbacks != null) {
                    for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
                        ((q.b_2) mCallbacks.get(_i)).c(_db);
                    }
                }
            }

            @Override
            public void onPreMigrate(b.v.a.b_2 _db) {
                b.t.b.b_2.a(_db);
            }

            @Override
            public void onPostMigrate(b.v.a.b_2 _db) {
            }

            // Compares the History table on disk with the expected columns. On mismatch it returns
            // failure with both descriptions for the error message.
            @Override
            public r.b_2 onValidateSchema(b.v.a.b_2 _db) {
                final HashMap<String, b.t.b.d.a_2> _columnsHistory = new HashMap<String, b.t.b.d.a_2>(3);
                // Only id is part of the primary key (position 1). The other columns use 0.
                _columnsHistory.put("id", new b.t.b.d.a_2("id", "INTEGER", true, 1, null, 1));
                _columnsHistory.put("download", new b.t.b.d.a_2("download", "INTEGER", true, 0, null, 1));
                _columnsHistory.put("upload", new b.t.b.d.a_2("upload", "INTEGER", true, 0, null, 1));
                final HashSet<b.t.b.d.b_2> _foreignKeysHistory = new HashSet<b.t.b.d.b_2>(0);
                final HashSet<b.t.b.d.d_2> _indicesHistory = new HashSet<b.t.b.d.d_2>(0);
                final b.t.b.d _infoHistory = new b.t.b.d("History", _columnsHistory, _foreignKeysHistory, _indicesHistory);
                final b.t.b.d _existingHistory = b.t.b.d.a(_db, "History");
                if (!_infoHistory.equals(_existingHistory)) {
                    return new r.b_2(false, "History(huu.phong.streamvpn.model.History).\n"
                            + " Expected:\n" + _infoHistory + "\n"
                            + " Found:\n" + _existingHistory);
                }
                return new r.b_2(true, null);
            }
        }, "b18df0e79c0c81b17d0f46d01e25046c", "748eebabad304bc6b6d6d22fa2e4a250");
        final Context _context = configuration.b;
        final String _name = configuration.c;
        // A configuration without a context cannot open a database, so it is rejected here.
        if (_context == null) {
            throw new IllegalArgumentException("Must set a non-null context to create the configuration.");
        }
        final b.v.a.c_2.b_2 _sqliteConfig = new b.v.a.c_2.b_2(_context, _name, _openCallback);
        final b.v.a.c_2 _helper = configuration.a.a(_sqliteConfig);
        return _helper;
    }

    @Override
    public f createInvalidationTracker() {
        // No shadow tables or views, so only History is tracked.
        final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
        HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
        return new f(this, _shadowTablesMap, _viewTables, "History");
    }

    /**
     * Must not run on the main thread. Deletes every row in one transaction, then checkpoints the
     * write-ahead log and vacuums to shrink the file.
     */
    @Override
    public void clearAllTables() {
        super.assertNotMainThread();
        final b.v.a.b_2 _db = mOpenHelper.a();
        try {
            super.beginTransaction();
            ((b.v.a.a.c_2) _db).b.execSQL("DELETE FROM `History`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
            final b.v.a.a.c_2 _frameworkDb = (b.v.a.a.c_2) _db;
            // In the finally block, so the checkpoint runs even when the delete fails.
            _frameworkDb.b("PRAGMA wal_checkpoint(FULL)").close();
            // vacuum only when no transaction is open
            if (!_frameworkDb.b()) {
                _frameworkDb.b.execSQL("VACUUM");
            }
        }
    }

    /**
     * Double-checked lazy creation. The volatile field lets other threads see the created instance
     * without taking the lock.
     */
    @Override
    public HistoryDatabase history() {
        if (_historyDatabase != null) {
            return _historyDatabase;
        } else {
            synchronized (this) {
                if (_historyDatabase == null) {
                    _historyDatabase = new HistoryDatabase_Impl(this);
                }
                return _historyDatabase;
            }
        }
    }
}
