/*
 * Phone-call variant of the call control fragment: it supplies its layout, forwards
 * transfer-talk-first settings to the grid cast to PhoneCallControlGrid, and shows the one call
 * passed to updateBackgroundCall as a tappable view in the waiting-calls layout. The base hooks
 * rebuildGrid, enableVideo, enableVoiceOnly and updateSwapCameraVisibility are left empty.
 */
package com.belrito.android.common.activity.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.belrito.android.common.activity.view.BackgroundCall;
import com.belrito.android.common.activity.view.PhoneCallControlGrid;
import com.belrito.android.common.calls.Call;

import java.util.HashMap;

import org.belrito.android.calling.R;

public class PhoneCallControlFragment extends CallControlBase implements View.OnClickListener
{
	private HashMap<Integer, BackgroundCall> backgroundCallsHashMap = new HashMap<>();

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		// Runs after the base view set-up, which fills the camera button and flag used here.
		btn_swap_camera.setVisibility(hasMoreThanOneCamera ? View.VISIBLE : View.GONE);
		update();
	}

	@Override
	protected int getViewId()
	{
		return R.layout.phone_call_control_fragment;
	}

	@Override
	public void rebuildGrid() {

	}

	@Override
	public void update()
	{
		super.update();

		Bundle args = getArguments();
		if (args != null)
		{
			// Bundle.getInt returns 0 when the key is absent, and the count goes to button 18 of
			// the grid, as in updateMessageCount.
			int messageCount = args.getInt("EXTRA_CHAT_MESSAGE_COUNT");
			callControlGrid.setButtonCount(18, messageCount);
		}

		updateBackgroundCalls();
	}

	@Override
	public void enableVideo(boolean isEnabled) {

	}

	@Override
	public void enableVoiceOnly(boolean isEnabled) {

	}

	public void updateBackgroundCall(Call call)
	{
		// Clearing first leaves only the latest call in the map; a null call just removes the
		// shown one.
		backgroundCallsHashMap.clear();
		if (call != null)
		{
			backgroundCallsHashMap.put(call.getId(), createBackgroundView(call));
		}
		updateBackgroundCalls();
	}

	@Override
	protected void setTransferTalkFirst(boolean hasTransferTalkFirst) {
		((PhoneCallControlGrid)callControlGrid).setTransferTalkFirst(hasTransferTalkFirst);
	}

	@Override
	protected void enableTransferTalkFirst(boolean enable)
	{
		((PhoneCallControlGrid)callControlGrid).enableTransferTalkFirst(enable);
	}

	@Override
	protected void updateSwapCameraVisibility() {
	}

	@Override
	public void updateMessageCount(int count) {
		callControlGrid.setButtonCount(18, count);
	}

	@Override
	public void onDestroyView() {
		// Removes the background call views while the view still exists, before the base class
		// tears it down.
		LinearLayout view = (LinearLayout) getView().findViewById(R.id.waiting_calls_layout);
		if (view != null)
			view.removeAllViews();

		super.onDestroyView();
	}

	private BackgroundCall createBackgroundView(Call backgroundCall)
	{
		BackgroundCall backgroundCallView = new BackgroundCall(getActivity());
		backgroundCallView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Tapping the background call sends a swap event with the tapped view; nothing
				// happens when no listener is set.
				if (mCallControlEventListener != null)
				{
					mCallControlEventListener.onCallControlSwapEvent(v);
				}
			}
		});
		backgroundCallView.setCall(backgroundCall);

		return backgroundCallView;
	}

	/**
	 * Rebuilds the waiting-calls layout from the map each time; the layout is set VISIBLE only
	 * when the map holds a call, and an empty map leaves its visibility as it was.
	 */
	private void updateBackgroundCalls() {
		if (getView() != null) {
			((LinearLayout) getView().findViewById(R.id.waiting_calls_layout)).removeAllViews();
			for (Integer integer : backgroundCallsHashMap.keySet()) {
				int callId = integer;
				BackgroundCall backgroundCall = backgroundCallsHashMap.get(callId);
				((LinearLayout) getView().findViewById(R.id.waiting_calls_layout)).addView(backgroundCall);
				getView().findViewById(R.id.waiting_calls_layout)
						.setVisibility(View.VISIBLE);
			}
		}
	}
}
