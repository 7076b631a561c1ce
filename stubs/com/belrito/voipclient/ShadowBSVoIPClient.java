/*
 * Stands in for the native engine: the SIP/VoIP engine behind the natives of BSVoIPClient (the
 * maker's VoIP library, which does not exist here). Each client gets one engine: its registration
 * state, its call table and its delegate. Every result is reported through BSVoIPDelegate's
 * callbacks from the engine's own event thread, after the native call has returned, as the native
 * engine does. There is no SIP network: registration succeeds when the configuration names a SIP
 * user, password and domain or proxy; the remote party of an outgoing call answers after a ring;
 * receiveCall() raises an incoming call, and hangUp() has the remote party end a call;
 * requestVideo() and stopVideo() have it add or drop video. Listed in
 * src/test/resources/robolectric.properties.
 */
package com.belrito.voipclient;

import android.content.Context;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.w3c.dom.Element;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@Implements(BSVoIPClient.class)
public class ShadowBSVoIPClient {

    /** How long the remote party of an outgoing call lets it ring before answering. */
    static final long RING_TIME_MS = 500;
    /** Whether the remote parties of outgoing calls answer by themselves, after RING_TIME_MS. */
    private static volatile boolean ms_autoAnswer = true;

    /** The engine's event thread: every delegate callback is raised from it, in order. */
    private static final ScheduledExecutorService EVENTS = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "VoIP engine events");
            thread.setDaemon(true);
            return thread;
        }
    });

    private static final AtomicInteger ms_nextCallId = new AtomicInteger(1);
    /** Engines of the clients not yet released, the newest last. */
    private static final List<ShadowBSVoIPClient> ms_engines = new CopyOnWriteArrayList<ShadowBSVoIPClient>();

    @RealObject
    BSVoIPClient m_client;
    private BSVoIPDelegate m_delegate;
    private BSVoIPConfig m_config;
    private volatile int m_state = IVoIPClient.BS_STATE_DISCONNECTED;
    private final Map<Integer, BSVoIPCall> m_calls = new ConcurrentHashMap<Integer, BSVoIPCall>();
    /** The user's feature access codes by name, read from the XSI server at registration. */
    private final Map<String, String> m_facs = new ConcurrentHashMap<String, String>();
    /** The security classification levels the user may choose, the assigned one first; none without the service. */
    private volatile List<String> m_securityLevels = new CopyOnWriteArrayList<String>();
    /** The user's override of the assigned level; "" for none. */
    private volatile String m_overrideLevel = "";

    /**
     * A remote party calls the user of the newest registered client. Returns the new call, or null
     * if no client is registered.
     *
     * @param callerUri the caller, e.g. {@code "Alice" <sip:alice@example.com>}
     */
    public static IVoIPCall receiveCall(String callerUri, boolean isVideo) {
        ShadowBSVoIPClient[] engines = ms_engines.toArray(new ShadowBSVoIPClient[0]);
        for (int i = engines.length - 1; i >= 0; i--) {
            ShadowBSVoIPClient engine = engines[i];
            if (engine.m_state == IVoIPClient.BS_STATE_CONNECTED) {
                return engine.incomingCall(callerUri, isVideo);
            }
        }
        return null;
    }

    /**
     * The remote party of the call hangs up: a ringing call stops ringing, and the call is closed.
     * Returns false if the call is closed already.
     */
    public static boolean hangUp(IVoIPCall call) {
        ShadowBSVoIPCall state = Shadow.extract(call);
        if (state.m_engine == null || state.m_state == IVoIPCall.BS_CALL_STATE_CLOSED) {
            return false;
        }
        state.m_engine.close((BSVoIPCall) call, IVoIPDelegate.CallClosedHandler.REASON_TERMINATED);
        return true;
    }

    /**
     * The remote party of a call that is up asks to add video: the app answers with acceptCall(1)
     * or acceptCall(0). Returns false if the call is not up or has video already.
     */
    public static boolean requestVideo(IVoIPCall call) {
        ShadowBSVoIPCall state = Shadow.extract(call);
        if (state.m_engine == null || state.m_state != IVoIPCall.BS_CALL_STATE_OPEN || state.m_video) {
            return false;
        }
        state.m_videoOffered = true;
        state.m_engine.raise("onUpgradeToVideoRequested", call);
        return true;
    }

    /** The remote party drops the call's video. Returns false if the call has none. */
    public static boolean stopVideo(IVoIPCall call) {
        ShadowBSVoIPCall state = Shadow.extract(call);
        return state.m_engine != null && state.stopVideo();
    }

    /** Whether the call's video comes from the front camera (at first) or the back one. */
    public static boolean usesFrontCamera(IVoIPCall call) {
        return ((ShadowBSVoIPCall) Shadow.extract(call)).m_frontCamera;
    }

    /** The DTMF symbols the remote party of the call has received, in order. */
    public static String receivedDtmf(IVoIPCall call) {
        return ((ShadowBSVoIPCall) Shadow.extract(call)).m_receivedDtmf.toString();
    }

    /** Where a blind transfer of the call has sent its remote party, or null. */
    public static URI transferredTo(IVoIPCall call) {
        return ((ShadowBSVoIPCall) Shadow.extract(call)).m_transferredTo;
    }

    /**
     * The SIP server's notice that the mailbox changed (a message waiting indication) reaches the
     * newest registered client: its engine reads the mailbox again and reports the count.
     */
    public static void messageWaiting() {
        ShadowBSVoIPClient[] engines = ms_engines.toArray(new ShadowBSVoIPClient[0]);
        for (int i = engines.length - 1; i >= 0; i--) {
            final ShadowBSVoIPClient engine = engines[i];
            if (engine.m_state == IVoIPClient.BS_STATE_CONNECTED) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        engine.reportMailbox();
                    }
                });
                return;
            }
        }
    }

    private IVoIPCall incomingCall(String callerUri, boolean isVideo) {
        final BSVoIPCall call = addCall(new BSVoIPCall(ms_nextCallId.getAndIncrement()), new URI(callerUri),
                false, IVoIPCall.BS_CALL_STATE_PENDING);
        ((ShadowBSVoIPCall) Shadow.extract(call)).m_videoOffered = isVideo;
        raise("onCallReceived", call, isVideo);
        raise("onStartRing", m_client);
        return call;
    }

    /**
     * The data of a push, as key and value pairs. A new-call push ("type" NewCall) makes a
     * registered engine fetch the call it announces: the call comes in from the push's
     * passertedIdentity, or its sender. Other pushes are not the engine's.
     */
    @Implementation
    protected boolean handlePushNotification(String[] data) {
        Map<String, String> push = new HashMap<String, String>();
        for (int i = 0; i + 1 < data.length; i += 2) {
            push.put(data[i], data[i + 1]);
        }
        String caller = push.get("passertedIdentity");
        if (caller == null || caller.isEmpty()) {
            caller = push.get("sender");
        }
        if (m_state != IVoIPClient.BS_STATE_CONNECTED || !"NewCall".equals(push.get("type")) || caller == null || caller.isEmpty()) {
            return false;
        }
        incomingCall(caller, false);
        return true;
    }

    @Implementation
    protected static boolean enableFIPS(boolean enable) {
        return true;
    }

    @Implementation
    protected static String getVersion() {
        return "stand-in engine";
    }

    @Implementation
    protected boolean nativeInit(Context context, BSVoIPConfig config, boolean pushNotificationsEnabled, BSVoIPDelegate delegate) {
        m_config = config;
        m_delegate = delegate;
        ms_engines.add(this);
        return true;
    }

    @Implementation
    protected void nativeRelease() {
        ms_engines.remove(this);
        m_calls.clear();
        m_state = IVoIPClient.BS_STATE_DISCONNECTED;
    }

    @Implementation
    protected boolean nativeSignIn() {
        if (m_state == IVoIPClient.BS_STATE_CONNECTING) {
            return true;
        }
        m_state = IVoIPClient.BS_STATE_CONNECTING;
        final ShadowBSVoIPConfig config = Shadow.extract(m_config);
        EVENTS.execute(new Runnable() {
            @Override
            public void run() {
                if (config.m_sipUser == null || config.m_sipPassword == null) {
                    m_state = IVoIPClient.BS_STATE_DISCONNECTED;
                    raiseNow("onSignInFailed", m_client, IVoIPDelegate.SignInFailedHandler.NULL_CREDENTIALS);
                } else if (config.m_sipDomain == null && config.m_sipProxy == null) {
                    m_state = IVoIPClient.BS_STATE_DISCONNECTED;
                    raiseNow("onSignInFailed", m_client, IVoIPDelegate.SignInFailedHandler.NO_SIP_HOST);
                } else {
                    m_state = IVoIPClient.BS_STATE_CONNECTED;
                    m_client.onSignedIn();
                    raiseNow("onSignIn", m_client);
                    readUserDocuments();
                }
            }
        });
        return true;
    }

    @Implementation
    protected boolean nativeSignOut() {
        if (m_state == IVoIPClient.BS_STATE_DISCONNECTED) {
            return false;
        }
        m_state = IVoIPClient.BS_STATE_DISCONNECTING;
        EVENTS.execute(new Runnable() {
            @Override
            public void run() {
                m_state = IVoIPClient.BS_STATE_DISCONNECTED;
                m_client.onSignedOut();
                raiseNow("onSignOut", m_client);
            }
        });
        return true;
    }

    @Implementation
    protected int getConnectionState() {
        return m_state;
    }

    @Implementation
    protected boolean callsAvailable() {
        return m_state == IVoIPClient.BS_STATE_CONNECTED;
    }

    @Implementation
    protected IVoIPCall getCall(int uid) {
        return m_calls.get(uid);
    }

    /** The XSI client for the user of the configuration; null when it names no XSI server. */
    private EngineXsiClient xsi() {
        try {
            return new EngineXsiClient(m_config.getXsiConfig());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * After registering, on the event thread: the user's feature access codes, security
     * classification (reported when the user has the service) and mailbox, from the XSI server.
     */
    private void readUserDocuments() {
        EngineXsiClient xsi = xsi();
        try {
            Element codes = xsi == null ? null : xsi.get("profile/FAC");
            m_facs.clear();
            List<String> names = codes == null ? null : EngineXsiClient.texts(codes, "codeName");
            List<String> values = codes == null ? null : EngineXsiClient.texts(codes, "code");
            for (int i = 0; names != null && i < names.size() && i < values.size(); i++) {
                m_facs.put(names.get(i), values.get(i));
            }
            Element classification = xsi == null ? null : xsi.get("services/SecurityClassification");
            if (classification != null) {
                m_securityLevels = new CopyOnWriteArrayList<String>(EngineXsiClient.texts(classification, "level"));
                m_overrideLevel = EngineXsiClient.text(classification, "overrideLevel");
                raiseNow("onSecurityClassificationUpdated");
            }
        } catch (IOException e) {
            // no answer from the XSI server: no codes and no classification
        }
        reportMailbox();
    }

    /** Reports the voice messages of the user's mailbox (type 0) from the XSI server, if it answers. */
    private void reportMailbox() {
        EngineXsiClient xsi = xsi();
        try {
            Element summary = xsi == null ? null : xsi.get("calls/MessageSummary");
            if (summary != null) {
                raiseNow("onMessageWaitingIndicationReceived", m_client, 0,
                        Integer.parseInt(EngineXsiClient.text(summary, "newMessages")),
                        Integer.parseInt(EngineXsiClient.text(summary, "oldMessages")), 0, 0);
            }
        } catch (IOException | NumberFormatException e) {
            // no count
        }
    }

    /** Null when the user has no code of that name. */
    @Implementation
    protected String getFACNumber(String faccode) {
        return faccode == null ? null : m_facs.get(faccode);
    }

    @Implementation
    protected String[] getSecurityClassificationAllowedLevels() {
        return m_securityLevels.toArray(new String[0]);
    }

    /** The override level; "" when the user keeps the assigned one. */
    @Implementation
    protected String getSecurityClassificationLevel() {
        return m_overrideLevel;
    }

    /**
     * Writes the override level to the XSI server, then reports the update and the new level of
     * each call that is up. A level that is not allowed, or one that the server refuses, fails.
     */
    @Implementation
    protected void changeSecurityClassificationLevel(final String level) {
        post(new Runnable() {
            @Override
            public void run() {
                EngineXsiClient xsi = xsi();
                boolean changed = false;
                try {
                    changed = xsi != null && m_securityLevels.contains(level) && xsi.put("services/SecurityClassification",
                            "<SecurityClassification><overrideLevel>" + level.replace("&", "&amp;").replace("<", "&lt;")
                                    + "</overrideLevel></SecurityClassification>");
                } catch (IOException e) {
                    // no answer: not changed
                }
                if (!changed) {
                    raiseNow("onSecurityClassificationIndicationFailed");
                    return;
                }
                m_overrideLevel = level;
                raiseNow("onSecurityClassificationUpdated");
                for (BSVoIPCall call : m_calls.values()) {
                    if (isActive(call)) {
                        raiseNow("onInCallSecurityClassificationChanged", call);
                    }
                }
            }
        });
    }

    /** The level of the user's calls: the override level, else the assigned one; "" without the service. */
    String securityLevel() {
        List<String> levels = m_securityLevels;
        return !m_overrideLevel.isEmpty() ? m_overrideLevel : levels.isEmpty() ? "" : levels.get(0);
    }

    /** A call that comes up reports its level, when the user has security classification. */
    void reportSecurityLevel(BSVoIPCall call) {
        if (!m_securityLevels.isEmpty()) {
            raise("onInCallSecurityClassificationChanged", call);
        }
    }

    /**
     * Whether the remote parties of later outgoing calls answer by themselves after RING_TIME_MS
     * (the default), or only when answerOutgoingCall() says so.
     */
    public static void setAutoAnswer(boolean autoAnswer) {
        ms_autoAnswer = autoAnswer;
    }

    /**
     * The remote party of the newest outgoing call that rings answers it. Returns that call, or
     * null if none rings.
     */
    public static IVoIPCall answerOutgoingCall() {
        BSVoIPCall newest = null;
        ShadowBSVoIPCall newestState = null;
        for (ShadowBSVoIPClient engine : ms_engines) {
            for (BSVoIPCall call : engine.m_calls.values()) {
                ShadowBSVoIPCall state = Shadow.extract(call);
                if (state.m_outgoing && state.m_state == IVoIPCall.BS_CALL_STATE_PENDING
                        && (newest == null || call.getCallID() > newest.getCallID())) {
                    newest = call;
                    newestState = state;
                }
            }
        }
        return newest != null && newestState.m_engine.answer(newest) ? newest : null;
    }

    /**
     * Null when the client is not registered. The remote party answers after RING_TIME_MS, unless
     * auto-answer is off.
     */
    @Implementation
    protected IVoIPCall startCallWithUri(String number, int callType) {
        if (m_state != IVoIPClient.BS_STATE_CONNECTED || number == null) {
            return null;
        }
        final BSVoIPCall call = addCall(new BSVoIPCall(ms_nextCallId.getAndIncrement()), new URI(number), true,
                IVoIPCall.BS_CALL_STATE_PENDING);
        ((ShadowBSVoIPCall) Shadow.extract(call)).m_video = callType == 1;
        raise("onStartRingBack", m_client);
        if (ms_autoAnswer) {
            EVENTS.schedule(new Runnable() {
                @Override
                public void run() {
                    answer(call);
                }
            }, RING_TIME_MS, TimeUnit.MILLISECONDS);
        }
        return call;
    }

    /** The remote party answers the outgoing call, if it still rings. */
    private boolean answer(BSVoIPCall call) {
        ShadowBSVoIPCall state = Shadow.extract(call);
        if (!state.moveState(IVoIPCall.BS_CALL_STATE_PENDING, IVoIPCall.BS_CALL_STATE_OPEN)) {
            return false;
        }
        raise("onStopRingBack", m_client);
        raise("onOutgoingCallAccepted", call);
        raise("onCallStarted", call);
        raise("onInCallRecordingStateChanged", call); // not recording yet
        reportSecurityLevel(call);
        if (state.m_video) {
            showVideo(call);
        }
        return true;
    }

    /** The frame ratio, width to height, of both video streams of a call. */
    private static final float VIDEO_RATIO = 4f / 3;

    /**
     * Does the native engine's part for the views of a call whose video is on: the call becomes
     * the last active one for the local and the remote view, the renderers are refreshed, and the
     * streams' ratios and the incoming stream's start are reported.
     */
    void showVideo(final BSVoIPCall call) {
        EVENTS.execute(new Runnable() {
            @Override
            public void run() {
                for (boolean local : new boolean[] {true, false}) {
                    ReflectionHelpers.callInstanceMethod(m_client, "setLastActiveCall",
                            ReflectionHelpers.ClassParameter.from(BSVoIPCall.class, call),
                            ReflectionHelpers.ClassParameter.from(boolean.class, local),
                            ReflectionHelpers.ClassParameter.from(float.class, VIDEO_RATIO));
                }
                m_client.refreshRenderers();
                raiseNow("onVideoRatioChanged", call, true, VIDEO_RATIO);
                raiseNow("onVideoRatioChanged", call, false, VIDEO_RATIO);
                raiseNow("onIncomingVideoStreamStarted", call);
            }
        });
    }

    /**
     * The conference takes over the initial call: it is closed once the conference is reported.
     */
    @Implementation
    protected IVoIPConferenceCall startConferenceCallWithUris(IVoIPCall initialCall, URI[] uris, boolean videoEnabled) {
        return (uris == null || uris.length == 0) ? null : startConference(initialCall, new IVoIPCall[0]);
    }

    /**
     * The conference takes over the initial call and the other calls: they are closed once the
     * conference is reported.
     */
    @Implementation
    protected IVoIPConferenceCall startConferenceCallWithCalls(IVoIPCall initialCall, IVoIPCall[] calls, boolean videoEnabled) {
        return startConference(initialCall, calls);
    }

    private IVoIPConferenceCall startConference(IVoIPCall initialCall, IVoIPCall[] calls) {
        if (!isActive(initialCall) || calls == null) {
            return null;
        }
        final BSVoIPConferenceCall conference = (BSVoIPConferenceCall) addCall(
                new BSVoIPConferenceCall(ms_nextCallId.getAndIncrement()), initialCall.callUri(), true,
                IVoIPCall.BS_CALL_STATE_OPEN);
        raise("onConferenceCallHasBeenCreated", conference);
        close((BSVoIPCall) initialCall, IVoIPDelegate.CallClosedHandler.REASON_TERMINATED);
        for (IVoIPCall call : calls) {
            if (isActive(call)) {
                close((BSVoIPCall) call, IVoIPDelegate.CallClosedHandler.REASON_TERMINATED);
            }
        }
        return conference;
    }

    /** A call of this engine that is answered, held or not. */
    boolean isActive(IVoIPCall call) {
        if (call == null || m_calls.get(call.getCallID()) != call) {
            return false;
        }
        int state = ((ShadowBSVoIPCall) Shadow.extract(call)).m_state;
        return state == IVoIPCall.BS_CALL_STATE_OPEN || state == IVoIPCall.BS_CALL_STATE_ON_HOLD;
    }

    private BSVoIPCall addCall(BSVoIPCall call, URI uri, boolean outgoing, int state) {
        ReflectionHelpers.setField(call, "m_handle", (long) call.getCallID());
        ShadowBSVoIPCall shadow = Shadow.extract(call);
        shadow.m_engine = this;
        shadow.m_uri = uri;
        shadow.m_outgoing = outgoing;
        shadow.m_state = state;
        m_calls.put(call.getCallID(), call);
        return call;
    }

    /** Takes the call out of the table. */
    void forget(BSVoIPCall call) {
        m_calls.remove(call.getCallID());
    }

    /** Takes the call out of the table and reports it closed, unless it is closed already. */
    void close(BSVoIPCall call, int reason) {
        ShadowBSVoIPCall shadow = Shadow.extract(call);
        int previous = shadow.closeState();
        if (previous == IVoIPCall.BS_CALL_STATE_CLOSED) {
            return;
        }
        forget(call);
        if (previous == IVoIPCall.BS_CALL_STATE_PENDING) {
            raise(shadow.m_outgoing ? "onStopRingBack" : "onStopRing", m_client);
        }
        raise("onCallClosed", call, reason);
    }

    /** Raises the delegate callback from the event thread. */
    void raise(final String callback, final Object... args) {
        EVENTS.execute(new Runnable() {
            @Override
            public void run() {
                raiseNow(callback, args);
            }
        });
    }

    /** Raises the delegate callback on this thread; for tasks already on the event thread. */
    void raiseNow(String callback, Object... args) {
        for (Method method : BSVoIPDelegate.class.getDeclaredMethods()) {
            if (method.getName().equals(callback)) {
                try {
                    method.setAccessible(true);
                    method.invoke(m_delegate, args);
                } catch (Exception e) {
                    throw new IllegalStateException("BSVoIPDelegate." + callback, e);
                }
                return;
            }
        }
        throw new IllegalStateException("No BSVoIPDelegate." + callback);
    }

    /** Runs the task on the event thread. */
    static void post(Runnable task) {
        EVENTS.execute(task);
    }
}
