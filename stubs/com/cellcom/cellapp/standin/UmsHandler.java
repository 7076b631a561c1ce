/*
 * Part of the stand-in BroadWorks server (the operator's messaging server, UMS, can't be had
 * here): the server's version and the registration of the user's devices for chat push
 * notifications. It keeps each user's registered devices.
 *
 *   GET    /ums/version                               {"version", "features": [...]}
 *   POST   /ums/devices                               register a device (JSON: jid,
 *                                                     registrationId, applicationId, os, osVersion,
 *                                                     applicationVersion, token)
 *   DELETE /ums/devices/<registrationId>?jid=<jid>    remove the registration
 */
package com.cellcom.cellapp.standin;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class UmsHandler extends BasicAuthHandler {

	private static final String VERSION = "1.0";
	private static final String CONTENT_TYPE = "application/json; charset=UTF-8";
	private static final String[] DEVICE_FIELDS = {"jid", "registrationId", "applicationId", "os", "osVersion", "applicationVersion", "token"};

	/** registered devices by user, each by registration id */
	private final Map<String, Map<String, Map<String, String>>> devices = new HashMap<String, Map<String, Map<String, String>>>();

	public UmsHandler(CredentialCheck credentials) {
		super(credentials);
	}

	/**
	 * @return the user's registered devices, each with the fields it was registered with
	 */
	public synchronized List<Map<String, String>> getDevices(String user) {
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		for (Map<String, String> device : devicesOf(user).values()) {
			list.add(new HashMap<String, String>(device));
		}
		return list;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String user = authenticatedUser(exchange);
		if (user == null) {
			sendUnauthorized(exchange);
			return;
		}
		String method = exchange.getRequestMethod();
		String path = exchange.getRequestURI().getRawPath();

		if ("GET".equals(method) && path.equals("/ums/version")) {
			JSONObject version = new JSONObject();
			try {
				version.put("version", VERSION);
				// The stand-in offers no optional features, presence aggregation among them.
				version.put("features", new JSONArray());
			} catch (JSONException e) {
				throw new IOException(e);
			}
			send(exchange, 200, CONTENT_TYPE, version.toString());
		} else if ("POST".equals(method) && path.equals("/ums/devices")) {
			Map<String, String> device = new HashMap<String, String>();
			try {
				JSONObject body = new JSONObject(readBody(exchange));
				for (String field : DEVICE_FIELDS) {
					device.put(field, body.optString(field, null));
				}
			} catch (JSONException e) {
				send(exchange, 400, null, null);
				return;
			}
			String registrationId = device.get("registrationId");
			if (isEmpty(registrationId) || isEmpty(device.get("token"))) {
				send(exchange, 400, null, null);
				return;
			}
			synchronized (this) {
				devicesOf(user).put(registrationId, device);
			}
			send(exchange, 200, CONTENT_TYPE, new JSONObject(device).toString());
		} else if ("DELETE".equals(method) && path.startsWith("/ums/devices/")) {
			String registrationId = decode(path.substring("/ums/devices/".length()));
			Map<String, String> removed;
			synchronized (this) {
				removed = devicesOf(user).remove(registrationId);
			}
			send(exchange, (removed == null) ? 404 : 200, null, null);
		} else {
			send(exchange, 404, null, null);
		}
	}

	private Map<String, Map<String, String>> devicesOf(String user) {
		String key = user.toLowerCase();
		Map<String, Map<String, String>> userDevices = devices.get(key);
		if (userDevices == null) {
			userDevices = new LinkedHashMap<String, Map<String, String>>();
			devices.put(key, userDevices);
		}
		return userDevices;
	}

	private static boolean isEmpty(String value) {
		return value == null || value.isEmpty();
	}
}
