/*
 * Collects the name for a new room and rejects an empty one. It creates the room in a
 * progress-dialog background task, using the host activity's DeviceApi connection, and on success
 * hands the new room id to the activity's configuration step. Cancel is delegated to the activity.
 */
package com.teldevio.android.app.rooms.add;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.dialog.DialogUtils2;
import app.help.HelpLinks;
import app.util2.StringUtils;

import com.teldevio.android.app.api.ApiException;
import com.teldevio.android.app.api.DeviceApi;
import com.wundasmart.app.R;

public class RoomNameFragment extends Fragment {
	private EditText nameEditText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_1_createnewroom, container, false);

		rootView.findViewById(R.id.btn_more_help).setOnClickListener(v->onHelpClick(v));

		nameEditText = (EditText) rootView.findViewById(R.id.et_roomname);
		
		rootView.findViewById(R.id.btn_cancel).setOnClickListener(v->onCancelClick(v));
		rootView.findViewById(R.id.btn_createroom).setOnClickListener(v->onCreateClick(v));
        
        return rootView;
	}

	/**
	 * Inside execute, a missing connection (service not yet bound) or a negative id from addRoom
	 * becomes an ApiException, so the sync and store steps after it never run.
	 */
	private void createRoom() {
		
		DialogUtils2.showProgressDialog(getActivity(), new DialogUtils2.BackgroundTask() {
			// Kept in the task object so onSuccess, which runs after execute, can read the id that
			// execute stored.
			int roomId = -1;
			
			@Override
			public void execute() throws ApiException {
				DeviceApi api = getRoomApi();
				if (api == null) {
					throw new ApiException();
				}
				roomId = api.addRoom(nameEditText.getEditableText().toString()); 
				if (roomId < 0) {
					throw new ApiException();
				}	
				api.syncValues(false);
				api.initStore(getActivity());

			}
			
			@Override
			public void onSuccess() {
				// The activity is null if the fragment was detached while the task ran; navigation
				// is then skipped.
				if (getActivity() != null) {
					((AddNewRoomActivity)getActivity()).showConfigFragment(roomId);					
				}
			}
		});
	
	}
	

	private DeviceApi getRoomApi() {
		if (getActivity() != null) {
			return ((AddNewRoomActivity) getActivity()).getRoom();
		}
		return null;
	}


	private void onHelpClick(View view) {
		HelpLinks.openQuestionPage(requireActivity(), R.integer.SupportPage_HowToCreateRoom);
	}
	
	private void onCancelClick(View view) {
		if (getActivity() != null) {
			((AddNewRoomActivity) getActivity()).cancel();	
		}
	}
	
	private void onCreateClick(View view) {
		
		// Only a zero-length name is rejected; a name of two spaces has length 2 and passes.
		if (nameEditText.getEditableText().toString().length() == 0) {
			Toast.makeText(getActivity(), R.string.room_name_cannot_be_blank, Toast.LENGTH_SHORT).show();
			return;
		}
		
		StringUtils.hideKeyboard(getActivity(), nameEditText);

    	createRoom();			
	}

}
