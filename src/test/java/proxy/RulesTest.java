package proxy;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.CompletableFuture;
import org.junit.jupiter.api.Test;

/** As regras em que os trabalhos assentam: Client, Vlc e Http. */
class RulesTest {

    @Test
    void requestStreamWithoutRepositoryAsksByPathAndGivesTheReply() throws Exception {

        try (var server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            var request = new CompletableFuture<String>();
            new Thread(() -> {
                try (var s = server.accept()) {
                    request.complete(Http.readLine(s.getInputStream()));
                    Http.readLine(s.getInputStream());
                    s.getOutputStream().write("sent 3 bytes".getBytes());
                } catch (IOException ex) {
                    request.completeExceptionally(ex);
                }
            }).start();

            var reply = Client.requestStream("http://localhost:" + server.getLocalPort(), "", "m.ts", "localhost", 5000);
            assertEquals("GET /m.ts?ip=localhost&port=5000 HTTP/1.0", request.get());
            assertEquals("sent 3 bytes", new String(reply));
        }
    }

    @Test
    void mediaUrlKeepsMulticastAndTurnsOthersIntoLocalUdp() {

        assertEquals("udp://239.255.0.1:5000", Vlc.mediaURL("udp://239.255.0.1:5000"));
        assertEquals("udp://@:5000", Vlc.mediaURL("udp://@:5000"));
        assertEquals("udp://@:1234", Vlc.mediaURL("bad address"));
    }

    @Test
    void readLineDropsCrLfAndGivesEmptyAtTheEnd() throws IOException {

        var is = new ByteArrayInputStream("GET / HTTP/1.0\r\nHost: x\n".getBytes());
        assertEquals("GET / HTTP/1.0", Http.readLine(is));
        assertEquals("Host: x", Http.readLine(is));
        assertEquals("", Http.readLine(is));
    }
}
