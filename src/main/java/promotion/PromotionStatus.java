/*
 * Manages one advertised promotion that is stored per language as a JSON description and a PNG
 * banner in the app's files directory. The constructor loads the stored JSON, and fetchPromotion
 * downloads fresh JSON and, when needed, a banner whose MD5 must match the one in the JSON.
 * isPromotionActive requires an active flag, a current time inside the start/stop window and a
 * banner on disk, and the banner, browser-launch and dialog methods act only on that basis. A
 * fetch only rewrites the files, so the in-memory promotion changes only when a new instance is
 * constructed.
 */
package promotion;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.wundasmart.app.R;

import app.util2.Logger;
import app.util2.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

public class PromotionStatus {

    /**
     * Every key is read with a getter that throws JSONException when the key is missing or has the
     * wrong type, so a partial JSON object yields no Promotion at all.
     */
    public class Promotion {
        public boolean active;
        public long number;
        public long start;
        public long stop;
        public String link;
        public long fileDate;
        public String fileMd5;
        public String filePath;

        public Promotion(String jsonText) throws JSONException {
            JSONObject object = new JSONObject(jsonText);
            this.active = object.getBoolean("active");
            this.number = object.getLong("number");
            this.start = object.getLong("start");
            this.stop = object.getLong("stop");
            this.link = object.getString("link");
            this.fileDate = object.getLong("file_date");
            this.fileMd5 = object.getString("file_md5");
            this.filePath = object.getString("file_path");
        }

        @Override
        public String toString() {
            return "promotion{" +
                    "active=" + active +
                    ", number=" + number +
                    ", start=" + start +
                    ", stop=" + stop +
                    ", link='" + link + '\'' +
                    ", file_date='" + fileDate + '\'' +
                    ", file_path='" + filePath + '\'' +
                    ", file_md5='" + fileMd5 + '\'' +
                    '}';
        }
    }

    /**
     * Stays null when no stored JSON exists or it fails to parse; nothing outside the constructor
     * assigns it.
     */
    private Promotion promotion = null;
    private SharedPreferences preferences;
    private Context context;

    public PromotionStatus(Context context) {
        this.context = context;

        this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Any read or parse failure is only logged, leaving promotion null, which makes the
        // promotion inactive.
        try {
            File promotionFile = getJsonFile(context);
            if (promotionFile.exists()) {
                promotion = new Promotion(StringUtils.streamToString(new FileInputStream(promotionFile), ""));
            }
        }
        catch (Exception e) {
            Logger.error("PromotionHelpers", "Błąd", e);
        }
        Logger.info("PromotionHelpers", "Aktualna promocja: "+(promotion != null ? promotion.toString() : "<brak>")+", aktywna: "+isPromotionActive());
    }

    /**
     * connect() is already called here, so callers can read the response code at once; both
     * timeouts are 20 seconds.
     */
    private HttpURLConnection openConnection2(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestProperty("Connection", "close");
        connection.setRequestMethod("GET");
        connection.setConnectTimeout(20 * 1000);
        connection.setReadTimeout(20 * 1000);
        connection.setDoInput(true);
        connection.connect();
        return connection;
    }

    private static File getBannerFile(Context context) {
        // Named after the api_lang string, so each language keeps its own banner and JSON pair.
        return new File(context.getFilesDir(), String.format("promotion_%s.png", context.getString(R.string.api_lang)));
    }

    private static File getJsonFile(Context context) {
        return new File(context.getFilesDir(), String.format("promotion_%s.json", context.getString(R.string.api_lang)));
    }

    /**
     * Has a side effect: the first call for a given active promotion number stores that number and
     * returns true, and later calls return false until the number changes. Because the stored
     * default is 0, a promotion numbered 0 is never reported as new.
     */
    public boolean isNewPromotion() {
        boolean isNew = isPromotionActive() && preferences.getLong("CFG_PROMOTION_NUMBER", 0) != promotion.number;

        if (isNew) {
            Logger.info("PromotionHelpers", "Oznaczenie promocji nr "+promotion.number+" za starą");
            preferences.edit().putLong("CFG_PROMOTION_NUMBER",promotion.number).apply();
        }

        return isNew;
    }

    public void fetchPromotion() {
        // Throttle of 1000 ms: with a stored time of 10000 and a current time of 10500, 11000 >
        // 10500, so the fetch is skipped.
        if (preferences.getLong("REFRESH_PROM_DATE",0)+1000 > System.currentTimeMillis()) {
            Logger.info("PromotionHelpers", "Ostatnie sprawdzenie odbyło się niedawno. Anulowanie.");
            return;
        }
        try {
            Logger.info("PromotionHelpers", "Pobranie informacji o promocji...");
            // Recorded before the request, so a failed attempt also counts toward the throttle.
            preferences.edit().putLong("REFRESH_PROM_DATE", System.currentTimeMillis()).apply();

            // The base address can be replaced through the app.url.promotion system property; the
            // language string and the fixed "_2.json" suffix complete the path.
            HttpURLConnection urlConnection = openConnection2(System.getProperty("app.url.promotion", "https://get.app-vendor.example/") + "ads/adv_" + context.getString(R.string.api_lang) + "_2.json");
            Logger.info("PromotionHelpers", "Resultat: " + urlConnection.getResponseCode());

            if (urlConnection.getResponseCode() == 200) {
                boolean isMd5Correct = false;
                String txt = StringUtils.streamToString(urlConnection.getInputStream(), "");
                Logger.info("PromotionHelpers", "Promocja pobrana z serwera: " + txt);
                // Parsing before the file is written means malformed JSON throws and leaves the
                // previously stored JSON untouched.
                Promotion promo = new Promotion(txt);
                Logger.info("PromotionHelpers", "Promocja pobrana z serwera: " + promo);

                {
                    FileOutputStream out = new FileOutputStream(getJsonFile(context));
                    out.write(txt.getBytes(StandardCharsets.UTF_8));
                    out.flush();
                    out.close();
                    Logger.info("PromotionHelpers", "Zapis wynik: "+getJsonFile(context).exists()+" - "+getJsonFile(context).getAbsolutePath());
                }

                // The banner is downloaded again only when the stored copy does not match the expected MD5
                File bannerFile = getBannerFile(context);
                if (bannerFile.exists()) {
                    byte[] buffer = StringUtils.readBytes(new FileInputStream(bannerFile));

                    // Compared without regard to case, so upper- or lower-case hex in the JSON
                    // both match.
                    isMd5Correct = StringUtils.md5(buffer).equalsIgnoreCase(promo.fileMd5);

                    Logger.info("PromotionHelpers", "MD5 obrazka na dysku: " + StringUtils.md5(buffer) + "  w json: " + promo.fileMd5);

                    if (isMd5Correct) {
                        Logger.info("PromotionHelpers", "MD5 obrazka się zgadza, nie trzeba pobierać. MD5: " + promo.fileMd5);
                        // The JSON has already been saved, so returning here still updates the
                        // description while skipping the image download.
                        return;
                    }
                }
                else {
                    Logger.info( "PromotionHelpers", "Brak obrazka na dysku.");
                }

                // Reached when the banner is missing or its MD5 differs; the image comes from the
                // address given in the JSON.
                urlConnection = openConnection2(promo.filePath);

                if (urlConnection.getResponseCode() == 200) {
                    byte[] buffer = StringUtils.readBytes(urlConnection.getInputStream());

                    isMd5Correct = StringUtils.md5(buffer).equalsIgnoreCase(promo.fileMd5);
                    Logger.info("PromotionHelpers", "Obrazek zajmuje: "+buffer.length+" bajtów. md5 pobranego pliku: " + StringUtils.md5(buffer) + " w json: " + isMd5Correct);

                    // Only bytes that match the expected MD5 are written. On a mismatch the old
                    // banner is deleted, so isPromotionActive reports false until a valid image is
                    // fetched. A non-200 answer leaves any existing file as it was.
                    if (isMd5Correct) {
                        Logger.info("PromotionHelpers", "Zapis obrazka do lokalizacji: " + bannerFile.getAbsolutePath());
                        FileOutputStream out = new FileOutputStream(bannerFile);
                        out.write(buffer, 0, buffer.length);
                        out.flush();
                        out.close();
                        // file_date is passed directly as the modification time, which File takes
                        // in milliseconds.
                        bannerFile.setLastModified(promo.fileDate);
                    } else {
                        if (bannerFile.exists()) {
                            bannerFile.delete();
                        }
                    }
                }
            }
        }
        catch (Exception e) {
            Logger.error("PromotionHelpers", "Błąd podczas pobierania promocji.", e);
        }
    }

    /**
     * Returns null when the file is absent or reading it throws; BitmapFactory also returns null
     * for data it cannot decode.
     */
    public Bitmap getPromotionBanner2() {
        File bannerFile = getBannerFile(context);
        if (!bannerFile.exists()) {
            return null;
        }

        try {
            return BitmapFactory.decodeStream(new FileInputStream(bannerFile));
        } catch (Exception e) {
            e.printStackTrace();
            Logger.error("PromotionHelpers", "getPromotionBanner()", e);
            return null;
        }
    }

    /**
     * Does nothing when the promotion is inactive; failures such as having no app to handle the
     * link are logged instead of thrown.
     */
    public void goToPromotion() {
        try {
            if (isPromotionActive()) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                browserIntent.setData(Uri.parse(promotion.link));
                context.startActivity(browserIntent);
            }
        }
        catch (Exception ex) {
            Logger.error("PromotionHelpers", "gotToPromotion() - error", ex);
            ex.printStackTrace();
        }
    }

    public boolean isPromotionActive() {
        if (promotion == null || !promotion.active) {
            Logger.info("PromotionHelpers", "Aktualnie brak promocji.");
            return false;
        }

        // start and stop are seconds and are scaled to milliseconds, so start 100 and stop 200
        // make the promotion active from 100000 to 200000 ms inclusive.
        if (promotion.start * 1000L > System.currentTimeMillis() || promotion.stop * 1000L < System.currentTimeMillis()) {
            Logger.info("PromotionHelpers", "Czas promocji minął.");
            return false;
        }
        // A promotion without its banner counts as inactive, because the dialog has nothing to
        // show.
        if (!getBannerFile(context).exists()) {
            Logger.info("PromotionHelpers", "Brak banera dla promocji.");
            return false;
        }

        return true;
    }

    /**
     * The dialog is closed first and then the link opens, so closing happens even if launching the
     * browser fails.
     */
    private void onGoToPromotionClicked(AlertDialog dialog, View v) {
        dialog.dismiss();
        goToPromotion();
    }

    private static void onDismissClicked(AlertDialog dialog, View v) {
        dialog.dismiss();
    }

    /**
     * Does not check isPromotionActive itself; with no banner the image view just gets a null
     * bitmap. The given activity is used for the layout and builder, while the link opens through
     * the constructor's context. isUpdate switches the close button text and shows the extra info
     * text.
     */
    public void showPromotionDialog(Activity context, boolean isUpdate) {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context, R.style.MyThemeOverlayAlertDialog);

        View dialogView = context.getLayoutInflater().inflate(R.layout.wunda_dialog_promotion, null, false);
        builder.setView(dialogView);
        final AlertDialog dialog = builder.create();

        ImageView promoBanner = dialogView.findViewById(R.id.img_promotion_banner);
        promoBanner.setImageBitmap(this.getPromotionBanner2());
        promoBanner.setOnClickListener((v) -> this.onGoToPromotionClicked(dialog, v));

        Button closeButton = dialogView.findViewById(R.id.btn_ok);
        closeButton.setText(isUpdate ? R.string.promotion_dont_show_again : R.string.ok);
        closeButton.setOnClickListener((v) -> onDismissClicked(dialog, v));

        dialogView.findViewById(R.id.txt_promotion_info).setVisibility(isUpdate ? View.VISIBLE : View.GONE);

        dialog.show();
    }
}
