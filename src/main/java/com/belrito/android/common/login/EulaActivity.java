/*
 * Shows the license agreement in a WebView and asks the user to accept or decline it. onCreate
 * hides the buttons and shows a progress dialog. A background thread then waits one second and
 * posts back to the UI thread, which loads the license HTML, attaches click handlers, reveals the
 * controls and hides the progress dialog. onClick confirms each choice in a themed dialog:
 * confirming acceptance stores the accepted flag and starts the login screen, while confirming
 * decline just finishes. The email icon sends the license by email without a dialog.
 */
package com.belrito.android.common.login;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrito.android.common.activity.ProgressActivity;
import com.belrito.android.common.activity.ThemedAlertDialog;
import com.belrito.android.common.configuration.UCSharedPreference;
import com.belrito.android.common.fragments.AboutFragment;
import com.belrito.android.common.utils.AccountHelper;
import com.belrito.android.utils.HtmlUtils;
import com.cellcom.cellapp.R;

public class EulaActivity extends AppCompatActivity implements View.OnClickListener {
    private static final String TAG = EulaActivity.class.getSimpleName();
    private Button acceptButton;

    private Button rejectButton;

    private ImageView emailLicenseImg;

    private WebView eulaView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_eula);

        // Wide viewport with overview mode scales the license page to the screen width; JavaScript
        // and zooming stay off, and the transparent background lets the layout's own background
        // show through.
        this.eulaView = (WebView) findViewById(R.id.eulaWebView);
        this.eulaView.getSettings().setUseWideViewPort(true);
        this.eulaView.getSettings().setLoadWithOverviewMode(true);
        this.eulaView.getSettings().setJavaScriptEnabled(false);
        this.eulaView.getSettings().setBuiltInZoomControls(false);
        this.eulaView.getSettings().setSupportZoom(false);
        this.eulaView.getSettings().setDisplayZoomControls(false);
        this.eulaView.setBackgroundColor(android.graphics.Color.TRANSPARENT);

        this.acceptButton = (Button) findViewById(R.id.eula_accept_button);
        this.rejectButton = (Button) findViewById(R.id.eula_reject_button);
        this.emailLicenseImg = (ImageView) findViewById(R.id.email_license_imgview);
        // The buttons and email icon stay hidden, with no click listeners, until the license text
        // is loaded, so no choice can be made before it is shown.
        this.acceptButton.setVisibility(View.GONE);
        this.rejectButton.setVisibility(View.GONE);
        this.emailLicenseImg.setVisibility(View.GONE);

        ProgressActivity.showProgressDialog(this);
        new Thread() {
            @Override
            public void run() {
                try {
                    // An interrupted sleep is ignored and the load goes ahead at once.
                    sleep(1000);
                } catch (InterruptedException e) {
                }
                // WebView and view changes must run on the UI thread, so the work started on the
                // background thread is posted back here.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The base URL points into the app's raw resources, so relative references
                        // inside the license HTML resolve there.
                        eulaView.loadDataWithBaseURL("file:///android_res/raw/", HtmlUtils.getHtmlContentData(EulaActivity.this, R.raw.license), "text/html", null, null);
                        acceptButton.setOnClickListener(EulaActivity.this);
                        rejectButton.setOnClickListener(EulaActivity.this);
                        emailLicenseImg.setOnClickListener(EulaActivity.this);
                        acceptButton.setText(EulaActivity.this.getString(R.string.eula_accept));
                        acceptButton.setVisibility(View.VISIBLE);
                        rejectButton.setText(EulaActivity.this.getString(R.string.eula_decline));
                        rejectButton.setVisibility(View.VISIBLE);
                        emailLicenseImg.setVisibility(View.VISIBLE);
                        ((TextView) findViewById(R.id.license)).setText(EulaActivity.this.getString(R.string.license_agreement));
                        ProgressActivity.hideProgressDialog(EulaActivity.this);
                    }
                });
            }
        }.start();
    }

    @Override
    public void onDestroy() {
        // Detaches this activity as the click handler of the two buttons before the view is torn
        // down.
        this.acceptButton.setOnClickListener(null);
        this.rejectButton.setOnClickListener(null);
        super.onDestroy();
    }

    @Override
    public void onClick(final View v) {
        // One builder serves both confirmation dialogs; the email case leaves it unused.
        ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(this);
        builder.setTitle(null);
        switch (v.getId()) {
            case R.id.email_license_imgview:
                AboutFragment.sendLicenseAgreementViaEmail(this);
                break;
            case R.id.eula_reject_button:
                // The decline message is formatted with the app name. "Review" only closes the
                // dialog and keeps the EULA on screen, while "decline and exit" finishes without
                // recording acceptance.
                builder.setMessage(String.format(getString(R.string.decline_content), getString(com.belrito.ums.R.string.app_name)));
                builder.setPositiveButton(R.string.review_eula, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int paramInt) {
                        dialog.dismiss();
                    }
                });
                builder.setNegativeButton(R.string.decline_exit, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int paramInt) {
                        dialog.dismiss();
                        finish();
                    }
                });
                builder.build().show();

                break;
            case R.id.eula_accept_button:
                builder.setMessage(getString(R.string.accept_content));
                builder.setPositiveButton(R.string.eula_accept, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int paramInt) {
                        // Acceptance is saved before the login activity starts, and this activity
                        // finishes so it is removed from the back stack.
                        UCSharedPreference.setLisenceAccepted(true);
                        AccountHelper.startLoginActivity(EulaActivity.this);
                        dialog.dismiss();
                        finish();
                    }
                });
                // Cancel closes the dialog and leaves the user on the EULA screen.
                builder.setNegativeButton(R.string.call_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int paramInt) {
                        dialog.dismiss();
                    }
                });
                builder.build().show();
                break;
            default:
                break;
        }
    }
}
