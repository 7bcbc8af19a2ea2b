package app.util2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.wundasmart.app.R;

import host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** The grouped card list the settings, geofencing and room screens fill. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowFastPath.class)
public class ItemAdapterTest {
    private final List<String> clicked = new ArrayList<>();

    private class Row extends ListItem {
        Row(String t) {
            text = t;
        }
    }

    private ItemAdapter adapter(AppCompatActivity activity) {
        return new ItemAdapter(activity) {
            @Override
            public BaseViewHolder createGroupViewHolder(View root) {
                BaseViewHolder h = new BaseViewHolder(root) { };
                h.contentContainer.addView(new TextView(activity));
                return h;
            }

            @Override
            public void bindGroupViewHolder(ListItem item, RecyclerView.ViewHolder holder) {
                ((TextView) ((BaseViewHolder) holder).contentContainer.getChildAt(0)).setText(item.text);
            }

            @Override
            public void onGroupClicked(ListItem item) {
                clicked.add(item.text);
            }
        };
    }

    private static List<ListItem> rows(String... texts) {
        List<ListItem> l = new ArrayList<>();
        for (String t : texts)
            l.add(ListItem.createText(t, 0));
        return l;
    }

    /** The list's texts, below the action bar's title. */
    private static List<String> texts(AppCompatActivity activity) {
        // the rows move in with the list's animations
        org.robolectric.shadows.ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        List<String> t = AppHost.visibleTexts(activity);
        return t.subList(1, t.size());
    }

    @Test
    public void groupsFoldUnderTheirHeaderAndButtonsAndHelpCallBack() {
        ActivityController<AppCompatActivity> c = Robolectric.buildActivity(AppCompatActivity.class);
        c.get().setTheme(R.style.AppTheme);
        AppCompatActivity activity = c.setup().get();
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        activity.setContentView(list);
        ItemAdapter a = adapter(activity);
        List<ListItem> plain = new ArrayList<>(List.of(new Row("one"), new Row("two")));
        a.addPlainGroup(plain);
        ListItem folded = a.addExpandableGroup(rows("a", "b", "c"), "More", false);
        a.addGroupWithHeader(rows("x"), "Open");
        a.addEmptyGroup("Nothing here");
        a.addPlainGroup(new ArrayList());
        a.addButton("Go", item -> clicked.add("Go"));
        a.addTwoButtons("Left", item -> clicked.add("Left"), "Right", item -> clicked.add("Right"));
        a.addMoreHelp(item -> clicked.add("help"));
        list.setAdapter(a);

        // one, two | More (folded) | Open, x | Nothing here | Go | Left/Right | help
        assertEquals(9, a.getItemCount());
        assertSame(folded, a.getItem(2));
        assertEquals("Open", a.getItem(3).text);
        assertNull(a.getItem(9));
        assertEquals(List.of("one", "two", "More", "Open", "x", "Nothing here", "Go", "Left", "Right", activity.getString(R.string.more_help)),
                texts(activity));

        OpenSystem.click(activity.getWindow().getDecorView(), "More");
        assertEquals(12, a.getItemCount());
        assertEquals("c", a.getItem(5).text);
        assertEquals(List.of("one", "two", "More", "a", "b", "c", "Open"), texts(activity).subList(0, 7));
        OpenSystem.click(activity.getWindow().getDecorView(), "More");
        assertEquals(9, a.getItemCount());

        for (String t : new String[] {"two", "x", "Open", "Go", "Left", "Right", activity.getString(R.string.more_help)})
            OpenSystem.click(activity.getWindow().getDecorView(), t);
        // a plain row reports itself; a text row and a fixed header do nothing
        assertEquals(List.of("two", "Go", "Left", "Right", "help"), clicked);

        // a custom row below a group is bound again when the group opens
        ItemAdapter custom = adapter(activity);
        custom.addExpandableGroup(rows("p"), "Fold", false);
        TextView info = new TextView(activity);
        info.setText("info");
        custom.addCustomView(info);
        list.setAdapter(custom);
        assertEquals(List.of("Fold", "info"), texts(activity));
        OpenSystem.click(activity.getWindow().getDecorView(), "Fold");
        assertEquals(List.of("Fold", "p", "info"), texts(activity));
    }
}
