/*
 * Keeps one background image per room in the app cache and mirrors it to the device's remote
 * storage, using the file's last-modified time to link the two copies. setImage compresses a
 * bitmap to JPEG, saves it with the current time as its modification time, then on a new thread
 * writes that time in seconds to the room's "pic" register and uploads the bytes. A null bitmap
 * instead deletes the local file and, on a thread, sets "pic" to 0 and removes the remote file.
 * syncImages compares each room's "pic" value with the local file's time in seconds and downloads
 * mismatched images on separate threads; loadBitmap reads the cached file back.
 */
package app.room;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import app.device.ApiClient;
import app.device.RoomTree;
import app.util2.Logger;
import app.util2.StringUtils;

import com.teldevio.android.app.MyApp;
import com.teldevio.android.app.api.ApiException;
import com.teldevio.android.app.api.DeviceApi;
import com.teldevio.android.app.api.ThermostatZone;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Locale;

public abstract class RoomImageHelper {

    /**
     * The URL is plain concatenation of the base URL, the "removedata" action, the device id and
     * the file name passed through StringUtils.truncate with 32; the returned stream is not read.
     */
    private static void deleteRemoteData(int deviceId, String filename) throws ApiException {
        String url = ApiClient.baseUrl
                + "removedata"
                + "&id=" + deviceId
                + "&name=" + StringUtils.truncate(filename, 32);
        MyApp.getApiClient().request(url, null, null);
    }

    /**
     * A missing file is not an error: the exists check skips the delete, so calling this for a
     * room without an image does nothing.
     */
    private static void deleteLocalFile(Context context, int deviceId, int roomId) {
        File file = getImageFile(context, deviceId, roomId);
        Logger.debug("RoomImageHelpers", "Usuwanie pliku z lokalizacji: " + file.getAbsolutePath());
        if (file.exists())
            file.delete();
    }

    /**
     * Same URL scheme as deleteRemoteData with the "downloaddata" action; the whole response
     * stream is read into memory by StringUtils.readBytes.
     */
    private static byte[] downloadRemoteData(int deviceId, String filename) throws ApiException {
        String url = ApiClient.baseUrl
                + "downloaddata"
                + "&id=" + deviceId
                + "&name=" + StringUtils.truncate(filename, 32);
        InputStream result = MyApp.getApiClient().request(url, null, null);
        return StringUtils.readBytes(result);
    }

    /**
     * Each device gets its own folder under the cache directory, e.g. device 7 gives
     * "<cache>/resource7". The folder is created on first use so that a later FileOutputStream on
     * a file inside it can be opened.
     */
    private static String getResourceDir(Context context, int deviceId) {
        File dir = new File(context.getCacheDir().getAbsolutePath() + "/resource" + deviceId + "/");

        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getAbsolutePath();
    }

    private static File getImageFileIn(Context context, int deviceId, String filename) {
        return new File(getResourceDir(context, deviceId) + "/" + filename);
    }

    /**
     * Returns null both when no cached file exists and when opening or decoding throws;
     * BitmapFactory.decodeStream also returns null for data it cannot decode, so callers must
     * handle null.
     */
    public static Bitmap loadBitmap(Context context, int deviceId, int roomNum) {
        try {
            File file = getImageFile(context, deviceId, roomNum);
            if (file.exists()) {
                Logger.debug("RoomImageHelpers", "Odczyt pliku do lokalizacji: " + file.getAbsolutePath());
                return BitmapFactory.decodeStream(new FileInputStream(file));
            }
        } catch (Exception e) {
        }
        return null;
    }

    private static File getImageFile(Context context, int deviceId, int roomNum) {
        return getImageFileIn(context, deviceId, imageFileName(roomNum));
    }

    /**
     * The same name is used for the local file and the remote name, so within one device an image
     * is identified by room number alone; room 3 gives "room_bgd_3.jpg".
     */
    private static String imageFileName(int roomNum) {
        return String.format(Locale.getDefault(), "room_bgd_%d.jpg", roomNum);
    }

    /**
     * The register id is the room start vid plus the room number. The register is written before
     * the remote delete, and any ApiException is only printed, so callers get no failure signal.
     */
    private static void removeRemoteImage(int deviceId, int roomNum) {
        try {
            // A "pic" value of 0 marks the room as having no custom image.
            MyApp.getApiConfig().setRegisterValue(MyApp.getApiConfig().getRoomStartVid() + roomNum, "pic", "0");
            deleteRemoteData(deviceId, imageFileName(roomNum));
        } catch (ApiException e) {
            e.printStackTrace();
        }
    }

    /**
     * Example: a timestamp of 1700000000123 ms is stored as "1700000000". The register write
     * happens before the upload and stays in place even if the upload throws; exceptions are only
     * printed.
     */
    private static void updateRemoteTimestamp(int roomNum, long timestamp, int deviceId, byte[] buffer) {
        try {
            int device_vid = MyApp.getApiConfig().getRoomStartVid();
            device_vid += roomNum;
            // timestamp in seconds
            MyApp.getApiConfig().setRegisterValue(device_vid, "pic", Long.toString(timestamp / 1000));

            uploadRemoteData(deviceId, imageFileName(roomNum), buffer);
        } catch (ApiException e) {
            e.printStackTrace();
        }
    }

    /**
     * Called from a download worker thread, not the UI thread, once for each image that downloads
     * and saves without an exception.
     */
    public interface ImageCallback {
        void onComplete();
    }

    /**
     * Multiplying the register's seconds by 1000 gives the local file a modification time whose
     * value in seconds equals the register, so the next syncImages comparison matches and skips
     * this room. On any failure the callback is not called.
     */
    private static void downloadImage(final DeviceApi device, final ThermostatZone room, final Context context, final long timestampS, final ImageCallback callback) {
        try {
            Logger.debug("RoomImageHelpers", "Pobieramy plik z serwera.");
            final byte[] buffer = downloadRemoteData(device.getDeviceId(), imageFileName(room.getRoomId()));
            Logger.debug("RoomImageHelpers", "Plik pobrany. Rozmiar: " + buffer.length);

            saveLocal(context, device.getDeviceId(), room.getRoomId(), buffer, timestampS * 1000L);
            callback.onComplete();
        } catch (final Exception ex) {
            Logger.error("RoomImageHelpers", "Błąd pobierania obrazu z serwera: " + ex.getMessage());
            ex.printStackTrace();
        }
    }

    /**
     * Overwrites any existing file. A timestampMs of zero or less leaves the modification time as
     * the time of the write.
     */
    private static void saveLocal(final Context context, final int deviceId, final int roomId, final byte[] buffer, long timestampMs) {
        try {
            File file = getImageFile(context, deviceId, roomId);
            Logger.debug("RoomImageHelpers", "Zapis pliku do lokalizacji: " + file.getAbsolutePath());
            FileOutputStream fileWriter = new FileOutputStream(file);
            fileWriter.write(buffer, 0, buffer.length);
            fileWriter.flush();
            fileWriter.close();

            if (timestampMs > 0)
                file.setLastModified(timestampMs);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The same timestamp is used for the local file and the remote register, so a later sync on
     * this phone finds them equal. The local save runs on the calling thread; only the remote work
     * goes to a new thread.
     */
    public static void setImage(final Context context, final int deviceId, final int roomNum, Bitmap image) {

        try {
            if (image == null) {
                deleteLocalFile(context, deviceId, roomNum);
                new Thread(() -> removeRemoteImage(deviceId, roomNum)).start();

            } else {
                ByteArrayOutputStream tempOut = new ByteArrayOutputStream();
                image.compress(Bitmap.CompressFormat.JPEG, 70, tempOut);
                final byte[] buffer = tempOut.toByteArray();
                tempOut.close();
                long timestamp = System.currentTimeMillis();

                Logger.debug("RoomImageHelpers", "Ustawienie obrazka dla pokoju: " + roomNum + ", rozmiar: " + buffer.length + ", czas modyfikacji: " + timestamp);

                saveLocal(context, deviceId, roomNum, buffer, timestamp);
                new Thread(() -> updateRemoteTimestamp(roomNum, timestamp, deviceId, buffer)).start();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.error("RoomImageHelpers", "Błąd", e);
        }
    }

    /**
     * A null device returns immediately and the callback is never called.
     */
    public static void syncImages(final Context context, final DeviceApi device, final ImageCallback callback) {

        if (device == null) return;
        Logger.debug("RoomImageHelpers", "Synchronizacja zdjęć start.");

        RoomTree roomRegister = device.getCacheStore();
        // find rooms images which might have a newer version
        for (int i = 0; i < roomRegister.getRoomCount(); i++) {
            ThermostatZone room = roomRegister.getRoom(i);
            // The room's "pic" register is parsed as seconds, falling back to 0.
            long timestampS = room.getRoom().findEntry("pic").parseLongValue(0);

            // Only values above 255 count as image timestamps; the 0 written by removeRemoteImage
            // is skipped, so no download is started for a removed image.
            if (timestampS > 255) {
                // existing image file
                File file = getImageFile(context, device.getDeviceId(), room.getRoomId());
                Logger.debug("RoomImageHelpers", "Pokój " + room.getName() + " ma własny obrazek, timestamp: " + timestampS + ", lokalnie plik " + (file.exists() ? " istnieje i ma timestamp: " + file.lastModified() : "nie istnieje"));

                // Example: register 1700000000 and file time 1700000000123 ms gives 1700000000
                // after dividing by 1000, so nothing is downloaded; a file time of 1699999000000
                // triggers a download.
                if (!file.exists() || (file.lastModified() / 1000) != timestampS) {
                    // Each stale image gets its own thread, so several downloads and callbacks can
                    // run at the same time.
                    new Thread(() -> downloadImage(device, room, context, timestampS, callback)).start();
                }
            }
        }
    }

    /**
     * Sends the raw JPEG bytes as the request body with a binary content type; the response is
     * ignored.
     */
    private static void uploadRemoteData(int deviceId, String filename, byte[] data) throws ApiException {
        String url = ApiClient.baseUrl
                + "uploaddata"
                + "&id=" + deviceId
                + "&name=" + StringUtils.truncate(filename, 32);
        MyApp.getApiClient().request(url, data, "binary/octet-stream");
    }
}
