/*
 * Part of the stand-in BroadWorks server (the operator's servers can't be had here): what the
 * handlers of the calls, UMS and 911 parts share, Basic authentication and plain request and
 * answer handling.
 */
package com.cellcom.cellapp.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base of the server's HTTP handlers: it checks a request's Basic credentials against the given
 * CredentialCheck, decodes query strings while keeping repeated names, and reads request bodies as
 * UTF-8. It writes each answer with no body (length -1) when the text is null or empty, and closes
 * the exchange after every answer.
 */
abstract class BasicAuthHandler implements HttpHandler {

	private final CredentialCheck credentials;

	BasicAuthHandler(CredentialCheck credentials) {
		this.credentials = credentials;
	}

	/**
	 * @return the user of the request's valid Basic credentials, or null
	 */
	String authenticatedUser(HttpExchange exchange) {
		String header = exchange.getRequestHeaders().getFirst("Authorization");
		if (header == null || !header.regionMatches(true, 0, "Basic ", 0, 6)) {
			return null;
		}
		String decoded;
		try {
			decoded = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return null;
		}
		int colon = decoded.indexOf(':');
		if (colon < 0) {
			return null;
		}
		String user = decoded.substring(0, colon);
		return isValid(user, decoded.substring(colon + 1)) ? user : null;
	}

	boolean isValid(String user, String password) {
		return user != null && password != null && credentials.isValid(user, password);
	}

	static void sendUnauthorized(HttpExchange exchange) throws IOException {
		exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"BroadWorks\"");
		send(exchange, 401, null, null);
	}

	/**
	 * @return the decoded query parameters; a name given more than once keeps every value
	 */
	static Map<String, List<String>> query(String rawQuery) {
		Map<String, List<String>> parameters = new HashMap<String, List<String>>();
		if (rawQuery == null || rawQuery.isEmpty()) {
			return parameters;
		}
		for (String pair : rawQuery.split("&")) {
			int equals = pair.indexOf('=');
			String name = decode(equals < 0 ? pair : pair.substring(0, equals));
			String value = equals < 0 ? "" : decode(pair.substring(equals + 1));
			List<String> values = parameters.get(name);
			if (values == null) {
				values = new ArrayList<String>();
				parameters.put(name, values);
			}
			values.add(value);
		}
		return parameters;
	}

	static String first(Map<String, List<String>> parameters, String name) {
		List<String> values = parameters.get(name);
		return (values == null || values.isEmpty()) ? null : values.get(0);
	}

	static String decode(String value) {
		return URLDecoder.decode(value, StandardCharsets.UTF_8);
	}

	static String readBody(HttpExchange exchange) throws IOException {
		InputStream in = exchange.getRequestBody();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) != -1; ) {
			out.write(buffer, 0, n);
		}
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	static void send(HttpExchange exchange, int code, String contentType, String body) throws IOException {
		byte[] bytes = (body == null) ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
		if (contentType != null) {
			exchange.getResponseHeaders().set("Content-Type", contentType);
		}
		exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
		if (bytes.length > 0) {
			OutputStream out = exchange.getResponseBody();
			out.write(bytes);
			out.close();
		}
		exchange.close();
	}
}
