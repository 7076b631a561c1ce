/*
 * Shows and edits a user's call service settings as a list backed by a CallSettingsData cache.
 * onViewCreated draws an initial list, then a worker thread fetches the set of supported services
 * and posts back to the UI thread. The UI thread rebuilds the list and starts one worker per
 * supported service to load its current state. Each load, and each change made through a dialog,
 * writes its result into callSettingsData on the UI thread and calls showList again, so the list
 * always reflects that cache. A counter guarded by synchronized methods hides the progress spinner
 * once all counted loads finish, and only one config dialog is meant to be open at a time through
 * the configDialog field.
 */
package com.welmelin.android.common.ui.setting;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.belrito.android.common.activity.ThemedAlertDialog;
import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.common.configuration.UCConfiguration;
import com.belrito.android.common.configuration.UCSharedPreference;
import com.belrito.android.common.fragments.BaseListFragment;
import com.belrito.android.common.module.LicenseManager;
import com.belrito.android.common.module.PersonalAssistantBusinessLogic;
import com.belrito.android.common.push.BWLocationUtils;
import com.belrito.android.util.StringUtils;
import com.belrito.android.utils.AccessibilityUtils;
import com.belrito.android.utils.Log;
import com.belrito.android.xsilibrary.XsiRequestManager;
import com.belrito.android.xsilibrary.core.BroadWorksMobileIdentity;
import com.belrito.android.xsilibrary.core.BroadWorksServiceInfo;
import com.belrito.android.xsilibrary.core.CallForwardData;
import com.belrito.android.xsilibrary.core.CallSettingsData;
import com.belrito.android.xsilibrary.exception.MissingNumberException;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.cellcom.cellapp.R;
import com.welmelin.android.common.util.ContextUtils;
import com.welmelin.android.common.util.XsiErrorToastUtil;

import java.util.ArrayList;
import java.util.Arrays;

import org.belrito.common.application.ClientCommonApplication;

public class CallSettingsFragment extends BaseListFragment {

    /**
     * Log tag for the onResume trace messages and the VoIP-over-cellular debug line.
     */
    private final String TAG = Log.getTagClient(CallSettingsActivity.class);
    private Toolbar toolbar;
    /**
     * Application singleton, set in onCreate before any view code runs; used for strings,
     * configuration and as the adapter's context.
     */
    private ClientCommonApplication app;
    private XsiRequestManager xsiRequestManager;
    /**
     * Created in onViewCreated on the UI thread, so every post from a worker thread runs its
     * Runnable on the UI thread, where views and callSettingsData are changed.
     */
    private Handler uiHandler;
    private ProgressBar progressBar;
    private LinearLayout errorMessageLayout;
    /**
     * Shared singleton holding the own phone number, the outgoing call option, server version
     * checks and the VoIP-over-cellular state read by the list and dialogs.
     */
    private CallSettings callSettings = CallSettings.getInstance();
    /**
     * Number of counted state loads still running; initRemainingSettings sets it and each load
     * calls decrementRemainingSettings once. Because ++ and -- are not atomic even on a volatile
     * field, both methods are synchronized on the fragment.
     */
    private volatile int remainingSettingsToFetch = 0;

    // List stuff
    private ListView expandableList;

    // Call Settings Feature names
    public static final int CALLCONFIG_MSG_OWNPHONENUMBER = 301;
    /**
     * Pseudo service ids for settings kept on the device rather than asked from the server; they
     * sit in featureSetCommands so that array can be indexed by any feature.
     */
    public static final int CALLCONFIG_VOIPOVERCELLUARSTATE = 302;
    public static final int CALLCONFIG_MSG_MY_ROOM_BRIDGE_CREDENTIALS = 303;

    // Constants
    private static final Integer[] number_of_rings = new Integer[] {2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20 };

    /**
     * Row titles indexed by the FEATURE_* constants below; the order must match them exactly, e.g.
     * FEATURE_CALL_TYPE (9) gives callsettings_broadworks_dialing_service. The adapter and the
     * dialog titles both read this array with an entry's childId.
     */
    private static final int[] featureNames = {R.string.callsettings_dnd,
            R.string.callsettings_call_forward_always,
            R.string.callsettings_call_forward_busy,
            R.string.callsettings_call_forward_no_answer,
            R.string.callsettings_call_forward_unreachable,
            R.string.callsettings_remote_office,
            R.string.callsettings_hide_number,
            R.string.callsettings_broadworks_anywhere,
            R.string.mobility_enabled,
            R.string.callsettings_broadworks_dialing_service,
            R.string.callsettings_voip_calls,
            R.string.callsettings_sim_ringing,
            R.string.callsettings_call_waiting,
            R.string.callsettings_this_phone_number,
            R.string.my_room,
            R.string.callsettings_voice_managment,
            R.string.callsettings_support_third_party_voice_mail,
            R.string.personal_assitant,
            R.string.callsettings_dual_persona_dialog_title };

    // List of dialogs
    static final int DIALOG_CONFIG_ID = 0;

    /**
     * Client-side cache of supported and enabled services and their forwarding data, keyed by
     * service id. onViewCreated creates an empty instance and the supported-services fetch
     * replaces it. After that it is mostly changed from Runnables posted to uiHandler.
     */
    private CallSettingsData callSettingsData;
    /**
     * Stays null until showList first runs while attached; after that, showList swaps in a new
     * list instead of making a new adapter.
     */
    private ConfigListAdapter configListAdapter = null;

    // Features index vector
    final int FEATURE_DND = 0;
    /**
     * Feature indexes are positions in featureNames and featureSetCommands and are stored as
     * childId in each list entry; they are not the server service ids.
     */
    final int FEATURE_CALLFWDALWAYS = 1;
    final int FEATURE_CALLFWDBUSY = 2;
    final int FEATURE_CALLFWDNOANSWER = 3;
    final int FEATURE_CALLFWDNOTREACHABLE = 4;
    final int FEATURE_REMOTEOFFICE = 5;
    final int FEATURE_CALLINGIDBLOCKING = 6;
    final int FEATURE_BROADWORKSANYWHERE = 7;
    /**
     * FEATURE_BROADWORKSMOBILITY_SETTINGS and FEATURE_CALL_TYPE both map to service 208, so they
     * share one supported/enabled flag.
     */
    final int FEATURE_BROADWORKSMOBILITY_SETTINGS = 8;
    final int FEATURE_CALL_TYPE = 9;
    final int FEATURE_VOIPOVERCELLULARSTATE = 10;
    final int FEATURE_SIMRINGPERSONAL = 11;
    final int FEATURE_CALLWAITING = 12;
    final int FEATURE_OWNPHONENUMBER = 13;
    final int FEATURE_MY_ROOM_BRIDGE = 14;
    final int FEATURE_VOICE_MANAGE = 15;
    final int FEATURE_THIRD_PARTY_VOICE_MESSAGE_SUPPORT = 16;
    final int FEATURE_PERSONAL_ASSITANT = 17;
    final int FEATURE_DUAL_PERSONA_MANAGEMENT = 18;

    // Service ids, indexed by the feature indexes above
    private final int[] featureSetCommands = new int[] {
            200,
            201,
            203,
            202,
            204,
            205,
            206,
            207,
            208,
            208,
            CALLCONFIG_VOIPOVERCELLUARSTATE,
            211,
            212,
            CALLCONFIG_MSG_OWNPHONENUMBER,
            CALLCONFIG_MSG_MY_ROOM_BRIDGE_CREDENTIALS,
            214,
            215,
            222,
            403
    };

    /**
     * Rebuilds every row from the configuration flags, callSettingsData and callSettings, in the
     * order of the checks below, which is the order rows appear. For example, personal assistant
     * comes second although its index is 17. Runs on the UI thread after every fetch or change.
     * While callSettingsData is still the empty instance created in onViewCreated, only rows that
     * do not depend on server support are added.
     */
    private void showList() {
        boolean isAutoProvisioned = false;
        ArrayList<CallSettingsListDataEntry> callSettingsList = new ArrayList<CallSettingsListDataEntry>();

        UCConfiguration ucConfiguration = ClientCommonApplication.getInstance().getUCConfiguration();
        if (ucConfiguration.isDoNotDisturbShown()) {
            addFeatureIfSupportedAndEnabled(FEATURE_DND, new CallSettingsListDataEntry(),
                    callSettingsList);
        }

        if (ucConfiguration.isPersonalAssistantShown()) {
            addFeatureIfSupportedAndEnabled(FEATURE_PERSONAL_ASSITANT,
                    new CallSettingsListDataEntry(), callSettingsList);
        }

        if (ucConfiguration.isCallForwardingAlwaysShown()) {
            addFeatureIfSupportedAndEnabled(FEATURE_CALLFWDALWAYS,
                    new CallSettingsListDataEntry(), callSettingsList);
        }

        if (ucConfiguration.isCallForwardingBusyShown()) {
            addFeatureIfSupportedAndEnabled(FEATURE_CALLFWDBUSY,
                    new CallSettingsListDataEntry(), callSettingsList);
        }

        if (ucConfiguration.isCallForwardingNoAnswerShown()) {
            addFeatureIfSupportedAndEnabled(FEATURE_CALLFWDNOANSWER,
                    new CallSettingsListDataEntry(), callSettingsList);
        }

        if (ucConfiguration.isCallForwardingNotReachableShown()) {
            addFeatureIfSupportedAndEnabled(FEATURE_CALLFWDNOTREACHABLE,
                    new CallSettingsListDataEntry(), callSettingsList);
        }

        if (ucConfiguration.isRemoteOfficeShown()) {
            handleRemoteOffice(callSettingsList);
        }

        // On servers above version 21 with persona management shown, the persona row takes the
        // place of the calling-line-id blocking row; both are never added together.
        if (ucConfiguration.isBroadworksMobilityPersonaManagementShown()
                && callSettings.isBroadWorksVersionAbove21()) {
            handlePersonaManagement(callSettingsList);
        } else if (ucConfiguration.isCallingLineIdDeliveryBlockingShown()) {
            addFeatureIfSupportedAndEnabled(FEATURE_CALLINGIDBLOCKING,
                    new CallSettingsListDataEntry(), callSettingsList);
        }

        if (ucConfiguration.isBroadworksAnywhereShown()) {
            handleBroadworksAnywhere(callSettingsList);
        }

        if (ucConfiguration.isBroadworksMobilityShown()) {
            handleBroadworksMobility(callSettingsList);
        }

        if (ucConfiguration.isDefaultCallTypeShown()) {
            handleDefaultCallType(callSettingsList);
        }

        // Check VOIP Over Cellular setting
        if (ClientCommonApplication.getInstance().isSipEnabled()
                && "user-control".equals(ucConfiguration.getVoipOverCellularState())) {
            handleVOIPOverCellularState(callSettingsList);
        }

        if (ucConfiguration.isSimultaneousRingPersonalShown()) {
            handleSimRing(callSettingsList);
        }

        if (ucConfiguration.isCallWaitingShown()) {
            handleCallWaiting(callSettingsList);
        }

        if (ContextUtils.hasPhoneCapabilities(ClientCommonApplication.getInstance())
                && ucConfiguration.isMyTelephoneNumberShown()) {
            handleOwnNumber(callSettingsList);
        }

        // My Room credentials are edited by hand only when the conference is not auto-detected and
        // the UVS audio license is absent; either condition hides the row.
        if (ClientCommonApplication.getInstance().getUCConfiguration()
                .shouldAutodetectMyRoomConference() ||
                        LicenseManager.getInstance().isUvsAudioLicensed()) {
            isAutoProvisioned = true;
        }
        if (ucConfiguration.isMyRoomEnabled() && !isAutoProvisioned) {
            handleCallBridge(callSettingsList);
        }

        // The adapter is created only while an Activity is attached. If showList runs detached
        // before the first adapter exists, nothing is shown, and a later call creates it.
        if (configListAdapter == null) {
            Activity activity = getActivity();
            if (activity != null && !isDetached()) {
                configListAdapter = new ConfigListAdapter(app, callSettingsList);
                setListAdapter(configListAdapter);
            }
        } else {
            // Replacing the adapter's list and notifying redraws the rows in place, which keeps
            // the ListView's adapter object stable across rebuilds.
            configListAdapter.configArrayList = callSettingsList;
            configListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * A null summary makes the adapter hide the summary line, so this row shows only its title.
     */
    private void handleCallBridge(ArrayList<CallSettingsListDataEntry> callSettingsList) {
        CallSettingsListDataEntry entry = new CallSettingsListDataEntry();
        entry.setEntry(FEATURE_MY_ROOM_BRIDGE, null);
        callSettingsList.add(entry);
    }

    /**
     * The summary is the stored own number; when it is null or empty, the row shows only its
     * title.
     */
    private void handleOwnNumber(ArrayList<CallSettingsListDataEntry> callSettingsList) {
        CallSettingsListDataEntry entry = new CallSettingsListDataEntry();
        String ownPhoneNumber = CallSettings.getInstance().getOwnPhoneNumber();
        entry.setEntry(FEATURE_OWNPHONENUMBER, ownPhoneNumber);
        callSettingsList.add(entry);
    }

    /**
     * Skipped when detached because reading the state needs an Activity; in that case no row is
     * added at all.
     */
    private void handleVOIPOverCellularState(ArrayList<CallSettingsListDataEntry> callSettingsList) {
        CallSettingsListDataEntry entry = new CallSettingsListDataEntry();
        Activity activity = getActivity();
        if (activity != null && !isDetached()) {
            String voipOverCellularState = CallSettings.getInstance()
                    .getVOIPOverCellularState(activity);
            entry.setEntry(FEATURE_VOIPOVERCELLULARSTATE, voipOverCellularState);
            callSettingsList.add(entry);
        }
    }

    /**
     * Call waiting has its own handler but follows the same rule as
     * addFeatureIfSupportedAndEnabled: add the row only if supported, with On or Off taken from
     * the enabled flag.
     */
    private void handleCallWaiting(ArrayList<CallSettingsListDataEntry> callSettingsList) {
        if (callSettingsData.isFeatureSupported(featureSetCommands[FEATURE_CALLWAITING])) {
            CallSettingsListDataEntry entry = new CallSettingsListDataEntry();
            if (callSettingsData.isFeatureEnabled(featureSetCommands[FEATURE_CALLWAITING])) {
                entry.setEntry(FEATURE_CALLWAITING, app.getString(R.string.call_setting_on));
            } else {
                entry.setEntry(FEATURE_CALLWAITING, app.getString(R.string.call_setting_off));
            }
            callSettingsList.add(entry);
        }
    }

    /**
     * The Sim Ring row has a fixed summary and no on/off state; tapping it opens SimRingActivity.
     */
    private void handleSimRing(ArrayList<CallSettingsListDataEntry> callSettingsList) {
        CallSettingsListDataEntry entry = new CallSettingsListDataEntry();
        if (callSettingsData.isFeatureSupported(featureSetCommands[FEATURE_SIMRINGPERSONAL])) {
            entry.setEntry(FEATURE_SIMRINGPERSONAL,
                    app.getString(R.string.callsettings_sim_ringing_config));
            callSettingsList.add(entry);
        }
    }

    /**
     * On servers above version 21, if service 208 is supported but not enabled, the row is marked
     * disabled and shows "unavailable". The click handler reads isEnabled before it opens the
     * mobility screen.
     */
    private void handleBroadworksMobility(ArrayList<CallSettingsListDataEntry> callSettingsList) {
        if (callSettingsData.isFeatureSupported(featureSetCommands[FEATURE_BROADWORKSMOBILITY_SETTINGS])) {
            CallSettingsListDataEntry entry = new CallSettingsListDataEntry();
            if (callSettings.isBroadWorksVersionAbove21() &&
                    !callSettingsData.isFeatureEnabled(208)) {
                entry.setEntry(FEATURE_BROADWORKSMOBILITY_SETTINGS, app.getString(R.string.unavailable));
                entry.isEnabled = false;
            } else {

                entry.setEntry(FEATURE_BROADWORKSMOBILITY_SETTINGS,
                        app.getString(R.string.pre_mobility_settings));
                entry.isEnabled = true;
            }
            callSettingsList.add(entry);
        }
    }

    private void handleBroadworksAnywhere(ArrayList<CallSettingsListDataEntry> callSettingsList) {
        if (callSettingsData.isFeatureSupported(featureSetCommands[FEATURE_BROADWORKSANYWHERE])) {
            CallSettingsListDataEntry entry = new CallSettingsListDataEntry();
            entry.setEntry(FEATURE_BROADWORKSANYWHERE,
                    app.getString(R.string.callsettings_configure_broadworks_anywhere));
            callSettingsList.add(entry);
        }
    }

    /**
     * When remote office is enabled, the summary is its forward number taken from the cached
     * CallForwardData for service 205; otherwise the summary is Off. The cast means the feature
     * data stored for 205 must be a CallForwardData.
     */
    private void handleRemoteOffice(ArrayList<CallSettingsListDataEntry> callSettingsList) {
        if (callSettingsData.isFeatureSupported(featureSetCommands[FEATURE_REMOTEOFFICE])) {
            CallSettingsListDataEntry entry = new CallSettingsListDataEntry();
            if (callSettingsData.isFeatureEnabled(featureSetCommands[FEATURE_REMOTEOFFICE])) {
                entry.setEntry(
                        FEATURE_REMOTEOFFICE,
                        ((CallForwardData) callSettingsData
                                .getFeatureData(featureSetCommands[FEATURE_REMOTEOFFICE]))
                                .getForwardNumber());
            } else {
                entry.setEntry(FEATURE_REMOTEOFFICE, app.getString(R.string.call_setting_off));
            }
            callSettingsList.add(entry);
        }
    }

    /**
     * With no own number set, the summary says the personal number is not set, whatever option is
     * stored; otherwise it describes the stored dual persona call option.
     */
    private void handlePersonaManagement(ArrayList<CallSettingsListDataEntry> callSettingsList) {
        CallSettingsListDataEntry entry = new CallSettingsListDataEntry();
        String subtitle;
        if (TextUtils.isEmpty(callSettings.getOwnPhoneNumber())) {
            subtitle = String.format(app.getString(R.string.dual_persona_personal),
                    app.getString(R.string.not_set));
        } else {
            subtitle =
                    getDualPersonaCallOptionString(UCSharedPreference
                            .getDualPersonaManagementCallOption());
        }
        entry.setEntry(FEATURE_DUAL_PERSONA_MANAGEMENT, subtitle);
        callSettingsList.add(entry);

    }

    /**
     * Turns a stored call option into display text: 0 gives the business text with the profile
     * number, 1 gives the personal text with callSettings' own number, and 2 gives the
     * hidden-number text. Any other value, including 3, keeps the always-ask text. An empty number
     * is shown as the not-set string, e.g. option 1 with no own number formats
     * dual_persona_personal with not_set.
     */
    private String getDualPersonaCallOptionString(int callOption) {
        String string = app.getString(R.string.dual_persona_always_ask);
        String numberValue;
        switch (callOption) {
            case 0: // business number

                String businessNumber = app.getUserProfileData().getOwnPhoneNumber();
                if (TextUtils.isEmpty(businessNumber)) {
                    string = String.format(app.getString(R.string.dual_persona_business),
                            app.getString(R.string.not_set));
                } else {
                    string = String.format(app.getString(R.string.dual_persona_business),
                            businessNumber);
                }
                break;
            case 1: // personal number
                numberValue = callSettings.getOwnPhoneNumber();
                if (TextUtils.isEmpty(numberValue)) {
                    string = String.format(app.getString(R.string.dual_persona_personal),
                            app.getString(R.string.not_set));
                } else {
                    string = String.format(app.getString(R.string.dual_persona_personal),
                            numberValue);
                }
                break;
            case 2: // hidden number
                string = app.getString(R.string.dual_persona_hidden_number);
                break;
            default:
                break;
        }
        return string;
    }

    /**
     * Maps the stored outgoing call option to its label: 0 call through, 1 call back, 2 mobile, 3
     * VoIP, 4 ask. Any other value also shows ask, so this row is always added.
     */
    private void handleDefaultCallType(
            ArrayList<CallSettingsListDataEntry> callSettingsList) {
        CallSettingsListDataEntry entry = new CallSettingsListDataEntry();
        switch (callSettings.getOutgoingCallOption()) {
            case 0:
                entry.setEntry(FEATURE_CALL_TYPE,
                        app.getString(R.string.callsettings_broadworks_option_call_through));
                callSettingsList.add(entry);
                break;
            case 1:
                entry.setEntry(FEATURE_CALL_TYPE,
                        app.getString(R.string.callsettings_broadworks_option_call_back));
                callSettingsList.add(entry);
                break;
            case 2:
                entry.setEntry(FEATURE_CALL_TYPE,
                        app.getString(R.string.callsettings_broadworks_option_mobile));
                callSettingsList.add(entry);
                break;
            case 3:
                entry.setEntry(FEATURE_CALL_TYPE,
                        app.getString(R.string.callsettings_broadworks_option_voip));
                callSettingsList.add(entry);
                break;
            case 4:
                entry.setEntry(FEATURE_CALL_TYPE,
                        app.getString(R.string.callsettings_broadworks_option_ask));
                callSettingsList.add(entry);
                break;
            default:
                entry.setEntry(FEATURE_CALL_TYPE,
                        app.getString(R.string.callsettings_broadworks_option_ask));
                callSettingsList.add(entry);
        }
    }

    /**
     * Despite its name, it adds the row whenever service featureSetCommands[i] is supported, with
     * On or Off from the enabled flag. For example, i = FEATURE_CALLFWDBUSY (2) checks service
     * 203. The given entry is filled and appended, so callers pass a fresh one each time.
     */
    private void addFeatureIfSupportedAndEnabled(int i, CallSettingsListDataEntry entry,
            ArrayList<CallSettingsListDataEntry> callSettingsList) {
        if (callSettingsData.isFeatureSupported(featureSetCommands[i])) {
            if (callSettingsData.isFeatureEnabled(featureSetCommands[i])) {
                entry.setEntry(i, app.getString(R.string.call_setting_on));
            } else {
                entry.setEntry(i, app.getString(R.string.call_setting_off));
            }
            callSettingsList.add(entry);
        }
    }

    /**
     * Runs the supported-services request on a new thread, saves the result both in
     * callSettingsData and in shared preferences, then returns to the UI thread. There it shows or
     * hides the error layout, rebuilds the list and starts the state loads. retrieveAllConfig runs
     * only after showList so it reads the new callSettingsData.
     */
    private void retrieveSupportedFeatureRequest(View view) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                CallSettingsData result = null;
                try {
                    result = xsiRequestManager.getCallSettingsSupportedServicesRequest();
                    callSettingsData = result;
                    UCSharedPreference.storeCallSettings(callSettingsData);
                } catch (XsiException e) {
                    Activity activity = getActivity();
                    if (activity != null && !isDetached()) {
                        XsiErrorToastUtil.showToast(activity, e);
                    }
                }
                final CallSettingsData finalResult = result;
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (finalResult == null) {
                            errorMessageLayout.setVisibility(View.VISIBLE);
                        } else {
                            errorMessageLayout.setVisibility(View.GONE);
                        }
                        showList();
                        retrieveAllConfig();
                    }
                });
            }
        }).start();
    }

    /**
     * Loads the forwarding data for one service id on a worker thread and, on the UI thread,
     * stores its active flag and data, then rebuilds the list. Success and failure both end in
     * exactly one decrementRemainingSettings call, and a non-positive id decrements right away, so
     * the counter set by initRemainingSettings still reaches zero.
     */
    private void retrieveConfigRequest(final int type) {
        if (type > 0) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        final CallForwardData result = xsiRequestManager
                                .getCallForwardServicesRequest(type);
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                callSettingsData.setFeatureEnabled(type, result.isActive());
                                callSettingsData.setFeatureData(type, result);
                                errorMessageLayout.setVisibility(View.GONE);
                                showList();
                            }
                        });
                    } catch (XsiException e) {
                        Activity activity = getActivity();
                        if (activity != null && !isDetached()) {
                            XsiErrorToastUtil.showToast(activity, e);
                        }
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                errorMessageLayout.setVisibility(View.VISIBLE);
                            }
                        });
                    }
                    decrementRemainingSettings();
                }
            }).start();
        } else {
            decrementRemainingSettings();
        }
    }

    /**
     * Starts one background load per supported service. The checks must match
     * initRemainingSettings: services 200 to 206, 212 and 222 are counted, and each counted load
     * decrements once. Service 208 is also loaded here but is not counted and never decrements.
     */
    private void retrieveAllConfig() {
        initRemainingSettings();

        if (callSettingsData.isFeatureSupported(201)) {
            retrieveConfigRequest(201);
        }
        if (callSettingsData.isFeatureSupported(200)) {
            retrieveConfigRequest(200);
        }
        if (callSettingsData.isFeatureSupported(202)) {
            retrieveConfigRequest(202);
        }
        if (callSettingsData.isFeatureSupported(203)) {
            retrieveConfigRequest(203);
        }
        if (callSettingsData.isFeatureSupported(204)) {
            retrieveConfigRequest(204);
        }
        if (callSettingsData.isFeatureSupported(205)) {
            retrieveConfigRequest(205);
        }
        if (callSettingsData.isFeatureSupported(206)) {
            retrieveConfigRequest(206);
        }
        if (callSettingsData.isFeatureSupported(212)) {
            retrieveCallWaitingRequest();
        }
        if (callSettingsData.isFeatureSupported(222)) {
            retrievePersonalAssistantRequest(true);
        }
        if (callSettingsData.isFeatureSupported(208)) {
            retrieveBroadworksMobilityRequest();
        }

    }

    /**
     * Counts the loads retrieveAllConfig will start, using the same support checks, before any of
     * them is launched, so an early finisher cannot take the counter below zero too soon.
     */
    private synchronized void initRemainingSettings() {
        remainingSettingsToFetch = 0;
        if (callSettingsData.isFeatureSupported(201)) {
            remainingSettingsToFetch++;
        }
        if (callSettingsData.isFeatureSupported(200)) {
            remainingSettingsToFetch++;
        }
        if (callSettingsData.isFeatureSupported(202)) {
            remainingSettingsToFetch++;
        }
        if (callSettingsData.isFeatureSupported(203)) {
            remainingSettingsToFetch++;
        }
        if (callSettingsData.isFeatureSupported(204)) {
            remainingSettingsToFetch++;
        }
        if (callSettingsData.isFeatureSupported(205)) {
            remainingSettingsToFetch++;
        }
        if (callSettingsData.isFeatureSupported(206)) {
            remainingSettingsToFetch++;
        }
        if (callSettingsData.isFeatureSupported(212)) {
            remainingSettingsToFetch++;
        }
        if (callSettingsData.isFeatureSupported(222)) {
            remainingSettingsToFetch++;
        }
        // With nothing to load, one decrement takes the counter to -1, which passes the <= 0 test
        // and hides the spinner at once.
        if (remainingSettingsToFetch == 0) {
            decrementRemainingSettings();
        }
    }

    /**
     * Called from worker threads; synchronized keeps the decrement and the test together. The
     * spinner is hidden through uiHandler because views may only be touched on the UI thread. A
     * count below zero also hides it, which covers the extra decrement when nothing was counted.
     */
    private synchronized void decrementRemainingSettings() {
        remainingSettingsToFetch--;
        if (remainingSettingsToFetch <= 0) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    progressBar.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Fetches personal assistant data on a new thread and posts its enabled state into service 222
     * before rebuilding the list. The flag is true only when called from retrieveAllConfig, where
     * the load was counted; onResume passes false so the counter is left alone.
     */
    private void retrievePersonalAssistantRequest(final boolean toDecrementRemainingSettings) {
        new Thread() {
            @Override
            public void run() {
                PersonalAssistantBusinessLogic.getInstance()
                        .fetchPersonalAssistantData();
                final boolean personalAssistantEnabled = PersonalAssistantBusinessLogic
                        .getInstance().isPersonalAssistantEnabled();
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callSettingsData.setFeatureEnabled(
                                222,
                                personalAssistantEnabled);
                        showList();
                    }
                });

                if (toDecrementRemainingSettings) {
                    decrementRemainingSettings();
                }
            }
        }.start();
    }

    /**
     * Reads whether mobility is active and stores it as the enabled flag of service 208. That flag
     * decides whether the mobility row is marked unavailable on newer servers. Failures are only
     * printed and do not show the error layout.
     */
    private void retrieveBroadworksMobilityRequest() {
        new Thread() {
            @Override
            public void run() {
                try {
                    final boolean isMobilityEnabled = xsiRequestManager
                            .getBroadWorksMobilityServicesRequest(true).isActive();
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callSettingsData.setFeatureEnabled(
                                    208,
                                    isMobilityEnabled);
                            showList();
                        }
                    });
                } catch (XsiException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Like the other fetches, the result is posted back to the UI thread, where it is written to
     * callSettingsData and the list is rebuilt.
     */
    private void retrieveCallWaitingRequest() {
        // A failure shows a toast when attached and the error layout. Either way the counter is
        // decremented once, matching the count for service 212.
        new Thread() {
            @Override
            public void run() {
                try {
                    final boolean callWaitingEnabled = xsiRequestManager
                            .getCallWaitingServicesRequest();
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callSettingsData.setFeatureEnabled(212,
                                    callWaitingEnabled);
                            showList();
                        }
                    });
                } catch (XsiException e) {
                    Activity activity = getActivity();
                    if (activity != null && !isDetached()) {
                        XsiErrorToastUtil.showToast(activity, e);
                    }
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            errorMessageLayout.setVisibility(View.VISIBLE);
                        }
                    });
                }
                decrementRemainingSettings();
            }
        }.start();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.callsettings_fragment_layout, container, false);
    }

    /**
     * Builds the screen: finds the toolbar, spinner and error layout, creates the UI handler and
     * an empty callSettingsData, then wires row clicks. showList runs first so a list appears at
     * once, and retrieveSupportedFeatureRequest then refills it from the server.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        toolbar = (Toolbar) view.findViewById(R.id.call_settings_toolbar);
        if (toolbar != null) {
            toolbar.setTitle(R.string.pre_call_settings);
            toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
            ((AppCompatActivity)getActivity()).setSupportActionBar(toolbar);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getActivity().onBackPressed();
                }
            });
        }

        progressBar = (ProgressBar) view.findViewById(R.id.progress_spinner);
        progressBar.setVisibility(ProgressBar.VISIBLE);
        errorMessageLayout = (LinearLayout) view.findViewById(R.id.error_message);

        uiHandler = new Handler();
        callSettingsData = new CallSettingsData();
        xsiRequestManager = ClientCommonApplication.getInstance().getXsiRequestManager();

        // Get the listview
        expandableList = getListView();
        // Routes a tap by the tapped entry's childId, a feature index, not by the row's position.
        // Features with their own screens or dialogs are checked first. The final branch opens the
        // generic forwarding dialog for any remaining supported feature, such as DND, the four
        // forwarding types, remote office and calling-line-id blocking.
        expandableList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                int childPos = configListAdapter.configArrayList.get(position).childId;

                if (FEATURE_BROADWORKSANYWHERE == childPos) {
                    if (callSettingsData.isFeatureSupported(featureSetCommands[childPos])) {
                        Intent i = new Intent(getActivity(), BroadWorksAnywhereActivity.class);
                        startActivity(i);
                    }
                }
                else if (FEATURE_BROADWORKSMOBILITY_SETTINGS == childPos) {
                    if (callSettingsData.isFeatureSupported(featureSetCommands[childPos])) {
                        String ownNumber = callSettings.getOwnPhoneNumber();
                        // A null or empty own number always leads to the number-not-set dialog.
                        // Otherwise the mobility screen opens when the row is enabled, or on
                        // servers not above version 21, where the enabled flag is ignored.
                        if ((callSettings.isBroadWorksVersionAbove21() && ownNumber == null) ||
                                TextUtils.isEmpty(ownNumber)) {
                            showNumberNotSetDialog(false);
                        } else if (configListAdapter.configArrayList.get(position).isEnabled || !callSettings.isBroadWorksVersionAbove21()) {
                            Intent i = new Intent(getActivity(), MobilitySettingsActivity.class);
                            startActivity(i);
                        }
                    }
                }
                else if (FEATURE_SIMRINGPERSONAL == childPos) {
                    if (callSettingsData.isFeatureSupported(featureSetCommands[childPos])) {
                        Intent i = new Intent(getActivity(), SimRingActivity.class);
                        startActivity(i);
                    }
                }
                else if (FEATURE_MY_ROOM_BRIDGE == childPos) {
                    Intent intent = new Intent(getActivity(),
                            MyRoomCallBridgeCredentialsActivity.class);
                    startActivity(intent);
                }
                else if (FEATURE_CALL_TYPE == childPos &&
                    ClientCommonApplication.getInstance().getUCConfiguration()
                            .isDefaultCallTypeShown()) {
                    handleOutgoingCallsConfigOption();
                } else if (FEATURE_CALLWAITING == childPos) {
                    showCallWaitingDialog();
                } else if (FEATURE_OWNPHONENUMBER == childPos) {
                    showOwnNumberDialog(false);
                } else if (FEATURE_VOIPOVERCELLULARSTATE == childPos) {
                    showVOIPOvewCelluarDialog();
                } else if (FEATURE_DUAL_PERSONA_MANAGEMENT == childPos) {
                    // Persona choices depend on the own number, so an empty number sends the user
                    // to set it first. Passing true makes the number dialog open the persona
                    // dialog afterwards.
                    if (TextUtils.isEmpty(callSettings.getOwnPhoneNumber())) {
                        showNumberNotSetDialog(true);
                    } else {
                        showDualPersonaSettingsDialog();
                    }
                } else if (FEATURE_PERSONAL_ASSITANT == childPos) {
                    startActivity(new Intent(getActivity(), PersonalAssistantActivity.class));
                } else if (callSettingsData.isFeatureSupported(featureSetCommands[childPos])) {
                    showConfigDialog(childPos);
                }

            }
        });
        showList();
        retrieveSupportedFeatureRequest(view);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = ClientCommonApplication.getInstance();
    }

    @Override
    public void onResume() {
        Log.detector(TAG, "onResume()#started");
        super.onResume();
        ClientCommonApplication.getInstance().notifyActivityResume();
        if (callSettingsData != null && callSettingsData
                .isFeatureSupported(222)) {
            retrievePersonalAssistantRequest(false);
        }
        if (callSettingsData != null && callSettingsData
                .isFeatureSupported(208)) {
            retrieveBroadworksMobilityRequest();
        }
        if (toolbar != null) {
            AccessibilityUtils.announceForAccessibilityCompat(getActivity(), getView(), toolbar.getTitle());
        }
        Log.detector(TAG, "onResume()#finished");
    }

    /**
     * Edits the own number in the shared config layout with its checkbox hidden; it is skipped
     * while another config dialog is showing. On OK, the number is saved with separators stripped
     * and the list is rebuilt. On servers above version 21, a worker looks up a duplicate mobile
     * identity for the number and toasts that it is incorrect when none is found.
     */
    private void showOwnNumberDialog(final boolean showDualPersonaDialog) {
        if (configDialog == null || !configDialog.isShowing()) {
            final Activity activity = getActivity();
            if (activity != null && !isDetached()) {
                LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                final LinearLayout content = (LinearLayout) inflater.inflate(
                        R.layout.configuration_dialog, null);
                final EditText configDialogEdit = (EditText) content
                        .findViewById(R.id.configdialogedit);
                final CheckBox chkboxEnable = (CheckBox) content
                        .findViewById(R.id.configchkboxenable);
                chkboxEnable.setVisibility(View.GONE);
                configDialogEdit.setText(callSettings.getOwnPhoneNumber());
                ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(activity);
                builder.setContentView(content).setTitle(R.string.callsettings_this_phone_number)
                        .setCancelable(true)
                        .setPositiveButton(R.string.call_ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                final String ownPhoneNumber = PhoneNumberUtils.stripSeparators(configDialogEdit
                                        .getText().toString());
                                callSettings.setOwnPhoneNumber(ownPhoneNumber);
                                showList();
                                dialog.dismiss();

                                if (callSettings.isBroadWorksVersionAbove21()) {
                                    new Thread(new Runnable() {

                                        @Override
                                        public void run() {
                                            try {
                                                if (BWLocationUtils.getDuplicateMobileIdentity(ownPhoneNumber) == null
                                                    ) {
                                                    uiHandler.post(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            Toast.makeText(app,
                                                                    R.string.incorrect_my_telephone_number, Toast.LENGTH_LONG).show();
                                                        }
                                                    });
                                                }
                                            } catch (XsiException e) {
                                                XsiErrorToastUtil.showToast(activity, e);
                                            }
                                        }
                                    }).start();

                                    // The persona dialog opens right after the number is saved,
                                    // without waiting for the identity check running on the other
                                    // thread, and only when persona management is shown and the
                                    // new number is not empty.
                                    if ((app.getUCConfiguration()
                                            .isBroadworksMobilityPersonaManagementShown() &&
                                            showDualPersonaDialog &&
                                            !TextUtils.isEmpty(ownPhoneNumber))) {
                                        showDualPersonaSettingsDialog();
                                    }
                                }
                            }
                        })
                        .setNegativeButton(R.string.call_cancel, negativeDialogButtonListener);

                configDialog = builder.build();
                configDialog.show();
            }
        }
    }

    /**
     * Toggles call waiting with the checkbox only, the number field hidden. On OK, a worker sends
     * the new state and, on success, the UI step stores the checkbox value as the enabled flag of
     * service 212. On failure it shows the error layout instead. The dialog is dismissed right
     * away while the request runs behind the progress dialog.
     */
    private void showCallWaitingDialog() {
        if (configDialog == null || !configDialog.isShowing()) {
            final Activity activity = getActivity();
            if (activity != null && !isDetached()) {
                LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                final LinearLayout content = (LinearLayout) inflater.inflate(
                        R.layout.configuration_dialog, null);
                final EditText configDialogEdit = (EditText) content
                        .findViewById(R.id.configdialogedit);
                final CheckBox chkboxEnable = (CheckBox) content
                        .findViewById(R.id.configchkboxenable);
                configDialogEdit.setVisibility(View.GONE);
                chkboxEnable.setChecked(callSettingsData
                        .isFeatureEnabled(212));

                ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(activity);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        showProgressDialog();

                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    xsiRequestManager.putCallWaitingServicesRequest(
                                            chkboxEnable.isChecked());

                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            hideProgressDialog();
                                            callSettingsData.setFeatureEnabled(
                                                    212,
                                                    chkboxEnable.isChecked());
                                            errorMessageLayout.setVisibility(View.GONE);
                                            showList();
                                        }
                                    });

                                } catch (XsiException e) {
                                    Activity activity = getActivity();
                                    if (activity != null && !isDetached()) {
                                        XsiErrorToastUtil.showToast(activity, e);
                                    }
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            hideProgressDialog();
                                            errorMessageLayout.setVisibility(View.VISIBLE);
                                        }
                                    });
                                }

                            }
                        }).start();

                        dialog.dismiss();

                    }
                };

                builder.setContentView(content).setTitle(R.string.callsettings_call_waiting)
                        .setCancelable(true).setPositiveButton(R.string.call_ok, listener)
                        .setNegativeButton(R.string.call_cancel, negativeDialogButtonListener);

                configDialog = builder.build();
                configDialog.show();
            }
        }
    }

    /**
     * Generic editor for services backed by CallForwardData. It opens only when another config
     * dialog is not showing and the feature's forwarding data is already cached, so a tap before
     * the state load finishes does nothing. The switch shows the fields each feature uses: a
     * number for forwarding and remote office, plus the ring-count spinner for no-answer and ring
     * splash for DND and always.
     */
    private void showConfigDialog(final int feature) {
        if (configDialog == null || !configDialog.isShowing()) {
            final CallForwardData data = (CallForwardData) callSettingsData
                    .getFeatureData(featureSetCommands[feature]);
            if (data != null) {
                final Activity activity = getActivity();
                if (activity != null && !isDetached()) {
                    LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    final LinearLayout content = (LinearLayout) inflater.inflate(
                            R.layout.configuration_dialog, null);

                    final EditText configDialogEdit = (EditText) content
                            .findViewById(R.id.configdialogedit);
                    final CheckBox chkboxEnable = (CheckBox) content
                            .findViewById(R.id.configchkboxenable);
                    final CheckBox chkboxRingSplash = (CheckBox) content
                            .findViewById(R.id.configchkboxringsplash);
                    final Spinner numerOfRingsSpinner = (Spinner) content.findViewById(R.id.number_of_rings_spinner);

                    chkboxEnable.setChecked(data.isActive());
                    chkboxRingSplash.setChecked(data.isRingSplashEnabled());

                    switch (feature) {
                        case FEATURE_CALLFWDBUSY:
                            configDialogEdit.setText(data.getForwardNumber());
                            break;
                        case FEATURE_CALLFWDNOANSWER:
                            content.findViewById(R.id.number_of_rings_layout).setVisibility(View.VISIBLE);
                            ArrayAdapter<Integer> dataAdapter = new ArrayAdapter<Integer>(activity,
                                    android.R.layout.simple_spinner_item,
                                    Arrays.asList(number_of_rings));
                            numerOfRingsSpinner.setAdapter(dataAdapter);
                            // The spinner lists 2 to 20 rings, so position = rings - 2; a stored
                            // count of 5 selects position 3. The position matches only when the
                            // stored count is within 2..20.
                            numerOfRingsSpinner.setSelection(data.getNbRings() - 2);
                            configDialogEdit.setText(data.getForwardNumber());
                            break;
                        case FEATURE_CALLFWDNOTREACHABLE:
                            configDialogEdit.setText(data.getForwardNumber());
                            break;
                        case FEATURE_DND:
                            configDialogEdit.setVisibility(View.GONE);
                            chkboxRingSplash.setVisibility(View.VISIBLE);
                            break;
                        case FEATURE_CALLFWDALWAYS:
                            chkboxRingSplash.setVisibility(View.VISIBLE);
                            configDialogEdit.setText(data.getForwardNumber());
                            break;
                        case FEATURE_REMOTEOFFICE:
                            final View descriptionView = content.findViewById(R.id.description_view);
                            descriptionView.setVisibility(View.VISIBLE);
                            ((TextView) descriptionView.findViewById(R.id.description_text_view))
                                    .setText(R.string.callsettings_remote_office_description);
                            configDialogEdit.setText(data.getForwardNumber());
                            break;
                        case FEATURE_CALLINGIDBLOCKING:
                            configDialogEdit.setVisibility(View.GONE);
                            break;
                        default:
                            break;
                    }

                    ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(activity);
                    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // The ring count is read back as position + 2, e.g. position 3 sends 5
                            // rings, mirroring the - 2 used when the spinner was filled.
                            CallForwardData dataSet = new CallForwardData(chkboxEnable.isChecked(),
                                    configDialogEdit.getText().toString(),
                                    chkboxRingSplash.isChecked(),
                                    numerOfRingsSpinner.getSelectedItemPosition() + 2);
                            boolean featureHasNumber = true;
                            // DND and calling-line-id blocking are plain on/off services, so they
                            // are exempt from the number check below.
                            if (feature == FEATURE_DND || feature == FEATURE_CALLINGIDBLOCKING) {
                                featureHasNumber = false;
                            }
                            // An active feature that takes a number must have one
                            if (dataSet.isActive() && TextUtils.isEmpty(dataSet.getForwardNumber()) && featureHasNumber) {
                                XsiErrorToastUtil.showToast(activity, new MissingNumberException());
                            } else {
                                // dismiss is called only on this path, after the update has been
                                // started on its own thread.
                                handleCallServicesUpdate(feature, dataSet);
                                dialog.dismiss();
                            }
                        }
                    };
                    builder.setContentView(content).setTitle(featureNames[feature])
                            .setCancelable(true).setPositiveButton(R.string.call_ok, listener)
                            .setNegativeButton(R.string.call_cancel, negativeDialogButtonListener);

                    configDialog = builder.build();
                    configDialog.show();
                }
            }
        }
    }

    /**
     * Hidden number is sent as an update to calling-line-id blocking (service 206) with no number,
     * no ring splash and -1 rings, so only the active flag carries meaning.
     */
    private void setHiddenNumber(boolean enabled) {
        handleCallServicesUpdate(FEATURE_CALLINGIDBLOCKING,
                new CallForwardData(enabled, null, false, -1));
    }

    /**
     * Loads the enabled service info first so the option dialog can enable or disable each choice,
     * e.g. call back through callSettings.canCallBack(). The dialog is built on the UI thread
     * after the info is stored in callSettings, and the progress dialog is hidden afterwards.
     */
    private void handleOutgoingCallsConfigOption() {
        if (configDialog == null || !configDialog.isShowing()) {

            showProgressDialog();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    BroadWorksServiceInfo serviceInfo = xsiRequestManager
                            .getBroadWorksEnabledServicesRequest(
                                    ClientCommonApplication.getInstance()
                                            .getCallControllerBusinessLogic()
                                            .getCachedCallSettingsData(),
                                    callSettings.isBroadWorksVersionAbove20());
                    callSettings.setServiceInfo(serviceInfo);
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            showOutgoingCallsConfigDialog();
                            hideProgressDialog();
                        }
                    });
                }
            }).start();
        }
    }

    /**
     * Offers on and off for VoIP over cellular, preselected from the stored preference. On OK, the
     * preference is written first, then copied into callSettings, so both stay the same. A checked
     * id that is neither button leaves the preference unchanged.
     */
    private void showVOIPOvewCelluarDialog() {
        final Activity activity = getActivity();
        if (activity != null && !isDetached()) {
            LayoutInflater inflater = (LayoutInflater) activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            LinearLayout content =
                    (LinearLayout) inflater.inflate(
                            R.layout.config_dialog_voip_over_celluar, null);

            final RadioGroup voipOverCellular = (RadioGroup) content
                    .findViewById(R.id.voip_over_cellular_settings);
            ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(activity);
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        int id = voipOverCellular.getCheckedRadioButtonId();
                        if (id == R.id.voip_over_cellular_off) {
                            UCSharedPreference.setVoipOverCellularEnabled(false);
                        } else if (id == R.id.voip_over_cellular_on) {
                            UCSharedPreference.setVoipOverCellularEnabled(true);
                        }

                        callSettings.setVOIPOverCellularState(UCSharedPreference
                                .isVoipOverCellularEnabled());
                        Log.d(TAG, "VoIP over cellular enabled: " +
                                UCSharedPreference.isVoipOverCellularEnabled());
                        dialog.dismiss();
                        showList();
                    }
                };

            builder.setContentView(content).setTitle(R.string.callsettings_voip_calls)
                    .setCancelable(true)
                    .setPositiveButton(R.string.call_ok, listener)
                    .setNegativeButton(R.string.call_cancel, negativeDialogButtonListener);

            configDialog = builder.build();

            // The radio is checked after the dialog is built but before it is shown, so it opens
            // with the current value.
            if (UCSharedPreference.isVoipOverCellularEnabled()) {
                voipOverCellular.check(R.id.voip_over_cellular_on);
            } else {
                voipOverCellular.check(R.id.voip_over_cellular_off);
            }

            configDialog.show();
        }
    }

    /**
     * Lets the user pick the outgoing call option. The stored codes match handleDefaultCallType:
     * mobile 2, call back 1, VoIP 3, call through 0, ask 4. No selection or an unknown id also
     * stores 4.
     */
    private void showOutgoingCallsConfigDialog() {
        final Activity activity = getActivity();
        if (activity != null && !isDetached()) {
            LayoutInflater inflater = (LayoutInflater) activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            LinearLayout content =
                    (LinearLayout) inflater.inflate(
                            R.layout.config_dialog_mobility, null);

            final RadioGroup mobility = (RadioGroup) content
                    .findViewById(R.id.mobility_settings);
            ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(activity);
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    int id = mobility.getCheckedRadioButtonId();
                    if (id == R.id.mobility_mobile) {
                        callSettings.setOutgoingCallOption(2);
                    } else if (id == R.id.mobility_callback) {
                        callSettings.setOutgoingCallOption(1);
                    } else if (id == R.id.mobility_voip) {
                        callSettings.setOutgoingCallOption(3);
                    } else if (id == R.id.mobility_callthrough) {
                        callSettings.setOutgoingCallOption(0);
                    }
                    else if (id == R.id.mobility_ask) {
                        callSettings.setOutgoingCallOption(4);
                    }
                    else {
                        callSettings.setOutgoingCallOption(4);
                    }
                    dialog.dismiss();
                    showList();
                }
            };

            builder.setContentView(content)
                    .setTitle(R.string.callsettings_broadworks_dialing_service)
                    .setCancelable(true)
                    .setPositiveButton(R.string.call_ok, listener)
                    .setNegativeButton(R.string.call_cancel, negativeDialogButtonListener);

            // configDialog must be assigned before the handle* calls below, because they look up
            // the radio buttons through configDialog.findViewById.
            configDialog = builder.build();

            final UCConfiguration ucConfiguration = ClientCommonApplication.getInstance()
                    .getUCConfiguration();

            // Each handler either hides its option when configuration does not show it, or shows
            // it enabled only when the option can work now, e.g. VoIP only while SIP is active.
            handleMobile(ucConfiguration);
            handleCallThrough(ucConfiguration);
            handleCallBack(ucConfiguration);
            handleVOIP(ucConfiguration);

            handleAsk(ucConfiguration);

            // Preselecting comes after the visibility changes; an unknown stored option selects
            // ask.
            initOutgoingCallSettings(mobility);

            configDialog.show();
        }
    }

    /**
     * Shows the business and personal choices labelled with their numbers, and applies a choice as
     * soon as a radio is picked, since there is no OK button. The stored option is checked before
     * the listener is attached, so the initial selection sends no requests.
     */
    private void showDualPersonaSettingsDialog() {
        final Activity activity = getActivity();
        if (activity != null && !isDetached()) {
            LayoutInflater inflater = (LayoutInflater) activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            LinearLayout content =
                    (LinearLayout) inflater.inflate(
                            R.layout.config_dialog_persona_management, null);
            RadioButton businessNumberRadioButton = ((RadioButton) content.findViewById(R.id.persona_management_business));
            businessNumberRadioButton.setText(getDualPersonaCallOptionString(0));
            RadioButton personalNumberRadioButton = ((RadioButton) content.findViewById(R.id.persona_management_personal));
            personalNumberRadioButton.setText(getDualPersonaCallOptionString(1));
            final RadioGroup dualPersonaRadioGroup = (RadioGroup) content
                    .findViewById(R.id.dual_persona_settings);
            ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(activity);
            builder.setContentView(content)
                    .setTitle(R.string.callsettings_dual_persona_dialog_title)
                    .setCancelable(true)
                    .setCanceledOnTouchOutside(true)
                    .setNegativeButton(R.string.call_cancel, negativeDialogButtonListener);

            configDialog = builder.build();
            int callOption = UCSharedPreference.getDualPersonaManagementCallOption();
            int dualPersonaRadioButtonId = getDualPersonaRadioButtonId(callOption);
            dualPersonaRadioGroup.check(dualPersonaRadioButtonId);
            dualPersonaRadioGroup
                    .setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

                        @Override
                        public void onCheckedChanged(RadioGroup group, int id) {
                            // Every choice first sets calling-line-id blocking, on only for hidden
                            // number. The business and personal choices also update the mobility
                            // calling line id, which stores option 0 or 1 only if that request
                            // succeeds. Hidden number and always ask store 2 or 3 right away.
                            if (id == R.id.persona_management_hidden_number) {
                                setHiddenNumber(true);
                            } else {
                                setHiddenNumber(false);
                            }
                            switch (id) {
                                case R.id.persona_management_business:
                                    updateMobilityCallingId(false);
                                    break;
                                case R.id.persona_management_personal:
                                    updateMobilityCallingId(true);
                                    break;
                                case R.id.persona_management_hidden_number:
                                    UCSharedPreference
                                            .setDualPersonaManagementCallOption(2);
                                    break;
                                case R.id.persona_management_always_ask:
                                    UCSharedPreference
                                            .setDualPersonaManagementCallOption(3);
                                    break;
                            }
                            configDialog.dismiss();

                            // Update the summary for dual persona option
                            showList();
                        }
                    });
            configDialog.show();
        }
    }

    /**
     * Asks the user to set their own number; the Set button opens the number dialog, which opens
     * the persona dialog afterwards when showDualPersonaDialog is true.
     */
    private void showNumberNotSetDialog(final boolean showDualPersonaDialog) {
        final Activity activity = getActivity();
        if (activity != null && !isDetached()) {
            ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(activity);
            builder.setMessage(R.string.phone_number_not_set)
                    .setPositiveButton(R.string.set_number, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                            showOwnNumberDialog(showDualPersonaDialog);
                        }
                    })
                    .setCancelable(true)
                    .setCanceledOnTouchOutside(true)
                    .setNegativeButton(R.string.call_cancel, negativeDialogButtonListener);

            configDialog = builder.build();
            configDialog.show();
        }
    }

    /**
     * On a worker thread, finds the mobile identity URI matching the own number and sends the
     * calling-line-id state to it. The flag is a field of the Runnable so the posted UI step can
     * read what the worker decided. With no match, nothing is sent, a toast reports the incorrect
     * number and the stored option is left as it was. On a match, 1 is stored for personal or 0
     * for business.
     */
    private void updateMobilityCallingId(final boolean enabled) {
        showProgressDialog();

        new Thread(new Runnable() {
            boolean isMobileIdentityMatched;

            @Override
            public void run() {
                try {
                    isMobileIdentityMatched = false;
                    String mobileIdentityUrl = getMobileIdentityUrl(CallSettings.getInstance()
                            .getOwnPhoneNumber());
                    if (!TextUtils.isEmpty(mobileIdentityUrl)) {
                        isMobileIdentityMatched = true;
                        xsiRequestManager.putMobilityCallingLineIdState(
                                mobileIdentityUrl,
                                enabled);
                    }
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (!isMobileIdentityMatched) {
                                Toast.makeText(app, R.string.incorrect_my_telephone_number,
                                        Toast.LENGTH_LONG).show();
                            } else if (enabled) {
                                UCSharedPreference
                                        .setDualPersonaManagementCallOption(1);
                            } else {
                                UCSharedPreference
                                        .setDualPersonaManagementCallOption(0);
                            }
                            hideProgressDialog();
                            errorMessageLayout.setVisibility(View.GONE);
                            showList();

                        }
                    });
                } catch (XsiException e) {
                    Activity activity = getActivity();
                    if (activity != null && !isDetached()) {
                        XsiErrorToastUtil.showToast(activity, e);
                    }
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            hideProgressDialog();
                            errorMessageLayout.setVisibility(View.VISIBLE);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Inverse of the stored call option: 0 business, 1 personal, 2 hidden number, and 3 or any
     * unknown value always ask.
     */
    private int getDualPersonaRadioButtonId(int callOption) {
        int dualPersonaRadioButtonId;
        switch (callOption) {
            case 0:
                dualPersonaRadioButtonId = R.id.persona_management_business;
                break;
            case 1:
                dualPersonaRadioButtonId = R.id.persona_management_personal;
                break;
            case 2:
                dualPersonaRadioButtonId = R.id.persona_management_hidden_number;
                break;
            case 3:
            default:
                dualPersonaRadioButtonId = R.id.persona_management_always_ask;
                break;
        }
        return dualPersonaRadioButtonId;
    }

    /**
     * Returns the identity URI of the first mobile identity whose number matches, using
     * StringUtils.isPhoneMatch. It returns an empty string when none match, which
     * updateMobilityCallingId treats as no match. Request errors are passed to the caller.
     */
    private String getMobileIdentityUrl(String phoneNumber) throws XsiException {
        ArrayList<BroadWorksMobileIdentity> mobileIdentities = xsiRequestManager
                .getBroadWorksMobilityMobileIdentitiesRequest();

        // Compare the phone number with the broadWorksMobileIdentity numbers.
        String serviceLocationUrl = "";
        for (BroadWorksMobileIdentity mobileIdentity : mobileIdentities) {
            if (StringUtils.isPhoneMatch(mobileIdentity.getMobileNumber(), phoneNumber)) {
                serviceLocationUrl = mobileIdentity.getIdentityUri();
                break;
            }
        }

        return serviceLocationUrl;
    }

    private void initOutgoingCallSettings(RadioGroup mobility) {
        switch (callSettings.getOutgoingCallOption()) {
            case 4:
                mobility.check(R.id.mobility_ask);
                break;
            case 0:
                mobility.check(R.id.mobility_callthrough);
                break;
            case 1:
                mobility.check(R.id.mobility_callback);
                break;
            case 3:
                mobility.check(R.id.mobility_voip);
                break;
            case 2:
                mobility.check(R.id.mobility_mobile);
                break;
            default:
                mobility.check(R.id.mobility_ask);
        }
    }

    /**
     * The ask option can be hidden but is never disabled.
     */
    private void handleAsk(final UCConfiguration ucConfiguration) {
        RadioButton askOption = (RadioButton) configDialog.findViewById(R.id.mobility_ask);
        if (!ucConfiguration.isAlwaysAskShown()) {
            askOption.setVisibility(View.GONE);
        }
    }

    private void handleVOIP(final UCConfiguration ucConfiguration) {
        RadioButton voipOption = (RadioButton) configDialog.findViewById(R.id.mobility_voip);
        if (ucConfiguration.isVoipShown()) {
            voipOption.setEnabled(ClientCommonApplication.getInstance().isSipActive());
        } else {
            voipOption.setVisibility(View.GONE);
        }
    }

    private void handleCallBack(final UCConfiguration ucConfiguration) {
        RadioButton callbackOption = (RadioButton) configDialog.findViewById(R.id.mobility_callback);
        if (ucConfiguration.isCallBackShown()) {
            callbackOption.setEnabled(callSettings.canCallBack());
        } else {
            callbackOption.setVisibility(View.GONE);
        }
    }

    private void handleCallThrough(final UCConfiguration ucConfiguration) {
        RadioButton callthroughOption = (RadioButton) configDialog.findViewById(R.id.mobility_callthrough);
        // Call through needs both phone capabilities and the configuration flag; without either,
        // the option is hidden rather than disabled.
        if (ContextUtils.hasPhoneCapabilities(ClientCommonApplication.getInstance())
                && ucConfiguration.isCallThroughShown()) {
            callthroughOption.setEnabled(callSettings.canCallThrough());
        } else {
            callthroughOption.setVisibility(View.GONE);
        }
    }

    /**
     * Mobile is shown only when circuit-switched calls are enabled and the option is configured,
     * and it is enabled only on a device with phone capabilities.
     */
    private void handleMobile(final UCConfiguration ucConfiguration) {
        RadioButton mobileOption = (RadioButton) configDialog.findViewById(R.id.mobility_mobile);
        if (ucConfiguration.isCallsCircuitSwitchedEnabled()
                && ucConfiguration.isMobileShown()) {
            mobileOption.setEnabled(ContextUtils.hasPhoneCapabilities(ClientCommonApplication.getInstance()));
        } else {
            mobileOption.setVisibility(View.GONE);
        }
    }

    /**
     * The one dialog this screen tracks. Most show methods assign it, and several check isShowing
     * first so a second dialog is not stacked on top.
     */
    private ThemedAlertDialog configDialog;

    /**
     * Progress dialog shared by all updates; showProgressDialog and hideProgressDialog only create
     * or dismiss it on the UI thread.
     */
    private ProgressDialog progressDialog;

    /**
     * Shared Cancel handler; it only dismisses, so no edits from the dialog are kept.
     */
    private DialogInterface.OnClickListener negativeDialogButtonListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int whichButton) {
            dialog.dismiss();
        }
    };

    /**
     * Opens a new progress dialog only when none is showing, so overlapping updates share one
     * dialog and the first hide dismisses it.
     */
    private void showProgressDialog() {

        runOnUiThreadIfAttached(new Runnable() {
            @Override
            public void run() {
                String message = app.getString(R.string.please_wait);
                if (progressDialog == null || !progressDialog.isShowing()) {
                    progressDialog = ProgressDialog.show(getActivity(), "", message, true);
                }
            }
        });
    }

    private void hideProgressDialog() {
        runOnUiThreadIfAttached(new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null) {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
            }
        });
    }


    @Override
    public void onStop() {
        ClientCommonApplication.getInstance().notifyActivityStateChanged();
        super.onStop();
    }

    /**
     * Sends the edited data for the feature's service, then reads the service back, and caches the
     * read-back result, not the edited values, so the list shows what the server holds. Both
     * requests run on one worker; an error in either shows a toast when attached and the error
     * layout, and leaves the cache unchanged.
     */
    private void handleCallServicesUpdate(final int feature, final CallForwardData dataSet) {
        showProgressDialog();

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    xsiRequestManager.putCallForwardServicesRequest(featureSetCommands[feature],
                            dataSet);
                    final CallForwardData dataGet = xsiRequestManager
                            .getCallForwardServicesRequest(featureSetCommands[feature]);
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            hideProgressDialog();
                            callSettingsData.setFeatureEnabled(featureSetCommands[feature],
                                    dataGet.isActive());
                            callSettingsData.setFeatureData(featureSetCommands[feature], dataGet);
                            errorMessageLayout.setVisibility(View.GONE);

                            // For remote office (205), callSettings records whether it is active
                            // per the server. If the user turned it on while VoIP mode is active,
                            // location handling is run with the entered number.
                            if (205 == featureSetCommands[feature]) {
                                callSettings.setHasRemoteOffice(dataGet.isActive());
                                if (dataSet.isActive() && UCSharedPreference.isVoipModeActive()) {
                                    BWLocationUtils.handleBWLocationEnabled(dataSet.getForwardNumber());
                             }
                            }

                            showList();
                        }
                    });

                } catch (XsiException e) {
                    Activity activity = getActivity();
                    if (activity != null && !isDetached()) {
                        XsiErrorToastUtil.showToast(activity, e);
                    }
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            hideProgressDialog();
                            errorMessageLayout.setVisibility(View.VISIBLE);
                        }
                    });
                }

            }
        }).start();
    }

    /**
     * One list row: childId is a feature index into featureNames and featureSetCommands, data is
     * the summary (null or empty hides it), and isEnabled controls the row's enabled look.
     */
    private class CallSettingsListDataEntry {

        public String data = null;
        public int childId = 0;
        public boolean isEnabled = true;

        void setEntry(int childId, String data) {
            this.childId = childId;
            this.data = data;
        }
    }

    @Override
    protected View getFocusPool() {
        return null;
    }

    /**
     * Renders the rows built by showList: the title comes from featureNames[childId], and the
     * summary from data. showList replaces configArrayList directly and then notifies the adapter.
     */
    public static class ConfigListAdapter extends BaseAdapter {

        // the context
        private Context mContext;
        // List of the call settings entries shown
        private ArrayList<CallSettingsListDataEntry> configArrayList;
        // the inflater for the View
        private LayoutInflater mInflater;

        public ConfigListAdapter(Context context, ArrayList<CallSettingsListDataEntry> results) {
            mContext = context;
            configArrayList = results;
            // Get the inflater
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return configArrayList.size();
        }

        @Override
        public Object getItem(int position) {
            return configArrayList.get(position);
        }

        /**
         * The row id is the feature index, so ids stay the same however the list is ordered.
         */
        @Override
        public long getItemId(int position) {
            return configArrayList.get(position).childId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A ViewHolder keeps references to children views to avoid
            // unneccessary calls to findViewById() on each row.
            ViewHolder holder;

            // Rows are inflated once and reused; the holder keeps the title and summary views in
            // the row's tag.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.preference, null);

                holder = new ViewHolder();
                holder.title = (TextView) convertView.findViewById(android.R.id.title);
                holder.summary = (TextView) convertView.findViewById(android.R.id.summary);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            int childId = configArrayList.get(position).childId;
            holder.title.setText(mContext.getString(featureNames[childId]));

            String data = configArrayList.get(position).data;
            // An empty or null summary is hidden so the title sits alone, e.g. the My Room row,
            // whose data is null.
            if (TextUtils.isEmpty(data)) {
                holder.summary.setVisibility(View.GONE);
            } else {
                holder.summary.setVisibility(View.VISIBLE);
                holder.summary.setText(data);
            }
            // Both branches set the enabled state, because a reused row may still carry the state
            // of the entry it showed before.
            if (!configArrayList.get(position).isEnabled)
                convertView.setEnabled(false);
            else
                convertView.setEnabled(true);

            return convertView;
        }

        static class ViewHolder {
            TextView title;
            TextView summary;
        }
    }

}
