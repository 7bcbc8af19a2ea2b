package com.teldevio.android.app.rooms;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.device.RoomTree;
import app.dialog.DialogUtils2;

import com.teldevio.android.app.MyApp;
import com.teldevio.android.app.api.DeviceApi;
import com.teldevio.android.app.api.Register;
import com.teldevio.android.app.api.ThermostatZone;
import com.wundasmart.app.R;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Puts the cards of the rooms page in a new order: the rooms, the hot water card and the quick
 * switch. The order is kept where the rooms page reads it: a room's enable register, hot water's
 * hw_app_cfg on device 0, and the quick switch in the preference quickswitch_position<device id>.
 * Cards are dragged after a long press; Save writes the new places, counted from 0.
 */
public class RoomSortActivity extends AppCompatActivity {

    /**
     * type: 0 room, 2 hot water, 3 quick switch (the card types of the rooms page).
     */
    static class SortItem implements Comparable {
        ThermostatZone room;
        int type;
        int sortOrder;

        SortItem(int type, ThermostatZone room, int sortOrder) {
            this.type = type;
            this.room = room;
            this.sortOrder = sortOrder;
        }

        /**
         * Collections.sort is stable, so items with equal places stay in the order they were
         * added, as on the rooms page.
         */
        @Override
        public int compareTo(Object other) {
            return Integer.compare(this.sortOrder, ((SortItem) other).sortOrder);
        }
    }

    private RecyclerView recyclerView;
    private SortAdapter adapter;
    private ArrayList<SortItem> items = new ArrayList<>();

    private DeviceApi getApi() {
        return MyApp.getApiConfig();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_room_sort);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.room_sort_title);

        // Without a connected hub there are no places to read or write.
        if (getApi() == null) {
            finish();
            return;
        }
        loadItems();

        recyclerView = findViewById(R.id.rv_sort_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new SortAdapter();
        recyclerView.setAdapter(adapter);

        // Long press and drag up or down; no swipe.
        ItemTouchHelper.SimpleCallback callback = new ItemTouchHelper.SimpleCallback(
                ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0) {
            @Override
            public boolean onMove(RecyclerView rv, RecyclerView.ViewHolder from, RecyclerView.ViewHolder to) {
                // Positions are read from the holders at the time of the move, so a drag across
                // several cards arrives as one move per step.
                int fromPos = from.getAdapterPosition();
                int toPos = to.getAdapterPosition();
                // Remove and insert keep the list in step with the adapter: from 0 to 1 turns A,
                // B, C into B, A, C.
                items.add(toPos, items.remove(fromPos));
                adapter.notifyItemMoved(fromPos, toPos);
                return true;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            }
        };
        new ItemTouchHelper(callback).attachToRecyclerView(recyclerView);

        findViewById(R.id.btn_save).setOnClickListener(this::onSaveClick);
    }

    /**
     * Same cards and defaults as the rooms page: rooms by their enable value, hot water (only when
     * the hub has it) by hw_app_cfg or -1, the quick switch by its preference or -2.
     */
    private void loadItems() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        ArrayList<SortItem> list = new ArrayList<>();

        RoomTree tree = new RoomTree(getApi());
        tree.load(this);
        for (int i = 0; i < tree.getRoomCount(); ++i) {
            // A room's current place is the mode field of its tree entry.
            list.add(new SortItem(0, tree.getRoom(i), tree.getRoom(i).mode));
        }

        if (MyApp.appServices.isHotWaterAvailable()) {
            Register r = getApi().getRegister(0, "hw_app_cfg");
            // A missing register gives -1, which puts hot water before any room placed at 0 or
            // above.
            list.add(new SortItem(2, null, r != null ? r.parseIntValue(-1) : -1));
        }

        // The -2 default puts the quick switch first, before hot water's -1. So the defaults sort
        // -2, -1, 0, 1 and so on.
        list.add(new SortItem(3, null, pref.getInt("quickswitch_position" + getApi().getDeviceId(), -2)));

        // Sorts by place; cards with equal places keep the order in which they were added above.
        Collections.sort(list);
        items = list;
    }

    private void onSaveClick(View v) {
        final DeviceApi api = getApi();
        // The hub can be gone while this screen was open.
        if (api == null) {
            finish();
            return;
        }

        // Each card gets its position in the list; only changed places are written, and hot water's
        // only where the hub has the register.
        final DeviceApi.RegisterBatch batch = new DeviceApi.RegisterBatch();
        // Always overwritten in the loop, since the list always holds one quick switch card.
        int quickSwitchPosition = -2;
        for (int i = 0; i < items.size(); i++) {
            SortItem item = items.get(i);
            // A room that was at place 3 and now sits at index 1 gets "1" written; a room left at
            // its old place gets no write.
            if (item.type == 0 && item.sortOrder != i) {
                // The room's register lives on the vid counted from the hub's first room vid plus
                // the room id.
                batch.add(api.getRoomStartVid() + item.room.getRoomId(), "enable", Integer.toString(i));
            } else if (item.type == 2 && item.sortOrder != i && api.getRegister(0, "hw_app_cfg") != null) {
                batch.add(0, "hw_app_cfg", Integer.toString(i));
            } else if (item.type == 3) {
                // Stored even when unchanged; the preference is written only after the hub write
                // succeeds.
                quickSwitchPosition = i;
            }
        }
        final int quickSwitchSort = quickSwitchPosition;

        DialogUtils2.showProgressDialog(this, new DialogUtils2.BackgroundTask() {
            @Override
            public void execute() throws Exception {
                api.setRegisters(batch);
            }

            @Override
            public void onSuccess() {
                // The quick switch lives on this phone only; it is stored once the hub took the
                // rest.
                PreferenceManager.getDefaultSharedPreferences(RoomSortActivity.this).edit()
                        .putInt("quickswitch_position" + api.getDeviceId(), quickSwitchSort).apply();
                // RESULT_OK is set only after a successful write; leaving by Up or Back keeps the
                // default cancelled result.
                setResult(Activity.RESULT_OK);
                finish();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    class SortAdapter extends RecyclerView.Adapter<SortAdapter.SortViewHolder> {

        class SortViewHolder extends RecyclerView.ViewHolder {
            ImageView iconView;
            TextView nameView;

            SortViewHolder(View view) {
                super(view);
                iconView = view.findViewById(R.id.img_sort_icon);
                nameView = view.findViewById(R.id.txt_sort_name);
            }
        }

        @Override
        public SortViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new SortViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.room_sort_item, parent, false));
        }

        @Override
        public void onBindViewHolder(SortViewHolder holder, int position) {
            SortItem item = items.get(position);
            if (item.type == 0) {
                holder.nameView.setText(item.room.getName());
                // Room pictures as on the room cards; custom photos (above 255) show the first
                // variant here.
                int icon = MyApp.appServices.getRoomVariantIcon(item.room.getPicId());
                holder.iconView.setImageResource(icon > 0 ? icon : MyApp.appServices.getRoomVariantIcon((long) 1));
            } else if (item.type == 2) {
                holder.nameView.setText(R.string.devmenu_hotwater);
                holder.iconView.setImageResource(R.drawable.ic_flame_on);
            } else {
                holder.nameView.setText(R.string.quick_switch);
                holder.iconView.setImageResource(R.drawable.ic_manual);
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }
}
