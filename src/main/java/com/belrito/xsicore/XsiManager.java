/*
 * Builds the XSI user path and a REST Manager from XsiSettings once, in the constructor, and sends
 * every request through the synchronized send method. jLogout, newPushNotificationRegistration and
 * deletePushNotificationRegistration only form a URI under that user path and, for registration,
 * an XML body; results come back through the IResultCallback. After release the REST instance is
 * gone and every later request returns false without sending.
 */
package com.belrito.xsicore;

import android.text.TextUtils;

import com.belrito.rest.IResultCallback;
import com.belrito.rest.Manager;
import com.belrito.rest.Settings;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

/**
 * XSI client of the calling library: logs the user out of XSI and keeps the device's push
 * notification registration. Requests go through {@link Manager}.
 */
public class XsiManager
{
	private static final String DEFAULT_ACTIONS_PATH = "/com.belrito.xsi-actions/";
	private static final String XSI_VERSION          = "v2.0";
	private static final String CONTENT_TYPE         = "application/xml; charset=UTF-8";
	private static final String XSI_NAMESPACE        = "http://schema.belrito.com/xsi";
	private static final int    REQUEST_TIMEOUT_MS   = 20000;

	/**
	 * A push token and the events it is registered for.
	 */
	public static class PushNotificationToken
	{
		public String       m_name;
		/**
		 * May be null, in which case the token is sent with an empty eventTypes element.
		 */
		public List<String> m_notificationEvents;
	}

	/**
	 * Set to null by release; release and send both lock the instance, so a request can't use it
	 * while it is being released.
	 */
	private Manager m_rest;
	private final String m_userPath;

	/** empty - reserved for whatever needed */
	public static void debugHelper()
	{
	}

	/**
	 * @throws Exception if the settings hold no valid XSI root or the REST instance can't be made
	 */
	public XsiManager(XsiSettings settings) throws Exception
	{
		// A root that is not a valid URL throws MalformedURLException, which leaves the
		// constructor.
		URL root = new URL(settings.getXsiRoot());
		String domain = root.getHost();
		// getPort is -1 when the URL names no port, so the domain is then the host alone; with
		// port 8443 it becomes "host:8443".
		if (root.getPort() != -1) {
			domain += ":" + root.getPort();
		}
		String actionsPath = settings.getActionsPath();
		// Normalised to start and end with a slash: "actions" becomes "/actions/", and a null or
		// empty path uses the default.
		if (TextUtils.isEmpty(actionsPath)) {
			actionsPath = DEFAULT_ACTIONS_PATH;
		}
		if (!actionsPath.startsWith("/")) {
			actionsPath = "/" + actionsPath;
		}
		if (!actionsPath.endsWith("/")) {
			actionsPath += "/";
		}
		// With path "/actions/" and user "a b" this gives "/actions/v2.0/user/a+b", since
		// URLEncoder encodes a space as "+".
		m_userPath = actionsPath + XSI_VERSION + "/user/" + URLEncoder.encode(settings.getUserName(), "UTF-8");

		Settings restSettings = new Settings();
		restSettings.setDomain(domain);
		// Only an https root turns SSL on; any other scheme sends plain requests.
		restSettings.setSslEnabled("https".equals(root.getProtocol()));
		restSettings.setServiceDiscoveryType(Settings.RESOLVE_BY_NAME);
		restSettings.setUserName(settings.getUserName());
		restSettings.setPassword(settings.getPassword());
		restSettings.setUserAgent(settings.getUserAgent());
		restSettings.setIgnoreSslErrors(settings.getIgnoreSslErrors());
		restSettings.setAuthentication(settings.isUsingToken() ? Settings.AUTHENTICATION_TOKEN : Settings.AUTHENTICATION_BASIC);
		restSettings.setResponseType(Settings.RESPONSE_TYPE_RAW_DATA);
		restSettings.setRequestTimeout(REQUEST_TIMEOUT_MS);
		m_rest = new Manager(restSettings);
	}

	/**
	 * Release and destroy the instance
	 */
	public synchronized void release()
	{
		if (m_rest != null) {
			m_rest.release();
			m_rest = null;
		}
	}

	/**
	 * Ends the user's XSI session.
	 */
	public boolean jLogout(IResultCallback callback)
	{
		// Returns false once released; otherwise passes on the result of Manager.sendRequest.
		return send(m_userPath + "/j_logout", null, Manager.GET, callback);
	}

	/**
	 * Registers the device's push tokens for the given events.
	 */
	public boolean newPushNotificationRegistration(String applicationId, String applicationVersion, String registrationId,
	                                               String deviceOsType, String deviceVersion,
	                                               PushNotificationToken[] tokens, IResultCallback callback)
	{
		StringBuilder body = new StringBuilder();
		body.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		body.append("<PushNotificationRegistration xmlns=\"").append(XSI_NAMESPACE).append("\">");
		appendElement(body, "applicationId", applicationId);
		appendElement(body, "applicationVersion", applicationVersion);
		appendElement(body, "registrationId", registrationId);
		appendElement(body, "deviceOsType", deviceOsType);
		appendElement(body, "deviceVersion", deviceVersion);
		body.append("<tokens>");
		// A null tokens array throws NullPointerException here; an empty one sends an empty tokens
		// element.
		for (PushNotificationToken token : tokens) {
			body.append("<token>");
			appendElement(body, "tokenValue", token.m_name);
			body.append("<eventTypes>");
			if (token.m_notificationEvents != null) {
				for (String event : token.m_notificationEvents) {
					appendElement(body, "eventType", event);
				}
			}
			body.append("</eventTypes>");
			body.append("</token>");
		}
		body.append("</tokens>");
		body.append("</PushNotificationRegistration>");
		return send(m_userPath + "/profile/PushNotificationRegistrations", body.toString(), Manager.POST, callback);
	}

	/**
	 * Deletes the registration; with a token only that token of it.
	 */
	public boolean deletePushNotificationRegistration(String registrationId, String token, IResultCallback callback)
	{
		// Parameters are URL-encoded so a token containing & or = stays a single parameter value.
		String uri = m_userPath + "/profile/PushNotificationRegistrations?registrationId=" + encode(registrationId);
		if (token != null) {
			uri += "&token=" + encode(token);
		}
		return send(uri, null, Manager.DELETE, callback);
	}

	private synchronized boolean send(String uri, String body, int type, IResultCallback callback)
	{
		if (m_rest == null) {
			return false;
		}
		// The content type is sent only with a body, so the GET and DELETE requests here carry
		// none.
		return m_rest.sendRequest(uri, null, body, (body == null) ? null : CONTENT_TYPE, type, callback);
	}

	private static void appendElement(StringBuilder body, String name, String value)
	{
		body.append('<').append(name).append('>');
		if (value != null) {
			// Values are HTML-escaped so characters such as < and & can't break the XML; a null
			// value leaves an empty element.
			body.append(TextUtils.htmlEncode(value));
		}
		body.append("</").append(name).append('>');
	}

	private static String encode(String value)
	{
		try {
			// Every Java platform must support UTF-8, so the fallback to the raw value is not
			// reached in practice.
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return value;
		}
	}
}
