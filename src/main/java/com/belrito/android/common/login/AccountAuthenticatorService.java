/*
 * Creates one authenticator per service instance in onCreate and gives its binder to every client
 * that binds.
 */
package com.belrito.android.common.login;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Service the system binds to reach the application's account authenticator.
 */
public class AccountAuthenticatorService extends Service {

    private AccountAuthenticator authenticator;

    @Override
    public void onCreate() {
        super.onCreate();
        authenticator = new AccountAuthenticator(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Relies on onCreate having run; the system always calls it before any bind.
        return authenticator.getIBinder();
    }
}
