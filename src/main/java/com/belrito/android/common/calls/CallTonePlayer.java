/*
 * Plays call-progress tones from the app's raw resources on the voice-call stream, and builds a
 * looping player for the phone ringtone. Each play method first releases any running tone, so one
 * instance holds at most one player at a time. The stored tone type lets stopTone release only the
 * tone it names, or any tone when given NO_TONE. The ringtone helpers are static and do not touch
 * that state, and they leave preparing and starting the player to the caller.
 */
package com.belrito.android.common.calls;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.Settings;
import android.text.TextUtils;

import com.belrito.android.utils.Log;

import java.io.IOException;

import org.belrito.android.calling.R;

@SuppressWarnings("unused")
public class CallTonePlayer {

	private static final String TAG = CallTonePlayer.class.getSimpleName();
	
	/**
	 * Passing NO_TONE to stopTone makes it stop whatever tone is playing, while the other values
	 * each select a raw resource in setDataSource.
	 */
	public static final int NO_TONE = -1;
	public static final int BUSY = 0;
	public static final int OUTGOING = 2;
	public static final int WAITING = 3;
	public static final int HANDOVER = 4;
	private Context context;
	private MediaPlayer mediaPlayer = null;
	/**
	 * Type of the last tone started, which stopTone compares against; releasing the player does
	 * not reset it.
	 */
	private int toneType = NO_TONE;

	public CallTonePlayer(Context context) {
		this.context = context;
	}
		
	public void playBusyTone() {
		// Busy is the only tone played once, and the others loop until stopped.
		playTone(BUSY, false);
	}
	
	public void playOutgoingTone() {
		playTone(OUTGOING, true);
	}

	public void playWaitingTone() {
		playTone(WAITING, true);
	}
	
	public void playHandoverTone() {
		playTone(HANDOVER, true);
	}
	
	private void playTone(int toneType, boolean loop) {
		// Releases the previous player whatever its type, so a new tone replaces the old one
		// instead of overlapping it.
		stopTone(NO_TONE);
		this.toneType = toneType;
		Log.d(TAG, "playTone " + toneType + " " + this);
		mediaPlayer = new MediaPlayer();
		try {
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
			setDataSource(toneType);
			mediaPlayer.setLooping(loop);
			mediaPlayer.prepare();
			mediaPlayer.start();
		} catch (Exception e) {
			// Any failure is only logged, and mediaPlayer stays assigned, so the next stopTone
			// still releases it.
			Log.e(Log.getTagClient(getClass()), "", e);
		}
	}

	private void setDataSource(int toneType) throws IOException {
		switch (toneType) {
		case BUSY:
			setDataSourceFromResource(mediaPlayer, R.raw.busy);
			break;
		case OUTGOING:
			setDataSourceFromResource(mediaPlayer, R.raw.outgoing);
			break;
		case WAITING:
			setDataSourceFromResource(mediaPlayer, R.raw.waiting);
			break;
		case HANDOVER:
			setDataSourceFromResource(mediaPlayer, R.raw.reconnecting);
			break;
		// Any other value gives the player no source, so nothing is loaded for it.
		default:
			// not played
			break;
		}
	}
	
	private void setDataSourceFromResource(MediaPlayer player, int res) throws IOException {
	    // The descriptor covers only the resource's byte range, so its offset and length are
	    // passed on, and it is closed once the player has been given its source.
	    AssetFileDescriptor afd = context.getResources().openRawResourceFd(res);
	    if (afd != null) {
		    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
		    afd.close();
	    }
	}
	
	public void stopTone(int toneType) {
		Log.d(TAG, "stopTone " + toneType + " " + this);
		// Example: with the outgoing tone playing, stopTone(BUSY) does nothing, while
		// stopTone(OUTGOING) or stopTone(NO_TONE) releases the player.
		if ((this.toneType == toneType || NO_TONE == toneType) && mediaPlayer != null) {
			try {
				// The player is stopped if it is still playing, then always released.
				if (mediaPlayer.isPlaying()) {
					mediaPlayer.stop();
				}
				mediaPlayer.reset();
			} catch (Exception e) {
			}
			// Release runs even when stop or reset threw, and nulling the field keeps a later
			// stopTone from touching the released player.
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}
	
	/**
	 * Returns a looping player that is not yet prepared, so the caller must prepare and start it.
	 * The default ringtone URI is tried first, and the bundled phone resource is used when there
	 * is none or setting it throws. If that also fails, the player is returned without a source.
	 */
	public static MediaPlayer getRingToneTypePhone(Context context) {
		String phoneRingToneStr = getPhoneRingToneStr(context);
		MediaPlayer ringtoneMediaPlayer = new MediaPlayer();
		if (!TextUtils.isEmpty(phoneRingToneStr)) {
    		Uri uri = Uri.parse(phoneRingToneStr);
			try {
                ringtoneMediaPlayer.setDataSource(context, uri);
                ringtoneMediaPlayer.setLooping(true);
                return ringtoneMediaPlayer;
			} catch (Exception e) {
			}
		}
		// play default ring tone
		try {
    		AssetFileDescriptor afd = context.getResources().openRawResourceFd(R.raw.phone);
            ringtoneMediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getDeclaredLength());
            ringtoneMediaPlayer.setLooping(true);
		} catch (Exception e2) {
		}
        return ringtoneMediaPlayer;
        
	}
	
    /**
     * @param context a context
     * @return Phone ringtone URI as a String or null if it's missing
     */
    public static String getPhoneRingToneStr(Context context) {
    	Uri ringtoneUri = null;
    	try {
    		ringtoneUri = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE);
    	} catch (Exception e) {
    	}
    	// Falls back to the settings alias for the default ringtone when the actual default cannot
    	// be read.
    	if (ringtoneUri == null) {
            try {
            	ringtoneUri = Settings.System.DEFAULT_RINGTONE_URI;
            } catch (Exception e) {
            }
        	if (ringtoneUri == null) {
        		return null;
        	}
    	}
    	String result = ringtoneUri.toString();
    	// An empty URI string is returned as null, so callers need only a null check.
    	if (TextUtils.isEmpty(result)) {
    		result = null;
    	}
    	return result;
    }
}
