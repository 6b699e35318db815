/*
 * Keeps per-video viewing statistics in one SQLite table keyed by GUID. getWatchData both makes
 * sure the row exists and counts a view, so each call counts as one viewing. savePlayPos
 * overwrites the resume position, and savePlaySeconds adds to the running total.
 */
package in.gartatix.vidlist;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The watch store: one row per video GUID with its views, watched seconds and last play position.
 */
public class CSQLite extends SQLiteOpenHelper {
    private static final String DBNAME = "watch.db";
    private static final int DBVERSION = 1;

    public CSQLite(Context context) {
        super(context, DBNAME, null, DBVERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE watch (guid TEXT PRIMARY KEY, package TEXT, name TEXT, duration INTEGER, "
                + "views INTEGER NOT NULL DEFAULT 0, watchSeconds INTEGER NOT NULL DEFAULT 0, "
                + "lastPlayPos INTEGER NOT NULL DEFAULT 0)");
    }

    /**
     * Nothing is done on a version change, so tables created earlier keep their columns.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * adds the row when it is missing and counts this opening as a view
     */
    public CWatchData getWatchData(String guid, String package1, String name, int duration) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("guid", guid);
        values.put("package", package1);
        values.put("name", name);
        values.put("duration", duration);
        // CONFLICT_IGNORE leaves an existing row as it is: package, name and duration keep the
        // values from the first opening, and the counters are not reset.
        db.insertWithOnConflict("watch", null, values, SQLiteDatabase.CONFLICT_IGNORE);
        // The increment runs on every call, so the first opening returns views 1.
        db.execSQL("UPDATE watch SET views = views + 1 WHERE guid = ?", new Object[]{guid});

        try (Cursor c = db.rawQuery("SELECT views, watchSeconds, lastPlayPos FROM watch WHERE guid = ?",
                new String[]{guid})) {
            // moveToFirst lands on the row that the insert above made or kept.
            c.moveToFirst();
            return new CWatchData(c.getInt(0), c.getInt(1), c.getInt(2));
        }
    }

    public void savePlayPos(int playPos, String guid) {
        getWritableDatabase().execSQL("UPDATE watch SET lastPlayPos = ? WHERE guid = ?", new Object[]{playPos, guid});
    }

    public void savePlaySeconds(int seconds, String guid, String package1) {
        // Seconds are added only when guid and package both match the row; with another package
        // the total is left unchanged.
        getWritableDatabase().execSQL("UPDATE watch SET watchSeconds = watchSeconds + ? WHERE guid = ? AND package = ?",
                new Object[]{seconds, guid, package1});
    }
}
