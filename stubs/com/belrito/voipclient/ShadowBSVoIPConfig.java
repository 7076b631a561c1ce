/*
 * Stands in for the native engine: the SIP engine's side of BSVoIPConfig (the maker's VoIP library,
 * which does not exist here). It keeps the configuration it is given and reads the SIP account
 * from the configuration document: the elements <sip-user>, <sip-password>, <sip-domain> and
 * <sip-proxy>, anywhere in the document. Listed in src/test/resources/robolectric.properties.
 */
package com.belrito.voipclient;

import com.belrito.xsicore.XsiSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

@Implements(BSVoIPConfig.class)
public class ShadowBSVoIPConfig {

    private String m_rawXml;
    private String m_userAgent;
    private String m_deviceLinePort;

    /** The SIP account; null where the document names none. */
    String m_sipUser;
    String m_sipPassword;
    String m_sipDomain;
    String m_sipProxy;

    /**
     * False when the text is no XML document, which makes the BSVoIPConfig constructor throw.
     */
    @Implementation
    protected boolean initWithConfigData(String xml, String userAgent, String deviceLinePort, XsiSettings xsiConfig) {
        try {
            Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(xml)));
            m_sipUser = text(document, "sip-user");
            m_sipPassword = text(document, "sip-password");
            m_sipDomain = text(document, "sip-domain");
            m_sipProxy = text(document, "sip-proxy");
        } catch (Exception e) {
            return false;
        }
        m_rawXml = xml;
        m_userAgent = userAgent;
        m_deviceLinePort = deviceLinePort;
        return true;
    }

    @Implementation
    protected String getRawXml() {
        return m_rawXml;
    }

    @Implementation
    protected String getUserAgent() {
        return m_userAgent;
    }

    @Implementation
    protected String getDeviceLinePort() {
        return m_deviceLinePort;
    }

    private static String text(Document document, String element) {
        NodeList nodes = document.getElementsByTagName(element);
        String value = (nodes.getLength() == 0) ? null : nodes.item(0).getTextContent().trim();
        return (value == null || value.isEmpty()) ? null : value;
    }
}
