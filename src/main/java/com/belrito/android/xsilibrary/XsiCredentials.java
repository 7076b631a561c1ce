/*
 * Holds the username, the password or token, the domain, the actions path and the flag for
 * accepting all HTTPS certificates, used for XSI access. All values are fixed at construction and
 * read back through getters.
 */
package com.belrito.android.xsilibrary;

// TODO: Consider making immutable?
public class XsiCredentials {
	private String username;
	private String password;
	/**
	 * When true, password holds a token rather than a password.
	 */
	private boolean isToken;
	private String domain;
	private String xsiActionsPath;
	private boolean allowAllHttpsCertificates;

	/**
	 * Delegates with the token flag false, so the password is a plain password.
	 */
	public XsiCredentials(String username, String password, String domain, String xsiActionsPath, boolean allowAllHttpsCertificates) {
		this(username, password, false, domain, xsiActionsPath, allowAllHttpsCertificates);
	}
	
	// Constructor w/option of token as credential
	public XsiCredentials(String username, String password,boolean tokenAsCredential, String domain, String xsiActionsPath, boolean allowAllHttpsCertificates) {
		this.username = username;
		this.password = password;
		this.isToken = tokenAsCredential;
		this.domain = domain;
		this.xsiActionsPath = xsiActionsPath;
		this.allowAllHttpsCertificates = allowAllHttpsCertificates;
	}

	public String getUsername() {
		return this.username;
	}

	public String getPassword() {
		return this.password;
	}
	
	public boolean isUsingToken(){
		return isToken;
	}

	public String getDomain() {
		return this.domain;
	}

	public String getXsiActionsPath() {
		return this.xsiActionsPath;
	}

	public boolean areAllHttpsCertificatesAllowed() {
		return this.allowAllHttpsCertificates;
	}
}
