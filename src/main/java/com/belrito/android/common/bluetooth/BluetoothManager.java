/*
 * Keeps one call's audio route in step with a Bluetooth headset. The constructor asks the platform
 * for the headset profile proxy, which arrives later through serviceListener;
 * waitForServiceConnection lets a caller block until then, and releaseManager ends everything.
 * BluetoothReceiver feeds broadcasts into the package-private on* methods, which update the
 * volatile route flags and pass events to the listeners, while the public notify and UICommand
 * methods come from the call screen. Routing sends one startBluetoothSco and then waits for the
 * SCO state broadcast, so repeated triggers in between are dropped.
 */
package com.belrito.android.common.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.media.AudioManager;

import com.belrito.android.utils.Log;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Routes the call's audio through a connected Bluetooth headset (its SCO link) or back to the
 * device, and tells its listeners about the headset. One manager lives for the length of a call.
 * Audio goes to the headset by itself when one is connected, except while the ringtone plays on
 * the device or after the user picked the device.
 */
public class BluetoothManager
{
    protected final static String TAG = Log.getTagClient(BluetoothManager.class);

    /** longest wait for the headset service, in ms */
    private static final long SERVICE_CONNECTION_TIMEOUT = 3000;

    private AudioManager audioManager;
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothHeadset bluetoothHeadset;
    /**
     * Copy-on-write, so the listeners can be iterated while another thread adds one or
     * releaseManager clears them.
     */
    private CopyOnWriteArrayList<BluetoothEventsListener> listeners = new CopyOnWriteArrayList<BluetoothEventsListener>();

    /**
     * serviceLock guards bluetoothHeadset, isServiceConnected and isReleased, and it is the
     * monitor that waitForServiceConnection waits on.
     */
    private final Object serviceLock = new Object();
    /**
     * Once true it is never set back, not even when the service disconnects, so a later waiter
     * returns at once.
     */
    private boolean isServiceConnected = false;
    private boolean isReleased = false;

    /**
     * Set true only by the broadcast reporting SCO connected; set false on disconnect, on headset
     * loss and by stopBluetoothAudio.
     */
    private volatile boolean isAudioThroughBluetooth = false;
    /**
     * True from the startBluetoothSco request until the broadcast reports connected, or a
     * disconnect that follows another state. While it is true, routeAudioThroughBluetooth does
     * nothing.
     */
    private volatile boolean isWaitingForAudioRouteChange = false;
    private volatile boolean isRingtonePlaying = false;
    /**
     * A route that was put off while the ringtone played; notifyBluetoothRingtoneStopped carries
     * it out.
     */
    private volatile boolean isRoutePending = false;
    /**
     * The user picked the device. Automatic routing stays off until
     * routeAudioThroughBluetoothUICommand clears this flag.
     */
    private volatile boolean isRoutedToDevice = false;

    private BluetoothProfile.ServiceListener serviceListener = new BluetoothProfile.ServiceListener()
    {
        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy)
        {
            Log.d(TAG, "[bluetoothDevice] headset service connected");
            synchronized (serviceLock)
            {
                // A proxy that arrives after release is closed here, since releaseManager has
                // already run and nothing else would close it.
                if (isReleased)
                {
                    closeProxy(proxy);
                    return;
                }
                bluetoothHeadset = (BluetoothHeadset) proxy;
                isServiceConnected = true;
                // Wakes waitForServiceConnection.
                serviceLock.notifyAll();
            }
            // Runs outside the lock so that AudioManager is not called while the lock is held.
            // This covers a headset that is already connected when the service comes up.
            if (isBluetoothDeviceAvailable())
            {
                onHeadsetAvailable();
            }
        }

        @Override
        public void onServiceDisconnected(int profile)
        {
            Log.d(TAG, "[bluetoothDevice] headset service disconnected");
            synchronized (serviceLock)
            {
                // isServiceConnected stays true. From now on isBluetoothDeviceAvailable reports no
                // device, so no route starts.
                bluetoothHeadset = null;
            }
        }
    };

    public BluetoothManager(Context context, AudioManager audioManager)
    {
        this.audioManager = audioManager;
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        boolean isConnecting = false;
        try
        {
            // Short-circuits on a missing or disabled adapter. getProfileProxy returning false
            // means no proxy will come, which is handled below.
            isConnecting = bluetoothAdapter != null && bluetoothAdapter.isEnabled()
                    && bluetoothAdapter.getProfileProxy(context, serviceListener, BluetoothProfile.HEADSET);
        }
        catch (SecurityException e)
        {
            Log.e(TAG, "[bluetoothDevice] no Bluetooth permission", e);
        }
        if (!isConnecting)
        {
            // Bluetooth is off or can't be reached, so there is no service to wait for.
            synchronized (serviceLock)
            {
                isServiceConnected = true;
            }
        }
    }

    public void addListener(BluetoothEventsListener listener)
    {
        // A listener is added at most once.
        if (listener != null && !listeners.contains(listener))
        {
            listeners.add(listener);
        }
    }

    /**
     * Gives the audio back to the device and closes the headset service.
     */
    public void releaseManager()
    {
        synchronized (serviceLock)
        {
            // isReleased is set first, so a proxy still on its way is closed by onServiceConnected
            // and any waiter returns at once.
            isReleased = true;
            serviceLock.notifyAll();
        }
        stopBluetoothAudio();
        listeners.clear();
        synchronized (serviceLock)
        {
            // The proxy is read and closed under the lock, so onServiceConnected cannot store a
            // new one at the same moment.
            if (bluetoothHeadset != null)
            {
                closeProxy(bluetoothHeadset);
                bluetoothHeadset = null;
            }
        }
    }

    /**
     * Blocks until the headset service is connected, the manager is released, or the wait times
     * out.
     */
    public void waitForServiceConnection()
    {
        synchronized (serviceLock)
        {
            // The wait runs against an absolute deadline, so an early wakeup waits only for the
            // time left: woken after 1200 ms, the next wait is 1800 ms.
            long deadline = System.currentTimeMillis() + SERVICE_CONNECTION_TIMEOUT;
            long remaining = SERVICE_CONNECTION_TIMEOUT;
            while (!isServiceConnected && !isReleased && remaining > 0)
            {
                try
                {
                    serviceLock.wait(remaining);
                }
                catch (InterruptedException e)
                {
                    // An interrupt ends the wait early, and the caller goes on as after a timeout.
                    return;
                }
                remaining = deadline - System.currentTimeMillis();
            }
        }
    }

    public boolean isBluetoothDeviceAvailable()
    {
        BluetoothHeadset headset;
        synchronized (serviceLock)
        {
            // The proxy is copied under the lock and queried outside it. Any connected device
            // counts; none is checked in particular.
            headset = bluetoothHeadset;
        }
        try
        {
            return headset != null && !headset.getConnectedDevices().isEmpty();
        }
        catch (SecurityException e)
        {
            Log.e(TAG, "[bluetoothDevice] no Bluetooth permission", e);
            return false;
        }
    }

    public boolean isWaitingForAudioRouteChange()
    {
        return isWaitingForAudioRouteChange;
    }

    public boolean isAudioThroughBluetooth()
    {
        return isAudioThroughBluetooth;
    }

    /**
     * The ringtone plays on the device: a headset connecting now gets the audio only once the
     * ringtone stops.
     */
    public void notifyBluetoothRingtoneStarted()
    {
        isRingtonePlaying = true;
    }

    public void notifyBluetoothRingtoneStopped()
    {
        isRingtonePlaying = false;
        // Carries out the route that onHeadsetAvailable put off; routeAudioThroughBluetooth still
        // checks that a device is there.
        if (isRoutePending)
        {
            isRoutePending = false;
            routeAudioThroughBluetooth();
        }
    }

    public void routeAudioThroughBluetoothUICommand()
    {
        // The user's device choice is cleared first, so later headset events route automatically
        // again.
        isRoutedToDevice = false;
        routeAudioThroughBluetooth();
    }

    public void routeAudioThroughDeviceUICommand()
    {
        isRoutedToDevice = true;
        // A route put off during the ringtone is dropped, so it cannot override the user's choice
        // when the ringtone stops.
        isRoutePending = false;
        stopBluetoothAudio();
    }

    /**
     * A mobile call took the audio link; give it back to the headset unless the user picked the
     * device.
     */
    public void mobileCallEnded()
    {
        // If SCO is already up or being set up, routeAudioThroughBluetooth returns without doing
        // anything.
        if (!isRoutedToDevice)
        {
            routeAudioThroughBluetooth();
        }
    }

    void onHeadsetConnected()
    {
        Log.d(TAG, "[bluetoothDevice] headset connected");
        for (BluetoothEventsListener listener : listeners)
        {
            listener.onBluetoothHeadsetConnected();
        }
        // Listeners hear of the connection before routing starts.
        onHeadsetAvailable();
    }

    void onHeadsetDisconnected()
    {
        Log.d(TAG, "[bluetoothDevice] headset disconnected");
        // The route flags are reset directly, so a later headset starts from a clean state;
        // isRoutedToDevice is kept.
        isAudioThroughBluetooth = false;
        isWaitingForAudioRouteChange = false;
        isRoutePending = false;
        for (BluetoothEventsListener listener : listeners)
        {
            listener.onBluetoothHeadsetDisconnected();
        }
    }

    /**
     * @param state AudioManager.SCO_AUDIO_STATE_*
     * @param previousState the state before, as the broadcast reports it
     */
    void onAudioStateChanged(int state, int previousState)
    {
        Log.d(TAG, "[bluetoothDevice] SCO audio state " + previousState + " -> " + state);
        // Other states, such as connecting or error, change no flags but are still passed to the
        // listeners.
        if (state == AudioManager.SCO_AUDIO_STATE_CONNECTED)
        {
            isAudioThroughBluetooth = true;
            isWaitingForAudioRouteChange = false;
        }
        else if (state == AudioManager.SCO_AUDIO_STATE_DISCONNECTED)
        {
            isAudioThroughBluetooth = false;
            // The sticky broadcast first reports the old disconnected state; only a failed or
            // ended connection ends the wait.
            if (previousState != AudioManager.SCO_AUDIO_STATE_DISCONNECTED)
            {
                isWaitingForAudioRouteChange = false;
            }
        }
        for (BluetoothEventsListener listener : listeners)
        {
            listener.onAudioStateChanged(state);
        }
    }

    void onCallButtonPressed(boolean isLongPress)
    {
        for (BluetoothEventsListener listener : listeners)
        {
            // Each listener gets exactly one of the two callbacks for each button release.
            if (isLongPress)
            {
                listener.onBluetoothCallButtonLongPressed();
            }
            else
            {
                listener.onBluetoothCallButtonPressed();
            }
        }
    }

    private void onHeadsetAvailable()
    {
        // The user's choice of the device wins over a newly available headset.
        if (isRoutedToDevice)
        {
            return;
        }
        if (isRingtonePlaying)
        {
            isRoutePending = true;
        }
        else
        {
            routeAudioThroughBluetooth();
        }
    }

    private void routeAudioThroughBluetooth()
    {
        // While a request is in flight these guards make repeated calls do nothing. isReleased
        // keeps a late broadcast from reopening SCO after release.
        if (isReleased || isAudioThroughBluetooth || isWaitingForAudioRouteChange || !isBluetoothDeviceAvailable())
        {
            return;
        }
        Log.d(TAG, "[bluetoothDevice] routeAudioThroughBluetooth");
        // Set before the AudioManager calls, so a broadcast that answers quickly finds the wait
        // already marked.
        isWaitingForAudioRouteChange = true;
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        audioManager.startBluetoothSco();
        audioManager.setBluetoothScoOn(true);
    }

    private void stopBluetoothAudio()
    {
        // AudioManager's own SCO flag is checked too, so SCO is turned off even when neither of
        // this manager's flags is set.
        if (isAudioThroughBluetooth || isWaitingForAudioRouteChange || audioManager.isBluetoothScoOn())
        {
            Log.d(TAG, "[bluetoothDevice] stopBluetoothAudio");
            audioManager.setBluetoothScoOn(false);
            audioManager.stopBluetoothSco();
        }
        // Both flags are cleared whether or not SCO was stopped above.
        isAudioThroughBluetooth = false;
        isWaitingForAudioRouteChange = false;
    }

    private void closeProxy(BluetoothProfile proxy)
    {
        try
        {
            // Any exception from closing is only logged, so release goes on.
            bluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, proxy);
        }
        catch (Exception e)
        {
            Log.e(TAG, "[bluetoothDevice] closeProfileProxy", e);
        }
    }
}
