/*
 * Shows the parameters of one item-loader configuration, picked by the "ARG_PARAM_ID" argument, as
 * expandable sections, and lets the user edit them through dialogs. onCreateView builds the
 * RecyclerView and adapter, reads paramId and calls loadParams, which turns the loader's entries
 * into ParamItems grouped under section headings. A row click goes from the adapter through
 * onParamClicked to editParam, which picks a dialog by entry type and register type. Dialogs
 * return values through sendDataPoint or submit, which write a RegisterBatch in a background task
 * and redraw the list on success. paramId, adapter and moreHelpButton are set in onCreateView and
 * read by the later methods.
 */
package app.ui.device;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.dialog.DateTimeDialogFragment;
import app.dialog.DialogFactory;
import app.dialog.DialogUtils2;

import com.teldevio.android.app.MyApp;
import com.teldevio.android.app.api.DeviceApi;
import com.teldevio.android.app.api.DeviceInfo;
import com.teldevio.android.app.api.Register;
import com.wundasmart.app.R;

import app.util2.DataPointSender;
import app.util2.ItemAdapter;
import app.util2.ListItem;
import app.util2.Logger;
import app.util2.RequestSubmitter;

import app.config.ItemLoader;

import java.util.ArrayList;
import java.util.List;

import app.help.HelpLinks;

import app.device.AccessMode;

public class DeviceSettingsFragment extends BaseDeviceFragment implements DataPointSender, RequestSubmitter {
    private RecyclerView recyclerView;

    /**
     * One list row: a loader entry paired with the register found by its vid and tid, which is
     * null when the configuration has no match for them.
     */
    public class ParamItem extends ListItem {
        public Register register;
        public ItemLoader.Item entry;

        public int iconRes = 0;
        public String subtitle = "";
        public int valueIconRes = 0;

        public ParamItem(ItemLoader.Item item) {
            super();
            entry = item;
            register = MyApp.getApiConfig().getRegister(entry.vid, entry.tid);
        }

        public String getTitle() {
            if (register != null) {
                return register.description;
            }
            return "<vid: " + entry.vid + ", tid: " + entry.tid;
        }

        /**
         * The bitmask types BoostCFG and RoomMask show an edit prompt instead of their raw number;
         * RoomInZone, also edited through the multi-choice dialog, still shows its register value.
         */
        public String getValueText() {
            if (entry.type == ItemLoader.ParamType.BoostCFG || entry.type == ItemLoader.ParamType.RoomMask) {
                return getString(R.string.click_to_edit);
            }
            return register != null ? register.getDisplayWithUnit(true) : "---";
        }
    }

    public class ParamAdapter extends ItemAdapter {
        public ParamAdapter(Context context) {
            super(context);
        }

        @Override
        public BaseViewHolder createGroupViewHolder(View view) {
            return new ItemViewHolder(view);
        }

        @Override
        public void bindGroupViewHolder(ListItem item, RecyclerView.ViewHolder holder) {
            ItemViewHolder viewHolder = (ItemViewHolder)holder;
            ParamItem paramItem = (ParamItem)item;

            // A vid of -1 marks a heading entry whose tid is the text, so only the title view is
            // shown.
            if (paramItem.entry.vid == -1) {
                viewHolder.iconView.setVisibility(View.GONE);
                viewHolder.subtitleView.setVisibility(View.GONE);
                viewHolder.titleView.setVisibility(View.VISIBLE);
                viewHolder.titleView.setText(paramItem.entry.tid);
                viewHolder.valueView.setVisibility(View.GONE);
                viewHolder.valueIconView.setVisibility(View.GONE);
                viewHolder.arrowView.setVisibility(View.GONE);
            }
            else {
                // setImageResource still runs with 0; only iconRes > 0 makes the icon visible.
                viewHolder.iconView.setVisibility(paramItem.iconRes > 0 ? View.VISIBLE : View.GONE);
                viewHolder.iconView.setImageResource(paramItem.iconRes);

                // The register description goes into subtitleView and the value text into
                // titleView; an empty string hides its view.
                viewHolder.subtitleView.setVisibility(paramItem.getTitle().isEmpty() ? View.GONE : View.VISIBLE);
                viewHolder.subtitleView.setText(paramItem.getTitle());

                viewHolder.titleView.setVisibility(paramItem.getValueText().isEmpty() ? View.GONE : View.VISIBLE);
                viewHolder.titleView.setText(paramItem.getValueText());

                viewHolder.valueView.setVisibility(paramItem.subtitle.isEmpty() ? View.GONE : View.VISIBLE);
                viewHolder.valueView.setText(paramItem.subtitle);

                viewHolder.valueIconView.setVisibility(paramItem.valueIconRes > 0 ? View.VISIBLE : View.GONE);
                viewHolder.valueIconView.setImageResource(paramItem.valueIconRes);

                // A row with no register shows no arrow, since editParam ignores clicks on it;
                // getTitle and getValueText tolerate null as well.
                viewHolder.arrowView.setVisibility(paramItem.register == null || paramItem.register.buildPrivilege(MyApp.getApiConfig().getAccessLevel()) != AccessMode.write ? View.GONE : View.VISIBLE);
            }
        }

        @Override
        public void onGroupClicked(ListItem listItem) {
            // Clicks are routed back to the fragment, which decides whether and how the parameter
            // can be edited.
            onParamClicked(DeviceSettingsFragment.this, ((ParamItem)listItem));
        }

        public class ItemViewHolder extends BaseViewHolder {
            ImageView iconView;
            TextView subtitleView;
            TextView titleView;
            TextView valueView;
            ImageView valueIconView;
            ImageView arrowView;

            public ItemViewHolder(View itemView) {
                super(itemView);

                // Each holder inflates the row layout into the base holder's contentContainer, so
                // the row content sits inside the view that the base adapter manages.
                View view = LayoutInflater.from(DeviceSettingsFragment.this.getContext()).inflate(R.layout.room_details_config_item, contentContainer, false);
                contentContainer.addView(view);

                iconView = (ImageView)view.findViewById(R.id.img_deviceicon);
                valueIconView = (ImageView)view.findViewById(R.id.img_Value);
                subtitleView = (TextView)view.findViewById(R.id.txt_Text1);
                titleView = (TextView)view.findViewById(R.id.txt_Text2);
                valueView = (TextView)view.findViewById(R.id.txt_Value);
                arrowView = (ImageView)view.findViewById(R.id.img_arrow);
            }
        }
    }


    private View moreHelpButton;

    static void onParamClicked(DeviceSettingsFragment f, ParamItem item) {
        f.editParam(item);
    }

    static void onParamSaved(DeviceSettingsFragment f) {
        f.notifyAdapterChanged();
    }

    private ParamAdapter adapter;

    /**
     * Index into getItemLoaders(), read from the arguments in onCreateView and used by loadParams
     * and getTitle.
     */
    private int paramId;

    /**
     * Maps a loader help key to a support page resource; -1 means no help, and loadParams shows
     * the help button only for results above 0.
     */
    private int getHelpTextResId(String helpKey) {
        if (helpKey==null || helpKey.isEmpty()) {
            return -1;
        }

        if (helpKey.equals("boost")) {
            return R.integer.SupportPage_HowToUseBoostButtons;
        }
        else if (helpKey.equals("modeoptions")) {
            return R.integer.SupportPage_HowToUseModeOptions;
        }

        return -1;
    }

    /**
     * Entries are read in order, and each vid -1 entry closes the current section and starts a new
     * one named by its tid. Example: [heading "A", p1, p2, heading "B", p3] gives group "A" with
     * p1 and p2, then group "B" with p3. Entries before the first heading form a group with an
     * empty title, and two headings in a row add no empty group.
     */
    private void loadParams() {
        adapter.clearItems();

        List<ListItem> items = new ArrayList<>();
        String sectionTitle = "";

        for (ItemLoader.Item itemDesc : MyApp.getApiConfig().getItemLoaders().get(paramId).getEntries()) {
            if (itemDesc.vid == -1) {
                if (items.size() > 0) {
                    adapter.addExpandableGroup(items, sectionTitle, false);
                }

                sectionTitle = itemDesc.tid;
                items = new ArrayList<>();
            } else {
                items.add(new ParamItem(itemDesc));
            }
        }
        // Flushes the last section, which no further heading closes.
        if (items.size() > 0) {
            adapter.addExpandableGroup(items, sectionTitle, false);
        }

        // final so the click lambda can capture it.
        final int helpKey = getHelpTextResId(MyApp.getApiConfig().getItemLoaders().get(paramId).getHelpKey());
        moreHelpButton.setVisibility( helpKey>0 ? View.VISIBLE : View.GONE);
        if (helpKey>0) {
            moreHelpButton.setOnClickListener(v -> {showHelp(helpKey, v); });
        }

        notifyAdapterChanged();
    }


    private void showHelp(int id, View v) {
        HelpLinks.openQuestionPage(requireContext(), id);
    }

    /**
     * Each checked item's id is a bit position, and the set bits are ORed into one value. Example:
     * ids "0" and "2" give 1 | 4 = 5, sent as "5". For id "31", 1 << 31 is a negative int that
     * sign-extends to 0xFFFFFFFF80000000 as a long; the 0xffffffffL mask keeps only 0x80000000, so
     * the value sent is 2147483648.
     */
    private void saveSelectedBits(ParamItem param, List<DialogUtils2.MultiSelectItem> items) {
        long value = 0;
        long shifter = 0;

        for (int i=0; i<items.size(); ++i) {
            if (items.get(i).checked) {
                shifter = 1 << Integer.parseInt(items.get(i).id);
                value |= shifter & 0xffffffffL;
            }
        }

        // The write targets the register's parent number as vid and the register tid.
        sendDataPoint(param.register.parent.number, param.register.tid, Long.toString(value));
    }

    /**
     * The guards run in order: no configuration or no activity, entry type none, no register, then
     * no write privilege; any of these ends the click without a dialog.
     */
    private void editParam(ParamItem item) {
        if (MyApp.getApiConfig() == null || getActivity() == null) {
            Logger.debug("Fragment_DeviceSettings", "Device = none");
            return;
        }

        if (item.entry.type == ItemLoader.ParamType.none) {
            Logger.debug("Fragment_DeviceSettings", "Reg type = none");
            return;
        }

        if (item.register == null) {
            Logger.debug("Fragment_DeviceSettings", "Reg = null");
            return;
        }

        if (!DialogUtils2.checkWritePrivilege(getActivity(), item.register)) {
            return;
        }

        Logger.debug("Fragment_DeviceSettings", "Param type = " + item.entry.type);

        switch (item.entry.type) {
            case BoostCFG:
            case RoomInZone:
            case RoomMask: {
                    // Bit i of the current register value marks room i as selected.
                    long partyMask = item.register.parseLongValue(0);
                    List<DialogUtils2.MultiSelectItem> list = new ArrayList<>();
                    // Room i maps to device vid getRoomStartVid() + i; for example a start vid of
                    // 100 and i = 2 gives device 102, pre-checked when bit 2 (value 4) is set. A
                    // room is offered only when its "enable" entry parses below 255 and, for
                    // BoostCFG, its cached room is not read-only. The item id is the room index as
                    // text, which saveSelectedBits uses as the bit number.
                    for (int i = 0; i < MyApp.getApiConfig().getRoomsSize(); i++) {
                        int roomTid = MyApp.getApiConfig().getRoomStartVid() + i;
                        DeviceInfo dev = MyApp.getApiConfig().findDevice(roomTid);
                        if (dev.findEntry("enable").parseIntValue(255) < 255
                            && (item.entry.type != ItemLoader.ParamType.BoostCFG || !MyApp.getApiConfig().getCacheStore().getRoom(i).isReadOnly()) ) {
                            list.add(new DialogUtils2.MultiSelectItem(Integer.toString(i), (partyMask & (1 << i)) != 0, dev.findEntry("name").getDisplayValue()));
                        }
                    }

                    // The hot water item uses id 31, so saveSelectedBits sets bit 31 when it is
                    // checked.
                    if (item.entry.type == ItemLoader.ParamType.BoostCFG && MyApp.appServices.isHotWaterAvailable()) {
                        // any bit from 31 upwards marks the hot water entry as selected
                        list.add(new DialogUtils2.MultiSelectItem(Integer.toString(31), (partyMask & ~0x7fffffffL) != 0, getString(R.string.devmenu_hotwater)));
                    }

                    // No dialog opens when no room, and no hot water entry, qualifies.
                    if (list.size() > 0) {
                        DialogUtils2.showMultiChoiceDialog(getActivity(), item.register.description, null, getString(R.string.cancel), getString(R.string.ok), list, (items)-> { saveSelectedBits(item, items); });
                    }
                }
                break;

            // The dialog is chosen by the register's type string; any other type does nothing on
            // click.
            case auto: {
                if (item.register.getType().equals("enum")) {
                    // sendDataPoint is the callback, so the chosen value goes through submit like
                    // every other write.
                    DialogUtils2.showSingleDeviceChoice(getActivity(), item.register, this::sendDataPoint);
                }
                else if (item.register.getType().equals("float") || item.register.getType().equals("int")) {
                    // Create an instance of the dialog fragment and show it
                    DialogFactory.newInstanceFromConfig(this, item.register)
                            .show(getParentFragmentManager(), "");
                }
                else if (item.register.getType().equals("unixtime")) {
                    // Create an instance of the dialog fragment and show it
                    DateTimeDialogFragment.newInstance(this, item.register)
                            .show(getParentFragmentManager(), "");
                }
                }
                break;

            default:
                break;
        }
    }

    private void notifyAdapterChanged() {
        adapter.notifyDataSetChanged();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle state) {
        View view = inflater.inflate(R.layout.fragment_settings_list, parent, false);
        recyclerView = (RecyclerView)view.findViewById(R.id.rv_paramslist);
        recyclerView.setHasFixedSize(false);

        // Create your layout manager
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        // Set your adapter
        adapter = new ParamAdapter(getActivity());
        recyclerView.setAdapter(adapter);

        moreHelpButton = view.findViewById(R.id.more_help);
        moreHelpButton.setVisibility(View.GONE);

        // A missing key gives Bundle's default of 0, the first loader.
        paramId = getArguments().getInt("ARG_PARAM_ID");
        Logger.debug("Fragment_DeviceSettings", "onCreateView()");

        // Runs after the adapter and moreHelpButton exist, since loadParams uses both.
        loadParams();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebinds every row so values that changed while paused are shown.
        notifyAdapterChanged();
    }

    /**
     * setRegisters runs inside the progress dialog's background task; only onSuccess redraws the
     * list, and this class adds no handling for a failed write.
     */
    @Override
    public void submit(DeviceApi.RegisterBatch regBatch) {
        DialogUtils2.showProgressDialog(getActivity(), new DialogUtils2.BackgroundTask() {

            @Override
            public void execute() throws Exception {
                MyApp.getApiConfig().setRegisters(regBatch);
            }

            @Override
            public void onSuccess() {
                onParamSaved(DeviceSettingsFragment.this);
            }
        });
    }

    @Override
    public String getTitle() {
        // The screen title comes from the same loader that loadParams lists.
        return MyApp.getApiConfig().getItemLoaders().get(paramId).getTitle();
    }

    /**
     * Wraps a single register write in a batch so that it takes the same path as submit.
     */
    @Override
    public void sendDataPoint(int vid, String tid, String value) {
        DeviceApi.RegisterBatch regBatch = new DeviceApi.RegisterBatch();
        regBatch.add(vid, tid, value);
        submit(regBatch);
    }
}
