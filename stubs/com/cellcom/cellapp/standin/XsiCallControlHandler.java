/*
 * Part of the stand-in BroadWorks server (the operator's servers can't be had here): XSI call
 * control, the user's calls under <actions>/v2.0/user/<user>/calls. It keeps each user's calls and
 * their states. The other end of a call is no real phone: ring, answer and release play it.
 *
 *   GET    .../calls                                  the user's calls (their ids)
 *   GET    .../calls/<id>                             a call's details
 *   POST   .../calls/new?address=<n>                  a new call to n (click-to-dial), alerting
 *   POST   .../calls/imrn?callingPartyAddress=<a>&calledPartyAddress=<b>
 *                                                     a routing number (IMRN) that the mobile a
 *                                                     dials to reach b (call-through)
 *   PUT    .../calls/<id>/Hold                        hold the call
 *   PUT    .../calls/<id>/Talk                        answer or take up the call; the user's
 *                                                     other calls are held
 *   DELETE .../calls/<id>                             end or decline the call
 *   PUT    .../calls/<id>/BlindTransfer?address=<n>   hand the call to n
 *   PUT    .../calls/<id>/TransferToCall?callId=<id2> join the remote parties of both calls
 *   POST   .../calls/Conference?callId=<id>&...       join the calls into the user's conference
 */
package com.cellcom.cellapp.standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class XsiCallControlHandler extends BasicAuthHandler {

	private static final String XSI_NAMESPACE = "http://schema.belrito.com/xsi";
	private static final String CONTENT_TYPE = "application/xml; charset=UTF-8";
	private static final Pattern CALLS_PATH = Pattern.compile(".*/user/([^/]+)/calls(/.*)?");

	private static final String ALERTING = "Alerting";
	private static final String ACTIVE = "Active";
	private static final String HELD = "Held";

	/** IMRNs are handed out from this range */
	private static final String IMRN_PREFIX = "+1555010";

	private static class Call {
		final String id;
		final String personality;
		final String remoteName;
		final String remoteAddress;
		String state;

		Call(String id, String personality, String remoteName, String remoteAddress) {
			this.id = id;
			this.personality = personality;
			this.remoteName = remoteName;
			this.remoteAddress = remoteAddress;
			this.state = ALERTING;
		}
	}

	private static class UserCalls {
		final Map<String, Call> calls = new LinkedHashMap<String, Call>();
		final LinkedHashSet<String> conference = new LinkedHashSet<String>();
	}

	private final Map<String, UserCalls> users = new LinkedHashMap<String, UserCalls>();
	private final AtomicInteger nextId = new AtomicInteger(1);
	/** the calling and called party of each IMRN handed out */
	private final Map<String, String[]> imrnRoutes = new LinkedHashMap<String, String[]>();

	public XsiCallControlHandler(CredentialCheck credentials) {
		super(credentials);
	}

	/**
	 * Someone calls the user: a new incoming call, alerting.
	 *
	 * @return the call's id
	 */
	public synchronized String ring(String user, String fromName, String fromAddress) {
		Call call = new Call(newId(), "Terminator", fromName, fromAddress);
		callsOf(user).calls.put(call.id, call);
		return call.id;
	}

	/**
	 * The called party answers the user's alerting call; the user talks on it.
	 */
	public synchronized void answer(String user, String callId) {
		UserCalls userCalls = callsOf(user);
		Call call = userCalls.calls.get(callId);
		if (call != null && ALERTING.equals(call.state)) {
			talk(userCalls, call);
		}
	}

	/**
	 * The remote party hangs up.
	 */
	public synchronized void release(String user, String callId) {
		remove(callsOf(user), callId);
	}

	/**
	 * @return the user's calls, each as {id, personality, state, remote address}, oldest first
	 */
	public synchronized List<String[]> calls(String user) {
		List<String[]> list = new ArrayList<String[]>();
		for (Call call : callsOf(user).calls.values()) {
			list.add(new String[] {call.id, call.personality, call.state, call.remoteAddress});
		}
		return list;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		Matcher matcher = CALLS_PATH.matcher(exchange.getRequestURI().getRawPath());
		if (!matcher.matches()) {
			sendError(exchange, 404, "Not found");
			return;
		}
		String user = authenticatedUser(exchange);
		if (user == null || !user.equalsIgnoreCase(decode(matcher.group(1)))) {
			sendUnauthorized(exchange);
			return;
		}
		String method = exchange.getRequestMethod();
		String[] path = (matcher.group(2) == null) ? new String[0] : matcher.group(2).substring(1).split("/");
		Map<String, List<String>> parameters = query(exchange.getRequestURI().getRawQuery());

		String answer;
		synchronized (this) {
			UserCalls userCalls = callsOf(user);
			if ("GET".equals(method) && path.length == 0) {
				answer = listCalls(userCalls);
			} else if ("POST".equals(method) && path.length == 1 && "new".equals(path[0])) {
				answer = newCall(userCalls, first(parameters, "address"));
			} else if ("POST".equals(method) && path.length == 1 && "imrn".equals(path[0])) {
				answer = imrn(first(parameters, "callingPartyAddress"), first(parameters, "calledPartyAddress"));
			} else if ("POST".equals(method) && path.length == 1 && "Conference".equals(path[0])) {
				answer = conference(userCalls, parameters.get("callId"));
			} else {
				Call call = (path.length == 0) ? null : userCalls.calls.get(decode(path[0]));
				if (call == null) {
					sendError(exchange, 404, "Call not found");
					return;
				}
				answer = callAction(userCalls, call, method, (path.length > 1) ? path[1] : null, parameters);
			}
		}
		if (answer == null) {
			sendError(exchange, 400, "Request not allowed for the call");
		} else {
			send(exchange, 200, CONTENT_TYPE, answer);
		}
	}

	/**
	 * @return the answer, or null when the request does not fit the call
	 */
	private String callAction(UserCalls userCalls, Call call, String method, String action, Map<String, List<String>> parameters) {
		if (action == null) {
			if ("GET".equals(method)) {
				return callDetails(call);
			}
			if ("DELETE".equals(method)) {
				remove(userCalls, call.id);
				return "";
			}
			return null;
		}
		if (!"PUT".equals(method)) {
			return null;
		}
		if ("Hold".equals(action) && !ALERTING.equals(call.state)) {
			call.state = HELD;
			return "";
		}
		if ("Talk".equals(action)) {
			if (ALERTING.equals(call.state) && !"Terminator".equals(call.personality)) {
				return null; // only the called party can answer an outgoing call
			}
			talk(userCalls, call);
			return "";
		}
		if ("BlindTransfer".equals(action) && !isEmpty(first(parameters, "address"))) {
			remove(userCalls, call.id);
			return "";
		}
		if ("TransferToCall".equals(action)) {
			Call other = userCalls.calls.get(first(parameters, "callId"));
			if (other == null || other == call || ALERTING.equals(call.state)) {
				return null;
			}
			remove(userCalls, call.id);
			remove(userCalls, other.id);
			return "";
		}
		return null;
	}

	private String newCall(UserCalls userCalls, String address) {
		if (isEmpty(address)) {
			return null;
		}
		Call call = new Call(newId(), "Originator", null, address.contains(":") ? address : "tel:" + address);
		// The user puts the call being talked on on hold to place the new one.
		for (Call other : userCalls.calls.values()) {
			if (ACTIVE.equals(other.state)) {
				other.state = HELD;
			}
		}
		userCalls.calls.put(call.id, call);
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><CallStartInfo xmlns=\"" + XSI_NAMESPACE + "\">"
				+ element("callId", call.id) + element("externalTrackingId", "ext-" + call.id) + "</CallStartInfo>";
	}

	private String imrn(String callingParty, String calledParty) {
		if (isEmpty(callingParty) || isEmpty(calledParty)) {
			return null;
		}
		String imrn = IMRN_PREFIX + String.format("%04d", imrnRoutes.size() + 1);
		imrnRoutes.put(imrn, new String[] {callingParty, calledParty});
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><CallSession xmlns=\"" + XSI_NAMESPACE + "\">"
				+ element("imrn", imrn) + "</CallSession>";
	}

	/**
	 * Joins the named calls, and those already in the conference, into one conference, which the
	 * user talks on.
	 */
	private String conference(UserCalls userCalls, List<String> callIds) {
		LinkedHashSet<String> members = new LinkedHashSet<String>(userCalls.conference);
		if (callIds != null) {
			members.addAll(callIds);
		}
		if (members.size() < 2) {
			return null;
		}
		for (String callId : members) {
			Call call = userCalls.calls.get(callId);
			if (call == null || ALERTING.equals(call.state)) {
				return null;
			}
		}
		userCalls.conference.clear();
		userCalls.conference.addAll(members);
		for (Call call : userCalls.calls.values()) {
			if (members.contains(call.id)) {
				call.state = ACTIVE;
			} else if (ACTIVE.equals(call.state)) {
				call.state = HELD;
			}
		}
		return "";
	}

	/**
	 * The user talks on the call, with its conference; every other call is held.
	 */
	private static void talk(UserCalls userCalls, Call call) {
		boolean isConference = userCalls.conference.contains(call.id);
		for (Call other : userCalls.calls.values()) {
			if (other == call || (isConference && userCalls.conference.contains(other.id))) {
				other.state = ACTIVE;
			} else if (ACTIVE.equals(other.state)) {
				other.state = HELD;
			}
		}
	}

	private static void remove(UserCalls userCalls, String callId) {
		userCalls.calls.remove(callId);
		userCalls.conference.remove(callId);
		if (userCalls.conference.size() < 2) {
			userCalls.conference.clear();
		}
	}

	private static String listCalls(UserCalls userCalls) {
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><Calls xmlns=\"" + XSI_NAMESPACE + "\">");
		for (Call call : userCalls.calls.values()) {
			xml.append("<call>").append(element("callId", call.id)).append("</call>");
		}
		return xml.append("</Calls>").toString();
	}

	private static String callDetails(Call call) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Call xmlns=\"" + XSI_NAMESPACE + "\">"
				+ element("callId", call.id) + element("personality", call.personality) + element("state", call.state)
				+ "<remoteParty>" + element("name", call.remoteName) + element("address", call.remoteAddress) + "</remoteParty>"
				+ "</Call>";
	}

	private static void sendError(HttpExchange exchange, int code, String summary) throws IOException {
		send(exchange, code, CONTENT_TYPE, "<?xml version=\"1.0\" encoding=\"UTF-8\"?><ErrorInfo xmlns=\"" + XSI_NAMESPACE + "\">"
				+ element("summary", summary) + element("summaryEnglish", summary) + "</ErrorInfo>");
	}

	private UserCalls callsOf(String user) {
		String key = user.toLowerCase();
		UserCalls userCalls = users.get(key);
		if (userCalls == null) {
			userCalls = new UserCalls();
			users.put(key, userCalls);
		}
		return userCalls;
	}

	private String newId() {
		return "callhalf-" + nextId.getAndIncrement();
	}

	private static String element(String name, String value) {
		if (value == null) {
			return "";
		}
		return "<" + name + ">" + value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</" + name + ">";
	}

	private static boolean isEmpty(String value) {
		return value == null || value.isEmpty();
	}
}
