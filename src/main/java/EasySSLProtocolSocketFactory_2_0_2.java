import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.httpclient.protocol.SecureProtocolSocketFactory;

/**
 * Fabrique de sockets SSL pour commons-httpclient 2.0.2 : accepte le
 * certificat du serveur même s'il est auto-signé.
 */
public class EasySSLProtocolSocketFactory_2_0_2 implements
        SecureProtocolSocketFactory {

    private SSLSocketFactory factory;

    private synchronized SSLSocketFactory getFactory() throws IOException {
        if (factory == null) {
            try {
                TrustManagerFactory tmf = TrustManagerFactory
                    .getInstance(TrustManagerFactory.getDefaultAlgorithm());
                tmf.init((KeyStore) null);
                final X509TrustManager standard =
                        (X509TrustManager) tmf.getTrustManagers()[0];
                X509TrustManager easy = new X509TrustManager() {
                    public void checkClientTrusted(X509Certificate[] chain,
                        String authType) throws CertificateException {
                        standard.checkClientTrusted(chain, authType);
                    }

                    public void checkServerTrusted(X509Certificate[] chain,
                        String authType) throws CertificateException {
                        // Certificat auto-signé : seule sa validité est vérifiée
                        if (chain != null && chain.length == 1) {
                            chain[0].checkValidity();
                        } else {
                            standard.checkServerTrusted(chain, authType);
                        }
                    }

                    public X509Certificate[] getAcceptedIssuers() {
                        return standard.getAcceptedIssuers();
                    }
                };
                SSLContext context = SSLContext.getInstance("TLS");
                context.init(null, new TrustManager[] { easy }, null);
                factory = context.getSocketFactory();
            } catch (GeneralSecurityException e) {
                throw new IOException(e.getMessage());
            }
        }
        return factory;
    }

    public Socket createSocket(String host, int port, InetAddress clientHost,
        int clientPort) throws IOException {
        return getFactory().createSocket(host, port, clientHost, clientPort);
    }

    public Socket createSocket(String host, int port) throws IOException {
        return getFactory().createSocket(host, port);
    }

    public Socket createSocket(Socket socket, String host, int port,
        boolean autoClose) throws IOException {
        return getFactory().createSocket(socket, host, port, autoClose);
    }
}
