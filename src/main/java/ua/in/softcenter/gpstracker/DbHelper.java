package ua.in.softcenter.gpstracker;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's local database. MainActivity.initDB creates its tables (VARCST, trac, stat).
 */
class DbHelper extends SQLiteOpenHelper {

    DbHelper(Context context) {
        super(context, "gpstracker.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
