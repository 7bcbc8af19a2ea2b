/*
 * Maps help keys to web addresses and opens support pages in the app's in-app browser. A static
 * list of key and URL entries, filled once when the class loads, backs findUrl and openHelp.
 * supportUrl, openQuestionPage and openStepPage build support-site addresses from the app's
 * language string and the value of an integer resource.
 */
package app.help;

import android.content.Context;

import com.teldevio.android.app.activities.WebBrowserActivity;
import com.wundasmart.app.R;

import java.util.ArrayList;

public abstract class HelpLinks {

    public static String language = "en";

    private static ArrayList entries = new ArrayList();

    /**
     * Scans the list in order and returns the URL of the first entry whose key matches, or null;
     * the stored language is never compared.
     */
    public static String findUrl(String key) {
        for (int i = 0; i < entries.size(); i++) {
            final HelpEntry e = (HelpEntry) entries.get(i);
            if (e.key.equals(key)) return e.url;
        }
        return null;
    }

    public static String supportUrl(Context context, int support_page, boolean questionLink) {
        // This compares resource ids, not resource values; the main page gets only the language
        // path.
        if (support_page == R.integer.SupportPage_MAIN) {
            return "https://support.heating-co.example/" + context.getString(R.string.api_lang);
        }

        // For a page whose integer resource resolves to 42, the question form ends in
        // "/question,42/#start" and the short form ends in "/short,42/".
        if (questionLink) {
            return "https://support.heating-co.example/" + context.getString(R.string.api_lang) + "/question,"
                    + context.getResources().getInteger(support_page) + "/"
                    + "#start";
        } else {
            return "https://support.heating-co.example/" + context.getString(R.string.api_lang) + "/short,"
                    + context.getResources().getInteger(support_page) + "/";
        }
    }

    static {
        // Static initialization follows source order, so this runs after the field initializers
        // above and entries already exists here.
        addEntry(language, "HELP_GeneralSupportPage", "https://support.heating-co.example/");
        addEntry(language, "HELP_Wizard_AddSystem", "https://www.heating-co.example/homes/help-articles/how-to-add-a-system/");
        addEntry(language, "HELP_DeviceConnectError2", "https://www.heating-co.example/homes/help-articles/");
        addEntry(language, "HELP_Wizard_AddSystem", "https://www.heating-co.example/homes/support-hub/");
    }

    private static void addEntry(String language, String key, String url) {
        HelpEntry e = new HelpEntry();
        e.key = key;
        e.language = language;
        e.url = url;

        entries.add(e);
    }

    public static void openHelp(Context context, String key) {
        // A null or empty key opens nothing, and an unknown key falls back to the support hub
        // page.
        if (key == null || key.isEmpty()) return;
        String id = findUrl(key);
        if (id != null) {
            WebBrowserActivity.launch(context, id);
        } else {
            WebBrowserActivity.launch(context, "https://www.heating-co.example/homes/support-hub/");
        }
    }

    public static void openQuestionPage(Context context, int support_page) {
        WebBrowserActivity.launch(context, supportUrl(context, support_page, true));
    }

    public static void openStepPage(Context context, int support_page) {
        // Builds the same address shape as supportUrl, but with the "st," path and no main-page
        // check.
        WebBrowserActivity.launch(context, "https://support.heating-co.example/" + context.getString(R.string.api_lang) + "/st,"
                + context.getResources().getInteger(support_page) + "/");
    }

    private static class HelpEntry {
        String language = "";
        String key;
        String url;
    }
}
