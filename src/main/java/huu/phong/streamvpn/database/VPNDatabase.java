package huu.phong.streamvpn.database;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

import huu.phong.streamvpn.model.History;

/**
 * The app's Room database: the History table at version 1. Room builds VPNDatabase_Impl by
 * reflection. Queries must run off the main thread.
 */
@Database(entities = {History.class}, version = 1, exportSchema = false)
public abstract class VPNDatabase extends RoomDatabase {

    public static VPNDatabase instance;

    public static void init(Context context) {
        // The first call wins, like the other singletons.
        if (instance != null)
            return;
        instance = Room.databaseBuilder(context, VPNDatabase.class, "vpn.db").build();
    }

    public abstract HistoryDatabase history();
}
