package com.cymezo.tuanzi.roomdDb;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.room.TypeConverters;

import kotlinx.coroutines.CoroutineScope;

/**
 * The album's database (table album_table of AlbumData), one instance for the whole app.
 */
@Database(entities = {AlbumData.class}, version = 1, exportSchema = false)
@TypeConverters(Converters.class)
public abstract class AlbumRoomDatabase extends RoomDatabase {

    public abstract AlbumDao albumDao();

    private static volatile AlbumRoomDatabase INSTANCE;

    /**
     * The scope is the caller's (a ViewModel's); the database itself needs no work at creation.
     */
    public static AlbumRoomDatabase getDatabase(Context context, CoroutineScope scope) {
        if (INSTANCE == null) {
            synchronized (AlbumRoomDatabase.class) {
                if (INSTANCE == null) {
                    INSTANCE = Room.databaseBuilder(context.getApplicationContext(),
                            AlbumRoomDatabase.class, "album_database").build();
                }
            }
        }
        return INSTANCE;
    }
}
