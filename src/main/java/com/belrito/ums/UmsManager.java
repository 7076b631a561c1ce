/*
 * Wraps one rest Manager to exchange JSON with the messaging server: getVersion parses the answer
 * into a Version, while registerDevice and unregisterDevice hand the raw response on. Every
 * request goes through send, which, like release, is synchronized on this object, so once release
 * has dropped the Manager, later requests return false instead of reaching it. Each request's rc
 * is turned into a Status by statusOf and delivered, with a result, to the caller's
 * IGenericResult.
 */
package com.belrito.ums;

import com.belrito.rest.IResultCallback;
import com.belrito.rest.Manager;
import com.belrito.rest.Settings;
import com.belrito.rest.Variant;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Client of the messaging server (UMS): its version and features, and the registration of the
 * device for chat push notifications. Requests and answers are JSON, sent through {@link Manager}
 * with the given settings.
 */
public class UmsManager {

    private static final String VERSION_PATH = "/ums/version";
    private static final String DEVICES_PATH = "/ums/devices";
    private static final String CONTENT_TYPE = "application/json; charset=UTF-8";

    /**
     * Outcome of a request; the code handed with it is 0 for {@link #OK}.
     */
    public enum Status {
        OK,
        UNAUTHORIZED,
        FAILED,
        INVALID_RESPONSE
    }

    /**
     * Receives the result of a request: for getVersion the result is a {@link Version}.
     */
    public interface IGenericResult {
        void onRequestFinished(int code, Status status, Object result);
    }

    /**
     * The server's version and the features it offers.
     */
    public static class Version {

        public static class Feature {
            public String m_category;
            public String m_name;
            public boolean m_enabled;
        }

        public String m_version;
        public List<Feature> m_features = new ArrayList<Feature>();

        /**
         * The feature of that category and name, or null if the server does not name it.
         */
        public Feature getFeature(String category, String name) {
            for (Feature feature : m_features) {
                // Both parts match ignoring case, and the first matching entry wins, so
                // "Chat"/"Push" finds a feature stored as "chat"/"push".
                if (feature.m_category.equalsIgnoreCase(category) && feature.m_name.equalsIgnoreCase(name)) {
                    return feature;
                }
            }
            return null;
        }
    }

    private Manager m_rest;

    /**
     * @throws Exception if the REST instance can't be made from the settings
     */
    public UmsManager(Settings settings) throws Exception {
        // Set before the Manager is built so that responses arrive as raw bytes, which getVersion
        // reads as JSON text via Variant.toString.
        settings.setResponseType(Settings.RESPONSE_TYPE_RAW_DATA);
        m_rest = new Manager(settings);
    }

    public synchronized void release() {
        if (m_rest != null) {
            m_rest.release();
            m_rest = null;
        }
    }

    /**
     * Asks for the server's version; false if the request could not be sent.
     */
    public boolean getVersion(final IGenericResult callback) {
        return send(VERSION_PATH, null, Manager.GET, new IResultCallback() {
            @Override
            public void onRequestFinished(int rc, Variant response, int httpCode, Map<String, String> headers) {
                // A transport or server failure passes its rc on unchanged with a null result; no
                // parsing is tried.
                if (rc != 0) {
                    callback.onRequestFinished(rc, statusOf(rc), null);
                    return;
                }
                Version version;
                try {
                    JSONObject answer = new JSONObject(response.toString());
                    version = new Version();
                    // A missing "version" gives an empty string and a missing "features" array an
                    // empty list, but a feature without "category" or "name" makes getString
                    // throw, so the whole answer is reported as INVALID_RESPONSE with code -1;
                    // "enabled" defaults to false.
                    version.m_version = answer.optString("version");
                    JSONArray features = answer.optJSONArray("features");
                    for (int i = 0; features != null && i < features.length(); i++) {
                        JSONObject item = features.getJSONObject(i);
                        Version.Feature feature = new Version.Feature();
                        feature.m_category = item.getString("category");
                        feature.m_name = item.getString("name");
                        feature.m_enabled = item.optBoolean("enabled");
                        version.m_features.add(feature);
                    }
                } catch (Exception e) {
                    callback.onRequestFinished(-1, Status.INVALID_RESPONSE, null);
                    return;
                }
                callback.onRequestFinished(0, Status.OK, version);
            }
        });
    }

    /**
     * Registers the device of the user's XMPP resource for chat push notifications.
     */
    public boolean registerDevice(String ownJid, String registrationId, String applicationId, String os,
                                  String osVersion, String applicationVersion, String pushToken,
                                  IGenericResult callback) {
        String body;
        try {
            // org.json leaves out a key whose value is null, so unset arguments are simply absent
            // from the body; if building fails, false is returned and the callback is never
            // called.
            JSONObject device = new JSONObject();
            device.put("jid", ownJid);
            device.put("registrationId", registrationId);
            device.put("applicationId", applicationId);
            device.put("os", os);
            device.put("osVersion", osVersion);
            device.put("applicationVersion", applicationVersion);
            device.put("token", pushToken);
            body = device.toString();
        } catch (Exception e) {
            return false;
        }
        return send(DEVICES_PATH, body, Manager.POST, resultOf(callback));
    }

    /**
     * Removes the registration of the device.
     */
    public boolean unregisterDevice(String ownJid, String registrationId, IGenericResult callback) {
        // Both parts are URL-encoded, so a registration id "a b" and JID "u@host/r" give
        // "/ums/devices/a+b?jid=u%40host%2Fr"; a null value becomes empty.
        return send(DEVICES_PATH + "/" + encode(registrationId) + "?jid=" + encode(ownJid), null, Manager.DELETE,
                resultOf(callback));
    }

    private synchronized boolean send(String uri, String body, int type, IResultCallback callback) {
        if (m_rest == null) {
            return false;
        }
        // A Content-Type is sent only with a body, so the GET and DELETE requests carry none.
        return m_rest.sendRequest(uri, null, body, (body == null) ? null : CONTENT_TYPE, type, callback);
    }

    private static IResultCallback resultOf(final IGenericResult callback) {
        return new IResultCallback() {
            @Override
            public void onRequestFinished(int rc, Variant response, int httpCode, Map<String, String> headers) {
                // The Variant itself is the result here, so callers of registerDevice and
                // unregisterDevice get the server's raw body even on failure.
                callback.onRequestFinished(rc, statusOf(rc), response);
            }
        };
    }

    private static Status statusOf(int rc) {
        if (rc == 0) {
            return Status.OK;
        }
        // Only rc 3, the refused credentials, maps to UNAUTHORIZED; every other non-zero rc
        // becomes FAILED.
        return (rc == 3) ? Status.UNAUTHORIZED : Status.FAILED;
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Java always supports UTF-8, so this fallback returning the unencoded value is not
            // expected to run.
            return value;
        }
    }
}
