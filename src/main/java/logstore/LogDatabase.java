package logstore;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Queue of log lines waiting for the remote log: table Log (ID, type = level, date in ms, tag,
 * text), sent and deleted oldest first by RemoteLogSynchronizeIntentService.
 */
public class LogDatabase extends SQLiteOpenHelper {

    /**
     * A sync is started once this many lines wait, one full upload of the sync service.
     */
    private static final int SYNC_THRESHOLD = 50;

    public LogDatabase(Context context) {
        // Version 1 with an empty onUpgrade: raising the version leaves the table as it is.
        super(context, "remotelog.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // AUTOINCREMENT never reuses an ID, so ascending IDs stay oldest first even after sent
        // rows are deleted.
        db.execSQL("CREATE TABLE Log (ID INTEGER PRIMARY KEY AUTOINCREMENT, type INTEGER, date INTEGER, tag TEXT, text TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public static void add(Context context, int type, String tag, String text) {
        ContentValues values = new ContentValues();
        values.put("type", type);
        values.put("date", System.currentTimeMillis());
        values.put("tag", tag);
        values.put("text", text);
        // Each call opens and closes its own helper; no connection outlives the call.
        LogDatabase database = new LogDatabase(context);
        database.getWritableDatabase().insert("Log", null, values);
        database.close();
    }

    public static int count(Context context) {
        LogDatabase database = new LogDatabase(context);
        Cursor cursor = database.getReadableDatabase().rawQuery("SELECT COUNT(*) FROM Log", null);
        // COUNT(*) returns one row even on an empty table; the 0 covers a missing row.
        int count = cursor.moveToFirst() ? cursor.getInt(0) : 0;
        cursor.close();
        database.close();
        return count;
    }

    public static boolean needsSync(Context context) {
        // Runs a count query on every call.
        return count(context) >= SYNC_THRESHOLD;
    }
}
