/*
 * Base for device screens that supply a title and push another fragment onto the back stack with
 * slide animations.
 */
package app.statistics;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.teldevio.android.app.DeviceActivity;
import com.wundasmart.app.R.anim;
import com.wundasmart.app.R.drawable;
import com.wundasmart.app.R.id;

public abstract class BaseDeviceFragment extends Fragment {
   /**
    * The back-stack entry is named "List". The four animations cover enter and exit, plus the
    * reverse pair used when Back pops the entry.
    */
   protected void openFragment(Fragment fragment) {
      FragmentTransaction transaction = this.R().p();
      transaction.setCustomAnimations(anim.slide_in_left, anim.slide_out_right, anim.slide_in_right, anim.slide_out_left);
      transaction.r(id.fragment_container, fragment);
      transaction.addToBackStack("List");
      transaction.i();
   }

   @Override
   public void Y0() {
      super.Y0();
      ((DeviceActivity)this.u()).setupToolbar(drawable.ic_chevron_left_white_36dp, this.getTitle());
   }

   public abstract String getTitle();
}
