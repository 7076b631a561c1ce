/*
 * Shows a small frameless popup that lists the overflow call functions for the current call and
 * reports the chosen one to a listener. onViewCreated reads an ordered map of action codes from
 * CallFunctionManager, chosen by device type and call type. Each code becomes a row with a label,
 * an icon and an enabled flag taken from the call's state. Call park and transfer-to-mobile rows
 * are added after the map rows. Each time the fragment resumes or its configuration changes, the
 * list is sized to its rows and the window is placed at a top-right or bottom-right corner. A
 * click sends the row's action code, and any dismissal sends 100.
 */
package com.belrito.android.common.activity.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.belrito.android.common.activity.CallFunctionEventListener;
import com.belrito.android.common.activity.DialogListItem;
import com.belrito.android.common.activity.OverflowListAdapter;
import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.module.CallFunctionManager;
import com.belrito.android.util.SipUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

import org.belrito.android.calling.R;

public class CallOverflowFragment extends DialogFragment {
    /**
     * Receives row clicks and the dismiss event; while it is null, both are dropped without error,
     * so setCallFunctionListener must be called for the popup to have any effect.
     */
    private CallFunctionEventListener mCallFunctionEventListener = null;
    /**
     * Placement values read from the arguments in onCreateView; with no arguments they stay false,
     * 0 and false, so the popup sits at the bottom right with no offset.
     */
    private boolean isTop;
    private int offset;
    private boolean showVoiceControls;
    /**
     * Argument keys that callers put in the Bundle passed through setArguments.
     */
    public static final String LOC_TOP = "LOC_TOP";
    public static final String LOC_OFFSET = "LOC_OFFSET";
    public static final String SHOW_VOICE_CONTROL = "SHOW_VOICE_CONTROL";
    /**
     * Set in onCreateView and used later by onViewCreated for the rows and by setDialogPosition
     * for sizing.
     */
    ListView listView;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.Panel_PopupMenu_Dark);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Window.requestFeature has to run before the dialog's content is set, and DialogFragment
        // only sets it after onCreateView returns.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // A tap outside the popup dismisses it, which also runs onDismiss and sends code 100.
        getDialog().setCanceledOnTouchOutside(true);
        Bundle args = getArguments();
        if (args != null) {
            isTop = args.getBoolean(LOC_TOP, false);
            // getInt without a default returns 0 when the key is absent.
            offset = args.getInt(LOC_OFFSET);
            showVoiceControls = args.getBoolean(SHOW_VOICE_CONTROL, false);
        }

        View view = inflater.inflate(R.layout.menu_popup_dialog, container);
        listView = (ListView) view.findViewById(android.R.id.list);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        CallController callControllerBusinessLogic = CallController.getInstance();
        List<DialogListItem> list = new ArrayList<DialogListItem>();
        Call currentCall = callControllerBusinessLogic.getCurrentCall();
        // With no current call no adapter is set, so the popup opens empty and
        // setListViewHeightBasedOnItems leaves the list height unchanged.
        if (currentCall != null) {
            boolean isTestCall = currentCall.isTestCall();
            boolean isVideo = currentCall.isVideo();
            boolean enabled;
            String name = "";
            int iconId = -1;
            Integer action = 0;
            // Replaced in both branches below; because it is a TreeMap, its keys come out in
            // ascending order and set the row order, while its values are the action codes.
            TreeMap<Integer, Integer> overflowButtonsList = new TreeMap<Integer, Integer>();

            // On tablets the voice set is used only for a non-video call that asked for voice
            // controls; other tablet calls, video ones included, get the call-control set. Phones
            // choose only by whether the call is video.
            if (callControllerBusinessLogic.isTablet()) {
                //tablet conditions

                if (!currentCall.isVideo() && showVoiceControls) {
                    overflowButtonsList = CallFunctionManager.getInstance().getVisibleVoiceOverflowFunctions();
                } else {
                    overflowButtonsList = CallFunctionManager.getInstance().getVisibleCallControlOverflowFunctions();
                }
            }

            else {

                if (!currentCall.isVideo()) {
                    overflowButtonsList = CallFunctionManager.getInstance().getVisibleVoiceOverflowFunctions();
                } else {
                    overflowButtonsList = CallFunctionManager.getInstance().getVisibleVideoOverflowFunctions();
                }


            }

            Iterator<Integer> it = overflowButtonsList.keySet().iterator();
            while (it.hasNext()) {
                // Baseline for each row: usable only when the call is accepted and not on hold.
                // Some cases below AND extra conditions onto it and others overwrite it outright.
                enabled = !currentCall.isOnHold() && currentCall.isAccepted();
                // Reset on each pass so a code that sets no icon cannot reuse the previous row's
                // icon.
                iconId = -1;

                Integer key = it.next();
                action = overflowButtonsList.get(key);
                // The Integer value is unboxed for the switch, so each map value must be non-null.
                switch (action) {
                    case 0:
                        name = getString(R.string.btn_call_mute_value);
                        if (isVideo) {
                            iconId = R.id.video_call_control_mute;
                        } else {
                            iconId = R.id.audio_call_control_mute;
                        }
                        break;
                    case 2:
                        name = getString(R.string.btn_call_speaker_value);
                        if (isVideo) {
                            iconId = R.id.video_call_control_speaker;
                        } else {
                            iconId = R.id.audio_call_control_speaker;
                        }
                        break;
                    case 3:
                        name = getString(R.string.btn_call_add_video);
                        // Example: on a non-test outgoing call whose dialed number equals the
                        // user's own conference room number, Add video is enabled only if UVS
                        // video is on.
                        if (isTestCall) {
                            enabled = enabled && callControllerBusinessLogic.getUCConfiguration().isTestCallsAddRemoveVideoEnabled();
                        } else {
                            final String myRoomNumber = callControllerBusinessLogic.getMyRoomInfoData().getConferenceNumber();
                            enabled = enabled && (!currentCall.isOutgoing() || !currentCall.getOriginalDialedNumber().equals(myRoomNumber) || callControllerBusinessLogic.isUvsVideoEnabled());
                        }
                        if (isVideo) {
                            iconId = R.id.video_call_control_addvideo;
                        } else {
                            iconId = R.id.audio_call_control_addvideo;
                        }
                        break;
                    case 10:
                        name = getString(R.string.conference);
                        // Overwrites the baseline, so Conference can be enabled while the call is
                        // on local hold, but not while the remote side holds.
                        enabled = currentCall.isAccepted() && !currentCall.isRemoteHold() && !isTestCall;
                        if (isVideo) {
                            iconId = R.id.video_call_control_conference;
                        } else {
                            iconId = R.id.audio_call_control_conference;
                        }
                        break;
                    case 5:
                        // This continue skips to the next map entry, not the next case, so New
                        // call gets no row when talk-first transfer is active or background calls
                        // exist.
                        if (!currentCall.isTransferTalkFirst() && !callControllerBusinessLogic.hasBackgroundCalls()) {
                            name = getString(R.string.new_call);
                            enabled = currentCall.isAccepted() && !isTestCall;
                            if (isVideo) {
                                iconId = R.id.video_call_control_newcall;
                            } else {
                                iconId = R.id.audio_call_control_newcall;
                            }
                            break;
                        } else {
                            continue;
                        }
                    case 6:
                        // Swap gets a row only when background calls exist, which is the condition
                        // that also hides New call.
                        if (callControllerBusinessLogic.hasBackgroundCalls()) {
                            name = getString(R.string.btn_call_swap_value);
                            enabled = currentCall.isAccepted() && !isTestCall && !currentCall.isFAC();
                            if (isVideo) {
                                iconId = R.id.video_call_control_swapcall;
                            } else {
                                iconId = R.id.audio_call_control_swapcall;
                            }
                            break;
                        } else {
                            continue;
                        }
                    case 7:
                        name = getString(R.string.btn_call_merge_value);
                        enabled = currentCall.isAccepted() && !currentCall.isRemoteHold();
                        if (isVideo) {
                            iconId = R.id.video_call_control_merge;
                        } else {
                            iconId = R.id.audio_call_control_merge;
                        }
                        break;
                    case 11:
                        name = getString(R.string.btn_manage_conference_value);
                        enabled = currentCall.isAccepted();
                        if (isVideo) {
                            iconId = R.id.video_call_control_participants;
                        } else {
                            iconId = R.id.audio_call_control_participants;
                        }
                        break;
                    case 4:
                        name = getString(R.string.btn_call_keypad_value);
                        if (isVideo) {
                            iconId = R.id.video_call_control_dialpad;
                        } else {
                            iconId = R.id.audio_call_control_dialpad;
                        }
                        // Unlike the baseline, the keypad can also be enabled during early media,
                        // before the call is accepted.
                        enabled = !currentCall.isOnHold() && currentCall.isAcceptedOrEarlyMedia();
                        break;
                    case 1:
                        name = getString(R.string.btn_call_hold_value);
                        enabled = enabled && !isTestCall;
                        if (isVideo) {
                            iconId = R.id.video_call_control_hold;
                        } else {
                            iconId = R.id.audio_call_control_hold;
                        }
                        break;
                    // Add participant keeps the baseline enabled state unchanged.
                    case 8:
                        name = getString(R.string.btn_call_add_participant);
                        if (isVideo) {
                            iconId = R.id.video_call_control_add_participant;
                        } else {
                            iconId = R.id.audio_call_control_add_participant;
                        }
                        break;
                    case 12:
                        // Test calls need the configuration flag for add and remove video; other
                        // calls keep the baseline.
                        name = getString(R.string.video_menu_title_voiceonly);
                        if (isTestCall) {
                            enabled = enabled && callControllerBusinessLogic.getUCConfiguration().isTestCallsAddRemoveVideoEnabled();
                        }
                        if (isVideo) {
                            iconId = R.id.video_call_control_voiceonly;
                        } else {
                            iconId = R.id.audio_call_control_voiceonly;
                        }
                        break;
                    case 9:
                        name = getString(R.string.transfer);
                        enabled = currentCall.isAccepted() && !currentCall.isRemoteHold() && !isTestCall;
                        if (isVideo) {
                            iconId = R.id.video_call_control_transfer;
                        } else {
                            iconId = R.id.audio_call_control_transfer;
                        }
                        break;
                    // Any action code that no case handles produces no row.
                    default:
                        // unknown actions have no title resource, so no row is added
                        continue;
                }

                // The action code travels with the row and is what the click listener reports as
                // the command.
                list.add(new DialogListItem(name, action, enabled, iconId));


            }

            // Handle call park specifics
            {
                // Recomputed because enabled still holds the value from the last map row.
                enabled = !currentCall.isOnHold() && currentCall.isAccepted();

                // If this feature is enabled
                if (callControllerBusinessLogic.isCallParkEnabled()) {
                    name = getString(R.string.btn_call_park_call_value);
                    enabled = !callControllerBusinessLogic.hasBackgroundCalls() && !currentCall.isFAC() && enabled && !isTestCall;
                    iconId = isVideo ? R.id.video_call_control_park_call : R.id.audio_call_control_park_call;
                    // Codes 15 and 16 are fixed here rather than taken from the map, and these
                    // rows always come after the map rows.
                    action = 15;
                    list.add(new DialogListItem(name, action, enabled, iconId));
                }
            }

            // Handle call transfer to mobile number, which is located in overflow menu 
            {
                // If this feature is enabled and is a regular call
                if (callControllerBusinessLogic.getUCConfiguration().isTransferToCircuitSwitchEnabled() && !currentCall.isConference()) {
                    enabled = !currentCall.isOnHold() && currentCall.isAccepted() && !isTestCall;
                    name = getString(R.string.text_transfer_to_mobile);
                    action = 16;
                    iconId = isVideo ? R.id.video_call_control_circuit_switch : R.id.audio_call_control_circuit_switch;
                    list.add(new DialogListItem(name, action, enabled, iconId));

                }
            }

            final OverflowListAdapter adapter = new OverflowListAdapter(getActivity(), list, true);

            // A zero divider also makes the divider term in setListViewHeightBasedOnItems zero.
            listView.setDividerHeight(0);
            listView.setAdapter(adapter);

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                    // Looks up the clicked row by position and forwards its action code, for
                    // example 15 for call park. The popup stays open after the click.
                    int command = adapter.getItem(position).getCommand();
                    if (mCallFunctionEventListener != null)
                        mCallFunctionEventListener.onCallFunctionEvent(command);
                }

            });

            adapter.notifyDataSetChanged();
        }

        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Placement runs on resume because by then the dialog window exists and the list adapter
        // is set.
        setDialogPosition();
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Sizing is recomputed after rotation because the landscape row cap and the dp-based width
        // both depend on the configuration.
        setDialogPosition();
    }

    /**
     * Sizes the list first, then sets the window to no dimming, a 250 dp width, content height, a
     * corner gravity and a vertical offset.
     */
    private void setDialogPosition() {
        Dialog dialog = getDialog();

        if (dialog != null) {
            Window window = dialog.getWindow();
            setListViewHeightBasedOnItems(listView);
            WindowManager.LayoutParams wlp = window.getAttributes();
            // Leaves the screen behind the popup undimmed.
            wlp.dimAmount = 0.0f;
            // Measures the decor view with no size limits; this method does not read the result.
            window.getDecorView().measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

            // 250 dp is converted to pixels, so the popup has the same physical width on any
            // screen density.
            wlp.width = (int) SipUtils.translateDIPToPixels(getActivity(), 250.0);
            wlp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            if (isTop)
                window.setGravity(Gravity.TOP | Gravity.RIGHT);
            else
                window.setGravity(Gravity.BOTTOM | Gravity.RIGHT);

            // With TOP gravity, y is measured down from the top edge; with BOTTOM gravity, it is
            // measured up from the bottom edge.
            wlp.y = offset;
            window.setAttributes(wlp);
        }
    }

    /**
     * Sets the list height to the sum of the measured row heights plus dividers, so the popup
     * wraps its rows. It returns false and changes nothing when no adapter is set.
     */
    private boolean setListViewHeightBasedOnItems(ListView listView) {
        boolean result = false;
        int unboundedDimension = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);

        final ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter != null) {
            final int numItems = listAdapter.getCount();
            // On a phone in landscape the height is capped at five rows. For example, 8 rows give
            // a height of 5 rows, and the remaining 3 are reached by scrolling the list.
            int itemSize = 5;
            int length = numItems;

            if (!CallController.getInstance().isTablet() && getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                if (numItems > itemSize)
                    length = itemSize;
            }

            // Get items total height
            int totalItemsHeight = 0;

            for (int itemPos = 0; itemPos < length; itemPos++) {
                // Builds a fresh view for each row without recycling, so each one can be measured
                // on its own.
                View listItem = listAdapter.getView(itemPos, null, listView);
                // Gives each fresh row layout params before it is measured with no size limits.
                listItem.setLayoutParams(new ViewGroup.LayoutParams(0, 0));
                listItem.measure(unboundedDimension, unboundedDimension);
                totalItemsHeight += listItem.getMeasuredHeight();
            }

            // Get total height of all item dividers
            int totalDividersHeight = listView.getDividerHeight() * (length - 1);

            // Set list items height
            ViewGroup.LayoutParams params = listView.getLayoutParams();
            params.height = totalItemsHeight + totalDividersHeight;
            listView.setLayoutParams(params);
            // The new height takes effect on the next layout pass.
            listView.requestLayout();

            result = true;
        }

        return result;
    }

    /**
     * The listener is kept in a field, not in the arguments, so it must be set again if the
     * fragment is recreated.
     */
    public void setCallFunctionListener(CallFunctionEventListener listener) {
        mCallFunctionEventListener = listener;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // 100 is sent on every dismissal, whether from an outside tap or from code, after any row
        // command that was already sent.
        if (mCallFunctionEventListener != null)
            mCallFunctionEventListener.onCallFunctionEvent(100);
    }


}
