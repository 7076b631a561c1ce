/*
 * Stand-in for the BroadWorks side of the service, which cannot be had here: the XSI actions
 * server and the device management server that serves each device's configuration document. It
 * is a small HTTP server (JDK com.sun.net.httpserver) on the loopback address that keeps the state
 * of the users of a JSON data file (broadworks-users.json beside this file): credentials,
 * services and their settings, devices, directories, call logs and voice messages. Settings that
 * are changed, call logs that are deleted and conferences that are created stay so until the
 * server stops; the file itself is only read.
 *
 * Settings:
 * - broadworks.port: the port; a free one when unset.
 * - broadworks.data: the data file; stubs/com/cellcom/cellapp/standin/broadworks-users.json
 *   below the working directory when unset.
 * - xmpp.host, xmpp.port: the XMPP server named in the configuration documents; the loopback
 *   address and 5222 when unset.
 */
package com.cellcom.cellapp.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/**
 * Runs one HTTP server on the loopback address. Requests whose path matches CALLS_PATH go to the
 * call control handler, and /ums, /e911 and /authService go to their own handlers. Every other
 * path goes to serve, which routes it under this object's lock and wraps the answer, or an
 * XsiError, as XML. Users are read once from the data file: their service settings become DOM
 * elements that GET, PUT, POST and DELETE read and change in place, and their call logs and voice
 * messages become JSON lists. Nothing is written back to the file.
 */
public class BroadWorksServer {

    public static final String PORT_PROPERTY = "broadworks.port";
    public static final String DATA_PROPERTY = "broadworks.data";
    public static final String XMPP_HOST_PROPERTY = "xmpp.host";
    public static final String XMPP_PORT_PROPERTY = "xmpp.port";
    public static final String DEFAULT_DATA_FILE = "stubs/com/cellcom/cellapp/standin/broadworks-users.json";

    /** The XSI actions root and the version below it. */
    static final String ACTIONS_PATH = "/com.belrito.xsi-actions";
    static final String VERSION_PATH = ACTIONS_PATH + "/v2.0";

    /** Where the configuration documents are: DMS_PATH + device type + "/" + file name. */
    static final String DMS_PATH = "/dms/";

    private static final Pattern CALLS_PATH = Pattern.compile(VERSION_PATH + "/user/[^/]+/calls(?!/MessageSummary)(/.*)?");
    private static final Pattern CALL_CENTER_PROFILE_PATH = Pattern.compile(VERSION_PATH + "/callcenter/([^/]+)/profile");
    private static final String[] CALL_LOG_KINDS = {"placed", "received", "missed"};

    private final HttpServer server;
    private final ExecutorService executor;
    private final String baseUrl;
    private final String xmppHost;
    private final int xmppPort;
    private final JSONObject data;
    private final Map<String, User> users = new LinkedHashMap<String, User>();
    /** XSI call control, under .../user/{id}/calls; the voice mail summary below it stays here. */
    private final XsiCallControlHandler callControl;
    /** The messaging server (UMS), under /ums. */
    private final UmsHandler ums;
    /** The single sign-on providers and their tokens, under /authService. */
    private final SsoHandler sso;
    private final SecureRandom random = new SecureRandom();
    /**
     * This counter is shared by voice message ids ("vm" + n) and by the ids of elements added
     * through POST. It only grows, so no id is given out twice while the server runs.
     */
    private int nextId = 1;

    /** One user of the data file, with the state the server changes. */
    private static class User {
        final JSONObject json;
        final List<String> services = new ArrayList<String>();
        /** Service documents by path below the user, e.g. "services/DoNotDisturb". */
        final Map<String, Element> documents = new LinkedHashMap<String, Element>();
        /** Call logs by kind: placed, received, missed. */
        final Map<String, List<JSONObject>> callLogs = new LinkedHashMap<String, List<JSONObject>>();
        final List<JSONObject> voiceMessages = new ArrayList<JSONObject>();
        /** The devices' push notification registrations by registration id. */
        final Map<String, Element> pushRegistrations = new LinkedHashMap<String, Element>();

        User(JSONObject json) {
            this.json = json;
        }

        String id() {
            return json.optString("userId");
        }
    }

    /** A failed request: the HTTP status and the ErrorInfo summary. */
    private static class XsiError extends Exception {
        private static final long serialVersionUID = 1L;

        final int status;

        XsiError(int status, String summary) {
            super(summary);
            this.status = status;
        }
    }

    private BroadWorksServer(int port, File dataFile) throws IOException {
        try {
            data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
            JSONArray userList = data.getJSONArray("users");
            for (int i = 0; i < userList.length(); i++) {
                User user = loadUser(userList.getJSONObject(i));
                users.put(user.id(), user);
            }
        } catch (JSONException | ParserConfigurationException e) {
            throw new IOException("Cannot read " + dataFile, e);
        }
        InetAddress loopback = InetAddress.getLoopbackAddress();
        xmppHost = System.getProperty(XMPP_HOST_PROPERTY, loopback.getHostAddress());
        xmppPort = Integer.parseInt(System.getProperty(XMPP_PORT_PROPERTY, "5222"));
        server = HttpServer.create(new InetSocketAddress(loopback, port), 0);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        CredentialCheck xsiUsers = new CredentialCheck() {
            @Override
            public boolean isValid(String user, String password) {
                User known = users.get(user);
                return known != null && known.json.optString("password").equals(password);
            }
        };
        callControl = new XsiCallControlHandler(xsiUsers);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                if (CALLS_PATH.matcher(exchange.getRequestURI().getRawPath()).matches()) {
                    callControl.handle(exchange);
                } else {
                    serve(exchange);
                }
            }
        });
        ums = new UmsHandler(new CredentialCheck() {
            @Override
            public boolean isValid(String user, String password) {
                for (User known : users.values()) {
                    JSONObject xmpp = known.json.optJSONObject("xmpp");
                    if (xmpp != null && xmpp.optString("jid").startsWith(user) && xmpp.optString("password").equals(password)) {
                        return true;
                    }
                }
                return false;
            }
        });
        server.createContext("/ums", ums);
        server.createContext("/e911", new Call911Handler(xsiUsers));
        baseUrl = "http://" + loopback.getHostAddress() + ":" + server.getAddress().getPort();
        sso = new SsoHandler(xsiUsers, baseUrl, identityProviders());
        server.createContext("/authService", sso);
        server.start();
    }

    /** @return the data file's single sign-on provider names by client context */
    private Map<String, List<String>> identityProviders() {
        Map<String, List<String>> providers = new LinkedHashMap<String, List<String>>();
        JSONObject contexts = data.optJSONObject("identityProviders");
        for (Iterator<String> it = contexts == null ? null : contexts.keys(); it != null && it.hasNext(); ) {
            String context = it.next();
            JSONArray names = contexts.optJSONArray(context);
            List<String> list = new ArrayList<String>();
            for (int i = 0; names != null && i < names.length(); i++) {
                list.add(names.optString(i));
            }
            providers.put(context, list);
        }
        return providers;
    }

    /**
     * Starts a server on the port of the broadworks.port setting, or a free one, with the data
     * file of the broadworks.data setting, or the default one.
     */
    public static BroadWorksServer start() throws IOException {
        int port = Integer.parseInt(System.getProperty(PORT_PROPERTY, "0"));
        return new BroadWorksServer(port, new File(System.getProperty(DATA_PROPERTY, DEFAULT_DATA_FILE)));
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** @return e.g. "http://127.0.0.1:8081": the XSI root, also to be typed as the login URL */
    public String getBaseUrl() {
        return baseUrl;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** @return the XSI call control, whose ring, answer and release play the other end of a call */
    public XsiCallControlHandler getCallControl() {
        return callControl;
    }

    /** @return the devices the user (an XMPP user name) has registered for chat push */
    public List<Map<String, String>> getUmsDevices(String user) {
        return ums.getDevices(user);
    }

    private User loadUser(JSONObject json) throws JSONException, ParserConfigurationException {
        User user = new User(json);
        JSONArray services = json.optJSONArray("services");
        for (int i = 0; services != null && i < services.length(); i++) {
            user.services.add(services.getString(i));
        }
        JSONObject settings = json.optJSONObject("settings");
        if (settings != null) {
            for (Iterator<String> it = settings.keys(); it.hasNext(); ) {
                String path = it.next();
                Document document = newDocument();
                Element root = document.createElement(path.substring(path.lastIndexOf('/') + 1));
                document.appendChild(root);
                appendJson(root, settings.getJSONObject(path));
                user.documents.put("services/" + path, root);
            }
        }
        JSONObject callLogs = json.optJSONObject("callLogs");
        for (String kind : CALL_LOG_KINDS) {
            List<JSONObject> logs = new ArrayList<JSONObject>();
            JSONArray list = callLogs == null ? null : callLogs.optJSONArray(kind);
            for (int i = 0; list != null && i < list.length(); i++) {
                logs.add(list.getJSONObject(i));
            }
            user.callLogs.put(kind, logs);
        }
        JSONArray messages = json.optJSONArray("voiceMessages");
        for (int i = 0; messages != null && i < messages.length(); i++) {
            user.voiceMessages.add(messages.getJSONObject(i));
        }
        return user;
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getRawPath();
        String method = exchange.getRequestMethod();
        int status = 200;
        String body;
        try {
            byte[] request = readAll(exchange.getRequestBody());
            // The request body is read before the lock is taken. Routing then runs under the lock,
            // so changes to users' documents, logs and messages from concurrent requests never
            // interleave.
            synchronized (this) {
                body = route(exchange, method, path, request);
            }
            // Every POST that routes without an error answers 201, whatever it created; other
            // methods answer 200.
            if ("POST".equals(method)) {
                status = 201;
            }
        } catch (XsiError e) {
            status = e.status;
            body = "<ErrorInfo><summary>" + escape(e.getMessage()) + "</summary><summaryEnglish>"
                    + escape(e.getMessage()) + "</summaryEnglish><errorCode>" + e.status + "</errorCode></ErrorInfo>";
            if (status == 401) {
                exchange.getResponseHeaders().set("WWW-Authenticate",
                        "Basic realm=\"" + (path.startsWith(DMS_PATH) ? "DMS" : "XSI") + "\"");
                if (!path.startsWith(DMS_PATH) && sso.hasProviders()) {
                    // XSI also takes the tokens of the single sign-on providers
                    exchange.getResponseHeaders().add("WWW-Authenticate", "Bearer realm=\"XSI\"");
                }
            }
        } catch (Exception e) {
            status = 500;
            body = "<ErrorInfo><summary>" + escape(String.valueOf(e)) + "</summary><errorCode>500</errorCode></ErrorInfo>";
        }
        byte[] bytes = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/xml; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private String route(HttpExchange exchange, String method, String path, byte[] request) throws Exception {
        if (path.startsWith(DMS_PATH)) {
            return configurationDocument(deviceUser(exchange));
        }
        if (path.equals("/") || path.isEmpty()) {
            // the login URL itself: the configuration document for the user's own credentials
            return configurationDocument(authenticate(exchange));
        }
        if (path.equals(VERSION_PATH + "/versions")) {
            authenticate(exchange);
            return "<Versions><version>" + escape(data.optString("version")) + "</version></Versions>";
        }
        Matcher callCenter = CALL_CENTER_PROFILE_PATH.matcher(path);
        if (callCenter.matches() && "GET".equals(method)) {
            authenticate(exchange);
            return callCenterProfile(decode(callCenter.group(1)));
        }
        String userPrefix = VERSION_PATH + "/user/";
        if (!path.startsWith(userPrefix)) {
            throw new XsiError(404, "No such resource: " + path);
        }
        String rest = path.substring(userPrefix.length());
        int slash = rest.indexOf('/');
        String userId = decode(slash == -1 ? rest : rest.substring(0, slash));
        User user = authenticate(exchange);
        if (!user.id().equals(userId)) {
            throw new XsiError(403, "Access to another user is not allowed");
        }
        String relative = slash == -1 ? "" : rest.substring(slash + 1);
        while (relative.endsWith("/")) {
            relative = relative.substring(0, relative.length() - 1);
        }
        String lower = relative.toLowerCase(Locale.US);
        if (relative.equals("services") && "GET".equals(method)) {
            return servicesDocument(user);
        }
        if (relative.equals("profile") && "GET".equals(method)) {
            return profileDocument(user);
        }
        if (relative.equals("profile/Device") && "GET".equals(method)) {
            return devicesDocument(user);
        }
        if (relative.equals("profile/FAC") && "GET".equals(method)) {
            return facDocument(user);
        }
        if (relative.equals("profile/PushNotificationRegistrations")) {
            return pushRegistrations(user, method, exchange.getRequestURI().getRawQuery(), request);
        }
        if (relative.equals("j_logout")) {
            return "<Logout/>";
        }
        if (lower.startsWith("directories/calllogs") || lower.startsWith("directories/enhancedcalllogs")) {
            return callLogs(user, method, lower);
        }
        if (relative.startsWith("directories/") && "GET".equals(method)) {
            return directory(user, relative.substring("directories/".length()), exchange.getRequestURI().getRawQuery());
        }
        if (relative.startsWith("calls")) {
            return calls(user, method, relative, exchange.getRequestURI().getRawQuery());
        }
        if (relative.startsWith("VoiceMessagingMessages")) {
            return voiceMessages(user, method, relative);
        }
        if (relative.startsWith("services/")) {
            return serviceDocument(exchange, user, method, path, relative, request);
        }
        throw new XsiError(404, "No such resource: " + path);
    }

    // ---------------------------------------------------------------- authentication

    /**
     * @return the user of the request's Basic credentials, or of its Bearer token from a single
     *         sign-on provider; 401 when they are missing or wrong
     */
    private User authenticate(HttpExchange exchange) throws XsiError {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization != null && authorization.regionMatches(true, 0, "Bearer ", 0, 7)) {
            User user = users.get(String.valueOf(sso.userOfToken(authorization.substring(7).trim())));
            if (user == null) {
                throw new XsiError(401, "Authentication failed");
            }
            return user;
        }
        String[] credentials = credentials(exchange);
        User user = credentials == null ? null : users.get(credentials[0]);
        if (user == null || !user.json.optString("password").equals(credentials[1])) {
            throw new XsiError(401, "Authentication failed");
        }
        return user;
    }

    /** @return the user whose device credentials the request carries; 401 otherwise */
    private User deviceUser(HttpExchange exchange) throws XsiError {
        String[] credentials = credentials(exchange);
        for (User user : users.values()) {
            JSONObject device = user.json.optJSONObject("device");
            if (credentials != null && device != null && device.optString("userName").equals(credentials[0])
                    && device.optString("password").equals(credentials[1])) {
                return user;
            }
        }
        throw new XsiError(401, "Authentication failed");
    }

    private static String[] credentials(HttpExchange exchange) {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization == null || !authorization.regionMatches(true, 0, "Basic ", 0, 6)) {
            return null;
        }
        String decoded = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
        int colon = decoded.indexOf(':');
        return colon == -1 ? null : new String[] {decoded.substring(0, colon), decoded.substring(colon + 1)};
    }

    // ---------------------------------------------------------------- login documents

    private String servicesDocument(User user) {
        StringBuilder sb = new StringBuilder("<Services>");
        for (String service : user.services) {
            sb.append("<service>");
            element(sb, "name", service);
            sb.append("</service>");
        }
        return sb.append("</Services>").toString();
    }

    private String profileDocument(User user) {
        JSONObject json = user.json;
        StringBuilder sb = new StringBuilder("<Profile><details>");
        element(sb, "userId", user.id());
        element(sb, "firstName", json.optString("firstName"));
        element(sb, "lastName", json.optString("lastName"));
        element(sb, "groupId", json.optString("groupId"));
        sb.append("<serviceProvider isEnterprise=\"").append(json.optBoolean("isEnterprise")).append("\">")
                .append(escape(json.optString("serviceProvider"))).append("</serviceProvider>");
        element(sb, "number", json.optString("number"));
        element(sb, "extension", json.optString("extension"));
        element(sb, "countryCode", json.optString("countryCode"));
        element(sb, "nationalPrefix", json.optString("nationalPrefix"));
        return sb.append("</details></Profile>").toString();
    }

    /** The user's feature access codes ("featureAccessCodes" in the data file, code by name). */
    private String facDocument(User user) {
        StringBuilder sb = new StringBuilder("<FAC>");
        JSONObject codes = user.json.optJSONObject("featureAccessCodes");
        for (Iterator<String> it = codes == null ? null : codes.keys(); it != null && it.hasNext(); ) {
            String name = it.next();
            sb.append("<featureAccessCode>");
            element(sb, "codeName", name);
            element(sb, "code", codes.optString(name));
            sb.append("</featureAccessCode>");
        }
        return sb.append("</FAC>").toString();
    }

    private String devicesDocument(User user) throws Exception {
        StringBuilder sb = new StringBuilder("<AccessDevices>");
        JSONObject device = user.json.optJSONObject("device");
        if (device != null) {
            String type = device.getString("deviceType");
            sb.append("<accessDevice>");
            element(sb, "deviceLevel", "Group");
            element(sb, "deviceName", user.id() + " " + type);
            element(sb, "deviceLinePort", device.optString("deviceLinePort"));
            element(sb, "deviceTypeUrl", baseUrl + DMS_PATH + URLEncoder.encode(type, "UTF-8").replace("+", "%20") + "/");
            element(sb, "deviceType", type);
            sb.append("<deviceUserNamePassword>");
            element(sb, "userName", device.optString("userName"));
            element(sb, "password", device.optString("password"));
            sb.append("</deviceUserNamePassword></accessDevice>");
        }
        return sb.append("</AccessDevices>").toString();
    }

    /**
     * The device's configuration document: the XSI root at this server, the SIP account for the
     * engine, the XMPP account and server, and the user's own settings ("config" in the data file,
     * one element each).
     */
    private String configurationDocument(User user) {
        JSONObject json = user.json;
        JSONObject sip = json.optJSONObject("sip");
        JSONObject xmpp = json.optJSONObject("xmpp");
        StringBuilder sb = new StringBuilder("<config><xsi>");
        element(sb, "xsi-root", baseUrl);
        element(sb, "xsi-actions-path", ACTIONS_PATH + "/");
        element(sb, "xsi-events-path", "/com.belrito.xsi-events/");
        sb.append("</xsi><sip>");
        if (sip != null) {
            element(sb, "sip-user", sip.optString("user"));
            element(sb, "sip-password", sip.optString("password"));
            element(sb, "sip-domain", sip.optString("domain"));
            // The SIP proxy is always the loopback address, with the user's "port" or 5060, so the
            // engine reaches something on this machine whatever the domain. The transport is fixed
            // to UDP.
            element(sb, "sip-proxy", InetAddress.getLoopbackAddress().getHostAddress() + ":" + sip.optInt("port", 5060));
            element(sb, "sip-transport", "udp");
        }
        element(sb, "phone-number", json.optString("number"));
        sb.append("</sip><xmpp>");
        if (xmpp != null) {
            String jid = xmpp.optString("jid");
            element(sb, "xmpp-user", jid);
            element(sb, "xmpp-password", xmpp.optString("password"));
            element(sb, "xmpp-domain", jid.substring(jid.indexOf('@') + 1));
            element(sb, "xmpp-host", xmppHost);
            element(sb, "xmpp-port", String.valueOf(xmppPort));
            element(sb, "xmpp-srv-enabled", "false");
            element(sb, "xmpp-ssl-enabled", "false");
        }
        // this server is the messaging server (UMS) and the emergency location server too
        element(sb, "ums-domain", baseUrl.substring("http://".length()));
        element(sb, "ums-use-ssl", "false");
        sb.append("</xmpp><features>");
        element(sb, "update-emergency-location-url", baseUrl + "/e911/session");
        JSONObject config = json.optJSONObject("config");
        if (config != null) {
            for (Iterator<String> it = config.keys(); it.hasNext(); ) {
                String name = it.next();
                element(sb, name, config.opt(name).toString());
            }
        }
        return sb.append("</features></config>").toString();
    }

    /** The profile of a call center queue of the data file's "callCenters": its name and number. */
    private String callCenterProfile(String serviceUserId) throws XsiError {
        JSONArray callCenters = data.optJSONArray("callCenters");
        for (int i = 0; callCenters != null && i < callCenters.length(); i++) {
            JSONObject callCenter = callCenters.optJSONObject(i);
            if (callCenter.optString("serviceUserId").equals(serviceUserId)) {
                StringBuilder sb = new StringBuilder("<CallCenterProfile><serviceInstanceProfile>");
                element(sb, "name", callCenter.optString("name"));
                element(sb, "phoneNumber", callCenter.optString("phoneNumber"));
                return sb.append("</serviceInstanceProfile></CallCenterProfile>").toString();
            }
        }
        throw new XsiError(404, "No such call center: " + serviceUserId);
    }

    // ---------------------------------------------------------------- push notification registrations

    /** A caller leaves the user a new voice message. */
    public synchronized void newVoiceMessage(String userId, String name, String address) {
        JSONObject message = new JSONObject();
        try {
            message.put("messageId", "vm" + nextId++).put("name", name).put("address", address).put("read", false);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        users.get(userId).voiceMessages.add(message);
    }

    /**
     * @return the user's push notification registrations, each as its XML by registration id
     */
    public synchronized Map<String, String> getPushRegistrations(String userId) {
        Map<String, String> registrations = new LinkedHashMap<String, String>();
        for (Map.Entry<String, Element> entry : users.get(userId).pushRegistrations.entrySet()) {
            registrations.put(entry.getKey(), serialize(entry.getValue()));
        }
        return registrations;
    }

    /**
     * POST adds a registration (a PushNotificationRegistration with its registrationId and
     * tokens), replacing the one of the same id; DELETE with ?registrationId= removes it.
     */
    private String pushRegistrations(User user, String method, String rawQuery, byte[] request) throws Exception {
        if ("POST".equals(method)) {
            Element registration = parse(request);
            Element id = findChild(registration, "registrationId");
            if (id == null || id.getTextContent().trim().isEmpty()) {
                throw new XsiError(400, "A registration needs a registrationId");
            }
            user.pushRegistrations.put(id.getTextContent().trim(), registration);
            return serialize(registration);
        }
        if ("DELETE".equals(method)) {
            Map<String, String> query = parseQuery(rawQuery);
            if (user.pushRegistrations.remove(query.get("registrationId")) == null) {
                throw new XsiError(404, "No such registration: " + query.get("registrationId"));
            }
            return "<PushNotificationRegistrations/>";
        }
        throw new XsiError(405, method + " is not allowed");
    }

    // ---------------------------------------------------------------- call logs

    /**
     * GET lists the basic or enhanced call logs; DELETE removes all, one kind, or one entry
     * (".../{kind}/{callLogId}"). The path is lower-case here.
     */
    private String callLogs(User user, String method, String path) throws XsiError {
        boolean enhanced = path.startsWith("directories/enhancedcalllogs");
        String[] segments = path.split("/");
        // The path "directories/calllogs/missed/42" splits into directories, calllogs, missed and
        // 42, which gives kind "missed" and id "42"; "directories/calllogs" alone gives neither.
        String kind = segments.length > 2 ? segments[2] : null;
        String id = segments.length > 3 ? segments[3] : null;
        if (kind != null && !user.callLogs.containsKey(kind)) {
            throw new XsiError(404, "No such call log: " + kind);
        }
        if ("DELETE".equals(method)) {
            // Clearing all logs or one kind counts as done even when the lists were already empty.
            // Removing one entry needs some searched kind to hold that callLogId, or the answer is
            // 404.
            boolean deleted = id == null;
            for (String each : CALL_LOG_KINDS) {
                if (kind == null || kind.equals(each)) {
                    List<JSONObject> logs = user.callLogs.get(each);
                    if (id == null) {
                        logs.clear();
                    } else {
                        deleted |= logs.removeIf(log -> id.equals(log.optString("callLogId")));
                    }
                }
            }
            if (!deleted) {
                throw new XsiError(404, "No such call log entry: " + id);
            }
            return "<CallLogs/>";
        }
        String root = enhanced ? "EnhancedCallLogs" : "CallLogs";
        StringBuilder sb = new StringBuilder("<").append(root).append('>');
        for (String each : CALL_LOG_KINDS) {
            sb.append('<').append(each).append('>');
            for (JSONObject log : user.callLogs.get(each)) {
                sb.append("<callLogsEntry>");
                element(sb, "countryCode", user.json.optString("countryCode"));
                element(sb, "phoneNumber", log.optString("phoneNumber"));
                element(sb, "name", log.optString("name"));
                element(sb, "time", log.optString("time"));
                element(sb, "callLogId", log.optString("callLogId"));
                if (enhanced && each.equals("placed")) {
                    element(sb, "dialedNumber", log.optString("phoneNumber"));
                    element(sb, "calledDirectoryName", log.optString("name"));
                }
                sb.append("</callLogsEntry>");
            }
            sb.append("</").append(each).append('>');
        }
        return sb.append("</").append(root).append('>').toString();
    }

    // ---------------------------------------------------------------- directories

    /**
     * One page of a directory search. Each query parameter but start, sortColumn and
     * searchCriteriaModeOr names a field; its value may hold "*" wildcards and end in "/i" for a
     * case-insensitive match. The criteria are ORed when searchCriteriaModeOr is true, else
     * ANDed. "name" matches "first last" in the enterprise directory.
     */
    private String directory(User user, String type, String rawQuery) throws Exception {
        List<JSONObject> entries = new ArrayList<JSONObject>();
        if (type.equals("Enterprise")) {
            for (User each : users.values()) {
                JSONObject json = each.json;
                JSONObject entry = new JSONObject();
                for (String field : new String[] {"userId", "firstName", "lastName", "number", "extension", "mobileNo", "groupId"}) {
                    if (json.has(field)) {
                        entry.put(field, json.get(field));
                    }
                }
                entry.put("emailAddress", each.id());
                if (json.optJSONObject("xmpp") != null) {
                    entry.put("impId", json.getJSONObject("xmpp").optString("jid"));
                }
                entries.add(entry);
            }
            addAll(entries, data.optJSONArray("directory"));
        } else if (type.equals("Personal")) {
            addAll(entries, user.json.optJSONArray("personal"));
        } else if (type.equals("GroupCommon")) {
            addAll(entries, data.optJSONArray("groupCommon"));
        } else if (type.equals("EnterpriseCommon")) {
            addAll(entries, data.optJSONArray("enterpriseCommon"));
        } else {
            throw new XsiError(404, "No such directory: " + type);
        }

        Map<String, String> query = parseQuery(rawQuery);
        boolean or = "true".equals(query.remove("searchCriteriaModeOr"));
        int start = Integer.parseInt(query.containsKey("start") ? query.remove("start") : "1");
        final String sortColumn = query.remove("sortColumn");
        List<JSONObject> found = new ArrayList<JSONObject>();
        for (JSONObject entry : entries) {
            if (matches(entry, query, or)) {
                found.add(entry);
            }
        }
        if (sortColumn != null) {
            found.sort((a, b) -> a.optString(sortColumn).compareToIgnoreCase(b.optString(sortColumn)));
        }
        int pageSize = data.optInt("directoryPageSize", 50);
        int from = Math.max(start - 1, 0);
        // start is 1-based. With start=51 and the default page size of 50, from is 50 and the page
        // holds found entries 51 to 100. A start past the end gives an empty page, though
        // startIndex still echoes it.
        List<JSONObject> page = found.subList(Math.min(from, found.size()), Math.min(from + pageSize, found.size()));

        StringBuilder sb = new StringBuilder("<").append(type).append('>');
        element(sb, "startIndex", String.valueOf(start));
        element(sb, "numberOfRecords", String.valueOf(page.size()));
        element(sb, "totalAvailableRecords", String.valueOf(found.size()));
        boolean enterprise = type.equals("Enterprise");
        sb.append(enterprise ? "<enterpriseDirectory>" : "");
        String item = enterprise ? "directoryDetails" : type.equals("Personal") ? "entry" : "commonPhoneEntry";
        for (JSONObject entry : page) {
            sb.append('<').append(item).append('>');
            for (Iterator<String> it = entry.keys(); it.hasNext(); ) {
                String field = it.next();
                element(sb, field, entry.optString(field));
            }
            sb.append("</").append(item).append('>');
        }
        sb.append(enterprise ? "</enterpriseDirectory>" : "");
        return sb.append("</").append(type).append('>').toString();
    }

    private static boolean matches(JSONObject entry, Map<String, String> criteria, boolean or) {
        if (criteria.isEmpty()) {
            return true;
        }
        for (Map.Entry<String, String> criterion : criteria.entrySet()) {
            String field = criterion.getKey();
            String value = entry.optString(field, null);
            if (value == null && field.equals("name") && entry.has("firstName")) {
                value = entry.optString("firstName") + " " + entry.optString("lastName");
            }
            String pattern = criterion.getValue();
            boolean ignoreCase = pattern.endsWith("/i");
            if (ignoreCase) {
                pattern = pattern.substring(0, pattern.length() - 2);
            }
            // A limit of -1 keeps trailing empty parts, and the literal parts are quoted. "Jo*"
            // gives "Jo" and "", hence the regex \QJo\E.*\Q\E, which matches any value beginning
            // with Jo. The whole value must match, so a pattern without "*" means equality.
            String[] parts = pattern.split("\\*", -1);
            StringBuilder regex = new StringBuilder(Pattern.quote(parts[0]));
            for (int i = 1; i < parts.length; i++) {
                regex.append(".*").append(Pattern.quote(parts[i]));
            }
            boolean match = value != null && Pattern.compile(regex.toString(),
                    ignoreCase ? Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE : 0).matcher(value).matches();
            if (match && or) {
                return true;
            }
            if (!match && !or) {
                return false;
            }
        }
        return !or;
    }

    // ---------------------------------------------------------------- calls and voice messages

    private String calls(User user, String method, String relative, String rawQuery) throws Exception {
        String[] segments = relative.split("/");
        if (segments.length == 2 && segments[1].equals("MessageSummary") && "GET".equals(method)) {
            int newMessages = 0;
            for (JSONObject message : user.voiceMessages) {
                newMessages += message.optBoolean("read") ? 0 : 1;
            }
            return "<MessageSummary><summary><newMessages>" + newMessages + "</newMessages><oldMessages>"
                    + (user.voiceMessages.size() - newMessages) + "</oldMessages></summary></MessageSummary>";
        }
        throw new XsiError(404, "No such call: " + relative);
    }

    private String voiceMessages(User user, String method, String relative) throws XsiError {
        String[] segments = relative.split("/");
        if (segments.length == 1 && "GET".equals(method)) {
            StringBuilder sb = new StringBuilder("<VoiceMessagingMessages><messageInfoList>");
            for (JSONObject message : user.voiceMessages) {
                sb.append("<messageInfo>");
                element(sb, "duration", message.optString("duration"));
                sb.append("<callingPartyInfo>");
                element(sb, "name", message.optString("name"));
                element(sb, "address", message.optString("address"));
                sb.append("</callingPartyInfo>");
                element(sb, "time", message.optString("time"));
                element(sb, "read", String.valueOf(message.optBoolean("read")));
                element(sb, "messageId", message.optString("messageId"));
                sb.append("</messageInfo>");
            }
            return sb.append("</messageInfoList></VoiceMessagingMessages>").toString();
        }
        if (segments.length == 2 && ("MarkAllAsRead".equals(segments[1]) || "MarkAllAsUnread".equals(segments[1]))) {
            for (JSONObject message : user.voiceMessages) {
                putQuietly(message, "read", "MarkAllAsRead".equals(segments[1]));
            }
            return "<VoiceMessagingMessages/>";
        }
        for (Iterator<JSONObject> it = user.voiceMessages.iterator(); segments.length > 1 && it.hasNext(); ) {
            JSONObject message = it.next();
            if (!message.optString("messageId").equals(segments[1])) {
                continue;
            }
            if ("DELETE".equals(method)) {
                it.remove();
                return "<VoiceMessage/>";
            }
            if (segments.length == 3) {
                putQuietly(message, "read", "MarkAsRead".equals(segments[2]));
                return "<VoiceMessage/>";
            }
            return "<VoiceMessage><messageMediaContent><mediaType>WAV</mediaType><content>"
                    + escape(message.optString("content")) + "</content></messageMediaContent></VoiceMessage>";
        }
        throw new XsiError(404, "No such voice message: " + relative);
    }

    // ---------------------------------------------------------------- service documents

    /**
     * The service settings. A path names a document ("services/DoNotDisturb") and then, segment by
     * segment, an element within it: the element below whose child has the segment as its text,
     * e.g. "services/BroadWorksAnywhere/Location/+15557770001" is the location whose phoneNumber is
     * that number. Segments that name no element (like "Location") are collection names. GET
     * returns the element, PUT sets the elements of the request in it, DELETE removes it and POST
     * to a collection adds an element to the list of that name, e.g. "conference" to "conferences".
     */
    private String serviceDocument(HttpExchange exchange, User user, String method, String path, String relative,
            byte[] request) throws Exception {
        String documentPath = null;
        for (String candidate : user.documents.keySet()) {
            // The longest document path that equals the relative path, or is a prefix of it ending
            // at a slash, wins. So "services/A/B" is preferred over "services/A" when both are
            // loaded.
            if ((relative.equals(candidate) || relative.startsWith(candidate + "/"))
                    && (documentPath == null || candidate.length() > documentPath.length())) {
                documentPath = candidate;
            }
        }
        if (documentPath == null) {
            throw new XsiError(404, "The service is not assigned: " + relative);
        }
        Element element = user.documents.get(documentPath);
        String[] segments = relative.substring(documentPath.length()).split("/");
        String collection = null;
        for (String segment : segments) {
            if (segment.isEmpty()) {
                continue;
            }
            Element found = findByChildText(element, decode(segment));
            if (found == null) {
                collection = segment;
            } else {
                element = found;
                collection = null;
            }
        }
        if ("POST".equals(method)) {
            if (collection == null) {
                throw new XsiError(405, "Not a collection: " + relative);
            }
            return serialize(add(exchange, element, collection, path, request));
        }
        if (collection != null) {
            throw new XsiError(404, "No such element: " + relative);
        }
        if ("PUT".equals(method)) {
            Element changes = parse(request);
            Element override = findChild(changes, "overrideLevel");
            if (documentPath.equals("services/SecurityClassification") && override != null) {
                checkLevel(element, override.getTextContent().trim());
            }
            for (Node child = changes.getFirstChild(); child != null; child = child.getNextSibling()) {
                if (child instanceof Element && !updateQueues(element, (Element) child)) {
                    setChild(element, (Element) child);
                }
            }
        } else if ("DELETE".equals(method)) {
            // Only the document's root element has the Document as its parent, so a DELETE aimed
            // at a whole service is refused.
            if (element.getParentNode() instanceof Document) {
                throw new XsiError(405, "A service cannot be deleted");
            }
            element.getParentNode().removeChild(element);
        } else if (!"GET".equals(method)) {
            throw new XsiError(405, method + " is not allowed");
        }
        return serialize(element);
    }

    /** An override level must be one of the classification's levels, or none (""). */
    private static void checkLevel(Element classification, String level) throws XsiError {
        NodeList levels = classification.getElementsByTagName("level");
        for (int i = 0; i < levels.getLength(); i++) {
            if (levels.item(i).getTextContent().trim().equals(level)) {
                return;
            }
        }
        if (!level.isEmpty()) {
            throw new XsiError(400, "The classification level is not allowed: " + level);
        }
    }

    /**
     * Adds the request's element to the list named collection + "s" below parent, as an element
     * named collection (first letter lower-case), with a new "...Id" and a "...Uri" (path + "/" +
     * id), unless the request gives them. A new conference also gets its PINs.
     */
    private Element add(HttpExchange exchange, Element parent, String collection, String path, byte[] request)
            throws Exception {
        String name = Character.toLowerCase(collection.charAt(0)) + collection.substring(1);
        Element list = findElement(parent, name + "s");
        if (list == null) {
            throw new XsiError(404, "No list of " + collection);
        }
        Element added = list.getOwnerDocument().createElement(name);
        list.appendChild(added);
        Element given = parse(request);
        for (Node child = given.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element) {
                setChild(added, (Element) child);
            }
        }
        // setText adds the id and the URI only when the request gave none, so an id sent by the
        // client stays. The counter still advances either way.
        String id = String.valueOf(nextId++);
        String uri = (path.endsWith("/") ? path : path + "/") + id;
        setText(added, name + "Id", id);
        setText(added, name + "Uri", uri);
        if (name.equals("conference")) {
            // Each PIN is a random number from 100000 to 999999, so it always has six digits.
            setText(added, "moderatorPin", String.valueOf(100000 + random.nextInt(900000)));
            setText(added, "securityPin", String.valueOf(100000 + random.nextInt(900000)));
        }
        exchange.getResponseHeaders().set("Location", baseUrl + uri);
        return added;
    }

    /** @return the first element below parent (preorder) that has a child element with this text */
    private static Element findByChildText(Element parent, String text) {
        for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element) {
                Element element = (Element) child;
                if (!hasElementChild(element) && text.equals(element.getTextContent().trim())) {
                    return parent;
                }
                Element found = findByChildText(element, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static Element findElement(Element parent, String name) {
        for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element) {
                if (child.getNodeName().equals(name)) {
                    return (Element) child;
                }
                Element found = findElement((Element) child, name);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static boolean hasElementChild(Element element) {
        for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sets the elements sent for each call center queue (an item with a serviceUserId) in the
     * queue of that id, as an agent joins or leaves some of the queues; the others stay.
     *
     * @return false when the given element is no list of queues
     */
    private static boolean updateQueues(Element parent, Element given) throws XsiError {
        Element list = findChild(parent, given.getNodeName());
        if (list == null || findElement(given, "serviceUserId") == null) {
            return false;
        }
        for (Node item = given.getFirstChild(); item != null; item = item.getNextSibling()) {
            Element id = item instanceof Element ? findChild((Element) item, "serviceUserId") : null;
            if (id == null) {
                continue;
            }
            Element queue = findByChildText(list, id.getTextContent().trim());
            if (queue == null) {
                throw new XsiError(404, "No such call center: " + id.getTextContent().trim());
            }
            for (Node field = item.getFirstChild(); field != null; field = field.getNextSibling()) {
                if (field instanceof Element) {
                    setChild(queue, (Element) field);
                }
            }
        }
        return true;
    }

    /** Replaces the child of the same name by a copy of the given element, or appends one. */
    private static void setChild(Element parent, Element given) {
        // importNode makes a deep copy owned by this user's document, because a node from the
        // request's parsed document cannot be inserted here directly.
        Node copy = parent.getOwnerDocument().importNode(given, true);
        for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element && child.getNodeName().equals(given.getNodeName())) {
                parent.replaceChild(copy, child);
                return;
            }
        }
        parent.appendChild(copy);
    }

    private static void setText(Element parent, String name, String text) {
        if (findChild(parent, name) == null) {
            Element element = parent.getOwnerDocument().createElement(name);
            element.setTextContent(text);
            parent.appendChild(element);
        }
    }

    private static Element findChild(Element parent, String name) {
        for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element && child.getNodeName().equals(name)) {
                return (Element) child;
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- XML and JSON

    private static Document newDocument() throws ParserConfigurationException {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
    }

    private static Element parse(byte[] xml) throws XsiError {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(new String(xml, StandardCharsets.UTF_8))))
                    .getDocumentElement();
        } catch (Exception e) {
            throw new XsiError(400, "The request is not an XML document");
        }
    }

    /** JSON objects become child elements, arrays repeated elements and values text. */
    private static void appendJson(Element parent, JSONObject json) throws JSONException {
        for (Iterator<String> it = json.keys(); it.hasNext(); ) {
            String name = it.next();
            Object value = json.get(name);
            if (value instanceof JSONArray) {
                JSONArray array = (JSONArray) value;
                for (int i = 0; i < array.length(); i++) {
                    appendValue(parent, name, array.get(i));
                }
            } else {
                appendValue(parent, name, value);
            }
        }
    }

    private static void appendValue(Element parent, String name, Object value) throws JSONException {
        Element element = parent.getOwnerDocument().createElement(name);
        parent.appendChild(element);
        if (value instanceof JSONObject) {
            appendJson(element, (JSONObject) value);
        } else {
            element.setTextContent(String.valueOf(value));
        }
    }

    private static String serialize(Element element) {
        StringBuilder sb = new StringBuilder();
        serialize(element, sb);
        return sb.toString();
    }

    private static void serialize(Element element, StringBuilder sb) {
        sb.append('<').append(element.getNodeName());
        NamedNodeMap attributes = element.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            Node attribute = attributes.item(i);
            sb.append(' ').append(attribute.getNodeName()).append("=\"").append(escape(attribute.getNodeValue())).append('"');
        }
        sb.append('>');
        for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element) {
                serialize((Element) child, sb);
            } else if (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE) {
                sb.append(escape(child.getNodeValue()));
            }
        }
        sb.append("</").append(element.getNodeName()).append('>');
    }

    private static void element(StringBuilder sb, String name, String value) {
        sb.append('<').append(name).append('>').append(escape(value)).append("</").append(name).append('>');
    }

    private static String escape(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static void addAll(List<JSONObject> list, JSONArray array) throws JSONException {
        for (int i = 0; array != null && i < array.length(); i++) {
            list.add(array.getJSONObject(i));
        }
    }

    private static void putQuietly(JSONObject json, String name, boolean value) {
        try {
            json.put(name, value);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Decodes %XX escapes; "+" stays a plus, as in the XSI paths. */
    private static String decode(String text) {
        try {
            // Turning "+" into %2B first keeps it a plus after form decoding, so "+15557770001"
            // keeps its plus instead of gaining a space. A malformed escape returns the text
            // undecoded.
            return URLDecoder.decode(text.replace("+", "%2B"), "UTF-8");
        } catch (Exception e) {
            return text;
        }
    }

    /** Query parameters, decoded as form values, in their order. */
    private static Map<String, String> parseQuery(String rawQuery) throws Exception {
        Map<String, String> query = new LinkedHashMap<String, String>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int equals = pair.indexOf('=');
                // A pair without '=', or with '=' first (an empty name), is dropped. A name given
                // twice keeps its last value.
                if (equals > 0) {
                    query.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"),
                            URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
                }
            }
        }
        return query;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
