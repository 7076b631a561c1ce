/*
 * Follows the user's XSI calls while the call logic runs. Each poll replaces the call list, picks
 * the current and background call, runs the call clock, and then tells the screen, the
 * notification and the call intent helper what changed. User actions become XsiRequests; each is
 * followed by a fresh read of the calls. Fields read by UI threads and written by the worker are
 * guarded by the manager's own monitor, and listeners and notifications are called only after the
 * lock is released. initXsiCallLogic starts polling and clearXsiCallLogic stops it and forgets all
 * state, after which any result still in flight is discarded.
 */
package com.belrito.android.common.calls.xsi;

import android.app.Activity;
import android.content.Context;

import com.belrito.android.common.calls.CallIntentHelper;
import com.belrito.android.common.calls.CallTimerListener;
import com.belrito.android.common.calls.CallTimerTask;
import com.belrito.android.common.calls.PhoneCallStateHandler;
import com.belrito.android.common.calls.TelephonyStateListener;
import com.belrito.android.common.calls.TriggerXsiCallControlUiListener;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.calls.controller.CommunicationEventsListener;
import com.belrito.android.common.configuration.UCConfiguration;
import com.belrito.android.common.notification.CallNotificationManager;
import com.belrito.android.util.CommonFunction;
import com.belrito.android.utils.Log;
import com.belrito.android.xsilibrary.XsiListener;
import com.belrito.android.xsilibrary.XsiRequestManager;
import com.belrito.android.xsilibrary.core.CallInfoData;
import com.belrito.android.xsilibrary.core.CallsCallData;
import com.belrito.android.xsilibrary.core.CallsCallDetailsData;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.belrito.android.xsilibrary.http.HttpRetriever;
import com.belrito.android.xsilibrary.http.URLGenerator;
import com.belrito.xsicore.XsiSettings;
import com.welmelin.android.common.util.XsiErrorToastUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * XSI call control: the user's calls on all of the user's devices, as the XSI server lists them,
 * and the requests that place, answer, hold, swap, merge, transfer and end them. The calls are
 * read again every channel heartbeat, after each request and when the phone's own call state
 * changes; the call control screen hears of the changes through XsiCallEventsListener. Polling and
 * requests run one at a time on the manager's own thread.
 */
public class XsiCallManager {

    private static final String TAG = Log.getTagClient(XsiCallManager.class);
    private static final String SUB_TAG = "[xsi-call-control] ";

    /** Poll interval when the configuration gives no usable heartbeat, in ms */
    private static final int DEFAULT_HEARTBEAT = 10000;

    private final Context ctx;
    private final PhoneCallStateHandler phoneCallStateHandler;

    private CommunicationEventsListener communicationEventsListener;
    private TriggerXsiCallControlUiListener triggerUIListener;
    /**
     * The listener fields are written without the lock; readers copy one into a local before
     * testing it and calling it.
     */
    private XsiCallEventsListener uiListener;

    /** Null while the call logic is not running. */
    private ScheduledExecutorService worker;
    /**
     * The repeating poll, kept so that a new schedule or a stop can cancel it; it is only touched
     * under the monitor.
     */
    private ScheduledFuture<?> pollTask;
    /**
     * Starts true. internetUnavailable stops polling until internetAvailable schedules it again.
     */
    private boolean isInternetAvailable = true;
    /** The screen is to be shown for the calls found by the next poll. */
    private boolean isTriggerPending;

    /**
     * Replaced by each successful poll with the list just fetched, in the server's order, which
     * arrangeCalls uses when it falls back to the first call.
     */
    private ArrayList<XsiCall> calls = new ArrayList<XsiCall>();
    private XsiCall currentCall;
    /**
     * Both are derived from calls by arrangeCalls; currentCall may be a made-up conference entry
     * rather than a fetched call.
     */
    private XsiCall backgroundCall;
    /** Calls this manager joined into a conference */
    private final HashSet<String> conferenceCallIds = new HashSet<String>();
    /** Calls this manager placed */
    private final HashSet<String> placedCallIds = new HashSet<String>();
    /** When each call was first seen past alerting, in ms */
    private final HashMap<String, Long> callStartTimes = new HashMap<String, Long>();
    /** The incoming call offered in the waiting call dialog */
    private String waitingCallId;

    private Timer callTimer;
    private CallTimerTask callTimerTask;
    /**
     * timedCallId records which call the running clock counts for, so a change of current call
     * resets the count instead of starting a second timer.
     */
    private String timedCallId;

    private HttpRetriever httpRetriever;
    /**
     * Made on the first request and dropped by clearXsiCallLogic, so a new session builds them
     * again from the credentials and domain current then.
     */
    private URLGenerator urlGenerator;

    /**
     * Registered with the phone call state handler only while the call logic runs.
     */
    private final TelephonyStateListener phoneStateListener = new TelephonyStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            // A mobile call may be one of the user's XSI calls, so its change shows there at once.
            refreshCalls();
        }
    };

    private final CallTimerListener callClockListener = new CallTimerListener() {
        @Override
        public void onTimeChanged(String timeStr) {
            XsiCallEventsListener listener = uiListener;
            if (listener != null) {
                listener.onTimeChanged(timeStr);
            }
        }
    };

    /**
     * A refused request means the session's credentials are no longer valid; the calls are then
     * not read any more.
     */
    private final XsiListener xsiListener = new XsiListener() {
        @Override
        public void onAuthenticationFailed() {
            Log.e(TAG, SUB_TAG + "authentication failed");
            // Only the repeating poll is cancelled. The worker stays, so requests and the reads
            // that follow them still go out.
            synchronized (XsiCallManager.this) {
                cancelPolling();
            }
        }
    };

    /**
     * A request of the call control, sent on the manager's thread.
     */
    private interface XsiRequest {
        /**
         * An exception lets the caller log the failure and, where an activity is given, show it;
         * the calls are read again either way.
         */
        void send() throws XsiException;
    }

    public XsiCallManager(Context ctx, PhoneCallStateHandler phoneCallStateHandler) {
        this.ctx = ctx;
        this.phoneCallStateHandler = phoneCallStateHandler;
    }

    /**
     * The XSI connection settings of the signed-in user, as the XSI request manager has them.
     */
    public static XsiSettings createXsiSettings() {
        CallController controller = CallController.getInstance();
        // Every value is read from the CallController singleton when this runs, so the settings
        // reflect the account signed in at that moment and do not follow later changes.
        XsiSettings settings = new XsiSettings();
        settings.setXsiRoot(controller.getCurrentDomain());
        settings.setActionsPath(controller.getCurrentActionsPath());
        settings.setUserName(controller.getCurrentUsername());
        settings.setPassword(controller.getCurrentPassword());
        settings.setUserAgent(CommonFunction.generateUserAgent(controller.getContext()));
        settings.setUsingToken(controller.isUsingTokenForXsiAuthentication());
        settings.setIgnoreSslErrors(controller.areAllHTTPCertificatesAllowed());
        return settings;
    }

    /**
     * Starts following the user's calls, when the configuration enables the call control window;
     * when it runs already, the calls are read again at once. The screen is shown for the calls
     * found.
     */
    public void initXsiCallLogic() {
        synchronized (this) {
            UCConfiguration config = CallController.getInstance().getUCConfiguration();
            // Without the window enabled or a request manager nothing starts and worker stays
            // null. Requests then go out on their own threads, and reads of the calls do nothing.
            if (!config.isExtendedCallControlWindowEnabled() || !CallController.getInstance().hasXSIRequestManager()) {
                return;
            }
            // Only the first call creates the worker and registers the phone listener. A later
            // call just schedules again, which reads the calls at once because the first delay is
            // 0.
            if (worker == null) {
                Log.d(TAG, SUB_TAG + "initXsiCallLogic()");
                worker = Executors.newSingleThreadScheduledExecutor();
                phoneCallStateHandler.addListener(phoneStateListener);
            }
            // Set before polling, so the first poll that finds calls can raise the trigger
            // listener.
            isTriggerPending = true;
            schedulePolling();
        }
    }

    /**
     * Stops following the calls and forgets them.
     */
    public void clearXsiCallLogic() {
        ScheduledExecutorService oldWorker;
        boolean hadCalls;
        synchronized (this) {
            Log.d(TAG, SUB_TAG + "clearXsiCallLogic()");
            oldWorker = worker;
            cancelPolling();
            // worker is cleared under the lock, so a poll or request already running sees the
            // logic stopped at its next check and discards its result.
            worker = null;
            phoneCallStateHandler.removeListener(phoneStateListener);
            hadCalls = !calls.isEmpty();
            calls = new ArrayList<XsiCall>();
            currentCall = null;
            backgroundCall = null;
            conferenceCallIds.clear();
            placedCallIds.clear();
            callStartTimes.clear();
            waitingCallId = null;
            stopCallTimer();
            if (httpRetriever != null) {
                httpRetriever.release();
                httpRetriever = null;
                urlGenerator = null;
            }
        }
        if (oldWorker != null) {
            // Shut down outside the lock. shutdownNow does not wait: it interrupts the running
            // task and drops the tasks still queued.
            oldWorker.shutdownNow();
        }
        // Cancelled only when calls were known, since the notification is shown only once calls
        // appear.
        if (hadCalls) {
            cancelNotification();
        }
    }

    public synchronized boolean hasCall() {
        return !calls.isEmpty();
    }

    public synchronized boolean hasBackgroundCall() {
        return backgroundCall != null;
    }

    public synchronized boolean hasConference() {
        // True only when the current call is the conference entry that arrangeCalls builds.
        return currentCall != null && currentCall.isConference();
    }

    /**
     * Calls can be held, swapped and placed through XSI.
     */
    public boolean isCallControlEnabled() {
        // Read from the configuration on each call; this is a separate setting from the window
        // checked in initXsiCallLogic.
        return CallController.getInstance().getUCConfiguration().isExtendedCallControlEnabled();
    }

    public synchronized XsiCall getCurrentCall() {
        return currentCall;
    }

    public synchronized XsiCall getBackgroundCall() {
        return backgroundCall;
    }

    public void setCommunicationEventsListener(CommunicationEventsListener communicationEventsListener) {
        this.communicationEventsListener = communicationEventsListener;
    }

    public void removeCommunicationEventsListener(CommunicationEventsListener communicationEventsListener) {
        // Only the listener currently set is cleared, so removing an older listener cannot drop a
        // newer one.
        if (this.communicationEventsListener == communicationEventsListener) {
            this.communicationEventsListener = null;
        }
    }

    public void setTriggerUIListener(TriggerXsiCallControlUiListener triggerUIListener) {
        this.triggerUIListener = triggerUIListener;
    }

    public void removeTriggerUIListener() {
        this.triggerUIListener = null;
    }

    public void setUIListener(XsiCallEventsListener uiListener) {
        this.uiListener = uiListener;
    }

    public void removeUIListener() {
        this.uiListener = null;
    }

    /**
     * Places a call to the number; the server rings the user's own device first.
     */
    public void startNewCall(Activity activity, final String number) {
        Log.d(TAG, SUB_TAG + "startNewCall()");
        send(activity, new XsiRequest() {
            @Override
            public void send() throws XsiException {
                // The id of the call the server created is remembered, so that when it shows up
                // alerting the waiting call check does not take it for an incoming call.
                CallInfoData callInfo = CallController.getInstance().getXsiRequestManager().startNewCallbackServiceRequest(number);
                if (callInfo != null && callInfo.getCallId() != null) {
                    synchronized (XsiCallManager.this) {
                        placedCallIds.add(callInfo.getCallId());
                    }
                }
            }
        });
    }

    /**
     * Transfers the current call to the number, without talking to it first.
     */
    public void startDirectTransfer(Activity activity, final String number) {
        // The current call is taken when the user asks, not when the request runs on the worker.
        final XsiCall call = getCurrentCall();
        if (call != null) {
            send(activity, new XsiRequest() {
                @Override
                public void send() throws XsiException {
                    // For a conference the id sent is that of its entry, one member's id. The
                    // number is URL-encoded: "+4912" becomes "%2B4912".
                    put("/" + call.getCallId() + "/BlindTransfer?address=" + encode(number));
                }
            });
        }
    }

    /**
     * Transfers the current call to the background call: its two remote parties talk on.
     */
    public void startTransferToBackgroundCall(Activity activity) {
        final XsiCall call;
        final XsiCall target;
        // Both are read under one lock, so they come from the same poll.
        synchronized (this) {
            call = currentCall;
            target = backgroundCall;
        }
        if (call != null && target != null) {
            send(activity, new XsiRequest() {
                @Override
                public void send() throws XsiException {
                    put("/" + call.getCallId() + "/TransferToCall?callId=" + encode(target.getCallId()));
                }
            });
        }
    }

    /**
     * Answers the waiting call; the call the user talks on is held.
     */
    public void acceptWaitingCall(Activity activity, final String callId) {
        synchronized (this) {
            // The offer is cleared first, so the next poll does not report it as terminated. The
            // call is already known by then, so it is not offered again.
            waitingCallId = null;
        }
        send(activity, new XsiRequest() {
            @Override
            public void send() throws XsiException {
                put("/" + callId + "/Talk");
            }
        });
    }

    public void declineIncomingCall(final String callId) {
        synchronized (this) {
            waitingCallId = null;
        }
        // No activity is given, so a failure is only logged.
        send(null, new XsiRequest() {
            @Override
            public void send() throws XsiException {
                delete("/" + callId);
            }
        });
    }

    /**
     * Ends the current call, all of a conference. With no current call left, the call control
     * screen is closed.
     */
    public void endCall(Activity activity) {
        final List<String> callIds = getCurrentCallIds();
        // With nothing to end, the listener is told at once that the call ended, and no request is
        // sent.
        if (callIds.isEmpty()) {
            CommunicationEventsListener listener = communicationEventsListener;
            if (listener != null) {
                listener.onCallEnded();
            }
            return;
        }
        send(activity, new XsiRequest() {
            @Override
            public void send() throws XsiException {
                // Each member of a conference is deleted in turn. If one delete throws, the rest
                // are not sent, and the read that follows shows what is left.
                for (String callId : callIds) {
                    delete("/" + callId);
                }
            }
        });
    }

    /**
     * Joins the current and the background call into a conference.
     */
    public void merge(Activity activity) {
        // Same request as addParticipant: the conference request lists every call to join, old
        // members included.
        conference(activity);
    }

    /**
     * Adds the background call to the conference.
     */
    public void addParticipant(Activity activity) {
        conference(activity);
    }

    /**
     * Holds the current call and takes up the background call.
     */
    public void swap(Activity activity) {
        final List<String> callIds = getCurrentCallIds();
        final XsiCall call;
        final XsiCall target;
        synchronized (this) {
            call = currentCall;
            target = backgroundCall;
        }
        if (call != null && target != null) {
            send(activity, new XsiRequest() {
                @Override
                public void send() throws XsiException {
                    // A current call that is already held is not held again: with both calls held,
                    // only the Talk for the background call goes out.
                    if (!call.isHeld()) {
                        for (String callId : callIds) {
                            put("/" + callId + "/Hold");
                        }
                    }
                    // Sent after the holds, so the server takes up the background call last.
                    put("/" + target.getCallId() + "/Talk");
                }
            });
        }
    }

    /**
     * Holds the current call, or takes it up again when it is held. The listener hears the hold
     * state afterwards even when the request failed.
     */
    public void toggleHold() {
        final List<String> callIds = getCurrentCallIds();
        final XsiCall call = getCurrentCall();
        if (call == null) {
            return;
        }
        // The action is decided from the state when the user asks; for a conference the same
        // action goes to every member.
        final String action = call.isHeld() ? "/Talk" : "/Hold";
        // Uses submit rather than send, so a failure shows no toast and the listener is told in
        // every case.
        submit(new Runnable() {
            @Override
            public void run() {
                try {
                    for (String callId : callIds) {
                        put("/" + callId + action);
                    }
                } catch (XsiException e) {
                    Log.e(TAG, SUB_TAG + "toggleHold failed", e);
                }
                // fetchCalls runs on this same thread, so the listener gets the state just read,
                // or the earlier one if reading failed.
                fetchCalls();
                XsiCall current = getCurrentCall();
                XsiCallEventsListener listener = uiListener;
                if (current != null && listener != null) {
                    listener.onHoldStateChanged(current);
                }
            }
        });
    }

    public void internetAvailable() {
        synchronized (this) {
            isInternetAvailable = true;
            // Polling starts again with no delay, so the calls are read as soon as the network is
            // back; nothing happens while the logic is not running.
            schedulePolling();
        }
    }

    public void internetUnavailable() {
        synchronized (this) {
            isInternetAvailable = false;
            // Only the repeating poll stops; queued requests and the reads that follow them still
            // run.
            cancelPolling();
        }
    }

    private void conference(Activity activity) {
        final List<String> callIds = getCurrentCallIds();
        final XsiCall target = getBackgroundCall();
        // Needs a current call and a background call. The background call's id is appended to the
        // current ids: conference a, b with background c lists a, b, c.
        if (callIds.isEmpty() || target == null) {
            return;
        }
        callIds.add(target.getCallId());
        send(activity, new XsiRequest() {
            @Override
            public void send() throws XsiException {
                StringBuilder query = new StringBuilder();
                for (String callId : callIds) {
                    // The first id gets "?" and each later one "&": ids 1 and 2 give
                    // "?callId=1&callId=2".
                    query.append(query.length() == 0 ? "?" : "&").append("callId=").append(encode(callId));
                }
                post("/Conference" + query);
                synchronized (XsiCallManager.this) {
                    // Recorded only after the server accepted the request; arrangeCalls then shows
                    // these calls as one conference entry.
                    conferenceCallIds.addAll(callIds);
                }
            }
        });
    }

    /**
     * @return the ids of the current call, all of a conference's calls
     */
    private synchronized List<String> getCurrentCallIds() {
        // A new list each time, so conference() can append to it. Conference ids count only while
        // they are among the fetched calls.
        ArrayList<String> callIds = new ArrayList<String>();
        if (currentCall != null) {
            if (currentCall.isConference()) {
                for (XsiCall call : calls) {
                    if (conferenceCallIds.contains(call.getCallId())) {
                        callIds.add(call.getCallId());
                    }
                }
            } else {
                callIds.add(currentCall.getCallId());
            }
        }
        return callIds;
    }

    /**
     * Sends the request on the manager's thread and reads the calls again; a failure is shown to
     * the user when an activity is given.
     */
    private void send(final Activity activity, final XsiRequest request) {
        submit(new Runnable() {
            @Override
            public void run() {
                try {
                    request.send();
                } catch (XsiException e) {
                    Log.e(TAG, SUB_TAG + "request failed", e);
                    // The toast needs an activity; declineIncomingCall passes none.
                    if (activity != null) {
                        XsiErrorToastUtil.showToast(activity, e);
                    }
                }
                // The calls are read even after a failure, so the screen shows what the server
                // has.
                fetchCalls();
            }
        });
    }

    /**
     * The check and execute share the lock with clearXsiCallLogic, which clears worker before
     * shutting it down, so a worker seen here is still running. On a thread of its own, a task's
     * read of the calls finds no worker and returns.
     */
    private synchronized void submit(Runnable task) {
        if (worker == null) {
            // The call logic is not running: requests still go out, on a thread of their own.
            new Thread(task, "XsiCallRequest").start();
        } else {
            worker.execute(task);
        }
    }

    private void refreshCalls() {
        submit(new Runnable() {
            @Override
            public void run() {
                // Reads the calls on the worker rather than on the caller's thread.
                fetchCalls();
            }
        });
    }

    /**
     * Polls from now on, every channel heartbeat, while the logic runs and the network is there.
     */
    private void schedulePolling() {
        // An earlier schedule is cancelled first, so repeated calls leave exactly one poll
        // running.
        cancelPolling();
        if (worker == null || !isInternetAvailable) {
            return;
        }
        int heartbeat = CallController.getInstance().getUCConfiguration().getXsiChannelHeartbeat();
        // A heartbeat of 0 or less falls back to the default, so 0 gives a poll every 10000 ms.
        if (heartbeat <= 0) {
            heartbeat = DEFAULT_HEARTBEAT;
        }
        // Fixed delay counts from the end of one poll to the start of the next, so polls never
        // overlap; the first runs at once.
        pollTask = worker.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                fetchCalls();
            }
        }, 0, heartbeat, TimeUnit.MILLISECONDS);
    }

    private void cancelPolling() {
        if (pollTask != null) {
            // cancel(false) lets a poll that is running finish and only stops the later runs.
            pollTask.cancel(false);
            pollTask = null;
        }
    }

    /**
     * Reads the user's calls and their details. When any request fails, the calls known before
     * stay.
     */
    private void fetchCalls() {
        synchronized (this) {
            // Checked first, so a request run on its own thread while the logic is off does not
            // read calls.
            if (worker == null) {
                return;
            }
        }
        XsiRequestManager xsiRequestManager = CallController.getInstance().getXsiRequestManager();
        if (xsiRequestManager == null) {
            return;
        }
        ArrayList<XsiCall> fetched = new ArrayList<XsiCall>();
        try {
            CallsCallData callsData = xsiRequestManager.getAllCallsRequest();
            for (String callId : callsData.getCallIds()) {
                CallsCallDetailsData details = xsiRequestManager.getCallDetailsRequest(callId);
                // Names are not read, so every fetched call has a null name; conference membership
                // is applied later by arrangeCalls.
                fetched.add(new XsiCall(callId, null, details.getRemoteAddress(), details.getState(), false));
            }
        } catch (XsiException e) {
            // A failure on any one call drops the whole round, so onCallsFetched never sees a
            // partial list.
            Log.e(TAG, SUB_TAG + "reading the calls failed", e);
            return;
        }
        onCallsFetched(fetched);
    }

    private void onCallsFetched(ArrayList<XsiCall> fetched) {
        boolean hadCalls;
        boolean hasCalls;
        boolean isTriggered = false;
        boolean isChanged;
        boolean isWaitingCallTerminated = false;
        XsiCall announcedCall = null;
        XsiCall current;
        XsiCall background;

        // Everything that changes shared state happens in this one locked block; listeners and
        // notifications are called afterwards, with the copies taken here.
        synchronized (this) {
            if (worker == null) {
                return; // cleared meanwhile
            }
            HashSet<String> knownIds = idsOf(calls);
            HashSet<String> ids = idsOf(fetched);

            // Members that ended are dropped, and fewer than two members is no conference: members
            // a and b with b gone leave only a, which is cleared, and a shows as a plain call.
            conferenceCallIds.retainAll(ids);
            if (conferenceCallIds.size() < 2) {
                conferenceCallIds.clear();
            }
            // Both keep only calls still on the server, so they do not grow over time.
            placedCallIds.retainAll(ids);
            callStartTimes.keySet().retainAll(ids);
            long now = System.currentTimeMillis();
            for (XsiCall call : fetched) {
                // A call's start is the first poll that sees it past alerting, so its clock counts
                // from that poll, not from the moment it was answered.
                if (!call.isAlerting() && !callStartTimes.containsKey(call.getCallId())) {
                    callStartTimes.put(call.getCallId(), now);
                }
            }

            // The offered waiting call ends its offer once it is no longer alerting.
            if (waitingCallId != null) {
                XsiCall waiting = find(fetched, waitingCallId);
                // A call missing from the list ends the offer in the same way as an answered one.
                if (waiting == null || !waiting.isAlerting()) {
                    waitingCallId = null;
                    isWaitingCallTerminated = true;
                }
            }
            // A new alerting call that the user did not place, while another call goes on, waits
            // for an answer here, unless the phone itself rings for it.
            if (waitingCallId == null && fetched.size() > 1 && !phoneCallStateHandler.isPhoneCallRinging()) {
                // Only the first qualifying call is offered. The others are known after this poll,
                // so later polls do not offer them.
                for (XsiCall call : fetched) {
                    if (call.isAlerting() && !knownIds.contains(call.getCallId()) && !placedCallIds.contains(call.getCallId())) {
                        waitingCallId = call.getCallId();
                        announcedCall = call;
                        break;
                    }
                }
            }

            XsiCall oldCurrent = currentCall;
            XsiCall oldBackground = backgroundCall;
            hadCalls = !calls.isEmpty();
            calls = fetched;
            hasCalls = !calls.isEmpty();
            arrangeCalls();
            current = currentCall;
            background = backgroundCall;
            // Comparing by id, conference flag, state and address means a new list with the same
            // calls raises no update.
            isChanged = !isSame(oldCurrent, current) || !isSame(oldBackground, background);
            // The clock follows the newly picked current call, under the same lock.
            updateCallTimer();

            // New calls are shown as soon as a screen listens for them.
            if (hasCalls && !hadCalls) {
                isTriggerPending = true;
            }
            // With no trigger listener the flag stays set, so the screen is raised by the first
            // poll after one is set.
            if (hasCalls && isTriggerPending && triggerUIListener != null) {
                isTriggerPending = false;
                isTriggered = true;
            }
        }

        // Shown when calls go from none to some and cancelled on the way back; a poll that leaves
        // this unchanged leaves the notification alone.
        if (hasCalls && !hadCalls) {
            CallNotificationManager notificationManager = CallController.getInstance().getAppNotificationManager();
            if (notificationManager != null) {
                notificationManager.showXsiCallingNotification();
            }
        } else if (!hasCalls && hadCalls) {
            cancelNotification();
        }
        // Order of the calls below: updated calls, then the waiting call's end, then the screen
        // trigger, then the intent for the new waiting call.
        XsiCallEventsListener listener = uiListener;
        if (isChanged && listener != null) {
            listener.onCallsUpdated(current, background);
        }
        if (isWaitingCallTerminated && listener != null) {
            listener.onWaitingCallTerminated();
        }
        TriggerXsiCallControlUiListener trigger = triggerUIListener;
        if (isTriggered && trigger != null) {
            trigger.onExistingXsiCalls();
        }
        if (announcedCall != null) {
            CallIntentHelper callIntentHelper = CallController.getInstance().getCallIntentHelper();
            if (callIntentHelper != null) {
                String number = announcedCall.getAddress();
                if (number != null) {
                    // "sip:1001@host" becomes "1001@host"; every occurrence of either prefix is
                    // removed.
                    number = number.replace("sip:", "").replace("tel:", "");
                }
                // With no name from the server the number stands in for it, as for SIP calls.
                String name = (announcedCall.getName() != null) ? announcedCall.getName() : number;
                callIntentHelper.sendXsiCallIntent(announcedCall.getCallId(), name, number);
            }
        }
    }

    /**
     * Picks the current call: the one talked on, else one alerting, else the first; a conference
     * counts as one call. The background call is the next one.
     */
    private void arrangeCalls() {
        // Conference members collapse into one entry with the first member's id. It takes the
        // state of the last active member, or of the first member when none is active. The entry
        // is put first, so among active calls it wins: members a held and b active, plus c active,
        // give current conference a and background c.
        ArrayList<XsiCall> shown = new ArrayList<XsiCall>();
        XsiCall conference = null;
        for (XsiCall call : calls) {
            if (conferenceCallIds.contains(call.getCallId())) {
                if (conference == null || call.isActive()) {
                    conference = new XsiCall(conference == null ? call.getCallId() : conference.getCallId(), null, null,
                            call.getState(), true);
                }
            } else {
                shown.add(call);
            }
        }
        if (conference != null) {
            shown.add(0, conference);
        }

        XsiCall current = null;
        for (XsiCall call : shown) {
            if (call.isActive()) {
                current = call;
                break;
            }
        }
        if (current == null) {
            for (XsiCall call : shown) {
                if (call.isAlerting()) {
                    current = call;
                    break;
                }
            }
        }
        if (current == null && !shown.isEmpty()) {
            current = shown.get(0);
        }
        // When shown is empty, current is null and removing it changes nothing, so both calls end
        // up null.
        shown.remove(current);
        currentCall = current;
        // The background call is the first remaining call in shown order; any further calls appear
        // in neither field.
        backgroundCall = shown.isEmpty() ? null : shown.get(0);
    }

    /**
     * Runs the clock of the current call once it is past alerting.
     */
    private void updateCallTimer() {
        Long startTime = null;
        if (currentCall != null && !currentCall.isAlerting()) {
            // For a conference the earliest start among its members counts: members that started
            // at 100000 and 160000 ms give 100000.
            for (String callId : currentCall.isConference() ? conferenceCallIds : Collections.singleton(currentCall.getCallId())) {
                Long time = callStartTimes.get(callId);
                if (time != null && (startTime == null || time < startTime)) {
                    startTime = time;
                }
            }
        }
        if (startTime == null) {
            stopCallTimer();
            return;
        }
        // Whole seconds since the start: 125400 ms gives 125.
        int elapsed = (int) ((System.currentTimeMillis() - startTime) / 1000);
        // One timer runs while a current call is past alerting. A change to another call resets
        // the count to that call's elapsed time rather than making a new timer.
        if (callTimerTask == null) {
            callTimerTask = new CallTimerTask(callClockListener);
            callTimerTask.resetCurrentCount(elapsed);
            callTimer = new Timer("XsiCallTimer");
            callTimer.schedule(callTimerTask, 0, 1000);
            timedCallId = currentCall.getCallId();
        } else if (!currentCall.getCallId().equals(timedCallId)) {
            callTimerTask.resetCurrentCount(elapsed);
            timedCallId = currentCall.getCallId();
        }
    }

    private void stopCallTimer() {
        if (callTimer != null) {
            // Cancelling the Timer ends its thread. The task is dropped, so the next
            // updateCallTimer makes a fresh one.
            callTimer.cancel();
            callTimer = null;
        }
        callTimerTask = null;
        timedCallId = null;
    }

    private void cancelNotification() {
        CallNotificationManager notificationManager = CallController.getInstance().getAppNotificationManager();
        if (notificationManager != null) {
            notificationManager.cancelXsiCallingNotification();
        }
    }

    private void put(String path) throws XsiException {
        CallController controller = CallController.getInstance();
        // Every request is authenticated with the credentials current when it is sent; the path is
        // appended to the calls URL, as in "/" + id + "/Hold".
        getHttpRetriever().put(getCallsUrl() + path, controller.getCurrentUsername(), controller.getCurrentPassword(),
                controller.isUsingTokenForXsiAuthentication(), null, null);
    }

    private void post(String path) throws XsiException {
        CallController controller = CallController.getInstance();
        getHttpRetriever().post(getCallsUrl() + path, controller.getCurrentUsername(), controller.getCurrentPassword(),
                controller.isUsingTokenForXsiAuthentication(), null, null);
    }

    private void delete(String path) throws XsiException {
        CallController controller = CallController.getInstance();
        getHttpRetriever().delete(getCallsUrl() + path, controller.getCurrentUsername(), controller.getCurrentPassword(),
                controller.isUsingTokenForXsiAuthentication(), null);
    }

    /**
     * Synchronized, so worker and request threads share one retriever. The xsiListener passed here
     * is what stops polling when authentication fails.
     */
    private synchronized HttpRetriever getHttpRetriever() {
        if (httpRetriever == null) {
            CallController controller = CallController.getInstance();
            httpRetriever = new HttpRetriever(CommonFunction.generateUserAgent(ctx), controller.areAllHTTPCertificatesAllowed(), xsiListener);
        }
        return httpRetriever;
    }

    /**
     * @return the URL of the user's calls, with no trailing "/"
     */
    private synchronized String getCallsUrl() {
        if (urlGenerator == null) {
            CallController controller = CallController.getInstance();
            urlGenerator = new URLGenerator(ctx, controller.getCurrentUsername(), controller.getCurrentDomain(),
                    controller.getCurrentActionsPath());
        }
        // The generator is kept, but the URL is built again on each call.
        return urlGenerator.generateRetrieveAllCallsUrl();
    }

    private static String encode(String value) {
        try {
            // Every Java platform supports UTF-8, so the exception cannot occur here; the catch
            // returns the raw value.
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    private static HashSet<String> idsOf(List<XsiCall> calls) {
        HashSet<String> ids = new HashSet<String>();
        for (XsiCall call : calls) {
            ids.add(call.getCallId());
        }
        return ids;
    }

    private static XsiCall find(List<XsiCall> calls, String callId) {
        for (XsiCall call : calls) {
            // callId must not be null; the only caller passes a waitingCallId it has checked.
            if (callId.equals(call.getCallId())) {
                return call;
            }
        }
        return null;
    }

    private static boolean isSame(XsiCall a, XsiCall b) {
        // Two nulls count as the same and one null as a change. Names are not compared, since
        // fetched calls carry none.
        if (a == null || b == null) {
            return a == b;
        }
        return a.getCallId().equals(b.getCallId()) && a.isConference() == b.isConference()
                && equal(a.getState(), b.getState()) && equal(a.getAddress(), b.getAddress());
    }

    private static boolean equal(String a, String b) {
        return (a == null) ? b == null : a.equals(b);
    }
}
