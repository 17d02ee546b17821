import java.awt.Desktop;
import java.io.File;
import java.io.IOException;

import javax.swing.JApplet;

/**
 * Télécharge des fichiers distants et les ouvre localement.
 * 
 * Supports the retrieving of multiple remote files.
 * 
 * Paramètres : NB_FICHIERS, puis URL_FICHIER_0 .. URL_FICHIER_n, DEBUG.
 */
public class PosEtatApplet extends JApplet {

    /**
     * Version du programme
     */
    public static final String VERSION = "1.001";

    /**
     *Répertoire par défaut
     */
    public static final String TEMP_DEFAULT_DIR = "c:\\temp\\";

    public static String WIN98 = "Windows 98";

    /**
     * Used for debugging
     */

    public static boolean MODE_DEBUG = false;

    // On déclare des variables de objet
    int iNbFichiers = 0;

    String[] _tabListeFichiers;

    boolean bErreur = false;

    String _tmpDir;

    String _szUrlProgramme;

    String _szNomProgramme;

    String tmp;

    /**
     * Initialization method to retrive info from parameters
     * 
     * @see java.applet.Applet#init()
     */
    public void init() {
        trace("PosEtat, Version : " + VERSION);

        System.out.println("Nom du système : "
                + System.getProperty("os.name"));
        System.out
            .println("Version du système : "
                    + System.getProperty("os.version"));

        // Retrieve the remote files to download
        tmp = getParameter("NB_FICHIERS");
        if (tmp != null) {
            iNbFichiers = Integer.parseInt(tmp);
        }

        trace("Nombre de fichiers à ouvrir : " + iNbFichiers);

        if (iNbFichiers > 0) {
            String szParamPrefixName = "URL_FICHIER_";
            _tabListeFichiers = new String[iNbFichiers];
            
            for (int i = 0; i < iNbFichiers; i++) {
                tmp = getParameter(szParamPrefixName + i);
                if (tmp != null) {
                    _tabListeFichiers[i] = tmp;
                } else {
                    trace("Le paramètre " + szParamPrefixName + i + "est absent");
                    bErreur = true;
                    break;
                }
            }
        } else {
            bErreur = true;
            trace("Le paramètre NB_FICHIERS est absent ou égal à 0");
        }

        if (bErreur == false) {
            // Retrieve the debug parameter (facultatif)
            tmp = getParameter("DEBUG");
            if (tmp != null
                    && (tmp.equals("OUI") || tmp.equals("1"))) {
                MODE_DEBUG = true;
            }

            // Retrieve the temporary directory (java.io.tmpdir, or the
            // default one if not provided)
            _tmpDir = System.getProperty("java.io.tmpdir");
            if (_tmpDir == null) {
                _tmpDir = TEMP_DEFAULT_DIR;
            }
            if (!_tmpDir.endsWith(System.getProperty("file.separator"))) {
                _tmpDir += System.getProperty("file.separator");
            }
            trace("Répertoire temporaire utilisé : " + _tmpDir);

        } else {
            stop();
        }
    }

    /**
     * Start method, download of the files from the remote server, writing
     * them locally and opening them
     * 
     * @see java.applet.Applet#start()
     */
    public void start() {

        // Paramètres invalides : rien à télécharger
        if (bErreur) {
            return;
        }

        String tempFilePathName = null;
        // On garde trace des fichiers crees
        String[] tabFichiersCrees = new String[_tabListeFichiers.length];
        String urlComplete = _tabListeFichiers[0];

        try {
            // Pour chaque fichier à ouvrir
            for (int i = 0; i < _tabListeFichiers.length; i++) {

                urlComplete = _tabListeFichiers[i];

                String tempFileName = urlComplete.substring(urlComplete
                    .lastIndexOf('/') + 1, urlComplete.length());

                tempFilePathName = _tmpDir + new File(tempFileName).getName();

                // On garde trace des fichiers crees
                tabFichiersCrees[i] = tempFilePathName;

                trace("Recuperation du fichier " + urlComplete);
                trace(" vers " + tempFilePathName);

                // On récupère le fichier.
                PosDavCommon.getUrl(this, urlComplete, "", "", tempFilePathName);
               
                trace(" normalement la copy est bonne " + tempFilePathName);

                // 2. Ouverture du fichier localement
                // ------------------------------------------------------------

                // Windows 98
                if (System.getProperty("os.name").equals(WIN98)) {
                    Runtime.getRuntime().exec(new String[] {"start", tempFilePathName});
                } else {
                // Autres versions de Windows
                    File fichierLocal = new File(tempFilePathName);
                    if (fichierLocal.exists()) {
                        Desktop.getDesktop().open(fichierLocal);
                    } else {
                        trace("Fichier absent : " + tempFilePathName);
                    }
                }
            }

            // 3. Appel de la fonction javascript closeWindow
            PosDavCommon.callFonctionJs(this,"closeWindow");

            } catch (java.io.IOException ioe) {
                bErreur = true;
                trace(ioe.getMessage());
            }
    }

    /**
     * Stop method
     * 
     * @see java.applet.Applet#stop()
     */
    public void stop() {
    }

    /**
     * Destroy method
     * 
     * @see java.applet.Applet#destroy()
     */
    public void destroy() {}

    public void trace(String msg) {
        System.out.println(msg);
    }

}
