/*
 * Receives the SSO deep link and pulls the userid and token query parameters. It decides from the
 * token's Base64 header whether the token is encrypted, then forwards the result to LoginActivity
 * in a single-top intent and finishes itself. Intents with any action other than VIEW just finish.
 * A missing URI, a plain token containing line breaks, or any exception while parsing or
 * decrypting leads to the SSO-failed action instead.
 */
package com.belrito.android.common.login;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.belrito.android.util.IntentUtils;
import com.belrito.android.utils.Log;
import com.belrito.android.xsilibrary.util.CryptoUtils;

import java.net.URLDecoder;

/**
 * Custom url scheme:<br/>
 * <li>appname://sso?userid=xxxxxxx&token=xxxxxxxxx
 * <p>
 * Two kinds of SSO tokens are handled: an encrypted one, whose header contains "enc" and which is
 * decrypted from its key, iv and payload segments, and a plain one, which is used as is.
 */
public class SsoDeepLinkActivity extends Activity {

    public static final String UTF_8 = "UTF-8";

    public static final String USERID = "userid";

    public static final String TOKEN = "token";

    private static final String TAG = SsoDeepLinkActivity.class.getSimpleName();

    public static final String ENC = "enc";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String action = intent.getAction();
        if (Intent.ACTION_VIEW.equals(action)) {
            Uri data = intent.getData();
            if (data == null) {
                ssoLoginFailed();
            } else {
                boolean exception = false;
                try {
                    String query = data.getQuery();
                    // A link with no query makes getQuery return null, so split throws and the
                    // catch below reports failure.
                    String[] encodedParameters = query.split("&");
                    String userId = null;
                    String token = null;
                    for (String encodedParameter : encodedParameters) {
                        // Keys are URL-decoded but values are kept as sent, and a later duplicate
                        // key overwrites an earlier one. Example: "userid=a%40b" gives key
                        // "userid" and value "a%40b"; "token=" gives a null value; "token" with no
                        // "=" becomes a key with a null value.
                        int index = encodedParameter.indexOf("=");
                        String key;
                        if (index > 0) {
                            key = URLDecoder.decode(encodedParameter.substring(0, index), UTF_8);
                        } else {
                            key = encodedParameter;
                        }
                        String value = (index > 0 && encodedParameter.length() > index + 1) ? encodedParameter.substring(index + 1) : null;
                        if (USERID.equalsIgnoreCase(key)) {
                            userId = value;
                        } else if (TOKEN.equalsIgnoreCase(key)) {
                            token = value;
                        }
                    }
                    // A missing token throws here and ends in the failure path. The token is split
                    // on dots, and only its first segment is Base64-decoded to read the header.
                    String[] segments = token.split("\\.");
                    String header = new String(CryptoUtils.fromBase64(segments[0]), UTF_8);
                    boolean isTokenEncrypted;
                    String decryptedToken;
                    if (header.contains(ENC)) {
                        isTokenEncrypted = true;
                        // An encrypted token needs at least four dot-separated segments: header,
                        // key, IV and payload. Fewer segments throw an index error, which is
                        // caught as a failure.
                        String aesKey = segments[1];
                        String iv = segments[2];
                        String payload = segments[3];
                        decryptedToken = CryptoUtils.decryptSSOToken(aesKey, iv, payload);
                    } else {
                        isTokenEncrypted = false;
                        decryptedToken = token;
                        // Plain tokens containing a carriage return or line feed are refused
                        // before use.
                        if (decryptedToken.contains("\r") || decryptedToken.contains("\n")) {
                            ssoLoginFailed();
                            return;
                        }
                    }
                    startSsoLogin(decryptedToken, userId, isTokenEncrypted);
                } catch (Exception e) {
                    Log.e(TAG, "sso login error", e);
                    exception = true;
                }
                // Failure is reported after the try block, so every caught exception, including
                // one thrown from startSsoLogin, ends in the same SSO-failed action.
                if (exception) {
                    ssoLoginFailed();
                }
            }
        } else {
            this.finish();
        }
    }

    private void startSsoLogin(String decryptedEncodedToken, String userId, boolean isTokenEncrypted) {
        // The token travels in the password slot, with the token flag set and remember-password
        // off.
        SigningUserInfo info = new SigningUserInfo(userId, decryptedEncodedToken, true, false);
        Intent ssoIntent = IntentUtils.createSingleTopActivityIntent(this, LoginActivity.class);
        ssoIntent.setAction("com.belrito.android.common.login.LoginActivity.ACTION_SSO_LOGIN");
        ssoIntent.putExtra("com.belrito.android.common.login.LoginActivity.EXTRA_SIGNIN_USER_INFO", info);
        ssoIntent.putExtra("com.belrito.android.common.login.LoginActivity.EXTRA_IS_TOKEN_ENCRYPTED", isTokenEncrypted);
        this.startActivity(ssoIntent);
        this.finish();
    }

    private void ssoLoginFailed() {
        // Single-top intent with the failure action and no credentials; this activity then
        // finishes.
        Intent ssoFailedIntent = IntentUtils.createSingleTopActivityIntent(this, LoginActivity.class);
        ssoFailedIntent.setAction("com.belrito.android.common.login.LoginActivity.ACTION_SSO_LOGIN_FAILED");
        this.startActivity(ssoFailedIntent);
        this.finish();
    }
}
