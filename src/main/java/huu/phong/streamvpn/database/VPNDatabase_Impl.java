/*
 * Builds the SQLite layer behind VPNDatabase for schema version 1 with a single History table.
 * createOpenHelper wraps a delegate that creates, drops, validates and opens the schema, and it
 * passes lifecycle events on to the registered callbacks. The invalidation tracker watches
 * History, and clearAllTables empties its rows. history() lazily creates the one
 * HistoryDatabase_Impl that all callers share.
 */
package huu.phong.streamvpn.database;

import android.content.Context;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public final class VPNDatabase_Impl extends VPNDatabase {

    /**
     * Volatile, so the double-checked creation in history() makes a fully built object visible to
     * other threads.
     */
    public volatile HistoryDatabase _historyDatabase;

    @Override
    public SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        // The delegate's version 1 and the two hash strings passed after it describe this schema
        // to the open helper.
        final RoomOpenHelper _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
            @Override
            public void createAllTables(SupportSQLiteDatabase _db) {
                // id is the primary key, and all three columns are NOT NULL integers.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `History` (`id` INTEGER NOT NULL, `download` INTEGER NOT NULL, `upload` INTEGER NOT NULL, PRIMARY KEY(`id`))");
                final SupportSQLiteDatabase _frameworkDb = _db;
                // Stores the schema hash in the bookkeeping table so that later opens can compare
                // against it.
                _frameworkDb.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                _frameworkDb.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'b18df0e79c0c81b17d0f46d01e25046c')");
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase _db) {
                _db.execSQL("DROP TABLE IF EXISTS `History`");
                // Callbacks learn of a destructive migration only after the History table has been
                // dropped.
                if (mCallbacks != null) {
                    for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
                        ((RoomDatabase.Callback) mCallbacks.get(_i)).onDestructiveMigration(_db);
                    }
                }
            }

            @Override
            public void onCreate(SupportSQLiteDatabase _db) {
                if (mCallbacks != null) {
                    for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
                        ((RoomDatabase.Callback) mCallbacks.get(_i)).onCreate(_db);
                    }
                }
            }

            @Override
            public void onOpen(SupportSQLiteDatabase _db) {
                // The database reference and invalidation tracker are set before any callback
                // runs, so callbacks see a ready database.
                mDatabase = _db;
                internalInitInvalidationTracker(_db);
                if (mCallbacks != null) {
                    for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
                        ((RoomDatabase.Callback) mCallbacks.get(_i)).onOpen(_db);
                    }
                }
            }

            @Override
            public void onPreMigrate(SupportSQLiteDatabase _db) {
                DBUtil.dropFtsSyncTriggers(_db);
            }

            @Override
            public void onPostMigrate(SupportSQLiteDatabase _db) {
            }

            @Override
            public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
                final HashMap<String, TableInfo.Column> _columnsHistory = new HashMap<String, TableInfo.Column>(3);
                // The column arguments mark id as primary key position 1 and the other two columns
                // as outside the key with 0. All three are NOT NULL with no default value.
                _columnsHistory.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
                _columnsHistory.put("download", new TableInfo.Column("download", "INTEGER", true, 0, null, 1));
                _columnsHistory.put("upload", new TableInfo.Column("upload", "INTEGER", true, 0, null, 1));
                final HashSet<TableInfo.ForeignKey> _foreignKeysHistory = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesHistory = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoHistory = new TableInfo("History", _columnsHistory, _foreignKeysHistory, _indicesHistory);
                final TableInfo _existingHistory = TableInfo.read(_db, "History");
                // Any difference in columns, foreign keys or indices reports the schema as
                // invalid, with both the expected and the found descriptions in the message.
                if (!_infoHistory.equals(_existingHistory)) {
                    return new RoomOpenHelper.ValidationResult(false, "History(huu.phong.streamvpn.model.History).\n"
                            + " Expected:\n" + _infoHistory + "\n"
                            + " Found:\n" + _existingHistory);
                }
                return new RoomOpenHelper.ValidationResult(true, null);
            }
        }, "b18df0e79c0c81b17d0f46d01e25046c", "748eebabad304bc6b6d6d22fa2e4a250");
        final Context _context = configuration.context;
        final String _name = configuration.name;
        // A configuration without a context cannot build the SQLite helper, so it is rejected
        // here.
        if (_context == null) {
            throw new IllegalArgumentException("Must set a non-null context to create the configuration.");
        }
        final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(_context).name(_name).callback(_openCallback).build();
        final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
        return _helper;
    }

    @Override
    public InvalidationTracker createInvalidationTracker() {
        final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
        HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
        // Only History is tracked, with no shadow tables and no views.
        return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "History");
    }

    @Override
    public void clearAllTables() {
        // Refuses to run on the main thread, because the delete, checkpoint and vacuum all block
        // on disk work.
        super.assertNotMainThread();
        final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            super.beginTransaction();
            _db.execSQL("DELETE FROM `History`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
            final SupportSQLiteDatabase _frameworkDb = _db;
            _frameworkDb.query("PRAGMA wal_checkpoint(FULL)").close();
            // vacuum only when no transaction is open
            if (!_frameworkDb.inTransaction()) {
                _frameworkDb.execSQL("VACUUM");
            }
        }
    }

    @Override
    public HistoryDatabase history() {
        // The first check, without the lock, keeps the common path lock-free. The second check,
        // inside the lock, stops two threads from each creating an instance.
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
