package app.binding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;


import com.wundasmart.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

/** R, the resources, the app theme and the manifest as Robolectric sees them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AppResourcesTest {

    @Test
    public void appLayoutInflatesUnderTheAppThemeAndBinds() {
        Application app = RuntimeEnvironment.getApplication();
        // The theme wrapper supplies AppTheme's attributes to the layout; the bare application
        // would not apply that theme.
        View root = LayoutInflater.from(new ContextThemeWrapper(app, R.style.AppTheme)).inflate(R.layout.more_help, null);
        // The binding must wrap the very view it was given, not a copy.
        assertSame(root, MoreHelpBinding.bind(root).getRoot());
    }

    @Test
    public void manifestNamesTheLauncher() {
        Application app = RuntimeEnvironment.getApplication();
        // setPackage limits the query to this app's own activities.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(launcher, 0);
        // Exactly one launcher entry is expected.
        assertEquals(1, found.size());
        assertEquals("com.teldevio.android.app.DeviceListActivity", found.get(0).activityInfo.name);
    }
}
