/*
 * Runs a small HTTP remote-control proxy that reads the first request line of each connection.
 * /stats answers from a status cache, while /play and /stop decode Base64 key=value arguments and
 * drive a VLC player's HTTP interface. /play also asks a streaming server to send the movie. All
 * work runs through spawn on one cached thread pool, and the static Stats map is shared between
 * the polling task started by /play and later /stats requests.
 */
package proxy;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

public class VlcProxy {

    private static final byte[] CRLF = "\r\n".getBytes();
    private static final byte[] CORS_ALLOW_ORIGIN_HEADER = "Access-Control-Allow-Origin: *\r\n".getBytes();
    private static final byte[] CORS_ALLOW_METHODS_HEADER = "Access-Control-Allow-Methods: GET\r\n".getBytes();

    /**
     * Keys looked up in the decoded argument map; each default is used when its key is absent.
     */
    private static final String VLC_PLAYER_KEY = "VlcPlayer";
    private static final String VLC_PLAYER_DEFAULT_VALUE = "http://localhost:8080";
    private static final String VLC_PASSWORD_KEY = "VlcPassword";
    private static final String VLC_PASSWORD_DEFAULT_VALUE = "xxx";
    private static final String VLC_ADDRESS_KEY = "Address";
    private static final String VLC_ADDRESS_DEFAULT_VALUE = "udp://@:1234";
    private static final String MOVIES_SERVER_KEY = "Repo";
    private static final String MOVIES_SERVER_DEFAULT_VALUE = "http://repo.example/rc/movies";
    private static final String MOVIE_KEY = "Movie";
    private static final String MOVIE_DEFAULT_VALUE = "monsters.dat";
    private static final String STREAMING_SERVER_KEY = "StreamingServer";
    private static final String STREAMING_SERVER_DEFAULT_VALUE = "http://localhost:8888";

    // TODO: remover -> ostrings seguintes nao poderiam ser fornecidas(get) pelo Vlc class?
    private static final String STATUS_IS_PLAYING = "<state>playing</state>";

    /**
     * A cached pool grows as needed, so the accept loop, each connection and each play's tasks run
     * concurrently.
     */
    static ExecutorService executor = Executors.newCachedThreadPool();

    // TODO: scope of Stats??
    static Map<String, String> Stats = new ConcurrentHashMap<>();

    public static void main(String[] args) throws Exception {

        // o proxy escuta no porto indicado + 1 (ver start)
        start(Integer.parseInt(args[0]));
    }

    /**
     * Returns at once, because the accept loop runs in a spawned task on port + 1, e.g.
     * start(8000) listens on 8001; a bind failure is only printed by spawn.
     */
    public static void start(int port) throws Exception {

        spawn(() -> {
            try (var listen = new ServerSocket(port + 1)) {
                System.err.println("VLC Remote Control Proxy listening on port: " + listen.getLocalPort());
                for (; ; ) {
                    var socket = listen.accept();
                    // Each connection is handled in its own task, and the socket is closed in
                    // finally even when handling throws.
                    spawn(() -> {
                        // TODO: chain the Closables ...???
                        try {
                            var is = socket.getInputStream();
                            var os = socket.getOutputStream();
                            do_proxyRequest(is, os);
                        } finally {
                            socket.close();
                        }
                    });
                }
            }
        });
    }

     // TODO: Handling consecutive URL requests (e.g. play, stop .. etc)
    static void do_proxyRequest(InputStream is, OutputStream os) throws Exception {

        var line = Http.readLine(is);

        // Only GET lines get a reply; any other request just has its socket closed.
        if (line.startsWith("GET")) {
            dumpHeaders(is, null);

            var parsed = Http.parseHttpRequest(line);
            String cmd = parsed[1];
            // /stats is answered before any argument decoding, keyed by the full request line.
            if (cmd.startsWith("/stats")) {
                do_close(os, handleStats(line));
                return;
            }

            // Everything after the first "args=" is taken as Base64; without it the data is empty,
            // and parseData("") yields {"" -> ""}, so every default applies. Invalid Base64 throws
            // and the connection closes with no reply.
            var args = cmd.contains("args=") ? cmd.substring(cmd.indexOf("args=", 0) + 5) : "";
            String data = new String(Base64.getDecoder().decode(args.getBytes()));

            // resultado é um mapa com parâmetros e valores
            // <param, val>
            // [(VlcPlayer, "..."),
            //  (VlcPassword, "..."),
            //  ...]
            var params = parseData(data);

            // The /play and /stop checks are independent; a path matching neither still gets an
            // empty 200.
            if (cmd.startsWith("/play")) {
                System.err.println("VLC Remote Control Proxy requesting streaming operation...");
                handlePlay(line, params);
            }

            if (cmd.startsWith("/stop"))
                handleStop(params);

            // The reply is sent once the play or stop work has started, not when it ends.
            do_close(os, new byte[0]); // formalidade minima ...
        }
    }

    /**
     * Starts three unordered tasks: clear-and-play on VLC, the stream request, and status polling.
     */
    static void handlePlay(String line, Map<String, String> params) throws Exception {

        // "solicitar a reprodução"
        var vlcPlayer = params.getOrDefault(VLC_PLAYER_KEY, VLC_PLAYER_DEFAULT_VALUE);
        var vlcPassword = params.getOrDefault(VLC_PASSWORD_KEY, VLC_PASSWORD_DEFAULT_VALUE);
        var vlcAddress = params.getOrDefault(VLC_ADDRESS_KEY, VLC_ADDRESS_DEFAULT_VALUE);
        spawn(() -> Vlc.play(vlcPlayer, vlcPassword, vlcAddress));

        var streamingServer = params.getOrDefault(STREAMING_SERVER_KEY, STREAMING_SERVER_DEFAULT_VALUE);
        var moviesServer = params.getOrDefault(MOVIES_SERVER_KEY, MOVIES_SERVER_DEFAULT_VALUE);
        var movie = params.getOrDefault(MOVIE_KEY, MOVIE_DEFAULT_VALUE);
        var dst = new URL(vlcAddress.replace("@", "")
                .replace("udp", "http"));
        var ipAddress = dst.getHost();
        var port = dst.getPort();
        // TODO: verificar logica da abaixo !!
        ipAddress = ipAddress.isEmpty() ? "localhost" : ipAddress;
        // An effectively final copy, since the lambda cannot capture the reassigned ipAddress.
        var _ipAddress = ipAddress;
        spawn(() -> Client.requestStream(streamingServer, moviesServer, movie, _ipAddress, port));

        spawn(() -> {
            // Waits 5 s for VLC to start, then polls every 100 ms, storing status under the
            // request line with "/play" turned into "/stats"; polling stops when the state is no
            // longer playing.
            Thread.sleep(5 * 1000);
            while (true) {
                var stats = Vlc.stats(vlcPlayer, vlcPassword);
                if (!stats.contains(STATUS_IS_PLAYING))
                    break;
                Stats.put(line.replace("/play", "/stats"), stats);
                Thread.sleep(100);
            }
        });
    }

    /**
     * Stopping only empties the VLC playlist; the streaming server is not contacted.
     */
    static void handleStop(Map<String, String> params) throws Exception {

        // "solicitar a paragem da reprodução"

        var vlcPlayer = params.getOrDefault(VLC_PLAYER_KEY, VLC_PLAYER_DEFAULT_VALUE);
        var vlcPassword = params.getOrDefault(VLC_PASSWORD_KEY, VLC_PASSWORD_DEFAULT_VALUE);
        Vlc.clear(vlcPlayer, vlcPassword);
    }

    static byte[] handleStats(String line) throws Exception {

        // The key must equal the whole line, e.g. "GET /stats?args=X HTTP/1.0", matching a prior
        // "GET /play?args=X HTTP/1.0".
        return Stats.getOrDefault(line, "<no stats yet>").getBytes();
    }

    /**
     * There is no Content-Length, so the body ends when the caller closes the socket.
     */
    static void do_close(OutputStream os, byte[] data_b) throws Exception {

        os.write("HTTP/1.0 200 OK\r\n".getBytes());
        os.write(CORS_ALLOW_ORIGIN_HEADER);
        os.write(CORS_ALLOW_METHODS_HEADER);
        os.write(CRLF);
        os.write(data_b);
    }

    /**
     * The loop ends at the first empty line; with a null os, headers are only consumed.
     */
    static void dumpHeaders(InputStream is, OutputStream os) throws IOException {

        // Uma passagem pelos headers (ficando-nos com o conteudo)
        String line;
        while ((line = Http.readLine(is)).length() > 0) {
            if (os != null) {
                os.write(line.getBytes());
                os.write(CRLF);
            }
        }
        if (os != null)
            os.write(CRLF);
    }

    static Map<String, String> parseData(String data) {

        return Arrays.stream(data.split(","))
                    // split similar ao csplit, split a cadeia nos vários tokens
                    .map(s -> s.split("=", 2))

                    // coleta todos os resultados combinando-os ao transformá-los em mapa
                    .collect(Collectors.toMap(
                            a -> a[0],
                            a -> a.length > 1 ? a[1] : ""
                    ));
    }

    /**
     * Runnable que pode lançar checked exceptions.
     */
    interface SilentRunnable {
        void run() throws Exception;
    }

    /**
     * Task exceptions are printed and swallowed, so callers never see a failure.
     */
    static void spawn(SilentRunnable r) {

        executor.execute(() -> {
            try {
                r.run();
            } catch (Exception x) {
                x.printStackTrace();
            }
        });
    }
}
