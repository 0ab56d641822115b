// Stand-in (stub) do servidor de streaming, que nao esta disponivel: so o que proxy.Client precisa.
// Arranque: java stubs/StreamingServer.java PORTO DIRETORIO_DE_FILMES
// Por ligacao le a linha de pedido "GET <alvo>?ip=<ip>&port=<porto> HTTP/1.0"; um alvo URL absoluto
// e obtido (sem query) do repositorio de filmes, um caminho e lido do DIRETORIO_DE_FILMES. Envia o
// filme por UDP para ip:porto e responde 200 com os bytes enviados, ou 404 se nao houver filme.

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;

public class StreamingServer {

    private static final int DATAGRAM_SIZE = 1316; // 7 pacotes MPEG-TS

    public static void main(String[] args) throws Exception {

        var moviesDir = Path.of(args[1]);
        try (var listen = new ServerSocket(Integer.parseInt(args[0]))) {
            System.err.println("Streaming server stand-in listening on port: " + listen.getLocalPort());
            for (; ; ) {
                try (var socket = listen.accept()) {
                    var in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                    var target = URI.create(in.readLine().split(" ")[1]);
                    var query = new HashMap<String, String>();
                    for (var kv : target.getRawQuery().split("&"))
                        query.put(kv.substring(0, kv.indexOf('=')), kv.substring(kv.indexOf('=') + 1));

                    byte[] movie;
                    try {
                        movie = target.isAbsolute()
                                ? new URI(target.getScheme(), target.getAuthority(), target.getPath(), null, null)
                                        .toURL().openStream().readAllBytes()
                                : Files.readAllBytes(moviesDir.resolve(target.getPath().substring(1)));
                    } catch (Exception ex) {
                        socket.getOutputStream().write("HTTP/1.0 404 Not Found\r\n\r\n".getBytes());
                        continue;
                    }

                    var dst = InetAddress.getByName(query.get("ip"));
                    var port = Integer.parseInt(query.get("port"));
                    try (var udp = new DatagramSocket()) {
                        for (int off = 0; off < movie.length; off += DATAGRAM_SIZE) {
                            udp.send(new DatagramPacket(movie, off, Math.min(DATAGRAM_SIZE, movie.length - off), dst, port));
                            Thread.sleep(1);
                        }
                    }
                    socket.getOutputStream().write(String.format(
                            "HTTP/1.0 200 OK\r\n\r\nsent %d bytes\r\n", movie.length).getBytes());
                }
            }
        }
    }
}
