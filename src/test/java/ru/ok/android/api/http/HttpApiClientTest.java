/*
 * Exercises HttpApiClient against a local com.sun HttpServer. setUp starts the server on a free
 * port, points the client's "api" URI at it with application and session keys, and adds one
 * injected parameter and one injected header. answer records the path, body and X-Client header of
 * each request and picks its reply from the method named in the body. The tests check the signed
 * form body and the parsed result, then the two error paths: an invocation error and an HTTP
 * status error.
 */
package ru.ok.android.api.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.net.Uri;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import ru.ok.android.api.core.ApiConfig;
import ru.ok.android.api.core.ApiException;
import ru.ok.android.api.core.ApiInvocationException;
import ru.ok.android.api.core.ApiReader;
import ru.ok.android.api.core.ApiWriter;
import ru.ok.android.api.core.ExecutableApiRequest;
import ru.ok.android.http.impl.client.CloseableHttpClient;

/** Runs in the app's host, where its own older org.apache.http classes are loaded. */
@RunWith(RobolectricTestRunner.class)
public class HttpApiClientTest {

    private HttpServer server;
    private HttpApiClient client;
    private String receivedPath;
    private String receivedBody;
    private String receivedHeader;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system pick a free port, which is read back from getAddress() for the
        // client's URI.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/", this::answer);
        server.start();
        client = new HttpApiClient(new CloseableHttpClient());
        client.setConfig(ApiConfig.EMPTY.withApplication("APPK", "appsecret").withSession("SESS", "secret")
                .withUri("api", Uri.parse("http://127.0.0.1:" + server.getAddress().getPort() + "/api")));
        // The injected device parameter lands after the signature and the unsigned format, outside
        // the signed part.
        client.setParamInjections((request, to) -> to.inject("device", "d1"));
        client.setHeaderInjections((request, to) -> to.inject("X-Client", "kast"));
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        receivedPath = exchange.getRequestURI().getPath();
        receivedBody = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        receivedHeader = exchange.getRequestHeaders().getFirst("X-Client");
        String answer = "{\"uid\": \"42\", \"name\": \"Ann\"}";
        int status = 200;
        // The method name is matched inside the form body, so "method=bad" selects the
        // invocation-error reply.
        if (receivedBody.contains("method=bad")) {
            // An Invocation-Error header together with an error JSON makes the client throw
            // ApiInvocationException carrying error_code and error_msg.
            exchange.getResponseHeaders().add("Invocation-Error", "2");
            answer = "{\"error_code\": 102, \"error_msg\": \"PARAM_SESSION_EXPIRED\"}";
        } else if (receivedBody.contains("method=gone")) {
            // The 404 keeps the normal JSON body, so the client fails on the status line alone.
            status = 404;
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        // The exact byte length is sent up front, so the client reads a fixed-length body.
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Test
    public void executeSendsSignedRequestAndParsesAnswer() throws Exception {
        assertEquals("Ann", client.execute(new NameRequest("users.getCurrentUser")));
        // In the body checked below, parameters keep their write order, with sig after the signed
        // ones and format and device after sig. Values are UTF-8 percent-encoded: a space becomes
        // %20, the comma %2C and é %C3%A9.
        assertEquals("/api/fb.do", receivedPath);
        // md5 of "application_key=APPKfields=first name,émethod=users.getCurrentUsersession_key=SESSsecret"
        assertEquals("application_key=APPK&session_key=SESS&method=users.getCurrentUser"
                + "&fields=first%20name%2C%C3%A9&sig=56b9e11127732356d75939b25f63b4b1&format=json&device=d1",
                receivedBody);
        assertEquals("kast", receivedHeader);
    }

    @Test
    public void errorAnswersThrow() throws Exception {
        try {
            client.execute(new NameRequest("bad"));
            // Reaching fail() means the error reply was taken as a success.
            fail();
        } catch (ApiInvocationException e) {
            assertEquals(102, e.getCode());
            assertEquals("PARAM_SESSION_EXPIRED", e.getMessage());
        }
        try {
            client.execute(new NameRequest("gone"));
            fail();
        } catch (HttpStatusApiException e) {
            // The message is the server's HTTP status line.
            assertEquals("HTTP/1.1 404 Not Found", e.getMessage());
        }
    }

    /**
     * Request for an fb.do call named by method, with two signed parameters and format=json
     * unsigned; its parse returns the "name" field.
     */
    private static final class NameRequest extends ExecutableApiRequest<String> {
        private final String method;

        NameRequest(String method) {
            this.method = method;
        }

        @Override
        public Uri getUri() {
            return Uri.parse("apiok://api/fb.do");
        }

        @Override
        public void writeParams(ApiWriter writer) throws IOException {
            writer.name("method");
            writer.value(method);
            writer.name("fields");
            // A space, a comma and a non-ASCII letter, so the body checks URL encoding and the
            // signature covers UTF-8 text.
            writer.value("first name,\u00e9");
        }

        @Override
        public void writeUnsignedParams(ApiWriter writer) throws IOException {
            writer.name("format");
            writer.value("json");
        }

        @Override
        public String parse(ApiReader reader) throws IOException, ApiException {
            String name = null;
            reader.beginObject();
            // Every other field, uid included, is skipped, and a reply without "name" parses to
            // null.
            while (reader.hasNext()) {
                if (reader.name().equals("name")) {
                    name = reader.stringValue();
                } else {
                    reader.skipValue();
                }
            }
            reader.endObject();
            return name;
        }
    }

}
