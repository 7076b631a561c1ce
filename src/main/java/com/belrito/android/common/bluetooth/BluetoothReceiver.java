/*
 * Turns three kinds of broadcasts into calls on a BluetoothManager: headset connection changes,
 * SCO audio state updates and media button presses. The constructor that takes a manager also
 * stores it in a static field. An instance built with no arguments therefore uses the manager of
 * the most recently built receiver. createIntentFilter gives the actions the receiver is to be
 * registered for.
 */
package com.belrito.android.common.bluetooth;

import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.view.KeyEvent;
import android.view.ViewConfiguration;

import com.belrito.android.utils.Log;

/**
 * Passes Bluetooth headset broadcasts (connection, audio link, call button) to the call's
 * BluetoothManager. It is also the media button receiver; the system builds that instance with no
 * arguments, and it serves the manager of the current call.
 */
public class BluetoothReceiver extends BroadcastReceiver
{
    protected final static String TAG = Log.getTagClient(BluetoothReceiver.class);

    /**
     * Written by each constructor call that takes a manager; this class never clears it.
     */
    private static volatile BluetoothManager currentManager;

    private BluetoothManager bluetoothManager;

    public BluetoothReceiver()
    {
    }

    public BluetoothReceiver(BluetoothManager bluetoothManager)
    {
        this.bluetoothManager = bluetoothManager;
        currentManager = bluetoothManager;
    }

    public static IntentFilter createIntentFilter()
    {
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
        filter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
        filter.addAction(Intent.ACTION_MEDIA_BUTTON);
        return filter;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // The instance's own manager comes first; the static one serves instances made without
        // one.
        BluetoothManager manager = (bluetoothManager != null) ? bluetoothManager : currentManager;
        String action = intent.getAction();
        Log.d(TAG, "[bluetoothDevice] onReceive " + action);
        if (manager == null || action == null)
        {
            return;
        }

        if (BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(action))
        {
            // A missing extra counts as disconnected; connecting and disconnecting states are
            // ignored.
            int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED);
            if (state == BluetoothProfile.STATE_CONNECTED)
            {
                manager.onHeadsetConnected();
            }
            else if (state == BluetoothProfile.STATE_DISCONNECTED)
            {
                manager.onHeadsetDisconnected();
            }
        }
        else if (AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED.equals(action))
        {
            // A missing state reads as SCO_AUDIO_STATE_ERROR, which onAudioStateChanged treats as
            // neither connected nor disconnected and only forwards to the listeners.
            int state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_ERROR);
            int previousState = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_PREVIOUS_STATE, AudioManager.SCO_AUDIO_STATE_ERROR);
            manager.onAudioStateChanged(state, previousState);
        }
        else if (Intent.ACTION_MEDIA_BUTTON.equals(action))
        {
            KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            if (event != null && isCallButton(event.getKeyCode()))
            {
                // The press is reported when the button is released; held for the long press
                // time or longer, it is a long press.
                if (event.getAction() == KeyEvent.ACTION_UP)
                {
                    // Example: a key down at 1000 ms and up at 1600 ms is held 600 ms, a long
                    // press when the long press timeout is 600 ms or less.
                    boolean isLongPress = event.getEventTime() - event.getDownTime() >= ViewConfiguration.getLongPressTimeout();
                    manager.onCallButtonPressed(isLongPress);
                }
                // The down event of a call button is consumed too: in an ordered broadcast both
                // down and up stop here, so no later receiver acts on them.
                if (isOrderedBroadcast())
                {
                    abortBroadcast();
                }
            }
        }
    }

    private static boolean isCallButton(int keyCode)
    {
        // The hook, play/pause and call keys all count as the headset's call button.
        return keyCode == KeyEvent.KEYCODE_HEADSETHOOK || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
                || keyCode == KeyEvent.KEYCODE_CALL;
    }
}
