/*
 * Feeds a RecyclerView with the home screen's cards for one device: a row of title buttons, a
 * quick-switch row, an optional hot-water card and one card per room. loadRooms reads the device,
 * builds one RoomItem per card, sorts them by sort key and swaps in the new list. It also copies
 * the hot-water and mode-state flags that binding reads later. getItemViewType turns each item's
 * type into a view type, adding 100 in compact mode, and onCreateViewHolder inflates the matching
 * layout. Clicks either go to the HomeFragment listener for dialogs and list actions or start
 * detail activities directly.
 */
package app.room;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.device.RoomTree;
import app.help.OpenThermStatus;
import app.util2.Logger;
import app.util2.RingProgressView;

import com.teldevio.android.app.MyApp;
import com.teldevio.android.app.api.DeviceApi;
import com.teldevio.android.app.api.Register;
import com.teldevio.android.app.api.ThermostatZone;
import com.teldevio.android.app.api.WundaDevice;
import com.teldevio.android.app.hotwater.HotWaterDetailsActivity;
import com.teldevio.android.app.rooms.RoomDetailsActivity;
import com.wundasmart.app.R;

import java.util.ArrayList;
import java.util.Collections;

public class RoomAdapter extends RecyclerView.Adapter {
  /**
   * One card in the list. type selects the card kind (0 room, 1 title buttons, 2 hot water, 3
   * quick switch), and sortOrder is the only key used for ordering.
   */
  static class RoomItem implements Comparable {
    ThermostatZone room;
    int type;
    int sortOrder;
    Bitmap bitmap = null;

    /**
     * Room card, sorted by the zone's mode value. Rooms with the same mode keep the order the room
     * tree gave them, because the list sort is stable.
     */
    public RoomItem(ThermostatZone room) {
      this.room = room;
      this.type = 0;
      this.sortOrder = room.mode;
    }

    /**
     * Card that has no zone. room stays null, so this constructor suits only types other than 0,
     * since room binding reads the zone.
     */
    public RoomItem(int type, int sortOrder) {
      this.type = type;
      this.sortOrder = sortOrder;
    }

    @Override
    public int compareTo(Object other) {
      // The cast is unchecked, so the list being sorted must hold only RoomItem objects.
      return compareSortTo((RoomItem) other);
    }

    public int compareSortTo(RoomItem other) {
      return Integer.compare(this.sortOrder, other.sortOrder);
    }

    @NonNull
    @Override
    public String toString() {
      return "Item{" +
          "type=" + type +
          ", sort=" + sortOrder +
          ", room=" + room +
          '}';
    }
  }

  private static String TAG = "RoomAdapterHub";

  private Context context;
  private HomeFragment listener;
  /**
   * Raw list of RoomItem. loadRooms replaces it as a whole, and binding and view-type lookup read
   * it by position.
   */
  private ArrayList items = new ArrayList();
  private int deviceId = 0;
  /**
   * The hot-water fields are copied from the device in loadRooms so that binding never touches the
   * device. They keep their old values when the device lacks the hot-water entries.
   */
  private boolean isHotWaterOn = false;
  private int hotWaterMode = 0;
  private int hotWaterBoost = 0;
  private boolean isSpecialMode = false;
  private boolean isNormalMode = false;
  /**
   * Cleared when a room is opened and set again in onResume. Repeated taps before the details
   * screen appears therefore start only one activity.
   */
  private boolean canNavigate = true;
  private int roomCount = 20;
  /**
   * Read by getItemViewType and by the title bind. Changing it changes the view type of every
   * item, so each card maps to another layout.
   */
  public boolean compact = false;
  /**
   * When true, rooms with a picture id above 255 show a loaded bitmap instead of a bundled icon.
   */
  private boolean useBitmapIcons = false;

  public RoomAdapter(Context context, HomeFragment listener) {
    setHasStableIds(false);
    this.context = context;
    this.listener = listener;
  }

  /**
   * Starts the room details screen with the device and room ids as extras, but only while
   * canNavigate is set. The flag is cleared first, so a second tap is ignored until onResume.
   */
  private void openRoom(ThermostatZone room, View clicked) {
    if (canNavigate) {
      canNavigate = false;
      Intent intent = new Intent(context, RoomDetailsActivity.class);
      intent.putExtra("DeviceId", deviceId);
      intent.putExtra("RoomId", room.getRoomId());
      context.startActivity(intent);
    }
  }

  /**
   * The setpoint icon carries its ThermostatZone as its tag, set during binding. This method reads
   * it back and passes it to the listener's temperature dialog.
   */
  private void onRoomTagClick(View clicked) {
    ThermostatZone item = (ThermostatZone) clicked.getTag();
    listener.showTempDialog(item);
  }

  /**
   * The host must call this when it is shown again; otherwise no room can be opened after the
   * first one.
   */
  protected void onResume() {
    canNavigate = true;
    Logger.debug(TAG, "onResume");
  }

  /**
   * Rebuilds the card list from dev, which must be a WundaDevice because it is cast without a
   * check. Example: rooms with modes 0 and 1, a hot-water value of -1 and no saved quick-switch
   * position give keys title -2, quick switch -2, hot water -1, rooms 0 and 1. The stable sort
   * keeps the title ahead of the quick switch because the title was added first.
   */
  public void loadRooms(DeviceApi dev, Context ctx) {
    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);
    useBitmapIcons = ((WundaDevice)dev).isModeActive();

    ArrayList list = new ArrayList<>();

    list.add(new RoomItem(1, -2));
    RoomTree tree = new RoomTree(dev);
    tree.load(ctx);
    for (int i = 0; i < tree.getRoomCount(); ++i) {
      list.add(new RoomItem(tree.getRoom(i)));
    }

    deviceId = dev.getDeviceId();
    roomCount = dev.getRoomsSize();

    if (MyApp.appServices.isHotWaterAvailable()) {
      Register r = dev.getRegister(0, "hw_app_cfg");
      // A missing hw_app_cfg register gives -1; otherwise the register is parsed with -1 as the
      // default.
      int hotWaterSort = r != null ? r.parseIntValue(-1) : -1;
      list.add(new RoomItem(2, hotWaterSort));
      // Only the presence of hw_mode_state is checked before hw_mode and hw_boost_state are read
      // from the same sub-device.
      if (dev.findDevice(0).findEntry("hw_mode_state") != null) {
        isHotWaterOn = dev.findDevice(0).findEntry("hw_mode_state").parseIntValue(0) == 1;
        hotWaterMode = dev.findDevice(0).findEntry("hw_mode").parseIntValue(0);
        hotWaterBoost = dev.findDevice(0).findEntry("hw_boost_state").parseIntValue(0);
      }
    }

    // Saved per device id in the default preferences, or -2 when it was never saved.
    int quickSwitchSort = pref.getInt("quickswitch_position" + dev.getDeviceId(), -2);
    list.add(new RoomItem(3, quickSwitchSort));

    Collections.sort(list);
    items = list;

    // A value of 3 sets isSpecialMode and 0 sets isNormalMode. A missing register counts as 0, so
    // it reads as normal; any other value clears both flags.
    int modeState = dev.getRegister(0, "mode_state") != null ? dev.getRegister(0,"mode_state").parseIntValue(0) : 0;
    isSpecialMode = modeState == 3;
    isNormalMode = modeState == 0;
  }

  @Override
  public int getItemCount() {
    // Returning 0 while there is no device means onBindViewHolder, which calls MyApp.getApiConfig()
    // without checking for null, is never reached in that state.
    if (MyApp.getApiConfig() == null)
      return 0;

    return items.size();
  }

  /**
   * Example: a hot-water item in compact mode gives 102, which onCreateViewHolder maps to the
   * compact hot-water card.
   */
  @Override
  public int getItemViewType(int position) {
    // compact layouts use the item type offset by 100
    return ((RoomItem)items.get(position)).type + (compact ? 100 : 0);
  }

  /**
   * Binding goes by the holder's class rather than the view type. Quick-switch holders need
   * nothing here, since their button is wired in the constructor. Holders are recycled, so each
   * branch sets every visibility it changes in both states.
   */
  @Override
  public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int i) {
    if (holder instanceof TopButtonsViewHolder) {
      TopButtonsViewHolder viewHolder = (TopButtonsViewHolder) holder;
      // Adding and sorting rooms is enabled only when the configuration is editable. The compact
      // button's label names the mode it switches to.
      viewHolder.getAddRoomButton().setEnabled(MyApp.getApiConfig().isEditable());
      viewHolder.getSortButton().setEnabled(MyApp.getApiConfig().isEditable());
      viewHolder.getCompactButton().setText(compact ? R.string.full : R.string.compact);
    } else if (holder instanceof HotWaterViewHolder) {
      // Hot water
      OpenThermStatus openTherm = new OpenThermStatus(MyApp.getApiConfig());
      HotWaterViewHolder viewHolder = (HotWaterViewHolder) holder;
      int col = context.getResources().getColor(isHotWaterOn ? R.color.hotwater_on : R.color.hotwater_off);
      viewHolder.getModeText().setText(isHotWaterOn ? R.string.hotwater_shortstate_on : R.string.hotwater_shortstate_off);
      viewHolder.getModeText().setTextColor(col);
      viewHolder.getStateIcon().setColorFilter(col);
      // A boost of 0 shows the schedule icon; any other value shows the manual icon.
      viewHolder.getModeIcon().setImageResource(hotWaterBoost == 0 ? R.drawable.ic_sheduling : R.drawable.ic_manual);
      // Boiler readings and their icons appear only while the OpenTherm link reports communication
      // OK. Otherwise they are set to GONE.
      if (openTherm.isCommOk()) {
        viewHolder.getBoilerIcon().setVisibility(View.VISIBLE);
        viewHolder.getHotWaterIcon().setVisibility(View.VISIBLE);
        viewHolder.getTempSetpointText().setVisibility(View.VISIBLE);
        viewHolder.getTempText().setVisibility(View.VISIBLE);
        viewHolder.getTempSetpointText().setText(openTherm.getDhwSetpointText());
        viewHolder.getTempText().setText(openTherm.getDhwTemperature());
      } else {
        viewHolder.getTempSetpointText().setVisibility(View.GONE);
        viewHolder.getTempText().setVisibility(View.GONE);
        viewHolder.getBoilerIcon().setVisibility(View.GONE);
        viewHolder.getHotWaterIcon().setVisibility(View.GONE);
      }
    } else if (holder instanceof RoomViewHolder) {
      ThermostatZone room = ((RoomItem)items.get(i)).room;
      int col = context.getResources().getColor(room.getColorRes());
      RoomViewHolder viewHolder = (RoomViewHolder) holder;
      // The listener captures this room, so it is set again on every bind instead of once in the
      // holder.
      viewHolder.getRoomClickArea().setOnClickListener(view -> { this.openRoom(room, view); });
      viewHolder.getRoomClickArea().setTag(Integer.valueOf(i));
      viewHolder.getNameText().setText(room.getName());
      viewHolder.getTemperatureText().setText(room.getTempDisplay());
      viewHolder.getTemperatureText().setVisibility(room.getTempDisplay() != null ? View.VISIBLE : View.GONE);

      viewHolder.getHumidityText().setText(room.getHumidityText());
      viewHolder.getHumidityText().setVisibility(room.getHumidityText() != null ? View.VISIBLE : View.GONE);

      // Read-only rooms hide the setpoint ring with INVISIBLE, which keeps its space in the
      // layout.
      viewHolder.getSetpointIcon().setVisibility(room.isReadOnly() ? View.INVISIBLE : View.VISIBLE);

      if (!room.isReadOnly()) {
        viewHolder.getFireIcon().setVisibility(
            room.isWarm() ? View.VISIBLE : View.GONE
        );

        // The ring's range is fixed at 0 to 100. The stroke of 4 replaces the resource width that
        // was set in the holder constructor.
        viewHolder.getRingDrawable().setText(room.getTempText());
        viewHolder.getRingDrawable().setMax(100);
        viewHolder.getRingDrawable().setMin(0);
        viewHolder.getRingDrawable().setStrokeWidth(4);
        viewHolder.getRingDrawable().setColor(col);
        viewHolder.getSetpointIcon().refreshDrawableState();
        viewHolder.getSetpointIcon().setTag(room);
        viewHolder.getSetpointIcon().setOnClickListener(this::onRoomTagClick);
      } else {
        viewHolder.getFireIcon().setVisibility(View.GONE);
      }

      viewHolder.getAlarmIcon().setVisibility(room.getAlarmLines().size() > 0 ? View.VISIBLE : View.GONE);

      // Picture id choice: above 255 with bitmap icons on, a custom bitmap; from 1 to 254, the
      // bundled variant icon, or variant 1 if that lookup returns 0 or less. Anything else,
      // including 255, 0, or above 255 with bitmap icons off, gets variant 1.
      if (useBitmapIcons && room.getPicId() > 255) {
        // The bitmap is cached on the item and loaded at most once per item. loadRooms builds new
        // items, so after each reload it is fetched again.
        if (((RoomItem)items.get(i)).bitmap == null) {
          ((RoomItem)items.get(i)).bitmap = RoomImageHelper.loadBitmap(context, deviceId, room.getRoomId());
        }

        viewHolder.getCardImage().setImageBitmap(((RoomItem)items.get(i)).bitmap);
      }
      else if(room.getPicId() > 0 && room.getPicId() < 255)
      {
        if(MyApp.appServices.getRoomVariantIcon(room.getPicId()) > 0) {
          viewHolder.getCardImage().setImageResource(MyApp.appServices.getRoomVariantIcon((int)room.getPicId()));
        }
        else {
          viewHolder.getCardImage().setImageResource(MyApp.appServices.getRoomVariantIcon((long)1));
        }
      }
      else
      {
        viewHolder.getCardImage().setImageResource(MyApp.appServices.getRoomVariantIcon((long)1));
      }
    }
  }

  @NonNull
  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
    // create a new view
    switch (i) {
      case 1: // Title
      case 1 + 100: // Title compact
        return new TopButtonsViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.room_top_button_item, viewGroup, false));
      case 3: // Quick switch
      case 3 + 100: // Quick switch compact
        return new QuickSwitchViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.room_quick_switch, viewGroup, false));
      case 2: // Hot water
        return new HotWaterViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.hotwater_card, viewGroup, false));
      case 2 + 100: // Hot water compact
        return new HotWaterViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.hotwater_card_compact, viewGroup, false));
      case 0 + 100: // Room compact
        return new RoomViewHolder(context, LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.room_card_compact, viewGroup, false));
      case 0: // Room
      default:
        return new RoomViewHolder(context, LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.room_card, viewGroup, false));
    }
  }

  /**
   * Holds one room card's views. The setpoint icon draws a RingProgressView that is created here
   * and configured during binding.
   */
  class RoomViewHolder extends RecyclerView.ViewHolder {
    private View roomClickArea;
    private ImageView alarmIcon;
    private TextView nameText;
    private TextView temperatureText;
    private TextView humidityText;
    private TextView devPointText;
    private ImageView fireIcon;
    private RingProgressView ringDrawable;
    private ImageView setpointIcon;
    private ImageView cardImage;
    /**
     * A 28 dp square in pixels, found by multiplying by the screen density; for example, density
     * 3.0 gives 84 px.
     */
    private LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(
        (int)(RoomAdapter.this.context.getResources().getDisplayMetrics().density * 28),
        (int)(RoomAdapter.this.context.getResources().getDisplayMetrics().density * 28)
    );

    private RoomViewHolder(Context context, View view) {
      super(view);
      iconParams.setMargins(0, 0, (int)(RoomAdapter.this.context.getResources().getDisplayMetrics().density * 2), 0);
      roomClickArea = view.findViewById(R.id.room_on_click);
      alarmIcon = view.findViewById(R.id.room_alarm);
      nameText = view.findViewById(R.id.txt_Room_Name);
      temperatureText = view.findViewById(R.id.txt_temperature);
      humidityText = view.findViewById(R.id.txt_rhumudity);
      devPointText = view.findViewById(R.id.txt_devpoint);
      fireIcon = view.findViewById(R.id.room_fireicon);
      // Built with the context parameter passed from onCreateViewHolder and used as the setpoint
      // icon's drawable.
      ringDrawable = new RingProgressView(context);
      ringDrawable.setStrokeWidth(context.getResources().getDimension(R.dimen.ring_width));
      setpointIcon = view.findViewById(R.id.setpoint_icon);
      setpointIcon.setImageDrawable(ringDrawable);
      cardImage = view.findViewById(R.id.room_card_image);
    }

    public ImageView getCardImage() {
      return cardImage;
    }

    public TextView getHumidityText() {
      return humidityText;
    }

    public TextView getNameText() {
      return nameText;
    }

    public TextView getTemperatureText() {
      return temperatureText;
    }

    public RingProgressView getRingDrawable() {
      return ringDrawable;
    }

    public ImageView getSetpointIcon() {
      return setpointIcon;
    }

    public ImageView getFireIcon() {
      return fireIcon;
    }

    public View getRoomClickArea() {
      return roomClickArea;
    }

    public ImageView getAlarmIcon() {
      return alarmIcon;
    }
  }

  /**
   * Quick-switch row. Its button only asks the listener for the quick-switch dialog.
   */
  class QuickSwitchViewHolder extends RecyclerView.ViewHolder {
    private Button quickSwitchButton;

    public QuickSwitchViewHolder(View view) {
      super(view);
      quickSwitchButton = view.findViewById(R.id.btn_quick_switch);
      quickSwitchButton.setOnClickListener(this::onQuickSwitchClick);
    }

    private void onQuickSwitchClick(View view) {
      listener.showQuickSwitchDialog();
    }
  }

  /**
   * Title row whose buttons forward to the listener. Their enabled state and the compact label are
   * refreshed on every bind.
   */
  class TopButtonsViewHolder extends RecyclerView.ViewHolder {
    private Button addRoomButton;
    private Button sortButton;
    private Button compactButton;

    public TopButtonsViewHolder(View view) {
      super(view);
      addRoomButton = view.findViewById(R.id.btn_add_room);
      addRoomButton.setOnClickListener(this::onAddRoomClick);
      sortButton = view.findViewById(R.id.btn_sort);
      sortButton.setOnClickListener(this::onSortClick);
      compactButton = view.findViewById(R.id.btn_compact);
      compactButton.setOnClickListener(this::onCompactClick);
    }

    public Button getAddRoomButton() {
      return addRoomButton;
    }

    public Button getCompactButton() {
      return compactButton;
    }

    public Button getSortButton() {
      return sortButton;
    }

    private void onAddRoomClick(View view) {
      listener.addRoom();
    }

    private void onSortClick(View view) {
      listener.openRoomSort();
    }

    private void onCompactClick(View view) {
      listener.toggleCompactList();
    }
  }

  /**
   * Hot-water card with two click targets. The state icon opens the mode dialog through the
   * listener, and a tap elsewhere on the card starts the hot-water details screen.
   */
  class HotWaterViewHolder extends RecyclerView.ViewHolder {
    private ImageView stateIcon;
    private TextView modeText;
    private ImageView modeIcon;
    private TextView tempSetpointText;
    private TextView tempText;
    private ImageView boilerIcon;
    private ImageView hotWaterIcon;

    public HotWaterViewHolder(View view) {
      super(view);
      stateIcon = view.findViewById(R.id.img_HotWaterState);
      modeText = view.findViewById(R.id.tv_HotWaterMode);
      modeIcon = view.findViewById(R.id.iv_hotwater_mode);
      stateIcon.setOnClickListener(this::onStateClick);
      tempSetpointText = view.findViewById(R.id.tv_HotWaterTempSP);
      tempText = view.findViewById(R.id.tv_HotWaterTemp);
      boilerIcon = view.findViewById(R.id.img_bioler_icon);
      hotWaterIcon = view.findViewById(R.id.img_hotwater_icon);
      view.setOnClickListener(this::onHotWaterClick);
    }

    public ImageView getStateIcon() {
      return stateIcon;
    }

    public ImageView getHotWaterIcon() {
      return hotWaterIcon;
    }

    public ImageView getModeIcon() {
      return modeIcon;
    }

    public ImageView getBoilerIcon() {
      return boilerIcon;
    }

    public TextView getModeText() {
      return modeText;
    }

    public TextView getTempText() {
      return tempText;
    }

    public TextView getTempSetpointText() {
      return tempSetpointText;
    }

    private void onStateClick(View view) {
      listener.showHwModeDialog();
    }

    private void onHotWaterClick(View view) {
      // Unlike openRoom, this is not gated by canNavigate and passes no extras.
      Intent intent = new Intent(context, HotWaterDetailsActivity.class);
      context.startActivity(intent);
    }
  }
}
