package app.ui.device;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import app.dialog.ShareDeviceDialog;
import app.util2.StringUtils;

import com.teldevio.android.app.MyApp;
import com.teldevio.android.app.api.ApiException;
import com.wundasmart.app.R;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.util.ArrayList;
import java.util.List;

/**
 * The users the system is shared with (page 108 with "Fragment_Share", the plan page's Add user).
 * A user's row opens ShareDeviceDialog to change the privilege or end the share, the last row adds
 * a user; the cloud's share call answers each change with the users.
 */
public class ShareFragment extends BaseDeviceFragment {

    private static final int REQUEST_SHARE = 1;

    private final List<String> logins = new ArrayList<>();
    private final List<Integer> privileges = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    private void share(String params) throws ApiException {
        // Runs inside runWithProgress; the list and adapter are touched only on the UI thread.
        Document xml = MyApp.getApiClient().share(MyApp.getApiConfig().getDeviceId(), params);
        // A fragment already detached has no activity; the answer is then dropped.
        if (getActivity() != null) {
            getActivity().runOnUiThread(
                () -> showUsers(xml)
            );
        }
    }

    private void showUsers(Document xml) {
        int[] names = {R.string.la_priv_user, R.string.la_priv_admin, R.string.la_priv_root};
        NodeList users = xml.getDocumentElement().getElementsByTagName("user");
        logins.clear();
        privileges.clear();
        // All three lists are rebuilt together, so row i is logins.get(i) and privileges.get(i).
        adapter.clear();
        for (int i = 0; i < users.getLength(); i++) {
            Element user = (Element) users.item(i);
            // A priv that is not a number throws NumberFormatException and stops the update.
            int priv = Integer.parseInt(user.getAttribute("priv"));
            String login = StringUtils.unescape(user.getAttribute("login"));
            logins.add(login);
            privileges.add(priv);
            // Privileges 1 to 3 index names[priv - 1]; any other value shows the login alone.
            adapter.add(login + (priv >= 1 && priv <= 3 ? " (" + getString(names[priv - 1]) + ")" : ""));
        }
        // Always the last row, at position logins.size().
        adapter.add(getString(R.string.share_add_user));
    }

    private void onRowClicked(int position) {
        // The rows after the users, that is the Add user row, open the dialog for a new user.
        boolean isNew = position >= logins.size();
        // A new user starts with an empty login and privilege 1; the last argument is false only
        // for a new user.
        ShareDeviceDialog.newInstance(this, REQUEST_SHARE, getString(R.string.la_share_system),
                isNew ? "" : logins.get(position), isNew ? 1 : privileges.get(position), !isNew)
                .show(getParentFragmentManager(), "share");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_SHARE || resultCode != Activity.RESULT_OK)
            return;
        // The login is URL-encoded because it goes into the request parameters.
        String params = "login=" + StringUtils.urlEncode(data.getStringExtra("LOGIN"));
        // A delete sends remove=1 with no privilege; otherwise PRIV is sent, 1 when the extra is
        // missing.
        if ("WundaShareDeviceDialog.ACTION_DELETE".equals(data.getAction()))
            params += "&remove=1";
        else
            params += "&priv=" + data.getIntExtra("PRIV", 1);
        final String request = params;
        runWithProgress(() -> share(request));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView list = new ListView(getContext());
        adapter = new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1);
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> onRowClicked(position));
        return list;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Empty parameters change nothing and only return the current users.
        runWithProgress(() -> share(""));
    }

    @Override
    public String getTitle() {
        return getString(R.string.la_share_system);
    }
}
