/*
 * Callbacks that BluetoothManager delivers to each registered listener, in the order the listeners
 * were added.
 */
package com.belrito.android.common.bluetooth;

/**
 * Bluetooth headset events during a call: the call button, the headset coming and going, and the
 * state of the headset's audio link (an AudioManager.SCO_AUDIO_STATE_* value).
 */
public interface BluetoothEventsListener
{
    public void onBluetoothCallButtonPressed();

    public void onBluetoothCallButtonLongPressed();

    public void onBluetoothHeadsetConnected();

    public void onBluetoothHeadsetDisconnected();

    public void onAudioStateChanged(int state);
}
