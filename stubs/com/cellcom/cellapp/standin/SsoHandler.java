/*
 * Part of the stand-in BroadWorks server (the operator's authentication service and its identity
 * providers can't be had here): the single sign-on providers a client context is offered, and the
 * providers' sign-in pages. A provider signs the user in with the user's password (the browser's
 * Basic credentials) and sends the browser back to the app with a token, which the XSI part then
 * takes as Bearer credentials.
 *
 *   GET /authService/providers/<context>           {"providers": [{"name", "url"}]}
 *   GET /authService/login/<provider>?url=<app>    302 to <app>?userid=<user>&token=<token>;
 *                                                  401 without the user's credentials
 *
 * The token is a plain JWT: header, payload, and a random part where a signature would be. The
 * providers don't encrypt tokens: the app sends no public key (key=) here, as it has no Android
 * key store under Robolectric.
 */
package com.cellcom.cellapp.standin;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SsoHandler extends BasicAuthHandler {

	private static final String CONTENT_TYPE = "application/json; charset=UTF-8";
	private static final String PROVIDERS_PATH = "/authService/providers/";
	private static final String LOGIN_PATH = "/authService/login/";

	private final String baseUrl;
	/** provider names by client context */
	private final Map<String, List<String>> providers;
	/** the users of the tokens that the providers gave out */
	private final Map<String, String> tokens = new HashMap<String, String>();
	private final SecureRandom random = new SecureRandom();

	public SsoHandler(CredentialCheck credentials, String baseUrl, Map<String, List<String>> providers) {
		super(credentials);
		this.baseUrl = baseUrl;
		this.providers = providers;
	}

	/**
	 * @return whether any client context is offered single sign-on
	 */
	public boolean hasProviders() {
		return !providers.isEmpty();
	}

	/**
	 * @return the user a provider gave the token to, or null
	 */
	public synchronized String userOfToken(String token) {
		return tokens.get(token);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getRawPath();
		if (!"GET".equals(exchange.getRequestMethod())) {
			send(exchange, 405, null, null);
		} else if (path.startsWith(PROVIDERS_PATH)) {
			List<String> names = providers.get(decode(path.substring(PROVIDERS_PATH.length())));
			if (names == null) {
				send(exchange, 404, null, null);
				return;
			}
			JSONArray list = new JSONArray();
			try {
				for (String name : names) {
					list.put(new JSONObject().put("name", name).put("url", baseUrl + LOGIN_PATH + name));
				}
				send(exchange, 200, CONTENT_TYPE, new JSONObject().put("providers", list).toString());
			} catch (JSONException e) {
				throw new IOException(e);
			}
		} else if (path.startsWith(LOGIN_PATH) && isProvider(decode(path.substring(LOGIN_PATH.length())))) {
			String user = authenticatedUser(exchange);
			Map<String, List<String>> parameters = query(exchange.getRequestURI().getRawQuery());
			String callback = first(parameters, "url");
			if (user == null) {
				sendUnauthorized(exchange);
			} else if (callback == null) {
				send(exchange, 400, null, null);
			} else {
				exchange.getResponseHeaders().set("Location", callback + "?userid="
						+ URLEncoder.encode(user, StandardCharsets.UTF_8) + "&token=" + newToken(user));
				send(exchange, 302, null, null);
			}
		} else {
			send(exchange, 404, null, null);
		}
	}

	private boolean isProvider(String name) {
		for (List<String> names : providers.values()) {
			if (names.contains(name)) {
				return true;
			}
		}
		return false;
	}

	private synchronized String newToken(String user) {
		byte[] id = new byte[16];
		random.nextBytes(id);
		String token = base64("{\"alg\":\"none\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
				+ base64(("{\"sub\":" + JSONObject.quote(user) + "}").getBytes(StandardCharsets.UTF_8)) + "." + base64(id);
		tokens.put(token, user);
		return token;
	}

	private static String base64(byte[] data) {
		return Base64.getUrlEncoder().withoutPadding().encodeToString(data);
	}
}
