/*
 * Modal dialog that waits for the user to trigger identification on a physical device, then
 * reports that device's address to the parent fragment. On resume it binds to DeviceService and,
 * once connected, installs a poll task on the service with a delay of 1000. Each run of that task
 * fetches nodeloc.cgi, adding "?clear" on the first successful fetch of this instance. When the
 * reply holds exactly one node_loc with an address above zero, the parent is notified and the
 * dialog closes. On pause it removes the task and unbinds.
 */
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

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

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
         if (getActivity()!=null)
         {
            Logger.debug("IdentifyDialog","Server connected 2");
            DeviceService.LocalBinder binder=(DeviceService.LocalBinder)service;
            // The static accessors give the anonymous classes access to this instance's fields.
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
                     // The flag is cleared only after the fetch returns, so a failed first fetch
                     // is retried with "?clear" on the next poll.
                     Document xmlnodeloc=api.fetchXml("nodeloc.cgi"+(isClearPending(IdentifyDialog.this)?"?clear":""));
                     setClearPending(IdentifyDialog.this,false);
                     NodeList ndlist=xmlnodeloc.getDocumentElement().getElementsByTagName("node_loc");
                     // Replies with no node_loc or with several are ignored, and polling
                     // continues.
                     if (ndlist.getLength()==1)
                     {
                        // A missing or non-numeric attribute makes parsing throw, which skips this
                        // round without notifying anyone.
                        Long utime=Long.parseLong (((Element)ndlist.item(0)).getAttribute("unixtime"));
                        Long lastcomm=Long.parseLong (((Element)ndlist.item(0)).getAttribute("last_comm"));
                        int adr=Integer.parseInt(((Element)ndlist.item(0)).getAttribute("adr"));
                        // An address of 0 or less means no device has been identified yet, so the
                        // dialog stays open.
                        if (adr>0) 
                        {
                           // The parent is notified only if it implements the listener, but the
                           // dialog is dismissed either way.
                           if (getParentFragment() instanceof OnDeviceSelectedListener)
                              ((OnDeviceSelectedListener)getParentFragment()).onDeviceSelected(adr);                                 
                           dismiss();
                        }
                     }
                  }
                  catch (Exception e) { e.printStackTrace(); }
               }
               
               @Override
               public int getDelay()
               {
                  return 1000;
               }

            };
            DeviceService.sendUpdateBroadcast(getActivity());
         }
      }
      
      @Override
      public void onServiceDisconnected(ComponentName arg0) { }
   };   
   private ProgressBar progressBar;
   /**
    * Not reset in onResume, so after a pause and resume the polls no longer send "?clear".
    */
   private boolean clearPending=true;

// ==== interfaces
   
   public interface OnDeviceSelectedListener
   {
      void onDeviceSelected(int deviceVid);
   }
   
// ==== actions

   private void onMoreHelpClicked(View v)
   {
      HelpLinks.openQuestionPage(getActivity(),R.integer.SupportPage_IdentifyDevice);
   }
   
   private void onCancelClicked(View v)
   {
      dismiss();
   }
   
// ==== factory
   
   public static IdentifyDialog newInstance() 
   { 
      IdentifyDialog ids=new IdentifyDialog();
      Bundle args=new Bundle();
      args.putString("a","a");
      ids.setArguments(args);
      return(ids);
   }
   
// ==== methods
   
   @Override
   public void onPause()
   {
      super.onPause();
      Logger.debug("IdentifyDialog","onPause()");
      // The callback is removed before unbinding so the service stops polling on behalf of a
      // paused dialog.
      if (service!=null)
         service.callback=null;
      if (getActivity()!=null) 
      {
         getActivity().unbindService(serviceConnection);
      }
   }

   @Override
   public void onResume()
   {
      super.onResume();
      Logger.debug("IdentifyDialog","onResume(): "+(getActivity()!=null?"true":"false"));
      Intent bindIntent=new Intent(getActivity(),DeviceService.class);
      if (getActivity()!=null)
         getActivity().bindService(bindIntent,serviceConnection,Context.BIND_AUTO_CREATE);
   }

   @Override
   public Dialog onCreateDialog(Bundle savedInstanceState)
   {
      MaterialAlertDialogBuilder builder=new MaterialAlertDialogBuilder(getActivity(),R.style.MyThemeOverlayAlertDialog);
      // Inflated with no parent because the builder attaches the view to the dialog itself.
      View dialogActionView=getActivity().getLayoutInflater().inflate(R.layout.wunda_dialog_identify,null,false);
      builder.setView(dialogActionView);
      androidx.appcompat.app.AlertDialog dialog=builder.create();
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
