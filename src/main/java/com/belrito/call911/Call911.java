/*
 * Runs a location verification session over REST. It posts a session request, tells listeners
 * where the user confirms the location, then polls a status path on a one-shot timer until the
 * answer is final or the session expires. m_session is a generation number: every stop raises it,
 * so callbacks from an earlier session see a different number and do nothing. Shared state is
 * guarded by the instance lock. Listeners are called outside the lock, on a copy of the list, so a
 * listener can call back into this class.
 */
package com.belrito.call911;

import com.belrito.rest.IResultCallback;
import com.belrito.rest.Manager;
import com.belrito.rest.Settings;
import com.belrito.rest.Variant;

import org.json.JSONObject;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Emergency location verification. startVerifyLocation posts to the session request URL, whose
 * JSON answer names the page where the user confirms the location ("redirectUrl") and where the
 * session's status is read ("statusUrl"). The status is then polled until it is "verified" or
 * "failed", or until the expiration timeout passes.
 */
public class Call911 {

    /** The session request could not be sent or its answer could not be read. */
    public static final int ERROR_SESSION = 1;
    /** The user did not confirm the location before the session expired. */
    public static final int ERROR_EXPIRED = 2;
    /** The server refused the location. */
    public static final int ERROR_REJECTED = 3;

    /**
     * Each poll is scheduled 2000 ms after the previous one is handled, so a slow answer delays
     * the next poll instead of stacking requests.
     */
    private static final int STATUS_POLL_INTERVAL_MS = 2000;
    private static final int REQUEST_TIMEOUT_MS = 20000;

    private final Call911Configuration m_config;
    private final List<ICall911EventsListener> m_listeners = new ArrayList<ICall911EventsListener>();
    private Manager m_rest;
    private Timer m_timer;
    /**
     * Null whenever no session is being polled; polling and status handling both check it to
     * detect a stop.
     */
    private String m_statusPath;
    /**
     * Absolute time in milliseconds after which a poll ends the session as expired.
     */
    private long m_expiresAt;
    private int m_session;

    /** empty - reserved for whatever needed */
    public static void debugHelper() {
    }

    /**
     * @throws Exception if the session request URL is not valid or the REST instance can't be made
     */
    public Call911(Call911Configuration config) throws Exception {
        m_config = config;
        // The request URL's host becomes the REST domain. An explicit port is appended, so host h
        // with port 8443 gives "h:8443"; without a port, getPort returns -1 and only the host is
        // used.
        URL url = new URL(config.getSessionRequestURL());
        String domain = url.getHost();
        if (url.getPort() != -1) {
            domain += ":" + url.getPort();
        }
        Settings settings = new Settings();
        settings.setDomain(domain);
        // SSL follows the URL's scheme, so only an https URL turns it on.
        settings.setSslEnabled("https".equals(url.getProtocol()));
        settings.setServiceDiscoveryType(Settings.RESOLVE_BY_NAME);
        settings.setUserName(config.getUsername());
        settings.setPassword(config.getPassword());
        settings.setUserAgent(config.getUserAgent());
        settings.setIgnoreSslErrors(config.getIgnoreSslErrors());
        settings.setAuthentication(Settings.AUTHENTICATION_BASIC);
        settings.setResponseType(Settings.RESPONSE_TYPE_RAW_DATA);
        settings.setRequestTimeout(REQUEST_TIMEOUT_MS);
        // Constructed only once; release clears it, after which startVerifyLocation returns false.
        m_rest = new Manager(settings);
    }

    public synchronized void addEventsListener(ICall911EventsListener listener) {
        if (!m_listeners.contains(listener)) {
            m_listeners.add(listener);
        }
    }

    /**
     * Starts the session; false if the request could not be sent.
     */
    public synchronized boolean startVerifyLocation() {
        if (m_rest == null) {
            return false;
        }
        // Stopping first raises m_session, so answers from any earlier session are ignored.
        stopVerifyLocation(0);
        final int session = m_session;
        // The timeout is in seconds. A timeout of 0 makes the first poll, 2 s later, report
        // ERROR_EXPIRED.
        m_expiresAt = System.currentTimeMillis() + m_config.getExpirationTimeout() * 1000L;
        String path;
        try {
            // getFile keeps the query string along with the path; the host was already fixed in
            // the constructor.
            path = new URL(m_config.getSessionRequestURL()).getFile();
        } catch (Exception e) {
            return false;
        }
        return m_rest.sendRequest(path, null, null, null, Manager.POST, new IResultCallback() {
            @Override
            public void onRequestFinished(int rc, Variant response, int httpCode, Map<String, String> headers) {
                synchronized (Call911.this) {
                    // The number was captured when the request was sent; any stop since then has
                    // raised m_session.
                    if (session != m_session) {
                        return; // stopped or started again meanwhile
                    }
                }
                onSessionCreated(rc, response);
            }
        });
    }

    /**
     * Stops waiting for the session's status.
     */
    public synchronized void stopVerifyLocation(int reason) {
        // Raising the generation number makes outstanding session-creation callbacks return
        // without acting.
        m_session++;
        if (m_timer != null) {
            m_timer.cancel();
            m_timer = null;
        }
        // Clearing the path ends polling and makes onStatus drop any answer still in flight.
        m_statusPath = null;
    }

    public synchronized void release() {
        stopVerifyLocation(0);
        m_listeners.clear();
        if (m_rest != null) {
            m_rest.release();
            m_rest = null;
        }
    }

    private void onSessionCreated(int rc, Variant response) {
        String redirectUrl;
        synchronized (this) {
            try {
                if (rc != 0) {
                    throw new Exception("session request failed: " + rc);
                }
                JSONObject session = new JSONObject(response.toString());
                redirectUrl = session.getString("redirectUrl");
                // The status URL is resolved against the session request URL, so the answer may
                // give either a relative or an absolute one. Only its path and query are used, on
                // the host set in the constructor.
                URL statusUrl = new URL(new URL(m_config.getSessionRequestURL()), session.getString("statusUrl"));
                m_statusPath = statusUrl.getFile();
                // A timer left from an earlier session is cancelled before a new one is made.
                if (m_timer != null) {
                    m_timer.cancel();
                }
                m_timer = new Timer("Call911 status");
                scheduleStatusRequest();
            } catch (Exception e) {
                // Any failure, whether a non-zero rc, bad JSON, a missing key or a bad URL, is
                // reported as ERROR_SESSION.
                redirectUrl = null;
            }
        }
        if (redirectUrl == null) {
            notifyFailed(ERROR_SESSION);
            return;
        }
        // For each listener, the redirect URL comes before the waiting notice.
        for (ICall911EventsListener listener : listeners()) {
            listener.onRedirectUrl(redirectUrl);
            listener.onWaitingForStatus();
        }
    }

    private synchronized void scheduleStatusRequest() {
        if (m_timer == null) {
            return;
        }
        // A one-shot task; the next poll is scheduled only after this one's answer, or after a
        // failed send.
        m_timer.schedule(new TimerTask() {
            @Override
            public void run() {
                requestStatus();
            }
        }, STATUS_POLL_INTERVAL_MS);
    }

    private synchronized void requestStatus() {
        if (m_statusPath == null || m_rest == null) {
            return;
        }
        // Checked before each poll, so expiry is noticed at most one poll interval late.
        if (System.currentTimeMillis() > m_expiresAt) {
            stopVerifyLocation(ERROR_EXPIRED);
            // This method holds the lock, so listeners are told on a separate thread to keep their
            // callbacks outside it.
            new Thread() {
                public void run() {
                    notifyFailed(ERROR_EXPIRED);
                }
            }.start();
            return;
        }
        if (!m_rest.sendRequest(m_statusPath, null, null, null, Manager.GET, new IResultCallback() {
            @Override
            public void onRequestFinished(int rc, Variant response, int httpCode, Map<String, String> headers) {
                onStatus(rc, response);
            }
        })) {
            // If the request could not be sent, try again after another interval.
            scheduleStatusRequest();
        }
    }

    private void onStatus(int rc, Variant response) {
        String status = null;
        // Without a readable code, a failure is reported as ERROR_REJECTED.
        int code = ERROR_REJECTED;
        if (rc == 0) {
            try {
                JSONObject answer = new JSONObject(response.toString());
                status = answer.getString("status");
                code = answer.optInt("code", ERROR_REJECTED);
            } catch (Exception e) {
                status = null;
            }
        }
        synchronized (this) {
            if (m_statusPath == null) {
                return; // stopped meanwhile
            }
            // Only "verified" and "failed" are final; any other status, a failed request or an
            // unreadable answer means another poll.
            if (!"verified".equals(status) && !"failed".equals(status)) {
                // pending, or the status could not be read this time: ask again
                scheduleStatusRequest();
                return;
            }
            // Stopping under the lock before notifying keeps a late answer from reporting the same
            // outcome twice.
            stopVerifyLocation(0);
        }
        if ("verified".equals(status)) {
            for (ICall911EventsListener listener : listeners()) {
                listener.onVerificationSuccessful();
            }
        } else {
            notifyFailed(code);
        }
    }

    private void notifyFailed(int code) {
        for (ICall911EventsListener listener : listeners()) {
            listener.onVerificationFailed(code);
        }
    }

    private synchronized List<ICall911EventsListener> listeners() {
        // A copy, so listeners can be added or cleared while a notification loop runs.
        return new ArrayList<ICall911EventsListener>(m_listeners);
    }
}
