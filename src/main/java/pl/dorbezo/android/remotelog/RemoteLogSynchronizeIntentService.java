/*
 * Uploads stored log rows in batches: it reads up to 50 rows in ID order, joins each as a
 * type|date|tag|text line into one form field, and POSTs it with the saved login and the device id
 * in the query string. On HTTP 200 it deletes the sent rows and, if any remain, queues itself
 * again, so successive intents drain the table batch by batch. Exceptions are recorded back into
 * the log store instead of propagating.
 */
package pl.dorbezo.android.remotelog;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.provider.Settings;

import java.io.BufferedWriter;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import logstore.LogDatabase;

/**
 * An {@link IntentService} subclass for handling synchronization log to remote server.
 */
public class RemoteLogSynchronizeIntentService extends IntentService {

    public RemoteLogSynchronizeIntentService() {
        super("RemoteLogSynchronizeIntentService");
    }

    public static void launch(Context context) {
        try {
            // A failure to start is stored as a log row rather than thrown to the caller.
            context.startService(new Intent(context, RemoteLogSynchronizeIntentService.class));
        } catch (Exception e) {
            LogDatabase.add(context, 3, RemoteLogger.TAG, "Błąd startowania usługi: " + e.getMessage());
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            String email = preferences.getString("api_email", "<empty>");
            String id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            Date date = new Date();
            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String content = "text=";
            LogDatabase logDatabase = new LogDatabase(this);
            SQLiteDatabase db = logDatabase.getReadableDatabase();
            // Since rows come in ID order, maxId ends as the highest ID in this batch, and
            // deleting IDs up to it removes the rows read here.
            Cursor c = db.rawQuery("SELECT * FROM Log ORDER BY ID LIMIT 50", null);
            int maxId = 0;
            while (c.moveToNext()) {
                date.setTime(c.getLong(c.getColumnIndex("date")));
                maxId = Math.max(maxId, c.getInt(c.getColumnIndex("ID")));
                // The single-argument encode uses the platform default charset, while the query
                // values below use UTF-8.
                content += URLEncoder.encode(
                        c.getInt(c.getColumnIndex("type")) + "|"
                                + dateFormat.format(date) + "|"
                                + c.getString(c.getColumnIndex("tag")) + "|"
                                + c.getString(c.getColumnIndex("text")) + "\n");
            }
            c.close();
            db.close();
            // maxId stays 0 when the cursor returned no rows, so no request is made.
            if (maxId > 0) {
                URL url = new URL(System.getProperty("app.url.remotelog", "https://device.logs.example/") + "remotelog.php?login="
                        + URLEncoder.encode(String.valueOf(email), "UTF-8")
                        + "&id=" + URLEncoder.encode(String.valueOf(id), "UTF-8"));
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                // 20 s to connect, 10 s to read the response.
                conn.setConnectTimeout(20000);
                conn.setReadTimeout(10000);
                conn.setRequestProperty("User-Agent", "");
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);
                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(content);
                writer.flush();
                writer.close();
                os.close();
                // Opening the output stream above has already connected, so this call has no
                // further effect.
                conn.connect();
                // Any other status leaves the rows in place for a later run.
                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    SQLiteDatabase dbWrite = logDatabase.getWritableDatabase();
                    dbWrite.execSQL("DELETE FROM Log WHERE ID <= " + maxId);
                    dbWrite.close();
                    // Czy jest więcej niż 50 rekordów, wysłać jeszcze raz
                    if (LogDatabase.count(RemoteLogSynchronizeIntentService.this) > 0) {
                        // IntentService handles queued intents one at a time, so the next batch
                        // starts after this one returns.
                        RemoteLogSynchronizeIntentService.launch(RemoteLogSynchronizeIntentService.this);
                    }
                }
                conn.disconnect();
            }
        } catch (Exception e) {
            LogDatabase.add(this, 3, RemoteLogger.TAG, "Błąd podczas wysyłania logów: " + e.getMessage());
        }
    }
}
