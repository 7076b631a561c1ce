/*
 * Holds the four bridge strings and the autoprovisioned flag; toXML writes them as a callbridge
 * element for the server's private storage, and the nested Provider reads that element back into a
 * new instance. The fields start as empty strings, so a fresh bridge is not populated until a
 * number and a conference id are set.
 */
package com.belrito.xmpp.android.callbridge;

import android.text.TextUtils;

import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.packet.PrivateData;
import org.jivesoftware.smackx.provider.PrivateDataProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * The conference bridge of the user's My Room (dial-in number, conference id and PINs), kept as
 * private XML on the XMPP server (XEP-0049).
 */
public class MyRoomCallBridge implements PrivateData {

    public static final String ELEMENT_NAME = "callbridge";
    public static final String NAMESPACE = "storage:callbridge";

    private String dial = "";
    private String confId = "";
    private String moderatorPin = "";
    private String securityPin = "";
    private boolean autoprovisioned;

    public String getDial() {
        return dial;
    }

    public void setDial(String dial) {
        this.dial = dial;
    }

    public String getConfId() {
        return confId;
    }

    public void setConfId(String confId) {
        this.confId = confId;
    }

    public String getModeratorPin() {
        return moderatorPin;
    }

    public void setModeratorPin(String moderatorPin) {
        this.moderatorPin = moderatorPin;
    }

    public String getSecurityPin() {
        return securityPin;
    }

    public void setSecurityPin(String securityPin) {
        this.securityPin = securityPin;
    }

    /**
     * Marks a bridge set up from the server's conference data rather than entered by the user.
     */
    public void setAutoprovisioned(boolean autoprovisioned) {
        this.autoprovisioned = autoprovisioned;
    }

    /**
     * @return true when the bridge has a number to dial and a conference id
     */
    public boolean isPopulated() {
        // TextUtils.isEmpty treats null and "" alike, so a setter given null also leaves the
        // bridge unpopulated; the PINs play no part.
        return !TextUtils.isEmpty(dial) && !TextUtils.isEmpty(confId);
    }

    @Override
    public String getElementName() {
        return ELEMENT_NAME;
    }

    @Override
    public String getNamespace() {
        return NAMESPACE;
    }

    @Override
    public String toXML() {
        // The flag is written as "true" or "false" and each value is XML-escaped, null as empty
        // text, so all four child elements are always present.
        return "<" + ELEMENT_NAME + " xmlns=\"" + NAMESPACE + "\" autoprovisioned=\"" + autoprovisioned + "\">"
                + "<dial>" + escape(dial) + "</dial><confid>" + escape(confId) + "</confid>"
                + "<moderatorpin>" + escape(moderatorPin) + "</moderatorpin><securitypin>" + escape(securityPin)
                + "</securitypin></" + ELEMENT_NAME + ">";
    }

    private static String escape(String text) {
        return text == null ? "" : StringUtils.escapeForXML(text);
    }

    public static class Provider implements PrivateDataProvider {

        @Override
        public PrivateData parsePrivateData(XmlPullParser parser) throws Exception {
            MyRoomCallBridge bridge = new MyRoomCallBridge();
            // parseBoolean ignores case and gives false for a missing attribute, so only a value
            // such as "true" or "TRUE" sets the flag; the parser must still be on the callbridge
            // start tag here.
            bridge.setAutoprovisioned(Boolean.parseBoolean(parser.getAttributeValue("", "autoprovisioned")));
            // Unknown child elements are skipped, nextText consumes each known one through its end
            // tag, and the loop ends only at the callbridge end tag, so the order of the children
            // does not matter.
            while (true) {
                int event = parser.next();
                if (event == XmlPullParser.START_TAG) {
                    String name = parser.getName();
                    if ("dial".equals(name)) {
                        bridge.setDial(parser.nextText());
                    } else if ("confid".equals(name)) {
                        bridge.setConfId(parser.nextText());
                    } else if ("moderatorpin".equals(name)) {
                        bridge.setModeratorPin(parser.nextText());
                    } else if ("securitypin".equals(name)) {
                        bridge.setSecurityPin(parser.nextText());
                    }
                } else if (event == XmlPullParser.END_TAG && ELEMENT_NAME.equals(parser.getName())) {
                    return bridge;
                }
            }
        }
    }
}
