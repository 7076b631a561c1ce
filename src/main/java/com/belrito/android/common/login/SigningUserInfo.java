/*
 * Serializable holder of login credentials: an account plus a password or token, with flags for
 * token use and for remembering the password. Being Serializable lets it travel as an Intent
 * extra.
 */
package com.belrito.android.common.login;

import android.text.TextUtils;

import java.io.Serializable;

/**
 * Holds the credentials provided for login.
 */
public class SigningUserInfo implements Serializable {

    private String account;

    private String password;

    private boolean rememberPassword;

    private boolean isToken;

    /**
     * Password-based form: the token flag is false.
     */
    public SigningUserInfo(String account, String password, boolean rememberPassword) {
        this(account, password, false, rememberPassword);
    }

    public SigningUserInfo(String account, String password, boolean isToken, boolean rememberPassword) {
        super();
        this.account = account;
        this.password = password;
        this.rememberPassword = rememberPassword;
        this.isToken = isToken;
    }

    /**
     * True only when both account and password are non-null and non-empty.
     */
    public boolean hasCredentials() {
        return !TextUtils.isEmpty(this.account) && !TextUtils.isEmpty(this.password);
    }

    /**
     * Null is returned as an empty string, so callers need no null check; getPassword behaves the
     * same way.
     */
    public String getAccount() {
        return this.account != null ? this.account : "";
    }

    public String getPassword() {
        return this.password != null ? this.password : "";
    }

    public boolean getRememberPassword() {
        return this.rememberPassword;
    }

    public boolean isUsingToken() {
        return this.isToken;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setRememberPassword(boolean rememberPassword) {
        this.rememberPassword = rememberPassword;
    }

    /**
     * Resets every field to its default, dropping the stored account and password.
     */
    public void clear() {
        this.account = null;
        this.password = null;
        this.rememberPassword = false;
        this.isToken = false;
    }
}
