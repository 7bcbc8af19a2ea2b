/*
 * Holds the data for one list row; ItemAdapter reads and rewrites these package-private fields
 * directly, with type choosing the row's layout and groupPosition its card shape.
 */
package app.util2;

import android.view.View;

public class ListItem {
    int type = 1000001;
    int groupPosition = 0;
    boolean expandable = false;
    /**
     * True by default, so a group without a header shows all of its rows.
     */
    boolean expanded = true;
    boolean clickable = true;
    int childCount = 0;
    int textColor = 0;
    View customView;
    String text = "";
    ItemClickListener clickListener = null;
    String secondaryText = "";
    ItemClickListener secondaryClickListener = null;

    static public ListItem createText(String text, int color) {
        ListItem item = new ListItem();
        item.type = 1000003;
        item.text = text;
        item.textColor = color;
        return item;
    }

    public boolean isExpanded() { return expanded; }

    public interface ItemClickListener {
        void onClick(ListItem item);
    }
}
