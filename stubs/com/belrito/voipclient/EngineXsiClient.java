/*
 * Stands in for the native engine: its XSI client (the maker's VoIP library, which does not exist
 * here). With the XsiSettings of the client's BSVoIPConfig it reads the user's documents from the
 * XSI server (feature access codes, security classification, mailbox) and writes the security
 * classification's override level. ShadowBSVoIPClient uses it from its event thread.
 */
package com.belrito.voipclient;

import com.belrito.xsicore.XsiSettings;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

final class EngineXsiClient {

    private final XsiSettings m_settings;
    /** The user's URL: the XSI root, the actions path, "v2.0/user/" and the user. */
    private final String m_userUrl;

    EngineXsiClient(XsiSettings settings) throws IOException {
        String actionsPath = settings.getActionsPath() == null ? "/com.belrito.xsi-actions/" : settings.getActionsPath();
        actionsPath = (actionsPath.startsWith("/") ? "" : "/") + actionsPath + (actionsPath.endsWith("/") ? "" : "/");
        m_settings = settings;
        m_userUrl = settings.getXsiRoot() + actionsPath + "v2.0/user/" + URLEncoder.encode(settings.getUserName(), "UTF-8");
    }

    /** The user's document at the path; null when the server has none (404). */
    Element get(String path) throws IOException {
        HttpURLConnection connection = open(path, "GET");
        if (connection.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) {
            return null;
        }
        try (InputStream in = connection.getInputStream()) {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("No XML document at " + path, e);
        }
    }

    /** Sends the document to the path; false when the server refuses it. */
    boolean put(String path, String document) throws IOException {
        HttpURLConnection connection = open(path, "PUT");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/xml; charset=UTF-8");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(document.getBytes(StandardCharsets.UTF_8));
        }
        return connection.getResponseCode() / 100 == 2;
    }

    private HttpURLConnection open(String path, String method) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(m_userUrl + "/" + path).openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("Authorization", m_settings.isUsingToken() ? "Bearer " + m_settings.getPassword()
                : "Basic " + Base64.getEncoder().encodeToString((m_settings.getUserName() + ":" + m_settings.getPassword())
                        .getBytes(StandardCharsets.UTF_8)));
        return connection;
    }

    /** The trimmed texts of the elements of that name below the element, in document order. */
    static List<String> texts(Element element, String name) {
        NodeList nodes = element.getElementsByTagName(name);
        List<String> texts = new ArrayList<String>();
        for (int i = 0; i < nodes.getLength(); i++) {
            texts.add(nodes.item(i).getTextContent().trim());
        }
        return texts;
    }

    /** The trimmed text of the first element of that name below the element; "" when there is none. */
    static String text(Element element, String name) {
        List<String> texts = texts(element, name);
        return texts.isEmpty() ? "" : texts.get(0);
    }
}
