package proxy;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import org.junit.jupiter.api.Test;

/** As regras em que os trabalhos assentam: Vlc e Http. */
class RulesTest {

    @Test
    void mediaUrlKeepsMulticastAndTurnsOthersIntoLocalUdp() {

        assertEquals("udp://239.255.0.1:5000", Vlc.mediaURL("udp://239.255.0.1:5000"));
        assertEquals("udp://@:5000", Vlc.mediaURL("udp://@:5000"));
        assertEquals("udp://@:1234", Vlc.mediaURL("bad address"));
    }

    @Test
    void readLineDropsCrLfAndGivesEmptyAtTheEnd() throws IOException {

        // One CRLF line and one bare LF line cover both endings, and the third read hits end of
        // stream.
        var is = new ByteArrayInputStream("GET / HTTP/1.0\r\nHost: x\n".getBytes());
        assertEquals("GET / HTTP/1.0", Http.readLine(is));
        assertEquals("Host: x", Http.readLine(is));
        assertEquals("", Http.readLine(is));
    }
}
