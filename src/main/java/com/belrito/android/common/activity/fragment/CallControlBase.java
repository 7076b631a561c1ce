/*
 * Fragment with the in-call controls: a grid whose buttons 0, 1 and 2 are mute, hold and
 * speaker/audio source, plus a swap-camera button, a call clock and a call-quality icon.
 * Subclasses supply the layout through getViewId, which onViewCreated places into
 * control_container. update() applies the call state from the arguments bundle to the grid, so it
 * needs the view to exist first. Clicks go to CallFunctionEventListener as function numbers, while
 * close and swap-camera requests go to OnCallControlEventListener. An auto-hide timer asks the
 * listener to close the controls 4 seconds after the last restart; clicks and keys restart or
 * cancel it.
 */
package com.belrito.android.common.activity.fragment;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrito.android.common.activity.CallFunctionEventListener;
import com.belrito.android.common.activity.view.CallControlGridBase;
import com.belrito.android.common.activity.view.CallControlGridButton;
import com.belrito.android.util.DynamicBranding;
import com.belrito.android.utils.Log;

import java.util.List;

import org.belrito.android.calling.R;

/**
 * A fragment with buttons to control a call.
 */
public abstract class CallControlBase extends BaseFragment implements View.OnClickListener, View.OnKeyListener
{
  private static final String TAG = Log.getTagUI(CallControlBase.class);

  // bundle extras
  public static final String EXTRA_CHAT_MESSAGE_COUNT = "EXTRA_CHAT_MESSAGE_COUNT";
  /**
   * Argument keys: onViewCreated reads the camera and security flags, and update() reads the
   * audio, mute, hold, test-call, early-media and talk-first flags.
   */
  public static final String EXTRA_HAS_MORE_THAN_ONE_CAMERA = "EXTRA_HAS_MORE_THAN_ONE_CAMERA";
  public static final String EXTRA_CAN_ADD_VIDEO = "EXTRA_CAN_ADD_VIDEO";
  public static final String EXTRA_SPEAKER = "isSpeakerOn";
  public static final String EXTRA_IS_BLUETOOTH = "isBluetooth";
  public static final String EXTRA_HAS_BLUETOOTH = "hasBluetooth";
  public static final String EXTRA_MUTE = "isMuted";
  public static final String EXTRA_HOLD = "isOnHold";
  public static final String EXTRA_REMOTE_HOLD = "isRemoteHold";
  public static final String EXTRA_TEST_CALL = "isTestCall";
  public static final String EXTRA_EARLY_MEDIA = "isEarlyMEdia";
  public static final String EXTRA_HAS_CALL_SECURITY = "EXTRA_HAS_CALL_SECURITY";
  public static final String EXTRA_TALK_FIRST = "hasTransferTalkFirst";

  /**
   * Set by setShowSwapCamera as the AND of the requested value and hasMoreThanOneCamera;
   * subclasses read it in updateSwapCameraVisibility.
   */
  protected boolean isSwapCameraShown;
  protected boolean hasMoreThanOneCamera;

  private RelativeLayout control_container;

  protected RelativeLayout btn_swap_camera;
  protected CallControlGridBase callControlGrid;
  private TextView callClock;
  private ImageView call_quality;

  /**
   * -1 means no quality known yet; onCallQualityChanged hides the icon for any value other than 0,
   * 1 or 2.
   */
  private int lastCallQuality = -1;
  /**
   * Audio button state last passed to updateAudioSourceUI; update() reuses the toggle and enabled
   * values but picks its own icon from the bundle.
   */
  private boolean isSpeakerToggle = true;
  private boolean isSpeakerEnabled = true;
  private int speakerIcon = R.drawable.call_btn_speaker;

  private View securitySpacer;
  private boolean hasCallSecurity;

  /**
   * Event codes passed to onCallControlEvent: CLOSE comes from the hide timer and from
   * Back/Escape, SWAP_CAMERA from the swap button.
   */
  public static final int ACTIVITY_REQUESTCODE_CLOSE = 0;
  public static final int ACTIVITY_REQUESTCODE_SWAP_CAMERA = 1;

  /**
   * Stays false until setHasHideTimer(true); while it is false, startHideTimer only cancels and
   * never schedules.
   */
  private boolean hasHideTimer;

  /**
   * Cached so that a time set before the view exists, or before it is recreated, is shown once
   * onViewCreated runs.
   */
  private String lastKnownTime;

  protected OnCallControlEventListener mCallControlEventListener;
  private CallFunctionEventListener mCallFunctionEventListener;

  public abstract void enableVoiceOnly(boolean resume);

  public abstract void enableVideo(boolean video);

  public abstract void updateMessageCount(int messageCount);

  protected abstract void enableTransferTalkFirst(boolean resume);

  protected abstract void setTransferTalkFirst(boolean resume);

  protected abstract int getViewId();

  protected abstract void updateSwapCameraVisibility();

  public abstract void rebuildGrid();

  public interface OnCallControlEventListener
  {
    void onCallControlEvent(int event);

    void onCallControlSwapEvent(View view);
  }

  /**
   * Bound to the creating thread's looper; it posts hideRunnable.
   */
  private Handler hideHandler = new Handler();

  private Runnable hideRunnable = new Runnable()
  {

    @Override
    public void run()
    {
      if (mCallControlEventListener != null) {
        mCallControlEventListener.onCallControlEvent(ACTIVITY_REQUESTCODE_CLOSE);
      }
    }

  };

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    return inflater.inflate(R.layout.call_control_fragment, container, false);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState)
  {
    super.onViewCreated(view, savedInstanceState);

    LayoutInflater inflater = getActivity().getLayoutInflater();
    // Inflated without a parent, then added as the only child of control_container after the
    // container is cleared.
    View controlView = inflater.inflate(getViewId(), null, false);

    control_container = (RelativeLayout) view.findViewById(R.id.control_container);
    control_container.removeAllViews();
    control_container.addView(controlView);

    // Looked up after controlView is added, so the grid may come from the subclass layout.
    callControlGrid = (CallControlGridBase) view.findViewById(R.id.callControlGrid);
    callControlGrid.setOnClickListener(this);

    btn_swap_camera = (RelativeLayout) view.findViewById(R.id.btn_swap_camera);
    btn_swap_camera.setBackground(DynamicBranding.getPressableBackground(getContext()));
    btn_swap_camera.setOnClickListener(this);

    // Without arguments the fragment assumes a single camera and no call security, which hides the
    // spacer.
    Bundle bundle = getArguments();
    if (bundle != null) {
      hasMoreThanOneCamera = getArguments().getBoolean(EXTRA_HAS_MORE_THAN_ONE_CAMERA);
      hasCallSecurity = getArguments().getBoolean(EXTRA_HAS_CALL_SECURITY);
    } else {
      hasMoreThanOneCamera = false;
      hasCallSecurity = false;
    }

    securitySpacer = view.findViewById(R.id.securitySpacer);
    updateSecuritySpacerVisibility();

    // Schedules a hide only if setHasHideTimer(true) was called earlier.
    startHideTimer();
    view.setOnKeyListener(this);

    callClock = (TextView) view.findViewById(R.id.call_clock);
    callClock.setText(lastKnownTime);

    call_quality = (ImageView) view.findViewById(R.id.call_quality);
    // Applies the quality cached before the view existed.
    onCallQualityChanged(lastCallQuality);
  }

  /**
   * Needs onViewCreated to have run, because callControlGrid is used directly. The speaker button
   * is selected only when no Bluetooth is present and the speaker is on. Icon trace: with
   * Bluetooth present and active it shows Bluetooth; with Bluetooth present but inactive it shows
   * speaker if the speaker is on, otherwise handset; without Bluetooth it always shows speaker.
   */
  public void update()
  {
    Bundle bundle = getArguments();
    if (bundle != null) {
      boolean isSpeakerOn = bundle.getBoolean(EXTRA_SPEAKER);

      boolean hasBluetooth = bundle.getBoolean(EXTRA_HAS_BLUETOOTH);
      toggleSpeaker(!hasBluetooth && isSpeakerOn);

      boolean isBluetooth = bundle.getBoolean(EXTRA_IS_BLUETOOTH);
      if (hasBluetooth) {
        if (isBluetooth) {
          speakerIcon = R.drawable.call_btn_bluetooth;
        } else {
          if (isSpeakerOn) {
            speakerIcon = R.drawable.call_btn_speaker;
          } else {
            speakerIcon = R.drawable.call_btn_handset;
          }
        }
      } else {
        speakerIcon = R.drawable.call_btn_speaker;
      }

      callControlGrid.setButtonEnabled(2, isSpeakerEnabled);
      // -1 for task and description, as passed here.
      callControlGrid.updateButton(2, speakerIcon, -1, -1, isSpeakerToggle);

      boolean isTestCall = bundle.getBoolean(EXTRA_TEST_CALL);
      boolean isEarlyMEdia = bundle.getBoolean(EXTRA_EARLY_MEDIA);
      // During early media, mute, hold, swap camera and talk-first are all cleared and disabled,
      // while the speaker keeps its earlier state.
      if (isEarlyMEdia) {
        // no further control but speaker / mic in special case
        toggleMute(false);
        toggleHold(false);
        setTransferTalkFirst(false);
        enableHold(false);
        enableMute(false);
        enableSwapCamera(false);
        enableTransferTalkFirst(false);
      } else {
        boolean isMuted = bundle.getBoolean(EXTRA_MUTE);
        toggleMute(isMuted);

        boolean hasTransferTalkFirst = bundle.getBoolean(EXTRA_TALK_FIRST);
        setTransferTalkFirst(hasTransferTalkFirst);

        boolean isOnHold = bundle.getBoolean(EXTRA_HOLD);
        toggleHold(isOnHold);

        // Local hold disables mute, speaker and swap camera until the call is resumed.
        enableMute(!isOnHold);
        enableSpeaker(!isOnHold);

        enableSwapCamera(!isOnHold);

        // Trace: not a test call, not on hold, remote hold true gives hold disabled, talk-first
        // disabled, mute enabled. A test call disables hold and leaves the talk-first enabled
        // state as it was.
        if (isTestCall) {
          enableHold(false);
        } else {
          boolean isRemoteHold = bundle.getBoolean(EXTRA_REMOTE_HOLD);
          enableHold(!isRemoteHold);

          enableTransferTalkFirst(!isOnHold && !isRemoteHold);
        }
      }

      // Key listeners are set again after the enabled states change.
      callControlGrid.setKeyListenerForEachVisibleButton(this);
    }
  }

  /**
   * The values are stored before they are applied, so a later update() keeps the toggle and
   * enabled state; its icon replaces this one.
   */
  public void updateAudioSourceUI(int iconToViewId, boolean isButtonToggled, boolean isButtonEnabled, int task,
      int description)
  {
    speakerIcon = iconToViewId;
    isSpeakerToggle = isButtonToggled;
    isSpeakerEnabled = isButtonEnabled;

    callControlGrid.setButtonEnabled(2, isButtonEnabled);
    callControlGrid.updateButton(2, iconToViewId, task, description, isButtonToggled);
  }

  protected void updateCallClock()
  {
    if (callClock != null) {
      callClock.setText(lastKnownTime);
    }
  }

  @Override
  public void updateToolbar()
  {
  }

  @Override
  protected View getFocusPool()
  {
    return null;
  }

  @Override
  public void onDetach()
  {
    stopHideTimer();
    super.onDetach();
  }

  @Override
  public void onClick(View view)
  {
    if (view == btn_swap_camera) {
      startHideTimer();

      if (mCallControlEventListener != null) {
        mCallControlEventListener.onCallControlEvent(ACTIVITY_REQUESTCODE_SWAP_CAMERA);
      }

      return;
    }

    if (view instanceof CallControlGridButton) {
      int function = ((CallControlGridButton) view).getFunction();

      // Function 2 stops the timer so the controls stay up while the audio choice is made; 0 and 1
      // restart the 4-second countdown. Every function number is forwarded below.
      switch (function) {
      case 2:
      case 13:
        stopHideTimer();
        break;

      case 0:
      case 1:
        // Reset the call control screen timeout to 4 seconds when the
        // mute/hold
        // button is pressed.
        startHideTimer();
        break;

      default:
        break;
      }

      if (mCallFunctionEventListener != null) {
        mCallFunctionEventListener.onCallFunctionEvent(function);
      }
    } else {
      // Views outside the grid are handled only when their tag is an Integer; any other tag is
      // ignored.
      Object function = view.getTag();

      if (function != null && function instanceof Integer) {
        int key = (Integer) function;
        if (key == 14) {
          // End call: keep the controls shown.
          stopHideTimer();
        }

        if (mCallFunctionEventListener != null) {
          mCallFunctionEventListener.onCallFunctionEvent(key);
        }
      }
    }
  }

  @Override
  public boolean onKey(View v, int keyCode, KeyEvent event)
  {
    boolean handled = false;
    // Any key event cancels the hide timer, and nothing here restarts it.
    stopHideTimer();

    // Handled only on key release, and only for Back or Escape, so other keys keep their normal
    // handling.
    if (event.getAction() == KeyEvent.ACTION_UP) {
      if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ESCAPE) {
        handled = true;
        if (mCallControlEventListener != null) {
          mCallControlEventListener.onCallControlEvent(ACTIVITY_REQUESTCODE_CLOSE);
        }
      }
    }

    return handled;
  }

  public void onCallQualityChanged(int quality)
  {
    lastCallQuality = quality;
    // Before the view exists only the value is kept; onViewCreated applies it.
    if (call_quality == null) {
      return;
    }

    int drawable = -1;
    int visibility = View.VISIBLE;
    // 0, 1 and 2 map to the low, medium and high icons. Any other value, e.g. -1, hides the icon
    // and leaves only the base description.
    String contentDescription = getString(R.string.accessibility_callquality);
    switch (quality) {
    case 0:
      drawable = R.drawable.call_quality_1;
      contentDescription += " " + getString(R.string.accessibility_callquality_low);
      break;
    case 1:
      drawable = R.drawable.call_quality_2;
      contentDescription += " " + getString(R.string.accessibility_callquality_med);
      break;
    case 2:
      drawable = R.drawable.call_quality_3;
      contentDescription += " " + getString(R.string.accessibility_callquality_hi);
      break;
    default:
      visibility = View.GONE;
      break;
    }

    updateCallQuality(drawable, visibility, contentDescription);
  }

  public void setCallClockTime(String value)
  {
    lastKnownTime = value;

    updateCallClock();
  }

  public void setHasHideTimer(boolean value)
  {
    hasHideTimer = value;
    // Also runs when the value is false, which still cancels any pending hide.
    startHideTimer();
  }

  public void setShowSwapCamera(boolean value)
  {
    // Example: a request of true on a device with one camera stores false. hasMoreThanOneCamera is
    // set in onViewCreated, so a call before that sees false.
    isSwapCameraShown = value && hasMoreThanOneCamera;
    updateSwapCameraVisibility();
  }

  public void setCallControlEventListener(OnCallControlEventListener listener)
  {
    mCallControlEventListener = listener;
  }

  public void setCallFunctionEventListener(CallFunctionEventListener listener)
  {
    mCallFunctionEventListener = listener;
  }

  /**
   * The parameter sets the selected state of grid button 1.
   */
  public void toggleHold(boolean resume)
  {
    callControlGrid.setButtonSelected(1, resume);
  }

  public void enableHold(boolean resume)
  {
    callControlGrid.setButtonEnabled(1, resume);
  }

  public void toggleMute(boolean resume)
  {
    callControlGrid.setButtonSelected(0, resume);
  }

  public void enableMute(boolean resume)
  {
    callControlGrid.setButtonEnabled(0, resume);
  }

  public void toggleSpeaker(boolean resume)
  {
    callControlGrid.setButtonSelected(2, resume);
  }

  public void enableSpeaker(boolean resume)
  {
    callControlGrid.setButtonEnabled(2, resume);
  }

  public void enableSwapCamera(boolean resume)
  {
    // Goes through setButtonEnabled, which also sets the listeners on the button and its children
    // again.
    setButtonEnabled(btn_swap_camera, resume);
  }

  private void updateCallQuality(int drawable, int visibility, String contentDescription)
  {
    // -1, the hidden case, keeps whatever image was set before.
    if (drawable != -1) {
      call_quality.setImageResource(drawable);
    }

    call_quality.setVisibility(visibility);
    call_quality.setContentDescription(contentDescription);
  }

  public void enableCompleteTransfer(boolean resume)
  {
    enableTransferTalkFirst(resume);
  }

  /**
   * Always cancels first, so at most one hide is pending. It reschedules only when there is an
   * activity, hasHideTimer is true and no spoken-feedback accessibility service is enabled.
   */
  private void startHideTimer()
  {
    stopHideTimer();

    Activity activity = getActivity();
    if (activity != null) {
      AccessibilityManager am = (AccessibilityManager) getActivity().getSystemService(Context.ACCESSIBILITY_SERVICE);
      List<AccessibilityServiceInfo> list = am.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_SPOKEN);
      if (hasHideTimer && list.isEmpty()) { // DO NOT hide when accessibility is
                                            // ON
        hideHandler.postDelayed(hideRunnable, 4000);
      }
    }
  }

  private void stopHideTimer()
  {
    hideHandler.removeCallbacks(hideRunnable);
  }

  private void updateSecuritySpacerVisibility()
  {
    securitySpacer.setVisibility(hasCallSecurity ? View.VISIBLE : View.GONE);
  }

  /**
   * Sets this fragment as the click and key listener on every call; for a ViewGroup it also gives
   * each direct child the same enabled and focusable state.
   */
  private void setButtonEnabled(View v, boolean enabled)
  {
    if (v != null) {
      v.setEnabled(enabled);
      v.setFocusable(enabled);
      v.setOnClickListener(this);
      v.setOnKeyListener(this);

      if (v instanceof ViewGroup) {
        ViewGroup parent = ((ViewGroup) v);
        for (int i = 0; i < parent.getChildCount(); i++) {
          View child = parent.getChildAt(i);
          // Only children whose state differs are changed.
          if (enabled != child.isEnabled()) {
            child.setEnabled(enabled);
          }

          if (enabled != child.isFocusable()) {
            child.setFocusable(enabled);
          }

          child.setOnKeyListener(this);
        }
      }
    }
  }
}
