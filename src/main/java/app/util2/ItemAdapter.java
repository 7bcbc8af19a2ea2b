/*
 * Builds a RecyclerView list out of groups, where each group is an array of ListItem rows appended
 * in the order the add methods are called. A flat row position is worked out on every call by
 * walking those arrays: a group whose first item is not expanded contributes only that first row,
 * otherwise all of its rows. Each row's type picks both the layout inflated in onCreateViewHolder
 * and the branch taken in onBindViewHolder, which also shapes card rows by their place in the
 * group. Subclasses supply the holder and binding for ordinary group rows and receive their taps
 * through onGroupClicked.
 */
package app.util2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.shape.ShapeAppearanceModel;
import com.wundasmart.app.R;

import java.util.ArrayList;
import java.util.List;

public abstract class ItemAdapter extends RecyclerView.Adapter  {
    /**
     * Each element is a ListItem[] holding one group; getItem and getItemCount cast to that type,
     * so nothing else may be added here.
     */
    protected List groups = new ArrayList();
    /**
     * Gap placed above the first and below the last card of a group, read from the same dimension
     * as the corner radius.
     */
    private int margin = 0;

    public ItemAdapter(Context context) {
        super();
        margin = (int)context.getResources().getDimension(R.dimen.wunda_round);
        // card shapes for the first, middle and last item of a group and for a lone item
        firstItemShape = ShapeAppearanceModel.builder().setBottomLeftCornerSize(0.0F).setBottomRightCornerSize(0.0F).setTopLeftCornerSize(context.getResources().getDimension(R.dimen.wunda_round))
                .setTopRightCornerSize(context.getResources().getDimension(R.dimen.wunda_round)).build();
        // Middle rows have square corners so that neighbouring cards join into one block.
        middleItemShape = ShapeAppearanceModel.builder().setBottomLeftCornerSize(0.0F).setBottomRightCornerSize(0.0F).setTopLeftCornerSize(0.0F).setTopRightCornerSize(0.0F).build();
        lastItemShape = ShapeAppearanceModel.builder().setBottomLeftCornerSize(context.getResources().getDimension(R.dimen.wunda_round))
                .setBottomRightCornerSize(context.getResources().getDimension(R.dimen.wunda_round)).setTopLeftCornerSize(0.0F).setTopRightCornerSize(0.0F).build();
        singleItemShape = ShapeAppearanceModel.builder().setBottomLeftCornerSize(context.getResources().getDimension(R.dimen.wunda_round))
                .setBottomRightCornerSize(context.getResources().getDimension(R.dimen.wunda_round))
                .setTopLeftCornerSize(context.getResources().getDimension(R.dimen.wunda_round))
                .setTopRightCornerSize(context.getResources().getDimension(R.dimen.wunda_round)).build();
    }

    /**
     * Receives the ListItem of a tapped ordinary group row, the kind bound through
     * bindGroupViewHolder.
     */
    public abstract void onGroupClicked(ListItem item);

    /**
     * Set in the constructor and chosen per row by applyCardShape.
     */
    ShapeAppearanceModel firstItemShape;
    ShapeAppearanceModel middleItemShape;
    ShapeAppearanceModel lastItemShape;
    ShapeAppearanceModel singleItemShape;

    /**
     * Turns the caller's list into one group and returns the header item, or null when headerText
     * is null or empty. The caller's list is changed in place: the header is inserted at index 0
     * and item types and positions are rewritten.
     */
    private ListItem addGroup(List source, String headerText, boolean expandable, boolean expandedInit) {
        ListItem headerItem = null;
        if (headerText != null && !headerText.isEmpty()) {
            headerItem = new ListItem();
            headerItem.text = headerText;
            headerItem.type = 1000002;
            // Counted before the header is inserted, so it is the number of children;
            // onHeaderToggle inserts or removes exactly this many rows.
            headerItem.childCount = source.size();
            headerItem.expandable = expandable;
            // The header's expanded flag governs the whole group, because getItem and getItemCount
            // only look at the first element of each array.
            headerItem.expanded = expandedInit;
            source.add(0, headerItem);
        }

        for (int i = 0; i < source.size(); i++) {
            ListItem item = (ListItem) source.get(i);
            // Headers and text rows made by ListItem.createText keep their types; every other item
            // becomes an ordinary group row bound by the subclass.
            if (item.type != 1000002 && item.type != 1000003) item.type = 1000001;
            // groupPosition is 0 for a lone row, 1 for the first, 2 for a middle and 3 for the
            // last row. A header with two children gives header 1, first child 2, second child 3.
            if (source.size() == 1) {
                item.groupPosition = 0;
            }
            else if (i == 0) {
                item.groupPosition = 1;
            }
            else if (i == source.size() - 1) {
                item.groupPosition = 3;
            }
            else {
                item.groupPosition = 2;
            }
        }

        // The group is stored as a new array, so later adds or removals on source do not reach the
        // adapter, while the ListItem objects themselves are shared.
        ListItem[] array = (ListItem[]) source.toArray(new ListItem[source.size()]);
        groups.add(array);
        return headerItem;
    }

    /**
     * Each helper fires a listener of the item captured at bind time; only the right-hand button
     * uses secondaryClickListener.
     */
    private static void onSingleButtonClick(ListItem item, View btn) {
        item.clickListener.onClick(item);
    }
    private static void onLeftButtonClick(ListItem item, View btn) {
        item.clickListener.onClick(item);
    }
    private static void onRightButtonClick(ListItem item, View btn) {
        item.secondaryClickListener.onClick(item);
    }
    private static void onMoreHelpClick(ListItem item, View lay) {
        item.clickListener.onClick(item);
    }

    /**
     * Flipping expanded changes what getItemCount and getItem report at once, and the
     * notifications describe that change: childCount rows after the header are inserted or
     * removed, then every row from the header to the end is rebound, which refreshes card shapes,
     * dividers and the positions captured in click lambdas. A header at position 2 with 3 children
     * inserts or removes rows 3 to 5.
     */
    private void onHeaderToggle(ListItem headerItem, int position, View v) {
        headerItem.expanded = !headerItem.expanded;
        Logger.debug("WundaCardBoxAdapter", "onclickheader: " + position + ", expanded: " + headerItem.expanded);
        if (headerItem.expanded) {
            notifyItemChanged(position);
            notifyItemRangeInserted(position + 1, headerItem.childCount);
            notifyItemRangeChanged(position, getItemCount() - position);
        } else {
            notifyItemChanged(position);
            notifyItemRangeRemoved(position + 1, headerItem.childCount);
            notifyItemRangeChanged(position, getItemCount() - position);
        }

    }

    private void onGroupItemClick(ListItem item, View view) {
        onGroupClicked(item);
    }

    /**
     * Lone rows and collapsed rows get four rounded corners and margins on both sides; otherwise
     * the first row is rounded on top, the last at the bottom and middle rows are square with no
     * margin, so a group reads as one card. The divider is hidden on first and lone rows, so lines
     * appear only between rows.
     */
    private void applyCardShape(ListItem item, MaterialCardView cardView, View divider) {
        divider.setVisibility(item.groupPosition == 1 || item.groupPosition == 0 ? View.INVISIBLE : View.VISIBLE);
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams)cardView.getLayoutParams();
        if (item.groupPosition == 0 || !item.expanded) {
            cardView.setShapeAppearanceModel(singleItemShape);
            lp.setMargins(0, margin, 0, margin);
        }
        else if (item.groupPosition == 1) {
            cardView.setShapeAppearanceModel(firstItemShape);
            lp.setMargins(0, margin, 0, 0);
        }
        else if (item.groupPosition == 3) {
            cardView.setShapeAppearanceModel(lastItemShape);
            lp.setMargins(0, 0, 0, margin);
        }
        else {
            cardView.setShapeAppearanceModel(middleItemShape);
            lp.setMargins(0, 0, 0, 0);
        }
        // The margins were written into the existing layout params object, so a new layout pass is
        // needed for them to take effect.
        cardView.requestLayout();
    }

    /**
     * secondaryText stays empty, which makes onBindViewHolder show the single-button form.
     */
    public void addButton(String text, ListItem.ItemClickListener clickListener) {
        ListItem item = new ListItem();
        item.clickListener = clickListener;
        item.type = 1000004;
        item.text = text;

        ListItem[] array = new ListItem[1];
        array[0] = item;
        groups.add(array);
    }

    /**
     * A non-empty text2 selects the two-button form; with an empty text2 only text1 is shown and
     * clickListener2 is not wired to any button.
     */
    public void addTwoButtons(String text1, ListItem.ItemClickListener clickListener1, String text2, ListItem.ItemClickListener clickListener2) {
        ListItem item = new ListItem();
        item.type = 1000004;
        item.clickListener = clickListener1;
        item.text = text1;
        item.secondaryClickListener = clickListener2;
        item.secondaryText = text2;

        ListItem[] array = new ListItem[1];
        array[0] = item;
        groups.add(array);
    }

    /**
     * The same View instance is reused on every bind; onBindViewHolder detaches it from any
     * earlier parent before adding it.
     */
    public void addCustomView(View view) {
        ListItem item = new ListItem();
        item.type = 1000007;
        item.customView = view;

        ListItem[] array = new ListItem[1];
        array[0] = item;
        groups.add(array);
    }

    /**
     * Gives a header with childCount 0 and expanded true, a lone row with groupPosition 0, so it
     * is drawn as a fully rounded card.
     */
    public void addEmptyGroup(String header) {
        addGroupWithHeader(new ArrayList(), header);
    }

    /**
     * An empty header string means no header row; the first item's expanded flag, true by default,
     * keeps all rows visible.
     */
    public void addPlainGroup(List source) {
        addGroup(source, "", false, false);
    }

    /**
     * Not expandable and starts expanded, so no arrow is shown and the group cannot be collapsed
     * from the list.
     */
    public void addGroupWithHeader(List source, String header) {
        addGroup(source, header, false, true);
    }

    /**
     * Returns the header so the caller can read its state through isExpanded; with an empty header
     * it returns null and the group has no toggle.
     */
    public ListItem addExpandableGroup(List source, String header, boolean expandedInitVal) {
        return addGroup(source, header, true, expandedInitVal);
    }

    /**
     * A one-row group holding a plain title, bound without card shape or divider.
     */
    public void addSectionHeader(String text) {
        ListItem item = new ListItem();
        item.type = 1000006;
        item.text = text;

        ListItem[] array = new ListItem[1];
        array[0] = item;
        groups.add(array);
    }

    /**
     * The row carries no text; a tap anywhere on its root view calls clickListener.
     */
    public void addMoreHelp(ListItem.ItemClickListener clickListener) {
        ListItem item = new ListItem();
        item.clickListener = clickListener;
        item.type = 1000005;

        ListItem[] array = new ListItem[1];
        array[0] = item;
        groups.add(array);
    }

    /**
     * Only the backing data is cleared; no change notification is sent from here.
     */
    public void clearItems() {
        groups.clear();
    }

    /**
     * Maps a flat position to a row by counting visible rows group by group, the same rule
     * getItemCount uses. With groups [collapsed header, a, b] and [button], position 0 is the
     * header and position 1 the button. A position past the end returns null, and each lookup
     * walks all earlier groups.
     */
    public ListItem getItem(int pos) {
        int n = 0;
        for (int idx=0; idx<groups.size(); idx++) {
            if (((ListItem[])groups.get(idx)).length>0) {
                for (int i = 0; i < (((ListItem[]) groups.get(idx))[0].expanded?((ListItem[]) groups.get(idx)).length:1); i++) {
                    if (pos == n) {
                        return ((ListItem[])groups.get(idx))[i];
                    }
                    n++;
                }
            }
        }
        return null;
    }

    @Override
    public int getItemCount() {
        // An empty array adds 0 through the else branch, a collapsed group adds 1, any other group
        // adds its full length.
        int n = 0;
        for (ListItem[] a: (List<ListItem[]>)groups) {
            if (a.length > 0 && !a[0].expanded) n++;
            else n += a.length;
        }
        return n;
    }

    @Override
    public int getItemViewType(int position) {
        // A row's type doubles as its view type, so onCreateViewHolder receives the constant set
        // by the add methods or by addGroup.
        return getItem(position).type;
    }

    /**
     * Called before the adapter sets the tap listener and card shape on the same holder.
     */
    public abstract void bindGroupViewHolder(ListItem item, RecyclerView.ViewHolder holder);
    /**
     * Receives the inflated group-row layout rather than the parent ViewGroup; the BaseViewHolder
     * fields are found in it by id.
     */
    public abstract BaseViewHolder createGroupViewHolder(View parent);

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ListItem item = getItem(position);
        // The branch follows the holder's class, which onCreateViewHolder chose from the row type.
        if (holder instanceof ButtonViewHolder) {
            ButtonViewHolder buttonViewHolder = (ButtonViewHolder) holder;
            // Visibility is set for all three buttons on every bind because a recycled holder may
            // have shown the other form before.
            if (item.secondaryText.isEmpty()) {
                buttonViewHolder.button1.setVisibility(View.VISIBLE);
                buttonViewHolder.button2Left.setVisibility(View.GONE);
                buttonViewHolder.button2Right.setVisibility(View.GONE);
                buttonViewHolder.button1.setText(item.text);
                buttonViewHolder.button1.setOnClickListener((v) -> onSingleButtonClick(item, v));
            }
            else {
                buttonViewHolder.button1.setVisibility(View.GONE);
                buttonViewHolder.button2Left.setVisibility(View.VISIBLE);
                buttonViewHolder.button2Right.setVisibility(View.VISIBLE);
                buttonViewHolder.button2Left.setText(item.text);
                buttonViewHolder.button2Left.setOnClickListener((v) -> onLeftButtonClick(item, v));
                buttonViewHolder.button2Right.setText(item.secondaryText);
                buttonViewHolder.button2Right.setOnClickListener((v) -> onRightButtonClick(item, v));
            }
        }
        else if (holder instanceof MoreHelpViewHolder) {
            MoreHelpViewHolder moreHelViewHolder = (MoreHelpViewHolder) holder;
            moreHelViewHolder.rootView.setOnClickListener((v) -> onMoreHelpClick(item, v));
        }
        else if (holder instanceof SectionHeaderViewHolder) {
            SectionHeaderViewHolder sectionVh = (SectionHeaderViewHolder) holder;
            sectionVh.titleView.setText(item.text);
        }
        else if (holder instanceof HeaderViewHolder) {
            HeaderViewHolder headerVh = (HeaderViewHolder) holder;
            applyCardShape(item, headerVh.cardView, headerVh.divider);
            headerVh.titleView.setText(item.text);
            headerVh.rootView.setClickable(item.clickable);
            headerVh.rootView.setFocusable(item.clickable);
            // The arrow reflects the current state and a tap toggles the group; the position
            // captured here is refreshed by the range rebinding in onHeaderToggle.
            if (item.expandable) {
                headerVh.arrowView.setVisibility(View.VISIBLE);
                headerVh.arrowView.setImageResource(item.expanded ? R.drawable.ic_arrow_drop_down_black_24dp : R.drawable.ic_arrow_drop_up_black_24dp);
                headerVh.rootView.setClickable(true);
                headerVh.rootView.setFocusable(true);
                headerVh.rootView.setOnClickListener((v) -> onHeaderToggle(item, position, v));
            }
            else {
                // The listener is removed and clicks are switched off because the holder may have
                // been bound to an expandable header before.
                headerVh.arrowView.setVisibility(View.INVISIBLE);
                headerVh.rootView.setOnClickListener(null);
                headerVh.rootView.setClickable(false);
                headerVh.rootView.setFocusable(false);
            }
        }
        else if (holder instanceof TextViewHolder) {
            TextViewHolder textVh = (TextViewHolder) holder;
            applyCardShape(item, textVh.cardView, textVh.divider);
            textVh.titleView.setText(item.text);
            // A color of 0 leaves the view's current text color as it is.
            if (item.textColor != 0) {
                textVh.titleView.setTextColor(item.textColor);
            }
        }
        else if (holder instanceof BaseViewHolder) {
            BaseViewHolder baseViewHolder = (BaseViewHolder) holder;
            // The subclass binds first, so any listener it sets on rootView is replaced by the
            // group-click listener below.
            bindGroupViewHolder(item, holder);
            baseViewHolder.rootView.setOnClickListener((v) -> onGroupItemClick(item, v));
            applyCardShape(item, baseViewHolder.cardView, baseViewHolder.divider);
        }
        else if (holder instanceof CustomViewHolder) {
            CustomViewHolder customVh = (CustomViewHolder) holder;
            // A View can have only one parent, so the custom view is taken out of its previous
            // parent before being added; addView throws if it is still attached elsewhere.
            customVh.container.removeAllViews();
            if (item.customView.getParent() instanceof ViewGroup) {
                ((ViewGroup) item.customView.getParent()).removeView(item.customView);
            }
            customVh.container.addView(item.customView);
            customVh.container.invalidate();
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Each row type gets its own layout; ordinary group rows go through createGroupViewHolder
        // so the subclass owns their holder, and an unknown type yields null.
        if (viewType == 1000002) {
            View rootView = LayoutInflater.from(parent.getContext()).inflate(R.layout.wunda_item_group_header, parent, false);
            return new HeaderViewHolder(rootView);
        }
        else if (viewType == 1000003) {
            View rootView = LayoutInflater.from(parent.getContext()).inflate(R.layout.wunda_item_group_text, parent, false);
            return new TextViewHolder(rootView);
        }
        else if (viewType == 1000001) {
            View rootView = LayoutInflater.from(parent.getContext()).inflate(R.layout.wunda_item_group, parent, false);
            return createGroupViewHolder(rootView);
        }
        else if (viewType == 1000004) {
            View rootView = LayoutInflater.from(parent.getContext()).inflate(R.layout.wunda_item_button, parent, false);
            return new ButtonViewHolder(rootView);
        }
        else if (viewType == 1000005) {
            View rootView = LayoutInflater.from(parent.getContext()).inflate(R.layout.wunda_item_more_help, parent, false);
            return new MoreHelpViewHolder(rootView);
        }
        else if (viewType == 1000006) {
            View rootView = LayoutInflater.from(parent.getContext()).inflate(R.layout.wunda_item_header, parent, false);
            return new SectionHeaderViewHolder(rootView);
        }
        else if (viewType == 1000007) {
            View rootView = LayoutInflater.from(parent.getContext()).inflate(R.layout.wunda_item_custom, parent, false);
            return new CustomViewHolder(rootView);
        }

        return null;
    }

    /**
     * Holds the views the adapter itself sets on an ordinary group row; contentContainer is public
     * so subclasses can place their own content in it.
     */
    public static abstract class BaseViewHolder extends RecyclerView.ViewHolder {
        View rootView;
        MaterialCardView cardView;
        public FrameLayout contentContainer;
        View divider;

        public BaseViewHolder(View rootView) {
            super(rootView);
            this.rootView = rootView;
            cardView = rootView.findViewById(R.id.cardview);
            divider = rootView.findViewById(R.id.line);
            contentContainer = rootView.findViewById(R.id.fl_content);
        }
    }

    /**
     * rootView is the tap target that toggles an expandable header.
     */
    public static class HeaderViewHolder extends RecyclerView.ViewHolder {
        View rootView;
        MaterialCardView cardView;
        TextView titleView;
        ImageView arrowView;
        View divider;

        public HeaderViewHolder(View rootView) {
            super(rootView);
            this.rootView = rootView;
            cardView = rootView.findViewById(R.id.cardview);
            divider = rootView.findViewById(R.id.line);
            titleView = rootView.findViewById(R.id.txt_text);
            arrowView = rootView.findViewById(R.id.img_arrow);
        }
    }

    public static class TextViewHolder extends RecyclerView.ViewHolder {
        MaterialCardView cardView;
        TextView titleView;
        View divider;

        public TextViewHolder(View rootView) {
            super(rootView);
            cardView = rootView.findViewById(R.id.cardview);
            divider = rootView.findViewById(R.id.line);
            titleView = rootView.findViewById(R.id.txt_text);
        }
    }

    /**
     * Both the single and the two-button forms live in one layout; binding picks which are
     * visible.
     */
    public static class ButtonViewHolder extends RecyclerView.ViewHolder {
        Button button1;
        Button button2Left;
        Button button2Right;

        public ButtonViewHolder(View rootView) {
            super(rootView);
            button1 = rootView.findViewById(R.id.btn_Button1);
            button2Left = rootView.findViewById(R.id.btn_Button2l);
            button2Right = rootView.findViewById(R.id.btn_Button2r);
        }
    }

    public static class MoreHelpViewHolder extends RecyclerView.ViewHolder {
        View rootView;

        public MoreHelpViewHolder(View rootView) {
            super(rootView);
            this.rootView = rootView;
        }
    }

    public static class SectionHeaderViewHolder extends RecyclerView.ViewHolder {
        View rootView;
        TextView titleView;

        public SectionHeaderViewHolder(View rootView) {
            super(rootView);
            this.rootView = rootView;
            titleView = rootView.findViewById(R.id.txt);
        }
    }

    public static class CustomViewHolder extends RecyclerView.ViewHolder {
        FrameLayout container;

        public CustomViewHolder(View rootView) {
            super(rootView);
            // The custom-item layout's root is cast straight to FrameLayout, so it has to be one.
            this.container = (FrameLayout)rootView;
        }
    }
}
