/*
 * Base for call-control button grids. Subclasses implement rebuild and setButton, and call
 * initView with a sorted map from layout slot id to function code. initView turns each function
 * code into an icon, a view id, a title, an optional description and a toggle flag. It passes
 * these, with a running position, to setButton. The other methods act on buttons that are already
 * placed: updateButton and setButtonCount search visibleButtonsMap by function code,
 * setButtonEnabled and setButtonSelected look a button up by view tag, and
 * setKeyListenerForEachVisibleButton attaches key handling. visibleButtonsMap's entries and
 * btn_endcall are not assigned in this class.
 */
package com.belrito.android.common.activity.view;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.belrito.android.common.calls.controller.CallController;

import java.util.Map;
import java.util.TreeMap;

import org.belrito.android.calling.R;

public abstract class CallControlGridBase extends LinearLayout {
    /**
     * A TreeMap, so iteration follows ascending key order. updateButton and setButtonCount match
     * on the function stored in each button, not on the key.
     */
    protected TreeMap<Integer, CallControlGridButton> visibleButtonsMap = new TreeMap<Integer, CallControlGridButton>();
    protected ImageButton btn_endcall;

    /**
     * Bound to the main looper of the controller's context, so work posted through it runs on the
     * UI thread.
     */
    protected Handler handler;

    protected Context context;

    public CallControlGridBase(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        this.context = context;
        handler = new Handler(CallController.getInstance().getContext().getMainLooper());
    }

    public abstract void rebuild();

    /**
     * Receives a 1-based position, the map key as layoutId, and -1 for any resource argument that
     * the function code did not set.
     */
    protected abstract void setButton(int pos, int layoutId, int iconId, int btnId, int function, boolean isToggleButton, int buttonTitle, int buttonDescription);

    /**
     * Keys are visited in ascending order because visibleButtons is a TreeMap. pos counts up from
     * 1 regardless of gaps between keys: keys 3, 7 and 9 get positions 1, 2 and 3.
     */
    protected void initView(TreeMap<Integer, Integer> visibleButtons) {
        int pos = 1;
        for(Integer id : visibleButtons.keySet())
        {
            // -1 marks a resource left unset. For a function code with no case, such as 14 to 17,
            // all four ids stay -1 and isToggleButton stays false, yet setButton is still called
            // for that slot.
            int drawable = -1;
            int btnId = -1;
            boolean isToggleButton = false;
            int buttonTitle = -1;
            int buttonDescription = -1;

            // The Integer value is auto-unboxed, so a key mapped to null throws
            // NullPointerException here.
            int function = visibleButtons.get(id);
            switch(function)
            {
                case 0: // mute
                    drawable = R.drawable.call_btn_mute;
                    btnId = R.id.video_call_control_mute;
                    isToggleButton = true;
                    buttonTitle = R.string.btn_call_mute_value;
                    break;
                case 7: // merge
                    drawable = R.drawable.call_btn_merge;
                    btnId = R.id.video_call_control_merge;
                    buttonTitle = R.string.btn_call_merge_value;
                    break;
                case 6: // swap
                    drawable = R.drawable.call_btn_swapcall;
                    btnId = R.id.video_call_control_swapcall;
                    buttonTitle = R.string.btn_call_swap_value;
                    break;
                case 4: // dialpad
                    drawable = R.drawable.call_btn_dialpad;
                    btnId = R.id.video_call_control_dialpad;
                    buttonTitle = R.string.btn_call_keypad_value;
                    break;
                case 8: // add participant
                    drawable = R.drawable.call_btn_conference;
                    btnId = R.id.video_call_control_add_participant;
                    buttonTitle = R.string.btn_call_add_participant;
                    break;
                case 10: // conference
                    drawable = R.drawable.call_btn_conference;
                    btnId = R.id.video_call_control_conference;
                    buttonTitle = R.string.conference;
                    break;
                case 11: // participants
                    drawable = R.drawable.call_btn_participants;
                    btnId = R.id.video_call_control_participants;
                    buttonTitle = R.string.btn_manage_conference_value;
                    break;
                // The button's form depends on the controller's audio state when the grid is
                // built. With a Bluetooth device available, it is a non-toggle audio-source button
                // whose icon and description show the current route: Bluetooth first, otherwise
                // speaker or handset according to getSpeakerOn. Without Bluetooth, it is a plain
                // speaker toggle. The choice holds until initView runs again or updateButton
                // changes the button.
                case 2: // speaker / audio source
                    CallController callControllerBusinessLogic;
                    callControllerBusinessLogic = CallController.getInstance();
                    if (callControllerBusinessLogic.isBluetoothDeviceAvailable()) {
                        buttonTitle = R.string.btn_call_audio_source;
                        if (callControllerBusinessLogic.isAudioThroughBluetooth()) {
                            drawable = R.drawable.call_btn_bluetooth;
                            buttonDescription = R.string.btn_call_bluetooth;
                        } else {
                            if (callControllerBusinessLogic.getSpeakerOn()) {
                                drawable = R.drawable.call_btn_speaker;
                                buttonDescription = R.string.btn_call_speaker_value;
                            } else {
                                drawable = R.drawable.call_btn_handset;
                                buttonDescription = R.string.btn_call_handset;
                            }
                        }
                        isToggleButton = false;
                    } else {
                        drawable = R.drawable.call_btn_speaker;
                        buttonTitle = R.string.btn_call_speaker_value;
                        isToggleButton = true;
                    }
                    btnId = R.id.video_call_control_speaker;
                    break;
                case 1: // hold
                    drawable = R.drawable.call_btn_hold;
                    btnId = R.id.video_call_control_hold;
                    buttonTitle = R.string.btn_call_hold_value;
                    break;
                case 9: // transfer
                    drawable = R.drawable.call_btn_transfer;
                    btnId = R.id.video_call_control_transfer;
                    buttonTitle = R.string.transfer;
                    break;
                case 5: // add call
                    drawable = R.drawable.call_btn_add;
                    btnId = R.id.video_call_control_newcall;
                    buttonTitle = R.string.new_call;
                    break;
                case 13: // overflow
                    drawable = R.drawable.incall_overflow;
                    btnId = R.id.video_call_control_overflow;
                    isToggleButton = false;
                    buttonTitle = R.string.accessibility_moreoptions;
                    break;
                case 18: // chat
                    drawable = R.drawable.incall_chat;
                    btnId = R.id.video_call_control_chat;
                    isToggleButton = false;
                    buttonTitle = R.string.accessibility_chatlist;
                    break;
                case 3: // add video
                    drawable = R.drawable.call_btn_addvideo;
                    btnId = R.id.video_call_control_addvideo;
                    buttonTitle = R.string.btn_call_add_video;
                    break;
                case 12: // voice only
                    drawable = R.drawable.call_btn_novideo;
                    btnId = R.id.video_call_control_voiceonly;
                    buttonTitle = R.string.video_menu_title_voiceonly;
                    break;
            }
            // pos++ passes the current position and then increments it for the next key.
            setButton(pos++, id, drawable, btnId, function, isToggleButton, buttonTitle, buttonDescription);
        }
    }

    /**
     * A linear scan that updates only the first button whose function matches. Later buttons with
     * the same function are left alone, and nothing happens if no button matches.
     */
    public void updateButton(int function, int icon, int updatedTitle, int updatedDescription, boolean newToggleState) {
        for(Map.Entry<Integer, CallControlGridButton> entry : visibleButtonsMap.entrySet()) {
            if(function==entry.getValue().getFunction())
            {
                entry.getValue().update(icon, newToggleState, updatedTitle, updatedDescription);
                break;
            }
        }
    }

    public void setButtonEnabled(int id, boolean enabled) {
        // findViewWithTag compares with equals, so the tag must be an Integer equal to id. A
        // missing tag leaves btn null and is ignored, while a view of another type with that tag
        // fails the cast.
        CallControlGridButton btn = (CallControlGridButton)findViewWithTag(id);

        if (btn != null) {
            btn.setEnabled(enabled);
            // Focusability follows the enabled state, so key navigation skips disabled buttons.
            btn.setFocusable(enabled);
        }
    }

    public void setButtonSelected(int id, boolean selected) {
        CallControlGridButton btn = (CallControlGridButton)findViewWithTag(id);

        if (btn != null) {
            btn.setSelected(selected);
        }
    }

    public void setButtonCount(int function, int count) {
        // Same first-match scan as updateButton; a function with no button is silently ignored.
        for(Map.Entry<Integer, CallControlGridButton> entry : visibleButtonsMap.entrySet()) {
            if(function==entry.getValue().getFunction())
            {
                entry.getValue().updateCount(count);
                break;
            }
        }
    }

    /**
     * btn_endcall must be assigned before this call, and every value in visibleButtonsMap must be
     * non-null.
     */
    public void setKeyListenerForEachVisibleButton(View.OnKeyListener keyListener) {
        btn_endcall.setOnKeyListener(keyListener);
        for(Integer key : visibleButtonsMap.keySet()) {
            CallControlGridButton curButton = visibleButtonsMap.get(key);
            curButton.setOnKeyListener(keyListener);
        }
    }
}
