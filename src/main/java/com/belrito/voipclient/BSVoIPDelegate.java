/*
 * Fans client, call and network events out to registered listeners. Each event method captures its
 * arguments and posts one Runnable to the Handler bound to the constructor's looper. That Runnable
 * walks the listener list and calls the matching callback on every entry that implements the
 * relevant handler interface. The listener list is the only shared state: registerHandler and
 * unregisterHandler write it, every posted Runnable reads it, and its copy-on-write type lets
 * those run on different threads. Callbacks run on the looper's thread, and events posted from one
 * thread are delivered in the order they were posted.
 */
package com.belrito.voipclient;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps a list of registered handlers and forwards each VoIP event, on the thread of the given looper,
 * to every registered handler that implements the matching handler interface.
 *
 */
class BSVoIPDelegate implements IVoIPDelegate
{
    /**
     * Registered listeners in registration order. Each dispatch loop iterates a snapshot taken
     * when the loop starts. A listener that registers or unregisters from inside a callback
     * therefore changes only later dispatches, and such changes cannot raise
     * ConcurrentModificationException.
     */
    private CopyOnWriteArrayList<IVoIPDelegate.IBaseHandler> m_delegateList = new CopyOnWriteArrayList<IVoIPDelegate.IBaseHandler>();
    /**
     * Bound to the looper given at construction and never reassigned. Every event method posts
     * through it, and that is what moves callbacks off the calling thread onto the looper's
     * thread.
     */
    private Handler m_handler;

    /**
     * Constructor.
     *
     * @param looper The looper to be used by this delegate
     */
    BSVoIPDelegate(Looper looper)
    {
        // The looper decides which thread runs every listener callback. For example, passing the
        // main looper makes all handler methods run on the UI thread.
        m_handler = new Handler(looper);
    }

    @Override
    public boolean registerHandler(final IBaseHandler delegate)
    {
        // Duplicates are refused by the equals-based contains check, so an already registered
        // listener keeps its original position and is called only once per event. The method
        // returns true in that case too, so true means the listener is registered, not that it was
        // newly added.
        return !m_delegateList.contains(delegate) ? m_delegateList.add(delegate) : true;
    }

    @Override
    public boolean unregisterHandler(final IBaseHandler delegate)
    {
        // Removes the first equal entry and returns false if the listener was not registered. A
        // dispatch loop already running keeps its snapshot and can still deliver its current event
        // to the removed listener. Runnables posted earlier but not yet run take their snapshot
        // later and will skip it.
        return m_delegateList.remove(delegate);
    }

    /**
     * The client reference is captured now but used only when the posted runnable runs. Listeners
     * therefore see the client's state at delivery time, not at the moment the sign-in was
     * reported.
     */
    private void onSignIn(final BSVoIPClient client)
    {
        // Posting instead of calling directly makes this method return at once. Even when the
        // caller is already on the looper's thread, listeners run only after the current message
        // finishes.
        m_handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                for (IBaseHandler d : m_delegateList)
                {
                    // The instanceof test is the whole filter: listeners that do not implement
                    // SignInHandler are skipped without notice. The same pattern selects the
                    // recipients in every dispatch method below.
                    if (d instanceof SignInHandler)
                    {
                        ((SignInHandler)d).onSignIn(client);
                    }
                }
            }
        });
    }

    /**
     * The int reason is forwarded unchanged, with no mapping or validation here. Only
     * SignInFailedHandler implementers receive it, so a SignInHandler-only listener never learns
     * of a failure.
     */
    private void onSignInFailed(final BSVoIPClient client, final int reason)
    {
        m_handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                for (IBaseHandler d : m_delegateList)
                {
                    if (d instanceof SignInFailedHandler)
                    {
                        ((SignInFailedHandler)d).onSignInFailed(client, reason);
                    }
                }
            }
        });
    }

    /**
     * A listener implementing both SignInHandler and SignOutHandler gets each event separately, in
     * the order the two were posted.
     */
    private void onSignOut(final BSVoIPClient client)
    {
        m_handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                for (IBaseHandler d : m_delegateList)
                {
                    if (d instanceof SignOutHandler)
                    {
                        ((SignOutHandler)d).onSignOut(client);
                    }
                }
            }
        });
    }

    /**
     * Forced sign-out uses its own interface, separate from SignOutHandler, so a listener that
     * implements only SignOutHandler is not called here. The reason code is passed through as
     * given.
     */
    private void onForcedSignOut(final BSVoIPClient client, final int reason)
    {
        m_handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                for (IBaseHandler d : m_delegateList)
                {
                    if (d instanceof ForcedSignOutHandler)
                    {
                        ((ForcedSignOutHandler)d).onForcedSignOut(client, reason);
                    }
                }
            }
        });
    }

    /**
     * Only the client is carried, so listeners must read any registration details from it
     * themselves when the callback runs.
     */
    private void onUpdatePushRegistration(final BSVoIPClient client)
    {
        m_handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                for (IBaseHandler d : m_delegateList)
                {
                    if (d instanceof UpdatePushRegistrationHandler)
                    {
                        ((UpdatePushRegistrationHandler)d).onUpdatePushRegistration(client);
                    }
                }
            }
        });
    }

    /**
     * Turns an availability change into a ConnectivityChangedHandler.onConnectivityChanged
     * callback. The boolean it carries is computed on the looper thread.
     */
    private void onCallsAvailabilityChanged(final BSVoIPClient client)
    {
        m_handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                boolean callsAvailable = false;
                // A null client is tolerated and reported as calls unavailable (false), and it is
                // still passed on as null to each listener.
                if (client != null)
                {
                    // Read once per dispatch, inside run rather than before posting. Every
                    // listener of this event gets the same value, and it reflects the client at
                    // delivery time. If the client's state changes between post and run, the later
                    // value is what listeners see.
                    callsAvailable = client.callsAvailable();
                }

                for (IBaseHandler d : m_delegateList)
                {
                    if (d instanceof ConnectivityChangedHandler)
                    {
                        ((ConnectivityChangedHandler)d).onConnectivityChanged(client, callsAvailable);
                    }
                }
            }
        });
    }

    /**
     * The m_-prefixed names are parameters, not fields. They are captured as finals and packed
     * into one info object when the runnable executes; type goes to listeners separately.
     */
    private void onMessageWaitingIndicationReceived(final BSVoIPClient client,
                                                    final int type,
                                                    final int m_newMessages,
                                                    final int m_oldMessages,
                                                    final int m_newUrgentMessages,
                                                    final int m_oldUrgentMessages)
    {
        m_handler.post(new Runnable() {
            @Override
            public void run()
            {
                // Built on the looper thread inside run, and one instance is shared by every
                // listener in the loop below. For example, arguments 3, 1, 0, 2 become new, old,
                // new urgent and old urgent counts in that order.
                MWIMessagesInfo bsinfo = new MWIMessagesInfo(m_newMessages,
                                                             m_oldMessages,
                                                             m_newUrgentMessages,
                                                             m_oldUrgentMessages);
                for (IBaseHandler d : m_delegateList)
                {
                    if (d instanceof MessageWaitingIndicationHandler)
                    {
                        ((MessageWaitingIndicationHandler)d).onMessageWaitingIndication(client, type, bsinfo);
                    }
                }
            }
        });
    }

    /**
     * Five separate values arrive here and are handed to listeners as a single RingSplashInfo
     * alongside the client.
     */
    private void onRingSplashReceived(final BSVoIPClient client,
                                      final String user,
                                      final boolean privacy,
                                      final String from,
                                      final String passertedIdentity,
                                      final URI callingNumber)
    {
        // Unlike the message-waiting info, this object is built on the calling thread before
        // posting. The same RingSplashInfo reaches every RingSplashHandler listener. The privacy
        // flag and the strings are passed in parameter order.
        final RingSplashInfo info = new RingSplashInfo(user, privacy, from, passertedIdentity, callingNumber);

        m_handler.post(new Runnable() {
            @Override
            public void run()
            {
                for (IBaseHandler d : m_delegateList)
                {
                    if (d instanceof RingSplashHandler)
                    {
                        ((RingSplashHandler)d).onRingSplashReceived(client, info);
                    }
                }
            }
        });
    }

    /**
     * Only the caller's URI is carried, with no client or call object, so listeners get nothing
     * else from this dispatch to correlate it with.
     */
    private void onMissedCall(final URI uri)
    {
        m_handler.post(new Runnable() {
            @Override
            public void run()
            {
                for (IBaseHandler d : m_delegateList)
                {
                    if (d instanceof MissedCallHandler)
                    {
                        ((MissedCallHandler)d).onMissedCall(uri);
                    }
                }
            }
        });

    }

    /**
     * Handover start and completion share CallHandoverHandler, so its implementers receive both.
     * The start event carries no result flag.
     */
    private void onCallHandoverStarted(final BSVoIPClient client)
    {
        m_handler.post(new Runnable() {
            @Override
            public void run()
            {
                for (IBaseHandler d : m_delegateList)
                {
                    if (d instanceof CallHandoverHandler)
                    {
                        ((CallHandoverHandler)d).onCallHandoverStarted(client);
                    }
                }
            }
        });
    }

    /**
     * success is forwarded as given. There is no separate failure callback, so a failed handover
     * reaches listeners through this method with false.
     */
    private void onCallHandoverCompleted(final BSVoIPClient client, final boolean success)
    {
        m_handler.post(new Runnable() {
            @Override
            public void run()
            {
                for (IBaseHandler d : m_delegateList)
                {
                    if (d instanceof CallHandoverHandler)
                    {
                        ((CallHandoverHandler)d).onCallHandoverCompleted(client, success);
                    }
                }
            }
        });
    }

    /**
     * Start and stop ring both go to RingHandler. When both are posted from one thread, the stop
     * runs after the start because the looper runs posts in order.
     */
    private void onStartRing(final BSVoIPClient client)
    {
        m_handler.post(new Runnable() {
            @Override
            public void run()
            {
                for (IBaseHandler d : m_delegateList)
                {
                    if (d instanceof RingHandler)
                    {
                        ((RingHandler)d).onStartRing(client);
                    }
                }
            }
        });
    }

    /**
     * Pairs with onStartRing through the same RingHandler interface, and takes only the client.
     */
    private void onStopRing(final BSVoIPClient client)
    {
        m_handler.post(new Runnable() {
            @Override
            public void run()
            {
                for (IBaseHandler d : m_delegateList)
                {
                    if (d instanceof RingHandler)
                    {
                        ((RingHandler)d).onStopRing(client);
                    }
                }
            }
        });
    }

    /**
     * Ringback uses RingBackHandler, which is separate from RingHandler. A listener that handles
     * ringing does not get ringback events unless it implements both.
     */
    private void onStartRingBack(final BSVoIPClient client)
    {
        m_handler.post(new Runnable() {
            @Override
            public void run()
            {
                for (IBaseHandler d : m_delegateList)
                {
                    if (d instanceof RingBackHandler)
                    {
                        ((RingBackHandler)d).onStartRingBack(client);
                    }
                }
            }
        });
    }

    /**
     * Pairs with onStartRingBack on the same interface.
     */
    private void onStopRingBack(final BSVoIPClient client)
    {
        m_handler.post(new Runnable() {
            @Override
            public void run()
            {
                for (IBaseHandler d : m_delegateList)
                {
                    if (d instanceof RingBackHandler)
                    {
                        ((RingBackHandler)d).onStopRingBack(client);
                    }
                }
            }
        });
    }

    /**
     * From here on, most dispatches carry a BSVoIPCall instead of the client. isVideo is forwarded
     * as received.
     */
    private void onCallReceived(final BSVoIPCall call, final boolean isVideo)
    {
        m_handler.post(new Runnable() {
            @Override
            public void run()
            {
                for (IBaseHandler d : m_delegateList)
                {
                    if (d instanceof CallReceivedHandler)
                    {
                        ((CallReceivedHandler)d).onCallReceived(call, isVideo);
                    }
                }
            }
        });
    }

    /**
     * Incoming accepted, outgoing accepted and call started all go to CallStartedHandler. One
     * implementer sees all three and tells them apart only by which method is invoked.
     */
    private void onIncomingCallAccepted(final BSVoIPCall call)
    {
        m_handler.post(new Runnable() {
            @Override
            public void run()
            {
                for (IBaseHandler d : m_delegateList)
                {
                    if (d instanceof CallStartedHandler)
                    {
                        ((CallStartedHandler)d).onIncomingCallAccepted(call);
                    }
                }
            }
        });
    }

    /**
     * Second of the three CallStartedHandler events; it carries only the call.
     */
    private void onOutgoingCallAccepted(final BSVoIPCall call)
    {
        m_handler.post(new Runnable() {
            @Override
            public void run()
            {
                for (IBaseHandler d : m_delegateList)
                {
                    if (d instanceof CallStartedHandler)
                    {
                        ((CallStartedHandler)d).onOutgoingCallAccepted(call);
                    }
                }
            }
        });
    }

    /**
     * Third CallStartedHandler event. Its ordering against the two accepted events depends only on
     * the order they were posted.
     */
    private void onCallStarted(final BSVoIPCall call)
    {
        m_handler.post(new Runnable() {
            @Override
            public void run()
            {
                for (IBaseHandler d : m_delegateList)
                {
                    if (d instanceof CallStartedHandler)
                    {
                        ((CallStartedHandler)d).onCallStarted(call);
                    }
                }
            }
        });
    }

    /**
     * reason is forwarded as an int code, and CallClosedHandler is the only recipient.
     */
    private void onCallClosed(final BSVoIPCall call, final int reason)
    {
        m_handler.post(new Runnable() {
            @Override
            public void run()
            {
                for (IBaseHandler d : m_delegateList)
                {
                    if (d instanceof CallClosedHandler)
                    {
                        ((CallClosedHandler)d).onCallClosed(call, reason);
                    }
                }
            }
        });
    }

    /**
     * isLocal says which stream the ratio belongs to. The float ratio is forwarded without range
     * checks, so any value, zero included, reaches listeners unchanged.
     */
    private void onVideoRatioChanged(final BSVoIPCall call, final boolean isLocal, final float ratio)
    {
        m_handler.post(new Runnable() {
            @Override
            public void run()
            {
                for (IBaseHandler d : m_delegateList)
                {
                    if (d instanceof VideoRatioChangedHandler)
                    {
                        ((VideoRatioChangedHandler)d).onVideoRatioChanged(call, isLocal, ratio);
                    }
                }
            }
        });
    }

    /**
     * The upgrade request, the completed upgrade and the downgrade each use their own interface. A
     * listener must implement all three to follow a call's video state.
     */
    private void onUpgradeToVideoRequested(final BSVoIPCall call)
    {
        m_handler.post(new Runnable() {
            @Override
            public void run()
            {
                for (IBaseHandler d : m_delegateList)
                {
                    if (d instanceof UpgradeToVideoRequestedHandler)
                    {
                        ((UpgradeToVideoRequestedHandler)d).onUpgradeToVideoRequested(call);
                    }
                }
            }
        });
    }

    /**
     * Delivered only to UpgradedToVideoHandler, independent of whether that listener also handles
     * the request event.
     */
    private void onUpgradedToVideo(final BSVoIPCall call)
    {
        m_handler.post(new Runnable() {
            @Override
            public void run()
            {
                for (IBaseHandler d : m_delegateList)
                {
                    if (d instanceof UpgradedToVideoHandler)
                    {
                        ((UpgradedToVideoHandler)d).onUpgradedToVideo(call);
                    }
                }
            }
        });
    }

    /**
     * Only DowngradedToAudioHandler implementers are called, with the call as the sole argument.
     */
    private void onDowngradedToAudio(final BSVoIPCall call)
    {
        m_handler.post(new Runnable() {
            @Override
            public void run()
            {
                for (IBaseHandler d : m_delegateList)
                {
                    if (d instanceof DowngradedToAudioHandler)
                    {
                        ((DowngradedToAudioHandler)d).onDowngradedToAudio(call);
                    }
                }
            }
        });
    }

    /**
     * Hold and resume results use two separate interfaces, each with a success flag passed as
     * received.
     */
    private void onCallHoldStatus(final BSVoIPCall call, final boolean isSuccessful)
    {
        m_handler.post(new Runnable() {
            @Override
            public void run()
            {
                for (IBaseHandler d : m_delegateList)
                {
                    if (d instanceof CallHoldStatusHandler)
                    {
                        ((CallHoldStatusHandler)d).onCallHoldStatus(call, isSuccessful);
                    }
                }
            }
        });

    }

    /**
     * Counterpart of onCallHoldStatus for resume results, dispatched to CallResumeStatusHandler.
     */
    private void onCallResumeStatus(final BSVoIPCall call, final boolean isSuccessful)
    {
        m_handler.post(new Runnable() {
            @Override
            public void run()
            {
                for (IBaseHandler d : m_delegateList)
                {
                    if (d instanceof CallResumeStatusHandler)
                    {
                        ((CallResumeStatusHandler)d).onCallResumeStatus(call, isSuccessful);
                    }
                }
            }
        });
    }

    /**
     * Remote hold and remote resume are separate interfaces from the local hold and resume status
     * ones, and they carry no success flag.
     */
    private void onCallHasBeenHeldByTheOtherSide(final BSVoIPCall call)
    {
        m_handler.post(new Runnable() {
            @Override
            public void run()
            {
                for (IBaseHandler d : m_delegateList)
                {
                    if (d instanceof CallHasBeenHeldByTheOtherSideHandler)
                    {
                        ((CallHasBeenHeldByTheOtherSideHandler)d).onCallHasBeenHeldByTheOtherSide(call);
                    }
                }
            }
        });
    }

    /**
     * Counterpart of the remote-hold event, dispatched to its own handler interface.
     */
    private void onCallHasBeenResumedByTheOtherSide(final BSVoIPCall call)
    {
        m_handler.post(new Runnable() {
            @Override
            public void run()
            {
                for (IBaseHandler d : m_delegateList)
                {
                    if (d instanceof CallHasBeenResumedByTheOtherSideHandler)
                    {
                        ((CallHasBeenResumedByTheOtherSideHandler)d).onCallHasBeenResumedByTheOtherSide(call);
                    }
                }
            }
        });
    }

    /**
     * This classification change is tied to a call. The three methods after it take no arguments
     * at all.
     */
    private void onInCallSecurityClassificationChanged(final BSVoIPCall call)
    {
        m_handler.post(new Runnable() {
            @Override
            public void run()
            {
                for (IBaseHandler d : m_delegateList)
                {
                    if (d instanceof InCallSecurityClassificationChangedHandler)
                    {
                        ((InCallSecurityClassificationChangedHandler)d).onInCallSecurityClassificationChanged(call);
                    }
                }
            }
        });
    }

    /**
     * No call or client is passed, so listeners get only the fact that the event occurred.
     */
    private void onSecurityClassificationIndicationFailed()
    {
        m_handler.post(new Runnable() {
            @Override
            public void run()
            {
                for (IBaseHandler d : m_delegateList)
                {
                    if (d instanceof SecurityClassificationIndicationFailedHandler)
                    {
                        ((SecurityClassificationIndicationFailedHandler)d).onSecurityClassificationIndicationFailed();
                    }
                }
            }
        });
    }

    /**
     * Argument-free like the failure event, but dispatched to a different interface.
     */
    private void onSecurityClassificationUpdated()
    {
        m_handler.post(new Runnable() {
            @Override
            public void run()
            {
                for (IBaseHandler d : m_delegateList)
                {
                    if (d instanceof SecurityClassificationUpdatedHandler)
                    {
                        ((SecurityClassificationUpdatedHandler)d).onSecurityClassificationUpdated();
                    }
                }
            }
        });
    }

    /**
     * Last of the argument-free classification events, and it has its own interface.
     */
    private void onSecurityClassificationDisabled()
    {
        m_handler.post(new Runnable() {
            @Override
            public void run()
            {
                for (IBaseHandler d : m_delegateList)
                {
                    if (d instanceof SecurityClassificationDisabledHandler)
                    {
                        ((SecurityClassificationDisabledHandler)d).onSecurityClassificationDisabled();
                    }
                }
            }
        });
    }

    /**
     * Takes a mode code with no call or client. It forwards to CallRecordingModeChangedHandler
     * under the shorter name onCallRecordingModeChanged.
     */
    private void onCallRecordingModeChangedReceived(final int mode)
    {
        m_handler.post(new Runnable() {
            @Override
            public void run()
            {
                for (IBaseHandler d : m_delegateList)
                {
                    if (d instanceof CallRecordingModeChangedHandler)
                    {
                        ((CallRecordingModeChangedHandler)d).onCallRecordingModeChanged(mode);
                    }
                }
            }
        });

    }

    /**
     * The per-call recording state goes through its own interface, separate from the global mode
     * event above.
     */
    private void onInCallRecordingStateChanged(final BSVoIPCall call)
    {
        m_handler.post(new Runnable() {
            @Override
            public void run()
            {
                for (IBaseHandler d : m_delegateList)
                {
                    if (d instanceof InCallRecordingStateChangedHandler)
                    {
                        ((InCallRecordingStateChangedHandler)d).onInCallRecordingStateChanged(call);
                    }
                }
            }
        });
    }

    /**
     * Creation, failure, participant added and participant failed all share ConferenceHandler. Its
     * implementers receive all four.
     */
    private void onConferenceCallHasBeenCreated(final BSVoIPConferenceCall call)
    {
        m_handler.post(new Runnable() {
            @Override
            public void run()
            {
                for (IBaseHandler d : m_delegateList)
                {
                    if (d instanceof ConferenceHandler)
                    {
                        ((ConferenceHandler)d).onConferenceCallHasBeenCreated(call);
                    }
                }
            }
        });
    }

    /**
     * Carries only the conference call, like the creation event.
     */
    private void onConferenceCallHasFailed(final BSVoIPConferenceCall call)
    {
        m_handler.post(new Runnable() {
            @Override
            public void run()
            {
                for (IBaseHandler d : m_delegateList)
                {
                    if (d instanceof ConferenceHandler)
                    {
                        ((ConferenceHandler)d).onConferenceCallHasFailed(call);
                    }
                }
            }
        });
    }

    /**
     * uri identifies the participant; the conference call is passed with it.
     */
    private void onConferenceCallParticipantHasBeenAdded(final BSVoIPConferenceCall call, final URI uri)
    {
        m_handler.post(new Runnable() {
            @Override
            public void run()
            {
                for (IBaseHandler d : m_delegateList)
                {
                    if (d instanceof ConferenceHandler)
                    {
                        ((ConferenceHandler)d).onConferenceCallParticipantHasBeenAdded(call, uri);
                    }
                }
            }
        });
    }

    /**
     * Mirrors the added-participant event, with the same pair of arguments.
     */
    private void onConferenceCallParticipantHasFailedToBeAdded(final BSVoIPConferenceCall call, final URI uri)
    {
        m_handler.post(new Runnable() {
            @Override
            public void run()
            {
                for (IBaseHandler d : m_delegateList)
                {
                    if (d instanceof ConferenceHandler)
                    {
                        ((ConferenceHandler)d).onConferenceCallParticipantHasFailedToBeAdded(call, uri);
                    }
                }
            }
        });
    }

    /**
     * Unlike the other event methods, this name lacks the on prefix, but the callback it drives is
     * onVoipCallHasBeenTransferred. Success and failure share TransferHandler.
     */
    private void voipCallHasBeenTransferred(final BSVoIPCall call)
    {
        m_handler.post(new Runnable() {
            @Override
            public void run()
            {
                for (IBaseHandler d : m_delegateList)
                {
                    if (d instanceof TransferHandler)
                    {
                        ((TransferHandler)d).onVoipCallHasBeenTransferred(call);
                    }
                }
            }
        });
    }

    /**
     * Failure counterpart, sent to the same TransferHandler implementers.
     */
    private void voipCallHasNotBeenTransferred(final BSVoIPCall call)
    {
        m_handler.post(new Runnable() {
            @Override
            public void run()
            {
                for (IBaseHandler d : m_delegateList)
                {
                    if (d instanceof TransferHandler)
                    {
                        ((TransferHandler)d).onVoipCallHasNotBeenTransferred(call);
                    }
                }
            }
        });
    }

    /**
     * Only EarlyMediaHandler implementers receive this, with the call as the sole argument.
     */
    private void onEarlyMediaReceived(final BSVoIPCall call)
    {
        m_handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                for (IBaseHandler d : m_delegateList)
                {
                    if (d instanceof EarlyMediaHandler)
                    {
                        ((EarlyMediaHandler)d).onEarlyMediaReceived(call);
                    }
                }
            }
        });
    }

    /**
     * All three strings are forwarded unchanged alongside the call, with no null or empty checks
     * here.
     */
    private void onCallInfoUpdated(final BSVoIPCall call, final String newName, final String newDisplayName, final String domain)
    {
        m_handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                for (IBaseHandler d : m_delegateList)
                {
                    if (d instanceof CallInfoUpdatedHandler)
                    {
                        ((CallInfoUpdatedHandler)d).onCallInfoUpdated(call, newName, newDisplayName, domain);
                    }
                }
            }
        });
    }

    /**
     * Not tied to any call. DebugHandler also receives signal level changes, so its implementers
     * get both.
     */
    private void onVideoCallDebugTextChanged(final String debugText)
    {
        m_handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                for (IBaseHandler d : m_delegateList)
                {
                    if (d instanceof DebugHandler)
                    {
                        ((DebugHandler)d).onVideoCallDebugTextChanged(debugText);
                    }
                }
            }
        });
    }

    /**
     * level is forwarded as an int without range checks.
     */
    private void onSignalLevelChanged(final BSVoIPCall call, final int level)
    {
        m_handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                for (IBaseHandler d : m_delegateList)
                {
                    if (d instanceof DebugHandler)
                    {
                        ((DebugHandler)d).onSignalLevelChanged(call, level);
                    }
                }
            }
        });
    }

    /**
     * Video stream start and stop share IncomingVideoStreamHandler.
     */
    private void onIncomingVideoStreamStarted(final BSVoIPCall call)
    {
        m_handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                for (IBaseHandler d : m_delegateList)
                {
                    if (d instanceof IncomingVideoStreamHandler)
                    {
                        ((IncomingVideoStreamHandler)d).onIncomingVideoStreamStarted(call);
                    }
                }
            }
        });
    }

    /**
     * Stop counterpart on the same interface.
     */
    private void onIncomingVideoStreamStopped(final BSVoIPCall call)
    {
        m_handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                for (IBaseHandler d : m_delegateList)
                {
                    if (d instanceof IncomingVideoStreamHandler)
                    {
                        ((IncomingVideoStreamHandler)d).onIncomingVideoStreamStopped(call);
                    }
                }
            }
        });
    }

    /**
     * Called when network availability has changed.
     *
     * @param currentTransports The types of network transport available
     * @param activeNetworks The ID's of the active networks
     */
    void notifyNetworkAvailabilityChanged(final int[] currentTransports, final String[] activeNetworks)
    {
        // The only event method here that is not private. The runnable holds the same two array
        // references the caller passed, so listeners see the arrays' contents as they are when run
        // executes.
        m_handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                for (IBaseHandler d : m_delegateList)
                {
                    // Each NetworkChangeHandler gets the same two array objects, so any change one
                    // listener makes to them is visible to listeners after it in the loop.
                    if (d instanceof NetworkChangeHandler)
                    {
                        ((NetworkChangeHandler)d).onNetworkAvailabilityChanged(currentTransports, activeNetworks);
                    }
                }
            }
        });
    }
}
