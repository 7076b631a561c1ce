package com.belrito.android.common.utils;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.belrito.android.xsilibrary.util.CryptoUtils;
import com.cellcom.cellapp.R;

/**
 * Stores credentials in the Android AccountManager under the app's account type, one account per
 * user name.
 */
public class AccountHelper {
  /** The context. */
  private Context ctx;
  /** The authenticator response. */
  private AccountAuthenticatorResponse accountAuthenticatorResponse = null;
  /** The account manager. */
  private AccountManager accountManager;
    
  
    public AccountHelper(Context ctx)
    {
       accountManager = AccountManager.get(ctx);
       this.ctx = ctx;
    }
    
  /**
   * Start login activity for Android Account manager.
   * 
   * @param activity the activity
   */
  public static void startLoginActivity(Activity activity) {

    AccountManager.get(activity).addAccount(activity.getString(R.string.account_type), null, null,
        null, activity, null, null);
  }
  
  /**
   * Sets the authenticator response.
   *
   * @param accountAuthenticatorResponse the new authenticator response
   */
  public void setAccountAuthenticatorResponse(AccountAuthenticatorResponse accountAuthenticatorResponse) {

    this.accountAuthenticatorResponse = accountAuthenticatorResponse;
  }
  
  /**
   * Returns the user password from Account Maanger given email id.
   *
   * @param userName the user name
   * @param rememberPassword the remember password
   * @return the user password
   */
  public String getUserPassword(String userName, boolean rememberPassword) {

    String password = null;
    if (rememberPassword) {
      Account[] accounts = accountManager.getAccountsByType(ctx.getString(R.string.account_type));
      for (Account a : accounts) {
        if (a.name.equals(userName)) {
          try {
            // Passwords are first decoded with the long scheme. If that throws or gives an empty
            // result, the older scheme is tried, so accounts saved before the long scheme still
            // load.
            password = CryptoUtils.decryptLong(ctx, userName, accountManager.getPassword(a));
          } catch (Exception e) {
            // do nothing, this might be still the old password, continue
          }
          if (TextUtils.isEmpty(password)) {
            // try old one
            password = CryptoUtils.decrypt(userName, accountManager.getPassword(a));
          }
          // The first account whose name matches wins. This returns null when rememberPassword is
          // false or no account matches.
          return password;
        }
      }
    }
    return password;
  }
  
  /**
   * Store email and password in Account manager.
   *
   * @param userName the user name
   * @param password the password
   * @param rememberPassword the remember password
   */
  public void storePassword(String userName, String password, boolean rememberPassword) {

    String accountType = ctx.getString(R.string.account_type);
    Account acc = new Account(userName, accountType);
    if (rememberPassword) {
      Account[] accounts = accountManager.getAccountsByType(accountType);
      boolean hasAccount = false;
      for (Account a : accounts) {
        if (a.name.equals(userName)) {
          // Existing accounts are re-saved with the long scheme, but new accounts go through
          // encrypt. getUserPassword reads both.
          password = CryptoUtils.encryptLong(ctx, userName, password);
          accountManager.setPassword(a, password);
          hasAccount = true;
          break;
        }
      }
      if (!hasAccount) {
        password = CryptoUtils.encrypt(ctx, userName, password);
        accountManager.addAccountExplicitly(acc, password, null);
      }
    } else {
      // With remember off, the stored password is cleared but the account itself is kept.
      accountManager.clearPassword(acc);
    }
  }
  
  /**
   * Handle login success.
   *
   * @param userName the user name
   * @param password the password
   * @param rememberPassword the remember password
   */
  public void onLoginSuccess(String userName, String password, boolean rememberPassword) {

    Bundle data = new Bundle();
    storePassword(userName, password, rememberPassword);
    data.putString(AccountManager.KEY_ACCOUNT_NAME, userName);
    data.putString(AccountManager.KEY_ACCOUNT_TYPE, ctx.getString(R.string.account_type));
    // Requires setAccountAuthenticatorResponse to have been called first; otherwise the field is
    // null.
    accountAuthenticatorResponse.onResult(data);
  }
  
  /**
   * remove password caches from device.
   */
  public void clearAllPasswords() {

    // A SecurityException is ignored, so the call does nothing without account permissions.
    try {
      Account[] accounts = accountManager.getAccountsByType(ctx.getString(R.string.account_type));
      for (Account a : accounts) {
        accountManager.clearPassword(a);
      }
    } catch (SecurityException e) {
      // no permissions
    }
  }
}
