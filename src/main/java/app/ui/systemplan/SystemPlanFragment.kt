/*
 * Shows the subscription plan of the device returned by MyApp.getApiConfig(), starts a cloud
 * backup behind a progress dialog and toggles three collapsible detail cards. onCreateView binds
 * the views and click listeners, and leaves the archive button disabled. The button is enabled or
 * disabled by refreshPlanInfo, which runs from onResume and again after a backup succeeds, and
 * reads the device's mode each time. ArchiveTask polls the device's backup status register until
 * it reports completion, an error or a timeout. AnimationHelper animates each card's content
 * height between zero and its measured height.
 */
package app.ui.systemplan

import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.View.MeasureSpec.EXACTLY
import android.view.View.MeasureSpec.UNSPECIFIED
import android.view.View.MeasureSpec.makeMeasureSpec
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.Transformation
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import app.binding.FragmentSubscriptionInfoBinding
import app.dialog.DialogUtils2
import app.help.HelpLinks
import app.ui.device.BaseDeviceFragment
import com.teldevio.android.app.DeviceActivity
import com.teldevio.android.app.MyApp
import com.teldevio.android.app.api.WundaDevice
import com.wundasmart.app.R
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The suppression covers the single-argument Html.fromHtml calls used for the plan and backup
 * text.
 */
@Suppress("DEPRECATION")
class SystemPlanFragment : BaseDeviceFragment() {
    /**
     * Assigned in onCreateView; any use before then throws UninitializedPropertyAccessException.
     */
    private lateinit var binding: FragmentSubscriptionInfoBinding

    private fun onBackupClick(v: View) {
        startBackup()
    }

    private fun onAlexaHelpClick(v: View) {
        HelpLinks.openHelp(activity, "HELP_HowToConnectAlexa")
    }

    private fun onGoogleHelpClick(v: View) {
        HelpLinks.openHelp(activity, "HELP_HowToConnectGoogle")
    }

    private fun onPhotoHelpClick(v: View) {
        HelpLinks.openHelp(activity, "HELP_HowToAddPhoto")
    }

    private fun onShareClick(v: View) {
        openShareScreen()
    }

    private fun onAddSystemHelpClick(v: View) {
        HelpLinks.openHelp(activity, "HELP_Wizard_AddSystem")
    }

    /**
     * Does nothing when there is no current system. The mode indexes the subscription_level array,
     * so it must lie within that array's bounds. For example, mode 0 gives the upgrade text and
     * the contact label, and mode 2 gives the validity date and the extend label.
     */
    private fun refreshPlanInfo() {
        val currentSystem = this.currentSystem
        if (currentSystem != null) {
            val modes = resources.getStringArray(R.array.subscription_level)
            val plan = modes[currentSystem.mode]

            binding.txtHubName.text = currentSystem.deviceName
            binding.txtHubId.text = "ID: ${currentSystem.deviceId}"

            // The text is assembled as HTML, so the two <br/> tags become a blank line once it
            // goes through Html.fromHtml.
            val sb = StringBuilder()
            sb.append(getString(R.string.subscription_active_plan, plan))
            sb.append("<br/><br/>")
            if (currentSystem.mode == 0) {
                sb.append(getString(R.string.subscription_plan_upgrade))
                binding.btnContact.setText(R.string.subscription_plan_contact)
            } else {
                sb.append(getString(R.string.subscription_plan_valid, dateFormat.format(currentSystem.expiryTime)))
                binding.btnContact.setText(R.string.subscription_plan_extend)
            }

            binding.txtHubSubPlan.text = Html.fromHtml(sb.toString())

            // The format arguments are the plan name and the device's boostState, in that order.
            val info = getString(R.string.subscription_maxshares_info, plan, currentSystem.boostState)
            binding.txtMaxSharesInfo.text = info

            // Archiving and the last-backup line are offered only for modes above 0.
            binding.btnArchiveNow.isEnabled = (currentSystem.mode > 0)
            if (currentSystem.mode > 0) {
                // A non-zero mode requires the bkp_l register, and !! throws if it is missing. -1
                // is the fallback handed to parseLongValue, 0 means no backup exists, and any
                // other value is seconds, multiplied by 1000 into milliseconds for Date.
                val regBkpLast = currentSystem.getRegister(0, "bkp_l")!!
                val timeStamp = regBkpLast.parseLongValue(-1L)
                val lastBackup: String
                if (timeStamp == -1L) {
                    lastBackup = "No info"
                } else if (timeStamp == 0L) {
                    lastBackup = "No backup"
                } else {
                    lastBackup = dateFormat.format(Date(timeStamp*1000L))
                }
                val info = getString(R.string.cloud_backup_last_backup_info, lastBackup)
                binding.txtLastBackup.text = Html.fromHtml(info)
            } else {
                binding.txtLastBackup.text = ""
            }

        }
    }

    /**
     * Without a current system, no dialog is shown.
     */
    private fun startBackup() {
        val system = currentSystem
        if (system != null) {
            val task = ArchiveTask(system)
            DialogUtils2.showProgressDialog(activity, task)
        }
    }

    /**
     * Runs through DialogUtils2's BackgroundTask contract, and onSuccess refreshes the plan
     * screen.
     */
    private inner class ArchiveTask internal constructor(private val device: WundaDevice) : DialogUtils2.BackgroundTask() {
        /**
         * Holds the last status read from bkp_s, starting at 0.
         */
        private var progress: Long = 0

        /**
         * The deadline is taken after connect, so connection time is not counted. Each pass sleeps
         * 2 s before syncing, which allows roughly 15 polls. A status of 99 returns normally, any
         * status above 999 throws with that number (1000 gives "Error: 1000"), and 0–98 or 100–999
         * keep waiting until the deadline throws "TimeOut".
         */
        @Throws(Exception::class)
        override fun execute() {
            onProgress("System is archiving data. Please wait...")

            device.connect()

            // Wait for archive task to finish
            val timeOut = System.currentTimeMillis() + 30000  // Wait for max 30 sec
            do {
                Thread.sleep(2000)
                device.syncValues(false)

                val regBkpStatus = device.getRegister(0, "bkp_s")!!
                progress = regBkpStatus.parseLongValue(0L)

                onProgress("System is archiving data. Please wait... (${progress})")

                if (progress == 99L) return
                if (progress > 999L) throw Exception("Error: ${progress}")

            } while (timeOut > System.currentTimeMillis())

            throw Exception("TimeOut")

        }

        /**
         * Re-reads the registers so the last-backup line shows the new timestamp.
         */
        override fun onSuccess() {
            refreshPlanInfo()
        }
    }

    /**
     * The cast throws ClassCastException if the host activity is not a DeviceActivity. A null
     * activity skips only the title.
     */
    override fun onResume() {
        super.onResume()

        val ab = (activity as DeviceActivity?)
        ab?.setActionBarTitle(R.drawable.ic_menu_white_24dp, getString(R.string.devmenu_my_system_plan))

        refreshPlanInfo()
    }

    override fun getTitle(): String {
            return getString(R.string.devmenu_my_system_plan)
        }

    /**
     * Read on every access, so each refresh sees whatever device the app config currently returns.
     */
    private val currentSystem: WundaDevice?
        get() {
            return MyApp.getApiConfig()
        }

    /**
     * Opens page 108 of DeviceActivity with the Fragment_Share flag set. It returns early when the
     * fragment is detached.
     */
    private fun openShareScreen() {
        if (activity == null) return

        val b = Bundle()
        b.putBoolean("Fragment_Share", true)
        val ab = activity as DeviceActivity?
        ab?.showPage(108, b)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentSubscriptionInfoBinding.inflate(inflater)

        val ab = activity as DeviceActivity?
        if (ab != null) {
            val toolbar: Toolbar = binding.root.findViewById(R.id.toolbar)!!
            ab.setupActionBar(toolbar, getString(R.string.devmenu_my_system_plan))
        }

        // Whatever label refreshPlanInfo gives this button, a tap opens the add-system wizard
        // help.
        binding.btnContact.setOnClickListener { v -> onAddSystemHelpClick(v) }

        // Setup acrodeons to show details
        val cardCloudBackup: CardView = binding.cardCloudBackup
        val llCloudBackup: View = binding.llCloudBackup
        val title1 = getString(R.string.subcard_cloud_backup_title)
        setupCard(cardCloudBackup, llCloudBackup, title1)

        val cardRoomImages: CardView = binding.cardRoomImages
        val llRoomImages: View = binding.llRoomImages
        val title2 = getString(R.string.subcard_room_images_title)
        setupCard(cardRoomImages, llRoomImages, title2)

        val cardSharing: CardView = binding.cardSharing
        val llSharing: View = binding.llSharing
        val title3 = getString(R.string.subcard_sharing_title)
        setupCard(cardSharing, llSharing, title3)

        // Stays disabled until refreshPlanInfo confirms a mode above 0.
        binding.btnArchiveNow.isEnabled = false
        binding.btnArchiveNow.setOnClickListener { v -> onBackupClick(v) }

        binding.btnHowToConnectAlexa.setOnClickListener { v -> onAlexaHelpClick(v) }
        binding.btnHowToConnectGoogle.setOnClickListener { v -> onGoogleHelpClick(v) }

        binding.btnHowToAddPhoto.setOnClickListener { v -> onPhotoHelpClick(v) }
        binding.btnAddUser.setOnClickListener { v -> onShareClick(v) }

        return binding.root
    }

    /**
     * The card's layout must contain txt_title and view_title, and onCardTitleClick also needs
     * img_Arrow. Every card starts collapsed.
     */
    fun setupCard(cardView: CardView, contenctview: View, title: String) {
        val cardTitle = cardView.findViewById<TextView>(R.id.txt_title)!!
        cardTitle.text = title
        val view = cardView.findViewById<View>(R.id.view_title)!!
        contenctview.visibility = View.GONE
        view.setOnClickListener { view3 -> onCardTitleClick(contenctview, cardView, view3) }
    }

    /**
     * The direction depends only on the content's current visibility: visible content collapses,
     * and anything else expands.
     */
    private fun onCardTitleClick(contenctview: View, cardView: CardView, view3: View) {
        if (contenctview.visibility == View.VISIBLE) {
            AnimationHelper.collapse(contenctview, cardView.findViewById(R.id.img_Arrow)!!)
        } else {
            AnimationHelper.expand(contenctview, cardView.findViewById(R.id.img_Arrow)!!)
        }
    }

    object AnimationHelper {
        fun expand(v: View, imgStatus: ImageView) {
            // Measuring with the parent's exact width and an unspecified height gives the
            // content's full natural height.
            val matchParentMeasureSpec = makeMeasureSpec((v.parent as View).width, EXACTLY)
            val wrapContentMeasureSpec = makeMeasureSpec(0, UNSPECIFIED)
            v.measure(matchParentMeasureSpec, wrapContentMeasureSpec)
            val targetHeight = v.measuredHeight
            // Height starts at 1 px before the view becomes visible, so the first frame appears
            // almost closed.
            v.layoutParams.height = 1
            v.visibility = View.VISIBLE
            val a: Animation = object : Animation() {
                override fun applyTransformation(interpolatedTime: Float, t: Transformation) {
                    // Frames scale linearly, so a 300 px target at t=0.5 is 150 px. The last frame
                    // switches to WRAP_CONTENT so the content can still resize later.
                    v.layoutParams.height = if (interpolatedTime == 1f) ViewGroup.LayoutParams.WRAP_CONTENT else (targetHeight * interpolatedTime).toInt()
                    v.requestLayout()
                    if (interpolatedTime == 1f) {
                        imgStatus.setImageResource(R.drawable.ic_arrow_drop_down_black_24dp)
                    }
                }

                override fun willChangeBounds(): Boolean {
                    return true
                }
            }

            // Expansion speed of 1dp/ms
            a.duration = (targetHeight / v.context.resources.displayMetrics.density).toInt().toLong()
            v.startAnimation(a)
        }

        fun collapse(v: View, imgStatus: ImageView) {
            // Starts from the height of the last measure pass. At t=0.25 a 200 px view is 150 px.
            // The final frame hides the view instead of setting the height to 0, and expand resets
            // the height anyway.
            val initialHeight = v.measuredHeight
            val a: Animation = object : Animation() {
                override fun applyTransformation(interpolatedTime: Float, t: Transformation) {
                    if (interpolatedTime == 1f) {
                        v.visibility = View.GONE
                        imgStatus.setImageResource(R.drawable.ic_arrow_drop_up_black_24dp)
                    } else {
                        v.layoutParams.height = initialHeight - (initialHeight * interpolatedTime).toInt()
                        v.requestLayout()
                    }
                }

                override fun willChangeBounds(): Boolean {
                    return true
                }
            }

            // Collapse speed of 1dp/ms
            a.duration = (initialHeight / v.context.resources.displayMetrics.density).toInt().toLong()
            v.startAnimation(a)
        }
    }

    companion object {
        const val spanCount = 8
        /**
         * Shared by every instance, this pattern uses Locale.ROOT digits and formats in the
         * default time zone.
         */
        private val dateFormat: SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT)
    }

}
