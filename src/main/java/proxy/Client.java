/*
 * Asks a streaming server, with one plain HTTP/1.0 GET on a raw socket, to stream a movie to a
 * given ip and port, then returns the whole reply, status and headers included, as bytes.
 */
package proxy;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;

public class Client {

    private static final int TMP_BUF_SIZE = 128;

    public static byte [] requestStream(String streamingServer, String moviesServer, String movie, String ipAddress, int port) throws Exception {
        // TODO (mais): verificar argumentos (eg. servidor)

        var serverURL = new URL(streamingServer);
        // For movie "m.dat", ip "localhost" and port 1234 this builds
        // "/m.dat?ip=localhost&port=1234".
        var req = new StringBuilder()
                .append("/")
                .append(movie)
                .append("?")
                .append(String.format("ip=%s&", ipAddress))
                .append(String.format("port=%s", port));

        try (var server = new Socket(serverURL.getHost(), serverURL.getPort())) {
            var is = server.getInputStream();
            var os = server.getOutputStream();

            if (moviesServer.isEmpty())
                os.write(String.format("GET %s HTTP/1.0\r\n\r\n", req.toString()).getBytes());
            else
                os.write(String.format("GET %s%s HTTP/1.0\r\n\r\n", moviesServer,req.toString()).getBytes());

            try (var bos = new ByteArrayOutputStream()) {
                // dump source to bos
                var buf = new byte[TMP_BUF_SIZE];
                for (int n = 0; (n = is.read(buf)) > 0; )
                    bos.write(buf, 0, n);
                return bos.toByteArray();
            }
        }
    }
}
