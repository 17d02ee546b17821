package httppostfile;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;

/**
 * Remplacement (stub) de la bibliothèque d'envoi de formulaires : écrit un
 * corps multipart/form-data (champs et fichiers) sur une connexion HTTP.
 */
public class MultiPartFormOutputStream {

    private static final String CRLF = "\r\n";

    private final OutputStream out;

    private final String boundary;

    public MultiPartFormOutputStream(OutputStream out, String boundary) {
        this.out = out;
        this.boundary = boundary;
    }

    public static String createBoundary() {
        return "--------------------" + Long.toString(System.nanoTime(), 36);
    }

    public static URLConnection createConnection(URL url) throws IOException {
        URLConnection connection = url.openConnection();
        connection.setDoInput(true);
        connection.setDoOutput(true);
        connection.setUseCaches(false);
        return connection;
    }

    public static String getContentType(String boundary) {
        return "multipart/form-data; boundary=" + boundary;
    }

    public void writeField(String name, String value) throws IOException {
        write("--" + boundary + CRLF + "Content-Disposition: form-data; name=\""
                + name + "\"" + CRLF + CRLF + (value == null ? "" : value) + CRLF);
    }

    public void writeFile(String name, String mimeType, File file) throws IOException {
        write("--" + boundary + CRLF + "Content-Disposition: form-data; name=\""
                + name + "\"; filename=\"" + file.getName() + "\"" + CRLF
                + "Content-Type: " + mimeType + CRLF + CRLF);
        InputStream in = new FileInputStream(file);
        try {
            in.transferTo(out);
        } finally {
            in.close();
        }
        write(CRLF);
    }

    public void close() throws IOException {
        write("--" + boundary + "--" + CRLF);
        out.flush();
        out.close();
    }

    private void write(String text) throws IOException {
        out.write(text.getBytes(StandardCharsets.UTF_8));
    }
}
