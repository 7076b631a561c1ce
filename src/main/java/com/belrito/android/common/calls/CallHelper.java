/*
 * Turns a number to dial into an outgoing call by one of several routes: VoIP or video over SIP,
 * call-through or call-back through XSI requests, or the native dialer. The route comes from the
 * stored outgoing option, an option passed per call, or a chooser dialog. Public entry points wrap
 * the number in a PhoneNumber and feed makeVoiceCall or makeVideoCall. These first send # or *
 * codes over VoIP during a native call, may ask which persona to call from, and run the
 * empty-number, call-limit and emergency checks before switching on the option code. Network work
 * runs in AsyncTasks on the thread pool, which share one progress dialog field that is shown in
 * onPreExecute and dismissed in onPostExecute.
 */
package com.belrito.android.common.calls;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.LocaleList;
import android.support.v4.content.ContextCompat;
import android.telephony.PhoneNumberUtils;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.belrito.android.common.activity.DialogActivity;
import com.belrito.android.common.activity.DialogListAdapter;
import com.belrito.android.common.activity.DialogListItem;
import com.belrito.android.common.activity.ThemedAlertDialog;
import com.belrito.android.common.activity.view.BrandableEditText;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.configuration.CallSharedPreferences;
import com.belrito.android.common.configuration.TestNumber;
import com.belrito.android.common.connection.Call911Manager;
import com.belrito.android.common.permission.PermissionManager;
import com.belrito.android.common.sip.SipCallManager;
import com.belrito.android.util.IntentUtils;
import com.belrito.android.util.SipSimpleUtils;
import com.belrito.android.util.SipUtils;
import com.belrito.android.util.StringUtils;
import com.belrito.android.utils.BackgroundToast;
import com.belrito.android.utils.Log;
import com.belrito.android.xsilibrary.XsiRequestManager;
import com.belrito.android.xsilibrary.conferencing.RoomBridgeData;
import com.belrito.android.xsilibrary.core.BroadWorksMobileIdentity;
import com.belrito.android.xsilibrary.core.CallForwardData;
import com.belrito.android.xsilibrary.exception.XsiException;

import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Pattern;

import org.belrito.android.calling.R;

/**
 * Each instance is tied to the Activity it was built with; toasts, dialogs and dialer intents are
 * all launched from that Activity, so it must outlive any task it starts.
 */
public class CallHelper
{

    /**
     * Command ids carried by the two entries of the test-call chooser and matched in its click
     * listener; they only need to differ from each other.
     */
    public static final int CONTACT_COMMAND_VIDEO_CALL = 1012;
    public static final int CONTACT_COMMAND_CALL = 1000;

    /**
     * Progress dialog shared by every task of this helper; only the most recently shown one is
     * tracked, so dismissProgressDialog closes whichever dialog showProgressDialog created last.
     */
    private ProgressDialog dialog;
    private Activity activity;

    public CallHelper(Activity activity)
    {
        this.activity = activity;
    }

    /**
     * Uses the outgoing option stored in CallSettings, so the route depends on the user's setting
     * at the moment of the call.
     */
    public void makeVoiceCall(String number)
    {
        makeVoiceCall(new PhoneNumber(number, null, false), false);
    }

    /**
     * Option 4 is the case that makeVoiceCall routes to handleAsk, so the user always gets the
     * chooser here. The FAC check, the persona check and shouldMakeCall still run before the
     * chooser appears.
     */
    public void makeVoiceCallAsk(String number)
    {
        makeVoiceCall(new PhoneNumber(number, null, false), 4,
            false);
    }

    public void makeVoiceCall(String number, RoomBridgeData conferenceData)
    {
        makeVoiceCall(new PhoneNumber(number, conferenceData, false), false);
    }

    /**
     * Forces option 3, which dispatches to handleVoIP, and passes true so that shouldMakeCall
     * skips its emergency-number branch and lets a configured emergency number through as an
     * ordinary VoIP call.
     */
    public void makeVoIPCallBypassEmergencyCheck(String number)
    {
        makeVoiceCall(new PhoneNumber(number, null, false), 3,
            true);
    }

    /**
     * Opens the chooser directly with video allowed. The FAC, persona and shouldMakeCall checks
     * are not run here; they run only once the user picks an entry, because the chosen command is
     * fed back into makeVoiceCall.
     */
    public void makeAudioOrVideoCall(String number, RoomBridgeData conferenceData)
    {
        handleAsk(new PhoneNumber(number, conferenceData, false), true);
    }

    public void makeVoiceCallToURL(String number, RoomBridgeData conferenceData)
    {
        // The PhoneNumber is marked as a URL, so the call-through and mobile entries are left out
        // of any chooser shown for it.
        PhoneNumber phoneNumber = new PhoneNumber(number, conferenceData, true);
        // No dual-persona step is run on this path, unlike makeVoiceCall. Only options 1, 3 and 5
        // dispatch directly; every other stored option, including 0 and 2, falls to the chooser.
        if (!handleFACWhileInMobileCall(phoneNumber) && shouldMakeCall(phoneNumber, false))
        {
            int callOption = CallSettings.getInstance().getOutgoingCallOption();
            switch (callOption)
            {
                case 1:
                    handleCallBack(phoneNumber);
                    break;
                case 3:
                    handleVoIP(phoneNumber);
                    break;
                case 5:
                    makeVideoCall(phoneNumber);
                    break;
                default:
                    handleAsk(phoneNumber, false);
                    break;
            }
        }

    }

    /**
     * Honours the requested option only if getAvalableCallOptions lists it for this number. For
     * example, option 2 without phone capability, or option 4 (which that list never contains),
     * both end in the chooser.
     */
    public void makeUrlSchemeCall(String number, int callOption)
    {
        PhoneNumber phoneNumber = new PhoneNumber(number, null, false);
        ArrayList<Integer> callOptions = getAvalableCallOptions(phoneNumber);
        if (callOptions.contains(callOption))
        {
            if (callOption == 5)
            {
                makeVideoCall(phoneNumber);
            }
            else
            {
                makeVoiceCall(phoneNumber, callOption, false);
            }
        }
        else
        {
            makeVoiceCall(phoneNumber, 4, false);
        }
    }

    /**
     * Does nothing when no call-pull feature access code is configured. Otherwise the code is
     * dialled as a number using the adjusted option from getCallOptionForCallPullRetrieve.
     */
    public void handleCallPull()
    {
        String callPullFac = CallController.getInstance().getFacCallPull();
        if (!TextUtils.isEmpty(callPullFac))
        {
            makeVoiceCall(new PhoneNumber(callPullFac, null, false),
                    getCallOptionForCallPullRetrieve(), false);
        }
    }

    /**
     * Call park is always sent as a VoIP call (option 3), whatever outgoing option the user
     * stored.
     */
    public void handleCallPark()
    {
        String callParkFac = CallController.getInstance().getFacCallPark();
        if (!TextUtils.isEmpty(callParkFac))
        {
            makeVoiceCall(new PhoneNumber(callParkFac, null, false),
                    3, false);
        }
    }

    public void handleCallParkRetrieve()
    {
        String callParkRetrieveFac = CallController.getInstance().getFacCallRetrieve();
        if (!TextUtils.isEmpty(callParkRetrieveFac))
        {
            makeVoiceCall(new PhoneNumber(callParkRetrieveFac, null, false),
                    getCallOptionForCallPullRetrieve(), false);
        }
    }

    /**
     * Without permission, telephony hardware and circuit-switched calling enabled in the
     * configuration, this returns without any message.
     */
    public void makeMobileCall(String number)
    {
        if (hasMobileCapabilities())
        {
            makeVoiceCall(new PhoneNumber(number, null, false), 2,
                false);
        }
    }

    /**
     * The voice/video chooser is offered only when video is enabled; otherwise the test call goes
     * straight out as voice over VoIP.
     */
    public void handleTestCall()
    {
        if (CallController.getInstance().isVideoEnabled())
        {
            showTestCallTypeChooser();
        }
        else
        {
            handleTestCall(false);
        }
    }

    /**
     * Guards all dialog creation: building a dialog on a null or finishing Activity would fail, so
     * callers return quietly instead.
     */
    private boolean isActivityFinishing()
    {
        return activity == null || activity.isFinishing();
    }

    private void showTestCallTypeChooser()
    {
        if (!isActivityFinishing())
        {
            ArrayList<DialogListItem> items = new ArrayList<>();
            items.add(new DialogListItem(activity.getString(R.string.contextmenu_voicecall),
                CONTACT_COMMAND_CALL));
            items.add(new DialogListItem(activity.getString(R.string.contextmenu_videocall),
                CONTACT_COMMAND_VIDEO_CALL, true));

            final DialogListAdapter adapter = new DialogListAdapter(activity, items);

            ListView list = new ListView(activity);

            list.setDivider(ContextCompat.getDrawable(activity,
                    R.color.CallSeparators));
            list.setDividerHeight(1);

            list.setCacheColorHint(ContextCompat.getColor(activity,
                    R.color.CallContentBackground));
            list.setAdapter(adapter);

            ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(activity);
            builder.setContentView(list).setCancelable(true)
                    .setCanceledOnTouchOutside(true);

            // Built before the listener is attached so the anonymous listener can capture the
            // final dialog and dismiss it after starting the call.
            final ThemedAlertDialog dialog = builder.build();

            list.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                {
                    int action = adapter.getItem(position).getCommand();
                    switch (action)
                    {
                        case CONTACT_COMMAND_VIDEO_CALL:
                            handleTestCall(true);
                            break;
                        case CONTACT_COMMAND_CALL:
                            handleTestCall(false);
                            break;
                        default:
                            break;
                    }
                    dialog.dismiss();
                }
            });

            dialog.show();
        }
    }

    /**
     * A test call is only ever VoIP (3) or video (5) from here, and it goes through makeEchoCall,
     * which skips the FAC and shouldMakeCall checks.
     */
    private void handleTestCall(boolean videoCall)
    {
        String number = getTestNumber();
        int callOption = 3;
        if (videoCall)
        {
            callOption = 5;
        }
        makeEchoCall(number, callOption);
    }

    /**
     * Picks the configured test number whose language matches the device locale, falling back to
     * the first entry, or an empty string when the list is empty.
     */
    private String getTestNumber()
    {
        ArrayList<TestNumber> testNumberList = CallController.getInstance().getUCConfiguration()
            .getTestNumberList();
        // On API 24 and later, locales are tried in the user's preference order and the outer loop
        // is over locales. So a list of [fr, en] with test numbers for en and fr returns the fr
        // number even though en comes first in the configuration.
        if (Build.VERSION.SDK_INT >= 24)
        {
            LocaleList locales = CallController.getInstance()
                .getContext().getResources()
                .getConfiguration().getLocales();
            for (int i = 0; i < locales.size(); ++i)
            {
                Locale locale = locales.get(i);
                for (TestNumber testNumber : testNumberList)
                {
                    if (isLocaleMatch(testNumber, locale))
                    {
                        return testNumber.getNumber();
                    }
                }
            }
        }
        else
        {
            Locale locale = CallController.getInstance()
                .getContext().getResources()
                .getConfiguration().locale;
            for (TestNumber testNumber : testNumberList)
            {
                if (isLocaleMatch(testNumber, locale))
                {
                    return testNumber.getNumber();
                }
            }
        }
        return testNumberList.isEmpty() ? "" : testNumberList.get(0).getNumber();
    }

    /**
     * Wrapping the configured code in a Locale normalises it before comparing, so "EN" becomes
     * "en" and matches an English device locale. Any exception, such as a null language, counts as
     * no match.
     */
    private boolean isLocaleMatch(TestNumber testNumber, Locale locale)
    {
        boolean match = false;
        try
        {
            match = new Locale(testNumber.getLanguage()).getLanguage()
                .equals(locale.getLanguage());
        }
        catch (Exception e)
        { }
        return match;
    }

    /**
     * Resolves the stored outgoing option, then takes the same path as the explicit-option
     * overload.
     */
    private void makeVoiceCall(PhoneNumber phoneNumber, boolean bypassEmergencyCheck)
    {
        int callOption = CallSettings.getInstance().getOutgoingCallOption();
        makeVoiceCall(phoneNumber, callOption, bypassEmergencyCheck);
    }

    /**
     * Central dispatcher for voice calls. The FAC shortcut runs first and, if it handled the
     * number, ends the method; the persona step may hand over to a dialog and return; only then
     * does shouldMakeCall gate the switch on the option code.
     */
    private void makeVoiceCall(PhoneNumber phoneNumber, int callOption,
            boolean bypassEmergencyCheck)
    {
        if (!handleFACWhileInMobileCall(phoneNumber))
        {
            if (CallController.getInstance().getUCConfiguration()
                .isBroadworksMobilityPersonaManagementShown())
            {
                // Only the options handled by handleMobile (2), handleCallThrough (0) and
                // handleCallBack (1) use the user's own phone number, so only these can need a
                // persona choice.
                if (callOption == 2
                        || callOption == 0
                        || callOption == 1)
                {
                    // With no own number configured the user is warned, but there is no return, so
                    // the call still continues below without the persona dialog.
                    if (TextUtils.isEmpty(CallSettings.getInstance().getOwnPhoneNumber()))
                    {
                        Toast.makeText(activity,
                            activity.getString(R.string.please_configure_my_telephone_number_to_use),
                            Toast.LENGTH_LONG).show();
                    }
                    else if (CallSharedPreferences
                        .getDualPersonaManagementCallOption() == 3)
                    {
                        // The dialog's task places the call itself once the XSI settings are
                        // updated, so this method must stop here to avoid dialling twice.
                        showDualPersonaAskDialog(phoneNumber, callOption);
                        return;
                    }
                }
            }

            if (shouldMakeCall(phoneNumber, bypassEmergencyCheck))
            {
                switch (callOption)
                {
                    case 3:
                        handleVoIP(phoneNumber);
                        break;
                    case 0:
                        handleCallThrough(phoneNumber);
                        break;
                    case 1:
                        handleCallBack(phoneNumber);
                        break;
                    case 5:
                        makeVideoCall(phoneNumber);
                        break;
                    case 2:
                        handleMobile(phoneNumber);
                        break;
                    case 4:
                        handleAsk(phoneNumber, false);
                        break;
                    // Unknown option codes are ignored silently, so no call is made for them.
                    default:
                        break;
                }
            }

        }
    }

    /**
     * Mirrors the dispatch in makeVoiceCall but without the FAC, persona or shouldMakeCall checks.
     * The echo flag is set on the VoIP manager just before the SIP routes, so it applies to the
     * call that VoIPCallStartTask starts next.
     */
    private void makeEchoCall(String number, int callOption)
    {
        PhoneNumber phoneNumber = new PhoneNumber(number, null, false);
        switch (callOption)
        {
            case 3:
                CallController.getInstance().getVoipManager().setNextCallIsEcho();
                handleVoIP(phoneNumber);
                break;
            case 0:
                handleCallThrough(phoneNumber);
                break;
            case 1:
                handleCallBack(phoneNumber);
                break;
            case 5:
                CallController.getInstance().getVoipManager().setNextCallIsEcho();
                makeVideoCall(phoneNumber);
                break;
            case 2:
                handleMobile(phoneNumber);
                break;
            case 4:
                handleAsk(phoneNumber, false);
                break;
            default:
                break;
        }
    }

    /**
     * While a native call is in progress, a code such as "*72" must reach the server over SIP, so
     * it is sent by VoIP regardless of the chosen option. Returning true tells the caller the
     * number is already handled.
     */
    private boolean handleFACWhileInMobileCall(PhoneNumber phoneNumber)
    {
        CallController controller = CallController.getInstance();

        if (controller.isSipActive() &&
                controller.isSipConnected() &&
                    controller.getUCConfiguration().isVoipShown() &&
                        controller.isNativeCallInProgress() &&
                            isFACNumber(phoneNumber.number))
        {
            handleVoIP(phoneNumber);
            return true;
        }

        return false;
    }

    /**
     * True for "*98" or "#31#", false for "98", null or an empty string.
     */
    public static boolean isFACNumber(String number)
    {
        return !TextUtils.isEmpty(number) && (number.startsWith("#") || number.startsWith("*"));
    }

    /**
     * Silently does nothing when no voicemail number is configured; otherwise dials it like any
     * other voice call with the stored option.
     */
    public void makeVoicemailCall()
    {
        String voicemailNumber = CallController.getInstance().getUCConfiguration()
            .getVoicemailCenterNumber();
        if (!TextUtils.isEmpty(voicemailNumber))
        {
            makeVoiceCall(voicemailNumber);
        }
    }

    public void makeVideoCall(String number)
    {
        makeVideoCall(new PhoneNumber(number, null, false));
    }

    public void makeVideoCall(String number, RoomBridgeData conferenceData)
    {
        makeVideoCall(new PhoneNumber(number, conferenceData, false));
    }

    /**
     * Video needs camera and audio permissions and an active SIP stack, checked in that order;
     * each failure shows its own toast and no call is made.
     */
    private void makeVideoCall(PhoneNumber phoneNumber)
    {
        if (!PermissionManager.hasVideoCallPermissions())
        {
            String modules = activity.getString(R.string.permission_group_camera) + ", " +
                    activity.getString(R.string.permission_group_audio);

            BackgroundToast.show(activity, String.format(
                    activity.getString(R.string.permission_error), modules));
        }
        else if (!CallController.getInstance().isSipActive())
        {
            BackgroundToast.show(activity, activity.getString(R.string.voip_over_celluar_disabled));
        }
        else if (!handleFACWhileInMobileCall(phoneNumber) && shouldMakeCall(phoneNumber, false))
        {
            // The FAC flag tells the SIP call manager whether the number is a feature code
            // starting with # or *.
            new VoIPCallStartTask(true, phoneNumber, isFACNumber(phoneNumber.number)).executeOnExecutor(
                    AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * A stored mobile option (2) is turned into option 4, so pull and retrieve codes open the
     * chooser instead of going straight to the native dialer. Every other stored option is used
     * unchanged.
     */
    private int getCallOptionForCallPullRetrieve()
    {
        int callOption = CallSettings.getInstance().getOutgoingCallOption();
        if (callOption == 2)
        {
            callOption = 4;
        }
        return callOption;
    }

    /**
     * Returns true only when the call may go ahead. When it returns false it has already shown a
     * toast or handed the number to an emergency route, so callers must not dial.
     */
    private boolean shouldMakeCall(PhoneNumber phoneNumber, boolean bypassEmergencyCheck)
    {
        CallController controller = CallController.getInstance();

        String number = phoneNumber.number;

        // A number equal to the localized "unknown" caller label is treated like an empty one.
        if (TextUtils.isEmpty(number) || number.equalsIgnoreCase(activity.getString(R.string.call_unknown)))
        {
            BackgroundToast.show(activity, activity.getString(R.string.please_enter_number));
        }
        else if (controller.isNativeCallInProgress())
        {
            if (controller.getXsiCallManager().hasCall())
            {
                return true;
            }
            else
            {
                BackgroundToast.show(activity, activity.getString(R.string.maximum_number_of_calls_reached));
            }
        }
        else if (controller.getSipCallManager().hasReachedMaxNumberOfCalls())
        {
            BackgroundToast.show(activity, activity.getString(R.string.maximum_number_of_calls_reached));
        }
        else if (controller.getUCConfiguration().isEmergencyNumberFromConfig(number) &&
                !bypassEmergencyCheck)
        {
            if (controller.getUCConfiguration().isEmergencyCallingVoIPOnly())
            {
                tryToMakeVoIPCall(phoneNumber);
            }
            else if (controller.canCallEmergencyNumbers())
            {
                Call911Manager.prepopulateNativeDialer(activity, number);
            }
            else if (controller.getUCConfiguration().isEmergencyCallingCSFirstWithVoIPSuggestion())
            {
                tryToMakeVoIPCall(phoneNumber);
            }
            else
            {
                String dialingBehavior = controller.getUCConfiguration().getDialingBehavior();
                if ("native-dialer".equals(dialingBehavior))
                {
                    Call911Manager.prepopulateNativeDialer(activity, number);
                }
                else
                {
                    // Any dialing behaviour other than "native-dialer" gets the emergency alert
                    // dialog, started as a separate DialogActivity with an extra naming the dialog
                    // type.
                    final Intent dialogIntent = new Intent(activity, DialogActivity.class);
                    dialogIntent.putExtra("com.belrito.android.common.activity.EXTRA_DIALOG_TYPE",
                            "EMERGENCY_DIALOG");
                    dialogIntent.setAction("com.belrito.android.common.activity.ACTION_SHOW_ALERT_DIALOG");
                    activity.startActivity(dialogIntent);
                }
            }
        }
        else
        {
            return true;
        }
        return false;
    }

    /**
     * Used for emergency numbers: without a SIP connection the user only gets a "connection lost"
     * toast, and there is no fallback to another route.
     */
    private void tryToMakeVoIPCall(PhoneNumber phoneNumber)
    {
        CallController controller = CallController.getInstance();

        if (controller.isSipConnected())
        {
            handleVoIP(phoneNumber);
        }
        else
        {
            Toast.makeText(activity, R.string.connectionlost, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Asks for the user's own number when call-through has none stored, then starts the
     * call-through request for the given called party.
     */
    private void createOwnNumberDialog(final String calledParty)
    {

        if (!isActivityFinishing())
        {
            final BrandableEditText input = new BrandableEditText(activity);
            input.setInputType(InputType.TYPE_CLASS_PHONE);
            input.setHint(R.string.phonenumber);

            LinearLayout content = new LinearLayout(activity);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);

            int offsetTopBottom = SipUtils.translateDimensionToPixels(activity,
                    R.dimen.viewOffsetMedium);
            content.setPadding(0, offsetTopBottom, 0, offsetTopBottom);
            content.addView(input, params);

            ThemedAlertDialog callThroughDialog = new ThemedAlertDialog.Builder(activity)
                    .setTitle(R.string.text_please_input_number).setContentView(content)
                    .setCancelable(true).setPositiveButton(R.string.text_call,
                            new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    // The typed text is not passed through stripSeparators, unlike
                                    // a stored own number in handleCallThrough.
                                    String callingParty = input.getText().toString();
                                    if (!TextUtils.isEmpty(callingParty))
                                    {
                                        // Adds + if not present
                                        // and first char is 1
                                        if (callingParty.charAt(0) == '1')
                                        {
                                            callingParty = "+" + callingParty;
                                        }

                                        // The entered number is saved only when the "my telephone
                                        // number" setting is visible, so later call-throughs skip
                                        // this dialog. Otherwise it is used for this call only.
                                        if (CallController.getInstance().getUCConfiguration().isMyTelephoneNumberShown())
                                        {
                                            CallSettings.getInstance().setOwnPhoneNumber(callingParty);
                                        }

                                        new CallThroughTask(callingParty, calledParty).executeOnExecutor(
                                                AsyncTask.THREAD_POOL_EXECUTOR);
                                    }
                                    // The keyboard is hidden even when the field was empty, in
                                    // which case no call is started.
                                    SipUtils.hideSoftInput(activity, input);
                                }
                            })
                    .build();

            callThroughDialog.show();
        }
    }

    /**
     * Builds the chooser from the routes that pass their checks right now, in a fixed order: VoIP,
     * video, call-back, call-through, mobile. Picking one feeds its command back into
     * makeVoiceCall, so the full check chain runs again.
     */
    private void handleAsk(final PhoneNumber phoneNumber, boolean enableVideo)
    {

        if (isActivityFinishing())
        {
            return;
        }

        ArrayList<DialogListItem> items = new ArrayList<>();

        CallSettings callSettings = CallSettings.getInstance();

        if (isVoIPCallOptionAvailable())
        {
            items.add(new DialogListItem(activity.getString(
                    R.string.callsettings_broadworks_option_voip), 3));

            // Video is offered only as part of the VoIP options and only for the voicemail number
            // or when the caller allowed video. For example, an ordinary number from
            // makeVoiceCallAsk gets no video entry.
            if (CallController.getInstance().isVideoEnabled())
            {
                final String voicemailNumber = CallController.getInstance().getUCConfiguration()
                    .getVoicemailCenterNumber();
                boolean isVoicemail = !TextUtils.isEmpty(voicemailNumber) &&
                        voicemailNumber.equals(phoneNumber.number);
                if (isVoicemail || enableVideo)
                {
                    items.add(new DialogListItem(activity.getString(R.string.contextmenu_videocall),
                            5));
                }
            }
        }
        if (isCallBackCallOptionAvailable(callSettings))
        {
            items.add(new DialogListItem(activity.getString(
                    R.string.callsettings_broadworks_option_call_back),
                    1));
        }
        if (isCallThroughCallOptionAvailable(phoneNumber, callSettings))
        {
            items.add(new DialogListItem(activity.getString(
                    R.string.callsettings_broadworks_option_call_through),
                    0));
        }
        if (isMobileCallOptionAvailable(phoneNumber))
        {
            items.add(new DialogListItem(activity.getString(
                    R.string.callsettings_broadworks_option_mobile),
                    2));
        }

        // An empty list happens when, for example, VoIP is not permitted and call-back,
        // call-through and mobile are all hidden or unsupported.
        if (items.isEmpty())
        {
            // Just a nice message for the case there are no calling options left
            BackgroundToast.show(activity, activity.getString(R.string.no_calling_options_available));
            return;
        }

        final DialogListAdapter adapter = new DialogListAdapter(activity, items);

        ListView list = new ListView(activity);
        list.setDivider(ContextCompat.getDrawable(activity,
                R.color.CallSeparators));
        list.setDividerHeight(1);
        list.setCacheColorHint(ContextCompat.getColor(activity,
                R.color.CallContentBackground));
        list.setAdapter(adapter);

        ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(activity);
        builder.setTitle(R.string.callsettings_broadworks_dialing_service_title).setContentView(
                list).setCancelable(true).setCanceledOnTouchOutside(true);

        final ThemedAlertDialog dialog = builder.build();

        list.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                int action = adapter.getItem(position).getCommand();

                // Passes false, so the emergency check in shouldMakeCall still applies to the
                // chosen route.
                makeVoiceCall(phoneNumber, action, false);

                dialog.dismiss();
            }
        });

        dialog.show();

    }

    /**
     * Same checks as the chooser in handleAsk, except that video is listed whenever VoIP is
     * available and video is enabled, with no voicemail condition. Option 4 is never included.
     */
    private ArrayList<Integer> getAvalableCallOptions(PhoneNumber phoneNumber)
    {
        ArrayList<Integer> availableCallOptions = new ArrayList<Integer>();
        CallSettings callSettings = CallSettings.getInstance();
        if (isVoIPCallOptionAvailable())
        {
            availableCallOptions.add(3);
            if (CallController.getInstance().isVideoEnabled())
            {
                availableCallOptions.add(5);
            }
        }
        if (isCallBackCallOptionAvailable(callSettings))
        {
            availableCallOptions.add(1);
        }
        if (isCallThroughCallOptionAvailable(phoneNumber, callSettings))
        {
            availableCallOptions.add(0);
        }
        if (isMobileCallOptionAvailable(phoneNumber))
        {
            availableCallOptions.add(2);
        }

        return availableCallOptions;
    }

    /**
     * VoIP is unavailable while any native call or XSI-tracked call exists, even though
     * handleFACWhileInMobileCall can still send codes over VoIP during a native call.
     */
    private boolean isVoIPCallOptionAvailable()
    {
        CallController controller = CallController.getInstance();
        return PermissionManager.hasVoipCallPermissions() && controller.isSipActive() &&
                !controller.isNativeCallInProgress() && !controller.getXsiCallManager().hasCall() &&
                     controller.getUCConfiguration().isVoipShown();
    }

    /**
     * Call-through dials a native number, so it needs mobile call permission and is excluded for
     * URL targets.
     */
    private boolean isCallThroughCallOptionAvailable(PhoneNumber phoneNumber,
            CallSettings callSettings)
    {
        CallController controller = CallController.getInstance();

        return PermissionManager.hasMobileCallPermissions() &&
                callSettings.canCallThrough() &&
                controller.getUCConfiguration().isCallThroughShown() &&
                !phoneNumber.isURL;
    }

    /**
     * Call-back asks the server to ring the user's phone, so no local permission is checked here.
     */
    private boolean isCallBackCallOptionAvailable(CallSettings callSettings)
    {
        CallController controller = CallController.getInstance();

        return callSettings.canCallBack() &&
                controller.getUCConfiguration().isCallBackShown();
    }

    /**
     * Excluded for # or * codes and for URL targets, and also while the XSI call manager has a
     * call.
     */
    private boolean isMobileCallOptionAvailable(PhoneNumber phoneNumber)
    {
        CallController controller = CallController.getInstance();

        return hasMobileCapabilities() && !controller.getXsiCallManager().hasCall() &&
                !isFACNumber(phoneNumber.number) &&
                controller.getUCConfiguration().isMobileShown() && !phoneNumber.isURL;
    }

    private boolean hasMobileCapabilities()
    {
        CallController controller = CallController.getInstance();

        return PermissionManager.hasMobileCallPermissions()
                && SipUtils.hasPhoneCapabilities(activity)
                && controller.getUCConfiguration().isCallsCircuitSwitchedEnabled();
    }

    /**
     * Call-through asks the XSI server which number to dial for reaching calledParty from the
     * user's own number, then dials that number natively in CallThroughTask.
     */
    private void handleCallThrough(PhoneNumber phoneNumber)
    {
        if (!PermissionManager.hasMobileCallPermissions())
        {
            BackgroundToast.show(activity, String.format(
                    activity.getString(R.string.permission_error),
                            activity.getString(R.string.permission_group_calls)));
        }
        else
        {
            String callingParty = CallSettings.getInstance().getOwnPhoneNumber();
            String calledParty = phoneNumber.number;

            if (TextUtils.isEmpty(calledParty))
            {
                BackgroundToast.show(activity, activity.getString(R.string.call_establish_failure));
            }
            else
            {
                RoomBridgeData conferenceData = phoneNumber.conferenceData;
                if (conferenceData != null)
                {
                    // For a conference whose number is its UVS SIP address, a vCard dial string is
                    // dialled instead, generated on demand. A trailing "#" is added if missing, so
                    // for example "5551234,987" becomes "5551234,987#".
                    if (calledParty.equals(conferenceData.getUVSSIPNumber()))
                    {
                        calledParty = conferenceData.getVCardNumber();
                        if (TextUtils.isEmpty(calledParty))
                        {
                            conferenceData.generateVCardNumber();
                            calledParty = conferenceData.getVCardNumber();
                        }
                        if (!calledParty.contains("#"))
                        {
                            calledParty += "#";
                        }
                    }
                }

                // Strips the SIP URI parts first, then any non-dialable separators; the comma
                // pauses and "#" survive stripSeparators.
                String cleanNumber = PhoneNumberUtils.stripSeparators(
                        SipSimpleUtils.partialStripSipUri(calledParty));

                if (!TextUtils.isEmpty(callingParty))
                {
                    callingParty = PhoneNumberUtils.stripSeparators(callingParty);

                    // Adds + if not present
                    // and first char is 1
                    if (callingParty.charAt(0) == '1')
                    {
                        callingParty = "+" + callingParty;
                    }
                    new CallThroughTask(callingParty, cleanNumber).executeOnExecutor(
                            AsyncTask.THREAD_POOL_EXECUTOR);
                }
                else
                {
                    // With no own number stored, the dialog collects one and starts the task
                    // itself.
                    createOwnNumberDialog(cleanNumber);
                }
            }
        }
    }

    /**
     * Sends the number over SIP in VoIPCallStartTask with video off.
     */
    private void handleVoIP(final PhoneNumber phoneNumber)
    {
        if (!PermissionManager.hasVoipCallPermissions())
        {
            String modules = activity.getString(R.string.permission_group_camera) + ", " +
                    activity.getString(R.string.permission_group_audio);
            BackgroundToast.show(activity, String.format(
                    activity.getString(R.string.permission_error), modules));
        }
        else if (!CallController.getInstance().isSipActive())
        {
            BackgroundToast.show(activity, activity.getString(R.string.voip_over_celluar_disabled));
            handleAsk(phoneNumber, false);
        }
        else
        {
            new VoIPCallStartTask(false, phoneNumber, isFACNumber(phoneNumber.number)).executeOnExecutor(
                    AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Lets the user pick which identity the outgoing call shows: the business number, the personal
     * (own) number, or a hidden number. Each entry's command is one of the DualPersonaCallTask
     * constants.
     */
    private void showDualPersonaAskDialog(final PhoneNumber phoneNumber, final int callOption)
    {
        if (isActivityFinishing())
        {
            return;
        }
        CallSettings callSettings = CallSettings.getInstance();

        final ArrayList<DialogListItem> items = new ArrayList<>();

        items.add(new DialogListItem(String.format(
                activity.getString(R.string.dual_persona_business),
                    CallController.getInstance().getBusinessPhoneNumber()),
                        DualPersonaCallTask.FROM_BUSINESS_PHONE));

        items.add(new DialogListItem(String.format(
                activity.getString(R.string.dual_persona_personal),
                    callSettings.getOwnPhoneNumber()),
                        DualPersonaCallTask.FROM_PERSONAL_PHONE));

        items.add(new DialogListItem(activity.getString(R.string.dual_persona_hidden_number),
                DualPersonaCallTask.FROM_HIDDEN));

        final DialogListAdapter adapter = new DialogListAdapter(activity, items);

        ListView list = new ListView(activity);

        list.setDivider(ContextCompat.getDrawable(activity,
                R.color.CallSeparators));
        list.setDividerHeight(1);

        list.setCacheColorHint(ContextCompat.getColor(activity,
                R.color.CallContentBackground));

        list.setAdapter(adapter);

        ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(activity);

        builder.setTitle(R.string.callsettings_dual_persona_dialog_title).
                setContentView(list).
                        setCancelable(true).
                                setCanceledOnTouchOutside(true);

        final ThemedAlertDialog dialog = builder.build();

        list.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                int action = adapter.getItem(position).getCommand();

                // Runs on the default serial executor, unlike the other tasks, which use the
                // thread pool.
                new DualPersonaCallTask(phoneNumber, callOption, action).execute();

                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Updates the user's XSI settings for the chosen persona in the background, then places the
     * call on the originally chosen route.
     */
    private class DualPersonaCallTask extends AsyncTask<Void, Void, Boolean>
    {
        /**
         * Command values of the persona dialog entries, compared against dualPersonaCallOption in
         * doInBackground.
         */
        public static final int FROM_BUSINESS_PHONE = 0;
        public static final int FROM_PERSONAL_PHONE = 1;
        public static final int FROM_HIDDEN = 2;

        private PhoneNumber phoneNumber;
        private int callOption;
        private int dualPersonaCallOption;
        private XsiRequestManager xsiRequestManager;
        /**
         * Set from the background thread and read in onPostExecute; it cancels the call when any
         * XSI request failed.
         */
        private boolean xsiFailed;

        private DualPersonaCallTask(PhoneNumber phoneNumber, int callOption,
                int dualPersonaCallOption)
        {
            this.phoneNumber = phoneNumber;
            this.callOption = callOption;
            this.dualPersonaCallOption = dualPersonaCallOption;
            xsiRequestManager = CallController.getInstance().getXsiRequestManager();
        }

        @Override
        protected void onPreExecute()
        {
            showProgressDialog(R.string.please_wait);
        }

        @Override
        protected Boolean doInBackground(Void... params)
        {
            boolean hasMobileIdentityMatched = true;

            try
            {

                // Hidden only turns calling-ID blocking on. The business and personal choices need
                // the mobile identity that matches the own number, then turn blocking off and set
                // that identity's calling-line-ID state: true for personal, false for business.
                if (FROM_HIDDEN == dualPersonaCallOption)
                {
                    setEnabledCallingIdBlocking(true);
                }
                else
                {
                    String myPhoneNumber = CallSettings.getInstance().getOwnPhoneNumber();

                    String identityName = getMobileIdentityUrl(myPhoneNumber);

                    // When no identity matches, no XSI setting is changed, and the false result
                    // only adds a warning toast; the call still goes ahead.
                    if (TextUtils.isEmpty(identityName))
                    {
                        hasMobileIdentityMatched = false;
                    }
                    else
                    {
                        setEnabledCallingIdBlocking(false);

                        xsiRequestManager.putMobilityCallingLineIdState(identityName,
                                FROM_PERSONAL_PHONE == dualPersonaCallOption);
                    }
                }
            }
            catch (XsiException e)
            {
                Log.e(TAG, "Error while trying to configure dual persona call options.");
                xsiFailed = true;
            }
            // An XsiException is logged and marks the task as failed, so the user is told and
            // the call is not made.
            return hasMobileIdentityMatched;
        }

        /**
         * Sends the blocking state as a CallForwardData through the call-forward services request;
         * XsiException propagates to doInBackground.
         */
        private void setEnabledCallingIdBlocking(boolean enabled) throws XsiException
        {
            CallForwardData data = new CallForwardData(enabled, null, false, -1);
            xsiRequestManager.putCallForwardServicesRequest(206, data);
        }

        @Override
        protected void onPostExecute(Boolean hasMobileIdentityMatched)
        {
            dismissProgressDialog();

            if (xsiFailed)
            {
                Toast.makeText(activity, R.string.call_establish_failure,
                    Toast.LENGTH_LONG).show();
                return;
            }

            if (!hasMobileIdentityMatched)
            {
                Toast.makeText(activity, R.string.incorrect_my_telephone_number,
                    Toast.LENGTH_LONG).show();
            }

            // Dispatches straight to the route handler for the stored option; the emergency and
            // call-limit checks were already done before the dialog. Options without a case here
            // make no call.
            switch (callOption)
            {
                case 1:
                {
                    handleCallBack(phoneNumber);
                    break;
                }
                case 0:
                {
                    handleCallThrough(phoneNumber);
                    break;
                }
                case 2:
                {
                    handleMobile(phoneNumber);
                    break;
                }
                case 3:
                {
                    handleVoIP(phoneNumber);
                    break;
                }
            }
        }

        /**
         * Returns the identity URI of the first mobile identity whose number matches, compared
         * with StringUtils.isPhoneMatch, or an empty string when none does.
         */
        private String getMobileIdentityUrl(String phoneNumber) throws XsiException
        {
            String identityName = "";

            ArrayList<BroadWorksMobileIdentity> mobileIdentities =
                    xsiRequestManager
                        .getBroadWorksMobilityMobileIdentitiesRequest();

            for (BroadWorksMobileIdentity mobileIdentity : mobileIdentities)
            {
                if (StringUtils.isPhoneMatch(mobileIdentity.getMobileNumber(), phoneNumber))
                {
                    identityName = mobileIdentity.getIdentityUri();
                    break;
                }
            }

            return identityName;
        }
    }

    /**
     * Dials through the platform dialer with an ACTION_CALL intent built by IntentUtils. A missing
     * handler activity gives a toast instead of a crash.
     */
    private void handleMobile(PhoneNumber phoneNumber)
    {
        if (!PermissionManager.hasMobileCallPermissions())
        {
            BackgroundToast.show(activity, String.format(
                    activity.getString(R.string.permission_error),
                            activity.getString(R.string.permission_group_calls)));
        }
        else
        {
            String number = phoneNumber.number;

            RoomBridgeData conferenceData = phoneNumber.conferenceData;
            if (conferenceData != null)
            {
                if (number.equals(conferenceData.getUVSSIPNumber()))
                {
                    number = conferenceData.getVCardNumber();
                    if (TextUtils.isEmpty(number))
                    {
                        conferenceData.generateVCardNumber();
                        number = conferenceData.getVCardNumber();
                    }
                    if (!number.contains("#"))
                    {
                        number += "#";
                    }
                }
            }

            // Semicolons become commas before stripping, so a dial string such as "5551234;987#"
            // reaches the dialer as "5551234,987#".
            String cleanNumber = SipSimpleUtils.partialStripSipUri(number.replace(";", ","));

            cleanNumber = PhoneNumberUtils.stripSeparators(cleanNumber);

            try
            {
                activity.startActivity(IntentUtils.getActionCallIntent(cleanNumber));
            }
            catch (ActivityNotFoundException e)
            {
                Toast.makeText(activity, R.string.callsettings_broadworks_mobility_mobile_error,
                    Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Call-back needs no permission check because the server, not the device, sets up the call.
     */
    private void handleCallBack(final PhoneNumber calledParty)
    {
        new CallBackTask(calledParty).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Skipped when the Activity is finishing. In that case the field keeps its previous dialog,
     * which dismissProgressDialog then handles.
     */
    private void showProgressDialog(int textId)
    {
        if (!isActivityFinishing())
        {
            dialog = new ProgressDialog(activity);
            dialog.setMessage(activity.getString(textId));
            dialog.show();
        }
    }

    private void dismissProgressDialog()
    {
        if (dialog != null && dialog.isShowing())
        {
            dialog.dismiss();
        }
    }

    /**
     * Asks the XSI server which number to dial for a call-through from the user's number, then
     * dials it, keeping any comma-separated tail of the original dial string.
     */
    private class CallThroughTask extends AsyncTask<Void, Void, Void>
    {

        private String callingParty;
        private String calledParty;

        public CallThroughTask(String callingParty, String calledParty)
        {
            this.callingParty = callingParty;
            this.calledParty = calledParty;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            showProgressDialog(R.string.callsettings_broadworks_mobility_callthrough_performing);
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            try
            {
                CallController controller = CallController.getInstance();
                calledParty = calledParty.replace(";", ",");

                // After the replace, "5551234;987#" gives ["5551234", "987#"]. Only a string made
                // of separators alone, such as ",,", splits into zero parts.
                String[] numberWaitingParts = calledParty.split(",");
                if (numberWaitingParts.length < 1)
                {
                    BackgroundToast.show(activity, activity.getString(
                            R.string.call_establish_failure));
                    return null;
                }
                else
                {
                    String numberToCall = numberWaitingParts[0];

                    // Only the first part goes to the server. The returned number replaces it
                    // literally, with Pattern.quote so characters like "+" are not read as regex,
                    // keeping the rest. For example, "5551234,987#" with server answer R becomes
                    // "R,987#".
                    String realNumber = controller.getXsiRequestManager().getCallingPartyNumberRequest(
                            callingParty, numberToCall);

                    realNumber = calledParty.replaceFirst(Pattern.quote(numberToCall),
                            realNumber);

                    try
                    {
                        // Runs on the background thread, and BackgroundToast is used for messages,
                        // so no UI is touched directly from here.
                        activity.startActivity(IntentUtils.getActionCallIntent(realNumber));
                    }
                    catch (ActivityNotFoundException e)
                    {
                        BackgroundToast.show(activity, activity.getString(
                                R.string.feature_not_supported));
                    }
                }

            }
            catch (XsiException e)
            {
                BackgroundToast.show(activity, activity.getString(
                    R.string.callsettings_broadworks_mobility_callthrough_error));
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            dismissProgressDialog();
        }
    }

    /**
     * Starts a SIP voice or video call. doInBackground only checks the SIP connection and starts a
     * separate thread, so the progress dialog closes as soon as that thread starts, not when the
     * call is set up.
     */
    private class VoIPCallStartTask extends AsyncTask<Void, Void, Boolean>
    {
        private PhoneNumber phoneNumber;
        private boolean isVideo;
        private boolean isFAC;

        public VoIPCallStartTask(boolean isVideo, PhoneNumber phoneNumber, boolean isFAC)
        {
            this.phoneNumber = phoneNumber;
            this.isVideo = isVideo;
            this.isFAC = isFAC;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            Log.d(TAG, "VoIPCallStartTask::onPreExecute");
            showProgressDialog(R.string.please_wait);
        }

        @Override
        protected Boolean doInBackground(Void... params)
        {
            Log.d(TAG, "VoIPCallStartTask::doInBackground");
            boolean isSipConnected = CallController.getInstance().isSipConnected();

            if (isSipConnected)
            {
                // The outgoing call runs on its own thread, which outlives the AsyncTask; any
                // failure inside it is reported by toast, not through onPostExecute.
                Thread outgoingCallThread = new Thread("OnOutgoingCallThread")
                {
                    @Override
                    public void run()
                    {
                        Log.d(TAG, "VoIPCallStartTask in OnOutgoingCallThread");
                        SipCallManager sipCallManager = CallController.getInstance().getSipCallManager();
                        String number = phoneNumber.number;
                        boolean isTestCall = sipCallManager.isTestCall(number);
                        String originalNumber = number;
                        RoomBridgeData conferenceData = phoneNumber.conferenceData;
                        // A conference reached by its UVS SIP address is dialled as is, with no
                        // DTMF parsing.
                        if (conferenceData != null && number.equals(conferenceData.getUVSSIPNumber()))
                        {
                            sipCallManager.onOutgoingCall(isVideo, number, isFAC, new ArrayList<String>(),
                                    isTestCall, originalNumber);
                        }
                        else
                        {
                            // Parses "number;conferenceId;pin". For example, "5551234;987#;4321#"
                            // gives numberToCall "5551234", conferenceId "987" and pin "4321",
                            // each with the trailing "#" removed.
                            number = number.replace(",", ";");
                            String[] numberWaitingParts = number.split(";");

                            if (numberWaitingParts.length < 1)
                            {
                                BackgroundToast.show(activity,
                                        activity.getString(R.string.call_establish_failure));
                            }
                            else
                            {
                                String numberToCall = numberWaitingParts[0];

                                String conferenceId = null;
                                if (numberWaitingParts.length > 1)
                                {
                                    conferenceId = numberWaitingParts[1];
                                    if (!TextUtils.isEmpty(conferenceId) && conferenceId.endsWith("#"))
                                    {
                                        conferenceId = conferenceId.substring(0, conferenceId.length() - 1);
                                    }
                                }

                                String pin = null;
                                if (numberWaitingParts.length > 2)
                                {
                                    pin = numberWaitingParts[2];
                                    if (!TextUtils.isEmpty(pin) && pin.endsWith("#"))
                                    {
                                        pin = pin.substring(0, pin.length() - 1);
                                    }
                                }

                                // With only an id in the dial string, the controller resolves the
                                // conference. A UVS conference is then called at its SIP address
                                // instead of the dialled number, and the thread ends there.
                                if (conferenceData == null && !TextUtils.isEmpty(conferenceId))
                                {
                                    conferenceData = CallController.getInstance()
                                            .getConferenceData(numberToCall, conferenceId, pin);
                                    if ("UVS".equalsIgnoreCase(conferenceData.getConfType()))
                                    {
                                        sipCallManager.onOutgoingCall(isVideo,
                                                conferenceData.getUVSSIPNumber(), isFAC, new ArrayList<String>(),
                                                isTestCall, conferenceData.getUVSSIPNumber());
                                        return;
                                    }
                                }

                                ArrayList<String> waitingDtmfList = new ArrayList<>();
                                if (numberWaitingParts.length > 1 &&
                                        numberWaitingParts[1].contains("roomid="))
                                {
                                    /* This is based on RoomBridgeUtils.RoomInfo#getVcardUrl result. */
                                    numberToCall = originalNumber;
                                }
                                else
                                {
                                    // Every part after the first is queued as DTMF to send after
                                    // connecting. These keep their raw form, so the example above
                                    // queues "987#" and "4321#".
                                    for (int i = 1; i < numberWaitingParts.length; i++)
                                    {
                                        waitingDtmfList.add(numberWaitingParts[i]);
                                    }
                                }

                                // The target is turned into a SIP URI with the default domain; an
                                // empty result aborts with a failure toast.
                                String sipUri = SipUtils.createSipUriWithDefaultDomain(
                                    numberToCall);
                                if (TextUtils.isEmpty(sipUri))
                                {
                                    BackgroundToast.show(activity,
                                        activity.getString(
                                                R.string.call_establish_failure));
                                }
                                else
                                {
                                    sipCallManager.onOutgoingCall(isVideo, sipUri, isFAC,
                                            waitingDtmfList, isTestCall, originalNumber);
                                }
                            }
                        }
                    }
                };
                outgoingCallThread.start();
            }
            return isSipConnected;
        }

        @Override
        protected void onPostExecute(Boolean isSipConnected)
        {
            Log.d(TAG, "VoIPCallStartTask::onPostExecute");
            dismissProgressDialog();

            // Only the SIP connection state is reported here; whether the call itself started is
            // not known to this method.
            if (!isSipConnected)
            {
                Toast.makeText(activity, R.string.connectionlost,
                    Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Requests a server call-back to the user's phone through XSI, including conference id and PIN
     * when the dial string or conference data carries them.
     */
    private class CallBackTask extends AsyncTask<Void, Void, Void>
    {
        private PhoneNumber phoneNumber;

        public CallBackTask(final PhoneNumber calledParty)
        {
            this.phoneNumber = calledParty;
        }

        @Override
        protected void onPreExecute()
        {
            showProgressDialog(R.string.callsettings_broadworks_mobility_callback_performing);
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            CallController controller = CallController.getInstance();

            RoomBridgeData conferenceData = phoneNumber.conferenceData;

            String number = phoneNumber.number;

            if (conferenceData != null)
            {
                if (number.equals(conferenceData.getUVSSIPNumber()))
                {
                    // A UVS conference uses its call-back number, falling back to a generated
                    // vCard number when none is set.
                    number = conferenceData.getCallBackNumber();
                    if (TextUtils.isEmpty(number))
                    {
                        conferenceData.generateVCardNumber();
                        number = conferenceData.getVCardNumber();
                    }
                }
            }

            String[] numberWaitingParts = number.replace(",", ";").split(";");
            if (numberWaitingParts.length < 1)
            {
                BackgroundToast.show(activity, activity.getString(
                        R.string.call_establish_failure));
            }
            else
            {
                String numberToCall = numberWaitingParts[0];

                String conferenceId = null;
                if (numberWaitingParts.length > 1)
                {
                    conferenceId = numberWaitingParts[1];
                    if (!TextUtils.isEmpty(conferenceId) && conferenceId.endsWith("#"))
                    {
                        conferenceId = conferenceId.substring(0, conferenceId.length() - 1);
                    }
                }

                String pin = null;
                if (numberWaitingParts.length > 2)
                {
                    pin = numberWaitingParts[2];
                    if (!TextUtils.isEmpty(pin) && pin.endsWith("#"))
                    {
                        pin = pin.substring(0, pin.length() - 1);
                    }
                }

                String cleanNumber = numberToCall;

                // Numbers containing "@" are kept whole as addresses; others lose SIP URI parts
                // and separators.
                if (!cleanNumber.contains("@"))
                {
                    cleanNumber = PhoneNumberUtils.stripSeparators(
                            SipSimpleUtils.partialStripSipUri(numberToCall));
                }

                try
                {
                    // "Other" stays the type when no conference data exists or its type is empty,
                    // which routes the request to the plain call-back below.
                    String confType = "Other";
                    if (conferenceData == null && !TextUtils.isEmpty(conferenceId))
                    {
                        conferenceData = CallController.getInstance()
                                .getConferenceData(cleanNumber, conferenceId, pin);
                    }
                    if (conferenceData != null && !TextUtils.isEmpty(conferenceData.getConfType()))
                    {
                        confType = conferenceData.getConfType();
                    }
                    // Three outcomes: no conference id gives a plain call-back; a known conference
                    // type on a server above version 20 gives a call-back that also passes the id,
                    // the PIN and whether the conference is UVS; anything else gives a plain
                    // call-back with a toast about the old server version.
                    if (TextUtils.isEmpty(conferenceId))
                    {
                        controller.getXsiRequestManager()
                                .startNewCallbackServiceRequest(cleanNumber);
                        BackgroundToast.show(activity, activity.getString(
                                    R.string.callsettings_broadworks_mobility_callback_success));
                    }
                    else if (!"Other".equalsIgnoreCase(confType) &&
                            CallSettings.getInstance().isBroadWorksVersionAbove20())
                    {
                        controller.getXsiRequestManager()
                                .startNewCallbackServiceRequest(
                                        cleanNumber,
                                        conferenceId,
                                        pin,
                                        "UVS".equalsIgnoreCase(confType));
                        BackgroundToast.show(activity, activity.getString(
                                    R.string.callsettings_broadworks_mobility_callback_success));
                    }
                    else
                    {
                        controller.getXsiRequestManager()
                                .startNewCallbackServiceRequest(cleanNumber);
                        BackgroundToast.show(activity, activity.getString(
                                    R.string.callsettings_broadworks_mobility_callback_conference_on_old_server_version));
                    }

                }
                catch (XsiException e)
                {
                    BackgroundToast.show(activity, activity.getString(
                            R.string.callsettings_broadworks_mobility_callback_error));
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            dismissProgressDialog();
        }

    }

    /**
     * Immutable carrier for one dial request; isURL is true only when the request comes from
     * makeVoiceCallToURL, and conferenceData may be null.
     */
    private static class PhoneNumber
    {
        private String number;
        private RoomBridgeData conferenceData;
        private boolean isURL;

        public PhoneNumber(String number, RoomBridgeData conferenceData, boolean isURL)
        {
            this.number = number;
            this.conferenceData = conferenceData;
            this.isURL = isURL;
        }
    }

    /**
     * Log tag used by the task classes.
     */
    public static final String TAG =
            CallHelper.class.getSimpleName();

}
