package app.util2;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DatabaseHelperTest {

    /**
     * Reads the table with the same query as the message list, so the order checked here is the
     * order the user sees.
     */
    private static String topics(DatabaseHelper helper) {
        // The query of the message list screen.
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor c = db.rawQuery("SELECT Id, Date, DevId, Topic, Message FROM gcm ORDER BY Id DESC;", null);
        StringBuilder sb = new StringBuilder();
        while (c.moveToNext()) {
            // Columns 3 and 2 of the select list are Topic and DevId, so each row renders as
            // Topic@DevId, for example "Frost@7".
            sb.append(c.getString(3)).append('@').append(c.getInt(2)).append(' ');
        }
        c.close();
        db.close();
        return sb.toString().trim();
    }

    @Test
    public void storedMessagesListNewestFirstAndDeleteOneOrAll() {
        DatabaseHelper helper = new DatabaseHelper(RuntimeEnvironment.getApplication());
        helper.insertMessage(7, "Alarm", "Window open");
        helper.insertMessage(8, "Battery", "");
        // The quotes in this message check that text containing apostrophes is stored.
        helper.insertMessage(7, "Frost", "it's 'cold'");
        // Id DESC lists the last inserted first, so newest-first holds only while each insert gets
        // a higher Id.
        assertEquals("Frost@7 Battery@8 Alarm@7", topics(helper));

        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor c = db.rawQuery("SELECT Id FROM gcm WHERE Topic = 'Battery'", null);
        c.moveToFirst();
        long id = c.getLong(0);
        c.close();
        db.close();
        // deleteMessage takes the row's own Id, not the device id, so only the Battery row goes
        // and both rows of device 7 stay.
        helper.deleteMessage(id);
        assertEquals("Frost@7 Alarm@7", topics(helper));

        helper.deleteAll();
        assertEquals("", topics(helper));
    }
}
