/*
 * Part of the stand-in BroadWorks server (the operator's emergency location server can't be had
 * here): the 911 location session. The app opens a session; the user confirms or rejects the
 * location on the session's page in a browser; the app reads the session's status meanwhile.
 *
 *   POST /e911/session                    open a session: {"redirectUrl", "statusUrl"}
 *   GET  /e911/status?session=<id>        {"status": "pending" | "verified" | "failed"}
 *   GET  /e911/confirm?session=<id>       the page where the user confirms the location
 *   POST /e911/confirm?session=<id>       the page's answer, action=confirm or action=reject
 *
 * The session and status requests use Basic authentication; the page takes it, or user and pass
 * in its query, as the app opens it either way.
 */
package com.cellcom.cellapp.standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class Call911Handler extends BasicAuthHandler {

	private static final String JSON = "application/json; charset=UTF-8";
	private static final String HTML = "text/html; charset=UTF-8";

	private static final String PENDING = "pending";
	private static final String VERIFIED = "verified";
	private static final String FAILED = "failed";

	private static class Session {
		final String user;
		String status = PENDING;

		Session(String user) {
			this.user = user;
		}
	}

	private final Map<String, Session> sessions = new HashMap<String, Session>();
	private final AtomicInteger nextId = new AtomicInteger(1);

	public Call911Handler(CredentialCheck credentials) {
		super(credentials);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String method = exchange.getRequestMethod();
		String path = exchange.getRequestURI().getRawPath();
		Map<String, List<String>> parameters = query(exchange.getRequestURI().getRawQuery());

		if ("POST".equals(method) && path.equals("/e911/session")) {
			String user = authenticatedUser(exchange);
			if (user == null) {
				sendUnauthorized(exchange);
				return;
			}
			String id = "s" + nextId.getAndIncrement();
			synchronized (this) {
				sessions.put(id, new Session(user));
			}
			String host = exchange.getRequestHeaders().getFirst("Host");
			String redirectUrl = "http://" + host + "/e911/confirm?session=" + id;
			send(exchange, 200, JSON, "{\"redirectUrl\":\"" + redirectUrl + "\",\"statusUrl\":\"/e911/status?session=" + id + "\"}");
		} else if ("GET".equals(method) && path.equals("/e911/status")) {
			String user = authenticatedUser(exchange);
			if (user == null) {
				sendUnauthorized(exchange);
				return;
			}
			String status;
			synchronized (this) {
				Session session = sessions.get(first(parameters, "session"));
				status = (session != null && session.user.equalsIgnoreCase(user)) ? session.status : null;
			}
			if (status == null) {
				send(exchange, 404, null, null);
			} else {
				send(exchange, 200, JSON, "{\"status\":\"" + status + "\"}");
			}
		} else if (path.equals("/e911/confirm") && ("GET".equals(method) || "POST".equals(method))) {
			Map<String, List<String>> form = "POST".equals(method) ? query(readBody(exchange)) : parameters;
			String user = authenticatedUser(exchange);
			if (user == null && isValid(first(form, "user"), first(form, "pass"))) {
				user = first(form, "user");
			}
			if (user == null) {
				sendUnauthorized(exchange);
				return;
			}
			String id = first(parameters, "session");
			synchronized (this) {
				Session session = sessions.get(id);
				if (session == null || !session.user.equalsIgnoreCase(user)) {
					send(exchange, 404, null, null);
					return;
				}
				if ("POST".equals(method)) {
					session.status = "confirm".equals(first(form, "action")) ? VERIFIED : FAILED;
				}
			}
			send(exchange, 200, HTML, "POST".equals(method) ? resultPage(first(form, "action")) : confirmPage(id, first(form, "user"), first(form, "pass")));
		} else {
			send(exchange, 404, null, null);
		}
	}

	private static String confirmPage(String id, String user, String pass) {
		String hidden = (user == null) ? "" : "<input type=\"hidden\" name=\"user\" value=\"" + escape(user) + "\">"
				+ "<input type=\"hidden\" name=\"pass\" value=\"" + escape(pass) + "\">";
		return "<html><body><h1>Emergency location</h1><p>Is your registered emergency address where you are now?</p>"
				+ "<form method=\"post\" action=\"/e911/confirm?session=" + id + "\">" + hidden
				+ "<button name=\"action\" value=\"confirm\">Confirm</button>"
				+ "<button name=\"action\" value=\"reject\">Reject</button></form></body></html>";
	}

	private static String resultPage(String action) {
		return "<html><body><p>" + ("confirm".equals(action) ? "Location confirmed." : "Location rejected.")
				+ " You can return to the app.</p></body></html>";
	}

	private static String escape(String value) {
		return (value == null) ? "" : value.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
	}
}
