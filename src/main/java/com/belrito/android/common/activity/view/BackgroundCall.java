/*
 * Shows one call that is not in the foreground as a bar with a name, a number, an on-hold label
 * and an avatar. Either setCall derives the name and number from a Call object, or setCurrentInfo
 * takes them as given. Both store the values in fields and then call refreshView, which copies the
 * fields and the stored state into the inflated child views. A room call, meaning one for which
 * the controller returns a non-empty room name, hides the avatar. For any other call the
 * controller loads an image into the avatar.
 */
package com.belrito.android.common.activity.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.util.DynamicBranding;
import com.belrito.android.util.SipSimpleUtils;

import org.belrito.android.calling.R;

public class BackgroundCall extends LinearLayout {
    /**
     * Only STATE_HELD produces a label in refreshView; STATE_CALLING, STATE_ACTIVE and any other
     * value leave the state text empty.
     */
    public static final int STATE_CALLING = 1;
    public static final int STATE_ACTIVE = 2;
    public static final int STATE_HELD = 3;

    private TextView name;
    private TextView mobile;
    private TextView stateView;
    private ImageView avatarView;

    private String currentName = "";
    private String currentNumber = "";
    /**
     * Starts as held, and setCall never changes it, so a bar filled only through setCall shows the
     * on-hold label.
     */
    private int state = STATE_HELD;

    public BackgroundCall(Context context)
    {
        super(context);
        initView(context);
    }

    public BackgroundCall(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initView(context);
    }

    private void initView(final Context context)
    {
        LayoutInflater inflater = LayoutInflater.from(context);
        // With attachToRoot true, the layout's children become children of this LinearLayout,
        // which is why the findViewById calls below find them on this view.
        inflater.inflate(R.layout.call_background_item, this, true);
        setBackground(DynamicBranding.getCallBarBackground(context));

        name = (TextView) findViewById(R.id.name);
        mobile = (TextView) findViewById(R.id.mobile);
        stateView = (TextView) findViewById(R.id.state);
        avatarView = (ImageView) findViewById(R.id.avatar_view);
    }

    public String getCurrentName()
    {
        return currentName;
    }

    public String getCurrentNumber()
    {
        return currentNumber;
    }

    public void setCall(Call backgroundCall)
    {
        // Tagging the bar with the call id lets it be matched to its call later through getTag or
        // findViewWithTag.
        setTag(backgroundCall.getId());
        boolean isRoomCall = false;
        currentName = CallController.getInstance().getRoomCallName(backgroundCall);
        currentNumber = SipSimpleUtils.partialStripSipUri(backgroundCall.getDisplayNumber());
        // TextUtils.isEmpty treats null and "" alike. A non-empty room name keeps that name and
        // hides the avatar; otherwise the call's display name replaces it.
        if (!TextUtils.isEmpty(currentName))
        {
            isRoomCall = true;
        }
        else
        {
            currentName = backgroundCall.getDisplayName();
        }
        refreshView(isRoomCall);
    }

    public void setCurrentInfo(String newName, String newNumber, int newState)
    {
        currentName = newName;
        currentNumber = SipSimpleUtils.partialStripSipUri(newNumber);
        state = newState;
        // Passing false means a bar set this way always shows the avatar, even if the name belongs
        // to a room.
        refreshView(false);
    }

    private void refreshView(boolean isRoomCall)
    {
        name.setText(currentName);
        mobile.setText(currentNumber);
        // Only the held state is matched; every other value, including unknown ones, falls to
        // default and clears the label.
        switch (state)
        {
            default:
                stateView.setText("");
                break;
            case STATE_HELD:
                stateView.setText(R.string.onhold_uppercase);
                break;
        }
        if (isRoomCall)
        {
            avatarView.setVisibility(View.GONE);
        }
        else
        {
            avatarView.setVisibility(View.VISIBLE);
            // The controller looks up the image from the name and the stripped number just stored,
            // so both must be set before this runs.
            CallController.getInstance().displayImage(currentName, currentNumber, avatarView);
        }
    }
}
