/*
 * A preference screen that lets the user switch logging, file writing of logs, packet logging and
 * crash reporting, and that mails or deletes the collected logs. Each checkbox is backed by a flag
 * in UCSharedPreference. The stored flags are pushed into Log and the XMPP manager when the view
 * is built and again in onStart, so runtime logging follows what was saved. onPreferenceChange
 * stores a toggle, applies its side effects, then republishes the overall logging info to
 * ClientCommonApplication. Enabling file writing may start a storage permission request, and its
 * result either applies the setting or rolls it back.
 */
package com.welmelin.android.common.ui.setting;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.widget.Toast;

import com.belrito.android.common.activity.ThemedAlertDialog;
import com.belrito.android.common.configuration.UCBuildTimeProperties;
import com.belrito.android.common.configuration.UCSharedPreference;
import com.belrito.android.utils.ApplicationVersion;
import com.belrito.android.utils.ExceptionHandler;
import com.belrito.android.utils.Log;
import com.cellcom.cellapp.R;
import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

import java.io.FileNotFoundException;

import org.belrito.common.application.ClientCommonApplication;

/**
 * Registers itself as the change listener for the four checkboxes set up in initView; the email
 * and delete entries and the call quality checkbox are handled through onPreferenceTreeClick
 * instead.
 */
public class TroubleshootingFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener {
    private static final String TAG = Log.getTagClient(TroubleshootingActivity.class);

    public static final String FRAGMENT_TAG = "TROUBLESHOOTING_FRAGMENT_TAG";

    /**
     * These keys must equal the android:key values in R.xml.troubleshooting_settings, because
     * findPreference looks each preference up by these strings.
     */
    private static final String LOGS_EMAIL_LOGS_KEY = "email_logs";
    private static final String LOGS_DELETE_LOGS_KEY = "delete_logs";

    private static final String LOGS_ENABLED_KEY = "logs_enabled_checkbox";
    private static final String LOGS_WRITING_ENABLED_KEY = "logs_writing_enabled_checkbox";
    private static final String PACKET_LOGS_ENABLED_KEY = "packet_logs_enabled_checkbox";
    private static final String CRASH_REPORTING_ENABLED_KEY = "crash_reporting_enabled_checkbox";
    private static final String CALL_QUALITY_INFO_ENABLED_KEY = "call_quality_info_enabled_checkbox";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
    }

    private void initView() {
        // The preferences must be inflated before any findPreference call below, or the lookups
        // find nothing.
        addPreferencesFromResource(R.xml.troubleshooting_settings);
        final CheckBoxPreference rootPreference = (CheckBoxPreference)findPreference(LOGS_ENABLED_KEY);
        // The stored flag drives both the checkbox and the global Log switch, so Log is brought in
        // line with the saved setting each time the screen is created.
        boolean isEnabled = UCSharedPreference.isLoggingEnabled();
        if (isEnabled) {
            Log.enableLogging();
        } else {
            Log.disableLogging();
        }
        rootPreference.setChecked(isEnabled);
        rootPreference.setOnPreferenceChangeListener(this);

        final CheckBoxPreference enableWrite2File = (CheckBoxPreference)findPreference(LOGS_WRITING_ENABLED_KEY);
        boolean isWritingEnabled = UCSharedPreference.isLogWritingEnabled();
        enableWrite2File.setChecked(isWritingEnabled);
        if (isWritingEnabled) {
            Log.enableWriteToFile();
        } else {
            Log.disableWriteToFile();
        }
        enableWrite2File.setOnPreferenceChangeListener(this);

        final CheckBoxPreference packetLoggingEnabled = (CheckBoxPreference)findPreference(PACKET_LOGS_ENABLED_KEY);
        final boolean isPacketLoggingEnabled = UCSharedPreference.isPacketLoggingEnabled();
        packetLoggingEnabled.setChecked(isPacketLoggingEnabled);
        // Here packet logging is applied from its own flag even when logging as a whole is off;
        // onStart, which runs after onCreate, forces it off in that case.
        ClientCommonApplication.getInstance().getXmppManager().updatePacketLogging(isPacketLoggingEnabled);
        packetLoggingEnabled.setOnPreferenceChangeListener(this);

        final CheckBoxPreference crashReportingEnabled = (CheckBoxPreference)findPreference(CRASH_REPORTING_ENABLED_KEY);
        // Only the checkbox is set here; ExceptionHandler and Crashlytics are touched only when
        // the user changes this value.
        crashReportingEnabled.setChecked(UCSharedPreference.isCrashReportingEnabled());
        crashReportingEnabled.setOnPreferenceChangeListener(this);
    }

    @Override
    public void onResume() {
        Log.detector(TAG, "onResume()#started");
        super.onResume();
        // Paired with notifyActivityStateChanged in onStop so the application can track when this
        // screen is in the foreground.
        ClientCommonApplication.getInstance().notifyActivityResume();
        Log.detector(TAG, "onResume()#finished");
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every return to the screen. When logging is off, Log file writing and XMPP
        // packet logging are switched off whatever their own flags say, while those two checkboxes
        // keep the state initView gave them.
        final CheckBoxPreference rootPreference = (CheckBoxPreference)findPreference(LOGS_ENABLED_KEY);
        boolean isEnabled = UCSharedPreference.isLoggingEnabled();
        rootPreference.setChecked(isEnabled);
        if (isEnabled) {
            Log.enableLogging();
            final CheckBoxPreference enableWrite2File = (CheckBoxPreference) findPreference(LOGS_WRITING_ENABLED_KEY);
            boolean isWritingEnabled = UCSharedPreference.isLogWritingEnabled();
            enableWrite2File.setChecked(isWritingEnabled);
            if (isWritingEnabled) {
                Log.enableWriteToFile();
            } else {
                Log.disableWriteToFile();
            }

            final CheckBoxPreference packetLoggingEnabled = (CheckBoxPreference)findPreference(PACKET_LOGS_ENABLED_KEY);
            final boolean isPacketLoggingEnabled = UCSharedPreference.isPacketLoggingEnabled();
            packetLoggingEnabled.setChecked(isPacketLoggingEnabled);
            ClientCommonApplication.getInstance().getXmppManager().updatePacketLogging(isPacketLoggingEnabled);
        } else {
            Log.disableLogging();
            Log.disableWriteToFile();
            ClientCommonApplication.getInstance().getXmppManager().updatePacketLogging(false);
        }
    }

    @Override
    public void onStop() {
        // The application is notified before super.onStop, while the fragment is still in its
        // started state.
        ClientCommonApplication.getInstance().notifyActivityStateChanged();
        super.onStop();
    }

    @Override
    public boolean onPreferenceChange(final Preference preference, final Object newValue) {
        final String key = preference.getKey();
        if (LOGS_ENABLED_KEY.equals(key)) {
            // The cast is valid because only checkbox preferences register this listener, so
            // newValue is always a Boolean.
            final boolean result = (Boolean) newValue;
            UCSharedPreference.setLoggingEnabled(result);

            // toggling logging resets file writing and packet logging
            UCSharedPreference.setPacketLoggingEnabled(false);
            UCSharedPreference.setLogWritingEnabled(false);
            // The checkboxes are cleared so the UI matches the false values just stored; the null
            // checks cover a key missing from the XML.
            CheckBoxPreference writeLogs = (CheckBoxPreference)findPreference(LOGS_WRITING_ENABLED_KEY);
            if(writeLogs != null) {
                writeLogs.setChecked(false);
            }
            CheckBoxPreference logPacketLogs = (CheckBoxPreference)findPreference(PACKET_LOGS_ENABLED_KEY);
            if(logPacketLogs != null) {
                logPacketLogs.setChecked(false);
            }
            ClientCommonApplication.getInstance().getXmppManager().updatePacketLogging(false);
        } else if (PACKET_LOGS_ENABLED_KEY.equals(key)) {
            final boolean result = (Boolean) newValue;
            UCSharedPreference.setPacketLoggingEnabled(result);
            ClientCommonApplication.getInstance().getXmppManager().updatePacketLogging(result);
        } else if (LOGS_WRITING_ENABLED_KEY.equals(key)) {
            final boolean result = (Boolean) newValue;
            // The new value is stored before the permission check. If the permission is then
            // denied, onRequestPermissionsResult sets it back to false.
            UCSharedPreference.setLogWritingEnabled(result);

            // Only asks when the storage permission is not already granted; otherwise nothing more
            // happens here.
            if(ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=  PackageManager.PERMISSION_GRANTED){
                requestPermission();
            }
        } else if (CRASH_REPORTING_ENABLED_KEY.equals(key)) {
            final boolean result = (Boolean) newValue;
            UCSharedPreference.setCrashReportingEnabled(result);
            ExceptionHandler.getInstance().setEnabled(result);
            // With local crash saving, only the stored flag and ExceptionHandler change. Otherwise
            // enabling starts Crashlytics through Fabric, and disabling shows an informational
            // dialog with a single OK button.
            if (!UCBuildTimeProperties.SAVE_CRASHES_LOCALLY) {
                if (result) {
                    Fabric.with(getActivity(), new Crashlytics());
                } else {
                    ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(getActivity());
                    builder.setTitle(getString(R.string.pref_crash_reporting));
                    builder.setMessage(getString(R.string.crash_reporting_is_turned_off));
                    builder.setPositiveButton(R.string.call_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

                    ThemedAlertDialog dialog = builder.build();
                    dialog.show();
                }
            }
        }

        // Runs after every change, whichever key it was, and rebuilds the logging info from the
        // stored flags. For example, turning packet logging on while logging is on and file
        // writing is off gives setLoggingInfo(true, false, logs directory path, versionName). With
        // logging off it passes false, false and two empty strings.
        if(UCSharedPreference.isLoggingEnabled()) {
            try {
                ClientCommonApplication.getInstance().setLoggingInfo(
                        true,
                        UCSharedPreference.isLogWritingEnabled(),
                        Log.getLogsDirectory().getAbsolutePath(),
                        getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName);
            } catch (PackageManager.NameNotFoundException e) {
                // If the package lookup fails, the application's logging info is left as it was
                // and only the stack trace is printed.
                e.printStackTrace();
            }
        } else {
            ClientCommonApplication.getInstance().setLoggingInfo(false, false, "", "");
        }
        // Returning true accepts newValue, so the checkbox takes the new checked state.
        return true;

    }

    /**
     * shouldShowRequestPermissionRationale is true after an earlier denial. In that case a
     * non-cancelable dialog explains the need first, and its OK button makes the request.
     * Otherwise the request is made at once.
     */
    private void requestPermission() {
        if(ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            new ThemedAlertDialog.Builder(getActivity())
                    .setTitle(getString(R.string.permission_message_title))
                    .setMessage(String.format(getString(R.string.permission_message_body), getString(R.string.permission_group_storage)))
                    .setPositiveButton(R.string.call_ok, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Request code 102 must match the case handled in
                            // onRequestPermissionsResult.
                            ActivityCompat.requestPermissions(getActivity(),
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    102);
                            dialog.dismiss();
                        }
                    })
                    .setCancelable(false)
                    .build()
                    .show();
        } else {
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 102: {
                // An empty grantResults array, as from an interrupted request, counts as a denial.
                // On a grant, the flag stored in onPreferenceChange is applied, so Log starts
                // writing to file.
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    boolean isEnabled = UCSharedPreference.isLogWritingEnabled();
                    if (isEnabled) {
                        Log.enableWriteToFile();
                    } else {
                        Log.disableWriteToFile();
                    }
                } else {
                    // On denial, both the stored flag and the checkbox are reset, so the screen
                    // does not show file writing as on without the permission.
                    UCSharedPreference.setLogWritingEnabled(false);
                    final CheckBoxPreference enableWrite2File = (CheckBoxPreference) findPreference(LOGS_WRITING_ENABLED_KEY);
                    enableWrite2File.setChecked(false);
                }
            }
        }
        // The superclass is called for every request code, including ones not handled above.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public boolean onPreferenceTreeClick(final PreferenceScreen preferenceScreen, final Preference preference) {
        final String key = preference.getKey();
        try {
            if (LOGS_EMAIL_LOGS_KEY.equals(key)) {
                // The logs are shared as one zip archive through the system send action.
                final Intent eMailIntent = new Intent(Intent.ACTION_SEND);
                eMailIntent.setType("application/zip");
                // A recipient is added only when the build defines one; otherwise the user fills
                // it in in the mail app.
                if (!TextUtils.isEmpty(UCBuildTimeProperties.TROUBLESHOOTING_EMAIL)) {
                    eMailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{UCBuildTimeProperties.TROUBLESHOOTING_EMAIL});
                }

                String subject;
                try {
                    // The subject combines the app name, the device model and Android release
                    // joined by a space, and the app version. If any of these lookups throws, the
                    // plain subject string is used instead.
                    subject = getString(R.string.log_report_email_subject, getString(com.belrito.ums.R.string.app_name), Build.MODEL + " " + Build.VERSION.RELEASE, ApplicationVersion.getApplicationVersion(getActivity()));
                } catch (Exception ignore) {
                    subject = getString(R.string.log_report_email_subject);
                }

                eMailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                eMailIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.log_report_email_body));

                // the file provider authority has to be defined in AndroidManifest.xml
                eMailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // FileProvider turns the archive into a content URI, and the read-grant flag above
                // lets the receiving app open it. If the archive file is missing, the
                // FileNotFoundException is caught at the end of this method.
                eMailIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getActivity(), "belrito.authorities.android.provider", Log.getLogsArchiveFile()));

                startActivity(Intent.createChooser(eMailIntent, getString(R.string.send_mail_chooser_text)));
                return true;
            } else if (LOGS_DELETE_LOGS_KEY.equals(key)) {
                // Logs are deleted only from the positive button; cancelling, tapping outside or
                // the negative button leaves them untouched.
                ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(getActivity());
                builder.setMessage(R.string.clear_all_logs_question_mark);
                builder.setPositiveButton(R.string.clear_logs, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, int which) {
                        Log.deleteAllLogs();
                        Toast.makeText(getActivity(), R.string.logs_deleted, Toast.LENGTH_SHORT).show();
                        dialog.dismiss();
                    }
                });

                builder.setNegativeButton(R.string.call_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                builder.setCancelable(true);
                builder.setCanceledOnTouchOutside(true);

                ThemedAlertDialog dialog = builder.build();
                dialog.show();
                return true;
            }else if (CALL_QUALITY_INFO_ENABLED_KEY.equals(key)) {
                // The checkbox toggles itself before the tree click is reported, so isChecked
                // already holds the new value. This branch then falls through to return false.
                CheckBoxPreference callQualityCheckbox = (CheckBoxPreference)preference;
                UCSharedPreference.setCallQualityInfoEnabled(callQualityCheckbox.isChecked());
            }
        } catch (final FileNotFoundException ignore) {
            // Reached only when the log archive cannot be found; the click still counts as
            // handled.
            Toast.makeText(getActivity(), R.string.no_log_file, Toast.LENGTH_SHORT).show();
            return  true;
        }
        // Returning false lets the default handling run for keys not consumed above.
        return false;
    }
}
