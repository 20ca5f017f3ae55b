package com.ibm.componenttest.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.ws.topology.helper.Topology;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A loopback server stands in for the application server's web container: /page and /shop/page are
 * protected by form login in their own application, every other path answers with the request it got.
 */
public class ConnectionJobsTest {

    private static HttpServer server;
    private static String base;
    /** "METHOD path?query Cookie=... Authorization=..." for each request the server got. */
    private static final List<String> requests = new ArrayList<String>();

    @BeforeClass
    public static void startServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                String cookie = String.valueOf(exchange.getRequestHeaders().getFirst("Cookie"));
                String request = exchange.getRequestMethod() + " " + exchange.getRequestURI() + " Cookie=" + cookie
                                 + " Authorization=" + exchange.getRequestHeaders().getFirst("Authorization");
                requests.add(request);
                String path = exchange.getRequestURI().getPath();
                String body = "got " + request + "\nend";
                String app = path.substring(0, path.lastIndexOf('/'));
                if (path.endsWith("/page") && !cookie.contains("LtpaToken=ok")) {
                    exchange.getResponseHeaders().add("Set-Cookie", app.isEmpty() ? "JSESSIONID=s1; Path=/" : "JSESSIONID=s1");
                    exchange.getResponseHeaders().add("Location", base + app + "/login.html");
                    exchange.sendResponseHeaders(302, -1);
                    exchange.close();
                    return;
                } else if (path.endsWith("/page")) {
                    body = "the page";
                } else if (path.endsWith("/login.html")) {
                    body = "<form action=\"j_security_check\" method=\"POST\">";
                } else if (path.endsWith("/j_security_check") && "j_username=user&j_password=s%26cret".equals(exchange.getRequestURI().getRawQuery())
                           && cookie.equals("JSESSIONID=s1")) {
                    exchange.getResponseHeaders().add("Set-Cookie", "LtpaToken=ok; Path=/");
                    exchange.getResponseHeaders().add("Location", base + app + "/page");
                    exchange.sendResponseHeaders(302, -1);
                    exchange.close();
                    return;
                }
                byte[] bytes = body.getBytes("ISO-8859-1");
                exchange.sendResponseHeaders(200, bytes.length);
                exchange.getResponseBody().write(bytes);
                exchange.close();
            }
        });
        server.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    private static Topology topology() {
        System.setProperty("topology.host", "127.0.0.1");
        System.setProperty("topology.wcPort", String.valueOf(server.getAddress().getPort()));
        requests.clear();
        return new Topology();
    }

    @After
    public void clearSettings() {
        System.clearProperty("topology.host");
        System.clearProperty("topology.wcPort");
        System.clearProperty("topology.webServerPort");
    }

    @Test
    public void plainConnectionGivesBodyWithCrLfLines() throws Exception {
        HttpURLConnection conn = ConnectionUtils.makeConnection(topology(), "/app/hello");
        assertEquals("got GET /app/hello Cookie=null Authorization=null\r\nend\r\n", ConnectionUtils.getHTTPResponse(conn));
    }

    @Test
    public void basicAuthSendsUserAndPassword() throws Exception {
        ConnectionUtils.getHTTPResponse(ConnectionUtils.makeConnection(topology(), "/app", "http", "user", "password"));
        assertEquals("GET /app Cookie=null Authorization=Basic dXNlcjpwYXNzd29yZA==", requests.get(0));
    }

    @Test
    public void webServerConnectionUsesWebServerPort() throws Exception {
        Topology topology = topology();
        System.setProperty("topology.webServerPort", System.getProperty("topology.wcPort"));
        System.setProperty("topology.wcPort", "not a port");
        HttpURLConnection conn = ConnectionUtils.makeWebServerConnection(topology, "/static");
        assertTrue(ConnectionUtils.getHTTPResponse(conn).startsWith("got GET /static "));
    }

    @Test
    public void formLoginPostsCredentialsAndReturnsThePage() throws Exception {
        HttpURLConnection conn = ConnectionUtils.makeFormConnection(topology(), "/page", "http", "user", "s&cret");
        assertEquals("the page\r\n", ConnectionUtils.getHTTPResponse(conn));
        assertEquals(4, requests.size());
        assertTrue(requests.get(1), requests.get(1).startsWith("GET /login.html Cookie=JSESSIONID=s1 "));
        assertTrue(requests.get(2), requests.get(2).startsWith("POST /j_security_check?j_username=user&j_password=s%26cret "));
    }

    @Test
    public void formLoginInAnotherApplicationWithAPlainSessionCookie() throws Exception {
        HttpURLConnection conn = ConnectionUtils.internalMakeConnection(topology(), "/shop/page", "http", "user", "s&cret", false,
                                                                        server.getAddress().getPort());
        assertEquals("the page\r\n", ConnectionUtils.getHTTPResponse(conn));
        assertTrue(requests.get(2), requests.get(2).startsWith("POST /shop/j_security_check?"));
    }

    @Test
    public void unsupportedProtocolThrows() {
        try {
            ConnectionUtils.internalMakeConnection(topology(), "/", "ftp", null, null, false, 21);
            fail("connected with ftp");
        } catch (Exception expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains("unsupported protocol 'ftp'"));
        }
    }
}
