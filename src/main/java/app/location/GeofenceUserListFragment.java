/*
 * Lists each phone registered for geofencing on the device and lets the user edit or remove
 * entries. loadUserList fetches the list XML in a background task. Each reply, whether from the
 * initial load, an edit or a delete, ends in onDocumentReady, which parses the item elements into
 * LocationItem rows and swaps them into the adapter on the UI thread. Tapping another phone opens
 * the edit dialog with request code 1. Its result either re-registers the edited data or, for the
 * delete action, looks up the row by uid and asks for confirmation through DeleteConfirmListener
 * and DeleteTask.
 */
package app.location;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.dialog.DialogUtils2;
import app.help.HelpLinks;
import app.ui.device.BaseDeviceFragment;
import app.util2.ItemAdapter;
import app.util2.ListItem;
import app.util2.Logger;
import app.util2.StringUtils;

import com.teldevio.android.app.MyApp;
import com.wundasmart.app.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class GeofenceUserListFragment extends BaseDeviceFragment {

    /**
     * One phone row parsed from an item element; these defaults stand until parseUserList
     * overwrites them.
     */
    public class LocationItem extends ListItem {
        String uid="";
        long rooms=0;
        String name="";
        int time=0;
        int presence=0;
        /**
         * NaN means the reply carried no dist attribute.
         */
        float distance=Float.NaN;
        boolean thisPhone=false;
        /**
         * Set from the valid attribute and used only to choose the state icon; isValid instead
         * checks the uid and gates taps and removal.
         */
        boolean valid=true;

        public boolean isValid() {
            return uid!=null && !uid.isEmpty();
        }

        @Override
        public String toString() {
            return "LocationItem{" +
                    "uid='" + uid + '\'' +
                    ", rooms=" + rooms +
                    ", name='" + name + '\'' +
                    ", time=" + time +
                    ", presence=" + presence +
                    ", distance=" + distance +
                    ", thisPhone=" + thisPhone +
                    ", valid=" + valid +
                    '}';
        }
    }

    public class UserListAdapter extends ItemAdapter {
        public UserListAdapter(Context context) {
            super(context);
        }

        @Override
        public BaseViewHolder createGroupViewHolder(View viewRoot) {
            return new UserViewHolder(viewRoot);
        }

        @Override
        public void bindGroupViewHolder(ListItem item, RecyclerView.ViewHolder holder) {
            UserViewHolder userViewHolder=(UserViewHolder) holder;
            LocationItem locationItem=(LocationItem) item;

            // The current phone's row has no arrow because onItemSelected ignores taps on it.
            userViewHolder.rowArrowView.setVisibility(locationItem.thisPhone ? View.INVISIBLE : View.VISIBLE);


            // The current phone's name is wrapped in bold markup, and every name goes through
            // Html.fromHtml.
            String name=(locationItem.thisPhone ? "<b>" : "")+locationItem.name+(locationItem.thisPhone ? "</b>" : "");
            userViewHolder.nameView.setText(Html.fromHtml(name));

            // presence 1 shows the at-home icon and any other value shows the out-of-home icon;
            // rows marked invalid show no icon.
            if (locationItem.valid) {
                userViewHolder.stateIcon.setImageResource(
                        locationItem.presence==1 ? R.drawable.ic_geofence_athome :  R.drawable.ic_geofence_outhome
                );
            } else userViewHolder.stateIcon.setImageDrawable(null);


        }

        @Override
        public void onGroupClicked(ListItem item) {
            onItemSelected((LocationItem) item);
        }

        /**
         * Linear search over all groups for the first LocationItem with a matching uid; rows of
         * other types are skipped, and null means no match.
         */
        public LocationItem findItemByUid(String uid) {
            Iterator iterator = groups.iterator();
            while (iterator.hasNext()) {
                // The cast treats each entry of groups as an array of rows.
                for (ListItem listItem : (ListItem[]) iterator.next()) {
                    if (listItem instanceof LocationItem) {
                        LocationItem locationItem = (LocationItem) listItem;
                        if (locationItem.uid.equals(uid)) {
                            return locationItem;
                        }
                    }
                }
            }
            return null;
        }

        public class UserViewHolder extends BaseViewHolder {

            public ImageView rowArrowView;
            public ImageView stateIcon;

            public TextView nameView;

            public UserViewHolder(View viewRoot) {
                super(viewRoot);
                View view=LayoutInflater.from(GeofenceUserListFragment.this.getContext()).inflate(R.layout.location_item,contentContainer,false);
                contentContainer.addView(view);
                nameView=view.findViewById(R.id.txt_locationitem_name);
                stateIcon=view.findViewById(R.id.iv_location_state);
                rowArrowView=view.findViewById(R.id.iv_arrowright);

            }
        }

    }

    private RecyclerView recyclerView;
    private UserListAdapter adapter;

    private GeoFenceHelpers controller;

    private void showHelp(View v) {
        HelpLinks.openHelp(getActivity(),"HELP_GeoFence_UserList");
    }


    /**
     * Shared entry point for every server reply; it may be called off the UI thread.
     */
    void onDocumentReady(Document document) {
        parseUserList(document);
    }

    private void refreshAdapter() {
        adapter.notifyDataSetChanged();
    }

    /**
     * Rows without a uid, and the current phone's own row, open nothing.
     */
    private void onItemSelected(LocationItem item) {
        if (!item.isValid()) return;

        if (item.thisPhone) {
            return;
        }

        // Copies the row into the data passed to the edit dialog, so the result can be matched
        // back to its row by uid.
        GeoFenceHelpers.GeoFenceData geoFenceData=new GeoFenceHelpers.GeoFenceData();
        geoFenceData.thisPhone=item.thisPhone;
        geoFenceData.distance=item.distance;
        geoFenceData.deviceName=item.name;
        geoFenceData.rooms=item.rooms;
        geoFenceData.uid=item.uid;
        Logger.debug("Location:Fragment_UserList","Click item: "+geoFenceData.toString());
        GeoFenceHelpers.openEditDialog(this,1,geoFenceData,true);

    }

    private void loadUserList() {
        // Without an API config there is nothing to query, so the list stays as it was built.
        if (MyApp.getApiConfig()==null) return;
        DialogUtils2.showProgressDialog(getActivity(), new DialogUtils2.BackgroundTask() {
            @Override
            public void execute() throws Exception {
                // The parse runs inside execute, before the task completes.
                Document document=MyApp.getApiConfig().fetchXml("location.cgi?uid="+controller.getDeviceUid());
                onDocumentReady(document);
            }
        });


    }


    /**
     * Called from background threads, so the adapter update and refresh are posted to the UI
     * thread.
     */
    private void parseUserList(Document document) {

        // Rows are collected in a local list and swapped into the adapter only inside the posted
        // runnable, so this method never touches the adapter from the calling thread.
        List<ListItem> items=new ArrayList<>();

        NodeList nodeList=document.getElementsByTagName("item");
        for (int i = 0; i < nodeList.getLength(); i++) {
            org.w3c.dom.Element xmlElement = (org.w3c.dom.Element) nodeList.item(i);

            LocationItem item=new LocationItem();

            item.uid=xmlElement.getAttribute("uid");
            item.name=StringUtils.unescape(xmlElement.getAttribute("name"));
            // rooms, time and presence are required: getAttribute returns an empty string when one
            // is missing, Integer.parseInt then throws NumberFormatException, and the adapter
            // keeps its old rows.
            item.rooms=Integer.parseInt(xmlElement.getAttribute("rooms"));
            item.time=Integer.parseInt(xmlElement.getAttribute("time"));
            item.presence=Integer.parseInt(xmlElement.getAttribute("presence"));
            // dist is read as an integer and widened to float, e.g. dist 150 gives 150.0; when the
            // attribute is absent the field is NaN.
            item.distance= xmlElement.hasAttribute("dist") ? Integer.parseInt(xmlElement.getAttribute("dist")): Float.NaN;
            // Without a valid attribute the row stays valid; with one, only the value 1 counts as
            // valid.
            if (xmlElement.hasAttribute("valid")) {
                item.valid=xmlElement.getAttribute("valid").equals("1");
            }

            // Marks the row that belongs to this device by comparing its uid with the controller's
            // device uid.
            item.thisPhone=xmlElement.hasAttribute("uid") && xmlElement.getAttribute("uid").equals(controller.getDeviceUid());
            items.add(item);
        }

        Activity activity=getActivity();
        // If the fragment was detached during parsing, the parsed rows are dropped.
        if (activity!=null) {
            activity.runOnUiThread(() -> {
                adapter.clearItems();
                // An empty reply shows a single placeholder group rather than an empty list.
                if (items.size()>0) {
                    adapter.addPlainGroup(items);
                } else {
                    adapter.addEmptyGroup(activity.getString(R.string.geofencing_empty_user_list));
                }
                refreshAdapter();
            });
        }
    }


    private void confirmRemove(LocationItem item) {
        if (!item.isValid()) return;
        // The dialog text includes the phone's name; a yes answer passes this fragment and the row
        // to DeleteTask, which refreshes the list through onDocumentReady.
        DialogUtils2.showYesNoDialog(getActivity(),getString(R.string.remove_phone),getString(R.string.remove_this_phone, item.name),new DeleteConfirmListener(this,item));
    }



    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {


        View view=inflater.inflate(R.layout.fragment_location_userlist,container,false);

        // The controller is created before loadUserList because the background fetch and the parse
        // both read its device uid.
        controller=new GeoFenceHelpers(this);


        recyclerView=view.findViewById(R.id.rv_location_list);
        recyclerView.setHasFixedSize(true);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        adapter=new UserListAdapter(getActivity());
        recyclerView.setAdapter(adapter);

        view.findViewById(R.id.more_help).setOnClickListener(v -> showHelp(v));


        // Only a fresh start loads the list; after recreation, nothing here reloads it.
        if (savedInstanceState==null) {
            loadUserList();
        }


        return view;
    }

    @Override
    public String getTitle() {
        return getString(R.string.geofencing_user_list);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK from request code 1 is handled; super is called in every case except the
        // delete branch, which returns early.
        if (resultCode== Activity.RESULT_OK) {

            // 1: edit dialog
            if (requestCode== 1) {
                GeoFenceHelpers.GeoFenceData geoFenceData=GeoFenceHelpers.readGeoFenceData(data.getExtras());
                Logger.debug(getActivity(),"Location:Fragment_UserList",geoFenceData.toString());
                Logger.debug(getActivity(),"Location:Fragment_UserList","Action: "+data.getAction());
                // The dialog signals deletion through its intent action. The row is looked up in
                // the adapter by uid so the confirmation uses the current row, and a uid that is
                // no longer listed does nothing.
                if (data.getAction().equals("com.teldevio.android.app.dialogs.WundaLocationItemDialog.ACTION_DELETE")) {
                    LocationItem item=adapter.findItemByUid(geoFenceData.uid);
                    if (item!=null) {
                        confirmRemove(item);
                    }
                    return;
                } else {

                    // Any other action saves the edited data through updateRegistration, and
                    // onSuccess rebuilds the list from the returned document.
                    DialogUtils2.showProgressDialog(getActivity(), new DialogUtils2.BackgroundTask() {
                        Document document;
                        @Override
                        public void execute() throws Exception {
                            document=controller.updateRegistration(getActivity(),geoFenceData);
                        }

                        @Override
                        public void onSuccess() {
                            onDocumentReady(document);
                        }
                    });
                };
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
