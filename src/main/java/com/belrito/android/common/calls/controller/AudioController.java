/*
 * Routes call audio among speaker, wired headset, handset and Bluetooth, and holds audio focus for
 * the call. The constructor only stores its collaborators; initBluetooth and
 * registerHeadsetPlugReceiver must be called separately to hook up Bluetooth and headset-plug
 * broadcasts, and release undoes both along with focus and speaker state. Every speaker change
 * passes through switchSpeakerphone, which reports each request to the SpeakerphoneListener.
 * Routing to speaker or handset runs on a fresh thread so any Bluetooth wait happens off the
 * caller. The headset receiver and the delayed mobile-call-ended thread read the shared
 * bluetoothManager, which stays null until initBluetooth finds Bluetooth hardware.
 */
package com.belrito.android.common.calls.controller;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

import com.belrito.android.common.bluetooth.BluetoothEventsListener;
import com.belrito.android.common.bluetooth.BluetoothManager;
import com.belrito.android.common.bluetooth.BluetoothReceiver;
import com.belrito.android.common.sip.SipCallManager;
import com.belrito.android.utils.Log;

/**
 * Audio controller for handling all audio from call.
 * Handles routing to bluetooth, headset and speaker.
 */
class AudioController
{
    protected final static String TAG = Log.getTagClient(AudioController.class);
    
    private Context mContext;
    private AudioManager audioManager;
    private SipCallManager sipCallManager;
    private SpeakerphoneListener speakerphoneListener;

    /**
     * Null until initBluetooth finds hardware, and set back to null by resetBluetooth; each use in
     * this class checks for null first or sits behind isBluetoothDeviceAvailable.
     */
    private BluetoothManager bluetoothManager;
    private BluetoothReceiver bluetoothReceiver;
    /**
     * Kept so that resetBluetooth can unregister the same media-button component that
     * initBluetooth registered.
     */
    private ComponentName remoteControlResponder;
    /**
     * Set by registerHeadsetPlugReceiver; unregisterHeadsetPlugReceiver skips the unregister while
     * it is null.
     */
    private WiredHeadsetBroadcastReceiver receiver;
    
    /**
     * Only logs focus changes, so losing focus changes neither the routing nor the speaker state.
     */
    private AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener()
    {

        @Override
        public void onAudioFocusChange(int focusChange)
        {
            Log.d(TAG, "[audioFocus] onAudioFocusChange: " + focusChange);
        }

    };

    public AudioController(Context context, SipCallManager sipCallManager, AudioManager audioManager, SpeakerphoneListener speakerphoneListener)
    {
        this.mContext = context;
        this.sipCallManager = sipCallManager;
        this.audioManager = audioManager;
        this.speakerphoneListener = speakerphoneListener;
    }

    /**
     * Has no effect unless initBluetooth has already created the Bluetooth manager, so it must be
     * called after initBluetooth.
     */
    public void setBluetoothListener(BluetoothEventsListener bluetoothListener)
    {
        if (bluetoothManager != null)
        {
            bluetoothManager.addListener(bluetoothListener);
        }
    }

    public void requestAudioFocus()
    {
        // Asks for transient focus on the music stream; the result code is only logged, so a
        // denied request does not stop the call.
        int result = audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        Log.d(TAG, "[audioFocus] result from request: " + result);
    }

    private void abandonAudioFocus()
    {
        if (audioManager != null)
        {
            int result = audioManager.abandonAudioFocus(audioFocusListener);
            Log.d(TAG, "[audioFocus] result from request: " + result);
        }
    }

    /**
     * Call once per setup: the field keeps only the latest receiver, and that is the one
     * unregisterHeadsetPlugReceiver removes.
     */
    public void registerHeadsetPlugReceiver()
    {
        this.receiver = new WiredHeadsetBroadcastReceiver();
        mContext.registerReceiver(receiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
    }

    private void unregisterHeadsetPlugReceiver()
    {
        if (receiver != null)
        {
            // Errors from unregistering, such as for a receiver that is not registered, are
            // swallowed so that release can carry on with its other steps.
            try
            {
                mContext.unregisterReceiver(receiver);
            }
            catch (Exception e)
            {
            }
        }
    }

    /**
     * The AudioManager is touched only when the requested state differs from the current one, but
     * the listener is notified on every call, so the UI stays in step even when nothing changed.
     */
    public void switchSpeakerphone(boolean on)
    {
        if (on != getSpeakerOn())
        {
            Log.d(TAG, "[bluetoothDevice] switchSpeakerphone " + on);
            setSpeakerOn(on);
        }
        if (speakerphoneListener != null)
        {
            speakerphoneListener.onSpeakerPhoneSwitched(on);
        }
    }

    public class WiredHeadsetBroadcastReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Log.d(TAG, "[bluetoothDevice] wiredheadset broadcast");
            if (Intent.ACTION_HEADSET_PLUG.equals(intent.getAction()))
            {
                // The state extra of ACTION_HEADSET_PLUG decides the branch: 1 or 2 is treated as
                // plugged in, any other value as unplugged.
                int state = intent.getExtras().getInt("state");
                if (state == 1 || state == 2)
                {
                    Log.v(TAG, "[WiredHeadsetBroadcastReceiver] ACTION_HEADSET_PLUG no speaker, headset is plug");
                    // Plugging in during a call forces the speaker off; outside a call nothing
                    // changes.
                    if (sipCallManager.isCurrentlyCalling())
                    {
                        switchSpeakerphone(false);
                    }
                }
                else
                {
                    Log.v(TAG, "[WiredHeadsetBroadcastReceiver] ACTION_HEADSET_PLUG speaker, headset is unplug");
                    if (sipCallManager.isCurrentlyCalling())
                    {
                        // If audio is on an available Bluetooth device, unplugging leaves it
                        // there; otherwise a video call goes to the speaker and a voice call to
                        // the earpiece, e.g. isVideoCall true leads to switchSpeakerphone(true).
                        if (!(isBluetoothDeviceAvailable() && bluetoothManager.isAudioThroughBluetooth()))
                            switchSpeakerphone(sipCallManager.isVideoCall());
                    }
                }
            }
        }
    }

    /**
     * Does nothing if a manager already exists or if the controller reports no Bluetooth hardware,
     * so repeated calls create at most one manager and one registered receiver.
     */
    public void initBluetooth()
    {
        CallController controller = CallController.getInstance();

        if (bluetoothManager == null)
        {
            if (controller.hasBluetoothHardware())
            {
                bluetoothManager = new BluetoothManager(mContext, audioManager);
                bluetoothReceiver = new BluetoothReceiver(bluetoothManager);
                IntentFilter btIntentFilter = BluetoothReceiver.createIntentFilter();
                mContext.registerReceiver(bluetoothReceiver, btIntentFilter);
                // The media-button component names BluetoothReceiver inside the controller
                // context's package, so button presses go to the same receiver class that handles
                // the Bluetooth broadcasts.
                remoteControlResponder = new ComponentName(controller.getContext().getPackageName(), BluetoothReceiver.class.getName());
                audioManager.registerMediaButtonEventReceiver(remoteControlResponder);
            }
        }
    }

    /**
     * The manager is released and nulled first so later calls take the non-Bluetooth paths; the
     * two try blocks are separate so a failure while resetting the mode or the media-button
     * receiver still lets the broadcast receiver be unregistered.
     */
    private void resetBluetooth()
    {
        if (bluetoothManager != null)
        {
            bluetoothManager.releaseManager();
            bluetoothManager = null;

            try
            {
                Log.d(TAG, "[bluetoothDevice] resetBluetooth audio manager mode: " + audioManager.getMode());
                // Puts the audio mode back to normal, ending whatever communication mode was in
                // effect during the call.
                audioManager.setMode(AudioManager.MODE_NORMAL);
                Log.d(TAG, "[bluetoothDevice] resetBluetooth audio changed manager mode: " + audioManager.getMode());
                audioManager.unregisterMediaButtonEventReceiver(remoteControlResponder);
            }
            catch (Exception e)
            {
                Log.e(TAG, "BT", e);
            }
            try
            {
                mContext.unregisterReceiver(bluetoothReceiver);
            }
            catch (Exception e)
            {
                Log.e(TAG, "BT", e);
            }
        }
    }

    /**
     * False when Bluetooth was never set up, so callers need no null check of their own.
     */
    public boolean isBluetoothDeviceAvailable()
    {
        boolean btDeviceAvailable = bluetoothManager != null && bluetoothManager.isBluetoothDeviceAvailable();
        return btDeviceAvailable;
    }

    public boolean isWaitingForAudioRouteChange()
    {
        return bluetoothManager != null && bluetoothManager.isWaitingForAudioRouteChange();
    }

    public boolean isAudioThroughBluetooth()
    {
        return bluetoothManager != null && bluetoothManager.isAudioThroughBluetooth();
    }

    public void notifyBluetoothRingtoneStarted()
    {
        if (bluetoothManager != null)
        {
            bluetoothManager.notifyBluetoothRingtoneStarted();
        }
    }

    public void notifyBluetoothRingtoneStopped()
    {
        if (bluetoothManager != null)
        {
            bluetoothManager.notifyBluetoothRingtoneStopped();
        }
    }

    public interface SpeakerphoneListener
    {
        public void onSpeakerPhoneSwitched(boolean on);
    }

    private void setSpeakerOn(boolean on)
    {
        audioManager.setSpeakerphoneOn(on);
    }

    public boolean getSpeakerOn()
    {
        return audioManager.isSpeakerphoneOn();
    }

    /**
     * Turns the speaker off through switchSpeakerphone, so the listener is also told false.
     */
    private void resetAudioManager()
    {
        if (audioManager != null)
        {
            switchSpeakerphone(false);
        }
    }

    /**
     * Returns at once; the routing runs on a new thread, so the speaker state changes some time
     * later.
     */
    public void audioThroughSpeaker()
    {
        Log.d(TAG, "[bluetoothDevice] audioThroughSpeaker ");
        new RouteAudioToDeviceThread(true).start();
    }

    public void audioThroughHandset()
    {
        Log.d(TAG, "[bluetoothDevice] audioThroughHandset ");
        new RouteAudioToDeviceThread(false).start();
    }

    /**
     * Unlike the speaker and handset paths, this runs on the caller's thread, turning the speaker
     * off before asking the manager for Bluetooth routing.
     */
    public void audioThroughBluetooth()
    {
        Log.d(TAG, "[bluetoothDevice] audioThroughBluetooth ");
        switchSpeakerphone(false);
        if (bluetoothManager != null)
        {
            bluetoothManager.routeAudioThroughBluetoothUICommand();
        }
    }

    /**
     * Asks the Bluetooth manager to route to the device, waits for its service connection and only
     * then sets the speaker; that wait is why this runs as a thread, and without Bluetooth it just
     * sets the speaker.
     */
    private class RouteAudioToDeviceThread extends Thread
    {
        private boolean switchSpeakerOn = false;

        public RouteAudioToDeviceThread(boolean switchSpeakerOn)
        {
            this.switchSpeakerOn = switchSpeakerOn;
        }

        @Override
        public void run()
        {
            if (bluetoothManager != null)
            {
                bluetoothManager.routeAudioThroughDeviceUICommand();
                bluetoothManager.waitForServiceConnection();
            }
            switchSpeakerphone(switchSpeakerOn);
        }
    }

    /**
     * Calls waitForServiceConnection on the caller's thread before checking routes. It re-routes
     * only when no Bluetooth device is available, or when one is but audio is neither on it nor
     * waiting to move there; e.g. with a device present and audio already on Bluetooth nothing
     * changes, while with no device and a wired headset plugged in, audio goes to the handset with
     * the speaker off.
     */
    public void tuneAudioForVideoCall()
    {
        if (bluetoothManager != null)
        {
            bluetoothManager.waitForServiceConnection();
        }
        if (!isBluetoothDeviceAvailable() || (!isWaitingForAudioRouteChange() && !isAudioThroughBluetooth()))
        {
            Log.d(TAG, "[bluetoothDevice] tuneAudioForVideoCall in if");
            if (audioManager.isWiredHeadsetOn())
                audioThroughHandset();
            else
                audioThroughSpeaker();
        }
    }

    /**
     * Undoes initBluetooth, requestAudioFocus and registerHeadsetPlugReceiver and turns the
     * speaker off; each step checks its own state, so release can run even when some setup steps
     * never happened.
     */
    public void release()
    {
        resetBluetooth();
        abandonAudioFocus();
        resetAudioManager();
        unregisterHeadsetPlugReceiver();
    }

    public void onMobileCallEnded()
    {
        if (bluetoothManager != null)
        {
            // The one-second delay runs on its own thread so the caller is not held up.
            new Thread()
            {
                @Override
                public void run()
                {
                    try
                    {
                        sleep(1000);
                    }
                    catch (InterruptedException e)
                    {
                    }
                    // Checked again after the sleep because release may have nulled the manager in
                    // the meantime; an interrupt just ends the wait early.
                    if (bluetoothManager != null)
                    {
                        bluetoothManager.mobileCallEnded();
                    }
                }
            }.start();
        }
    }
}
