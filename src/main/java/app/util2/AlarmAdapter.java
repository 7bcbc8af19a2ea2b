package app.util2;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

/**
 * List of alarms for a dialog: each row shows the alarm's icon left of its text.
 */
public class AlarmAdapter extends ArrayAdapter<AlarmAdapter.Item> {

    public static class Item {
        public final int id;
        public final int iconRes;
        public final String text;

        public Item(int id, int iconRes, String text) {
            this.id = id;
            this.iconRes = iconRes;
            this.text = text;
        }

        @Override
        public String toString() {
            // ArrayAdapter puts this text in the row.
            return text;
        }
    }

    /**
     * resource is the row layout, a TextView; 0 takes android's simple list item.
     */
    public AlarmAdapter(Context context, int resource) {
        super(context, resource != 0 ? resource : android.R.layout.simple_list_item_1);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The row layout's root must be a TextView, or this cast throws.
        TextView view = (TextView) super.getView(position, convertView, parent);
        Item item = getItem(position);
        // iconRes 0 leaves the row without an icon.
        view.setCompoundDrawablesWithIntrinsicBounds(item.iconRes, 0, 0, 0);
        // 8 dp between icon and text: 12 px at density 1.5.
        view.setCompoundDrawablePadding((int) (8 * view.getResources().getDisplayMetrics().density));
        return view;
    }
}
