/*
 * Builds the ordered step lists for the app's setup wizards, with one static factory per device
 * kind plus a quick guide, each returning a new DeviceWizard. Every factory reads the display name
 * from string resources, passes it to the constructor, then calls addStep in sequence, so the
 * insertion order is the step position that getStep and getStepCount report. Some factories open
 * with a links step whose LinkItem entries pair an opaque identifier string with a localized
 * heading. The wizard with an installation flag also records a skip target that indexOfStepId can
 * resolve to a position by comparing each step's fragment type.
 */
package com.teldevio.android.app.wizard;

import android.content.Context;

import app.help.HelpLinks;
import elvolio.CloudRestoreFragment;
import elvolio.ConnectionStep;
import elvolio.FindDeviceFragment;
import elvolio.HubNameFragment;
import elvolio.ElvoLioFragment;
import elvolio.PairHubFragment;
import elvolio.QrScanFragment;
import elvolio.RadiatorFinishStep;
import elvolio.TransferCodeStep;
import elvolio.WifiConfigFragment;
import elvolio.WifiNetworkStep;
import elvolio.WifiStartFragment;
import app.wizard.relay.DrawableStep;
import app.wizard.WizardInfoFragment;
import app.wizard.WizardSupportFragment;
import com.wundasmart.app.R;

import java.util.ArrayList;

/**
 * Holds a display name, an ordered list of wizard steps and an optional skip-target screen id; the
 * factories fill it completely before returning it.
 */
public class DeviceWizard {
    private String deviceName;
    /**
     * Declared as a raw list, but addStep is the only method here that adds to it and it accepts
     * only WizardFragment, so the casts in getStep and indexOfStepId hold unless a caller adds
     * something else through the list that getSteps returns.
     */
    private ArrayList steps;
    /**
     * Package-private and null by default; of the factories here, only the one taking an
     * installation flag sets it.
     */
    String skipToScreenId;

    /**
     * Starts with an empty step list and no skip target; the steps are added afterwards through
     * addStep.
     */
    public DeviceWizard(String deviceName) {
        this.skipToScreenId = null;
        this.steps = new ArrayList();
        this.deviceName = deviceName;
    }

    /**
     * Six steps: links (four entries, no description), placement, screw, battery, pairing,
     * success.
     */
    public static DeviceWizard createBt1Wizard(Context context) {
        String deviceBt1Name = context.getString(R.string.device_bt1_name);
        DeviceWizard wizard = new DeviceWizard(deviceBt1Name);
        wizard.addStep(WizardLinksFragment.newInstanceWithoutDescription(R.drawable.ic_device_icon_thermostat_v1, deviceBt1Name, new WizardLinksFragment.LinkItem[]{new WizardLinksFragment.LinkItem(0, "VyQgUkceAOI", context.getString(R.string.wizard_before_you_start)), new WizardLinksFragment.LinkItem(0, "fVcPNSM4ids", context.getString(R.string.wizard_instalation)), new WizardLinksFragment.LinkItem(0, "g-qdj9MIkQg", context.getString(R.string.wizard_pairing)), new WizardLinksFragment.LinkItem(0, "FL8vz_QWHOQ", context.getString(R.string.wizard_operating))}));
        // The placement text is formatted with the device name as its argument, so the resource
        // string needs a matching placeholder; the other sensor wizards format it the same way.
        wizard.addStep(WizardInfoFragment.newInstanceWithText(R.drawable.wizard_device_placement, context.getString(R.string.wizard_sensor_placement, new Object[]{deviceBt1Name})));
        wizard.addStep(WizardInfoFragment.newInstanceWithText(R.drawable.wizard_bt1_screw, context.getString(R.string.wizard_bt1_screw)));
        wizard.addStep(WizardInfoFragment.newInstanceWithText(R.drawable.wizard_bt1_battery, context.getString(R.string.wizard_bt1_battery)));
        wizard.addStep(WizardPairFragment.newInstance(R.drawable.wizard_pair_bt1, context.getString(R.string.wizard_pair_bt1)));
        wizard.addStep(WizardPairSuccessFragment.newInstance(deviceBt1Name, false));
        return wizard;
    }

    /**
     * Five steps; unlike the other sensor wizards, the links step is built with a description
     * string and has three entries, leaving out the installation heading.
     */
    public static DeviceWizard createBt4Wizard(Context context) {
        String deviceBt4Name = context.getString(R.string.device_bt4_name);
        DeviceWizard wizard = new DeviceWizard(deviceBt4Name);
        wizard.addStep(WizardLinksFragment.newInstance(R.drawable.ic_device_icon_thermostat_v4, deviceBt4Name, context.getString(R.string.device_bt4_desc), new WizardLinksFragment.LinkItem[]{new WizardLinksFragment.LinkItem(0, "cIfisPwNV6Q", context.getString(R.string.wizard_before_you_start)), new WizardLinksFragment.LinkItem(0, "N0O8y1_WY90", context.getString(R.string.wizard_pairing)), new WizardLinksFragment.LinkItem(0, "7GxiGy3UcF0", context.getString(R.string.wizard_operating))}));
        wizard.addStep(WizardInfoFragment.newInstanceWithText(R.drawable.wizard_device_placement, context.getString(R.string.wizard_sensor_placement, new Object[]{deviceBt4Name})));
        wizard.addStep(WizardInfoFragment.newInstanceWithText(R.drawable.wizard_bt4_back, context.getString(R.string.wizard_pair_bt4_battery_tabs)));
        wizard.addStep(WizardPairFragment.newInstance(R.drawable.wizard_bt4_pairing, context.getString(R.string.wizard_pair_bt4)));
        wizard.addStep(WizardPairSuccessFragment.newInstance(deviceBt4Name, false));
        return wizard;
    }

    /**
     * Six steps, laid out like the first sensor wizard, but with two battery screens in place of
     * the screw and battery screens.
     */
    public static DeviceWizard createBt5Wizard(Context context) {
        String deviceBt5Name = context.getString(R.string.device_bt5_name);
        DeviceWizard wizard = new DeviceWizard(deviceBt5Name);
        wizard.addStep(WizardLinksFragment.newInstanceWithoutDescription(R.drawable.ic_device_icon_thermostat_v2, deviceBt5Name, new WizardLinksFragment.LinkItem[]{new WizardLinksFragment.LinkItem(0, "gCbbTJHuxuQ", context.getString(R.string.wizard_before_you_start)), new WizardLinksFragment.LinkItem(0, "zg0kbNJ7vLg", context.getString(R.string.wizard_instalation)), new WizardLinksFragment.LinkItem(0, "ibO8igH6BrU", context.getString(R.string.wizard_pairing)), new WizardLinksFragment.LinkItem(0, "E7rs64omPAE", context.getString(R.string.wizard_operating))}));
        wizard.addStep(WizardInfoFragment.newInstanceWithText(R.drawable.wizard_device_placement, context.getString(R.string.wizard_sensor_placement, new Object[]{deviceBt5Name})));
        wizard.addStep(WizardInfoFragment.newInstanceWithText(R.drawable.wizard_pair_bt5_battery_tabs, context.getString(R.string.wizard_pair_bt5_battery_tabs)));
        wizard.addStep(WizardInfoFragment.newInstanceWithText(R.drawable.wizard_pair_bt5_battery, context.getString(R.string.wizard_pair_bt5_battery)));
        wizard.addStep(WizardPairFragment.newInstance(R.drawable.wizard_pair_bt5, context.getString(R.string.wizard_pair_bt5)));
        wizard.addStep(WizardPairSuccessFragment.newInstance(deviceBt5Name, false));
        return wizard;
    }

    /**
     * Five steps: links, placement, a single battery screen, pairing, success.
     */
    public static DeviceWizard createBt6Wizard(Context context) {
        String deviceBt6Name = context.getString(R.string.device_bt6_name);
        DeviceWizard wizard = new DeviceWizard(deviceBt6Name);
        wizard.addStep(WizardLinksFragment.newInstanceWithoutDescription(R.drawable.ic_device_icon_thermostat_v3, deviceBt6Name, new WizardLinksFragment.LinkItem[]{new WizardLinksFragment.LinkItem(0, "XN7rIz_pv0k", context.getString(R.string.wizard_before_you_start)), new WizardLinksFragment.LinkItem(0, "ktC-1CMLK_U", context.getString(R.string.wizard_instalation)), new WizardLinksFragment.LinkItem(0, "1DgTqa5zfHQ", context.getString(R.string.wizard_pairing)), new WizardLinksFragment.LinkItem(0, "qjGNnzft5fw", context.getString(R.string.wizard_operating))}));
        wizard.addStep(WizardInfoFragment.newInstanceWithText(R.drawable.wizard_device_placement, context.getString(R.string.wizard_sensor_placement, new Object[]{deviceBt6Name})));
        wizard.addStep(WizardInfoFragment.newInstanceWithText(R.drawable.wizard_pair_bt6_battery, context.getString(R.string.wizard_pair_bt6_battery)));
        wizard.addStep(WizardPairFragment.newInstance(R.drawable.wizard_pair_bt6, context.getString(R.string.wizard_pair_bt6)));
        wizard.addStep(WizardPairSuccessFragment.newInstance(deviceBt6Name, false));
        return wizard;
    }

    /**
     * The shortest device flow at three steps, with no links screen and only an icon step before
     * pairing. The success step receives true here, as in the second relay wizard and both
     * connection box wizards, while every sensor and radiator head wizard passes false.
     */
    public static DeviceWizard createBp1Wizard(Context context) {
        String deviceBp1Name = context.getString(R.string.device_bp1_name);
        DeviceWizard wizard = new DeviceWizard(deviceBp1Name);
        wizard.addStep(DrawableStep.newInstance(R.drawable.ic_device_icon_relay_v1));
        wizard.addStep(WizardPairFragment.newInstance(R.drawable.wizard_pair_bp1, context.getString(R.string.wizard_pair_bp1)));
        wizard.addStep(WizardPairSuccessFragment.newInstance(deviceBp1Name, true));
        return wizard;
    }

    /**
     * Four steps: the links screen, then an icon step that repeats the same relay icon the links
     * screen uses, then pairing and success.
     */
    public static DeviceWizard createBp5Wizard(Context context) {
        String deviceBp5Name = context.getString(R.string.device_bp5_name);
        DeviceWizard wizard = new DeviceWizard(deviceBp5Name);
        wizard.addStep(WizardLinksFragment.newInstanceWithoutDescription(R.drawable.ic_device_icon_relay_v2, deviceBp5Name, new WizardLinksFragment.LinkItem[]{new WizardLinksFragment.LinkItem(0, "AeSqAZXggeY", context.getString(R.string.wizard_before_you_start)), new WizardLinksFragment.LinkItem(0, "VIB5jMNE_3g", context.getString(R.string.wizard_instalation)), new WizardLinksFragment.LinkItem(0, "uwyL_b39Wwc", context.getString(R.string.wizard_pairing)), new WizardLinksFragment.LinkItem(0, "nqTET65Xgqg", context.getString(R.string.wizard_operating))}));
        wizard.addStep(DrawableStep.newInstance(R.drawable.ic_device_icon_relay_v2));
        wizard.addStep(WizardPairFragment.newInstance(R.drawable.wizard_pair_bp5, context.getString(R.string.wizard_pair_bp5)));
        wizard.addStep(WizardPairSuccessFragment.newInstance(deviceBp5Name, true));
        return wizard;
    }

    /**
     * Eleven steps: links, detaching, adapter text, a support page, tabs, battery, pin retraction,
     * rear view, mounting, pairing, success. It matches the next factory except for the "_nb" tab
     * and mounting drawables and the pin-retraction and pairing resources.
     */
    public static DeviceWizard createTh2Wizard(Context context) {
        String deviceTh2Name = context.getString(R.string.device_th2_name);
        DeviceWizard wizard = new DeviceWizard(deviceTh2Name);
        wizard.addStep(WizardLinksFragment.newInstanceWithoutDescription(R.drawable.ic_device_icon_radiatorhead, deviceTh2Name, new WizardLinksFragment.LinkItem[]{new WizardLinksFragment.LinkItem(0, "OmGQe5c89Ek", context.getString(R.string.wizard_before_you_start)), new WizardLinksFragment.LinkItem(0, "5er-W-rwJgc", context.getString(R.string.wizard_instalation)), new WizardLinksFragment.LinkItem(0, "tG-pGrU0Vgc", context.getString(R.string.wizard_pairing)), new WizardLinksFragment.LinkItem(0, "tTaYFXO2BKE", context.getString(R.string.wizard_operating))}));
        wizard.addStep(WizardInfoFragment.newInstanceWithText(R.drawable.wizard_radhead_detaching, context.getString(R.string.wizard_radhead_detaching)));
        // -1 is passed where the other info steps pass a drawable resource id; the same value
        // appears in the next factory and in the wiring-examples step further down.
        wizard.addStep(WizardInfoFragment.newInstanceWithText(-1, context.getString(R.string.wizard_radhead_adapters_info)));
        // The support step gets a URL that HelpLinks builds from an integer resource naming the
        // help page, with false as its last argument; the next factory and the installation-flag
        // factory call it the same way.
        wizard.addStep(WizardSupportFragment.newInstance(HelpLinks.supportUrl(context, R.integer.SupportPage_HotToChooseRadiatorHeadAdaptors, false)));
        wizard.addStep(WizardInfoFragment.newInstanceWithText(R.drawable.wizard_radhead_tabs_nb, context.getString(R.string.wizard_radhead_tabs)));
        wizard.addStep(WizardInfoFragment.newInstanceWithText(R.drawable.wizard_radhead_battery, context.getString(R.string.wizard_radhead_battery)));
        wizard.addStep(WizardInfoFragment.newInstanceWithText(R.drawable.wizard_pair_th2, context.getString(R.string.wizard_retract_pin_th2)));
        wizard.addStep(WizardInfoFragment.newInstanceWithText(R.drawable.wizard_radhead_rearview, context.getString(R.string.wizard_radhead_rearview)));
        wizard.addStep(WizardInfoFragment.newInstanceWithText(R.drawable.wizard_radhead_mounting_nb, context.getString(R.string.wizard_radhead_mounting)));
        wizard.addStep(WizardPairFragment.newInstance(R.drawable.wizard_pair_th2, context.getString(R.string.wizard_pair_th2)));
        wizard.addStep(WizardPairSuccessFragment.newInstance(deviceTh2Name, false));
        return wizard;
    }

    /**
     * The same eleven-step sequence as the factory above, differing only in drawable and string
     * resources, so a screen added to one of them is not added to the other.
     */
    public static DeviceWizard createTh3Wizard(Context context) {
        String deviceTh3Name = context.getString(R.string.device_th3_name);
        DeviceWizard wizard = new DeviceWizard(deviceTh3Name);
        wizard.addStep(WizardLinksFragment.newInstanceWithoutDescription(R.drawable.ic_device_icon_radiatorhead, deviceTh3Name, new WizardLinksFragment.LinkItem[]{new WizardLinksFragment.LinkItem(0, "QFXH7SA4rs8", context.getString(R.string.wizard_before_you_start)), new WizardLinksFragment.LinkItem(0, "SeoSfjFygZA", context.getString(R.string.wizard_instalation)), new WizardLinksFragment.LinkItem(0, "seo-GOXVZnY", context.getString(R.string.wizard_pairing)), new WizardLinksFragment.LinkItem(0, "1yNMzwzUjMI", context.getString(R.string.wizard_operating))}));
        wizard.addStep(WizardInfoFragment.newInstanceWithText(R.drawable.wizard_radhead_detaching, context.getString(R.string.wizard_radhead_detaching)));
        wizard.addStep(WizardInfoFragment.newInstanceWithText(-1, context.getString(R.string.wizard_radhead_adapters_info)));
        wizard.addStep(WizardSupportFragment.newInstance(HelpLinks.supportUrl(context, R.integer.SupportPage_HotToChooseRadiatorHeadAdaptors, false)));
        wizard.addStep(WizardInfoFragment.newInstanceWithText(R.drawable.wizard_radhead_tabs, context.getString(R.string.wizard_radhead_tabs)));
        wizard.addStep(WizardInfoFragment.newInstanceWithText(R.drawable.wizard_radhead_battery, context.getString(R.string.wizard_radhead_battery)));
        wizard.addStep(WizardInfoFragment.newInstanceWithText(R.drawable.wizard_pair_th3k, context.getString(R.string.wizard_retract_pin_th3k)));
        wizard.addStep(WizardInfoFragment.newInstanceWithText(R.drawable.wizard_radhead_rearview, context.getString(R.string.wizard_radhead_rearview)));
        wizard.addStep(WizardInfoFragment.newInstanceWithText(R.drawable.wizard_radhead_mounting, context.getString(R.string.wizard_radhead_mounting)));
        wizard.addStep(WizardPairFragment.newInstance(R.drawable.wizard_pair_th3k, context.getString(R.string.wizard_pair_th3k)));
        wizard.addStep(WizardPairSuccessFragment.newInstance(deviceTh3Name, false));
        return wizard;
    }

    /**
     * Six steps with no links screen: two info screens, then QR scan, device search, hub pairing
     * and naming steps, all created without arguments.
     */
    public static DeviceWizard createHub14Wizard(Context context) {
        String deviceHub14Name = context.getString(R.string.device_hub14_name);
        DeviceWizard wizard = new DeviceWizard(deviceHub14Name);
        wizard.addStep(WizardInfoFragment.newInstanceWithText(R.drawable.wizard_range_area, context.getString(R.string.wizard_hub_range_area)));
        wizard.addStep(WizardInfoFragment.newInstanceWithText(R.drawable.wizard_hub14_connect, context.getString(R.string.wizard_hub_14_connect)));
        wizard.addStep(QrScanFragment.newInstance());
        wizard.addStep(FindDeviceFragment.newInstance());
        wizard.addStep(PairHubFragment.newInstance());
        wizard.addStep(HubNameFragment.newInstance());
        return wizard;
    }

    /**
     * Identical to the factory above except for a leading three-entry links screen and a different
     * connect drawable (seven steps), and it reuses the hub_14 connect text.
     */
    public static DeviceWizard createHub20Wizard(Context context) {
        String deviceHub20Name = context.getString(R.string.device_hub20_name);
        DeviceWizard wizard = new DeviceWizard(deviceHub20Name);
        wizard.addStep(WizardLinksFragment.newInstanceWithoutDescription(R.drawable.ic_gfx_hub2_0, deviceHub20Name, new WizardLinksFragment.LinkItem[]{new WizardLinksFragment.LinkItem(0, "xNuEu1YPJt4", context.getString(R.string.wizard_before_you_start)), new WizardLinksFragment.LinkItem(0, "rY4zgMfi84A", context.getString(R.string.wizard_instalation)), new WizardLinksFragment.LinkItem(0, "99Ki1lan1lk", context.getString(R.string.wizard_pairing))}));
        wizard.addStep(WizardInfoFragment.newInstanceWithText(R.drawable.wizard_range_area, context.getString(R.string.wizard_hub_range_area)));
        wizard.addStep(WizardInfoFragment.newInstanceWithText(R.drawable.wizard_hub20_connect, context.getString(R.string.wizard_hub_14_connect)));
        wizard.addStep(QrScanFragment.newInstance());
        wizard.addStep(FindDeviceFragment.newInstance());
        wizard.addStep(PairHubFragment.newInstance());
        wizard.addStep(HubNameFragment.newInstance());
        return wizard;
    }

    /**
     * Step counts: the common middle section adds sixteen steps, from the links screen through the
     * Wi-Fi steps. A new installation adds a leading restore step and one closing connection step,
     * 1 + 16 + 1 = 18; otherwise there is no restore step and two closing steps, 16 + 2 = 18. Both
     * paths give eighteen steps, but every shared step sits one position later on the
     * new-installation path.
     */
    public static DeviceWizard createLormeDexWizard(Context context, boolean isNewInstallation) {
        String deviceLormeDexName = context.getString(R.string.device_lormedex_name);
        DeviceWizard wizard = new DeviceWizard(deviceLormeDexName);
        // The literal stored here is the same string passed as the first argument of the
        // pair-image step below. If that step's fragment type is this id, indexOfStepId returns 10
        // without the restore step and 11 with it.
        wizard.setSkipToScreenId("SCREENID_SkipToScreen");
        // The restore step is the first step only on a new installation, which is what moves all
        // later positions up by one on that path.
        if (isNewInstallation) {
            wizard.addStep(CloudRestoreFragment.newInstance());
        }
        wizard.addStep(WizardLinksFragment.newInstance(R.drawable.ic_gfx_lormedex, deviceLormeDexName, context.getString(R.string.device_lormedex_desc), new WizardLinksFragment.LinkItem[]{new WizardLinksFragment.LinkItem(0, "0DFYF3G0AZU", context.getString(R.string.wizard_before_you_start)), new WizardLinksFragment.LinkItem(0, "TI0SlYsuXY0", context.getString(R.string.wizard_instalation)), new WizardLinksFragment.LinkItem(0, "FQw79zIo3O0", context.getString(R.string.wizard_pairing))}));
        wizard.addStep(WizardInfoFragment.newInstanceWithText(R.drawable.wizard_range_area, context.getString(R.string.wizard_lormedex_range_area)));
        wizard.addStep(WizardInfoFragment.newInstanceWithText(R.drawable.wizard_lormedex_antenna, context.getString(R.string.wizard_lormedex_antenna)));
        // Text-only header (drawable argument -1) ahead of the five wiring diagrams below, which
        // all reuse one caption string and differ only in the image.
        wizard.addStep(WizardInfoFragment.newInstanceWithText(-1, context.getString(R.string.wizard_lormedex_wiring_examples)));
        wizard.addStep(WizardInfoFragment.newInstanceWithText(R.drawable.wizard_lormedex_wiring_1, context.getString(R.string.wizard_lormedex_txt_wiring_examples)));
        wizard.addStep(WizardInfoFragment.newInstanceWithText(R.drawable.wizard_lormedex_wiring_2, context.getString(R.string.wizard_lormedex_txt_wiring_examples)));
        wizard.addStep(WizardInfoFragment.newInstanceWithText(R.drawable.wizard_lormedex_wiring_3, context.getString(R.string.wizard_lormedex_txt_wiring_examples)));
        wizard.addStep(WizardInfoFragment.newInstanceWithText(R.drawable.wizard_lormedex_wiring_4, context.getString(R.string.wizard_lormedex_txt_wiring_examples)));
        wizard.addStep(WizardInfoFragment.newInstanceWithText(R.drawable.wizard_lormedex_wiring_5, context.getString(R.string.wizard_lormedex_txt_wiring_examples)));
        wizard.addStep(WizardInfoFragment.newInstanceWithText(R.drawable.wizard_lormedex_mount, context.getString(R.string.wizard_lormedex_mount)));
        // The only step in this document built with a non-null first argument, the skip id set
        // above; its title and last argument are null.
        wizard.addStep(WizardInfoFragment.newInstance("SCREENID_SkipToScreen", R.drawable.wizard_lormedex_pair, null, context.getString(R.string.wizard_lormedex_pair), null));
        wizard.addStep(WizardSupportFragment.newInstance(HelpLinks.supportUrl(context, R.integer.SupportPage_HowToConnectLormeDexToMyWiFiNetwork, false)));
        wizard.addStep(WifiStartFragment.newInstance());
        wizard.addStep(WifiNetworkStep.newInstance());
        wizard.addStep(WifiConfigFragment.newInstance());
        wizard.addStep(ElvoLioFragment.newInstance());
        // The two paths differ only in their closing steps: a new installation ends with a single
        // connection step, while any other run ends with hub naming and then a radiator finish
        // step.
        if (isNewInstallation) {
            wizard.addStep(ConnectionStep.newInstance());
        } else {
            wizard.addStep(HubNameFragment.newInstance());
            wizard.addStep(RadiatorFinishStep.newInstance());
        }
        return wizard;
    }

    /**
     * Three steps: an info screen, a transfer-code step, and the same naming step that closes both
     * hub wizards.
     */
    public static DeviceWizard createSystemTransferWizard(Context context) {
        String deviceHubTransferName = context.getString(R.string.device_systemtransfer_name);
        DeviceWizard wizard = new DeviceWizard(deviceHubTransferName);
        wizard.addStep(WizardInfoFragment.newInstanceWithText(R.drawable.wizard_hub_transfercode, context.getString(R.string.wizard_hub_transfercode)));
        wizard.addStep(TransferCodeStep.newInstance());
        wizard.addStep(HubNameFragment.newInstance());
        return wizard;
    }

    /**
     * Three steps: links (installation and pairing entries only), pairing, success with true.
     */
    public static DeviceWizard createConnectionBoxV1Wizard(Context context) {
        String deviceConnectionBoxV1Name = context.getString(R.string.device_connectionbox_v1_name);
        DeviceWizard wizard = new DeviceWizard(deviceConnectionBoxV1Name);
        wizard.addStep(WizardLinksFragment.newInstanceWithoutDescription(R.drawable.ic_device_icon_connbox_v1, deviceConnectionBoxV1Name, new WizardLinksFragment.LinkItem[]{new WizardLinksFragment.LinkItem(0, "N1jKbrDfp5w", context.getString(R.string.wizard_instalation)), new WizardLinksFragment.LinkItem(0, "ci9AUVBs4RA", context.getString(R.string.wizard_pairing))}));
        wizard.addStep(WizardPairFragment.newInstance(R.drawable.wizard_pair_hb4, context.getString(R.string.wizard_pair_hb4)));
        wizard.addStep(WizardPairSuccessFragment.newInstance(deviceConnectionBoxV1Name, true));
        return wizard;
    }

    /**
     * Shares the exact link identifiers of the factory above and differs only in its icon, pair
     * drawable and pair text.
     */
    public static DeviceWizard createConnectionBoxV2Wizard(Context context) {
        String deviceConnectionBoxV2Name = context.getString(R.string.device_connectionbox_v2_name);
        DeviceWizard wizard = new DeviceWizard(deviceConnectionBoxV2Name);
        wizard.addStep(WizardLinksFragment.newInstanceWithoutDescription(R.drawable.ic_device_icon_connbox_v2, deviceConnectionBoxV2Name, new WizardLinksFragment.LinkItem[]{new WizardLinksFragment.LinkItem(0, "N1jKbrDfp5w", context.getString(R.string.wizard_instalation)), new WizardLinksFragment.LinkItem(0, "ci9AUVBs4RA", context.getString(R.string.wizard_pairing))}));
        wizard.addStep(WizardPairFragment.newInstance(R.drawable.wizard_pair_hb5, context.getString(R.string.wizard_pair_hb5)));
        wizard.addStep(WizardPairSuccessFragment.newInstance(deviceConnectionBoxV2Name, true));
        return wizard;
    }

    /**
     * Seven info screens, each built with a null first argument and "SKIP_SCREEN_FINISH" as the
     * last argument. Only the first screen has a null title; the rest pass a title and a body
     * string.
     */
    public static DeviceWizard createQuickGuide(Context context) {
        String quickGuideName = context.getString(R.string.about_quick_guide);
        DeviceWizard wizard = new DeviceWizard(quickGuideName);
        wizard.addStep(WizardInfoFragment.newInstance(null, R.drawable.quick_guide_main_screen, null, context.getString(R.string.wizard_quick_guide_main_screen), "SKIP_SCREEN_FINISH"));
        wizard.addStep(WizardInfoFragment.newInstance(null, R.drawable.quick_guide_pre_defined_temperatures, context.getString(R.string.wizard_quick_guide_Pre_Defined_Temperatures_title), context.getString(R.string.wizard_quick_guide_Pre_Defined_Temperatures), "SKIP_SCREEN_FINISH"));
        wizard.addStep(WizardInfoFragment.newInstance(null, R.drawable.quick_guide_scheduling_adaptive_start, context.getString(R.string.wizard_quick_guide_scheduling_title), context.getString(R.string.wizard_quick_guide_scheduling), "SKIP_SCREEN_FINISH"));
        wizard.addStep(WizardInfoFragment.newInstance(null, R.drawable.quick_guide_geofencing, context.getString(R.string.wizard_quick_guide_geofencing_title), context.getString(R.string.wizard_quick_guide_geofencing), "SKIP_SCREEN_FINISH"));
        wizard.addStep(WizardInfoFragment.newInstance(null, R.drawable.quick_guide_open_windows_mode_child_lock, context.getString(R.string.wizard_quick_guide_open_window_title), context.getString(R.string.wizard_quick_guide_open_window), "SKIP_SCREEN_FINISH"));
        wizard.addStep(WizardInfoFragment.newInstance(null, R.drawable.quick_guide_offline_mode, context.getString(R.string.wizard_quick_guide_offline_mode_title), context.getString(R.string.wizard_quick_guide_offline_mode), "SKIP_SCREEN_FINISH"));
        wizard.addStep(WizardInfoFragment.newInstance(null, R.drawable.quick_guide_share_your_system_and_privileges, context.getString(R.string.wizard_quick_guide_share_system_title), context.getString(R.string.wizard_quick_guide_share_system), "SKIP_SCREEN_FINISH"));
        return wizard;
    }

    /**
     * Appends at the end with no null or duplicate check, so the order of calls is the step order
     * and the same fragment can be added twice.
     */
    public void addStep(WizardFragment step) {
        this.steps.add(step);
    }

    /**
     * Counts every added step, including those added through the list that getSteps returns.
     */
    public int getStepCount() {
        return this.steps.size();
    }

    /**
     * Positions are zero-based insertion order; a pos below 0 or at or above getStepCount throws
     * IndexOutOfBoundsException from the list.
     */
    public WizardFragment getStep(int pos) {
        return (WizardFragment) this.steps.get(pos);
    }

    // Returns the position of the first step with the given screen id, or -1 if none matches.
    public int indexOfStepId(String screenId) {
        // Scans from position 0 upward, so when two steps share a type the lower position wins; an
        // empty wizard returns -1 at once.
        for (int i = 0; i < this.steps.size(); i++) {
            // The null check comes first so steps without a type are skipped instead of throwing.
            // A null screenId never matches, because equals on a non-null type returns false for
            // null, so it yields -1.
            if (((WizardFragment) this.steps.get(i)).getFragmentType() != null && ((WizardFragment) this.steps.get(i)).getFragmentType().equals(screenId)) {
                return i;
            }
        }
        return -1;
    }

    public String getDeviceName() {
        return this.deviceName;
    }

    /**
     * Returns the backing list itself, not a copy, so changes a caller makes to it alter this
     * wizard's steps and its counts.
     */
    public ArrayList<WizardFragment> getSteps() {
        return this.steps;
    }

    /**
     * Stores the id without validation or a lookup; it is only a string, so calling this before or
     * after the matching step is added makes no difference to what indexOfStepId later finds.
     */
    public void setSkipToScreenId(String id) {
        this.skipToScreenId = id;
    }
}
