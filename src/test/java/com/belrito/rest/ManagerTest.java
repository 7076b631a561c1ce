/*
 * Checks the asynchronous requests of rest.Manager against a loopback HTTP server. A PUT stores a
 * body that a later GET returns, and every request needs Basic authentication and a protocol
 * header. Failures hand back the HTTP code and the error body. Each request builds a fresh Manager
 * from Settings and blocks on a latch until the result callback runs.
 */
package com.belrito.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** rest.Manager against a loopback HTTP server, through the REST engine's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ManagerTest {

    private HttpServer server;
    /**
     * The body served to GET and replaced by each PUT. It lives per test instance, because JUnit
     * makes a new one for every test.
     */
    private byte[] stored = "<Settings/>".getBytes(StandardCharsets.UTF_8);

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system pick a free port, which is read back later through getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A context matches by path prefix, so /settings/user is handled here and any other path
        // gets the server's own 404.
        server.createContext("/settings", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String expected = "Basic " + Base64.getEncoder().encodeToString("alice:secret".getBytes(StandardCharsets.UTF_8));
                byte[] answer;
                int code;
                // The checks run in order: wrong or missing credentials give 401, a missing
                // protocol header gives 400, then PUT and other methods are handled.
                if (!expected.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                    code = 401;
                    answer = "<ErrorInfo>unauthorized</ErrorInfo>".getBytes(StandardCharsets.UTF_8);
                } else if (!"20.0".equals(exchange.getRequestHeaders().getFirst("X-BroadWorks-Protocol-Version"))) {
                    code = 400;
                    answer = "<ErrorInfo>protocol</ErrorInfo>".getBytes(StandardCharsets.UTF_8);
                } else if ("PUT".equals(exchange.getRequestMethod())) {
                    // A wrong content type answers 415, but the body is still stored.
                    code = "application/xml; charset=UTF-8".equals(exchange.getRequestHeaders().getFirst("Content-Type")) ? 200 : 415;
                    stored = exchange.getRequestBody().readAllBytes();
                    answer = new byte[0];
                } else {
                    code = 200;
                    answer = stored;
                }
                exchange.getResponseHeaders().set("Content-Type", "application/xml");
                // A length of -1 sends no body at all; 0 would switch the response to chunked
                // encoding.
                exchange.sendResponseHeaders(code, answer.length == 0 ? -1 : answer.length);
                OutputStream out = exchange.getResponseBody();
                out.write(answer);
                out.close();
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /**
     * Keeps what the callback received. The latch's countDown and await order these writes before
     * the test reads them.
     */
    private static class Result implements IResultCallback {
        final CountDownLatch done = new CountDownLatch(1);
        int rc;
        Variant response;
        int httpCode;
        Map<String, String> headers;

        @Override
        public void onRequestFinished(int rc, Variant response, int httpCode, Map<String, String> headers) {
            this.rc = rc;
            this.response = response;
            this.httpCode = httpCode;
            this.headers = headers;
            done.countDown();
        }
    }

    private Result send(String path, String password, String body, int type) throws Exception {
        Settings settings = new Settings();
        settings.setDomain("127.0.0.1:" + server.getAddress().getPort());
        settings.setUserName("alice");
        settings.setPassword(password);
        settings.setUserAgent("CellApp test");
        settings.setResponseType(Settings.RESPONSE_TYPE_RAW_DATA);
        settings.setRequestTimeout(5000);
        Manager manager = new Manager(settings);
        Result result = new Result();
        // A content type is sent only when there is a body, so GET requests carry none.
        String contentType = (body == null) ? null : "application/xml; charset=UTF-8";
        // sendRequest must accept the request. The answer comes later through the callback and is
        // awaited below for up to ten seconds.
        assertTrue(manager.sendRequest(path, Collections.singletonMap("X-BroadWorks-Protocol-Version", "20.0"),
                body, contentType, type, result));
        assertTrue(result.done.await(10, TimeUnit.SECONDS));
        return result;
    }

    @Test
    public void putThenGetWithBasicAuth() throws Exception {
        // The query string does not affect routing, because the context matches the path prefix.
        Result put = send("/settings/user?x=1", "secret", "<Settings><dnd>true</dnd></Settings>", Manager.PUT);
        assertEquals(0, put.rc);
        assertEquals(200, put.httpCode);
        // An empty answer yields a Variant of type TYPE_NONE.
        assertEquals(Variant.TYPE_NONE, put.response.getType());

        Result get = send("/settings/user", "secret", null, Manager.GET);
        assertEquals(0, get.rc);
        assertEquals("<Settings><dnd>true</dnd></Settings>", get.response.toString());
        assertEquals(Settings.RESPONSE_TYPE_RAW_DATA, get.response.getType());
        // Header names arrive in lower case in the callback's map.
        assertEquals("application/xml", get.headers.get("content-type"));
    }

    @Test
    public void failuresHandBackTheErrorBody() throws Exception {
        Result refused = send("/settings/user", "wrong", null, Manager.GET);
        // An authentication refusal is reported as rc 3, with the server's error body.
        assertEquals(3, refused.rc);
        assertEquals(401, refused.httpCode);
        assertEquals("<ErrorInfo>unauthorized</ErrorInfo>", refused.response.toString());

        Result missing = send("/nothing", "secret", null, Manager.GET);
        // Other failures use a code other than 0 and 3, and the body is the server's default 404
        // page.
        assertTrue(missing.rc != 0 && missing.rc != 3);
        assertEquals(404, missing.httpCode);
        assertTrue(missing.response.toString(), missing.response.toString().contains("404"));
    }
}
