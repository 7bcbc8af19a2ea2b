/*
 * Shows room pickers filled from the cached room tree, leaving out one room, and turns the user's
 * choice into an array of room ids for a callback. Multi-choice passes every checked id, which may
 * be an empty array. Single choice passes a one-element array.
 */
package app.dialog;

import android.app.Activity;

import com.teldevio.android.app.MyApp;
import com.wundasmart.app.R;

import java.util.ArrayList;
import java.util.List;

import app.device.RoomTree;

public abstract class ChoiceDialogs {

    public interface SelectionCallback {
        void onSelected(Integer[] roomIds);
    }

    // Lists every room except the one with the given id.
    private static List buildRoomItems(int excludedRoomId) {
        List arrayList = new ArrayList();
        // Each room id is stored as a string in the item and parsed back when the user confirms.
        RoomTree treeModel = MyApp.getApiConfig().getCacheStore();
        for (int i = 0; i < treeModel.getRoomCount(); i++) {
            if (treeModel.getRoom(i).getRoomId() != excludedRoomId) {
                arrayList.add(new DialogUtils2.MultiSelectItem(Integer.toString(treeModel.getRoom(i).getRoomId()), false, treeModel.getRoom(i).getName()));
            }
        }
        return arrayList;
    }

    private static void onMultiSelected(SelectionCallback selectionCallback, List list) {
        List arrayList = new ArrayList();
        for (DialogUtils2.MultiSelectItem multiSelectItem : (List<DialogUtils2.MultiSelectItem>) list) {
            if (multiSelectItem.checked) {
                // parseInt cannot fail on these ids because buildRoomItems wrote them with
                // Integer.toString.
                arrayList.add(Integer.valueOf(Integer.parseInt(multiSelectItem.id)));
            }
        }
        // The array keeps list order and is empty when nothing was checked.
        selectionCallback.onSelected((Integer[]) arrayList.toArray(new Integer[arrayList.size()]));
    }

    private static void onSingleSelected(SelectionCallback selectionCallback, DialogUtils2.MultiSelectItem multiSelectItem) {
        selectionCallback.onSelected(new Integer[]{Integer.valueOf(Integer.parseInt(multiSelectItem.id))});
    }

    public static void showMultiChoice(Activity activity, String message, int i, SelectionCallback selectionCallback) {
        DialogUtils2.showMultiChoiceDialog(activity, message, null, activity.getString(R.string.cancel), activity.getString(R.string.ok), buildRoomItems(i),
                list -> onMultiSelected(selectionCallback, list));
    }

    public static void showSingleChoice(Activity activity, String message, int i, SelectionCallback selectionCallback) {
        DialogUtils2.showSingleChoiceDialog(activity, message, null, activity.getString(R.string.cancel), activity.getString(R.string.ok), buildRoomItems(i),
                multiSelectItem -> onSingleSelected(selectionCallback, multiSelectItem));
    }
}
