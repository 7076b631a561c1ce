/*
 * Part of the stand-in BroadWorks server (the operator's servers can't be had here): how the
 * handlers of the calls, UMS and 911 parts check a user's password against the server's user data.
 */
package com.cellcom.cellapp.standin;

public interface CredentialCheck {

	/**
	 * @return whether the password is the user's; user is the login name (the XSI user id or the
	 *         XMPP user name)
	 */
	boolean isValid(String user, String password);
}
