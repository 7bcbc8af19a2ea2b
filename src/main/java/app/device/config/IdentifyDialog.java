package app.device.config;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.ProgressBar;

import androidx.fragment.app.DialogFragment;

import app.help.HelpLinks;
import app.util2.Logger;

import com.teldevio.android.app.api.DeviceApi;
import com.teldevio.android.app.api.DeviceService;
import com.wundasmart.app.R;

import dialogs.AlertBuilder;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class IdentifyDialog extends DialogFragment
{
   private DeviceService service;
   private ServiceConnection serviceConnection=new ServiceConnection() 
   {
      @Override
      public void onServiceConnected(ComponentName className,IBinder service)
      {
         Logger.debug("IdentifyDialog","Server connected 1 ");
         if (u()!=null)
         {
            Logger.debug("IdentifyDialog","Server connected 2");
            DeviceService.LocalBinder binder=(DeviceService.LocalBinder)service;
            setService(IdentifyDialog.this,binder.getService());
            final DeviceApi api=getService(IdentifyDialog.this).getConnection();
            // polled by the service until the hub reports the address of the identified device
            getService(IdentifyDialog.this).callback=new DeviceService.PollTask()
            {
               @Override
               public void performWork()
               {
                  try
                  {
                     // The first poll adds "?clear" and later polls do not, so only one clear
                     // request is sent each time the dialog is created.
                     Document xmlnodeloc=api.requestDocument("nodeloc.cgi"+(isClearPending(IdentifyDialog.this)?"?clear":""));
                     setClearPending(IdentifyDialog.this,false);
                     NodeList ndlist=xmlnodeloc.getDocumentElement().getElementsByTagName("node_loc");
                     // A result counts only when there is exactly one node_loc element with an
                     // address above zero; parse failures are caught, and polling continues on the
                     // next tick.
                     if (ndlist.getLength()==1)
                     {
                        Long utime=Long.parseLong (((Element)ndlist.item(0)).getAttribute("unixtime"));
                        Long lastcomm=Long.parseLong (((Element)ndlist.item(0)).getAttribute("last_comm"));
                        int adr=Integer.parseInt(((Element)ndlist.item(0)).getAttribute("adr"));
                        if (adr>0) 
                        {
                           // The found address goes to the parent fragment only if it implements
                           // the listener, and the dialog dismisses itself either way.
                           if (Q() instanceof OnDeviceSelectedListener)
                              ((OnDeviceSelectedListener)Q()).onDeviceSelected(adr);                                 
                           h2();
                        }
                     }
                  }
                  catch (Exception e) { e.printStackTrace(); }
               }
               
               @Override
               public int getDelay()
               {
                  // The service repeats this poll every 1000 ms for as long as the callback is
                  // installed.
                  return 1000;
               }

            };
            // The broadcast makes listeners such as the device list refresh once the identify poll
            // has been installed.
            DeviceService.sendUpdateBroadcast(u());
         }
      }
      
      @Override
      public void onServiceDisconnected(ComponentName arg0) { }
   };   
   private ProgressBar progressBar;
   private boolean clearPending=true;

// ==== interfaces
   
   public interface OnDeviceSelectedListener
   {
      void onDeviceSelected(int deviceVid);
   }
   
// ==== actions

   private void onMoreHelpClicked(View v)
   {
      HelpLinks.openHelpPage(u(),R.integer.SupportPage_IdentifyDevice);
   }
   
   private void onCancelClicked(View v)
   {
      h2();
   }
   
// ==== factory
   
   public static IdentifyDialog newInstance() 
   { 
      IdentifyDialog ids=new IdentifyDialog();
      Bundle args=new Bundle();
      // Placeholder argument; the dialog reads no arguments.
      args.putString("a","a");
      ids.O1(args);
      return(ids);
   }
   
// ==== methods
   
   @Override
   public void T0()
   {
      super.T0();
      Logger.debug("IdentifyDialog","onPause()");
      // Removing the callback on pause stops the polling, so no result is delivered to a paused
      // dialog.
      if (service!=null)
         service.callback=null;
      if (u()!=null) 
      {
         u().unbindService(serviceConnection);
      }
   }

   @Override
   public void Y0()
   {
      super.Y0();
      Logger.debug("IdentifyDialog","onResume(): "+(u()!=null?"true":"false"));
      Intent bindIntent=new Intent(u(),DeviceService.class);
      if (u()!=null)
         u().bindService(bindIntent,serviceConnection,Context.BIND_AUTO_CREATE);
   }

   @Override
   public Dialog onCreateDialog(Bundle savedInstanceState)
   {
      AlertBuilder builder=new AlertBuilder(u(),R.style.MyThemeOverlayAlertDialog);
      View dialogActionView=u().getLayoutInflater().inflate(R.layout.wunda_dialog_identify,null,false);
      builder.m(dialogActionView);
      androidx.appcompat.app.b_2 dialog=builder.a();
      progressBar=(ProgressBar)dialogActionView.findViewById(R.id.pb_dc);
      
      dialogActionView.findViewById(R.id.btn_more_help).setOnClickListener(v -> onMoreHelpClicked(v));
      dialogActionView.findViewById(R.id.btn_cancel).setOnClickListener(v -> onCancelClicked(v));

      return(dialog);
   }

   static DeviceService getService(IdentifyDialog dialog)
   {
      return(dialog.service);
   }
   
   static boolean isClearPending(IdentifyDialog dialog)
   {
      return(dialog.clearPending);
   }


   static void setService(IdentifyDialog dialog,DeviceService deviceService)
   {
      dialog.service=deviceService;
   }
   
   static void setClearPending(IdentifyDialog dialog,boolean clear)
   {
      dialog.clearPending=clear;
   }

}
