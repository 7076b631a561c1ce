/*
 * Stands in for the host's part of AccountManager.addAccount (Android's account manager service,
 * which Robolectric does not run): the system binds the authenticator service that the application
 * declares for android.accounts.AccountAuthenticator, asks it to add an account of the given type,
 * and starts the intent it answers with from the calling activity. The system holds
 * ACCOUNT_MANAGER, which the authenticator checks. Everything else stays with Robolectric's
 * AccountManager shadow. Listed in src/test/resources/robolectric.properties.
 */
package com.cellcom.cellapp.standin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Process;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;
import org.robolectric.shadows.ShadowBinder;

@Implements(AccountManager.class)
public class ShadowAccountManagerHost extends ShadowAccountManager {

    @Implementation
    @Override
    protected AccountManagerFuture<Bundle> addAccount(String accountType, String authTokenType, String[] requiredFeatures,
            Bundle addAccountOptions, final Activity activity, AccountManagerCallback<Bundle> callback, Handler handler) {
        Application application = RuntimeEnvironment.getApplication();
        Intent bind = new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT).setPackage(application.getPackageName());
        ResolveInfo authenticatorService = application.getPackageManager().resolveService(bind, 0);
        if (authenticatorService == null) {
            return super.addAccount(accountType, authTokenType, requiredFeatures, addAccountOptions, activity, callback, handler);
        }
        try {
            Service service = Robolectric.buildService(
                    Class.forName(authenticatorService.serviceInfo.name).asSubclass(Service.class), bind).create().get();
            IAccountAuthenticator authenticator = IAccountAuthenticator.Stub.asInterface(service.onBind(bind));
            shadowOf(application).grantPermissions(Process.myPid(), Process.SYSTEM_UID, Manifest.permission.ACCOUNT_MANAGER);
            ShadowBinder.setCallingUid(Process.SYSTEM_UID);
            try {
                authenticator.addAccount(new IAccountAuthenticatorResponse.Stub() {
                    @Override
                    public void onResult(Bundle result) {
                        Intent intent = result.getParcelable(AccountManager.KEY_INTENT);
                        // With no activity, this stub drops the intent, whereas Android hands it
                        // back in the future's result bundle under KEY_INTENT.
                        if (intent != null && activity != null) {
                            activity.startActivity(intent);
                        }
                    }

                    @Override
                    public void onRequestContinued() {
                    }

                    // Errors from the authenticator are ignored here, where Android reports them
                    // through the future and the callback.
                    @Override
                    public void onError(int errorCode, String errorMessage) {
                    }
                }, accountType, authTokenType, requiredFeatures, addAccountOptions == null ? new Bundle() : addAccountOptions);
            } finally {
                ShadowBinder.setCallingUid(Process.myUid());
            }
        } catch (Exception e) {
            throw new IllegalStateException("Can't reach the authenticator of " + accountType, e);
        }
        // Returns null, though Android's AccountManager.addAccount always returns an
        // AccountManagerFuture; the callback and handler are never called here.
        return null;
    }
}
