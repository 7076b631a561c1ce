/*
 * Exercises the SIP client API under Robolectric. setUp gives the emulated ConnectivityManager an
 * active Wi-Fi network and initialises the VoIP environment. Each test then builds a client
 * through signIn, and the Recorder delegate turns every callback into a string on a blocking
 * queue. The delegate's handlers run on delegateThread's looper, so tests never read callbacks
 * directly. Instead, expect polls the queue in order. tearDown undoes setup in reverse: it
 * releases the client, uninitialises the environment, then stops the looper thread.
 */
package com.belrito.voipclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.HandlerThread;
import android.os.Looper;

import com.belrito.cpuinfo.CpuInfo;
import com.belrito.network.SecureSocket;
import com.belrito.uss.UnifiedScreenSharing;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/** SIP registration and calls through VoIPFactory, driven by the stand-in engine. */
@RunWith(RobolectricTestRunner.class)
public class VoIPClientTest {

    /**
     * Written by the delegate's looper thread and read by the test thread, so a blocking queue
     * carries events across in arrival order. An event that one expect call does not consume stays
     * queued and is read by the next one.
     */
    private final BlockingQueue<String> events = new LinkedBlockingQueue<String>();
    /**
     * Created with each test instance but only started in setUp. getLooper returns null for a
     * thread that was never started, so signIn relies on setUp having run.
     */
    private final HandlerThread delegateThread = new HandlerThread("VoIPManagerLooperThread");
    /**
     * Stays null until signIn runs; tearDown checks it so tests that never sign in still clean up.
     */
    private IVoIPClient client;

    /** Writes every event the app handles into the queue. */
    private class Recorder implements IVoIPDelegate.AllSignInOutHandler, IVoIPDelegate.CallReceivedHandler,
            IVoIPDelegate.CallStartedHandler, IVoIPDelegate.CallClosedHandler, IVoIPDelegate.RingHandler,
            IVoIPDelegate.RingBackHandler, IVoIPDelegate.CallHoldStatusHandler, IVoIPDelegate.CallResumeStatusHandler {
        /**
         * Each callback appends its name plus the reason, call ID or success flag where the string
         * carries one, so a test can assert both order and payload. onForcedSignOut drops its
         * reason.
         */
        public void onSignIn(IVoIPClient c) { events.add("onSignIn"); }
        public void onSignInFailed(IVoIPClient c, int reason) { events.add("onSignInFailed " + reason); }
        public void onSignOut(IVoIPClient c) { events.add("onSignOut"); }
        public void onForcedSignOut(IVoIPClient c, int reason) { events.add("onForcedSignOut"); }
        /**
         * The call ID lets a test match this event to the IVoIPCall that receiveCall returned.
         */
        public void onCallReceived(IVoIPCall call, boolean isVideo) { events.add("onCallReceived " + call.getCallID()); }
        public void onCallStarted(IVoIPCall call) { events.add("onCallStarted"); }
        public void onIncomingCallAccepted(IVoIPCall call) { events.add("onIncomingCallAccepted"); }
        public void onOutgoingCallAccepted(IVoIPCall call) { events.add("onOutgoingCallAccepted"); }
        public void onCallClosed(IVoIPCall call, int reason) { events.add("onCallClosed " + reason); }
        public void onStartRing(IVoIPClient c) { events.add("onStartRing"); }
        public void onStopRing(IVoIPClient c) { events.add("onStopRing"); }
        public void onStartRingBack(IVoIPClient c) { events.add("onStartRingBack"); }
        public void onStopRingBack(IVoIPClient c) { events.add("onStopRingBack"); }
        public void onCallHoldStatus(IVoIPCall call, boolean success) { events.add("onCallHoldStatus " + success); }
        public void onCallResumeStatus(IVoIPCall call, boolean success) { events.add("onCallResumeStatus " + success); }
    }

    @Before
    public void setUp() throws Exception {
        // A device's network always has a type name, which BSVoIPClient reads; Robolectric's has none.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // ShadowNetworkInfo.newInstance takes no type name, so reflection sets the field that the
        // platform's getTypeName returns.
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        // Registers the network as the active one, so getActiveNetworkInfo on the connectivity
        // service returns it.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);
        // Throws unless the static chain of BSVoIPClient loaded the (stand-in) libraries.
        VoIPFactory.initEnvironment(RuntimeEnvironment.getApplication());
        // Started after the environment is initialised; signIn asks for this thread's looper.
        delegateThread.start();
    }

    @After
    public void tearDown() {
        if (client != null) {
            // The client is released first, while the environment it was created in is still
            // initialised.
            client.release();
        }
        VoIPFactory.uninitEnvironment();
        // Stops the looper. Every test instance has its own thread and queue, so nothing carries
        // over between tests.
        delegateThread.quit();
    }

    /**
     * Builds a fresh delegate on delegateThread's looper, an in-memory storage and a config whose
     * sip element wraps the given account fragment, then starts registration. The fragment is
     * spliced in as raw XML, so leaving out sip-password is how a test gets a failed registration.
     * The assertion only checks that signIn was accepted; the outcome arrives later as an event.
     */
    private void signIn(String account) throws Exception {
        IVoIPDelegate delegate = VoIPFactory.createDelegate(delegateThread.getLooper());
        delegate.registerHandler(new Recorder());
        // The map lives only as long as this client, so nothing one test stores can be restored in
        // another.
        final Map<String, byte[]> store = new HashMap<String, byte[]>();
        IExternalStorage storage = new IExternalStorage() {
            public boolean storeData(String key, byte[] data) { store.put(key, data); return true; }
            public byte[] restoreData(String key) { return store.get(key); }
        };
        // With the fragment "<sip-user>1000</sip-user>", the sip element holds that user and the
        // domain example.com and nothing else.
        String xml = "<config><protocols><sip>" + account + "<sip-domain>example.com</sip-domain></sip></protocols></config>";
        client = VoIPFactory.createVoIPClient(new BSVoIPConfig(xml, "CellApp", "1", null), false, delegate, storage);
        assertTrue(client.signIn());
    }

    /**
     * Takes one queued event per expected string, in order, waiting up to five seconds for each.
     * poll returns null on timeout, so a missing event fails as the expected string against null.
     * Events after the last expected one are left unchecked.
     */
    private void expect(String... expected) throws InterruptedException {
        for (String event : expected) {
            assertEquals(event, events.poll(5, TimeUnit.SECONDS));
        }
    }

    /** What ClientCommonApplication's static block runs before it sets areLibsLoaded. */
    @Test
    public void staticChainLoadsTheEngine() {
        int family = CpuInfo.getCpuFamily();
        // The library must report that it loaded, and the family must be one of the two ARM
        // values; either failing fails the test.
        assertTrue(CpuInfo.isLoaded() && (family == CpuInfo.CPU_FAMILY_ARM || family == CpuInfo.CPU_FAMILY_ARM64));
        // CallingModule.loadNative()
        assertTrue(VoIPFactory.enableFIPS(false));
        // These two calls carry no assertion; the test only needs them to return without throwing.
        UnifiedScreenSharing.initializeStaticDependencies();
        SecureSocket.DebugHelper();
        // getVersion must answer with a value once the chain above has run.
        assertNotNull(VoIPFactory.getVersion());
    }

    @Test
    public void registrationSucceedsAndSignsOut() throws Exception {
        signIn("<sip-user>1000</sip-user><sip-password>secret</sip-password>");
        expect("onSignIn");
        // The state is read only after onSignIn has been consumed, since that event marks the end
        // of registration.
        assertEquals(IVoIPClient.BS_STATE_CONNECTED, client.getConnectionState());
        assertTrue(client.callsAvailable());

        // signOut returns before the outcome is known; the disconnected state is checked only
        // after onSignOut arrives.
        assertTrue(client.signOut());
        expect("onSignOut");
        assertEquals(IVoIPClient.BS_STATE_DISCONNECTED, client.getConnectionState());
    }

    @Test
    public void registrationFailsWithoutPassword() throws Exception {
        signIn("<sip-user>1000</sip-user>");
        // The failure reason travels inside Recorder's string, so it is compared against the
        // NULL_CREDENTIALS constant.
        expect("onSignInFailed " + IVoIPDelegate.SignInFailedHandler.NULL_CREDENTIALS);
        assertEquals(IVoIPClient.BS_STATE_DISCONNECTED, client.getConnectionState());
        // Without a registration, startCallWithUri returns null rather than a call.
        assertNull(client.startCallWithUri("sip:2000@example.com", IVoIPCall.BS_CALL_TYPE_AUDIO));
    }

    @Test
    public void outgoingCallIsAnsweredHeldResumedMutedAndEnded() throws Exception {
        signIn("<sip-user>1000</sip-user><sip-password>secret</sip-password>");
        expect("onSignIn");
        IVoIPCall call = client.startCallWithUri("sip:2000@example.com", IVoIPCall.BS_CALL_TYPE_AUDIO);
        // All four events must arrive in this order: ringback starts and stops before the
        // acceptance, and onCallStarted comes last.
        expect("onStartRingBack", "onStopRingBack", "onOutgoingCallAccepted", "onCallStarted");
        // assertSame requires the client to hand back the very object it returned when the call
        // started, not an equal copy.
        assertSame(call, client.getCall(call.getCallID()));
        // The user name is the part of the dialled URI between "sip:" and "@".
        assertEquals("2000", call.callUri().getUserName());
        assertEquals(IVoIPCall.BS_CALL_STATE_OPEN, call.getCallState());

        // Array slots let the anonymous callbacks store results for the test to read later; -1
        // marks a callback that has not run.
        final int[] status = {-1, -1};
        call.holdCall(new IVoIPCall.HoldResumeFinish() {
            public void Complete(int s) { status[0] = s; }
        });
        expect("onCallHoldStatus true");
        assertTrue(call.isHeld());
        call.resumeCall(new IVoIPCall.HoldResumeFinish() {
            public void Complete(int s) { status[1] = s; }
        });
        expect("onCallResumeStatus true");
        // The completion slots are checked only after the main looper is idled, so anything posted
        // there has run. A slot still at -1 means its callback never ran.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(IVoIPCall.BS_STATUS_SUCCESS, status[0]);
        assertEquals(IVoIPCall.BS_STATUS_SUCCESS, status[1]);
        assertFalse(call.isHeld());

        // Mute and unmute report success directly, and isMutedAudio follows each one without any
        // delegate event.
        assertTrue(call.muteAudio());
        assertTrue(call.isMutedAudio());
        assertTrue(call.unmuteAudio());
        assertFalse(call.isMutedAudio());

        // After onCallClosed with REASON_TERMINATED, the client no longer returns the call for its
        // ID.
        assertTrue(call.endCall());
        expect("onCallClosed " + IVoIPDelegate.CallClosedHandler.REASON_TERMINATED);
        assertNull(client.getCall(call.getCallID()));
    }

    @Test
    public void incomingCallIsAnswered() throws Exception {
        signIn("<sip-user>1000</sip-user><sip-password>secret</sip-password>");
        expect("onSignIn");
        // receiveCall makes the client report an incoming call from the given address and returns
        // that call. Its ID is what onCallReceived must carry.
        IVoIPCall call = ShadowBSVoIPClient.receiveCall("\"Alice Smith\" <sip:alice@example.com;transport=tcp>", false);
        expect("onCallReceived " + call.getCallID(), "onStartRing");
        // The display name comes without its quotes, and user and domain come from inside the
        // angle brackets with the transport parameter left off.
        assertEquals("Alice Smith", call.callUri().getDisplayName());
        assertEquals("alice", call.callUri().getUserName());
        assertEquals("example.com", call.callUri().getDomain());

        assertTrue(call.acceptCall(IVoIPCall.BS_CALL_ACCEPT_AUDIO_ONLY));
        // Accepting stops the ring first, then reports the acceptance, then the start.
        expect("onStopRing", "onIncomingCallAccepted", "onCallStarted");
        assertEquals(IVoIPCall.BS_CALL_STATE_OPEN, call.getCallState());
    }

    @Test
    public void incomingCallIsRejected() throws Exception {
        signIn("<sip-user>1000</sip-user><sip-password>secret</sip-password>");
        expect("onSignIn");
        // A tel URI has no user@host form; the number before the parameters is reported as the
        // user name.
        IVoIPCall call = ShadowBSVoIPClient.receiveCall("tel:+15551234;phone-context=example.com", false);
        expect("onCallReceived " + call.getCallID(), "onStartRing");
        assertEquals("+15551234", call.callUri().getUserName());

        // Rejecting stops the ring and removes the call from the client, and a later acceptCall on
        // it returns false.
        assertTrue(call.rejectCall());
        expect("onStopRing");
        assertNull(client.getCall(call.getCallID()));
        assertFalse(call.acceptCall(IVoIPCall.BS_CALL_ACCEPT_AUDIO_ONLY));
    }
}
