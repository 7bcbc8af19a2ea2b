package app.geo;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import data.LocationDatabase;

/**
 * Reads this phone's geofences from the Location table.
 */
public class LocationHelpers {

    private final Context context;

    public LocationHelpers(Context context) {
        this.context = context;
    }

    /**
     * The radius in metres of the fence kept for the hub, 0 when the phone keeps none.
     */
    public float getDistance(int hubId) {
        float distance = 0;
        LocationDatabase database = new LocationDatabase(context);
        SQLiteDatabase db = database.getReadableDatabase();
        // The hub id is bound as a parameter, not built into the SQL.
        Cursor cursor = db.rawQuery("SELECT radius FROM Location WHERE ID = ?", new String[]{Integer.toString(hubId)});
        // With several rows for the hub, only the first one's radius counts; with none, 0 is
        // returned.
        if (cursor.moveToFirst()) {
            distance = cursor.getFloat(0);
        }
        // The cursor is closed before the database that owns it.
        cursor.close();
        database.close();
        return distance;
    }
}
