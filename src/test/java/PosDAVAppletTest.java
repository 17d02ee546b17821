/*
 * Exercises the applets end to end against an embedded document server and reads back what they
 * did. demarrer, run once per class, serves a temporary folder over HTTP and HTTPS with a freshly
 * generated self-signed key, points java.io.tmpdir at another temporary folder, and copies all of
 * System.out into a buffer. Each test writes server files, launches an applet through
 * AppletViewer, drives its buttons, then checks the server files, the local copies and the trace
 * lines printed since a mark taken with sortie.size(). Windows are disposed after every test, and
 * system properties set by a test are cleared in its finally block.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Color;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilterOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;

import org.apache.catalina.startup.Tomcat;
import org.apache.commons.httpclient.HttpState;
import org.apache.commons.httpclient.HttpURL;
import org.apache.webdav.lib.WebdavResource;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Les travaux des applets contre le serveur de documents de remplacement,
 * lancées comme le fait AppletViewer.
 */
public class PosDAVAppletTest {

    /**
     * Shared by all tests and never cleared. A test records its size before acting and reads only
     * the output after that mark, for example with depuis(marque).
     */
    static final ByteArrayOutputStream sortie = new ByteArrayOutputStream();

    /**
     * dossier is the served root, so dossier/docs/a.txt is at /docs/a.txt. temp receives the
     * applets' local copies. cle is the PKCS12 key of the HTTPS connector, and the HTTPS test also
     * uses it as a trust store.
     */
    static File dossier, temp, cle;

    static int port, portHttps;

    @BeforeClass
    public static void demarrer() throws Exception {
        dossier = Files.createTempDirectory("serveur").toFile();
        cle = new File(Files.createTempDirectory("cle").toFile(), "serveur.p12");
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
            "-genkeypair", "-keyalg", "RSA", "-dname", "CN=localhost", "-storetype", "PKCS12",
            "-keystore", cle.getPath(), "-storepass", "secret", "-keypass", "secret")
            .inheritIO().start();
        // A non-zero exit would leave no keystore for the HTTPS connector, so startup stops here.
        assertEquals(0, keytool.waitFor());
        // Port 0 for both connectors lets the system pick free ports, which are read back below.
        Tomcat serveur = ServeurDocuments.demarrer(0, dossier, cle.getPath(), "secret", 0);
        port = serveur.getConnector().getLocalPort();
        // Index 1 is the HTTPS connector, because demarrer adds it after the default HTTP
        // connector.
        portHttps = serveur.getService().findConnectors()[1].getLocalPort();
        temp = Files.createTempDirectory("poste").toFile();
        System.setProperty("java.io.tmpdir", temp.getPath());
        final PrintStream console = System.out;
        // FilterOutputStream sends array writes through write(int) one byte at a time, so
        // overriding it alone catches all output. Each byte goes both to the buffer and to the
        // real console, and autoflush pushes each println through.
        System.setOut(new PrintStream(new FilterOutputStream(console) {
            public void write(int b) {
                sortie.write(b);
                console.write(b);
            }
        }, true));
    }

    @After
    public void fermer() {
        // Disposes the applet frames and any dialog left open, so the next test's dialogue()
        // cannot pick up an old window.
        for (Window fenetre : Window.getWindows()) {
            fenetre.dispose();
        }
    }

    /**
     * The path is relative to the served root and is written as UTF-8, creating missing folders,
     * so serveur("docs/x.txt", …) is fetched as /docs/x.txt.
     */
    static File serveur(String chemin, String contenu) throws Exception {
        File fichier = new File(dossier, chemin);
        fichier.getParentFile().mkdirs();
        Files.write(fichier.toPath(), contenu.getBytes(StandardCharsets.UTF_8));
        return fichier;
    }

    static String lire(File fichier) throws Exception {
        return new String(Files.readAllBytes(fichier.toPath()), StandardCharsets.UTF_8);
    }

    static String depuis(int marque) {
        return sortie.toString().substring(marque);
    }

    /** L'applet avec BGCOLOR, PATHSAUVER et PATHANNULER par défaut ; les paramètres donnés l'emportent. */
    static PosDAVApplet applet(String... parametres) throws Exception {
        // Defaults come first and the given parameters follow. AppletViewer stores them in a map
        // in order, so a later duplicate wins: "BGCOLOR=255" at index 3 replaces "BGCOLOR=0".
        String[] tous = new String[parametres.length + 3];
        tous[0] = "BGCOLOR=0";
        tous[1] = "PATHSAUVER=/sauve.html";
        tous[2] = "PATHANNULER=/annule.html";
        System.arraycopy(parametres, 0, tous, 3, parametres.length);
        return (PosDAVApplet) AppletViewer.lancer("PosDAVApplet", new URL("http://localhost:" + port + "/"), tous);
    }

    /** Édite le fichier local puis clique sur Sauvegarder. */
    static void sauvegarder(PosDAVApplet applet, String contenu) throws Exception {
        // Overwrites the local copy the applet downloaded. doClick runs the listeners on this
        // thread, so the upload has been attempted by the time it returns.
        Files.write(new File(applet._tempFilePathName).toPath(), contenu.getBytes(StandardCharsets.UTF_8));
        applet._sauver.doClick();
    }

    /** Clique sur le bouton, puis rend le message du dialogue qui s'ouvre et le ferme. */
    static String dialogue(JButton bouton) throws Exception {
        // The click runs on its own thread because a modal dialog would block doClick until
        // closed. The loop polls for up to 200 × 50 ms, about 10 s, for a showing JDialog whose
        // first content component is the JOptionPane. Disposing it releases the click thread,
        // which is then joined for up to 5 s.
        Thread clic = new Thread(bouton::doClick);
        clic.start();
        for (int i = 0; i < 200; i++) {
            for (Window fenetre : Window.getWindows()) {
                if (fenetre instanceof JDialog && fenetre.isShowing()) {
                    JOptionPane pane = (JOptionPane) ((JDialog) fenetre).getContentPane().getComponent(0);
                    fenetre.dispose();
                    clic.join(5000);
                    return String.valueOf(pane.getMessage());
                }
            }
            Thread.sleep(50);
        }
        // fail throws, so the return only satisfies the compiler.
        fail("aucun dialogue");
        return null;
    }

    /**
     * Polls for up to about 10 s, because the file appears asynchronously after the applet has
     * started.
     */
    static void attendre(File fichier) throws Exception {
        for (int i = 0; i < 200 && !fichier.exists(); i++) {
            Thread.sleep(50);
        }
        assertTrue(fichier + " absent", fichier.exists());
    }

    @Test
    public void editerEtSauvegarderParWebdav() throws Exception {
        File doc = serveur("docs/lettre.txt", "version serveur");
        int marque = sortie.size();
        // BGCOLOR=255 overrides the default 0, and new Color(255) is RGB 0x0000FF.
        PosDAVApplet applet = applet("PATHNAME=/docs/lettre.txt", "BGCOLOR=255", "PARAM_LIB_SAUVER=Enregistrer");
        File local = new File(temp, "lettre.txt");
        assertEquals("version serveur", lire(local));
        assertEquals("Enregistrer", applet._sauver.getText());
        assertEquals("Annuler", applet._annuler.getText());
        assertEquals(new Color(255), applet.getContentPane().getBackground());
        assertTrue(depuis(marque).contains("JavaScript : changeLibelle()"));
        attendre(new File(temp, "lettre.txt.ouvert"));

        // After a successful save, the server file holds the edit and the local copy is deleted.
        sauvegarder(applet, "version éditée");
        assertEquals("version éditée", lire(doc));
        assertFalse(local.exists());
        assertTrue(depuis(marque).contains("showDocument : http://localhost:" + port + "/sauve.html (_self)"));
    }

    @Test
    public void sauvegardeRefuseeAfficheLeStatutDuServeur() throws Exception {
        serveur("docs/refus.txt", "v1");
        PosDAVApplet applet = applet("PATHNAME=/docs/refus.txt");
        // Verrou WebDAV posé par un autre client : le PUT est refusé
        assertTrue(new WebdavResource(new HttpURL("http://localhost:" + port + "/docs/refus.txt")).lockMethod());
        String message = dialogue(applet._sauver);
        assertTrue(message, message.contains("n'a pas pu être copié sur le serveur"));
        assertTrue(message, message.contains("423"));
        // A refused upload leaves the local copy in place.
        assertTrue(new File(applet._tempFilePathName).exists());

        applet = applet("PATHNAME=/docs/refus.txt", "USE_SUN_HTTP_METHOD=OUI");
        message = dialogue(applet._sauver);
        assertTrue(message, message.contains("423"));
        assertTrue(new File(applet._tempFilePathName).exists());
    }

    @Test
    public void typesDeFermetureApresSauvegarde() throws Exception {
        serveur("docs/type2.txt", "v1");
        int marque = sortie.size();
        sauvegarder(applet("PATHNAME=/docs/type2.txt", "PATHSAUVER=/s2", "TYPE_FERMETURE=2"), "v2");
        String trace = depuis(marque);
        // With TYPE_FERMETURE=2 the initialise() call must appear before the navigation to
        // PATHSAUVER; with 3 it appears and no navigation happens at all.
        int initialise = trace.indexOf("JavaScript : initialise()");
        assertTrue(initialise >= 0 && initialise < trace.indexOf("showDocument : http://localhost:" + port + "/s2"));

        serveur("docs/type3.txt", "v1");
        marque = sortie.size();
        sauvegarder(applet("PATHNAME=/docs/type3.txt", "TYPE_FERMETURE=3"), "v2");
        trace = depuis(marque);
        assertTrue(trace.contains("JavaScript : initialise()"));
        assertFalse(trace.contains("showDocument"));
    }

    @Test
    public void editerEtSauvegarderParHttp() throws Exception {
        File doc = serveur("docs/http.txt", "v1");
        int marque = sortie.size();
        PosDAVApplet applet = applet("PATHNAME=/docs/http.txt", "USE_SUN_HTTP_METHOD=OUI");
        assertEquals("v1", lire(new File(applet._tempFilePathName)));
        sauvegarder(applet, "v2");
        assertEquals("v2", lire(doc));
        // USE_SUN_HTTP_METHOD=OUI switches the upload to URLConnection, whose trace line is
        // checked here.
        assertTrue(depuis(marque).contains("putUrlWithUrlConnection"));
        assertTrue(depuis(marque).contains("showDocument : http://localhost:" + port + "/sauve.html"));
    }

    @Test
    public void sauvegarderParFormulaire() throws Exception {
        serveur("docs/formulaire.txt", "v1");
        int marque = sortie.size();
        // The form goes to the server's CHEMIN_DEPOT, which stores the file under the base name of
        // POS_NOMFICHIER in the root. That is why the result is dossier/formulaire.txt and not
        // docs/.
        PosDAVApplet applet = applet("PATHNAME=/docs/formulaire.txt", "USE_FORM_HTTP_METHOD=OUI",
            "PATHSAUVER_FICHIER_POST=" + ServeurDocuments.CHEMIN_DEPOT, "POS_NUM_DOC=12", "POS_NUM_PAGE=3",
            "POS_NUM_SSPAGE=4", "PHPSESSID=s1");
        sauvegarder(applet, "v2");
        assertEquals("v2", lire(new File(dossier, "formulaire.txt")));
        assertFalse(new File(applet._tempFilePathName).exists());
        // A form save ends with the closeApplet() JavaScript call instead of a navigation.
        assertTrue(depuis(marque).contains("JavaScript : closeApplet()"));
        assertFalse(depuis(marque).contains("showDocument"));
    }

    @Test
    public void formulaireEnErreur() throws Exception {
        serveur("docs/sansdoc.txt", "v1");
        // An empty POS_NUM_DOC makes the server answer with its ErreurPoseidon tag, whose text
        // ends with "fichier absent."; the dialog must show it and nothing is stored.
        PosDAVApplet applet = applet("PATHNAME=/docs/sansdoc.txt",
            "USE_FORM_HTTP_METHOD=OUI", "PATHSAUVER_FICHIER_POST=" + ServeurDocuments.CHEMIN_DEPOT, "POS_NUM_DOC=");
        String message = dialogue(applet._sauver);
        assertTrue(message, message.contains("fichier absent."));
        assertFalse(new File(dossier, "sansdoc.txt").exists());

        // Without PATHSAUVER_FICHIER_POST the form mode reports the missing setting in a dialog.
        applet = applet("PATHNAME=/docs/sansdoc.txt", "USE_FORM_HTTP_METHOD=OUI", "POS_NUM_DOC=12");
        message = dialogue(applet._sauver);
        assertTrue(message, message.contains("PATHSAUVER_FICHIER_POST doit être configurée"));
    }

    @Test
    public void annuler() throws Exception {
        File doc = serveur("docs/annule.txt", "v1");
        int marque = sortie.size();
        PosDAVApplet applet = applet("PATHNAME=/docs/annule.txt");
        // The local edit is discarded: the copy is deleted, the server keeps v1, and the page goes
        // to PATHANNULER.
        Files.write(new File(applet._tempFilePathName).toPath(), "v2".getBytes());
        applet._annuler.doClick();
        assertFalse(new File(applet._tempFilePathName).exists());
        assertEquals("v1", lire(doc));
        assertTrue(depuis(marque).contains("showDocument : http://localhost:" + port + "/annule.html (_self)"));
    }

    @Test
    public void consulter() throws Exception {
        serveur("docs/consulte.txt", "v1");
        int marque = sortie.size();
        PosDAVApplet applet = applet("PATHNAME=/docs/consulte.txt", "MODE=CONSULTATION",
            "PARAM_LIB_FERMER=Quitter", "TYPE_FERMETURE=3");
        // In CONSULTATION mode the save button is never added to the layout, and the remaining
        // button takes PARAM_LIB_FERMER as its label.
        assertNull(applet._sauver.getParent());
        assertEquals("Quitter", applet._annuler.getText());
        applet._annuler.doClick();
        assertFalse(new File(applet._tempFilePathName).exists());
        assertTrue(depuis(marque).contains("JavaScript : initialise()"));
        assertFalse(depuis(marque).contains("showDocument"));
    }

    @Test
    public void macro() throws Exception {
        serveur("docs/courrier.txt", "doc");
        serveur("macros/remplir.dot", "macro");
        serveur("modeles/modele.dot", "modele");
        int marque = sortie.size();
        // Macro mode downloads the document, the macro and the template into temp. Starting "cmd"
        // is expected to fail on the test machine, and the test relies on that failure being
        // printed.
        PosDAVApplet applet = applet("MODE_MACRO=O", "PATHNAME=/docs/courrier.txt",
            "PATHNAME_MACRO=/macros/remplir.dot", "PATHNAME_MODELE=/modeles/modele.dot", "NOM_MACRO=Remplir");
        assertEquals("doc", lire(new File(temp, "courrier.txt")));
        assertEquals("macro", lire(new File(temp, "remplir.dot")));
        assertEquals("modele", lire(new File(temp, "modele.dot")));
        assertTrue(depuis(marque).contains("Cannot run program \"cmd\""));
        assertNull(applet._sauver.getParent());
        assertEquals("Fermer", applet._annuler.getText());
        applet._annuler.doClick();
        assertFalse(new File(temp, "courrier.txt").exists());
        assertTrue(depuis(marque).contains("showDocument : http://localhost:" + port + "/annule.html (_self)"));
    }

    @Test
    public void allerRetourEnLigneDeCommande() throws Exception {
        File doc = serveur("posdav/testget.txt", "test");
        // The content stays "test", so only a newer modification time shows the file was written
        // back.
        doc.setLastModified(0);
        PosDAVApplet.execute("http://localhost:" + port + "/posdav/testget.txt");
        assertTrue("non renvoyé", doc.lastModified() > 0);
        assertEquals("test", lire(doc));
        assertFalse(new File(PosDAVApplet.TEMP_DEFAULT_DIR + "testget.txt").exists());
    }

    /**
     * PosEtatApplet downloads every URL_FICHIER_i for i below NB_FICHIERS into temp and then calls
     * closeWindow().
     */
    @Test
    public void ouvrirEtats() throws Exception {
        serveur("etats/etat1.txt", "un");
        serveur("etats/etat2.txt", "deux");
        String base = "http://localhost:" + port;
        int marque = sortie.size();
        AppletViewer.lancer("PosEtatApplet", new URL(base + "/"), "NB_FICHIERS=2",
            "URL_FICHIER_0=" + base + "/etats/etat1.txt", "URL_FICHIER_1=" + base + "/etats/etat2.txt");
        assertEquals("un", lire(new File(temp, "etat1.txt")));
        assertEquals("deux", lire(new File(temp, "etat2.txt")));
        attendre(new File(temp, "etat1.txt.ouvert"));
        attendre(new File(temp, "etat2.txt.ouvert"));
        assertTrue(depuis(marque).contains("JavaScript : closeWindow()"));
    }

    @Test
    public void etatsSansParametres() throws Exception {
        serveur("etats/etat3.txt", "trois");
        String base = "http://localhost:" + port;
        int marque = sortie.size();
        AppletViewer.lancer("PosEtatApplet", new URL(base + "/"));
        // The mark is not moved, so the assertions after the second launch also cover the first
        // one's output.
        assertTrue(depuis(marque).contains("Le paramètre NB_FICHIERS est absent ou égal à 0"));

        AppletViewer.lancer("PosEtatApplet", new URL(base + "/"), "NB_FICHIERS=2",
            "URL_FICHIER_0=" + base + "/etats/etat3.txt");
        assertTrue(depuis(marque).contains("Le paramètre URL_FICHIER_1"));
        // A missing URL_FICHIER_1 stops everything, so even the first file is not downloaded.
        assertFalse(new File(temp, "etat3.txt").exists());
        assertFalse(depuis(marque).contains("closeWindow"));
    }

    @Test
    public void cookiesDeLaPage() throws Exception {
        // The cookie string is read from the document.cookie property. The entry without '='
        // ("seul") must be dropped and JSESSIONID kept.
        System.setProperty("document.cookie", "JSESSIONID=abc123; seul");
        // A one-shot socket server on a free port records the request up to the blank line after
        // the headers and answers 404. The terminator is checked before each read so the loop
        // never blocks once the headers are in, and join makes the recorded text visible to this
        // thread.
        try (ServerSocket ecoute = new ServerSocket(0)) {
            StringBuilder requete = new StringBuilder();
            Thread serveur = new Thread(() -> {
                try (Socket s = ecoute.accept()) {
                    InputStream in = s.getInputStream();
                    int c;
                    while (requete.indexOf("\r\n\r\n") < 0 && (c = in.read()) >= 0) {
                        requete.append((char) c);
                    }
                    s.getOutputStream().write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\n\r\n".getBytes());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
            serveur.start();
            PosDavCommon.getUrl(null, "http://localhost:" + ecoute.getLocalPort() + "/docs/c.txt", "", "",
                new File(temp, "c.txt").getPath());
            serveur.join(5000);
            // The first request of a download is a WebDAV PROPFIND, and it must carry the session
            // cookie.
            assertTrue(requete.toString(), requete.toString().startsWith("PROPFIND "));
            assertTrue(requete.toString(), requete.toString().contains("JSESSIONID=abc123"));
            assertFalse(requete.toString(), requete.toString().contains("seul"));

            HttpState etat = new HttpState();
            PosDavCommon.addCookiesToHttpState(null, etat);
            // Of the two entries, only the name=value pair becomes a cookie.
            assertEquals(1, etat.getCookies().length);
        } finally {
            System.clearProperty("document.cookie");
        }
    }

    @Test
    public void proxyDuPlugin() throws Exception {
        serveur("docs/proxy.txt", "par le proxy");
        // The .invalid domain never resolves, so the file can only arrive through the proxy, which
        // is the document server answering the absolute-URL request. useProxy is static, so it is
        // reset in finally for the following tests.
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", String.valueOf(port));
        try {
            File local = new File(temp, "proxy.txt");
            PosDavCommon.getUrl(null, "http://documents.invalid/docs/proxy.txt", "", "", local.getPath());
            assertEquals("localhost", PosDavCommon.httpProxyHost);
            assertEquals(port, PosDavCommon.httpProxyPort);
            assertEquals("par le proxy", lire(local));
        } finally {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
            PosDavCommon.useProxy = false;
        }
    }

    @Test
    public void httpsAvecCertificatAutoSigne() throws Exception {
        File doc = serveur("docs/https.txt", "v1");
        File local = new File(temp, "https.txt");
        // Certificat hors du magasin de confiance : refusé
        PosDavCommon.getUrl(null, "https://localhost:" + portHttps + "/docs/https.txt", "", "", local.getPath());
        assertFalse(local.exists());
        System.setProperty("javax.net.ssl.trustStore", cle.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "secret");
        try {
            // Certificat de confiance, mais pas celui de l'hôte demandé : refusé
            PosDavCommon.getUrl(null, "https://127.0.0.1:" + portHttps + "/docs/https.txt", "", "", local.getPath());
            assertFalse(local.exists());

            int marque = sortie.size();
            // Launched directly rather than through applet(), because the code base must be the
            // HTTPS address; the default parameters are therefore spelled out.
            PosDAVApplet applet = (PosDAVApplet) AppletViewer.lancer("PosDAVApplet",
                new URL("https://localhost:" + portHttps + "/"), "PATHNAME=/docs/https.txt",
                "BGCOLOR=0", "PATHSAUVER=/sauve.html", "PATHANNULER=/a");
            assertEquals("v1", lire(local));
            sauvegarder(applet, "v2");
            assertEquals("v2", lire(doc));
            assertTrue(depuis(marque).contains("showDocument : https://localhost:" + portHttps + "/sauve.html"));
        } finally {
            System.clearProperty("javax.net.ssl.trustStore");
            System.clearProperty("javax.net.ssl.trustStorePassword");
        }
    }
}
