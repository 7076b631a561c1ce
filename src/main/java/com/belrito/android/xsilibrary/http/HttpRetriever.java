/*
 * Turns asynchronous calls of a REST Manager library into blocking HTTP requests that return the
 * body as a Reader, a String or a boolean. restPool caches one Manager per scheme, host, port,
 * credentials and user agent. getRestManager creates a Manager on first use, and release,
 * networkAvailable and networkUnavailable pass through to every pooled one. Each request method
 * resolves a Manager, then sendRequest issues the call and waits on a semaphore until the callback
 * stores a decoded body or an exception, which it then rethrows. An authentication failure is also
 * reported to the listener.
 */
package com.belrito.android.xsilibrary.http;

import com.belrito.android.utils.Log;
import com.belrito.android.xsilibrary.XsiListener;
import com.belrito.android.xsilibrary.exception.HttpXsiException;
import com.belrito.android.xsilibrary.exception.UnauthorizedXsiException;
import com.belrito.android.xsilibrary.exception.XsiRequestException;
import com.belrito.android.xsilibrary.parser.XsiParser;
import com.belrito.rest.IResultCallback;
import com.belrito.rest.Manager;
import com.belrito.rest.Settings;
import com.belrito.rest.Variant;

import java.io.Reader;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Semaphore;

public class HttpRetriever
{
    private final static String TAG = HttpRetriever.class.getSimpleName();

    private static final String DEFAULT_HTML_ENCODING = "ISO-8859-1";

    private static final String UTF8_HTML_ENCODING = "UTF-8";

    /**
     * createManager multiplies this by 1000, so every Manager gets a request timeout of 20000.
     */
    private static final int HTTP_SOCKET_TIMEOUT_SECONDS = 20;

    private final String       userAgent;

    /**
     * Passed to every Manager this class builds as its ignore-SSL-errors setting.
     */
    private final boolean      allowAllHttpsCertificates;
    private final XsiListener  listener;

    /**
     * Keyed by calcRequestKey. Every method that reads or changes it is synchronized on this
     * instance.
     */
    private final Map<String, Manager> restPool = new HashMap<String, Manager>();


    public HttpRetriever(String userAgent, boolean allowAllHttpsCertificates, XsiListener listener)
    {
        this.userAgent = userAgent;
        this.allowAllHttpsCertificates = allowAllHttpsCertificates;
        this.listener = listener;
    }

    public synchronized void release()
    {
        for (Manager rest : restPool.values()) {
            rest.release();
        }
        // Emptying the pool means later requests build fresh Managers rather than reusing released
        // ones.
        restPool.clear();
    }

    public synchronized void networkAvailable()
    {
        for (Manager rest : restPool.values()) {
            rest.networkAvailable();
        }
    }

    public synchronized void networkUnavailable()
    {
        for (Manager rest : restPool.values()) {
            rest.networkUnavailable();
        }
    }

    public Reader get(String url, String username, String password, boolean useToken, String bwProtocolHeader)
        throws HttpXsiException, XsiRequestException
    {
        Log.d(TAG, url);
        StringReader xsiResponse = null;

        // getRestManager returns null for an unparseable URL or a failed construction, and
        // sendRequest then throws HttpXsiException 400. This method returns null when the response
        // has no body.
        Manager rest = getRestManager(url, username, password, useToken, userAgent);
        // Request type 1 with no body. The protocol-version header is added only when
        // bwProtocolHeader is non-null.
        String response = sendRequest(rest, 1, url, null, bwProtocolHeader, null);
        if (response != null) {
            xsiResponse = new StringReader(response);
        }

        return xsiResponse;
    }

    public boolean downloadImage(String url, IResultCallback callback)
        throws HttpXsiException, XsiRequestException
    {
        Log.d(TAG, url);
        // No credentials are used. The return value only says whether the Manager accepted the
        // request; the image itself arrives later through callback.
        Manager rest = getRestManager(url, null, null, false, userAgent);
        return getAvatarRequest(rest, url, callback);
    }

    public Reader getSsoIdpList(String url)
        throws HttpXsiException, XsiRequestException
    {
        Log.d(TAG, url);
        StringReader xsiResponse = null;

        Manager rest = getRestManager(url, null, null, false, userAgent);
        // Always sends protocol version "1.0" and no credentials.
        String response = sendRequest(rest, 1, url, null, "1.0", null);
        if (response != null) {
            xsiResponse = new StringReader(response);
        }

        return xsiResponse;
    }

    public boolean hasVersionsAuthenticateBearer(String url)
        throws HttpXsiException, XsiRequestException
    {
        Log.d(TAG, url);
        Manager rest = getRestManager(url, null, null, false, userAgent);
        return hasVersionsAuthenticateBearer(rest, url);
    }

    public Reader getConfigAsHttpEntity(String url, String username, String password)
        throws HttpXsiException, XsiRequestException
    {
        Log.d(TAG, url);
        StringReader xsiResponse = null;

        // Unlike the other methods, this builds a one-off Manager with authentication value 1
        // outside the pool. The finally block releases it even when the request throws. If the
        // Manager cannot be built, the method returns null without sending anything.
        Manager rest = createManager(url, username, password, userAgent, allowAllHttpsCertificates, 1);
        if (rest != null) {
            try {
                String response = sendRequest(rest, 1, url, null, null, null);
                if (response != null) {
                    xsiResponse = new StringReader(response);
                }
            } catch (HttpXsiException e) {
                throw e; // let throw exception
            } catch (XsiRequestException e) {
                throw e; // let throw exception
            } finally {
                rest.release();
            }
        }
        return xsiResponse;
    }

    public boolean delete(String url, String username, String password, boolean useToken, String bwProtocolHeader)
        throws HttpXsiException, XsiRequestException
    {
        Log.d(TAG, url);
        boolean result = false;
        try {
            Manager rest = getRestManager(url, username, password, useToken, userAgent);
            // Type 5, and the response body is discarded. The result becomes true only if
            // sendRequest returns normally. A runtime exception from this block is logged and
            // gives false, while the two XSI exception types propagate.
            sendRequest(rest, 5, url, null, bwProtocolHeader, null);
            result = true;
        } catch (HttpXsiException e) {
            throw e;  // let throw exception
        } catch (XsiRequestException e) {
            throw e; // let throw exception
        } catch (Exception e) {
            Log.e(Log.getTagClient(getClass()), "", e);
        }
        return result;
    }

    public Reader put(String url, String username, String password, boolean useToken, String data, String bwProtocolHeader)
        throws HttpXsiException, XsiRequestException
    {
        Log.d(TAG, url);
        StringReader xsiResponse = null;

        Manager rest = getRestManager(url, username, password, useToken, userAgent);
        // Type 4, with data as the request body and the XML content type that sendRequest sets for
        // this type.
        String response = sendRequest(rest, 4, url, data, bwProtocolHeader, null);
        if (response != null) {
            xsiResponse = new StringReader(response);
        }

        return xsiResponse;
    }

    public Reader post(String url, String username, String password, boolean useToken, String data, String bwProtocolHeader)
        throws HttpXsiException, XsiRequestException
    {
        Log.d(TAG, url);
        StringReader xsiResponse = null;

        Manager rest = getRestManager(url, username, password, useToken, userAgent);
        // Type 3, handled the same way as put apart from the request type.
        final String response = sendRequest(rest, 3, url, data, bwProtocolHeader, null);
        if (response != null) {
            xsiResponse = new StringReader(response);
        }

        return xsiResponse;
    }

    public String postUVSRoom(String url, String username, String password, boolean useToken, String data, String bwProtocolHeader)
        throws HttpXsiException, XsiRequestException
    {
        Log.d(TAG, url);
        // The callback copies every response header into this map on success, so the "location"
        // entry can be read afterwards. The result is null when the server sent none.
        Map<String, String> httpHeaders = new HashMap<String, String>();
        Manager rest = getRestManager(url, username, password, useToken, userAgent);
        sendRequest(rest, 3, url, data, bwProtocolHeader, httpHeaders);
        final String uvsRoom = httpHeaders.get("location");

        return uvsRoom;
    }
    public static boolean isValidURL(String urlStr)
    {
        // Checks only that java.net.URL accepts the string, meaning a known protocol and valid
        // syntax. No connection is made.
        boolean b = true;
        try {
            URL url = new URL(urlStr);
        } catch (MalformedURLException e) {
            b = false;
        }
        return b;
    }

    private static String calcRequestKey(String loc, String username, String password, String userAgent) {
        String key = null;
        try {
            final URL url = new URL(loc);
            final String host = url.getHost();
            final int port = url.getPort();
            final String scheme = url.getProtocol();
            String domain = host;
            if (port != -1) {
                domain += ":" + port;
            }
            key = scheme + "://" + username + ":" + password + ":" + userAgent + "@" + domain;

        } catch (Exception e) {
            Log.e(TAG, "Failed to calculate key", e);
        }
        return key;
    }

    private static String getUrlFile(String loc)
    {
        String file = null;
        try {
            final URL url = new URL(loc);
            // getFile returns the path plus query, for example "/a/b?c=1", and that is what is
            // passed to Manager.sendRequest. The host is already in the Manager's settings.
            file = url.getFile();
        } catch (Exception e) {
            Log.e(TAG, "Failed to get path and query from url", e);
        }

        return file;
    }

    private static Manager createManager(String loc, String username, String password, String userAgent, boolean ignoreSslErrors, int authentication) {
        Manager rest = null;
        try {
            // The domain is the host plus an explicit port, and SSL is enabled only for the exact
            // scheme "https". Any exception, such as a malformed URL, is logged and gives null.
            final Settings settings = new Settings();
            final URL url = new URL(loc);
            String host = url.getHost();
            final int port = url.getPort();
            final String scheme = url.getProtocol();
            if (port != -1) {
                host += ":" + port;
            }
            settings.setDomain(host);
            settings.setUserName(username);
            settings.setPassword(password);
            settings.setUserAgent(userAgent);
            settings.setSslEnabled(scheme.equals("https"));
            settings.setServiceDiscoveryType(0);
            settings.setResponseType(4);
            settings.setIgnoreSslErrors(ignoreSslErrors);
            settings.setAuthentication(authentication);
            settings.setRequestTimeout(HTTP_SOCKET_TIMEOUT_SECONDS * 1000);
            settings.setReuseConnection(true);
            rest = new Manager(settings);
        } catch (Exception e) {
            Log.e(TAG, "Error instantiating REST  Manager", e);
        }
        return rest;

    }

    private synchronized Manager getRestManager(String loc, String username, String password, boolean useToken, String userAgent)
    {
        Manager rest = null;
        final String key = calcRequestKey(loc, username, password, userAgent);
        if (key != null) {
            rest = restPool.get(key);
            // The new Manager is cached only if it was built. Being synchronized stops two threads
            // from building duplicate Managers for one key.
            if (rest == null) {
                final int authentication = useToken ? 2 : 0;
                rest = createManager(loc, username, password, userAgent, allowAllHttpsCertificates, authentication);
                if (rest != null) {
                    restPool.put(key, rest);
                }
            }
        }
        return rest;
    }

    private static Charset getEncoding(Map<String, String> httpHeaders)
    {
        String contentType = null;
        if (httpHeaders != null) {
            // Looks up the lowercase key "content-type" only.
            contentType = httpHeaders.get("content-type");
        }

        String charset = null;
        if (contentType != null) {
            // Example: "application/xml; charset=utf-16" gives mime "application/xml" and
            // otherTags "; charset=utf-16". "charset=" is found at index 2, end is the string
            // length, and the substring from index 10 is "utf-16".
            int pos = contentType.indexOf(";");
            String mime = pos == -1 ? contentType : contentType.substring(0, pos);
            String otherTags = contentType.substring(mime.length());
            pos = otherTags.indexOf("charset=");
            if (pos != -1) {
                int end = otherTags.indexOf(";", pos);
                if (end == -1) {
                    end = otherTags.length();
                }
                // pos + 8 skips the eight characters of "charset=". The parameter is cut at the
                // next ';' or at the end.
                charset = otherTags.substring(pos + 8, end);
            }
            if (charset == null) {
                pos = mime.indexOf("/");
                if (pos != -1) {
                    String type = mime.substring(pos + 1);
                    // Only the bare subtypes json and xml get UTF-8. "application/soap+xml" has
                    // subtype "soap+xml" and falls through to ISO-8859-1, as does "text/html".
                    if ((type.compareToIgnoreCase("json") == 0) || (type.compareToIgnoreCase("xml") == 0)) {
                        charset = UTF8_HTML_ENCODING;
                    }
                }
            }
        }

        if (charset == null) {
            charset = DEFAULT_HTML_ENCODING;
        }
        Charset charSet;
        try {
            // Charset.forName throws for unknown or illegal names, for example a quoted value such
            // as "\"utf-8\"". That case falls back to ISO-8859-1.
            charSet = Charset.forName(charset);
        } catch (Exception e) {
            charSet = Charset.forName(DEFAULT_HTML_ENCODING);
            Log.e(TAG, "Invalid charset specified", e);
        }
        return charSet;
    }

    /**
     * The callback thread writes these fields and the caller reads them after reacquiring the
     * semaphore. The release/acquire pair gives the happens-before ordering, so the fields need no
     * volatile.
     */
    private static class RequestResult {
        String m_response = null;
        Exception m_exception = null;
    }

    private String sendRequest(Manager rest, int type, String url, String data, String bwProtocolHeader, final Map<String, String> httpHeaders)
        throws HttpXsiException, XsiRequestException
    {
        String response = null;
        final String file = getUrlFile(url);
        if (file == null || rest == null) {
            throw new HttpXsiException(400, "Bad request");
        } else {
            String contentType = null;
            HashMap<String, String> headers = null;
            final RequestResult result = new RequestResult();
            // A single permit is taken before sending and returned by the callback. The second
            // acquire therefore blocks until the callback has run, which turns the asynchronous
            // call into a blocking one.
            final Semaphore lock = new Semaphore(1);

            if (bwProtocolHeader != null) {
                headers = new HashMap<String, String>();
                headers.put("X-BroadWorks-Protocol-Version", bwProtocolHeader);
            }
            try {
                if ((type == 3) || (type == 4)) {
                    // The charset is given explicitly so the request body is declared as UTF-8.
                    contentType = "application/xml; charset=UTF-8";
                }
                lock.acquire();
                if (!rest.sendRequest(file, headers, data, contentType, type, new IResultCallback()
                        {
                            @Override
                            public void onRequestFinished(int rc, Variant response, int httpResponseCode, Map<String, String> responseHeaders)
                            {
                                final Charset charSet = getEncoding(responseHeaders);
                                if (rc != 0) {
                                    // On a nonzero rc nothing is copied into httpHeaders and
                                    // m_response stays null.
                                    result.m_exception = handleErrorCode(rc, response, charSet);
                                } else {
                                    try {
                                        // A Variant of type 0 is treated as having no data, giving
                                        // a null response rather than an empty string.
                                        final byte[] data = (response.getType() == 0) ? null : response.getRawData();
                                        result.m_response = (data != null) ? new String(data, charSet) : null;
                                        if (httpHeaders != null) {
                                            httpHeaders.putAll(responseHeaders);
                                        }
                                    } catch (Exception ignore) {
                                    }
                                }
                                // Released whether the request succeeded or failed, so the waiting
                                // thread always resumes once the callback runs.
                                lock.release();
                            }

                            private Exception handleErrorCode(int rc, Variant response, Charset charSet) {
                                Exception e = null;
                                String responseString = null;
                                Log.e(TAG, rc + " " + response);
                                try {
                                    responseString = new String(response.getRawData(), charSet);
                                } catch (Exception ignore) {
                                }
                                // rc 3 notifies the listener and produces UnauthorizedXsiException
                                // without looking at the body.
                                if (3 == rc) {
                                    reportUnauthorized();
                                    e = new UnauthorizedXsiException();
                                } else if (responseString != null) {
                                    try {
                                        final Reader reader = new StringReader(responseString);
                                        final XsiParser parser = new XsiParser();
                                        // checkXsiResponse either throws, which decides the
                                        // exception type, or returns normally. In the second case
                                        // e stays null, so the request ends with no exception and
                                        // a null response.
                                        parser.checkXsiResponse(reader);
                                    } catch (XsiRequestException e1) {
                                        e = e1;
                                    } catch (Exception e2) {
                                        e = new HttpXsiException(rc, responseString);
                                    }

                                } else {
                                    e = new HttpXsiException(rc, "Network error");
                                }
                                return e;
                            }
                        }))
                {
                    // The request was not sent, so no callback will release the lock.
                    if (lock.availablePermits() == 0) {
                        // If the callback ran synchronously before false came back, the permit is
                        // already free. Releasing again would add a second permit and let a later
                        // acquire pass without waiting, which is why the availablePermits check is
                        // needed.
                        lock.release();
                    }
                }
                // Wait for mutex...
                lock.acquire();

                if (result.m_exception != null) {
                    // Different exceptions may be thrown and only the exception is the expected ones are rethrown.
                    if (result.m_exception instanceof HttpXsiException) {
                        throw (HttpXsiException) result.m_exception;
                    }

                    if (result.m_exception instanceof XsiRequestException) {
                        throw (XsiRequestException) result.m_exception;
                    }

                    Log.e(TAG, "request failed", result.m_exception);
                    // Any other exception type is wrapped as HttpXsiException with code -1 and the
                    // original message.
                    throw new HttpXsiException(-1, result.m_exception.getMessage());
                } else {
                    response = result.m_response;
                }
            } catch (InterruptedException ignore) {
            }
        }
        return response;
    }

    private boolean hasVersionsAuthenticateBearer(Manager rest, String url)
        throws HttpXsiException, XsiRequestException
    {
        boolean hasVerBearer = false;
        final String file = getUrlFile(url);
        if (file == null || rest == null) {
            throw new HttpXsiException(400, "Bad request");
        } else {
            String contentType = null;
            HashMap<String, String> headers = new HashMap<String, String>();
            final RequestResult result = new RequestResult();
            final Semaphore lock = new Semaphore(1);

            try {
                lock.acquire();
                // A GET with an empty header map, no body and no content type, sent through
                // whatever Manager the pool holds for this URL.
                if (!rest.sendRequest(file, headers, null, contentType, 1, new IResultCallback()
                        {
                            @Override
                            public void onRequestFinished(int rc, Variant response, int httpResponseCode,
                                    Map<String, String> responseHeaders)
                            {
                                final String auth = responseHeaders.get("www-authenticate");
                                // A case-insensitive substring match. rc is not checked, so an
                                // error response that carries the header still counts.
                                if ((auth != null) && (auth.toLowerCase().contains("bearer"))) {
                                    result.m_response = new String("true");
                                }
                                lock.release();
                            }
                        }))
                {
                    // The request was not sent, so no callback will release the lock.
                    if (lock.availablePermits() == 0) {
                        lock.release();
                    }
                }
                // Wait for mutex...
                lock.acquire();
                if (result.m_response != null) {
                    // m_response is only ever "true", so the result is true exactly when the
                    // header matched. No header, a failed send or an interrupt all give false.
                    hasVerBearer = Boolean.parseBoolean(result.m_response);
                }
            } catch (InterruptedException ignore) {
            }

        }
        return hasVerBearer;
    }


    private boolean getAvatarRequest(Manager rest, String url, IResultCallback callback)
        throws HttpXsiException, XsiRequestException
    {
        final String file = getUrlFile(url);
        if (file == null || rest == null) {
            throw new HttpXsiException(400, "Bad request");
        }

        String contentType = null;
        HashMap<String, String> headers = null;

        // Returns as soon as the Manager accepts or refuses the request, and the Manager then
        // calls callback itself.
        return rest.sendRequest(file, headers, null, contentType, 1, callback);
    }

    private synchronized void reportUnauthorized() {
        // listener may be null, for example when the constructor received null, in which case
        // nothing is reported.
        if (listener != null) {
            listener.onAuthenticationFailed();
        }
    }
}
