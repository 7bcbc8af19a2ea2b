package com.wundasmart.app;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/** Every layout of the app opens under the app theme, every drawable the code names loads. */
@RunWith(RobolectricTestRunner.class)
public class ResourcesLoadTest {

    /** A FragmentActivity under the app theme, so layouts holding fragments inflate as on a screen. */
    private static AppCompatActivity themedActivity() {
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class);
        controller.get().setTheme(R.style.AppTheme);
        return controller.setup().get();
    }

    @Test
    public void everyLayoutInflatesAndMeasures() throws Exception {
        AppCompatActivity activity = themedActivity();
        List<String> failed = new ArrayList<>();
        File[] files = new File("src/main/res/layout").listFiles();
        assertTrue(files.length > 100);
        for (File file : files) {
            String name = file.getName().replace(".xml", "");
            try {
                int id = R.layout.class.getField(name).getInt(null);
                FrameLayout parent = new FrameLayout(activity);
                activity.setContentView(parent);
                View root = activity.getLayoutInflater().inflate(id, parent, true);
                // DrawerLayout, like a window, insists on an exact size
                root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
                root.layout(0, 0, 1080, 1920);
                activity.getSupportFragmentManager().executePendingTransactions();
            } catch (Throwable e) {
                failed.add(name + ": " + e);
            }
        }
        assertTrue(String.join("\n", failed), failed.isEmpty());
    }

    @Test
    public void everyDrawableTheCodeNamesLoads() throws Exception {
        TreeSet<String> names = new TreeSet<>();
        Pattern named = Pattern.compile("(?<![\\w.])R\\.drawable\\.(\\w+)");
        try (Stream<Path> sources = Files.walk(Paths.get("src/main/java"))) {
            for (Path p : (Iterable<Path>) sources.filter(Files::isRegularFile)::iterator) {
                Matcher m = named.matcher(new String(Files.readAllBytes(p)));
                while (m.find())
                    names.add(m.group(1));
            }
        }
        assertTrue(names.size() > 100);
        AppCompatActivity activity = themedActivity();
        List<String> failed = new ArrayList<>();
        for (String name : names) {
            try {
                Drawable d = ContextCompat.getDrawable(activity, R.drawable.class.getField(name).getInt(null));
                assertNotNull(d);
                d.setBounds(0, 0, 48, 48);
                d.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(48, 48, android.graphics.Bitmap.Config.ARGB_8888)));
            } catch (Throwable e) {
                failed.add(name + ": " + e);
            }
        }
        assertTrue(String.join("\n", failed), failed.isEmpty());
    }
}
