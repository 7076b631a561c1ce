/*
 * Shows the in-call security classification level and the call recording controls, and keeps both
 * in step with events from the security and recording managers. When the view is created, each
 * section is filled from its manager's current state and the fragment registers as that manager's
 * listener. Every listener callback returns at once when the activity is gone or finishing;
 * otherwise it posts its widget changes through runOnUiThread. User input goes the other way: the
 * level icon opens a picker whose choice is sent to the security manager, and the record and stop
 * buttons show a processing message until a recording callback sets the final state.
 */
package com.belrito.android.common.activity.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.belrito.android.common.activity.SpinnerListAdapter;
import com.belrito.android.common.activity.SpinnerListItem;
import com.belrito.android.common.activity.ThemedAlertDialog;
import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.module.CallRecordingEventListener;
import com.belrito.android.common.module.CallRecordingManager;
import com.belrito.android.common.module.SecurityClassificationEventListener;
import com.belrito.android.common.module.SecurityClassificationManager;

import java.util.ArrayList;

import org.belrito.android.calling.R;

public class IncallSecurityFragment extends Fragment implements View.OnClickListener,
		SecurityClassificationEventListener, CallRecordingEventListener
{
	private LinearLayout securityControls;
	private LinearLayout recordingControls;
	private ImageView securityOverrideSpinner;
	private TextView callSecurityLevelText;
    private LinearLayout recInfoBar;
    private TextView recInfoMessage;
	private ImageButton recBtn;
    private ImageButton stopBtn;

	/**
	 * Null until the level icon is first tapped, then replaced by a new dialog on each tap; held
	 * in a field so callbacks and onDestroy can close whichever picker is open.
	 */
	private ThemedAlertDialog securityOverrideSpinnerDialog = null;

	/**
	 * Fetched from the controller singleton when the fragment object is constructed, so the
	 * controller must already exist by then.
	 */
	private SecurityClassificationManager securityManager = CallController.getInstance()
			.getSecurityClassificationManager();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// attachToRoot is false because the fragment machinery adds the returned view to the
		// container itself.
		View v = inflater.inflate(R.layout.incall_security_layout, container, false);
		return v;
	}

	@Override
	public void onDestroy()
	{
		// Closes any open picker before the fragment goes away, so no dialog is left showing for a
		// destroyed fragment.
		dismissSecurityOverrideSpinnerDialog();
		
		// Unregisters after the dialog is closed, so later security events no longer call into
		// this fragment.
		securityManager.removeSecurityClassificationEventListener();

		super.onDestroy();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		// Fills the security section before the recording section; both need the inflated view
		// passed in here.
		initSecurityClassification(view);
		
		initCallRecording(view);

		super.onViewCreated(view, savedInstanceState);
	}
	
	private void initSecurityClassification(View v)
	{
		// Init UI widgets
		securityControls = (LinearLayout) v.findViewById(R.id.securityControls);
		securityOverrideSpinner = (ImageView) v.findViewById(R.id.securityOverrideSpinner);
		securityOverrideSpinner.setOnClickListener(this);
		callSecurityLevelText = (TextView) v.findViewById(R.id.callSecurityLevelText);

		// Shows the current level before the listener is registered, so the text is correct even
		// if no event ever arrives.
		updateSecurityLevel();

		// Register event listener
		securityManager.setSecurityClassificationEventListener(this);

		// The listener stays registered while the section is hidden, so a later
		// onSecurityClassificationUpdated can show it again.
		if (!securityManager.isSecurityClassificationEnabled())
		{
			securityControls.setVisibility(View.GONE);
		}
	}
	
	private void updateSecurityLevel()
	{
		// Starts from the manager's lowest level and uses the current call's level when a call
		// exists; with no call the lowest level is shown.
		String securityLevel = securityManager.getLowestSecurityLevel();
		Call currentCall = CallController.getInstance().getCurrentCall();
		if (currentCall != null)
		{
			securityLevel = currentCall.getSecurityLevel();
		}
		callSecurityLevelText.setText(securityLevel);
		// The colour check reads the text just set, so it must run after setText.
		updateSecurityLevelTextColor();
	}

	@Override
	public void onSecurityClassificationLevelModified(final String newSecurityClassificationLevel)
	{
		// The update in UI is posted to the UI thread.
		if (isParentActivityAlive())
		{
			getActivity().runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					// A new level means any pending choice in the picker is settled, so the picker
					// is closed before the text is updated.
					dismissSecurityOverrideSpinnerDialog();
					callSecurityLevelText.setText(newSecurityClassificationLevel);
					updateSecurityLevelTextColor();
				}
			});
		}
	}

	@Override
	public void onSecurityClassificationIndicationFailed()
	{
		// The update in UI is posted to the UI thread.
		if (isParentActivityAlive())
		{
			getActivity().runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					// Closes the picker so the user sees the failure toast and can open the picker
					// again to retry.
					dismissSecurityOverrideSpinnerDialog();
					Toast.makeText(getActivity(), R.string.security_classification_change_failed,
							Toast.LENGTH_SHORT).show();
				}
			});
		}
	}

	@Override
	public void onSecurityClassificationUpdated()
	{
		// The update in UI is posted to the UI thread.
		if (isParentActivityAlive())
		{
			getActivity().runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					// The toast appears only when the picker is still open; an update that arrives
					// with no picker showing refreshes the text silently.
					if (securityOverrideSpinnerDialog != null
							&& securityOverrideSpinnerDialog.isShowing())
					{
						dismissSecurityOverrideSpinnerDialog();
						Toast.makeText(getActivity(), R.string.security_classification_updated,
								Toast.LENGTH_SHORT).show();
					}

					// Shows the section again in case an earlier onSecurityClassificationDisabled
					// or the check at set-up had hidden it.
					securityControls.setVisibility(View.VISIBLE);
					updateSecurityLevel();
				}
			});
		}
	}

	@Override
	public void onSecurityClassificationDisabled()
	{
		// The update in UI is posted to the UI thread.
		if (isParentActivityAlive())
		{
			getActivity().runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					dismissSecurityOverrideSpinnerDialog();
					Toast.makeText(getActivity(), R.string.security_classification_disabled,
							Toast.LENGTH_SHORT).show();
					securityControls.setVisibility(View.GONE);
				}
			});
		}
	}

	private void dismissSecurityOverrideSpinnerDialog()
	{
		// Safe to call at any time: does nothing when no picker was ever built or it is already
		// closed.
		if (securityOverrideSpinnerDialog != null && securityOverrideSpinnerDialog.isShowing())
		{
			securityOverrideSpinnerDialog.dismiss();
		}
	}

	private void updateSecurityLevelTextColor()
	{
		// getContext is null once the fragment is detached, and then the colour is left unchanged.
		Context c = getContext();
		if (c != null)
		{
			// Uses the secondary text colour when the shown text equals the assigned level and red
			// otherwise, so a level that differs from the assigned one stands out.
			if (securityManager.getAssignedSecurityClassificationLevel().equals(
					callSecurityLevelText.getText()))
			{
				callSecurityLevelText.setTextColor(ContextCompat.getColor(c, R.color.CallSecondaryText));
			}
			else
			{
				callSecurityLevelText.setTextColor(ContextCompat.getColor(c, R.color.CallSymbolicRed));
			}
		}
	}
	
	private void initCallRecording(View v)
	{
        // Init UI widgets
        recordingControls = (LinearLayout) v.findViewById(R.id.recordingControls);
        recInfoBar = (LinearLayout) v.findViewById(R.id.recordingInfo);
        recInfoMessage = (TextView) v.findViewById(R.id.recordingInfoMessage);
        recBtn = (ImageButton) v.findViewById(R.id.recBtn);
        recBtn.setOnClickListener(this);
        // Both buttons start disabled and unfocusable; only the recording callbacks enable them
        // once the manager reports a state.
        recBtn.setSelected(false);
        recBtn.setEnabled(false);
        recBtn.setFocusable(false);

        stopBtn = (ImageButton) v.findViewById(R.id.stopBtn);
        stopBtn.setOnClickListener(this);
        stopBtn.setEnabled(false);
        stopBtn.setFocusable(false);
        
        // INVISIBLE keeps the row's space in the layout, whereas GONE removes it. No recording
        // listener is registered in this branch, so no recording callback updates this fragment.
        if (!CallRecordingManager.getInstance().isCallRecordingEnabled())
        {
            // Call recording is disabled. Hide the recording controls.
            recordingControls.setVisibility(View.INVISIBLE);
            recInfoBar.setVisibility(View.GONE);
            recInfoMessage.setVisibility(View.GONE);            
        }
        else
        {
            recBtn.setBackgroundResource(R.drawable.call_button_security_record_stopped);
            recBtn.setSelected(false);
            recBtn.setFocusable(false);

            // "always" hides the whole control row, "always-pause-resume" and "on-demand" hide
            // only the stop button, and "on-demand-user-start" shows it; any other mode leaves the
            // layout defaults.
            String mode = CallRecordingManager.getInstance().getMode();
            if ("always".equals(mode))
            {
                recordingControls.setVisibility(View.GONE);
            }
            else if ("always-pause-resume".equals(mode))
            {
                stopBtn.setVisibility(View.GONE);
            }
            else if ("on-demand".equals(mode))
            {
                stopBtn.setVisibility(View.GONE);
            }
            else if ("on-demand-user-start".equals(mode))
            {
                stopBtn.setVisibility(View.VISIBLE);
            }

            // Recording may already be in progress.
            if (CallRecordingManager.getInstance().isRecording())
            {
                // Builds the started state for a recording already running; it is posted to the UI
                // thread, so it takes effect after this method returns.
                onRecordingStarted();
            }
            
            // Register event listener
            CallRecordingManager.getInstance().setCallRecordingEventListener(this);
        }

	}

	@Override
	public void onRecordingEnabled()
	{
		// The update in UI is posted to the UI thread.
		if (isParentActivityAlive())
		{
			getActivity().runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
                    String mode = CallRecordingManager.getInstance().getMode();
                    // Only the two on-demand modes react; the button is enabled and described as a
                    // start action, with the stop button and info bar hidden or disabled.
                    if ("on-demand".equals(mode))
                    {
                        recBtn.setBackgroundResource(R.drawable.call_button_security_record_started);
                        recBtn.setEnabled(true);
                        recBtn.setFocusable(true);
                        recBtn.setContentDescription(getString(R.string.accessibility_callrecording_start));

                        stopBtn.setVisibility(View.GONE);
                        
                        recInfoBar.setVisibility(View.GONE);
                        recInfoMessage.setVisibility(View.GONE);
                    }
                    else if ("on-demand-user-start".equals(mode))
                    {
                        recBtn.setBackgroundResource(R.drawable.call_button_security_record_stopped);
                        recBtn.setEnabled(true);
                        recBtn.setFocusable(true);
                        recBtn.setContentDescription(getString(R.string.accessibility_callrecording_start));

                        stopBtn.setVisibility(View.VISIBLE);
                        stopBtn.setEnabled(false);
                        stopBtn.setFocusable(false);
                        
                        recInfoBar.setVisibility(View.GONE);
                        recInfoMessage.setVisibility(View.GONE);
                    }               
				}
			});
		}
	}
	
	@Override
	public void onRecordingStarted()
	{
        // The update in UI is posted to the UI thread.
        if (isParentActivityAlive())
        {
            getActivity().runOnUiThread(new Runnable()
            {   
                @Override
                public void run()
                {
                    // Each mode gets its own button state, then the info bar is shown with the
                    // recording message in every case. In "always" both buttons are hidden, and in
                    // the pause-resume modes the record button is described as a pause action.
                    String mode = CallRecordingManager.getInstance().getMode();
                    if ("always".equals(mode))
                    {
                        recBtn.setVisibility(View.GONE);
                        stopBtn.setVisibility(View.GONE);
                    }
                    else if ("always-pause-resume".equals(mode))
                    {
                        recBtn.setBackgroundResource(R.drawable.call_button_security_record_started);
                        recBtn.setEnabled(true);
                        recBtn.setFocusable(true);
                        recBtn.setSelected(true);
                        recBtn.setContentDescription(getString(R.string.accessibility_callrecording_pause));

                        stopBtn.setVisibility(View.GONE);
                    }
                    else if ("on-demand".equals(mode))
                    {
                        recBtn.setBackgroundResource(R.drawable.call_button_security_record_started);
                        recBtn.setEnabled(true);
                        recBtn.setFocusable(true);
                        recBtn.setSelected(true);
                        recBtn.setContentDescription(getString(R.string.accessibility_callrecording_recording));

                        stopBtn.setVisibility(View.GONE);
                    }
                    else if ("on-demand-user-start".equals(mode))
                    {
                        recBtn.setBackgroundResource(R.drawable.call_button_security_record_started);
                        recBtn.setEnabled(true);
                        recBtn.setFocusable(true);
                        recBtn.setSelected(true);
                        recBtn.setContentDescription(getString(R.string.accessibility_callrecording_pause));

                        stopBtn.setVisibility(View.VISIBLE);
                        stopBtn.setEnabled(true);
                        stopBtn.setFocusable(true);
                    }

                    recInfoBar.setVisibility(View.VISIBLE);
                    recInfoMessage.setVisibility(View.VISIBLE);
                    recInfoMessage.setText(R.string.call_recording_recording);
                }
            });
        }
	}

	@Override
	public void onRecordingStopped()
	{
		// The update in UI is posted to the UI thread.
		if (isParentActivityAlive())
		{
			getActivity().runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
				    // Returns the record button to its start state and disables stop, because
				    // there is nothing left to stop.
				    recBtn.setBackgroundResource(R.drawable.call_button_security_record_stopped);
					recBtn.setEnabled(true);
					recBtn.setFocusable(true);
					recBtn.setSelected(false);
					recBtn.setContentDescription(getString(R.string.accessibility_callrecording_start));
					
	                stopBtn.setEnabled(false);
	                stopBtn.setFocusable(false);
	                
					recInfoBar.setVisibility(View.GONE);
				}
			});
		}
	}
	
	@Override
	public void onRecordingPaused()
	{
        // The update in UI is posted to the UI thread.
        if (isParentActivityAlive())
        {
            getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // The record button is deselected and described as resume, and stop stays
                    // enabled so a paused recording can still be ended.
                    recBtn.setSelected(false);
                    recBtn.setEnabled(true);
                    recBtn.setFocusable(true);
                    recBtn.setContentDescription(getString(R.string.accessibility_callrecording_resume));
                    
                    stopBtn.setEnabled(true);
                    stopBtn.setFocusable(true);
                    
                    recInfoBar.setVisibility(View.VISIBLE);
                    recInfoMessage.setVisibility(View.VISIBLE);
                    recInfoMessage.setText(R.string.call_recording_paused);
                }
            });
        }
	}
	
	@Override
	public void onRecordingActionFail()
	{
        // The update in UI is posted to the UI thread.
        if (isParentActivityAlive())
        {
            getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // After a failure both buttons stay disabled until a later recording callback
                    // enables them again.
                    recBtn.setEnabled(false);
                    recBtn.setFocusable(false);
                    recBtn.setContentDescription(getString(R.string.accessibility_callrecording_start));

                    stopBtn.setEnabled(false);
                    stopBtn.setFocusable(false);
                    
                    recInfoBar.setVisibility(View.VISIBLE);
                    recInfoMessage.setVisibility(View.VISIBLE);
                    recInfoMessage.setText(R.string.call_recording_unavailable);
                }
            });
        }
    }
	
	@Override
	public void onClick(View v)
	{
		// Clicks are dispatched by comparing the clicked view with the stored widgets.
		if (v == securityOverrideSpinner)
		{
			final ArrayList<String> items = securityManager.getAllowedSecurityClassificationLevels();
			// A null or empty list of allowed levels means no picker opens.
			if (items != null && !items.isEmpty())
			{
				ArrayList<SpinnerListItem> spinnerItems = new ArrayList<>();
				for (String item : items)
				{
					SpinnerListItem spinnerItem = new SpinnerListItem(item);
					// The current level is matched case-insensitively, so an item "Restricted" is
					// checked when the current level is "RESTRICTED".
					if (securityManager.getCurrentSecurityClassificationLevel().equalsIgnoreCase(
							item))
					{
						spinnerItem.setChecked(true);
					}
					spinnerItems.add(spinnerItem);
				}

				ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(getActivity());

				ListView list = new ListView(getActivity());
				list.setDivider(ContextCompat.getDrawable(getActivity(), R.color.CallSeparators));
				list.setDividerHeight(1);
				list.setCacheColorHint(ContextCompat.getColor(getActivity(), R.color.CallContentBackground));
				list.setAdapter(new SpinnerListAdapter(getActivity(), spinnerItems));
				builder.setTitle(R.string.change_my_classification_level)
						.setContentView(list)
						.setNegativeButton(R.string.call_cancel, null);

				// The dialog is stored before the item listener is attached, because that listener
				// closes it through the field.
				securityOverrideSpinnerDialog = builder.build();

				list.setOnItemClickListener(new AdapterView.OnItemClickListener()
				{

					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id)
					{
						dismissSecurityOverrideSpinnerDialog();
						// The list position indexes items directly, since spinnerItems was built
						// from items in the same order, one entry per level; the result comes back
						// through the security callbacks.
						securityManager.modifySecurityClassificationLevel(items.get(position));
					}
				});

				securityOverrideSpinnerDialog.show();
			}
		}
		else if (v == recBtn)
		{
            // Disabling the button blocks repeated taps until a recording callback sets the next
            // state.
            recBtn.setEnabled(false);
            recBtn.setFocusable(false);

            recInfoBar.setVisibility(View.VISIBLE);
            recInfoMessage.setVisibility(View.VISIBLE);
            recInfoMessage.setText(R.string.call_recording_processing);

            // If not recording, recording starts; if recording and paused, it resumes; if
            // recording and not paused, it pauses. So the same button toggles pause and resume.
            if (!CallRecordingManager.getInstance().isRecording())
            {
                CallRecordingManager.getInstance().startRecording();
            }
            else if (CallRecordingManager.getInstance().isPaused())
            {
                CallRecordingManager.getInstance().resumeRecording();
            }
            else
            {
                CallRecordingManager.getInstance().pauseRecording();
            }
		}
		else if (v == stopBtn)
		{
            // Stop disables only the record button; a later callback such as onRecordingStopped
            // then disables the stop button.
            recBtn.setEnabled(false);
            recBtn.setFocusable(false);

            recInfoBar.setVisibility(View.VISIBLE);
            recInfoMessage.setVisibility(View.VISIBLE);
            recInfoMessage.setText(R.string.call_recording_processing);

            CallRecordingManager.getInstance().stopRecording();
		}
	}
	
    private boolean isParentActivityAlive()
    {
        // getActivity is null once the fragment is detached, and a finishing activity should not
        // receive UI updates.
        return getActivity() != null && !getActivity().isFinishing();
    }
}
