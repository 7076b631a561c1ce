package com.belrito.android.common.module;

import android.text.TextUtils;

import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.configuration.UCConfiguration;
import com.belrito.android.utils.Log;

/**
 * Class Call Recording Manager.
 */
@SuppressWarnings({"checkstyle:abbreviationaswordinname", "checkstyle:magicnumber", "checkstyle:finalparameters"})
public class CallRecordingManager {
    // Tag used for every log line from this manager, derived from the class so it stays stable
    // across renames.
    private static final String TAG = Log.getTagClient(CallRecordingManager.class);

    public static final String MODE_NEVER = "never";
    public static final String MODE_ALWAYS = "always";
    public static final String MODE_ALWAYS_WITH_PAUSE_RESUME = "always-pause-resume";
    public static final String MODE_ON_DEMAND = "on-demand";
    public static final String MODE_ON_DEMAND_WITH_UI = "on-demand-user-start";

    public static final int ACTION_NONE = 0;
    public static final int ACTION_START = 1;
    public static final int ACTION_STOP = 2;
    public static final int ACTION_PAUSE = 3;

    // Lazily created in getInstance without synchronization, so the single-instance rule holds
    // only if every caller runs on one thread.
    private static CallRecordingManager instance;

    // Starts at never, so isCallRecordingEnabled is false until setMode or
    // onCallRecordingModeChanged picks another mode.
    private String mode = MODE_NEVER;

    // Holds the action the GUI last asked for; checkResponse compares it with what the core
    // reports and clears it back to none.
    private int requestedAction = ACTION_NONE;

    private CallRecordingEventListener listener = null;

    private boolean isRecording = false;
    private boolean isPaused = false;
    // Once set, checkResponse rejects every later callback until init clears it, so one mismatch
    // silences recording events.
    private boolean recordingFailed = false;

    /**
     * Create instance of class CallRecordingManager.
     */
    private CallRecordingManager() {
        Log.started(TAG, "CallRecordingManager()#");
    }

    /**
     * Provide singleton reference.
     *
     * @return CallRecordingManager instance
     */
    public static CallRecordingManager getInstance() {
        // Not thread-safe: two threads seeing null at once would each build an instance.
        if (null == instance) {
            instance = new CallRecordingManager();
        }

        return instance;
    }

    /**
     * Reset the call recording state.
     */
    public void init() {
        // Clears the failure flag too, so after init the next core callback is processed again.
        requestedAction = ACTION_NONE;
        isRecording = false;
        isPaused = false;
        recordingFailed = false;
    }

    /**
     * Set mode for call recording.
     *
     * @param mode never, always, always-pause-resume, on-demand or on-demand-user-start
     */
    public void setMode(String mode) {
        // Matching ignores case; an unknown non-empty string leaves the current mode unchanged
        // instead of falling back to never.
        if (TextUtils.isEmpty(mode) || mode.equalsIgnoreCase(MODE_NEVER)) {
            this.mode = MODE_NEVER;
        } else if (mode.equalsIgnoreCase(MODE_ALWAYS)) {
            this.mode = MODE_ALWAYS;
        } else if (mode.equalsIgnoreCase(MODE_ALWAYS_WITH_PAUSE_RESUME)) {
            this.mode = MODE_ALWAYS_WITH_PAUSE_RESUME;
        } else if (mode.equalsIgnoreCase(MODE_ON_DEMAND)) {
            this.mode = MODE_ON_DEMAND;
        } else if (mode.equalsIgnoreCase(MODE_ON_DEMAND_WITH_UI)) {
            this.mode = MODE_ON_DEMAND_WITH_UI;
        }
    }

    /**
     * Get the recording mode.
     *
     * @return string the mode used
     */
    public String getMode() {
        return mode;
    }

    /**
     * Set CallRecording Event Listener.
     *
     * @param listener listener
     */
    public void setCallRecordingEventListener(CallRecordingEventListener listener) {
        this.listener = listener;
    }

    /**
     * Checks if call recording is enabled by serviceprovider and mode <> never.
     *
     * @return true if call recording is enabled
     */
    public boolean isCallRecordingEnabled() {
        boolean retval = false;

        CallController controller = CallController.getInstance();
        UCConfiguration config = controller.getUCConfiguration();
        // Both the provider setting and the local mode must allow it; a missing configuration
        // counts as disabled.
        if (null != config && config.isCallRecordingEnabled()) {
            retval = !MODE_NEVER.equals(mode);
        }

        return retval;
    }

    private void setRequestedAction(int action) {
        this.requestedAction = action;
    }

    // Returns whether a core callback should update state. Before any check it consumes the
    // pending request, so each request answers one callback only.
    private boolean checkResponse(int action) {
        boolean doProcess = true;
        if (!recordingFailed) {
            int lastRequested = requestedAction;
            requestedAction = ACTION_NONE;
            // Unrequested callbacks pass through, except a stop while in an always mode, which can
            // only mean recording broke.
            if (lastRequested == ACTION_NONE) {
                // unrequested
                if ((MODE_ALWAYS_WITH_PAUSE_RESUME.equals(mode) || MODE_ALWAYS.equals(mode))
                        && action == ACTION_STOP) {
                    // a stop brought you here while you should always be recording, assume failure
                    // after notify the GUI, stop processing
                    if (null != this.listener) {
                        // init must come before setting the flag, since init would otherwise clear
                        // recordingFailed straight away.
                        this.init(); // reset internal state
                        this.recordingFailed = true;
                        this.listener.onRecordingActionFail();
                    }
                    // Processing stops even with no listener; then state is not reset and the
                    // failure flag stays unset.
                    doProcess = false;
                }
            } else if (lastRequested != action) {
                // notify the GUI, stop processing
                if (null != this.listener) {
                    this.init(); // reset internal state
                    this.recordingFailed = true;
                    this.listener.onRecordingActionFail();
                }
                doProcess = false;
            }
        } else {
            doProcess = false;
        }
        return doProcess;
    }

    // call from GUI. if no response, 'recording failure' must be concluded
    /**
     * Start Recording specified call.
     */
    public void startRecording() {
        Log.d(TAG, "[callRecording] startRecording");
        setRequestedAction(ACTION_START);
        // explicit start
        CallController.getInstance().startCallRecording();
    }

    // implicit start, means no request was made
    /**
     * callback.
     */
    public void onRecordingStarted() {
        Log.d(TAG, "[callRecording] onRecordingStarted by requested action: " + requestedAction);
        // In always modes an unrequested start is the core beginning recording on its own and is
        // accepted without checkResponse.
        boolean doProcess =
                requestedAction == ACTION_NONE && (MODE_ALWAYS.equals(mode) || MODE_ALWAYS_WITH_PAUSE_RESUME.equals(mode))
                        && !this.recordingFailed;
        // an action requested by GUI has a confirmation by recording core
        // a recording core initiated action must always be processed
        doProcess = doProcess || checkResponse(ACTION_START);
        if (doProcess) {
            isRecording = true;
            isPaused = false;
            if (null != this.listener) {
                this.listener.onRecordingStarted();
            }
        }
    }

    // call from GUI. if no response, 'recording failure' must be concluded
    /**
     * Stop Recording specified call.
     */
    public void stopRecording() {
        Log.d(TAG, "[callRecording] stopRecording");
        setRequestedAction(ACTION_STOP);
        // explicit stop
        CallController.getInstance().stopCallRecording();
    }

    // implicit stop, means no request was made
    /**
     * Callback on Recording stopped.
     */
    public void onRecordingStopped() {
        Log.d(TAG, "[callRecording] onRecordingStopped by requested action: " + requestedAction);

        // In on-demand modes an unrequested stop resets to the initial state and reports recording
        // as available again, not as stopped.
        boolean doProcess = requestedAction == ACTION_NONE && (MODE_ON_DEMAND.equals(mode) || MODE_ON_DEMAND_WITH_UI.equals(mode)) && !this.recordingFailed;
        if (doProcess) {
            this.init(); // back to start. Recording may be restarted
            if (null != this.listener) {
                this.listener.onRecordingEnabled();
            }
        } else {
            doProcess = checkResponse(ACTION_STOP);
            if (doProcess) {
                isRecording = false;
                isPaused = false;
                if (null != this.listener) {
                    this.listener.onRecordingStopped();
                }
            }
        }
    }

    /**
     * Pause Recording specified call.
     */
    public void pauseRecording() {
        Log.d(TAG, "[callRecording] pauseRecording");
        setRequestedAction(ACTION_PAUSE);
        // explicit pause
        CallController.getInstance().pauseCallRecording();
    }

    /**
     * callback when Call Recording paused.
     */
    public void onRecordingPaused() {
        Log.d(TAG, "[callRecording] onRecordingPaused by requested action: " + requestedAction);
        // A pause is only accepted as the answer to a pause request; an unrequested pause passes
        // too because checkResponse lets unrequested non-stop actions through.
        boolean doProcess = this.checkResponse(ACTION_PAUSE);
        if (doProcess) {
            // A paused recording still counts as recording; isPaused tells the two apart.
            isRecording = true;
            isPaused = true;
            if (null != this.listener) {
                this.listener.onRecordingPaused();
            }
        }
    }

    // resume the recording. called from GUI after pauseRecording
    /**
     * Resume Recording specified call.
     */
    public void resumeRecording() {
        Log.d(TAG, "[callRecording] resumeRecording");
        // Resume is tracked as a start, so the core must confirm it with onRecordingStarted.
        setRequestedAction(ACTION_START);
        // explicit resume
        CallController.getInstance().resumeCallRecording();
    }

    /**
     * Get record is running or not.
     *
     * @return boolean
     */
    public boolean isRecording() {
        return this.isRecording;
    }

    /**
     * Is call paused.
     *
     * @return boolean
     */
    public boolean isPaused() {
        return this.isPaused;
    }

    /**
     * Update mode.
     *
     * @param ordinal index of the recording mode.
     */
    public void onCallRecordingModeChanged(int ordinal) {
        // Ordinals 0 to 4 follow the order of the mode constants; any other value leaves the mode
        // unchanged.
        switch (ordinal) {
            case 0:
                mode = MODE_NEVER;
                break;
            case 1:
                mode = MODE_ALWAYS;
                break;
            case 2:
                mode = MODE_ALWAYS_WITH_PAUSE_RESUME;
                break;
            case 3:
                mode = MODE_ON_DEMAND;
                break;
            case 4:
                mode = MODE_ON_DEMAND_WITH_UI;
                break;
            default:
                // do nothing
        }
    }
}
