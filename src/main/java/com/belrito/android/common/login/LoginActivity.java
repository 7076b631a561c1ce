/*
 * Drives the sign-in and sign-out screen as a small state machine over four stacked layouts:
 * server/phone entry, loading, credentials and signing progress, with only one visible at a time.
 * The action of the current intent picks the path in initActivity. A normal login restores or
 * prefills credentials and then either signs in at once or fetches the single sign-on provider
 * list before showing the credential form; logout, SSO results and edit requests take their own
 * branches. The actual sign-in and sign-out work is handed to the application's ConnectionManager,
 * which reports back through the one connectionEventListener; each terminal callback removes that
 * listener and switches to the UI thread. Confirmation, emergency-warning, emergency-location and
 * permission steps pause the login until continueLogin, cancelLogin or onPermissionsHandled is
 * called on the connection manager.
 */
package com.belrito.android.common.login;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.LocaleList;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Space;
import android.widget.TextView;
import android.widget.Toast;

import com.belrito.android.common.activity.DialogListAdapter;
import com.belrito.android.common.activity.DialogListItem;
import com.belrito.android.common.activity.MainActivity;
import com.belrito.android.common.activity.ThemedAlertDialog;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.configuration.UCBuildTimeProperties;
import com.belrito.android.common.configuration.UCConfiguration;
import com.belrito.android.common.configuration.UCSharedPreference;
import com.belrito.android.common.connection.Call911LoginListener;
import com.belrito.android.common.connection.Call911Manager;
import com.belrito.android.common.connection.ConnectionManager;
import com.belrito.android.common.fragments.LoginServerNumberFragment;
import com.belrito.android.common.listener.LoginEventsListener;
import com.belrito.android.common.permission.PermissionManager;
import com.belrito.android.common.utils.AccountHelper;
import com.belrito.android.common.utils.LoginUtils;
import com.belrito.android.common.view.LoginSSOGridItem;
import com.belrito.android.util.CommonFunction;
import com.belrito.android.util.IntentUtils;
import com.belrito.android.util.StringUtils;
import com.belrito.android.utils.ApplicationVersion;
import com.belrito.android.utils.Log;
import com.belrito.android.xsilibrary.XsiRequestManager;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.belrito.android.xsilibrary.sso.SsoIdp;
import com.cellcom.cellapp.R;
import com.welmelin.android.common.ui.setting.EditLoginInfoActivity;
import com.welmelin.android.common.ui.setting.PreferencesActivity;
import com.welmelin.android.common.util.ContextUtils;

import java.util.ArrayList;

import org.belrito.common.application.ClientCommonApplication;

/**
 * Also acts as the server/number fragment's callback, so a server change reloads the identity
 * provider list through the loading layout.
 */
public class LoginActivity extends AppCompatActivity implements LoginServerNumberFragment.OnServerChangedListener {
    private static final String TAG = Log.getTagClient(LoginActivity.class);
    /**
     * The four mutually exclusive screens; every show method and onStartLogin/disconnectFromServer
     * sets all four visibilities together, so adding a layout means updating each of them.
     */
    private View serverNumberLayout, loadingLayout, credentialsLayout, signingLayout;
    /**
     * Values for state; onKeyDown reads them to decide whether Back is swallowed, cancels the
     * login or falls through.
     */
    private static int STATE_SERVER_PHONE = 1;
    private static int STATE_LOADING = 2;
    private static int STATE_CREDENTIALS = 3;
    private static int STATE_SIGNING = 4;
    private static int STATE_SIGNING_CANCEL = 5;
    private static int STATE_LOGOUT = 6;
    /**
     * Which layout is showing, or whether a login, login cancel or logout is in flight.
     */
    private int state;
    /**
     * Providers shown as single sign-on buttons; filled in place by the loading thread, replaced
     * from the edit-login intent extra, or reassigned by onLogoutSuccess.
     */
    private ArrayList<SsoIdp> ssoIdps = new ArrayList<SsoIdp>();
    /**
     * The credentials being prefilled or signed in with; onStartLogin replaces it, and the
     * emergency location flow and onLoginSuccess read it afterwards.
     */
    private SigningUserInfo currentUserInfo;
    private AccountHelper accountHelper;
    /**
     * Set from launchSsoBrowserScreen when an SSO browser flow starts, then compared with the
     * encrypted-token extra of the returning ACTION_SSO_LOGIN intent; a mismatch is treated as a
     * failed SSO login.
     */
    private boolean isTokenEncrypted = false;
    /**
     * Set by the loading layout's Cancel button so a late provider list result does not switch the
     * screen to the credential form; cleared on every new load.
     */
    private boolean shouldCancel;
    /**
     * Incremented for each provider list fetch; a fetch delivers its result only if no newer fetch
     * has started since, so a slow older thread cannot overwrite a newer list.
     */
    private int loadGeneration;
    /**
     * True while the password field holds a password that came from storage rather than typing;
     * while true the show-password toggle stays disabled. Cleared once the field is emptied.
     */
    private boolean isPasswordPrepopulated = false;
    /**
     * Guards the ACTION_LOGIN branch; the shown code only ever sets it to true, so a repeated
     * ACTION_LOGIN intent on the same instance does nothing.
     */
    private boolean isLogingIn;
    /**
     * Created only when the login asks for an emergency location update; onLoginSuccess releases
     * its emergency call if one was made.
     */
    private Call911Manager call911Manager;
    /**
     * Set when the emergency location step must finish after the user returns to this screen;
     * onResume consumes it and continues the login.
     */
    protected boolean isBasicEmergencyLocationUpdated;

    /**
     * Intent actions that select the branch in initActivity.
     */
    public static final String ACTION_LOGIN = "com.belrito.android.common.login.LoginActivity.ACTION_LOGIN";
    public static final String ACTION_LOGOUT = "com.belrito.android.common.login.LoginActivity.ACTION_LOGOUT";
    public static final String ACTION_SSO_LOGIN = "com.belrito.android.common.login.LoginActivity.ACTION_SSO_LOGIN";
    public static final String ACTION_SSO_LOGIN_FAILED = "com.belrito.android.common.login.LoginActivity.ACTION_SSO_LOGIN_FAILED";
    public static final String ACTION_EDIT_LOGIN_INFO = "com.belrito.android.common.login.LoginActivity.ACTION_EDIT_LOGIN_INFO ";
    /**
     * Extras read by initActivity (token flag, provider list, user info, server change flag) and
     * by onLogoutSuccess (logout reason).
     */
    public static final String EXTRA_IS_TOKEN_ENCRYPTED = "com.belrito.android.common.login.LoginActivity.EXTRA_IS_TOKEN_ENCRYPTED";
    public static final String EXTRA_SSO_LIST = "com.belrito.android.common.login.LoginActivity.EXTRA_SSO_LIST";
    public static final String EXTRA_SIGNIN_USER_INFO = "com.belrito.android.common.login.LoginActivity.EXTRA_SIGNIN_USER_INFO";
    public static final String EXTRA_HAS_SERVER_CHANGE = "com.belrito.android.common.login.LoginActivity.EXTRA_HAS_SERVER_CHANGE";
    public static final String EXTRA_LOGOUT_REASON = "com.belrito.android.common.login.LoginActivity.EXTRA_LOGOUT_REASON";

    /**
     * Logout reasons; only the unauthorized and SIP force reasons lead to the forced-sign-out
     * dialog, every other value including the push reason shows a toast and finishes.
     */
    public static final int LOGOUT_REASON_NOT_SPECIFIED = 0x00;
    public static final int LOGOUT_REASON_XSI_UNAUTHORIZED = 0x0A;
    public static final int LOGOUT_REASON_SIP_FORCE_LOGOUT = 0x14;
    public static final int LOGOUT_REASON_PN_FORCE_LOGOUT = 0x1E;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "onCreate()#started this=" + this.toString());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);

        serverNumberLayout = findViewById(R.id.login_server_number_fragment);
        loadingLayout = findViewById(R.id.login_loading_layout);
        credentialsLayout = findViewById(R.id.login_credentials_layout);
        signingLayout = findViewById(R.id.login_signing_layout);
        TextView signin = (TextView)signingLayout.findViewById(R.id.signin);
        signin.setTextColor(ContextCompat.getColor(this, R.color.LoginText));
        ProgressBar progressBar = (ProgressBar)signingLayout.findViewById(R.id.progressbar);
        // mutate gives this progress bar its own drawable state, so the color filter does not tint
        // other views that share the same drawable.
        Drawable progressDrawable = progressBar.getIndeterminateDrawable().mutate();
        progressDrawable.setColorFilter(ContextCompat.getColor(this, R.color.LoginText), PorterDuff.Mode.MULTIPLY);
        progressBar.setIndeterminateDrawable(progressDrawable);
        // The login layouts supply their own chrome, so any action bar is hidden.
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        LinearLayout.LayoutParams upperLayoutParams;
        LinearLayout.LayoutParams lowerLayoutParams;
        // Must be set before initActivity, whose remember-password branch asks accountHelper for
        // the stored password.
        accountHelper = ClientCommonApplication.getInstance().getAccountHelper();
        initActivity();

        // Tablets lock to landscape and cap the content width with login_screen_max_width; phones
        // lock to portrait and use the full width.
        if(ClientCommonApplication.getInstance().isTablet()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            upperLayoutParams = new LinearLayout.LayoutParams(getResources().getDimensionPixelOffset(R.dimen.login_screen_max_width), LinearLayout.LayoutParams.WRAP_CONTENT);
            lowerLayoutParams = new LinearLayout.LayoutParams(getResources().getDimensionPixelOffset(R.dimen.login_screen_max_width), LinearLayout.LayoutParams.MATCH_PARENT);

        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            upperLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lowerLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

        }
        // Centering matters on tablets, where the fixed-width blocks would otherwise sit at the
        // start edge.
        upperLayoutParams.gravity = Gravity.CENTER;
        lowerLayoutParams.gravity = Gravity.CENTER;

        // The same parameter objects are shared by the top blocks of several layouts; only the
        // credential bottom block uses the MATCH_PARENT height variant.
        serverNumberLayout.findViewById(R.id.login_server_number_inner_layout).setLayoutParams(upperLayoutParams);
        credentialsLayout.findViewById(R.id.login_top_layout).setLayoutParams(upperLayoutParams);
        credentialsLayout.findViewById(R.id.login_sso_layout).setLayoutParams(upperLayoutParams);
        loadingLayout.findViewById(R.id.login_loading_inner_layout).setLayoutParams(upperLayoutParams);
        credentialsLayout.findViewById(R.id.login_bottom_layout).setLayoutParams(lowerLayoutParams);
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Set by continueLoginOnResume while the emergency location screen was open; resuming here
        // is the signal that the paused login may continue, and the flag is cleared first so it
        // runs only once.
        if (isBasicEmergencyLocationUpdated) {
            isBasicEmergencyLocationUpdated = false;
            ClientCommonApplication.getInstance().getConnectionManager().continueLogin();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Without setIntent, getIntent in initActivity would still return the first intent and
        // repeat its action.
        setIntent(intent);
        initActivity();
    }

    /**
     * Dispatches on the intent action. ACTION_LOGIN builds currentUserInfo from saved preferences
     * and either signs in straight away or shows the server/phone or loading layout; the other
     * actions handle logout, SSO results and editing. An unknown or null action leaves the screen
     * as it is.
     */
    private void initActivity() {
        String action = getIntent().getAction();
        // Until the licence is accepted every action is redirected to the EULA screen and this
        // activity finishes.
        if(!UCSharedPreference.isLisenceAccepted()) {
            Intent loginIntent = IntentUtils.createSingleTopActivityIntent(this, EulaActivity.class);
            startActivity(loginIntent);
            finish();
        }else if (ACTION_LOGIN.equals(action)) {

            if (!isLogingIn) {
                isLogingIn = true;
                // restoreInfo can still fail, and then the code falls back to the normal prefill
                // branches below.
                boolean shouldRestoreLastSession = UCSharedPreference.hasRestoreInfo();

                if(shouldRestoreLastSession) {
                    shouldRestoreLastSession = UCSharedPreference.restoreInfo();
                }

                String lastLoggedInUser = UCSharedPreference.getLastLoggedInUser();
                String lastUserPass;
                boolean isToken = UCSharedPreference.isUsingToken();

                // Exactly one source fills currentUserInfo: a restored session keeps its user,
                // password and token flag; a token session that was not restored starts blank; a
                // remember-password build fetches the stored password for the last user; otherwise
                // every stored password is wiped and only the user name is kept.
                if (shouldRestoreLastSession) {
                    lastUserPass = UCSharedPreference.getLastLoggedInPassword();
                    boolean shouldRememberPass = UCSharedPreference.shouldRememberPassword();
                    currentUserInfo = new SigningUserInfo(lastLoggedInUser, lastUserPass, isToken, shouldRememberPass);
                } else if (isToken) {
                    // A token can't be typed into the form, so nothing is prefilled and the token
                    // flag is dropped.
                    currentUserInfo = new SigningUserInfo("", "", false);
                } else if (UCBuildTimeProperties.REMEMBER_PASSWORD) {
                    boolean shouldRememberPass = UCSharedPreference.shouldRememberPassword();
                    lastUserPass = accountHelper.getUserPassword(lastLoggedInUser, shouldRememberPass);
                    currentUserInfo = new SigningUserInfo(lastLoggedInUser, lastUserPass, shouldRememberPass);
                } else {
                    clearAllPasswords();
                    currentUserInfo = new SigningUserInfo(lastLoggedInUser, "", false);
                }

                // Without storage permission, log file writing is turned off both in preferences
                // and in the logger.
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    UCSharedPreference.setLogWritingEnabled(false);
                    Log.disableWriteToFile();
                }

                // An automatic sign-in happens only if the last session ended logged in and both
                // account and password are present; otherwise the user goes through the
                // server/phone or credential screens.
                boolean shouldAutoSignin = UCSharedPreference.isLoggedIn();
                if (shouldAutoSignin && currentUserInfo.hasCredentials()) {
                    onStartLogin(currentUserInfo);
                } else {
                    // initServerPhoneLayout returns false when the server and phone are already
                    // known, and then the provider list is loaded instead.
                    if (!initServerPhoneLayout()) {
                        showLoadingLayout();
                    }
                }
            }
        } else if (ACTION_LOGOUT.equals(action)) {
            disconnectFromServer();
        } else if (ACTION_SSO_LOGIN.equals(action)) {
            // The extra must match the flag recorded when the browser flow was launched; a match
            // clears the flag and signs in with the user info carried in the intent.
            boolean encryptedToken = getIntent().getBooleanExtra(EXTRA_IS_TOKEN_ENCRYPTED, false);
            if (isTokenEncrypted == encryptedToken) {
                isTokenEncrypted = false;
                SigningUserInfo userInfo = (SigningUserInfo)getIntent().getSerializableExtra(EXTRA_SIGNIN_USER_INFO);
                onStartLogin(userInfo);
            } else {
                onLoginFailed(getString(R.string.sso_login_failed));
            }
        } else if (ACTION_SSO_LOGIN_FAILED.equals(action)) {
            onLoginFailed(getString(R.string.sso_login_failed));
        } else if (ACTION_EDIT_LOGIN_INFO.equals(action)) {
            // The intent extra replaces the provider list reference outright; after a server
            // change the stored last user, password and token flag are wiped so stale credentials
            // are not prefilled.
            this.ssoIdps = (ArrayList<SsoIdp>)getIntent().getSerializableExtra(EXTRA_SSO_LIST);
            boolean hasServerChange = getIntent().getBooleanExtra(EXTRA_HAS_SERVER_CHANGE, false);
            if (hasServerChange) {
                resetCurrentUserInfo();
            }
            showCredentialsLayout();
        }
    }

    /**
     * Returns true when it had to show the server/phone layout. It is skipped when there is a
     * single hardcoded URL, or a stored XSI URL found in the login URLs, and in addition either a
     * phone number is saved or the build has no phone field. Example: stored URL in the list, no
     * phone saved, phone field present gives true.
     */
    private boolean initServerPhoneLayout() {

        boolean hasPhoneNumber = (!TextUtils.isEmpty(UCSharedPreference.getOwnPhoneNumber()));
        String loginUrl = UCSharedPreference.getXsiURL();
        boolean hasLoginUrl = !TextUtils.isEmpty(loginUrl);
        boolean hasNoPhone =  !ContextUtils.hasLoginPhoneField(this);
        boolean displayed = true;
        if ((LoginUtils.hasSingleHardcodedUrl() || (hasLoginUrl && LoginUtils.containsLoginUrl(loginUrl)))
                && (hasPhoneNumber || hasNoPhone)) {
            displayed = false;
        } else {
            showServerPhoneLayout();
        }
        return displayed;
    }

    /**
     * Shows the server/phone entry layout, hides the other three and sets the matching state.
     */
    private void showServerPhoneLayout() {
        state = STATE_SERVER_PHONE;
        serverNumberLayout.setVisibility(View.VISIBLE);
        loadingLayout.setVisibility(View.GONE);
        credentialsLayout.setVisibility(View.GONE);
        signingLayout.setVisibility(View.GONE);
    }

    /**
     * Clears the four last-login preferences and blanks the in-memory user info, so neither the
     * form nor onStartLogin sees the old account.
     */
    private void  resetCurrentUserInfo() {
        // We need to reset last used info, otherwise it will be used during SSO login and by default during normal login
        UCSharedPreference.setLastLoggedInUser("");
        UCSharedPreference.setLastLoggedInPassword("");
        UCSharedPreference.setRememberPassword(false);
        UCSharedPreference.setIsUsingToken(false);
        currentUserInfo = new SigningUserInfo("", "", false);
    }

    /**
     * Shows the spinner with a Cancel button and fetches the identity provider list on a
     * background thread; the result opens the credential form unless the user cancelled or a newer
     * fetch has started.
     */
    private void showLoadingLayout() {
        state = STATE_LOADING;
        serverNumberLayout.setVisibility(View.GONE);
        loadingLayout.setVisibility(View.VISIBLE);
        credentialsLayout.setVisibility(View.GONE);
        signingLayout.setVisibility(View.GONE);

        // Cleared so that cancelling an earlier load does not block this one.
        shouldCancel = false;

        ProgressBar progressBar  = (ProgressBar)loadingLayout.findViewById(R.id.login_loading_progressbar);
        Drawable progressDrawable = progressBar.getIndeterminateDrawable().mutate();
        progressDrawable.setColorFilter(ContextCompat.getColor(this, R.color.LoginText), PorterDuff.Mode.MULTIPLY);
        progressBar.setIndeterminateDrawable(progressDrawable);

        Button cancel = (Button)loadingLayout.findViewById(R.id.login_cancel);
        cancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                shouldCancel = true;
                boolean hasNoPhone =  !ContextUtils.hasLoginPhoneField(LoginActivity.this);
                 // With one hardcoded URL and no phone field there is no server/phone screen to go
                 // back to, so Cancel acts like Back instead.
                 if (LoginUtils.hasSingleHardcodedUrl() && hasNoPhone) {
                    onBackPressed();
                } else {
                    showServerPhoneLayout();
                }
            }
        });

        // Captured by the thread and compared with the field on the UI thread; for example, two
        // quick server changes make generations 1 and 2, and only generation 2 updates the list.
        final int generation = ++loadGeneration;
        new Thread("getSsoThread") {
            public void run() {
                ArrayList<SsoIdp> downloadedIdps = new ArrayList<SsoIdp>();
                // A failed request leaves the list empty, so the form still appears, only without
                // SSO buttons.
                try {
                    downloadedIdps = XsiRequestManager.getSsoIdpList(LoginActivity.this,
                                            CommonFunction.generateUserAgent(LoginActivity.this),
                                            UCSharedPreference.getServerUrl(),
                                            UCBuildTimeProperties.SSO_CONTEXT);
                } catch (XsiException xsiException) {
                    // do nothing in this case
                }
                final ArrayList<SsoIdp> result = downloadedIdps;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Both checks run on the UI thread, where shouldCancel and loadGeneration
                        // are written, so they see the latest values.
                        if (!shouldCancel && generation == loadGeneration) {
                            ssoIdps.clear();
                            ssoIdps.addAll(result);
                            showCredentialsLayout();
                        }
                    }
                });
            }
        }.start();
    }

    /**
     * Shows the credential form and fills it from currentUserInfo, then wires the text watchers,
     * settings menu, forgot-password link and sign-in button. It is called again after failures,
     * declines and forced sign-outs, and it resets the form each time.
     */
    private void showCredentialsLayout() {

        state = STATE_CREDENTIALS;
        serverNumberLayout.setVisibility(View.GONE);
        loadingLayout.setVisibility(View.GONE);
        credentialsLayout.setVisibility(View.VISIBLE);
        signingLayout.setVisibility(View.GONE);

        populateSsoGrid();

        final EditText usernameEdit = (EditText)credentialsLayout.findViewById(R.id.username);
        final EditText passwordEdit = (EditText)credentialsLayout.findViewById(R.id.password);

        final TextInputLayout passwordLayout = (TextInputLayout)credentialsLayout.findViewById(R.id.passwordLayout);
        final CompoundButton rememberPassword = (CompoundButton)credentialsLayout.findViewById(R.id.remember_password);
        final ImageView settingsButton = (ImageView)credentialsLayout.findViewById(R.id.settings_button);
        final Button signInButton = (Button)credentialsLayout.findViewById(R.id.signin);

        String username = currentUserInfo.getAccount();
        String defaultDomain = UCSharedPreference.getXsiDomain();
        // The default domain is hidden in the form and added back by onLoginButtonClick; for
        // example, account "x@d" with domain "d" is shown as "x".
        if (!TextUtils.isEmpty(defaultDomain) && !TextUtils.isEmpty(username) && username.contains(defaultDomain)) {
            username = username.replace("@" + defaultDomain, "");
        }

        // Token sessions prefill nothing, since there is no password to show.
        if (currentUserInfo.isUsingToken()) {
            usernameEdit.setText("");
            passwordEdit.setText("");
        } else {
            usernameEdit.setText(username);
            String password = currentUserInfo.getPassword();
            isPasswordPrepopulated = !TextUtils.isEmpty(password);
            passwordEdit.setText(password);
        }

        // The remember checkbox can only be ticked while a password is present; builds without the
        // feature hide it.
        if (UCBuildTimeProperties.REMEMBER_PASSWORD) {
            initRememberPassword(rememberPassword);
            rememberPassword.setEnabled(!TextUtils.isEmpty(passwordEdit.getText().toString()));
        } else {
            rememberPassword.setVisibility(View.GONE);
        }

        // Any edit to the user name clears the password and unticks remember, so a stored password
        // is not carried over to a different account name.
        usernameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                passwordEdit.setText("");
                rememberPassword.setChecked(false);
            }
        });
        // Keeps the keyboard from switching to the full-screen extract editor in landscape, so the
        // login layout stays visible.
        usernameEdit.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        passwordEdit.setTypeface(usernameEdit.getTypeface());
        passwordEdit.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        passwordEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                updateSignInButton(usernameEdit, passwordEdit, signInButton);
                boolean isPasswordEmpty = StringUtils.isEmpty(s.toString());
                rememberPassword.setEnabled(!isPasswordEmpty);

                if (isPasswordEmpty) {
                    passwordLayout.setPasswordVisibilityToggleEnabled(false);
                    isPasswordPrepopulated = false;
                } else if (isPasswordPrepopulated) {
                    passwordLayout.setPasswordVisibilityToggleEnabled(false);
                } else {
                    passwordLayout.setPasswordVisibilityToggleEnabled(true);
                }
            }
        });

        // Starts disabled whatever the field holds; the watcher above enables it only after the
        // user has typed.
        passwordLayout.setPasswordVisibilityToggleEnabled(false);

        // The typed values are copied into currentUserInfo before other screens open, so a later
        // showCredentialsLayout refills the form with them.
        settingsButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                currentUserInfo.setAccount(usernameEdit.getText().toString().trim());
                currentUserInfo.setPassword(passwordEdit.getText().toString());
                currentUserInfo.setRememberPassword(rememberPassword.isChecked());
                ArrayList<DialogListItem> items = new ArrayList<DialogListItem>();
                // Command codes 0x01 and 0x02 are matched in the item click handler below to
                // choose which settings screen opens.
                items.add(new DialogListItem(getString(R.string.preferences), 0x01));
                // Edit login info is offered only when there is something to edit: a phone field,
                // more than one login menu item, or a single item marked manual.
                if(ContextUtils.hasLoginPhoneField(LoginActivity.this)  || LoginUtils.getLoginMenuItems().size() > 1|| (LoginUtils.getLoginMenuItems().size() == 1 && LoginUtils.getLoginMenuItems().get(0).isManual())){
                    items.add(new DialogListItem(getString(R.string.edit_login_info), 0x02));
                }
                final DialogListAdapter optionsAdapter = new DialogListAdapter(LoginActivity.this, items);
                ListView optionsList = new ListView(LoginActivity.this);
                optionsList.setDivider(ContextCompat.getDrawable(LoginActivity.this, R.color.Separators));
                optionsList.setDividerHeight(1);
                optionsList.setCacheColorHint(ContextCompat.getColor(LoginActivity.this, R.color.ContentBackground));
                optionsList.setAdapter(optionsAdapter);

                ThemedAlertDialog.Builder optionsBuilder = new ThemedAlertDialog.Builder(LoginActivity.this);

                optionsBuilder.setNegativeButton(R.string.call_cancel, null)
                                .setContentView(optionsList)
                                .setCancelable(true)
                                .setCanceledOnTouchOutside(true);
                final ThemedAlertDialog optionsDialog = optionsBuilder.build();

                optionsList.setOnItemClickListener(new OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
                        // Whichever item is chosen, the dialog is dismissed afterwards.
                        int cmd =  items.get(position).getCommand();
                        if (cmd == 0x01) {
                            Intent prefIntent = new Intent(LoginActivity.this, PreferencesActivity.class);
                            startActivity(prefIntent);
                        } else if (cmd == 0x02) {
                            Intent loginInfoIntent = new Intent(LoginActivity.this, EditLoginInfoActivity.class);
                            startActivity(loginInfoIntent);
                        }
                        optionsDialog.dismiss();
                    }
                });

                optionsDialog.show();
            }
        });

        // The link is shown only when this string resource is non-empty; its title falls back to
        // the link itself when the title resource is empty.
        String passLink = getString(R.string.forgotpasswordlink);

        if (!TextUtils.isEmpty(passLink))
        {
            String passTitle = getString(R.string.forgot_my_password);
            if (TextUtils.isEmpty(passTitle)) {
                passTitle = passLink;
            }
            TextView forgotPwd = (TextView)credentialsLayout.findViewById(R.id.forgotpwd);
            forgotPwd.setVisibility(View.VISIBLE);
            forgotPwd.setText(passTitle);
            forgotPwd.setOnClickListener(new OnClickListener () {
                @Override
                public void onClick(View view) {
                    // The language code of the first configured locale is appended as a query
                    // parameter, for example "fr" gives the link plus "?lang=fr"; "en" is kept
                    // when API 24+ reports no locales.
                    String language = "en";
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        LocaleList locales = CallController.getInstance().getContext().getResources().getConfiguration().getLocales();
                        if (locales.size() > 0) {
                            language = locales.get(0).getLanguage();
                        }
                    } else {
                        language = CallController.getInstance().getContext().getResources().getConfiguration().locale.getLanguage();
                    }
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(passLink+"?lang="+language));
                    // If no activity can open the link, the exception is swallowed and nothing
                    // happens.
                    try {
                        startActivity(browserIntent);
                    } catch (Exception e) { }

                }
            });
        }

        TextView tv_version = (TextView) credentialsLayout.findViewById(R.id.tv_version);
        if (null != tv_version) {
            tv_version.setText(ApplicationVersion.getApplicationVersion(this));
        }

        signInButton.setText(R.string.sign_in);
        signInButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onLoginButtonClick(usernameEdit, passwordEdit, rememberPassword);
                ContextUtils.hideSoftInput(LoginActivity.this, signInButton);
            }
        });

        // Sets the starting enabled state for the prefilled values, since the watchers only react
        // to later edits.
        updateSignInButton(usernameEdit, passwordEdit, signInButton);
    }

    /**
     * Builds one button per provider, with an icon and label chosen by a case-insensitive match of
     * its name against the known tag strings. One or two buttons are stacked directly; three or
     * four form a two-by-two grid, and with five or more only the first four are placed.
     */
    private void populateSsoGrid() {
        View ssoLayout = credentialsLayout.findViewById(R.id.login_sso_layout);
        if (ssoIdps.isEmpty()) {
            ssoLayout.setVisibility(View.GONE);
        } else {
            ssoLayout.setVisibility(View.VISIBLE);
            LinearLayout ssoGrid = (LinearLayout)ssoLayout.findViewById(R.id.login_sso_linear_layout);
            ssoGrid.removeAllViews();
            ArrayList<LoginSSOGridItem> views = new ArrayList<LoginSSOGridItem>();
            for (final SsoIdp ssoIdp : ssoIdps) {
                LoginSSOGridItem ssoView = new LoginSSOGridItem(this);

                // A name matching no tag keeps icon id -1 and an empty label.
                int iconId = -1;
                String name = ssoIdp.getName();
                String displayName = "";
                if (name.equalsIgnoreCase(getString(R.string.google_tag))) {
                    iconId = R.drawable.google;
                    displayName = getString(R.string.google);
                } else if (name.equalsIgnoreCase(getString(R.string.okta_tag))) {
                    iconId = R.drawable.okta;
                    displayName = getString(R.string.okta);
                } else if (name.equalsIgnoreCase(getString(R.string.microsoft_tag))) {
                    iconId = R.drawable.microsoft;
                    displayName = getString(R.string.microsoft);
                } else if (name.equalsIgnoreCase(getString(R.string.other_tag))) {
                    iconId = R.drawable.other;
                    displayName = getString(R.string.other);
                }
                ssoView.init(iconId, displayName);
                ssoView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The chosen provider name is stored so onLogoutSuccess can restart the
                        // same SSO flow after a forced sign-out.
                        UCSharedPreference.setSsoIdp(ssoIdp.getName());
                        onStartSsoLogin(ssoIdp);
                    }
                });
                views.add(ssoView);
            }
            if (views.size() >= 3) {
                LinearLayout layout1 = new LinearLayout(this);
                layout1.setOrientation(LinearLayout.HORIZONTAL);
                layout1.addView(views.get(0));
                layout1.addView(views.get(1));
                LinearLayout layout2 = new LinearLayout(this);
                layout2.setOrientation(LinearLayout.HORIZONTAL);
                layout2.addView(views.get(2));
                if (views.size() > 3) {
                    layout2.addView(views.get(3));
                } else {
                    // A weighted Space fills the fourth cell so the third button keeps the same
                    // width as those above it.
                    Space space = new Space(this);
                    space.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
                    layout2.addView(space);
                }
                ssoGrid.addView(layout1);
                ssoGrid.addView(layout2);
            } else {
                for (View view : views) {
                    ssoGrid.addView(view);
                }
            }
        }
    }

    private void onLoginButtonClick(EditText usernameEdit, EditText passwordEdit, CompoundButton rememberPassword) {
        if (!ClientCommonApplication.getInstance().getConnectionManager().hasNetworkConnectivity())
        {
            Toast.makeText(LoginActivity.this, R.string.check_network_settings, Toast.LENGTH_SHORT).show();
        } else {
            String username = usernameEdit.getText().toString().trim();
            String password = passwordEdit.getText().toString();

            if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password))
            {
                if (!username.contains("@"))
                {
                    String defaultSettingsDomain = UCSharedPreference.getXsiDomain();
                    if (!TextUtils.isEmpty(defaultSettingsDomain))
                    {
                        username = username + "@" + defaultSettingsDomain;
                    }
                }

                // The completed name must be at most 161 characters, contain no '*', '/' or '\'
                // and at most one '@'; for example "a@b@c" fails because the first and last '@'
                // positions differ.
                if (username.length() > 161 || username.contains("*") || username.indexOf('@') != username.lastIndexOf('@') || username.contains("/") || username.contains("\\"))
                {
                    Toast.makeText(LoginActivity.this, R.string.username_input_check, Toast.LENGTH_SHORT).show();
                } else {
                    SigningUserInfo userInfo = new SigningUserInfo(username, password, rememberPassword.isChecked());
                    onStartLogin(userInfo);
                }
            }
        }
    }

    /**
     * Enabled only when both the trimmed user name and the password are non-empty; a name of only
     * spaces counts as empty.
     */
    private void updateSignInButton(EditText usernameEdit, EditText passwordEdit, Button signInButton) {
        String username = usernameEdit.getText().toString().trim();
        String password = passwordEdit.getText().toString();
        if (TextUtils.isEmpty(password) || TextUtils.isEmpty(username)) {
            signInButton.setEnabled(false);
        } else {
            signInButton.setEnabled(true);
        }
    }

    /**
     * Sets the checkbox label and ticks it from currentUserInfo.
     */
    private void initRememberPassword(CompoundButton rememberPassword) {

        rememberPassword.setText(R.string.remember_my_password);
        rememberPassword.setChecked(currentUserInfo.getRememberPassword());
    }

    /**
     * Collects every missing runtime permission and requests them all under code 101. Groups whose
     * permissions are missing without a rationale flag are first named in a blocking dialog; when
     * every missing permission has the rationale flag the system prompt is shown directly. If
     * nothing is missing, no request is made and onPermissionsHandled is never called from here.
     */
    public void checkAllPermissions() {
        final ArrayList <String> permissionsList = new ArrayList<>();
        ArrayList <String> permissionsNeeded = new ArrayList<>();

        if (!addPermission(permissionsList, Manifest.permission.CAMERA)) { // Video
            permissionsNeeded.add(getString(R.string.permission_group_camera));
        }
        if (!addPermission(permissionsList, Manifest.permission.RECORD_AUDIO)) { // Audio
            permissionsNeeded.add(getString(R.string.permission_group_audio));
        }
        // "|" rather than "||": both permissions of a group must be added to the request.
        if (!addPermission(permissionsList, Manifest.permission.READ_CONTACTS) // Contacts
                | !addPermission(permissionsList, Manifest.permission.GET_ACCOUNTS)) {
            permissionsNeeded.add(getString(R.string.permission_group_contacts));
        }
        if (!addPermission(permissionsList, Manifest.permission.CALL_PHONE) // Phone
                | !addPermission(permissionsList, Manifest.permission.READ_PHONE_STATE)) {
            permissionsNeeded.add(getString(R.string.permission_group_calls));
        }
        // Storage is requested only when the ringtone permission is absent.
        if (!PermissionManager.hasRingTonePermission()) {
            if (!addPermission(permissionsList, Manifest.permission.WRITE_EXTERNAL_STORAGE)) { // Storage
                permissionsNeeded.add(getString(R.string.permission_group_storage));
            }
        }
        // The dialog body is the comma-joined group names, for example "Camera, Audio", put into
        // the permission_message_body format string.
        if (permissionsList.size() > 0) {
            if (permissionsNeeded.size() > 0) {
                StringBuilder message = new StringBuilder();
                message.append(permissionsNeeded.get(0));
                for (int i = 1; i < permissionsNeeded.size(); i++) {
                    message.append(", ");
                    message.append(permissionsNeeded.get(i));
                }

                showPermissionsRequestDialog(  getString(R.string.permission_message_title),
                        String.format(getString(R.string.permission_message_body), message.toString()),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ActivityCompat.requestPermissions(LoginActivity.this, permissionsList.toArray(new String[permissionsList.size()]), 101);
                                dialog.dismiss();
                            }
                        } );
            } else {
                ActivityCompat.requestPermissions(this, permissionsList.toArray(new String[permissionsList.size()]), 101);
            }
        }
    }

    /**
     * Adds the permission to the list when it is not granted, and returns false only when it is
     * missing and Android does not advise showing a rationale; a granted permission, or a missing
     * one with the rationale flag, returns true.
     */
    private boolean addPermission(ArrayList<String> permissionsList, String permission) {
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            permissionsList.add(permission);
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Non-cancelable, so the request is only sent through the OK button.
     */
    private void showPermissionsRequestDialog(String title, String message, DialogInterface.OnClickListener okListener) {
        new ThemedAlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.call_ok, okListener)
                .setCancelable(false)
                .build()
                .show();
    }

    private void clearAllPasswords() {
        accountHelper.clearAllPasswords();
    }

    /**
     * Shows the signing layout with the signing-out text and starts the logout; the outcome
     * arrives through onLogoutSuccess.
     */
    private void disconnectFromServer() {
        state = STATE_LOGOUT;
        currentUserInfo = new SigningUserInfo("", "", false);
        serverNumberLayout.setVisibility(View.GONE);
        loadingLayout.setVisibility(View.GONE);
        credentialsLayout.setVisibility(View.GONE);
        signingLayout.setVisibility(View.VISIBLE);
        TextView signing = (TextView)signingLayout.findViewById(R.id.signin);
        signing.setText(R.string.signouting);

        this.onStartSignout();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first key-down of Back is handled; while signing, cancelling or logging out
        // Back is consumed and never closes the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            if (state == STATE_SIGNING) {

                // Back cancels an ordinary login, but while restore info exists the key is simply
                // ignored.
                if(!UCSharedPreference.hasRestoreInfo()) {
                    state = STATE_SIGNING_CANCEL;
                    TextView signing = (TextView)signingLayout.findViewById(R.id.signin);
                    signing.setText(R.string.call_cancel);
                    this.onCancelLogin();
                }
                return true;

            } else if (state == STATE_SIGNING_CANCEL || state == STATE_LOGOUT) {
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    protected void startMainActivity() {
        Intent mainIntent = IntentUtils.createSingleTopActivityIntent(this, MainActivity.class);
        startActivity(mainIntent);
    }

    /**
     * Can be reached from the connection manager's thread. The listener is removed and any
     * emergency call released at once, and the UI thread then opens the main screen and saves
     * credentials only if an account name exists. This activity finishes either way.
     */
    private void onLoginSuccess() {
        ConnectionManager connectionManager = ClientCommonApplication.getInstance().getConnectionManager();
        connectionManager.removeLoginListener(connectionEventListener);
        if (call911Manager != null) {
            call911Manager.releaseEmergencyCall();
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!TextUtils.isEmpty(currentUserInfo.getAccount())) {
                    startMainActivity();
                    // Called after startMainActivity so the account helper receives the
                    // credentials that just succeeded.
                    accountHelper.onLoginSuccess(currentUserInfo.getAccount(), currentUserInfo.getPassword(), currentUserInfo.getRememberPassword());
                }
                finish();
            }
        });
    }

    /**
     * Shows the signing layout and saves the credentials as the last session. If the connection
     * manager is already logging in, the listener joins that attempt; otherwise a new login starts
     * from the UI.
     */
    public void onStartLogin(SigningUserInfo currentUserInfo) {
        state = STATE_SIGNING;
        serverNumberLayout.setVisibility(View.GONE);
        loadingLayout.setVisibility(View.GONE);
        credentialsLayout.setVisibility(View.GONE);
        signingLayout.setVisibility(View.VISIBLE);
        TextView signing = (TextView)signingLayout.findViewById(R.id.signin);
        signing.setText(R.string.signing);

        this.currentUserInfo = currentUserInfo;
        UCSharedPreference.setLastLoggedInUser(currentUserInfo.getAccount());
        UCSharedPreference.setLastLoggedInPassword(currentUserInfo.getPassword());
        UCSharedPreference.setRememberPassword(currentUserInfo.getRememberPassword());
        UCSharedPreference.setIsUsingToken(currentUserInfo.isUsingToken());

        ConnectionManager connectionManager = ClientCommonApplication.getInstance().getConnectionManager();
        if (connectionManager.isLoggingIn()) {
            connectionManager.addLoginListener(connectionEventListener);
        } else {
            connectionManager.loginFromUi(connectionEventListener);
        }
    }

    /**
     * The result arrives through connectionEventListener.onLogoutSuccess.
     */
    public void onStartSignout() {
        ClientCommonApplication.getInstance().logout(connectionEventListener);
    }

    /**
     * Passes the same listener instance so the connection manager can match it.
     */
    public void onCancelLogin() {
        Log.i(TAG, "onCancelLogin()#started");
        ClientCommonApplication.getInstance().getConnectionManager().cancelLogin(connectionEventListener);
        Log.i(TAG, "onCancelLogin()#finished");
    }

    /**
     * The returned flag is checked against the extra of the ACTION_SSO_LOGIN intent that later
     * reaches initActivity.
     */
    public void onStartSsoLogin(SsoIdp idp) {
        isTokenEncrypted = ClientCommonApplication.getInstance().getXsiRequestManager().launchSsoBrowserScreen(idp, "btbcsso");
    }

    protected void onLoginFailed(final String errorMsg) {
        // Remove the connection event listener so the failure is handled only once
        ConnectionManager connectionManager = ClientCommonApplication.getInstance().getConnectionManager();
        connectionManager.removeLoginListener(connectionEventListener);
        // Shown on the UI thread because this can be called from the connection manager's thread;
        // an empty message reopens the form without a toast.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "onLoginFailed()#started");
                showCredentialsLayout();

                if(!TextUtils.isEmpty(errorMsg)) {
                    Toast.makeText(LoginActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
                }
                Log.i(TAG, "onLoginFailed()#finished");
            }
        });
    }

    /**
     * Used when the user declines a confirmation or emergency step; cancelLogin has already been
     * called, and this only returns to the form on the UI thread.
     */
    private void onLoginConfirmationDeclined() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                Log.d(TAG, "onLoginConfirmationDeclined()");
                showCredentialsLayout();
            }
        });
    }

    /**
     * Reads the reason from the intent that started this screen. Unauthorized and SIP force
     * reasons reload the provider list on the calling thread, reopen the form and show a blocking
     * dialog; any other reason shows a toast and finishes.
     */
    private void onLogoutSuccess() {
        ConnectionManager connectionManager = ClientCommonApplication.getInstance().getConnectionManager();
        connectionManager.removeLoginListener(connectionEventListener);

        int logoutReason = getIntent().getIntExtra(EXTRA_LOGOUT_REASON, LOGOUT_REASON_NOT_SPECIFIED);
        Log.i(TAG, "[trace] onLogoutSuccess()");
        if ((LOGOUT_REASON_XSI_UNAUTHORIZED == logoutReason) || (LOGOUT_REASON_SIP_FORCE_LOGOUT == logoutReason)) {
            final boolean isUsingToken = UCSharedPreference.isUsingToken();
            final String message;
            if (LOGOUT_REASON_XSI_UNAUTHORIZED == logoutReason) {
                message = getString(R.string.xsi_forced_signout_dialog_message);
            } else {
                message = getString(R.string.sip_forced_signout_dialog_message, getString(com.belrito.ums.R.string.app_name));
            }

            try {
                // On failure the previous list stays in place, since the field is only reassigned
                // on success.
                ssoIdps = XsiRequestManager.getSsoIdpList(LoginActivity.this,
                        CommonFunction.generateUserAgent(LoginActivity.this),
                        UCSharedPreference.getServerUrl(),
                        UCBuildTimeProperties.SSO_CONTEXT);
            } catch (XsiException xsiException) {
                // do nothing in this case
            }

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showCredentialsLayout();

                    ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(LoginActivity.this);
                    builder.setTitle(null).setMessage(message);
                    builder.setPositiveButton(R.string.call_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // For a token session, OK restarts SSO with the stored provider whose
                            // name matches case-insensitively; a password session, or no match,
                            // just leaves the form showing.
                            if (isUsingToken) {
                                String ssoIdpName = UCSharedPreference.getSsoIdpName();
                                for (final SsoIdp ssoIdp : ssoIdps) {
                                    if (ssoIdpName.equalsIgnoreCase(ssoIdp.getName())) {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                onStartSsoLogin(ssoIdp);
                                            }
                                        });
                                        return;
                                    }
                                }
                            }
                        }
                    });

                    builder.setCancelable(false);
                    ThemedAlertDialog dialog = builder.build();
                    dialog.show();
                }
            });
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(LoginActivity.this, R.string.logout_successful, Toast.LENGTH_SHORT).show();
                    finish();
                }
            });
        }
    }

    /**
     * Non-cancelable warning whose OK continues the paused login and whose Cancel aborts it and
     * returns to the form.
     */
    private void createEmergencyWarningDialog() {
        ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(this);
        builder.setTitle(R.string.emergency_warning_title).setMessage(R.string.emergency_warning_text);
        builder.setPositiveButton(R.string.call_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ClientCommonApplication.getInstance().getConnectionManager().continueLogin();
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.call_cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                ClientCommonApplication.getInstance().getConnectionManager().cancelLogin();
                onLoginConfirmationDeclined();
                dialog.dismiss();
            }
        });

        builder.setCancelable(false);
        ThemedAlertDialog dialog = builder.build();
        dialog.show();
    }

    /**
     * Non-cancelable confirmation. OK stores whether it should show again, then shows the
     * emergency warning, the emergency location update or continues the login, in that order of
     * priority; Cancel aborts the login.
     */
    private void createConfirmationDialog() {
        ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(
                this);
        builder.setTitle(R.string.confirmation_title).setMessage(
                R.string.confirmation_text);
        builder.setPositiveButton(R.string.call_ok,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ClientCommonApplication app = ClientCommonApplication.getInstance();
                        UCConfiguration ucConfiguration = app.getUCConfiguration();
                        // Do not show the dialog again if the recurring option is set to false
                        UCSharedPreference.setShowConfirmationDialog(ucConfiguration.isConfirmationDialogRecurring());
                        if (!ContextUtils.hasPhoneCapabilities(app) && ucConfiguration.shouldShowWarningDialogForEmergencyDialing(UCSharedPreference.isOneTimeEmergencyDialogAccepted())) {
                            // Without phone capabilities, show the emergency warning
                            // dialog before continuing the login
                            createEmergencyWarningDialog();
                        } else if (ucConfiguration.isEnableUpdateEmergencyLocationAtLogin() && connectionEventListener != null) {
                            // The location flow continues or cancels the login itself through its
                            // Call911LoginListener, so continueLogin is not called here.
                            connectionEventListener.onLoginUpdateEmergencyLocation();
                        } else {
                            // User confirmed, and we shouldn't prompt for emergency calling
                            // Continue logging in
                            app.getConnectionManager().continueLogin();
                        }
                        dialog.dismiss();
                    }
                });
        builder.setNegativeButton(R.string.call_cancel,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ClientCommonApplication.getInstance()
                                .getConnectionManager().cancelLogin();
                        onLoginConfirmationDeclined();
                        dialog.dismiss();
                    }
                });

        builder.setCancelable(false);
        ThemedAlertDialog dialog = builder.build();
        dialog.show();
    }

    /**
     * One instance is used for every add, remove, login, cancel and logout call, so the connection
     * manager can recognise and drop it; failure, success and logout callbacks forward to the
     * activity methods of the same name.
     */
    private final LoginEventsListener connectionEventListener = new LoginEventsListener() {
        @Override
        public void onLoginFailed(final String errorMsg) {
            LoginActivity.this.onLoginFailed(errorMsg);
        }

        @Override
        public void onLoginSuccess() {
            LoginActivity.this.onLoginSuccess();
        }

        @Override
        public void onLogoutSuccess() {
            LoginActivity.this.onLogoutSuccess();
        }

        // Only informs the user with two toasts; the screen and the login state stay as they are.
        @Override
        public void onXMPPConnectionUnauthorised() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(LoginActivity.this, R.string.xmpp_server_certificate_not_trusted, Toast.LENGTH_LONG).show();
                    Toast.makeText(LoginActivity.this, R.string.xmpp_login_aborted, Toast.LENGTH_LONG).show();
                }
            });
        }

        @Override
        public void onLoginRequiresConfirmation() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // With confirmation enabled, the confirmation dialog appears when it is still
                    // due or set to recur; in every other case the emergency warning is shown
                    // instead.
                    if (ClientCommonApplication.getInstance().getUCConfiguration().isConfirmationDialogEnabled()){
                        if(UCSharedPreference.shouldShowConfirmationDialog() || ClientCommonApplication.getInstance().getUCConfiguration().isConfirmationDialogRecurring()){
                            createConfirmationDialog();
                        } else {
                            createEmergencyWarningDialog();
                        }
                    } else {
                        createEmergencyWarningDialog();
                    }

                }
            });
        }

        @Override
        public void onPermissionsRequired() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The answer comes back through onRequestPermissionsResult with code 101.
                    checkAllPermissions();
            }
        });
        }

        @Override
        public void onLoginUpdateEmergencyLocation() {
            // The listener maps each outcome of the location update to the connection manager:
            // cancel aborts and returns to the form, success shows a toast and continues, and
            // continueLoginOnResume delays continuing until onResume.
            call911Manager = new Call911Manager(LoginActivity.this, new Call911LoginListener() {
                @Override
                public void cancelLogin() {
                    ClientCommonApplication.getInstance().getConnectionManager().cancelLogin();
                    onLoginConfirmationDeclined();
                }

                @Override
                public void continueLogin() {
                    ClientCommonApplication.getInstance().getConnectionManager().continueLogin();
                }

                @Override
                public void onVerificationSuccessful() {
                    Toast.makeText(LoginActivity.this, getString(R.string.location_updated_successfully), Toast.LENGTH_LONG).show();
                    ClientCommonApplication.getInstance().getConnectionManager().continueLogin();
                }

                @Override
                public void continueLoginOnResume() {
                    isBasicEmergencyLocationUpdated = true;
                }
            }, currentUserInfo.getAccount(), currentUserInfo.getPassword());
            call911Manager.updateEmergencyLocation();
        }
    };

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 101 matches checkAllPermissions; whatever was granted or denied, the connection
        // manager is told the permission step is finished.
        switch (requestCode) {
            case 101:
                ClientCommonApplication.getInstance().getConnectionManager().onPermissionsHandled();
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onServerChanged(boolean serverListUpdated) {
        showLoadingLayout();
    }
}
