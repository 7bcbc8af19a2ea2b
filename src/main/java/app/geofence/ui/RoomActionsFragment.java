/*
 * Shows a wizard step that lists every room with its enter and leave location actions, and lets
 * the user edit one room's actions or copy them from one room to others. loadRooms rebuilds the
 * shared rooms list from the API cache store, and RoomListAdapter draws rows from that same list.
 * Tapping a row runs two single-choice dialogs, first the leave action and then the enter action,
 * and confirmCopy writes both in one register batch. The copy button picks a source room, then
 * checked target rooms, and applyCopy writes the source's raw values to each target. Each
 * successful write reloads the list.
 */
package app.geofence.ui;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.device.RoomTree;
import app.device.SignalThresholds;
import app.dialog.DialogUtils2;
import app.location.GeoFenceHelpers;

import com.teldevio.android.app.MyApp;
import com.teldevio.android.app.api.DeviceApi;
import com.teldevio.android.app.api.Register;
import com.teldevio.android.app.api.ThermostatZone;
import com.teldevio.android.app.wizard.WizardFragment;
import com.wundasmart.app.R;

import java.util.ArrayList;
import java.util.List;

public class RoomActionsFragment extends WizardFragment {

    public List rooms;
    private RecyclerView roomListView;
    private RoomListAdapter adapter;

    /**
     * Snapshot of one room's location actions, read once at construction, so a row shows the
     * values from the last loadRooms call until the list is rebuilt.
     */
    public class RoomActionItem {
        ThermostatZone geofence;
        String enterText;
        String leaveText;
        boolean hasActions;

        private RoomActionItem(ThermostatZone g) {
            geofence = g;
            leaveText = g.getRoom().findEntry("loc_out").getDisplayValue();
            enterText = g.getRoom().findEntry("loc_in").getDisplayValue();

            // True when either of the two registers named in SignalThresholds.locKeys parses to a
            // nonzero value (parseIntValue is given 0 here).
            hasActions = g.getRoom().findEntry(SignalThresholds.locKeys[0]).parseIntValue(0) != 0 ||
                    g.getRoom().findEntry(SignalThresholds.locKeys[1]).parseIntValue(0) != 0;
        }
    }

    /**
     * First copy step, choosing the source room: each item id is the room's cache-store index as
     * text, so picking "2" makes onCopyRoomSelected load getRoom(2).
     */
    private void showCopyActionDialog() {
        List items = new ArrayList<>();
        final RoomTree cacheStore = MyApp.getApiConfig().getCacheStore();
        for(int i = 0; i < cacheStore.getRoomCount(); i++)
            items.add(new DialogUtils2.MultiSelectItem(Integer.toString(i), false, GeoFenceHelpers.buildDescription(cacheStore.getRoom(i))));

        DialogUtils2.showSingleChoiceDialog(getActivity(),  getString(R.string.geofencing_copy_action_title),
                getString(R.string.geofencing_copy_action_subtitle),
                getActivity().getString(R.string.cancel), getActivity().getString(R.string.ok), items,
                i -> onCopyRoomSelected(cacheStore, i)
                );
    }

    /**
     * Reads the fragment's rooms field directly, so the count and rows follow that list and the
     * adapter must be notified after every change to it.
     */
    public class RoomListAdapter extends RecyclerView.Adapter {

        private void onItemClicked(RoomActionItem item, View v) {
            showEditDialog(item.geofence);
        }

        @Override
        public int getItemCount() {
            return rooms.size();
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int pos) {
            final RoomViewHolder h = (RoomViewHolder) holder;
            final RoomActionItem item = (RoomActionItem) rooms.get(pos);

            h.roomName.setText(Html.fromHtml(item.geofence.getName()));
            h.actionIn.setText(getString(R.string.geofencing_action_enter) + ": " + item.enterText);
            h.actionOut.setText(getString(R.string.geofencing_action_leave) + ": " + item.leaveText);

            // The listener is set again on each bind because holders are reused; it captures the
            // item for this position only.
            h.itemView.setOnClickListener(view -> onItemClicked(item, view));
        }

        protected class RoomViewHolder extends RecyclerView.ViewHolder {
            public View itemView;
            public TextView roomName;
            public TextView actionIn;
            public TextView actionOut;

            public RoomViewHolder(View itemView) {
                super(itemView);
                this.itemView = itemView;

                roomName = (TextView) itemView.findViewById(R.id.txt_RoomName);
                actionIn = (TextView) itemView.findViewById(R.id.txt_action_in);
                actionOut = (TextView) itemView.findViewById(R.id.txt_action_out);
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.location_room_item, parent, false);
            return new RoomViewHolder(v);
        }
    }

    public RoomActionsFragment() {
        rooms = new ArrayList<>();
    }

    /**
     * Second copy step: lists every loaded room except the source, matched by room id, as
     * checkable targets.
     */
    private void copyRoomActions(final ThermostatZone g) {
        List roomItems = new ArrayList<>();
        for(int i = 0; i < rooms.size(); i++) {
            ThermostatZone other = ((RoomActionItem)rooms.get(i)).geofence;
            if(other.getRoomId() == g.getRoomId())
                continue; // Skip current room

            // The id is the zone base, not the list index, because applyCopy passes it straight to
            // the register batch as the target address.
            roomItems.add(new DialogUtils2.MultiSelectItem(Integer.toString(other.getZoneBase()), false, other.getName()));
        }

        DialogUtils2.showMultiChoiceDialog(getActivity(), getString(R.string.geofencing_copy_action_to_room),
                GeoFenceHelpers.buildDescription(g),
                getString(R.string.cancel), getString(R.string.copy),
                roomItems,
                list -> applyCopy(g, list));
    }

    /**
     * Items follow the register's option order, not the order of the key array, and a key listed
     * twice gives two items. With a register value of 3, the item keyed "3" is the checked one.
     */
    private List buildActionItems(Register reg, String [] exclusionKeys) {
        // Only the options whose key is listed; the current value is preselected
        ArrayList rl = new ArrayList();

        ArrayList<Register.Choice> choices = (ArrayList<Register.Choice>)reg.getOptions();
        for(Register.Choice choice : choices) {
            for(String key : exclusionKeys) {
                if(choice.key.equals(key))
                    rl.add(new DialogUtils2.MultiSelectItem(key, Integer.toString(reg.parseIntValue(0)).equals(key), choice.label));
            }
        }

        return rl;
    }

    private void onCopyRoomSelected(RoomTree roomTree, DialogUtils2.MultiSelectItem item) {
        // The id holds the cache-store index set in showCopyActionDialog.
        final int id = Integer.parseInt(item.id);
        copyRoomActions(roomTree.getRoom(id));
    }

    /**
     * Only checked entries add writes, two per target, so three checked rooms give six register
     * writes. With none checked, the empty batch still goes through the progress dialog.
     */
    private void applyCopy(final ThermostatZone g, List selection) {
        final DeviceApi.RegisterBatch batch = new DeviceApi.RegisterBatch();

        for(Object l : selection) {
            DialogUtils2.MultiSelectItem entry = (DialogUtils2.MultiSelectItem) l;
            if(!entry.checked)
                continue;

            final int room = Integer.parseInt(entry.id);
            // Raw values, not display text, are copied, so each target receives the source's
            // stored setting.
            batch.add(room, "loc_in", g.getRoom().findEntry("loc_in").getRawValue());
            batch.add(room, "loc_out", g.getRoom().findEntry("loc_out").getRawValue());
        }

        DialogUtils2.showProgressDialog(getActivity(), new DialogUtils2.BackgroundTask() {
            @Override
            public void execute() throws Exception {
                MyApp.getApiConfig().setRegisters(batch);
            }

            @Override
            public void onSuccess() {
                // Success reloads the rooms so the target rows show the new action texts.
                loadRooms();
            }
        });
    }

    private void onHelpClicked(View v) {
        DialogUtils2.showVideoHelpDialog(getActivity(), getString(R.string.geofencing_edit_room_actions), R.raw.wunda_help_set_room_actions,
                R.string.geofencing_help_edit_room_actions_text);
    }

    private void onOkClicked(View v) {
        goNext();
    }

    private void onCopyClicked(View v) {
        showCopyActionDialog();
    }

    /**
     * The chosen items' ids are option keys and are written as the new register values. Both go to
     * the edited room's zone base in a single batch, so enter and leave are written together.
     */
    private void confirmCopy(ThermostatZone g, DialogUtils2.MultiSelectItem out, DialogUtils2.MultiSelectItem in) {
        DialogUtils2.showProgressDialog(getActivity(), new DialogUtils2.BackgroundTask() {
            @Override
            public void execute() throws Exception {
                DeviceApi.RegisterBatch batch = new DeviceApi.RegisterBatch();
                batch.add(g.getZoneBase(), "loc_in", in.id);
                batch.add(g.getZoneBase(), "loc_out", out.id);
                MyApp.getApiConfig().setRegisters(batch);
            }

            @Override
            public void onSuccess() {
                loadRooms();
            }
        });
    }

    private void showSecondDialog(List inActionItems, ThermostatZone g, DialogUtils2.MultiSelectItem out) {
        DialogUtils2.showSingleChoiceDialog(getActivity(), getString(R.string.geofence_dialog_title2),
                getString(R.string.geofence_dialog_subtitle2), getString(R.string.cancel), getString(R.string.ok), inActionItems,
                in -> confirmCopy(g, out, in));
    }

    /**
     * Edit flow: the leave choice is taken first and passed along with the prebuilt enter list, so
     * confirmCopy receives both before anything is written.
     */
    private void showEditDialog(ThermostatZone g) {
        if(!DialogUtils2.canShowDialog(getActivity()))
            return;

        // Leave offers only keys 0, 2, 3 and 5, and enter only 0, 1, 6 and 8; options with other
        // keys never appear.
        List outActionItems = buildActionItems(g.getRoom().findEntry("loc_out"), new String[] { "0", "2", "3", "5" });
        final List inActionItems = buildActionItems(g.getRoom().findEntry("loc_in"), new String [] { "0", "1", "6", "8"});

        DialogUtils2.showSingleChoiceDialog(getActivity(), getString(R.string.geofence_dialog_title1),
                getString(R.string.geofence_dialog_subtitle1), getString(R.string.cancel), getString(R.string.next),
                outActionItems, out -> showSecondDialog(inActionItems, g, out)
                );
    }

    /**
     * Lets loadRooms be called off the main thread, for example from a background task callback,
     * while the adapter is still notified on the UI thread.
     */
    private void notifyAdapterOnUiThread() {
        getActivity().runOnUiThread(() -> notifyAdapter());
    }

    private void notifyAdapter() {
        adapter.notifyDataSetChanged();
    }

    public static RoomActionsFragment newInstance() { return new RoomActionsFragment(); }

    /**
     * Does nothing when no API config exists yet, leaving the list as it was.
     */
    private void loadRooms() {
        if(MyApp.getApiConfig() == null)
            return;

        final ArrayList rl = MyApp.getApiConfig().getCacheStore().getRooms();
        // The list is cleared and refilled in place because the adapter reads this same field.
        rooms.clear();
        for(ThermostatZone g : (ArrayList<ThermostatZone>) rl)
            rooms.add(new RoomActionItem(g));

        notifyAdapterOnUiThread();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.fragment_wizard_gf_roomactions, container, false);

        v.findViewById(R.id.btn_ok).setOnClickListener(view -> onOkClicked(view));
        v.findViewById(R.id.btn_copy).setOnClickListener(view -> onCopyClicked(view));
        v.findViewById(R.id.btn_Help).setOnClickListener(view -> onHelpClicked(view));

        adapter = new RoomListAdapter();
        roomListView = ((RecyclerView) v.findViewById(R.id.lv_RoomList));
        // The list's own size does not change with its contents, so RecyclerView can skip relayout
        // of the list when items change.
        roomListView.setHasFixedSize(true);
        roomListView.setLayoutManager(new LinearLayoutManager(getContext()));
        roomListView.setAdapter(adapter);

        // Rooms are loaded on first creation, and after a restore when the new instance's list
        // starts empty.
        if (savedInstanceState == null || rooms.isEmpty())
            loadRooms();

        return v;
    }
}
