/*
 * Holds the details of a ring splash event delivered to IVoIPDelegate.RingSplashHandler; values
 * are set once in the constructor and only read back.
 */
package com.belrito.voipclient;

public class RingSplashInfo {

	private boolean m_privacy;
	private String m_from;
	private String m_user;
	private String m_passertedIdentity;
	private URI m_callingNumber;

	/**
	 * Argument order puts user first and privacy second, unlike the field order.
	 */
	public RingSplashInfo(String user, boolean privacy, String from, String passertedIdentity, URI callingNumber) {
		m_user = user;
		m_privacy = privacy;
		m_from = from;
		m_passertedIdentity = passertedIdentity;
		m_callingNumber = callingNumber;
	}

	public String getUser() {
		return m_user;
	}

	public boolean getPrivacy() {
		return m_privacy;
	}

	public String getFrom() {
		return m_from;
	}

	public String getPAssertedIdentity() {
		return m_passertedIdentity;
	}

	public URI getCallingNumber() {
		return m_callingNumber;
	}
}
