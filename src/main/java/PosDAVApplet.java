/*
 * Downloads a document from the applet's server into the local temp directory, opens it in a
 * desktop program, and shows buttons to send it back or drop it. init reads page parameters into
 * fields and builds server URLs from the code base's protocol, host and port. start downloads the
 * file, lays out the buttons and starts LaunchCmdThread; in macro mode it also fetches a macro
 * file and template and starts Word with the macro. actionPerformed sends clicks to save or
 * unsave. After deleting the temp file, both methods act according to the closing type.
 */
import java.applet.AppletContext;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

import netscape.javascript.JSObject;

public class PosDAVApplet extends JApplet implements ActionListener {

	public static final String VERSION =  "2.012";
	public static final String TEMP_DEFAULT_DIR = "c:\\temp\\";
	public static String WIN98 = "Windows 98";

	public static final String LIB_SAUVER = "Sauvegarder";
	public static final String LIB_ANNULER = "Annuler";
	public static final String LIB_FERMER = "Fermer";

	/**
	 * Closing types used by save and unsave after the temp file is deleted. "1" loads the save or
	 * cancel URL into the current frame. "2" calls the page's initialise function, then does the
	 * same. "3" only calls initialise.
	 */
	public static final String FERMETURE_NORMALE = "1";
	public static final String FERMETURE_APPEL_JS = "2";
	public static final String FERMETURE_APPEL_JS_SANS_CHGMT = "3";

	public static final String DEFAULT_UPLOAD_RETURN = "<RetourPoseidon>(.*)</RetourPoseidon>";
	public static final String DEFAULT_UPLOAD_ERROR = "<ErreurPoseidon>(.*)</ErreurPoseidon>";
	public static final String LANCEMENT_EN_COURS = "Lancement du programme en cours";
	public static final String MSG_SAUV_FERMER_FICHIER = "Veuillez sauvegarder et fermer le fichier avant de l'enregistrer dans la base.";
	public static final String MSG_ANN_FERMER_FICHIER = "Veuillez fermer le fichier avant d'annuler.";
	public static final String TITLE_ERREUR_SAUVEGARDE = "Erreur d'enregistrement du fichier";

	/**
	 * Full document URL, server root plus PATHNAME; start takes the temp file name and _urlPath
	 * from the part after and before its last '/'.
	 */
	String _urlName;
	String _szNumDoc;
	String _szNumPage;
	String _szNumSsPage;
	String _szPhpSessId;

	String _urlNameMacro;
	String _urlNameModele;
	String _szNomMacro;

	String _szSaveUrl;
	String _szUnSaveUrl;
	String _szUrlServeurEtPort;

	String _szSaveLibelle;
	String _szUnSaveLibelle;
	String _szFermerLibelle;

	
	/**
	 * True shows only the close button; macro mode always sets it.
	 */
	boolean _modeConsultation;
	int _iBgColor;
	GridBagLayout _gbl;
	GridBagConstraints _gbc;
	JButton _sauver;
	JButton _annuler;
	JLabel _attenteLabel;
	String _tempFilePathName;
	String _urlPath;
	String _tmpDir;
	String tmp;
	/**
	 * Holds TYPE_FERMETURE as given; any value other than "2" or "3" behaves like
	 * FERMETURE_NORMALE in save and unsave.
	 */
	String _typeFermeture;
	/**
	 * Choose the upload route in save, with the Sun flag taking precedence; either flag also makes
	 * start download through getUrlWithUrlConnection.
	 */
	boolean _useSunHttpMethod = false;
	boolean _useFormHttpMethod = false;
	boolean bModeMacro = false;
  /**
   * Page passed to LaunchCmdThread; stays 0 when POS_NUM_PAGE_DANS_PDF is missing or not an
   * integer.
   */
  int _iNumPageInPdf = 0;


	public void init() { 
    // Autorise l'utilisation de gestion de documents office en delegue avec un passage de parametres
    System.setProperty("jdk.lang.Process.allowAmbiguousCommands", "true");
    
		tmp = this.getParameter("MODE_MACRO");
    // _szUrlServeurEtPort est l'url jusqu'a la racine de son domaine.(Pas plus!) protocole://hote[:port]
		_szUrlServeurEtPort = getCodeBase().getProtocol() + "://" +  getCodeBase().getHost()+ (getCodeBase().getPort() != -1 && getCodeBase().getPort()!=80?":"+getCodeBase().getPort():"");					
		
		// Macro mode needs exactly "O". It forces consultation mode and normal closing. It skips
		// the block below, so the save URL, save and cancel labels, and document numbers stay
		// null.
		if (tmp != null && tmp.equals("O")) {
			bModeMacro = true;
			_modeConsultation = true;
			_urlNameMacro = _szUrlServeurEtPort + getParameter("PATHNAME_MACRO");
			_urlNameModele = _szUrlServeurEtPort + getParameter("PATHNAME_MODELE");
			_szNomMacro = getParameter("NOM_MACRO");
			_szUnSaveUrl = _szUrlServeurEtPort + getParameter("PATHANNULER");
			_typeFermeture = FERMETURE_NORMALE;
		}
		_urlName = _szUrlServeurEtPort + getParameter("PATHNAME");

		tmp = getParameter("PARAM_LIB_FERMER");
		if (tmp == null)
			_szFermerLibelle = LIB_FERMER;
		else
			_szFermerLibelle = tmp;			 

		// BGCOLOR is required: parseInt throws if it is missing or not a decimal integer; start
		// reads it as packed RGB, so 16777215 gives white.
		_iBgColor = Integer.parseInt(getParameter("BGCOLOR"));

		if (!bModeMacro) {
			_szNumDoc = getParameter("POS_NUM_DOC");
			_szNumPage = getParameter("POS_NUM_PAGE");
			_szNumSsPage = getParameter("POS_NUM_SSPAGE");
			_szPhpSessId = getParameter("PHPSESSID");

			_szSaveUrl = _szUrlServeurEtPort + getParameter("PATHSAUVER");
			_szUnSaveUrl = _szUrlServeurEtPort + getParameter("PATHANNULER");

			tmp = this.getParameter("PARAM_LIB_SAUVER");
			if (tmp == null)
				_szSaveLibelle = LIB_SAUVER;
			else
				_szSaveLibelle = tmp;			 

			tmp = this.getParameter("PARAM_LIB_ANNULER");
			if (tmp == null)
				_szUnSaveLibelle = LIB_ANNULER;
			else
				_szUnSaveLibelle = tmp;

			// Only the exact value CONSULTATION selects consultation mode; anything else,
			// including null, allows saving.
			tmp = this.getParameter("MODE");
			if (tmp != null && tmp.equals("CONSULTATION"))
				_modeConsultation = true;
			else
				_modeConsultation = false;
			
			tmp = this.getParameter("TYPE_FERMETURE");
			if (tmp != null)
				_typeFermeture = tmp;
			else
				_typeFermeture = FERMETURE_NORMALE;

      tmp = this.getParameter("POS_NUM_PAGE_DANS_PDF");
      if (tmp != null) {
        try {
          _iNumPageInPdf = Integer.parseInt(tmp);
        } catch (NumberFormatException nfe) {}
      }
		}
		
		tmp = this.getParameter("USE_SUN_HTTP_METHOD");
		// The flags accept OUI, O or 1, compared case-sensitively.
		if (tmp != null && (tmp.equals("OUI") || tmp.equals("O") || tmp.equals("1") )) _useSunHttpMethod = true;

		tmp = this.getParameter("USE_FORM_HTTP_METHOD");
		if (tmp != null && (tmp.equals("OUI") || tmp.equals("O") || tmp.equals("1") )) _useFormHttpMethod = true;

		String szIsDebug = this.getParameter("DEBUG");
		// DEBUG accepts OUI or 1 but not O, and sets a static flag shared through PosDavCommon.
		if (szIsDebug != null && (szIsDebug.equals("OUI") || szIsDebug.equals("1") )) PosDavCommon.MODE_DEBUG = true;

		_tmpDir = System.getProperty("java.io.tmpdir");
    if(_tmpDir == null) {
			_tmpDir = TEMP_DEFAULT_DIR;
		}

		// A trailing separator is added so file names can be appended directly, e.g. /tmp becomes
		// /tmp/ on Linux.
		if (!_tmpDir.endsWith(java.lang.System.getProperty("file.separator"))) {
			_tmpDir += java.lang.System.getProperty("file.separator");
		}
		
		java.lang.System.out.println( "Posdav, Version : " +  VERSION);
		java.lang.System.out.println("Répertoire temporaire utilisé : " + _tmpDir);
		java.lang.System.out.println("Nom du système : " + java.lang.System.getProperty("os.name"));
		java.lang.System.out.println("Version du système : " + java.lang.System.getProperty("os.version"));
		java.lang.System.out.println("Url getCodeBase : " + getCodeBase());
		java.lang.System.out.println("Url sauver : " + _szSaveUrl);
		java.lang.System.out.println("Url annuler : " + _szUnSaveUrl);  
		java.lang.System.out.println("Url _urlName : " + _urlName);
    

		if (_urlName == null) {
			stop();
		}


		JSObject win = JSObject.getWindow(this);
		JSObject doc = (JSObject) win.getMember("document");
		JSObject loc = (JSObject) doc.getMember("location");
		
	}
	

	public void start() {

		_urlPath = _urlName.substring(0, _urlName.lastIndexOf('/') + 1);
		String tempFileName = _urlName.substring(_urlName.lastIndexOf('/') + 1, _urlName.length());
		_tempFilePathName = _tmpDir + new File(tempFileName).getName();

		if (!bModeMacro) {
			if (_useSunHttpMethod || _useFormHttpMethod)
				PosDavCommon.getUrlWithUrlConnection(this, _urlName,"", "", _tempFilePathName);
			else
				PosDavCommon.getUrl(this, _urlName,"", "", _tempFilePathName);
		}
		else {
			// Macro mode always uses the URLConnection helper and puts the document, macro file
			// and template side by side in _tmpDir.
			PosDavCommon.getUrlWithUrlConnection(this, _urlName,"", "", _tempFilePathName);
			String tempFilePathNameMacro = _urlNameMacro.substring(_urlNameMacro.lastIndexOf('/') + 1, _urlNameMacro.length());
			tempFilePathNameMacro = _tmpDir + new File(tempFilePathNameMacro).getName();

			String tempFilePathNameModele =	_urlNameModele.substring( _urlNameModele.lastIndexOf('/') + 1, _urlNameModele.length());
			tempFilePathNameModele = _tmpDir + new File(tempFilePathNameModele).getName();

			PosDavCommon.getUrlWithUrlConnection(this, _urlNameMacro,"", "", tempFilePathNameMacro);
			PosDavCommon.getUrlWithUrlConnection(this, _urlNameModele,"", "", tempFilePathNameModele);

			// Word opens the macro file and runs the named macro through /M. The quoted title
			// comes first because start treats its first quoted argument as the window title.
			try {
				// Valeurs de la page entre guillemets et sans guillemet : cmd ne lit pas leurs caractères spéciaux
				Runtime.getRuntime().exec(new String[] {"cmd", "/c", "start", "\"Lancement programme\"", "Winword.exe", "\"" + tempFilePathNameMacro.replace("\"", "") + "\"", "\"/M" + String.valueOf(_szNomMacro).replace("\"", "") + "\""});
			}
			catch(IOException ioe) {
				java.lang.System.out.println(ioe.getMessage());
			}
			
		}

		_attenteLabel = new JLabel(LANCEMENT_EN_COURS);
		_sauver = new JButton(_szSaveLibelle);
		// In consultation mode the cancel button carries the close label and is the only button
		// added; its click still goes to unsave.
		if (_modeConsultation) 
			_annuler = new JButton(_szFermerLibelle);
		else
			_annuler = new JButton(_szUnSaveLibelle);
		_gbl = new GridBagLayout();
		_gbc = new GridBagConstraints();
		getContentPane().setLayout(_gbl);
		getContentPane().setBackground(new Color(_iBgColor));

		if (_modeConsultation) { 
			_gbc.weightx = 0;
			_gbc.weighty = 0;
			_gbc.insets = new Insets(2, 2, 2, 2);
			_gbc.fill = GridBagConstraints.BOTH;

			_gbl.setConstraints(_annuler, _gbc);
			getContentPane().add(_annuler);

				getContentPane().repaint();
				_annuler.addActionListener(this);
		}
		else {
			_gbc.weightx = 0;
			_gbc.weighty = 0;
			_gbc.insets = new Insets(2, 2, 2, 2);
			_gbc.fill = GridBagConstraints.BOTH;

			_gbl.setConstraints(_sauver, _gbc);
			getContentPane().add(_sauver);

			_gbl.setConstraints(_annuler, _gbc);
			getContentPane().add(_annuler);

				getContentPane().repaint();
				// Les clics sur les boutons sont traités par actionPerformed
				_sauver.addActionListener(this);
				_annuler.addActionListener(this);
	  	}
		// In macro mode the Word launch above takes the place of this step, so neither
		// changeLibelle nor LaunchCmdThread runs.
		if (!bModeMacro) {
			PosDavCommon.callFonctionJs(this, "changeLibelle");
      // The desktop program is started on its own thread, so start returns and the buttons appear
      // without waiting for the launch.
      LaunchCmdThread t1 = new LaunchCmdThread(_tempFilePathName, _iNumPageInPdf);
      t1.start();
		}
	}

	public void actionPerformed(ActionEvent ae) {
		if (ae.getSource() == _sauver) {
			// The save button is disabled while save runs and re-enabled afterwards, whether or
			// not the upload succeeded.
			_sauver.setEnabled(false);
			getContentPane().repaint();
			save();
			_sauver.setEnabled(true);
		}
		else if (ae.getSource() == _annuler) {
			unsave();
		}
	}

	
	public void stop() {	
	}

	// Sauvegarde du fichier
	public void save() {
		StringBuffer err = new StringBuffer();
		boolean bRetour;

		// Upload route: the Sun and default routes send the file to _urlName under _urlPath. The
		// form route posts it with the document, page, sub-page numbers and session id. Each
		// helper returns false on failure and may append details to err.
		if (_useSunHttpMethod)
			bRetour = PosDavCommon.putUrlWithUrlConnection(this, _tempFilePathName, "", "", _urlPath, _urlName, err);
		else if (_useFormHttpMethod) {
			String tempFileName = _urlName.substring(_urlName.lastIndexOf('/') + 1, _urlName.length());
			String urlSavePath =  _szUrlServeurEtPort+getParameter("PATHSAUVER_FICHIER_POST");
				
			// Without PATHSAUVER_FICHIER_POST the form route fails with an explanatory message and
			// sends no request.
			if(getParameter("PATHSAUVER_FICHIER_POST")!=null){
				bRetour = PosDavCommon.putFileWithHttpForm(this, _tempFilePathName, _szNumDoc, _szNumPage, _szNumSsPage, tempFileName, _szPhpSessId, urlSavePath , err);
			}else{
				bRetour = false;
				err.append("Dans le cas d'une transmission par formulaire, l'url PATHSAUVER_FICHIER_POST doit être configurée.");
			}
      }
		else
			bRetour = PosDavCommon.put(this, _tempFilePathName, "", "", _urlPath, _urlName, err);
		
    // On failure the temp file is kept and a dialog names it, followed by any detail collected in
    // err.
    if (bRetour == false) {
      String msg = new StringBuffer("Le fichier ").append(_tempFilePathName).
              append(" n'a pas pu être copié sur le serveur.\n").toString();
      msg += "Veuillez le sauvegarder et signaler cette anomalie au gestionnaire du site.";
      if (err.length()!=0) {
        msg += "\n"+err.toString();
      }

      JOptionPane.showMessageDialog(this,msg, TITLE_ERREUR_SAUVEGARDE, JOptionPane.ERROR_MESSAGE);
      System.err.println(err.toString());
		}
		else {
			try {
				File f = new File(_tempFilePathName);
				// The temp file is deleted only after a successful upload. If delete returns false
				// or throws, the page's AffMessageSave function is called and no closing step
				// runs.
				boolean isDeleted = f.delete();
				if (isDeleted) {
					// Type "3" stops after initialise; type "2" calls initialise and then
					// continues with the normal closing below.
					if (_typeFermeture.equals(FERMETURE_APPEL_JS_SANS_CHGMT)) {
						PosDavCommon.callFonctionJs(this, "initialise");
					}
					else {
						if (_typeFermeture.equals(FERMETURE_APPEL_JS)) {
							PosDavCommon.callFonctionJs(this, "initialise");
						}
						// Form uploads end with the page's closeApplet function; the other routes
						// load the save URL into the current frame, and a malformed URL leaves the
						// page unchanged.
						if (_useFormHttpMethod == false) {

							URL sauveUrl = null;
							AppletContext appletContext = getAppletContext();
							try {
								sauveUrl = new URL(_szSaveUrl);
							} catch (MalformedURLException e) {}
							if (sauveUrl != null)
								appletContext.showDocument(sauveUrl,"_self");
            
						}
						else
							PosDavCommon.callFonctionJs(this, "closeApplet");
					}
				}
				else
					PosDavCommon.callFonctionJs(this, "AffMessageSave");
			}
			catch(Exception se) {
				PosDavCommon.callFonctionJs(this, "AffMessageSave");
				java.lang.System.out.println(se.getMessage());
			}

		}
	}

	// Annulation : suppression du fichier temporaire
  public void unsave() {
		// Cancel deletes the temp file without uploading, then closes like save but always loads
		// the cancel URL. If delete returns false or throws, AffMessageClose is called instead.
		try {
			File f = new File(_tempFilePathName);
			boolean isDeleted = f.delete();
			if (isDeleted) {
        // Same closing types as save: "3" only calls initialise, "2" calls it before navigating.
        if(_typeFermeture.equals(FERMETURE_APPEL_JS_SANS_CHGMT)) {
          PosDavCommon.callFonctionJs(this, "initialise");
        } else {
          if(_typeFermeture.equals(FERMETURE_APPEL_JS)) {
            PosDavCommon.callFonctionJs(this, "initialise");
          }
          URL annuleUrl = null;
          AppletContext appletContext = getAppletContext();
          try {
            annuleUrl = new URL(_szUnSaveUrl);
          } catch (MalformedURLException e) {}
          if (annuleUrl != null)
            appletContext.showDocument(annuleUrl,"_self");
        }
      } else {
        PosDavCommon.callFonctionJs(this, "AffMessageClose");
      }
		}
		catch(Exception se) {
			PosDavCommon.callFonctionJs(this, "AffMessageClose");
			java.lang.System.out.println(se.getMessage());
		}
	}
	
	public void destroy() {	
	}

	/**
	 * Runs execute on a fixed localhost URL outside a browser.
	 */
	public static void main(String[] args) {
		String urlName = "http://localhost/posdav/testget.txt";  		
		execute(urlName);	
	}


	/**
	 * Runs a full round trip without an applet: download into TEMP_DEFAULT_DIR, open with cmd
	 * start /WAIT and wait for that process, upload back to the same URL, then delete. A null
	 * applet is passed to the PosDavCommon helpers, and upload errors collected in err are not
	 * shown.
	 */
	public static void execute(String urlName) {
		String urlPath = urlName.substring(0, urlName.lastIndexOf('/') + 1);
		String tempFileName = urlName.substring(urlName.lastIndexOf('/') + 1, urlName.length());
		String tempFilePathName = TEMP_DEFAULT_DIR + tempFileName;

		StringBuffer err = new StringBuffer();

		PosDavCommon.getUrl(null, urlName, "", "", tempFilePathName);

		try {
			// start /WAIT keeps cmd running until the opened program exits, so waitFor holds the
			// upload back until then.
			Process p = Runtime.getRuntime().exec("cmd /c \"start /WAIT " + tempFilePathName + "\"");
			PosDavCommon.trace("Attente fin de process...");
			p.waitFor();
			PosDavCommon.trace("Fin du process...");
		}
		catch(IOException ioe) {
			java.lang.System.out.println(ioe.getMessage());
		}
    catch(InterruptedException ie) {
			java.lang.System.out.println(ie.getMessage());
		}

		PosDavCommon.put(null, tempFilePathName, "", "", urlPath, urlName, err);

			

		try {
			File f = new File(tempFilePathName);
			f.delete();
		}
		catch(SecurityException se) {
			java.lang.System.out.println(se.getMessage());
		}
	}


    /**
     * Sleeps for secs seconds; an interruption ends the sleep early without notice.
     */
    private static void pause(int secs) {
        try {
            Thread.sleep(secs * 1000);
        } catch (InterruptedException e) {
        }
    }

}
