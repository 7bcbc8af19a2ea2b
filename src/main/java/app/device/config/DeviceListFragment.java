/*
 * Shows the hub's devices as a list, with one group for system devices and one group per room, and
 * opens a device's configuration screen when a row is tapped or when IdentifyDialog reports a
 * device address. onResume binds to DeviceService and registers for the update broadcast. Once the
 * service connects, its connection is stored as the hub and the list is rebuilt, and each later
 * broadcast rebuilds it again. onPause clears the hub and undoes both registrations, so rebuilds
 * and device opening do nothing while paused. Adding a device runs a chooser dialog under request
 * code 1, then a wizard whose return under code 2 triggers a rebuild.
 */
package app.device.config;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.dialog.AddDeviceDialogFragment;
import app.dialog.DialogUtils2;
import app.help.HelpLinks;
import app.device.DeviceEntry;
import app.device.RoomTree;
import app.ui.device.BaseDeviceFragment;
import app.util2.ItemAdapter;
import app.util2.ListItem;
import app.util2.Logger;

import com.teldevio.android.app.MyApp;
import com.teldevio.android.app.api.DeviceApi;
import com.teldevio.android.app.api.DeviceInfo;
import com.teldevio.android.app.api.DeviceService;
import com.teldevio.android.app.api.ThermostatZone;
import com.teldevio.android.app.devicelist.DeviceConfigActivity;
import com.teldevio.android.app.wizard.WizardActivity;
import com.wundasmart.app.R;

import java.util.ArrayList;
import java.util.List;

public class DeviceListFragment extends BaseDeviceFragment implements IdentifyDialog.OnDeviceSelectedListener
{
   private RecyclerView recyclerView;
   private DeviceAdapter adapter;
   /**
    * Null until the service connects and again from onPause on; rebuildList, onDeviceSelected and
    * openDevice each check it before use.
    */
   private DeviceApi hub=null;
   private ServiceConnection serviceConnection=new ServiceConnection() 
   {
      @Override
      public void onServiceConnected(ComponentName className,IBinder service)
      {
         Logger.debug("Fragment_Extensions","onServiceConnected()");
         // The cast only works for a service running in this process that returns
         // DeviceService.LocalBinder from onBind.
         DeviceService.LocalBinder binder=(DeviceService.LocalBinder)service;
         setHub(binder.getService().getConnection());
         // rebuildList returns early while the hub is null, so without this call the list would
         // stay empty until the next update broadcast.
         refresh();            
      }
   
      @Override
      public void onServiceDisconnected(ComponentName arg0)
      {
         Logger.debug("Fragment_Extensions","onServiceDisconnected()");
         setHub(null);
      }
   };   
   
// ==== interfaces
   
   public interface ItemTag
   {
   } 
   
// ==== classes

   public class DeviceAdapter extends ItemAdapter
   {
      public DeviceAdapter(Context context)  {super(context);}

      @Override
      public BaseViewHolder createGroupViewHolder(View view) {return(new DeviceViewHolder(view));}
      
      @Override
      public void bindGroupViewHolder(ListItem listItem,RecyclerView.ViewHolder holder)
      {
         DeviceListFragment.DeviceAdapter.DeviceViewHolder pvh=(DeviceListFragment.DeviceAdapter.DeviceViewHolder)holder;
         DeviceInfo deviceInfo=((DeviceItem)listItem).device;
         // Bit value 2 of the alarm entry hides the battery icon; for example, alarm 3 gives 3&2=2
         // and the icon is hidden, while alarm 1 gives 0 and it is shown.
         pvh.batteryView.setVisibility((deviceInfo.findEntry("alarm").parseIntValue(0)&2)!=0?View.INVISIBLE:View.VISIBLE);
         pvh.typeView.setImageResource(MyApp.appServices.getDeviceIcon(deviceInfo));
         // Known type strings get a localized label with the device name as the second line; any
         // other type shows the raw type string.
         if (deviceInfo.type.equals("bero.pk.ch"))
         {
            pvh.nameView.setText(DeviceListFragment.this.getString(R.string.dev_name_pkh));
            pvh.roomView.setText(deviceInfo.name);
         }
         else if (deviceInfo.type.equals("bero.pk.hw"))
         {
            pvh.nameView.setText(DeviceListFragment.this.getString(R.string.dev_name_pkw));
            pvh.roomView.setText(deviceInfo.name);
         }
         else if (deviceInfo.type.equals("bero.sensor"))
         {
            pvh.nameView.setText(DeviceListFragment.this.getString(R.string.dev_name_bt));
            pvh.roomView.setText(deviceInfo.name);
         }
         else if (deviceInfo.type.equals("bero.th"))
         {
            pvh.nameView.setText(DeviceListFragment.this.getString(R.string.dev_name_th));
            pvh.roomView.setText(deviceInfo.name);
         }
         else if (deviceInfo.type.equals("bero.hb"))
         {
            pvh.nameView.setText(DeviceListFragment.this.getString(R.string.dev_name_hb));
            pvh.roomView.setText(deviceInfo.name);
            // Overrides the alarm-based visibility set above, so this type never shows a battery
            // icon.
            pvh.batteryView.setVisibility(View.INVISIBLE);
         }
         else
         {
            pvh.nameView.setText(deviceInfo.type);
            pvh.roomView.setText(deviceInfo.name);
         }
         // GONE rather than INVISIBLE, so a row without a device name collapses to one line.
         pvh.roomView.setVisibility(pvh.roomView.getText().length()>0?View.VISIBLE:View.GONE);
         String[] alarms=deviceInfo.findEntry("alarm").getAlarmNames();
         String alarmLine="";
         for (int i=0;i<alarms.length;i++)
         {
            // Each alarm name is wrapped in red bold markup and separated by a line break; two
            // alarms A and B give A's markup, then "<br/>", then B's markup.
            alarmLine+=(alarmLine.isEmpty()?"":"<br/>")+"<font color='red'><b>"+alarms[i]+"</b></font>";
         }
         // With no alarms the string stays empty and the view takes no space.
         pvh.alarmsView.setVisibility(!alarmLine.isEmpty()?View.VISIBLE:View.GONE);
         pvh.alarmsView.setText(Html.fromHtml(alarmLine));
         
         int val=deviceInfo.findEntry("bat").parseIntValue(0);
         // Thresholds are strict: 71 and above shows full, 61–70 the 75 icon, 51–60 the 50 icon,
         // 31–50 the 25 icon, and 30 or less the empty icon; a value of 60 therefore shows the 50
         // icon.
         if (val>70)
            pvh.batteryView.setImageResource(R.drawable.ic_battery_100);
         else if (val>60)
            pvh.batteryView.setImageResource(R.drawable.ic_battery_75);
         else if (val>50)
            pvh.batteryView.setImageResource(R.drawable.ic_battery_50);
         else if (val>30)
            pvh.batteryView.setImageResource(R.drawable.ic_battery_25);
         else pvh.batteryView.setImageResource(R.drawable.ic_battery_0);
         
         val=deviceInfo.findEntry("sig").parseIntValue(0);
         // 76 and above shows three bars, 41–75 two bars, and 40 or less one bar.
         if (val>75)
            pvh.signalView.setImageResource(R.drawable.ic_radiosignal3);
         else if (val>40)
            pvh.signalView.setImageResource(R.drawable.ic_radiosignal2);
         else pvh.signalView.setImageResource(R.drawable.ic_radiosignal1);
      }
      
      @Override
      public void onGroupClicked(ListItem listItem)
      {
         openDevice(((DeviceItem)listItem).device);
      }
      
      public class DeviceViewHolder extends ItemAdapter.BaseViewHolder
      {
         public TextView nameView;
         public TextView alarmsView;
         public TextView roomView;
         public ImageView signalView;
         public ImageView batteryView;
         public ImageView typeView;
         
         public DeviceViewHolder(View view)
         {
            super(view);
            // The base holder supplies contentContainer; each device row inflates its own layout
            // into it, so the fields below are looked up in the inflated row.
            View itemView=LayoutInflater.from(DeviceListFragment.this.getContext()).inflate(R.layout.vdevice_item,contentContainer,false);
            contentContainer.addView(itemView);
            nameView=(TextView)itemView.findViewById(R.id.txt_dl_name);
            alarmsView=(TextView)itemView.findViewById(R.id.txt_dl_alarms_list);
            roomView=(TextView)itemView.findViewById(R.id.txt_dl_room_name);
            signalView=(ImageView)itemView.findViewById(R.id.iv_uf_signal);
            batteryView=(ImageView)itemView.findViewById(R.id.iv_uf_battery);
            typeView=(ImageView)itemView.findViewById(R.id.iv_uf_imagetype);
         }
      }
   }
   
   public class DeviceItem extends ListItem
   {
      public DeviceInfo device;
      
      public DeviceItem(DeviceInfo di,ItemTag tag)
      {
         device=di;
      }
   }   
   
// ==== observers
   
   private BroadcastReceiver updateReceiver=new BroadcastReceiver()
   {
      @Override
      public void onReceive(Context context,Intent intent)
      {
         refresh();
      }
   };

// ==== methods
   
   void setHub(DeviceApi connection) 
   {
      hub=connection;
   }
   
   void refresh()  
   {
      rebuildList();
   }   

   private void showAddDeviceDialog()
   {
      if (DialogUtils2.canShowDialog(getActivity()))
      {
         AddDeviceDialogFragment.newInstanceForFragment(this,1,getString(R.string.add_device),AddDeviceDialogFragment.getRelayDevices(getActivity(),true)).show(getParentFragmentManager(),"");
      }
   }

   private void onAddDeviceClicked(ListItem li)
   {
      showAddDeviceDialog();
   }

   private void onIdentifyClicked(ListItem li)
   {
      showIdentifyDialog();
   }
   
   private void onHelpClicked(ListItem li)
   {
      HelpLinks.openHelp(getActivity(),"HELP_SystemSettings_DeviceList");
   }
   
   private void showIdentifyDialog()
   {
      IdentifyDialog.newInstance().show(getChildFragmentManager(),"");
   }
   
   /**
    * Replaces every adapter item in display order: the add and identify buttons, the system group,
    * one group per room, then the help row.
    */
   private void rebuildList()
   {
      if (hub==null) return;
      adapter.clearItems();
      adapter.addTwoButtons(getString(R.string.add_device)    ,li -> onAddDeviceClicked(li),
                getString(R.string.identify_device),li -> onIdentifyClicked(li));
      
      List<ListItem> localList=new ArrayList<ListItem>();

      // system devices lie between the head devices and the room range
      for (int i=hub.getHeadStartVid()+hub.getHeadsSize();i<hub.getRoomStartVid();i++)
      {
         DeviceInfo device=hub.findDevice(i);
         if (device!=null && device.isEnabled())
            localList.add(new DeviceItem(hub.findDevice(i),null));
      }
      // The system header is added only when at least one enabled device was found.
      if (localList.size()>0)
      {
         adapter.addGroupWithHeader(localList,getString(R.string.devicelist_system_devices));
      }
      
      RoomTree zones=hub.getCacheStore();
      // Each room lists its own thermostat first when the zone is active, then the devices in
      // zone.thermostats; rooms that end up with no rows get no header.
      for (int i=0;i<zones.getRoomCount();i++)
      {
         ThermostatZone zone=zones.getRoom(i);
         List<ListItem> roomList=new ArrayList<ListItem>();
         if (zone.isActive())
            roomList.add(new DeviceItem(zone.getThermostat(),null));
         for (DeviceEntry entry : zone.thermostats)
            roomList.add(new DeviceItem(entry.device,null));
         if (roomList.size()>0)
         {
            adapter.addGroupWithHeader(roomList,zone.getName());
         }
      }
      
      adapter.addMoreHelp(li -> onHelpClicked(li));
      // A full change notification is needed because every item was replaced.
      adapter.notifyDataSetChanged();
   }
   
   @Override
   public View onCreateView(LayoutInflater i,ViewGroup c,Bundle saved)
   {
      // The adapter is created here, before onResume can bind the service, so rebuildList never
      // runs without an adapter.
      View v=i.inflate(R.layout.fragment_devicelist,c,false);
      recyclerView=(RecyclerView)v.findViewById(R.id.rv_devicelist);
      recyclerView.setHasFixedSize(false);
      LinearLayoutManager llm=new LinearLayoutManager(getActivity());
      recyclerView.setLayoutManager(llm);
      adapter=new DeviceAdapter(getActivity());
      recyclerView.setAdapter(adapter);
      setHasOptionsMenu(true);
      return(v);
   }

   @Override
   public void onPause()
   {
      super.onPause();
      // Clearing the hub first makes a selection or refresh that arrives during pause a no-op.
      // Unregistering a receiver that was never registered throws, so this relies on onResume
      // having registered under the same activity check.
      hub=null;
      if (getActivity()!=null)     
      {
         getActivity().unregisterReceiver(updateReceiver);
         getActivity().unbindService(serviceConnection);
      }
   }

   @Override
   public void onResume()
   {
      super.onResume();
      if (getActivity()!=null)     
      {
         IntentFilter filter=new IntentFilter();
         filter.addAction("com.wundasmart.app.INTENT_UPDATE");
         getActivity().registerReceiver(updateReceiver,filter);
         Intent bindIntent=new Intent(getActivity(),DeviceService.class);
         getActivity().bindService(bindIntent,serviceConnection,Context.BIND_AUTO_CREATE);
      }
   }

   /**
    * vid is the address IdentifyDialog read from the hub; it is looked up as a device vid.
    */
   @Override
   public void onDeviceSelected(int vid)
   {
      // A selection that arrives while the hub is unset is ignored.
      if (hub!=null)
         openDevice(hub.findDevice(vid));
   }
   
   @Override
   public String getTitle()
   {
      return getString(R.string.devmenu_devices);
   }
   
   public void openDevice(DeviceInfo deviceInfo)
   {
      // No screen opens while the hub is unset, even though deviceInfo itself is passed through
      // unchanged.
      if (hub!=null)
      {
         DeviceConfigActivity.startFor(getActivity(),deviceInfo,true);
      }
   }

   @Override
   public void onActivityResult(int requestCode,int resultCode,Intent data)
   {
      // Code 1 is the add-device dialog created in showAddDeviceDialog; on OK, the chosen type
      // from the intent extra is turned into a wizard schema id and the wizard starts under code
      // 2.
      if (requestCode==1)
      {
         if (resultCode==Activity.RESULT_OK)
         {
            WizardActivity.startWizardForRoom(this,WizardActivity.getSchemaIdForType(data.getStringExtra("com.teldevio.android.app.dialogs.AddNewDeviceDialog")),-1,2);
         }
      }
      else if (requestCode==2)
      {
         // The list is rebuilt after the wizard returns, whatever its result code.
         rebuildList();
      }
      super.onActivityResult(requestCode,resultCode,data);
   }

}
