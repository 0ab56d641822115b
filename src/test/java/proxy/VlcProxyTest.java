/*
 * Starts a fake VLC HTTP interface and a fake streaming server on free loopback ports, each
 * recording the requests it receives in a shared list. The proxy is then started through its main
 * and polled until it accepts connections. Each test sends one GET carrying Base64 arguments and
 * checks what the fakes recorded. The lists are never cleared, so each test uses its own VLC
 * password, which ends up in the recorded Authorization header and keeps its entries apart from
 * those of other tests.
 */
package proxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Os trabalhos do proxy, arrancado pelo seu main, com pedidos HTTP simples ao porto + 1.
 * Um HttpServer faz de interface HTTP do VLC e um ServerSocket de servidor de streaming.
 */
class VlcProxyTest {

    /**
     * Every request to the fake VLC gets this body, so the stats test expects exactly this text
     * back from the proxy.
     */
    static final String STATUS = "<?xml version=\"1.0\"?>\n\n<root>\n<state>playing</state>\n</root>\n";
    /**
     * The server threads append while the test thread reads, hence copy-on-write lists.
     */
    static final List<String> vlcRequests = new CopyOnWriteArrayList<>();
    static final List<String> streamingRequests = new CopyOnWriteArrayList<>();
    static int vlcPort, streamingPort, proxyPort;

    /**
     * Lets the polled conditions throw checked exceptions, as get does.
     */
    interface Check {
        boolean ok() throws Exception;
    }

    @BeforeAll
    static void start() throws Exception {

        var vlc = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        vlc.createContext("/", ex -> {
            // String concatenation records a missing header as "null".
            vlcRequests.add(ex.getRequestURI() + " " + ex.getRequestHeaders().getFirst("Authorization"));
            var status = STATUS.getBytes();
            ex.sendResponseHeaders(200, status.length);
            ex.getResponseBody().write(status);
            ex.close();
        });
        vlc.start();
        vlcPort = vlc.getAddress().getPort();

        var streaming = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        streamingPort = streaming.getLocalPort();
        var accepter = new Thread(() -> {
            for (; ; ) {
                // Records the request line, reads one more line, then replies with a header-only
                // 200 and closes the socket.
                try (var s = streaming.accept()) {
                    streamingRequests.add(Http.readLine(s.getInputStream()));
                    Http.readLine(s.getInputStream());
                    s.getOutputStream().write("HTTP/1.0 200 OK\r\n\r\n".getBytes());
                } catch (IOException ex) {
                    // Any I/O failure ends the loop; the thread is a daemon, so it never keeps the
                    // JVM alive.
                    return;
                }
            }
        });
        accepter.setDaemon(true);
        accepter.start();

        // Borrows a free port and releases it; the proxy listens on its argument plus one, so a
        // free port of 50001 means main gets "50000".
        try (var free = new ServerSocket(0)) {
            proxyPort = free.getLocalPort();
        }
        VlcProxy.main(new String[]{String.valueOf(proxyPort - 1)});
        await(() -> {
            try (var s = new Socket(InetAddress.getLoopbackAddress(), proxyPort)) {
                return true;
            } catch (IOException ex) {
                return false;
            }
        });
    }

    static void await(Check check) throws Exception {

        // Up to 150 tries 100 ms apart, about 15 seconds; the final assertTrue fails the test if
        // the condition still does not hold.
        for (int i = 0; i < 150 && !check.ok(); i++)
            Thread.sleep(100);
        assertTrue(check.ok());
    }

    /**
     * For example, get("stop", "a=b") sends "GET /stop?args=YT1i HTTP/1.0", reads until the proxy
     * closes, and returns what follows the first blank line.
     */
    static String get(String cmd, String args) throws IOException {

        try (var s = new Socket(InetAddress.getLoopbackAddress(), proxyPort)) {
            // A silent proxy then fails the test instead of blocking it forever.
            s.setSoTimeout(20_000);
            s.getOutputStream().write(String.format("GET /%s?args=%s HTTP/1.0\r\n\r\n",
                    cmd, Base64.getEncoder().encodeToString(args.getBytes())).getBytes());
            var reply = new String(s.getInputStream().readAllBytes());
            return reply.substring(reply.indexOf("\r\n\r\n") + 4);
        }
    }

    static String common(String password) {

        return String.format("VlcPlayer=http://localhost:%d,VlcPassword=%s,StreamingServer=http://localhost:%d",
                vlcPort, password, streamingPort);
    }

    static String auth(String password) {

        // Empty user name; the leading space matches the separator used when recording requests.
        return " Basic " + Base64.getEncoder().encodeToString((":" + password).getBytes());
    }

    @Test
    void playEmptiesVlcPlaysItsAddressAndAsksTheStreamingServer() throws Exception {

        get("play", common("play") + ",Address=udp://@:4321,Repo=http://repo.test/movies,Movie=m.ts");

        var play = "/requests/status.xml?command=in_play&input=udp://@:4321" + auth("play");
        await(() -> vlcRequests.contains(play));
        var empty = vlcRequests.indexOf("/requests/status.xml?command=pl_empty" + auth("play"));
        // The playlist must be emptied before the new input is played.
        assertTrue(empty >= 0 && empty < vlcRequests.indexOf(play));
        // The port comes from the Address argument and the target is Repo joined with Movie.
        await(() -> streamingRequests.contains("GET http://repo.test/movies/m.ts?ip=localhost&port=4321 HTTP/1.0"));
    }

    @Test
    void missingKeysTakeTheirDefaults() throws Exception {

        get("play", common("defaults"));

        // Without Address, Repo or Movie, the proxy must fall back to port 1234 and the
        // repo.example movie.
        await(() -> vlcRequests.contains("/requests/status.xml?command=in_play&input=udp://@:1234" + auth("defaults")));
        await(() -> streamingRequests.contains(
                "GET http://repo.example/rc/movies/monsters.dat?ip=localhost&port=1234 HTTP/1.0"));
    }

    @Test
    void statsGivesVlcStatusKeptForThePlay() throws Exception {

        var args = common("stats") + ",Movie=s.ts";
        // Before any play the proxy answers with the placeholder; afterwards it must relay the
        // fake VLC status.
        assertEquals("<no stats yet>", get("stats", args));

        get("play", args);
        await(() -> get("stats", args).equals(STATUS));
    }

    @Test
    void requestStreamWithoutRepositoryAsksByPathAndGivesTheReply() throws Exception {

        // An empty repository makes the request target a bare path.
        var reply = Client.requestStream("http://localhost:" + streamingPort, "", "m.ts", "localhost", 5000);

        assertTrue(streamingRequests.contains("GET /m.ts?ip=localhost&port=5000 HTTP/1.0"));
        assertEquals("HTTP/1.0 200 OK\r\n\r\n", new String(reply));
    }

    @Test
    void stopEmptiesVlcPlaylist() throws Exception {

        get("stop", common("stop"));

        // Checked without waiting, so the proxy must empty the playlist before it replies.
        assertTrue(vlcRequests.contains("/requests/status.xml?command=pl_empty" + auth("stop")));
    }
}
