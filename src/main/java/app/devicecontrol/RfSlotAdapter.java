package app.devicecontrol;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.util2.StringUtils;

import com.teldevio.android.app.api.DeviceApi;
import com.teldevio.android.app.api.DeviceInfo;
import com.teldevio.android.app.api.Register;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The hub's RF slots as getdevices.cgi?extended lists them, one row per slot with its model and,
 * for a bound slot, the version, signal and battery of the device in it.
 */
public class RfSlotAdapter extends BaseAdapter {
    /**
     * One slot element: id, model and variant as the hub reports them.
     */
    public static class SlotItem {
        /**
         * Doubles as the row id in getItemId; a slot without a readable id gets 0.
         */
        public int slotId;
        public String model;
        public int variant;
        public boolean bound;
        /**
         * Second row line, built when the list is read so the row needs no api.
         */
        public String details;

        public boolean isBound() {
            return bound;
        }
    }

    private LayoutInflater inflater;
    private ArrayList<SlotItem> slots = new ArrayList<>();
    private Handler handler = new Handler(Looper.getMainLooper());

    public RfSlotAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    private void setSlots(ArrayList<SlotItem> list) {
        slots = list;
        notifyDataSetChanged();
    }

    /**
     * Called on the poll thread. The new list is built here and swapped in on the UI thread, so the
     * list view never sees the data change without a notification.
     */
    public void refresh(DeviceApi api, Document response) {
        ArrayList<SlotItem> list = new ArrayList<>();
        NodeList tags = response.getDocumentElement().getElementsByTagName("slot");

        for (int i = 0; i < tags.getLength(); i++) {
            Element tag = (Element) tags.item(i);
            SlotItem item = new SlotItem();
            // Missing or non-numeric attributes fall back to 0, so a bad slot element still gets a
            // row.
            item.slotId = StringUtils.parseIntOr(tag.getAttribute("id"), 0);
            item.model = tag.getAttribute("model");
            item.variant = StringUtils.parseIntOr(tag.getAttribute("variant"), 0);
            item.bound = StringUtils.parseIntOr(tag.getAttribute("bound"), 0) != 0;
            // Built here on the poll thread because it asks the api for the device; getView only
            // reads the stored text.
            item.details = describe(api, item);
            list.add(item);
        }

        // Only the finished list crosses to the UI thread, and slots is replaced there, never
        // changed in place.
        handler.post(() -> setSlots(list));
    }

    private String describe(DeviceApi api, SlotItem item) {
        // An unbound slot has no device to look up.
        if (!item.isBound()) {
            return "Not bound";
        }

        String text = "Bound";
        DeviceInfo device = api.findDevice(item.slotId);
        // A bound slot whose device the api does not know shows only "Bound".
        if (device != null) {
            text += formatEntry(device, "v");
            text += formatEntry(device, "sig");
            text += formatEntry(device, "bat");
        }
        return text;
    }

    private String formatEntry(DeviceInfo device, String tid) {
        Register register = device.findEntry(tid);
        // Registers that are absent or have no value add nothing, so the text carries only the
        // parts that are known.
        if (register == null || register.getDisplayValue().isEmpty()) {
            return "";
        }
        return ", " + tid + ": " + register.getDisplayWithUnit(true);
    }

    @Override
    public int getCount() {
        return slots.size();
    }

    @Override
    public Object getItem(int i) {
        return slots.get(i);
    }

    @Override
    public long getItemId(int i) {
        return slots.get(i).slotId;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup parent) {
        View row = convertView;
        // Rows are reused; both lines are set every time, so no text is left from another slot.
        if (row == null) {
            row = inflater.inflate(android.R.layout.simple_list_item_2, parent, false);
        }
        SlotItem item = slots.get(i);

        ((TextView) row.findViewById(android.R.id.text1)).setText("Slot " + item.slotId + ": " + item.model);
        ((TextView) row.findViewById(android.R.id.text2)).setText(item.details);

        return row;
    }
}
