import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Image;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.JFrame;

/**
 * Remplacement (stub) du navigateur avec le Java Plug-in : crée l'applet,
 * lui donne ses paramètres, sa code base et son contexte, appelle init()
 * puis start() et l'affiche dans une fenêtre. showDocument affiche l'adresse
 * où la page irait.
 *
 * Usage : AppletViewer CLASSE URL_CODEBASE NOM=VALEUR...
 */
public class AppletViewer implements AppletStub, AppletContext {

    private final Map<String, String> parametres = new HashMap<String, String>();

    private final URL codeBase;

    private AppletViewer(URL codeBase, String[] parametres) {
        this.codeBase = codeBase;
        for (String parametre : parametres) {
            int egal = parametre.indexOf('=');
            this.parametres.put(parametre.substring(0, egal), parametre.substring(egal + 1));
        }
    }

    public static void main(String[] args) throws Exception {
        lancer(args[0], new URL(args[1]), Arrays.copyOfRange(args, 2, args.length));
    }

    public static Applet lancer(String classe, URL codeBase, String... parametres)
            throws Exception {
        Applet applet = (Applet) Class.forName(classe).getDeclaredConstructor().newInstance();
        applet.setStub(new AppletViewer(codeBase, parametres));
        JFrame fenetre = new JFrame(classe);
        fenetre.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        fenetre.add(applet);
        applet.init();
        applet.start();
        fenetre.pack();
        fenetre.setVisible(true);
        return applet;
    }

    // AppletStub

    public boolean isActive() {
        return true;
    }

    /**
     * Returns the code base, whereas a browser gives the URL of the page that holds the applet.
     */
    public URL getDocumentBase() {
        return codeBase;
    }

    public URL getCodeBase() {
        return codeBase;
    }

    public String getParameter(String name) {
        return parametres.get(name);
    }

    public AppletContext getAppletContext() {
        return this;
    }

    public void appletResize(int width, int height) {
    }

    // AppletContext

    public void showDocument(URL url, String target) {
        // Only prints the URL and target; a browser would load the page. The tests read this line
        // to check where the applet navigated.
        System.out.println("showDocument : " + url + " (" + target + ")");
    }

    public void showDocument(URL url) {
        showDocument(url, "_self");
    }

    public AudioClip getAudioClip(URL url) {
        return null;
    }

    public Image getImage(URL url) {
        return null;
    }

    public Applet getApplet(String name) {
        return null;
    }

    public Enumeration<Applet> getApplets() {
        return Collections.emptyEnumeration();
    }

    public void showStatus(String status) {
        System.out.println(status);
    }

    public void setStream(String key, InputStream stream) {
    }

    public InputStream getStream(String key) {
        return null;
    }

    public Iterator<String> getStreamKeys() {
        return Collections.emptyIterator();
    }
}
