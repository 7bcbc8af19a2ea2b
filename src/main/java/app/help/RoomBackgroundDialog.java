/*
 * Shows a dialog listing 36 room background images, with a radio mark on the current one, and
 * reports the user's pick back to its caller. The factory methods store the variant, the current
 * background id and, optionally, a gallery-button flag in the arguments, and onCreateDialog reads
 * them to build the list. Tapping an image reports ids 1 to 36, the gallery button reports 0, and
 * cancel reports nothing. Each report goes through notifySelected to the target fragment if it
 * implements the listener, otherwise to the host activity.
 */
package app.help;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.wundasmart.app.R;

public class RoomBackgroundDialog extends DialogFragment {

    /**
     * Callers receive 0 for the gallery choice, or 1 to 36 for a listed image.
     */
    public interface BackgroundSelectedListener {
        void onBackgroundSelected(int id);
    }

    private int variantId;

    private void notifySelected(int id) {
        // The target fragment takes priority over the activity; if neither implements the
        // listener, the choice is dropped but the dialog still closes.
        if (getTargetFragment() != null && getTargetFragment() instanceof BackgroundSelectedListener) {
            ((BackgroundSelectedListener) getTargetFragment()).onBackgroundSelected(id);
        } else if (getActivity() instanceof BackgroundSelectedListener) {
            ((BackgroundSelectedListener) getActivity()).onBackgroundSelected(id);
        }
    }

    private void onItemClicked(AdapterView parent, View v, int position, long id) {
        // List positions start at 0 while image ids start at 1, so position 4 reports id 5; id 0
        // stays free for the gallery.
        notifySelected(position + 1);
        dismiss();
    }

    /**
     * AlertDialog dismisses itself after a button click, so cancel needs no action here.
     */
    private static void ignoreDialogClick(DialogInterface dialog, int which) {

    }

    private void onGalleryClicked(DialogInterface dialog, int which) {
        notifySelected(0);
        dismiss();
    }

    public static RoomBackgroundDialog newInstanceForTarget(Fragment target, int variantId, int roomId) {
        RoomBackgroundDialog dlg = new RoomBackgroundDialog();
        // No gallery flag is stored, so getBoolean in onCreateDialog falls back to false and the
        // gallery button is not shown.
        dlg.setTargetFragment(target, 0);
        Bundle args = new Bundle();
        args.putInt("vid", variantId);
        args.putInt("id", roomId);
        dlg.setArguments(args);
        return dlg;
    }

    public static RoomBackgroundDialog newInstance(int variantId, int roomId, boolean showGalleryButton) {
        RoomBackgroundDialog dlg = new RoomBackgroundDialog();
        Bundle args = new Bundle();
        args.putInt("vid", variantId);
        args.putInt("id", roomId);
        args.putBoolean("ARG_GALLERY_BUTTON", showGalleryButton);
        dlg.setArguments(args);
        // With a null target, notifySelected always reports to the activity.
        dlg.setTargetFragment(null, 1);
        return dlg;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The arguments come from the factory methods; a dialog built any other way has none.
        variantId = getArguments().getInt("vid");
        int selectedId = getArguments().getInt("id");
        // Keeps the id within the 36 images, so 0 or 40 both become 1 and the first image is
        // marked.
        if (selectedId < 1 || selectedId > 36) selectedId = 1;
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View view = getActivity().getLayoutInflater().inflate(R.layout.room_background_dialog, null);

        ListView lv = (ListView) view.findViewById(R.id.lv);
        BackgroundAdapter adapter = new BackgroundAdapter(getActivity());
        adapter.selectedId = selectedId;
        lv.setAdapter(adapter);
        // Scrolls so the marked image is in view, using its 0-based position.
        lv.setSelection(selectedId - 1);
        lv.setOnItemClickListener((parent, v, position, id) -> onItemClicked(parent, v, position, id));
        builder.setCancelable(true);
        builder.setView(view);
        builder.setNegativeButton(android.R.string.cancel, (DialogInterface dialog, int which) -> ignoreDialogClick(dialog, which));
        final boolean showGalleryButton = getArguments().getBoolean("ARG_GALLERY_BUTTON", false);
        if (showGalleryButton) {
            builder.setNeutralButton(R.string.gallery, (DialogInterface dialog, int which) -> onGalleryClicked(dialog, which));
        }
        return builder.create();
    }

    public class BackgroundAdapter extends BaseAdapter {
        int[] roomImages = {
                R.drawable.room_variants_01,
                R.drawable.room_variants_02,
                R.drawable.room_variants_03,
                R.drawable.room_variants_04,
                R.drawable.room_variants_05,
                R.drawable.room_variants_06,
                R.drawable.room_variants_07,
                R.drawable.room_variants_08,
                R.drawable.room_variants_09,
                R.drawable.room_variants_10,
                R.drawable.room_variants_11,
                R.drawable.room_variants_12,
                R.drawable.room_variants_13,
                R.drawable.room_variants_14,
                R.drawable.room_variants_15,
                R.drawable.room_variants_16,
                R.drawable.room_variants_17,
                R.drawable.room_variants_18,
                R.drawable.room_variants_19,
                R.drawable.room_variants_20,
                R.drawable.room_variants_21,
                R.drawable.room_variants_22,
                R.drawable.room_variants_23,
                R.drawable.room_variants_24,
                R.drawable.room_variants_25,
                R.drawable.room_variants_26,
                R.drawable.room_variants_27,
                R.drawable.room_variants_28,
                R.drawable.room_variants_29,
                R.drawable.room_variants_30,
                R.drawable.room_variants_31,
                R.drawable.room_variants_32,
                R.drawable.room_variants_33,
                R.drawable.room_variants_34,
                R.drawable.room_variants_35,
                R.drawable.room_variants_36
        };

        /**
         * At 0 no row matches selectedId - 1, so no radio is checked until onCreateDialog sets a
         * value.
         */
        protected int selectedId = 0;
        private Context context;
        private LayoutInflater inflater;

        public BackgroundAdapter(Context context) {
            inflater = LayoutInflater.from(context);
            this.context = context;
        }

        @Override
        public int getCount() {
            return roomImages.length;
        }

        @Override
        public Object getItem(int i) {
            return roomImages[i];
        }

        @Override
        public long getItemId(int i) {
            // The drawable resource id doubles as the item id.
            return roomImages[i];
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View line = convertView;
            // Rows are recycled, so the image and radio state must be set on every call, not only
            // when a row is inflated.
            if (line == null) {
                line = inflater.inflate(R.layout.room_background_dialog_item, null);
            }

            ImageView img = (ImageView) line.findViewById(R.id.img);
            img.setImageResource((Integer) getItem(position));
            RadioButton rb = (RadioButton) line.findViewById(R.id.radio_btn);
            rb.setChecked(position == (selectedId - 1));
            return line;
        }
    }
}
