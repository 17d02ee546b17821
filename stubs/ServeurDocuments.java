import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import jakarta.servlet.MultipartConfigElement;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.Part;

import org.apache.catalina.Context;
import org.apache.catalina.Wrapper;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.servlets.WebdavServlet;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.net.SSLHostConfig;
import org.apache.tomcat.util.net.SSLHostConfigCertificate;

/**
 * Remplacement (stub) du serveur de documents, sur Tomcat embarqué :
 * WebDAV (GET, PROPFIND, PUT...) sur un dossier, et réception des fichiers
 * envoyés par formulaire à l'adresse CHEMIN_DEPOT.
 *
 * Usage : ServeurDocuments PORT DOSSIER [KEYSTORE MOT_DE_PASSE PORT_HTTPS]
 */
public class ServeurDocuments {

    public static final String CHEMIN_DEPOT = "/depot";

    public static void main(String[] args) throws Exception {
        Tomcat tomcat = demarrer(Integer.parseInt(args[0]), new File(args[1]),
            args.length > 4 ? args[2] : null, args.length > 4 ? args[3] : null,
            args.length > 4 ? Integer.parseInt(args[4]) : 0);
        tomcat.getServer().await();
    }

    /**
     * Démarre le serveur (port 0 : un port libre, voir getConnector().getLocalPort()).
     */
    public static Tomcat demarrer(int port, File dossier, String keystore,
        String motDePasse, int portHttps) throws Exception {
        Tomcat tomcat = new Tomcat();
        tomcat.setBaseDir(Files.createTempDirectory("tomcat").toString());
        tomcat.setPort(port);
        tomcat.getConnector();
        Context context = tomcat.addContext("", dossier.getAbsolutePath());

        Wrapper webdav = Tomcat.addServlet(context, "webdav", new WebdavServlet());
        webdav.addInitParameter("readonly", "false");
        webdav.addInitParameter("listings", "true");
        context.addServletMappingDecoded("/*", "webdav");

        Wrapper depot = Tomcat.addServlet(context, "depot", new Depot(dossier));
        depot.setMultipartConfigElement(new MultipartConfigElement(""));
        context.addServletMappingDecoded(CHEMIN_DEPOT, "depot");

        if (keystore != null) {
            Connector https = new Connector();
            https.setPort(portHttps);
            https.setSecure(true);
            https.setScheme("https");
            https.setProperty("SSLEnabled", "true");
            SSLHostConfig ssl = new SSLHostConfig();
            SSLHostConfigCertificate certificat = new SSLHostConfigCertificate(
                ssl, SSLHostConfigCertificate.Type.UNDEFINED);
            certificat.setCertificateKeystoreFile(new File(keystore).getAbsolutePath());
            certificat.setCertificateKeystorePassword(motDePasse);
            ssl.addCertificate(certificat);
            https.addSslHostConfig(ssl);
            tomcat.getService().addConnector(https);
        }
        tomcat.start();
        return tomcat;
    }

    /**
     * Réception du formulaire multipart : écrit POS_FICHIER sous le nom
     * POS_NOMFICHIER et répond par la balise de retour, ou d'erreur.
     */
    static class Depot extends HttpServlet {

        private final File dossier;

        Depot(File dossier) {
            this.dossier = dossier;
        }

        protected void doPost(HttpServletRequest req, HttpServletResponse resp)
                throws ServletException, IOException {
            resp.setContentType("text/html; charset=UTF-8");
            String numDoc = req.getParameter("POS_NUM_DOC");
            Part fichier = req.getPart("POS_FICHIER");
            System.out.println("Dépôt : document " + numDoc + ", page "
                    + req.getParameter("POS_NUM_PAGE") + ", sous-page "
                    + req.getParameter("POS_NUM_SSPAGE") + ", session "
                    + req.getParameter("PHPSESSID") + ", fichier "
                    + req.getParameter("POS_NOMFICHIER"));
            if (numDoc == null || numDoc.isEmpty() || fichier == null) {
                resp.getWriter().println("<ErreurPoseidon>Document inconnu : "
                        + "numéro de document ou fichier absent.</ErreurPoseidon>");
                return;
            }
            File cible = new File(dossier, new File(req.getParameter("POS_NOMFICHIER")).getName());
            try (InputStream in = fichier.getInputStream()) {
                Files.copy(in, cible.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            resp.getWriter().println("<RetourPoseidon>1</RetourPoseidon>");
        }
    }
}
