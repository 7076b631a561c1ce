/*
 * Stands in for the native engine: the REST library behind the native methods of
 * com.belrito.rest.Manager, which does not exist here. Under Robolectric this shadow performs each
 * request in Java with HttpURLConnection and hands the result to the IResultCallback from a worker
 * thread, as the native engine does. Listed in src/test/resources/robolectric.properties.
 */
package com.belrito.rest;

import com.belrito.dns.DnsUtils;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.nio.charset.Charset;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

@Implements(Manager.class)
public class ShadowManager
{
	/** HTTP methods by the request type constants of Manager (OPTIONS 0 ... CONNECT 7) */
	private static final String[] METHODS = {"OPTIONS", "GET", "HEAD", "POST", "PUT", "DELETE", "TRACE", "CONNECT"};

	/** rc reported when no HTTP answer was received (connection refused, timeout, no SRV record) */
	private static final int RC_NETWORK_ERROR = 1;
	/** rc reported when the server refused the credentials */
	private static final int RC_UNAUTHORIZED = 3;

	private Settings m_settings;

	@Implementation
	protected boolean initInstance(Settings settings)
	{
		m_settings = settings;
		return settings != null;
	}

	/**
	 * Starts the request and returns at once; false only if it could not be started, and then no
	 * callback follows.
	 */
	@Implementation
	protected boolean sendRequest(final String uri, final String[] headerKeys, final String[] headerValues,
	                              final String parameters, final String content_type, final int queryType,
	                              boolean persistent, final IResultCallback callback)
	{
		final Settings settings = m_settings;
		if (settings == null || uri == null || queryType < 0 || queryType >= METHODS.length) {
			return false;
		}
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				perform(settings, uri, headerKeys, headerValues, parameters, content_type, METHODS[queryType], callback);
			}
		}, "REST request").start();
		return true;
	}

	private static void perform(Settings settings, String uri, String[] headerKeys, String[] headerValues,
	                            String body, String contentType, String method, IResultCallback callback)
	{
		int rc;
		int httpCode = 0;
		byte[] data = null;
		Map<String, String> headers = new HashMap<String, String>();
		try {
			String domain = settings.getDomain();
			if (settings.getServiceDiscoveryType() == Settings.RESOLVE_BY_SRV) {
				domain = resolveSrv(settings.getServices() + domain);
			}
			URL url = new URL((settings.getSslEnabled() ? "https" : "http") + "://" + domain + uri);
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			if (settings.getIgnoreSslErrors() && connection instanceof HttpsURLConnection) {
				trustAll((HttpsURLConnection) connection);
			}
			connection.setRequestMethod(method);
			connection.setInstanceFollowRedirects(false);
			connection.setUseCaches(false);
			connection.setConnectTimeout(settings.getRequestTimeout());
			connection.setReadTimeout(settings.getRequestTimeout());
			if (settings.getUserAgent() != null) {
				connection.setRequestProperty("User-Agent", settings.getUserAgent());
			}
			for (int i = 0; headerKeys != null && i < headerKeys.length; i++) {
				connection.setRequestProperty(headerKeys[i], headerValues[i]);
			}
			authorize(connection, settings);
			if (body != null) {
				byte[] bytes = body.getBytes(Charset.forName("UTF-8"));
				if (contentType != null) {
					connection.setRequestProperty("Content-Type", contentType);
				}
				connection.setDoOutput(true);
				connection.setFixedLengthStreamingMode(bytes.length);
				OutputStream out = connection.getOutputStream();
				out.write(bytes);
				out.close();
			}

			httpCode = connection.getResponseCode();
			for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
				if (header.getKey() != null) {
					headers.put(header.getKey().toLowerCase(Locale.US), String.join(", ", header.getValue()));
				}
			}
			// The body is handed back on errors too: the callers read the server's error document.
			InputStream in = (httpCode >= 400) ? connection.getErrorStream() : connection.getInputStream();
			if (in != null) {
				data = readAll(in);
			}
			if (httpCode >= 200 && httpCode < 300) {
				rc = 0;
			} else {
				rc = (httpCode == HttpURLConnection.HTTP_UNAUTHORIZED) ? RC_UNAUTHORIZED : httpCode;
			}
		} catch (Exception e) {
			rc = RC_NETWORK_ERROR;
		}

		Variant response = new Variant();
		if (data != null && data.length > 0) {
			// Every caller asks for RESPONSE_TYPE_RAW_DATA; the bytes are kept as received.
			ReflectionHelpers.setField(response, "m_type", Settings.RESPONSE_TYPE_RAW_DATA);
			ReflectionHelpers.setField(response, "m_data", data);
		}
		callback.onRequestFinished(rc, response, httpCode, headers);
	}

	private static void authorize(HttpURLConnection connection, final Settings settings)
	{
		switch (settings.getAuthentication()) {
			case Settings.AUTHENTICATION_BASIC:
				if (settings.getUserName() != null) {
					String credentials = settings.getUserName() + ":" + (settings.getPassword() == null ? "" : settings.getPassword());
					connection.setRequestProperty("Authorization",
							"Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(Charset.forName("UTF-8"))));
				}
				break;
			case Settings.AUTHENTICATION_DIGEST:
				// Answers the server's challenge (Digest, or Basic if the server asks for it).
				if (settings.getUserName() != null) {
					connection.setAuthenticator(new Authenticator()
					{
						@Override
						protected PasswordAuthentication getPasswordAuthentication()
						{
							String password = settings.getPassword() == null ? "" : settings.getPassword();
							return new PasswordAuthentication(settings.getUserName(), password.toCharArray());
						}
					});
				}
				break;
			case Settings.AUTHENTICATION_TOKEN:
				// The token is carried in the password field.
				if (settings.getPassword() != null) {
					connection.setRequestProperty("Authorization", "Bearer " + settings.getPassword());
				}
				break;
		}
	}

	/** host:port of the SRV record with the lowest priority */
	private static String resolveSrv(String service) throws IOException
	{
		String[][] records = DnsUtils.resolveDNSHost(DnsUtils.RTV_SRV, service);
		if (records == null || records.length == 0) {
			throw new IOException("No SRV record for " + service);
		}
		String[] best = records[0];
		for (String[] record : records) {
			if (Integer.parseInt(record[2]) < Integer.parseInt(best[2])) {
				best = record;
			}
		}
		String target = best[0].endsWith(".") ? best[0].substring(0, best[0].length() - 1) : best[0];
		return target + ":" + best[1];
	}

	private static void trustAll(HttpsURLConnection connection) throws Exception
	{
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(null, new TrustManager[] {new X509TrustManager()
		{
			public void checkClientTrusted(X509Certificate[] chain, String authType) {}
			public void checkServerTrusted(X509Certificate[] chain, String authType) {}
			public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
		}}, null);
		connection.setSSLSocketFactory(context.getSocketFactory());
		connection.setHostnameVerifier(new HostnameVerifier()
		{
			@Override
			public boolean verify(String hostname, SSLSession session)
			{
				return true;
			}
		});
	}

	private static byte[] readAll(InputStream in) throws IOException
	{
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) != -1; ) {
				out.write(buffer, 0, n);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}
}
