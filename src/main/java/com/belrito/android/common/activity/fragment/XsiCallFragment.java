package com.belrito.android.common.activity.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrito.android.common.activity.CallFunctionEventListener;
import com.belrito.android.common.activity.DialogListAdapter;
import com.belrito.android.common.activity.DialogListItem;
import com.belrito.android.common.activity.ThemedAlertDialog;
import com.belrito.android.common.activity.view.BackgroundCall;
import com.belrito.android.common.activity.view.IncallGrid;
import com.belrito.android.common.calls.controller.ActiveCallsUpdateListener;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.calls.xsi.XsiCall;
import com.belrito.android.common.calls.xsi.XsiCallEventsListener;
import com.belrito.android.common.module.XsiCallFunctionManager;
import com.belrito.android.util.DynamicBranding;
import com.belrito.android.util.SipUtils;
import com.belrito.android.utils.Log;

import java.util.ArrayList;

import org.belrito.android.calling.R;

/**
 * A fragment that represents the UI for Active Xsi call. Contains a list of
 * function buttons used to manage the call services and state
 */

public class XsiCallFragment extends BaseFragment implements CallFunctionEventListener, View.OnClickListener, XsiCallEventsListener {
    protected static final String TAG = Log.getTagUI(XsiCallFragment.class);
    protected final static String SUB_TAG = "[xsi-call-fragment] ";
    protected final static int CALLOPTION_ITEM_TRANSFER_TO_EXISTING = 0;
    protected final static int CALLOPTION_ITEM_TRANSFER_TO_NEW = 1;

    private TextView tv_displayName;
    private TextView tv_displayNumber;
    private TextView participantCount;
    private TextView tv_callStatus;
    private TextView tv_callClock;
    private View btn_call_hangup;
    private LinearLayout waiting_calls_layout;
    private RelativeLayout call_bar;
    private ImageView icon_avatar;

    private XsiCallFunctionManager callFunctionManager;
    private IncallGrid incallGrid;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers this fragment for Xsi call events; onDestroy removes the listener, so events
        // are not delivered after destruction.
        CallController.getInstance().getXsiCallManager().setUIListener(this);
        callFunctionManager = XsiCallFunctionManager.getInstance();

    }

    @Override
    public void onDestroy() {
        // Removed before super.onDestroy so no call event can reach a fragment whose views are
        // being torn down.
        CallController.getInstance().getXsiCallManager().removeUIListener();
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.call, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Log.d(TAG, SUB_TAG + "onViewCreated()#started");

        // NOTE: We don't need all subviews for Xsi call!
        call_bar = (RelativeLayout) view.findViewById(R.id.call_bar);
        call_bar.setBackground(DynamicBranding.getCallBarBackground(getContext()));
        tv_displayName = (TextView) view.findViewById(R.id.tv_call_displayname);
        tv_displayNumber = (TextView) view.findViewById(R.id.tv_call_displaymobile);
        participantCount = (TextView) view.findViewById(R.id.participant_count);
        tv_callStatus = (TextView) view.findViewById(R.id.tv_call_status);
        tv_callClock = (TextView) view.findViewById(R.id.tv_call_clock);
        waiting_calls_layout = (LinearLayout) view.findViewById(R.id.waiting_calls_layout);
        icon_avatar = (ImageView) view.findViewById(R.id.icon_avatar);
        btn_call_hangup = view.findViewById(R.id.btn_call_hangup);
        btn_call_hangup.setOnClickListener(this);

        // Initial build of the call controls
        incallGrid = (IncallGrid) view.findViewById(R.id.gridControls);
        incallGrid.initView(callFunctionManager);
        incallGrid.setCallFunctionEventListener(this);
        // The grid gets the function manager and listener before its first rebuild, so the first
        // drawn buttons are already wired.
        incallGrid.rebuild();

        // we don't need to use transferCallControls for XSI
        LinearLayout transferCallControls = (LinearLayout) view.findViewById(R.id.transferCallControls);
        // Transfer controls, overflow button and chat layout are in the shared call layout but are
        // not used for Xsi calls, so they are hidden here.
        transferCallControls.setVisibility(View.GONE);
        // and callOverflow at call top
        ImageButton overflowButton = (ImageButton) view.findViewById(R.id.callOverflow);
        // INVISIBLE keeps the overflow button's space so the top bar layout does not shift.
        overflowButton.setVisibility(View.INVISIBLE);
        // and dtmf chat layout
        RelativeLayout chatLayout = (RelativeLayout) view.findViewById(R.id.chat_layout);
        chatLayout.setVisibility(View.INVISIBLE);

        // and left/right margins for tablet
        View leftMargin = (View) view.findViewById(R.id.leftMargin);
        View rightMargin = (View) view.findViewById(R.id.rightMargin);
        // and bottom padding for mobile
        View paddingMobile = (View) view.findViewById(R.id.paddingMobile);

        // generate quality indicator drawable which we also use to show XSI call!
        ImageView xsiIndicator = (ImageView) view.findViewById(R.id.call_quality);
        // The call quality view is reused as a white Xsi call indicator.
        xsiIndicator.setImageDrawable(
                SipUtils.generateReusableTintedDrawable(
                        xsiIndicator.getContext(), R.drawable.xsi_call, R.color.call_white));
        xsiIndicator.setVisibility(View.VISIBLE);

        // Tablets show the side margins and drop the bottom padding; phones do the opposite, so
        // exactly one of the two spacing styles is visible.
        if (CallController.getInstance().isTablet()) {
            // show left/right margins for call view on TABLET!
            leftMargin.setVisibility(View.VISIBLE);
            rightMargin.setVisibility(View.VISIBLE);
            // and hide paddingMobile which is in use for call view on mobile!
            paddingMobile.setVisibility(View.GONE);
        } else {
            // and hide left/right margins for call view on MOBILE!
            leftMargin.setVisibility(View.GONE);
            rightMargin.setVisibility(View.GONE);
            // and show paddingMobile which is in use for MOBILE!
            paddingMobile.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public void onResume() {
        super.onResume();

        // NOTE: sync Xsi call state on resume
        final XsiCall currentXsiCall = CallController.getInstance().getXsiCallManager().getCurrentCall();
        final XsiCall backgroundXsiCall = CallController.getInstance().getXsiCallManager().getBackgroundCall();
        // and call rebuild for existing calls!
        //NOTE: This will populate background xsi call if any, and end the xsi call
        //when there is no current call!
        rebuildCalls(currentXsiCall, backgroundXsiCall);
    }

    @Override
    protected View getFocusPool() {
        // No focus pool is provided for this fragment.
        return null;
    }

    @Override
    public void onCallFunctionEvent(int function) {
        // Function ids come from the grid; 1 is the hold button, the same index used by
        // setButtonEnabled and setButtonSelected in the hold methods. Unknown ids are ignored.
        switch (function) {
            case 6: {
                // swap
                swap();
                break;
            }
            case 7: {
                // merge
                merge();
                break;
            }
            case 8: {
                // new call / add participant
                initAddParticipant();
                break;
            }
            case 10: {
                // conference
                initConference();
                break;
            }
            case 9: {
                // transfer
                initTransfer();
                break;
            }
            case 1:
                // hold
                toggleHold();
                break;
        }
    }

     /**
     * Add a participant if there is a background call, otherwise request a Xsi conference.
     */
    private void initAddParticipant() {
        // With a background call the participant is added to it; without one a conference request
        // is made instead, the same request as initConference.
        if (CallController.getInstance().getXsiCallManager().hasBackgroundCall() == true) {
            addParticipant();
        } else {
            // when we don't have background call we request a Xsi conference
            CallController.getInstance().requestXsiConference();
        }
    }


    /**
     * Request a Xsi merge
     */
    private void merge() {
        CallController.getInstance().getXsiCallManager().merge(getActivity());
    }

    /**
     * Request a Xsi call conference
     */
    private void initConference() {
        CallController.getInstance().requestXsiConference();
    }


    /**
     * Add a new Xsi participant
     */
    private void addParticipant() {
        CallController.getInstance().getXsiCallManager().addParticipant(getActivity());
    }

    /**
     * Request a Xsi swap
     */
    private void swap() {
        CallController.getInstance().getXsiCallManager().swap(getActivity());
    }

    /**
     * Check if background call exist and request a call transfer
     */
    private void initTransfer() {
        // when we have background call let the user choose the transfer target
        if (CallController.getInstance().getXsiCallManager().hasBackgroundCall() == true) {
            // store indexes of options
            final ArrayList<DialogListItem> items = new ArrayList<>();
            // initial create dialog
            final Activity activity = getActivity();
            // The dialog needs a live activity; when the fragment is detached or has no activity,
            // nothing is shown and no transfer is requested.
            if ((activity != null) && !this.isDetached()) {
                // organize list of options
                //set transfer to one user call menu item
                String transferToExisting;

                final XsiCall backgroundCall = CallController.getInstance().getXsiCallManager().getBackgroundCall();

                // assign name of transfer as user name if any otherwise plain transfer string!
                try {
                    // If formatting with the background call's name throws, the plain transfer
                    // string without a name is used instead.
                    transferToExisting = getString(R.string.transfer_to_user, backgroundCall.getName());
                } catch (Exception e) {
                    transferToExisting = getString(R.string.transfer_to_user);
                }
                // A conference cannot be offered as a transfer target, so in that case the dialog
                // only holds "transfer to new".
                if (backgroundCall.isConference() == false) {
                    items.add(new DialogListItem(transferToExisting, CALLOPTION_ITEM_TRANSFER_TO_EXISTING));
                }
                items.add(new DialogListItem(getString(R.string.transfer_to_new), CALLOPTION_ITEM_TRANSFER_TO_NEW));
                // set the adapter for the item description, icon, and command
                final DialogListAdapter adapter = new DialogListAdapter(activity, items);
                // configure list in new dialog builder!
                final ListView list = new ListView(activity);
                list.setDivider(ContextCompat.getDrawable(getContext(), R.color.CallSeparators));
                list.setDividerHeight(1);
                list.setCacheColorHint(ContextCompat.getColor(getContext(), R.color.CallContentBackground));
                list.setAdapter(adapter);

                final ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(activity);
                builder
                        .setTitle(R.string.transfer)
                        .setContentView(list)
                        // allow the user to dismiss the dialog
                        .setCancelable(true)
                        .setCanceledOnTouchOutside(true);

                // build dialog
                final ThemedAlertDialog dialog = builder.build();
                list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> a, View v, int i, long k) {
                        // get command and perform action
                        final int action = adapter.getItem(i).getCommand();

                        switch (action) {
                            case CALLOPTION_ITEM_TRANSFER_TO_EXISTING: {
                                // request a xsi transfer to existing / background call
                                CallController.getInstance().getXsiCallManager().startTransferToBackgroundCall(getActivity());
                                break;
                            }
                            case CALLOPTION_ITEM_TRANSFER_TO_NEW: {
                                // request a xsi transfer to a new target
                                CallController.getInstance().requestXsiTransfer();
                                break;
                            }
                        }
                        // and after commands are executed dismiss!
                        dialog.dismiss();
                    }
                });
                // and show dialog with option list for TRANSFER!
                dialog.show();
            }
        } else {
            // when we don't have background call we request a xsi transfer directly
            CallController.getInstance().requestXsiTransfer();
        }
    }

    /**
     * Toggle call hold
     */
    private void toggleHold() {
        // directly disable first!
        incallGrid.setButtonEnabled(1, false);
        incallGrid.rebuild();
        CallController.getInstance().getXsiCallManager().toggleHold();
    }



    /**
     * Rebuild the current and background call info and the call controls, or end the call when there is no current call
     */
    private void rebuildCalls(XsiCall currentCall, XsiCall backgroundCall) {
        // With no current call the fragment ends the call rather than drawing an empty screen, so
        // a resume after the call has gone away closes the call UI.
        if (currentCall == null) {
            CallController.getInstance().getXsiCallManager().endCall(getActivity());
        } else {
            // Call info is drawn first, then the background call, then the controls that depend on
            // whether a background call or conference exists, and last the hold state, which needs
            // the rebuilt grid.
            populateCallParticipantInfo(currentCall);
            rebuildBackgroundCalls(backgroundCall);
            refreshIncallGridButtons(currentCall);
            onHoldStateChanged(currentCall);
        }
    }

    /**
     * Populate the name, number, avatar and status of the current call
     */
    private void populateCallParticipantInfo(XsiCall call) {

        // we need to handle case user name can be empty and we should assign phone number or similar!
        final String name = call.getName();

        // With an empty or null name the number takes the name line and the second line is
        // cleared, so the number is not shown twice.
        if (TextUtils.isEmpty(name)) {
            // since we don't have name show one displayNumber!
            tv_displayName.setText(getNumberWithoutPrefix(call));
            tv_displayNumber.setText("");
        } else {
            tv_displayName.setText(name);
            tv_displayNumber.setText(getNumberWithoutPrefix(call));
        }

        if (call.isConference() == true) {
            icon_avatar.setVisibility(View.VISIBLE);
            icon_avatar.setImageResource(R.drawable.call_btn_participants);
        } else {
            // just keep view size but make that image invisible!
            icon_avatar.setVisibility(View.INVISIBLE);
        }

        // An alerting call shows the status text in place of the clock; any other state shows the
        // clock and hides the status.
        if (call.isAlerting() == true) {
            tv_callStatus.setVisibility(View.VISIBLE);
            // show that call in in alerting - outgoing call alert!
            tv_callStatus.setText(R.string.callingnull);
            // NOTE: Hide clock and show call status text!
            tv_callClock.setVisibility(View.GONE);
        } else {
            tv_callStatus.setVisibility(View.GONE);
            tv_callClock.setVisibility(View.VISIBLE);
        }

    }


    private String getNumberWithoutPrefix(XsiCall xsiCall) {
        //Check if the supplied call is conference
        String address = null;
        // A conference shows the localized conference label instead of an address.
        if (xsiCall.isConference()) {
            address = getString(R.string.conference);
        } else {
            // get call address from xsi call
            address = xsiCall.getAddress();
            // remove sip or tel prefix
            if (!TextUtils.isEmpty(address)) {
                // Both prefixes are removed wherever they appear, e.g. "sip:1234@host" becomes
                // "1234@host" and "tel:+15550100" becomes "+15550100". An empty or null address is
                // returned as is.
                address = address.replace("sip:", "").replace("tel:", "");
            }
        }
        return address;
    }

    /**
     * Populate the background calls info section and depending on background call state
     * show proper color and state image and set its address as display name, and add it to the main view!
     */
    private void rebuildBackgroundCalls(XsiCall backgroundCall) {
        Log.d(TAG, SUB_TAG + "rebuildBackgroundCalls()");

        //NOTE: not for tablet!
        if (!CallController.getInstance().isTablet()) {
            //clear xsi background calls list
            waiting_calls_layout.removeAllViews();
            // check if and what type of background call we have!
            if (backgroundCall == null) {
                // hide layout which holds list of background calls
                waiting_calls_layout.setVisibility(View.GONE);
            } else {
                // The view is built with the controller's context, not the fragment's, so it does
                // not depend on the fragment being attached.
                final BackgroundCall view = new BackgroundCall(CallController.getInstance().getContext());
                final String name = backgroundCall.getName();

                // 3 = held, 1 = alerting, 2 = active
                int callType = 3;

                if (backgroundCall.isAlerting()) {
                    callType = 1;
                } else {
                    if (backgroundCall.isActive()) {
                        callType = 2;
                    }
                }

                // The call id is kept as the view tag so the entry can be matched to its call.
                view.setTag(backgroundCall.getCallId());
                if (TextUtils.isEmpty(name)) {
                    // since we don't have name show one displayNumber!
                    view.setCurrentInfo(getNumberWithoutPrefix(backgroundCall), "", callType);
                } else {
                    view.setCurrentInfo(name, getNumberWithoutPrefix(backgroundCall), callType);
                }
                // add background call to the view and make it visible!
                waiting_calls_layout.addView(view);
                waiting_calls_layout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Update the view based on state of incallGrid controls
     */
    private void refreshIncallGridButtons(XsiCall call) {
        // Visible functions depend on conference, background call and call control state; these
        // are read fresh from the manager, not from the passed call.
        callFunctionManager.updateVisibleFunctions(CallController.getInstance().getXsiCallManager().hasConference(),
                                                   CallController.getInstance().getXsiCallManager().hasBackgroundCall(),
                                                   CallController.getInstance().getXsiCallManager().isCallControlEnabled());
        // and then rebuild buttons from call function manager!
        incallGrid.rebuild();
    }

    @Override
    public void onClick(View v) {
        // hang call
        if (v == btn_call_hangup) {
            CallController.getInstance().getXsiCallManager().endCall(getActivity());
        }
    }

    /**
     * Xsi EVENTS
     */

    @Override
    public void onHoldStateChanged(final XsiCall call) {
        // Hold events may arrive off the UI thread, so the grid is updated through
        // runOnUiThreadIfAttached. rebuildCalls also calls this method directly, so a resume or
        // calls update refreshes the hold button too.
        runOnUiThreadIfAttached(new Runnable() {
            public void run() {
                // Remote hold is checked before local hold, so a call that is both remotely and
                // locally held shows the disabled "on hold" state rather than a resume button.
                if (call.isRemotelyHeld() == true) {
                    // remote hold LOCAL call & disable local UNHOLD!
                    updateHoldUiControls(false, R.string.onhold_uppercase, true);
                } else if (call.isHeld() == true) {
                    // show and update UNHOLD for LOCAL!
                    updateHoldUiControls(true, R.string.btn_call_resume_value, true);
                } else {
                    // in case call is NOT HELD we can do HOLD
                    updateHoldUiControls(true, R.string.btn_call_hold_value, false);
                }
            }
        });
    }

    /**
     * Update the selected state, enabled state and title of the hold button
     */
    private void updateHoldUiControls(boolean enabledFlag, int textId, boolean selectedFlag) {
        Log.d(TAG, SUB_TAG + "[TEST] updateHoldUiControls() enabledFlag=" + enabledFlag + " selectedFlag=" + selectedFlag + " textId=" + textId);
        incallGrid.setButtonSelected(1, selectedFlag);
        incallGrid.setButtonEnabled(1, enabledFlag);
        // Only a positive resource id replaces the title; zero or a negative value keeps the
        // current title while selection and enabled state still change.
        if (textId > 0) {
            incallGrid.setButtonTitle(1, textId);
        }
        // Set calls only change the button state in the grid; rebuild is needed for the change to
        // show on screen.
        incallGrid.rebuild();
    }

    @Override
    public void onCallsUpdated(final XsiCall currentCall, final XsiCall backgroundCall) {
        // invoke async
        runOnUiThreadIfAttached(new Runnable() {
            @Override
            public void run() {
                rebuildCalls(currentCall, backgroundCall);
            }
        });
    }

    @Override
    public void onTimeChanged(final String clockTime) {
        // invoke async
        runOnUiThreadIfAttached(new Runnable() {
            @Override
            public void run() {
                // Updates the clock text even while it is hidden for an alerting call, so the
                // current time is there when it is shown.
                tv_callClock.setText(clockTime);
            }
        });
    }

    @Override
    public void onWaitingCallTerminated() {
        // notify the activity if it listens for call updates
        Activity activity = getActivity();
        // The event is passed on only when the hosting activity implements the listener; otherwise
        // it is dropped.
        if (activity instanceof ActiveCallsUpdateListener) {
            ((ActiveCallsUpdateListener) activity).onWaitingCallTerminated();
        }
    }

    @Override
    public void updateToolbar() {
        // getActivity can be null once detached, so the menu is refreshed only while attached.
        if (getActivity() != null) {
            getActivity().supportInvalidateOptionsMenu();
        }
    }

}
