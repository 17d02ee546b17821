/*
 * Builds TLS sockets for commons-httpclient that check the server both against a trust store and
 * against the host name. getFactory lazily builds one SSLSocketFactory from the JDK's default
 * trust managers and caches it in the instance. Each createSocket overload delegates to that
 * factory and passes the result through verifierHote before returning it.
 */
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.httpclient.protocol.SecureProtocolSocketFactory;

/**
 * Fabrique de sockets SSL pour commons-httpclient 2.0.2 : le certificat du
 * serveur est vérifié par le magasin de confiance du JDK, où un certificat
 * auto-signé s'ajoute (javax.net.ssl.trustStore), et doit être celui de l'hôte.
 */
public class EasySSLProtocolSocketFactory_2_0_2 implements
        SecureProtocolSocketFactory {

    /**
     * Built on the first createSocket call and then reused, so the trust store in force at that
     * moment is the one this instance keeps using; later changes to javax.net.ssl.trustStore do
     * not reach it.
     */
    private SSLSocketFactory factory;

    private synchronized SSLSocketFactory getFactory() throws IOException {
        if (factory == null) {
            try {
                TrustManagerFactory tmf = TrustManagerFactory
                    .getInstance(TrustManagerFactory.getDefaultAlgorithm());
                // A null KeyStore makes the factory load the default trust store, which the
                // javax.net.ssl.trustStore and trustStorePassword properties can redirect to a
                // file such as a self-signed server's keystore.
                tmf.init((KeyStore) null);
                SSLContext context = SSLContext.getInstance("TLS");
                // No key managers are given, so no client certificate can be presented; a null
                // SecureRandom selects the default source.
                context.init(null, tmf.getTrustManagers(), null);
                factory = context.getSocketFactory();
            } catch (GeneralSecurityException e) {
                // The interface methods declare only IOException, so security errors are rethrown
                // as one, carrying just the message.
                throw new IOException(e.getMessage());
            }
        }
        return factory;
    }

    public Socket createSocket(String host, int port, InetAddress clientHost,
        int clientPort) throws IOException {
        return verifierHote(getFactory().createSocket(host, port, clientHost,
            clientPort));
    }

    public Socket createSocket(String host, int port) throws IOException {
        return verifierHote(getFactory().createSocket(host, port));
    }

    public Socket createSocket(Socket socket, String host, int port,
        boolean autoClose) throws IOException {
        return verifierHote(getFactory().createSocket(socket, host, port,
            autoClose));
    }

    /**
     * Enabling the HTTPS endpoint identification makes the handshake, which runs later on first
     * I/O, reject a certificate whose names do not match the host given to createSocket. For
     * example, a certificate for CN=localhost is refused when the socket was opened to 127.0.0.1.
     */
    private static Socket verifierHote(Socket socket) {
        SSLParameters parametres = ((SSLSocket) socket).getSSLParameters();
        parametres.setEndpointIdentificationAlgorithm("HTTPS");
        ((SSLSocket) socket).setSSLParameters(parametres);
        return socket;
    }
}
