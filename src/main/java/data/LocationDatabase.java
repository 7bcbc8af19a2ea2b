package data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The geofence of each hub (ID = hub id) with the phone's last presence in it (state 1 = inside).
 * saved = 0 marks a presence change the hub has not been told of yet; attempt counts the tries to
 * tell it. The methods leave the database open for the caller's close(), so they can run while a
 * cursor over the table is still being read.
 */
public class LocationDatabase extends SQLiteOpenHelper {

    public LocationDatabase(Context context) {
        // Version 1 with an empty onUpgrade, so raising the version would leave the old table as
        // it is.
        super(context, "location.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE Location (ID INTEGER PRIMARY KEY, latitude REAL, longitude REAL, radius REAL,"
                + " state INTEGER, saved INTEGER, attempt INTEGER, date INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Sets the hub's fence; the presence given is the one registered with the hub, so the row
     * counts as saved.
     */
    public void saveLocation(int id, double latitude, double longitude, float radius, boolean state) {
        ContentValues values = new ContentValues();
        values.put("ID", id);
        values.put("latitude", latitude);
        values.put("longitude", longitude);
        values.put("radius", radius);
        values.put("state", state ? 1 : 0);
        values.put("saved", 1);
        values.put("attempt", 0);
        values.put("date", System.currentTimeMillis());
        SQLiteDatabase db = getWritableDatabase();
        // An existing row for the hub is replaced whole, so its attempt count goes back to 0 and
        // it counts as saved.
        db.insertWithOnConflict("Location", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void deleteLocation(int id) {
        SQLiteDatabase db = getWritableDatabase();
        db.delete("Location", "ID = ?", new String[]{Integer.toString(id)});
    }

    /**
     * A geofence transition: the new presence waits to be reported, with a fresh count of tries.
     */
    public void updateState(int id, boolean inside) {
        ContentValues values = new ContentValues();
        values.put("state", inside ? 1 : 0);
        values.put("saved", 0);
        values.put("attempt", 0);
        values.put("date", System.currentTimeMillis());
        SQLiteDatabase db = getWritableDatabase();
        // A hub with no row is not inserted, so its transition is dropped.
        db.update("Location", values, "ID = ?", new String[]{Integer.toString(id)});
    }

    /**
     * The presence state has reached the hub. A row whose state changed again meanwhile stays
     * unsaved, so the newer change is still reported.
     */
    public void markSaved(int id, boolean state) {
        ContentValues values = new ContentValues();
        values.put("saved", 1);
        SQLiteDatabase db = getWritableDatabase();
        // Example: the hub was told "inside" (1), but updateState has since set 0. Nothing
        // matches, and the row stays unsaved.
        db.update("Location", values, "ID = ? AND state = ?", new String[]{Integer.toString(id), state ? "1" : "0"});
    }

    /**
     * Counts one more failed try for the hub's row and returns the tries so far; 0 when there is
     * no row.
     */
    public int getAttempts(int id) {
        int attempts = 0;
        SQLiteDatabase db = getWritableDatabase();
        // Counts up before reading, so the first failed try returns 1.
        db.execSQL("UPDATE Location SET attempt = attempt + 1 WHERE ID = ?", new Object[]{id});
        Cursor cursor = db.rawQuery("SELECT attempt FROM Location WHERE ID = ?", new String[]{Integer.toString(id)});
        if (cursor.moveToFirst()) {
            attempts = cursor.getInt(0);
        }
        cursor.close();
        return attempts;
    }

    /**
     * Some presence change still waits to be reported.
     */
    public static boolean isUpdateRequired(Context context) {
        LocationDatabase database = new LocationDatabase(context);
        SQLiteDatabase db = database.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM Location WHERE saved = 0", null);
        // COUNT always yields one row; moveToFirst only guards the read.
        boolean required = cursor.moveToFirst() && cursor.getInt(0) > 0;
        cursor.close();
        // This method opens its own helper, so it closes it too.
        database.close();
        return required;
    }
}
