package com.teldevio.android.app.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;
import android.widget.TextView;

import com.teldevio.android.app.DeviceListActivity;
import com.teldevio.android.app.DeviceListActivityTest;
import com.wundasmart.app.R;

import app.device.DeviceItem;
import app.device.UserPrivilege;
import host.AppHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

/** The system list: the cloud's entries, their order, the saved copy and the fall-back to it. */
@RunWith(RobolectricTestRunner.class)
public class DeviceListModelTest {

    private AppHost host;

    @Before
    public void start() throws Exception {
        host = new AppHost();
        // Cleared so that no saved list or login from an earlier test is seen.
        AppHost.clearSettings();
    }

    @After
    public void stop() {
        host.stop();
    }

    /**
     * The device elements are wrapped in one devicelist root so they parse as a single XML
     * document.
     */
    private static List<DeviceItem> parse(String devices) throws Exception {
        NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(("<devicelist>" + devices + "</devicelist>").getBytes(StandardCharsets.UTF_8)))
                .getElementsByTagName("device");
        List<DeviceItem> items = new ArrayList<>();
        for (int i = 0; i < nodes.getLength(); i++) {
            DeviceItem item = new DeviceItem();
            item.readFromXml((Element) nodes.item(i));
            items.add(item);
        }
        return items;
    }

    @Test
    public void entriesReadFromTheCloudSortOwnSystemsFirstAndSurviveAParcel() throws Exception {
        // Ids run 3, 2, 1 and the names mix case, so input order cannot pass the sort check.
        // Privilege 4 entries (Barn, Lake house) come first, then the privilege 1 entry, even
        // though "alpha" would sort first by name.
        List<DeviceItem> items = parse("<device id=\"3\" name=\"alpha\" privileges=\"1\" tid=\"c\" online=\"t\"/>"
                + "<device id=\"2\" name=\"Lake%20house\" owner=\"Anna\" privileges=\"4\" tid=\"b\" online=\"f\" img=\"2\" lsv=\"1.0.7.14\""
                + " last_online=\"2024-01-05 14:30:00\"/>"
                + "<device id=\"1\" name=\"Barn\" privileges=\"4\" tid=\"a\" img=\"x\"/>");
        Collections.sort(items);
        assertEquals("Barn Lake house alpha", items.get(0).name + " " + items.get(1).name + " " + items.get(2).name);
        // serverState follows "online": missing gives 1, "f" gives 3, "t" gives 2.
        assertEquals(1, items.get(0).serverState);
        // A non-numeric img ("x") gives image 0.
        assertEquals(0, items.get(0).getImageNumber());
        // A missing owner reads as an empty string, not null.
        assertEquals("", items.get(0).ownerName);
        DeviceItem lake = items.get(1);
        assertEquals(3, lake.serverState);
        assertEquals(2, items.get(2).serverState);
        assertEquals(2, lake.getImageNumber());
        // 1704465000000 ms is the last_online text read as UTC.
        assertEquals(1704465000000L, lake.lastOnline.getTime());

        // The parcel keeps name, owner, text id, id, state, version, image and privilege, but not
        // lastOnline.
        Parcel p = Parcel.obtain();
        lake.writeToParcel(p, 0);
        p.setDataPosition(0);
        DeviceItem copy = DeviceItem.CREATOR.createFromParcel(p);
        assertEquals("Lake house|Anna|b|2|3|1.0.7.14|2", copy.name + "|" + copy.ownerName + "|" + copy.textId + "|" + copy.id + "|"
                + copy.serverState + "|" + copy.latestSoftwareVersion + "|" + copy.getImageNumber());
        // Privilege 4 reads as owner.
        assertEquals(UserPrivilege.owner, copy.privileges);
        assertNull(copy.lastOnline);
    }

    @Test
    public void aCloudThatDoesNotAnswerShowsTheSavedListOffline() {
        DeviceListActivityTest.loggedIn(host);
        // With both the cloud and the hub silent, the list can come only from the saved copy.
        host.cloud.stop();
        host.hub.stop();
        DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
        String saved = list.getString(R.string.devicelist_state_cached);
        // The long limit leaves room for the cloud request to give up before the saved list shows.
        host.runUntil(() -> AppHost.visibleTexts(list).contains(saved), 20000);
        List<String> shown = AppHost.visibleTexts(list);
        assertTrue(shown.toString(), shown.containsAll(List.of(list.getString(R.string.devicelist_offline_mode), "Anna")));
        // The row marked as saved must still show the system's name.
        assertEquals("Home", ((TextView) DeviceListActivityTest.row(list, saved).findViewById(R.id.txt_system_name)).getText().toString());
    }
}
