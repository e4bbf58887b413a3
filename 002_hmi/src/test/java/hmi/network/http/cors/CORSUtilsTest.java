/*
 * Parses raw HTTP/1.1 request text into an HttpMessage and checks how CORSUtils classifies it. An
 * OPTIONS request with Origin and Access-Control-Request-Method counts as a preflight and a CORS
 * request but not a simple one. A GET with only an Origin header counts as simple and not as a
 * preflight.
 */
package hmi.network.http.cors;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hmi.network.http.HttpMessage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import org.junit.jupiter.api.Test;

class CORSUtilsTest {

    private static HttpMessage parse(String request) throws IOException {
        // ISO-8859-1 maps each char to exactly one byte, matching the octets of HTTP headers.
        return new HttpMessage(new ByteArrayInputStream(request.getBytes(StandardCharsets.ISO_8859_1)));
    }

    @Test
    void optionsWithOriginIsPreflight() throws IOException {
        // The empty line after the headers ends the message, so the request has no body.
        HttpMessage message = parse("OPTIONS /mops_data HTTP/1.1\r\nHost: 127.0.0.1\r\n"
            + "Origin: http://127.0.0.2\r\nAccess-Control-Request-Method: POST\r\n\r\n");
        assertTrue(CORSUtils.isCORSPreflightRequest(message));
        assertFalse(CORSUtils.isCORSSimpleRequest(message));
        assertTrue(CORSUtils.isCORSRequest(message));
    }

    @Test
    void getWithOriginIsSimpleRequest() throws IOException {
        HttpMessage message = parse("GET /mibs.xml HTTP/1.1\r\nHost: 127.0.0.1\r\nOrigin: http://127.0.0.2\r\n\r\n");
        assertTrue(CORSUtils.isCORSSimpleRequest(message));
        assertFalse(CORSUtils.isCORSPreflightRequest(message));
    }
}
