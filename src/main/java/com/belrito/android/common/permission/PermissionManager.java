/*
 * Checks runtime permissions against the CallController's context, with one method per feature.
 * Most checks return true only when every permission in their group is granted.
 * hasRingTonePermission instead passes when audio is disabled or the ringtone can still be opened.
 * hasAllPermissions combines the checks and requires the audio and video groups only when the
 * CallController reports those features as enabled. The two request codes are for callers to match
 * permission results.
 */
package com.belrito.android.common.permission;

import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.support.v4.content.ContextCompat;

import com.belrito.android.common.calls.CallTonePlayer;
import com.belrito.android.common.calls.controller.CallController;

public class PermissionManager {
    /**
     * Distinct request codes let the activity's permission callback tell a multi-permission
     * request from a storage-only one.
     */
    public static final int REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS = 101;
    public static final int REQUEST_CODE_PERMISSION_STORAGE =102;

    public static boolean hasVoipCallPermissions(){
        boolean hasRecordAudioPermission = (ContextCompat.checkSelfPermission(CallController.getInstance().getContext(), android.Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED);

        return hasRecordAudioPermission;
    }

    public static boolean hasVideoCallPermissions(){
        boolean hasCameraPermission =(ContextCompat.checkSelfPermission(CallController.getInstance().getContext(), android.Manifest.permission.CAMERA)== PackageManager.PERMISSION_GRANTED);
        boolean hasRecordAudioPermission =(ContextCompat.checkSelfPermission(CallController.getInstance().getContext(), android.Manifest.permission.RECORD_AUDIO)== PackageManager.PERMISSION_GRANTED);

        return (hasCameraPermission && hasRecordAudioPermission);
    }

    public static boolean hasMobileCallPermissions(){

        boolean hasCallPhonePermission = (ContextCompat.checkSelfPermission(CallController.getInstance().getContext(), android.Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED);
        boolean hasReadPhoneStatePermission= (ContextCompat.checkSelfPermission(CallController.getInstance().getContext(), android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED);

        return (hasReadPhoneStatePermission&&hasCallPhonePermission);
    }

    public static boolean hasContactsPermissions(){
        boolean hasReadContactsPermission= (ContextCompat.checkSelfPermission(CallController.getInstance().getContext(), android.Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED);
        boolean hasGetAccountsPermission= (ContextCompat.checkSelfPermission(CallController.getInstance().getContext(), android.Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED);

        return (hasReadContactsPermission&&hasGetAccountsPermission);
    }

    /**
     * Despite the name, this also requires write access to external storage.
     */
    public static boolean  hasCameraPermissions(){

        boolean hasCameraPermission= (ContextCompat.checkSelfPermission(CallController.getInstance().getContext(), android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED);
        boolean hasExternalStoragePermission= (ContextCompat.checkSelfPermission(CallController.getInstance().getContext(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);

        return (hasCameraPermission && hasExternalStoragePermission);
    }

    /**
     * Returns true when audio is disabled or storage permission is granted. Otherwise it returns
     * true only if a MediaPlayer accepts the phone ringtone URI as its data source, and any
     * exception from parsing or opening that URI yields false.
     */
    public static boolean hasRingTonePermission(){

        boolean hasStoragePermission=false;
        if(CallController.getInstance().isAudioEnabled()) {
            hasStoragePermission = (ContextCompat.checkSelfPermission(CallController.getInstance().getContext(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);

            if(!hasStoragePermission) {
                // Without storage permission, check that the ringtone can still be opened
                String incomingRingStr = CallTonePlayer.getPhoneRingToneStr(CallController.getInstance().getContext());
                try {
                    Uri ringToneUri = Uri.parse(incomingRingStr);
                    MediaPlayer mediaPlayer = new MediaPlayer();
                    mediaPlayer.setDataSource(CallController.getInstance().getContext(), ringToneUri);
                } catch (Exception e) {
                    return false;
                }
            }
        }
        return true;
    }

    public static boolean hasAllPermissions() {
        // Contacts and mobile call permissions are always required. For example, with audio
        // enabled and video disabled, the result is contacts && mobile && voip. The ringtone check
        // runs only when video is enabled, and it runs alongside the camera and audio check.
        return hasContactsPermissions() && hasMobileCallPermissions() && (!CallController.getInstance().isAudioEnabled() || hasVoipCallPermissions()) && (!CallController.getInstance().isVideoEnabled() || ( hasVideoCallPermissions() && hasRingTonePermission()));
    }

}
