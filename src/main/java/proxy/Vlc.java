package proxy;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URI;
import java.net.URL;
import java.util.Base64;

public class Vlc {

    private static final int TMP_BUF_SIZE = 128;
    private static String CLEAR_PLAYLIST_CMD = "/requests/status.xml?command=pl_empty";
    private static String PLAYURL_CMD = "/requests/status.xml?command=in_play&input=";
    private static String STATUS_CMD = "/requests/status.xml";

    /**
     * Limpa a lista de reproducao do VLC.
     * (requer VLC\interface\http\requests\status.xml)
     *
     * @param vlcPlayer
     * @param vlcPassword
     * @throws Exception
     */
    static void clear(String vlcPlayer, String vlcPassword) throws Exception {

        URL url = new URL(vlcPlayer + CLEAR_PLAYLIST_CMD);
        doGet(url, vlcPassword);
    }

    /**
     * Comanda o VLC para a reproducao de uma determinado endereco de midia.
     *
     * A lista de reproducao deve ser limpa primeiro antes de acrescentar um novo elemento para reproducao.
     * (requer VLC\interface\http\requests\status.xml)
     *
     * @param vlcPlayer
     * @param vlcPassword
     * @param vlcAddress
     * @throws Exception
     */
    static void play(String vlcPlayer, String vlcPassword, String vlcAddress) throws Exception {

        // TODO (alt): testar output returned de clear(..) + condicionar o proximo comando ao resultado
        clear(vlcPlayer, vlcPassword);

        // TODO: substituir a baixo por template expression de forma a concatenar vlcAddress
        URL url = new URL(vlcPlayer + PLAYURL_CMD + mediaURL(vlcAddress));
        doGet(url, vlcPassword);
    }

    /**
     * Retorna o estado/informacao do VLC, incluindo a informacao relativa ao elemento de media que
     * o VLC estiver a reproduzir.
     * (requer VLC\interface\http\requests\status.xml)
     *
     * @param vlcPlayer
     * @param vlcPassword
     * @throws Exception
     */
    static String stats(String vlcPlayer, String vlcPassword) throws Exception {

        URL url = new URL(vlcPlayer + STATUS_CMD);
        return new String(doGet(url, vlcPassword));
    }

    /**
     * Auxiliar para realisar peticoes GET a uma determinado endereco com as credenciais indicadas.
     *
     * @param url
     * @param password
     */
    static byte[] doGet(URL url, String password) throws IOException {

        // Construir a passphrase Base64
        var authToken = "Basic " + Base64.getEncoder().encodeToString(
                (":" + password).getBytes());
        try {
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestProperty("Authorization", authToken);
            conn.setRequestMethod("GET");
            var is = conn.getInputStream();

            try (var bos = new ByteArrayOutputStream()) {
                // Dump source to bos
                dumpIO(is, bos);
                conn.disconnect();
                return bos.toByteArray();
            }
        } catch(Exception ex) {
            ex.printStackTrace();
            throw ex;
        }
    }

    static void dumpIO(InputStream is, OutputStream os) throws IOException {

        var buf = new byte[TMP_BUF_SIZE];
        for( int n ; (n = is.read(buf)) > 0; )
            os.write(buf, 0, n);
    }

    static void dumpHeaders(InputStream is, OutputStream os) throws IOException {

        String line;   // Uma passagem pelos headers (ficando-nos com o conteudo)
        while( (line = Http.readLine(is)).length() > 0 ) {
            if (os != null) {
                os.write(line.getBytes());
                os.write('\n');
            }
        }
    }

    static String mediaURL(String vlcAddress) {

        try {
            var vlcAddrURL = URI.create(vlcAddress.replace("udp", "http")
                    .replace("@", "localhost"));

            if (InetAddress.getByName(vlcAddrURL.getHost()).isMulticastAddress())
                return vlcAddress;

            return String.format("udp://@:%s", vlcAddrURL.getPort());
        } catch (Exception ex) {
            return "udp://@:1234";
        }
    }
}
