/*
 * Connects the fragment_subscriptioninfo layout, whose root is a LinearLayout, to nineteen typed
 * fields: six Buttons, four CardViews, four LinearLayouts and five TextViews. Either inflate
 * overload inflates the layout and passes the root to bind; the one-argument form inflates without
 * a parent. bind resolves every ID in field order and stops at the first one not found, so a
 * caller gets either a binding with every field set or a NullPointerException naming that ID. Each
 * card and layout ID is looked up on its own from the root, with no check that one view sits
 * inside another.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;

import androidx.viewbinding.ViewBindings;

import com.wundasmart.app.R;

public final class FragmentSubscriptionInfoBinding {
  /**
   * Top LinearLayout of the layout. It is stored after the cast at the end of bind and returned as
   * is by getRoot.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnAddUser;

  @NonNull
  public final Button btnArchiveNow;

  @NonNull
  public final Button btnContact;

  @NonNull
  public final Button btnHowToAddPhoto;

  @NonNull
  public final Button btnHowToConnectAlexa;

  @NonNull
  public final Button btnHowToConnectGoogle;

  @NonNull
  public final CardView cardCloudBackup;

  @NonNull
  public final CardView cardRoomImages;

  @NonNull
  public final CardView cardSharing;

  @NonNull
  public final CardView cardVoiceControl;

  @NonNull
  public final LinearLayout llCloudBackup;

  @NonNull
  public final LinearLayout llRoomImages;

  @NonNull
  public final LinearLayout llSharing;

  @NonNull
  public final LinearLayout llVoiceControl;

  @NonNull
  public final TextView txtHubId;

  @NonNull
  public final TextView txtHubName;

  @NonNull
  public final TextView txtHubSubPlan;

  @NonNull
  public final TextView txtLastBackup;

  @NonNull
  public final TextView txtMaxSharesInfo;

  /**
   * Private, so a binding exists only after bind has found all nineteen views. The parameters are
   * stored unchanged.
   */
  private FragmentSubscriptionInfoBinding(@NonNull LinearLayout rootView,
      @NonNull Button btnAddUser, @NonNull Button btnArchiveNow, @NonNull Button btnContact,
      @NonNull Button btnHowToAddPhoto, @NonNull Button btnHowToConnectAlexa,
      @NonNull Button btnHowToConnectGoogle, @NonNull CardView cardCloudBackup,
      @NonNull CardView cardRoomImages, @NonNull CardView cardSharing,
      @NonNull CardView cardVoiceControl, @NonNull LinearLayout llCloudBackup,
      @NonNull LinearLayout llRoomImages, @NonNull LinearLayout llSharing,
      @NonNull LinearLayout llVoiceControl, @NonNull TextView txtHubId,
      @NonNull TextView txtHubName, @NonNull TextView txtHubSubPlan,
      @NonNull TextView txtLastBackup, @NonNull TextView txtMaxSharesInfo) {
    this.rootView = rootView;
    this.btnAddUser = btnAddUser;
    this.btnArchiveNow = btnArchiveNow;
    this.btnContact = btnContact;
    this.btnHowToAddPhoto = btnHowToAddPhoto;
    this.btnHowToConnectAlexa = btnHowToConnectAlexa;
    this.btnHowToConnectGoogle = btnHowToConnectGoogle;
    this.cardCloudBackup = cardCloudBackup;
    this.cardRoomImages = cardRoomImages;
    this.cardSharing = cardSharing;
    this.cardVoiceControl = cardVoiceControl;
    this.llCloudBackup = llCloudBackup;
    this.llRoomImages = llRoomImages;
    this.llSharing = llSharing;
    this.llVoiceControl = llVoiceControl;
    this.txtHubId = txtHubId;
    this.txtHubName = txtHubName;
    this.txtHubSubPlan = txtHubSubPlan;
    this.txtLastBackup = txtLastBackup;
    this.txtMaxSharesInfo = txtMaxSharesInfo;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Same as inflate(inflater, null, false): the root is created with no parent, so its layout_
   * attributes are not applied, and it is left unattached.
   */
  @NonNull
  public static FragmentSubscriptionInfoBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSubscriptionInfoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false is passed to the inflater so that it returns the inflated layout root rather than
    // parent. Attaching, if requested, is done by addView below, so bind always receives the
    // layout root.
    View root = inflater.inflate(R.layout.fragment_subscriptioninfo, parent, false);
    if (attachToParent) {
      // parent must be non-null when attachToParent is true.
      parent.addView(root);
    }
    // Runs after attaching, so if a required view is missing, the root has already been added to
    // parent when the exception is thrown.
    return bind(root);
  }

  @NonNull
  public static FragmentSubscriptionInfoBinding bind(@NonNull View rootView) {
    // Breaks out with the ID of the first missing view.
    int id;
    // Each step sets id, looks the view up and breaks out on null. The return at the end of the
    // block is the only way to leave without reaching the throw.
    missingId: {
      id = R.id.btn_AddUser;
      Button btnAddUser = (Button) ViewBindings.findChildViewById(rootView, id);
      if (btnAddUser == null) {
        break missingId;
      }

      id = R.id.btn_ArchiveNow;
      Button btnArchiveNow = (Button) ViewBindings.findChildViewById(rootView, id);
      if (btnArchiveNow == null) {
        break missingId;
      }

      // IDs in this layout mix styles, such as btn_AddUser beside btn_contact and
      // btn_howtoaddphoto. The camel-case field names do not show an ID's spelling, so the R.id
      // names must be copied from the layout exactly.
      id = R.id.btn_contact;
      Button btnContact = (Button) ViewBindings.findChildViewById(rootView, id);
      if (btnContact == null) {
        break missingId;
      }

      id = R.id.btn_howtoaddphoto;
      Button btnHowToAddPhoto = (Button) ViewBindings.findChildViewById(rootView, id);
      if (btnHowToAddPhoto == null) {
        break missingId;
      }

      id = R.id.btn_howtoconnectalexa;
      Button btnHowToConnectAlexa = (Button) ViewBindings.findChildViewById(rootView, id);
      if (btnHowToConnectAlexa == null) {
        break missingId;
      }

      id = R.id.btn_howtoconnectgoogle;
      Button btnHowToConnectGoogle = (Button) ViewBindings.findChildViewById(rootView, id);
      if (btnHowToConnectGoogle == null) {
        break missingId;
      }

      // A view under this ID that is not a CardView fails the cast before the null check is
      // reached.
      id = R.id.card_CloudBackup;
      CardView cardCloudBackup = (CardView) ViewBindings.findChildViewById(rootView, id);
      if (cardCloudBackup == null) {
        break missingId;
      }

      id = R.id.card_RoomImages;
      CardView cardRoomImages = (CardView) ViewBindings.findChildViewById(rootView, id);
      if (cardRoomImages == null) {
        break missingId;
      }

      id = R.id.card_Sharing;
      CardView cardSharing = (CardView) ViewBindings.findChildViewById(rootView, id);
      if (cardSharing == null) {
        break missingId;
      }

      id = R.id.card_VoiceControl;
      CardView cardVoiceControl = (CardView) ViewBindings.findChildViewById(rootView, id);
      if (cardVoiceControl == null) {
        break missingId;
      }

      // This lookup searches from the root, not from the card found above. If the same ID appeared
      // twice in the layout, the first match found would be bound.
      id = R.id.ll_CloudBackup;
      LinearLayout llCloudBackup = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (llCloudBackup == null) {
        break missingId;
      }

      id = R.id.ll_RoomImages;
      LinearLayout llRoomImages = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (llRoomImages == null) {
        break missingId;
      }

      id = R.id.ll_Sharing;
      LinearLayout llSharing = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (llSharing == null) {
        break missingId;
      }

      id = R.id.ll_VoiceControl;
      LinearLayout llVoiceControl = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (llVoiceControl == null) {
        break missingId;
      }

      id = R.id.txt_HubId;
      TextView txtHubId = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (txtHubId == null) {
        break missingId;
      }

      id = R.id.txt_HubName;
      TextView txtHubName = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (txtHubName == null) {
        break missingId;
      }

      id = R.id.txt_HubSubPlan;
      TextView txtHubSubPlan = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (txtHubSubPlan == null) {
        break missingId;
      }

      id = R.id.txt_LastBackup;
      TextView txtLastBackup = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (txtLastBackup == null) {
        break missingId;
      }

      // Last lookup: if every earlier view exists but this one is absent, the message ends with
      // id/txt_maxsharesinfo.
      id = R.id.txt_maxsharesinfo;
      TextView txtMaxSharesInfo = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (txtMaxSharesInfo == null) {
        break missingId;
      }

      // Reached with all nineteen views non-null; rootView is cast to LinearLayout here, after the
      // lookups.
      return new FragmentSubscriptionInfoBinding((LinearLayout) rootView, btnAddUser, btnArchiveNow,
          btnContact, btnHowToAddPhoto, btnHowToConnectAlexa, btnHowToConnectGoogle,
          cardCloudBackup, cardRoomImages, cardSharing, cardVoiceControl, llCloudBackup,
          llRoomImages, llSharing, llVoiceControl, txtHubId, txtHubName, txtHubSubPlan,
          txtLastBackup, txtMaxSharesInfo);
    }
    // getResourceName turns the stored ID into package:type/name text for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
