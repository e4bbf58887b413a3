package hmi.network.http;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import hmi.network.http.tunnel.HttpTunnelMessage;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.jupiter.api.Test;

/**
 * Reading and writing HTTP messages: bodies of requests without a length, gzip content encoding.
 */
class HttpMessageTest {

    @Test
    void requestsWithoutLengthOnAKeptAliveConnection() throws IOException {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
                Socket client = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort());
                Socket peer = server.accept()) {
            // A parser that waits for a body that never comes fails after 5 s instead of hanging
            // the test.
            peer.setSoTimeout(5000);
            // Two requests without Content-Length written back to back; reading the first must not
            // consume the bytes of the second.
            client.getOutputStream().write("DELETE /a HTTP/1.1\r\nHost: h\r\n\r\nHEAD /b HTTP/1.1\r\nHost: h\r\n\r\n".getBytes());
            HttpMessage delete = new HttpMessage(peer.getInputStream());
            assertEquals(HttpMessage.Method.DELETE, delete.getMethod());
            // A request without a length has an empty body, not the following request.
            assertEquals(0, delete.getContent().length);
            assertEquals("/b", new HttpMessage(peer.getInputStream()).getRequestURI());
        }
    }

    @Test
    void gzipContentParsedSentAgainAndCopied() throws IOException {
        HttpMessage sent = HttpMessage.buildRequestMessage(HttpMessage.Method.POST, "/mops_data");
        // With this header the body travels gzip-coded; getContentData returns the decoded bytes.
        sent.setRequestProperty("content-encoding", "gzip");
        sent.setContent("<rpc/>".getBytes());
        HttpMessage parsed = parse(sent.getCompleteMsg());
        assertArrayEquals("<rpc/>".getBytes(), parsed.getContentData());

        // sent on once more
        assertArrayEquals("<rpc/>".getBytes(), parse(parsed.getCompleteMsg()).getContentData());

        // copied
        HttpTunnelMessage copy = new HttpTunnelMessage(parsed);
        assertArrayEquals("<rpc/>".getBytes(), copy.getData());
        assertEquals(parsed.toString(), copy.toString());
    }

    @Test
    void statusLineHasTheReasonPhraseOfTheResponse() throws IOException {
        assertEquals("Busy", parse(HttpMessage.buildResponseMessage(HttpMessage.StatusCode.CT_TOO_MANY_REQUESTS, "Busy")
                .getCompleteMsg()).getReasonPhrase());
        // Without an explicit phrase the status line carries an empty reason phrase.
        assertEquals("", parse(HttpMessage.buildResponseMessage(HttpMessage.StatusCode.ST_SERV_ERR_SERVICE_UNAVAILABLE)
                .getCompleteMsg()).getReasonPhrase());
    }

    private static HttpMessage parse(byte[] data) throws IOException {
        return new HttpMessage(new ByteArrayInputStream(data));
    }
}
