/*
 * Stands in for the guest client service of My Rooms (the operator's service, which can't be had
 * here). It is an XMPP component (XEP-0114) of prosody, at the domain that the configuration
 * document names as guest-client-domain. It keeps a guest link for each room: an IQ get with the
 * action "link" is answered with the room's link, an IQ set with the action "reset" makes a new
 * one. askToJoin() plays a guest who asks the room's owner to be let in; the owner's answer (an
 * IQ result or error) is kept. The IQ is <guest xmlns="guestclient:room" room= action= name=
 * link= timeout=/>.
 */
package com.cellcom.cellapp.standin;

import org.xmlpull.mxp1.MXParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class GuestClientService {

    private static final String NAMESPACE = "guestclient:room";

    private final String domain;
    private final Socket socket;
    private final Writer out;
    private final XmlPullParser in = new MXParser();
    private final SecureRandom random = new SecureRandom();
    /** The guest link of each room, by room JID. */
    private final Map<String, String> links = new ConcurrentHashMap<String, String>();
    /** The owners' answers to the guests' requests ("result" or "error"), by request id. */
    private final Map<String, String> answers = new ConcurrentHashMap<String, String>();

    private GuestClientService(String host, int port, String domain, String secret) throws IOException {
        this.domain = domain;
        socket = new Socket(host, port);
        out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
        try {
            in.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            in.setInput(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            send("<stream:stream xmlns='jabber:component:accept' xmlns:stream='http://etherx.jabber.org/streams' to='"
                    + domain + "'>");
            in.nextTag(); // the server's stream header
            send("<handshake>" + sha1(in.getAttributeValue(null, "id") + secret) + "</handshake>");
            if (in.nextTag() != XmlPullParser.START_TAG || !"handshake".equals(in.getName())) {
                throw new IOException("the server refused the component: " + in.getName());
            }
            in.next();
        } catch (XmlPullParserException e) {
            throw new IOException(e);
        }
        Thread reader = new Thread("guest client service") {
            @Override
            public void run() {
                readStanzas();
            }
        };
        reader.setDaemon(true);
        reader.start();
    }

    /** Connects to the XMPP server's component port as the service of that domain. */
    public static GuestClientService connect(String host, int port, String domain, String secret) throws IOException {
        return new GuestClientService(host, port, domain, secret);
    }

    public void close() throws IOException {
        socket.close();
    }

    /** @return the room's guest link, or null if none was asked for */
    public String getLink(String roomJid) {
        return links.get(roomJid);
    }

    /**
     * A guest asks the room's owner to let him in.
     *
     * @param owner the owner's full JID
     * @return the id of the request, for getAnswer
     */
    public String askToJoin(String owner, String roomJid, String guestName, int timeoutSeconds) throws IOException {
        String id = "guest-" + Long.toHexString(random.nextLong());
        send("<iq type='set' id='" + id + "' from='" + domain + "' to='" + escape(owner) + "'><guest xmlns='"
                + NAMESPACE + "' room='" + escape(roomJid) + "' name='" + escape(guestName) + "' timeout='"
                + timeoutSeconds + "'/></iq>");
        return id;
    }

    /** @return "result" when the owner let the guest in, "error" when he did not, null before he answers */
    public String getAnswer(String requestId) {
        return answers.get(requestId);
    }

    private void readStanzas() {
        try {
            while (in.next() != XmlPullParser.END_DOCUMENT) {
                if (in.getEventType() == XmlPullParser.START_TAG && in.getDepth() == 2) {
                    readStanza();
                }
            }
        } catch (XmlPullParserException | IOException e) {
            // the connection is closed
        }
    }

    /** Reads the stanza whose start tag is the parser's current event, and answers it. */
    private void readStanza() throws XmlPullParserException, IOException {
        String name = in.getName();
        String type = in.getAttributeValue(null, "type");
        String id = in.getAttributeValue(null, "id");
        String from = in.getAttributeValue(null, "from");
        String room = null;
        String action = null;
        boolean guest = false;
        while (!(in.next() == XmlPullParser.END_TAG && in.getDepth() == 2)) {
            if (in.getEventType() == XmlPullParser.START_TAG && in.getDepth() == 3 && NAMESPACE.equals(in.getNamespace())) {
                guest = true;
                room = in.getAttributeValue(null, "room");
                action = in.getAttributeValue(null, "action");
            }
        }
        if (!"iq".equals(name)) {
            return;
        }
        if ("result".equals(type) || "error".equals(type)) {
            answers.put(id, type);
        } else if (guest && room != null && "get".equals(type) && "link".equals(action)) {
            answerLink(id, from, room, links.computeIfAbsent(room, this::newLink));
        } else if (guest && room != null && "set".equals(type) && "reset".equals(action)) {
            String link = newLink(room);
            links.put(room, link);
            answerLink(id, from, room, link);
        } else {
            send("<iq type='error' id='" + escape(id) + "' from='" + domain + "' to='" + escape(from)
                    + "'><error type='cancel'><service-unavailable xmlns='urn:ietf:params:xml:ns:xmpp-stanzas'/></error></iq>");
        }
    }

    private void answerLink(String id, String to, String room, String link) throws IOException {
        send("<iq type='result' id='" + escape(id) + "' from='" + domain + "' to='" + escape(to) + "'><guest xmlns='"
                + NAMESPACE + "' room='" + escape(room) + "' link='" + escape(link) + "'/></iq>");
    }

    private String newLink(String room) {
        return "https://" + domain + "/join/" + Long.toHexString(random.nextLong() & Long.MAX_VALUE);
    }

    private synchronized void send(String xml) throws IOException {
        out.write(xml);
        out.flush();
    }

    private static String escape(String value) {
        return value == null ? "" : value.replace("&", "&amp;").replace("<", "&lt;").replace("'", "&apos;")
                .replace("\"", "&quot;");
    }

    private static String sha1(String text) throws IOException {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }
}
