/*
 * Unregisters one phone from the location list as a progress-dialog task. For the current phone it
 * first removes the local geofence by device id, then requests unregistering the item's uid. A
 * non-null reply document is handed to the list fragment so it rebuilds its rows.
 */
package app.location;

import app.dialog.DialogUtils2;

import app.util2.Logger;

import com.teldevio.android.app.MyApp;
import com.teldevio.android.app.location.GeofenceTransitionsIntentService;

import org.w3c.dom.Document;

class DeleteTask extends DialogUtils2.BackgroundTask {
    final DeleteConfirmListener listener;
    private Document document;

    DeleteTask(DeleteConfirmListener listener) {
        super();
        this.listener=listener;
    }

    @Override
    public void execute() throws Exception {
        Logger.debug("Location:Fragment_UserList","Usuni\u0119cie telefonu z listy: "+listener.item.uid+", this phone: "+listener.item.thisPhone);
        if (listener.item.thisPhone) {
            GeofenceTransitionsIntentService.removeLocation(listener.fragment.getActivity(),MyApp.getApiConfig().getDeviceId());
        }
        document=MyApp.getApiConfig().fetchXml("location.cgi?unregister&uid="+listener.item.uid);
    }

    @Override
    public void onSuccess() {
        // A null reply leaves the list as it was.
        if (document!=null) {
            listener.fragment.onDocumentReady(document);
        }
    }
}
