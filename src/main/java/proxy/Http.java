package proxy;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class Http {

    /**
     * Le uma linha (terminada em LF ou CRLF) byte a byte, sem consumir nada para alem dela.
     *
     * @param is
     * @return a linha sem CR/LF; "" no fim da stream
     * @throws IOException
     */
    static String readLine(InputStream is) throws IOException {

        var bos = new ByteArrayOutputStream();
        for (int c; (c = is.read()) != -1 && c != '\n'; )
            if (c != '\r')
                bos.write(c);
        return bos.toString();
    }

    /**
     * Separa a linha de pedido HTTP nos seus elementos.
     *
     * @param line
     * @return [metodo, alvo, versao]
     */
    static String[] parseHttpRequest(String line) {

        return line.split(" ");
    }
}
