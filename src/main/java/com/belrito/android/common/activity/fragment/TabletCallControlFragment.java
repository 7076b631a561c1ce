/*
 * Sets up the tablet call-control panel on top of CallControlBase. It binds the transfer-complete
 * button, shows or hides the swap-camera button, and turns the video and voice-only grid buttons
 * on or off from the fragment arguments. update() decides the state from the early-media and hold
 * flags. enableVideo and enableVoiceOnly then apply one more limit for test calls.
 */
package com.belrito.android.common.activity.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.belrito.android.common.calls.controller.CallController;

import org.belrito.android.calling.R;

public class TabletCallControlFragment extends CallControlBase implements View.OnClickListener
{

    private Button btn_transfer_complete;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        btn_transfer_complete = (Button)view.findViewById(R.id.btn_transfer_complete);
        btn_transfer_complete.setTag(9);
        btn_transfer_complete.setOnClickListener(this);

        // The swap-camera button shows only when the device has more than one camera and the flag
        // allows it; here a hidden button is GONE.
        boolean show = hasMoreThanOneCamera && isSwapCameraShown;
        btn_swap_camera.setVisibility(show ? View.VISIBLE : View.GONE);

        update();
    }

    @Override
    protected int getViewId()
    {
        return R.layout.tablet_call_control_fragment;
    }

    @Override
    public void updateMessageCount(int messageCount)
    {
        // no action needed
    }


    @Override
    public void rebuildGrid()
    {
        runOnUiThreadIfAttached(new Runnable(){
            @Override
            public void run()
            {
                // The grid may not exist yet when this runs, so the rebuild is skipped.
                if (callControlGrid != null)
                {
                    callControlGrid.rebuild();
                }
            }

        });
    }

    @Override
	public void update()
	{
		super.update();

		// video and voice-only buttons are unavailable during early media or hold
		Bundle args = getArguments();
		// With no arguments, the buttons keep whatever state super.update() left them in.
		if (args != null)
		{
		    boolean isEarlyMedia = args.getBoolean("isEarlyMEdia");

		    // Early media turns off both buttons. Otherwise, hold turns off both, and video also
		    // needs "EXTRA_CAN_ADD_VIDEO".
		    if (isEarlyMedia)
			{
				enableVideo(false);
				enableVoiceOnly(false);
			}
			else
			{
				boolean canAddVideo = args.getBoolean("EXTRA_CAN_ADD_VIDEO");
				boolean isOnHold = args.getBoolean("isOnHold");
				enableVideo(!isOnHold && canAddVideo);
				enableVoiceOnly(!isOnHold);
			}
		}
	}

    @Override
    public void enableVideo(boolean isEnabled)
    {
        boolean isTestCall = getArguments().getBoolean("isTestCall");

        // For a test call the button also needs the configuration switch for adding and removing
        // video. Both enableVideo and enableVoiceOnly check that same switch.
        if (isTestCall)
        {
            isEnabled = isEnabled && CallController.getInstance().getUCConfiguration().isTestCallsAddRemoveVideoEnabled();
        }

        callControlGrid.setButtonEnabled(3, isEnabled);
    }

    @Override
    public void enableVoiceOnly(boolean isEnabled)
    {
        boolean isTestCall = getArguments().getBoolean("isTestCall");

        if (isTestCall)
        {
            isEnabled = isEnabled && CallController.getInstance().getUCConfiguration().isTestCallsAddRemoveVideoEnabled();
        }

        callControlGrid.setButtonEnabled(12, isEnabled);
    }

    @Override
    protected void setTransferTalkFirst(boolean hasTransferTalkFirst)
    {
        // Visibility depends on whether a talk-first transfer exists; enableTransferTalkFirst
        // separately controls whether the button can be clicked.
        btn_transfer_complete.setVisibility(hasTransferTalkFirst ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void enableTransferTalkFirst(boolean enable)
    {
        btn_transfer_complete.setEnabled(enable);
    }

    @Override
    protected void updateSwapCameraVisibility()
    {
        boolean show = hasMoreThanOneCamera && isSwapCameraShown;
        if (btn_swap_camera != null)
        {
            // INVISIBLE keeps the button's layout space here, unlike the GONE used in
            // onViewCreated.
            btn_swap_camera.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        }
    }
}
