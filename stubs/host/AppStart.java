// The start of the program as the phone runs it, here: Robolectric creates MyApp and launches the
// manifest's launcher activity, with the cloud and hub stand-ins on loopback, and this prints what
// each screen shows as it goes (login, the system list, the opened system's home page). It does the
// host's part only (AppHost) and drives the app's own classes; run it with the command in README.
package host;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.teldevio.android.app.DeviceActivity;
import com.teldevio.android.app.DeviceListActivity;
import com.teldevio.android.app.LoginActivity;
import com.teldevio.android.app.api.DeviceService;
import com.wundasmart.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppStart {

    private static void print(String screen, List<String> texts) {
        System.out.println();
        System.out.println("== " + screen);
        for (String t : texts)
            System.out.println("   " + t);
    }

    @Test
    public void run() throws Exception {
        AppHost host = new AppHost();
        try {
            AppHost.clearSettings();
            host.provideService(DeviceService.class);

            Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(AppHost.app().getPackageName());
            ResolveInfo launcher = AppHost.app().getPackageManager().queryIntentActivities(main, 0).get(0);
            main.setClassName(AppHost.app(), launcher.activityInfo.name);
            // Android launches the activity the launcher entry names; here the first resolved
            // entry only fills the intent, and the activity built is always DeviceListActivity.
            DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class, main).setup().get();

            LoginActivity login = host.startRequested(list, LoginActivity.class).get();
            print("Login (nobody logged in)", AppHost.visibleTexts(login));
            ((EditText) login.findViewById(R.id.et_email)).setText(AppHost.LOGIN);
            ((EditText) login.findViewById(R.id.et_password)).setText(AppHost.PASSWORD);
            login.findViewById(R.id.btn_login).performClick();
            host.runUntil(login::isFinishing, 20000);
            AppHost.returnResult(list, login);

            RecyclerView systems = list.findViewById(R.id.rv_devicelist);
            host.runUntil(() -> systems.getAdapter().getItemCount() > 2, 20000);
            print("System list", AppHost.visibleTexts(list));

            for (int i = 0; i < systems.getChildCount(); i++) {
                if (systems.getChildAt(i).findViewById(R.id.ll_system).getVisibility() == android.view.View.VISIBLE) {
                    systems.getChildAt(i).performClick();
                    break;
                }
            }
            DeviceActivity device = host.startRequested(list, DeviceActivity.class).get();
            host.runUntil(() -> device.findViewById(R.id.ll_connecting).getVisibility() != android.view.View.VISIBLE
                    || device.isFinishing(), 30000);
            host.runUntil(() -> device.findViewById(R.id.rv_RoomList) != null || device.isFinishing(), 10000);
            print("Home page of the system", AppHost.visibleTexts(device));
        } finally {
            host.stop();
        }
    }
}
