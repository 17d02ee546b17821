/*
 * Opens a downloaded temporary file in a desktop program on its own thread, so the caller does not
 * wait while the program starts. On Windows it builds a cmd "start" command. With a page number
 * set, it opens Acrobat Reader at that page. For a name ending in DOT or dot, it opens Word.
 * Otherwise it opens the program associated with the file. On other systems it asks
 * java.awt.Desktop to open the file. Errors are only printed.
 */
import java.awt.Desktop;
import java.io.File;
import java.io.IOException;

/**
 * Thread lançant le programme d'ouverture du fichier (AcroRead, Word ou programme associé)
 */
class LaunchCmdThread extends Thread {
	String _tempFilePathName;
	/**
	 * Page to show in the PDF; 0 sends the file to the Word or associated-program branches instead
	 * of Acrobat Reader.
	 */
	int _iNumPageInPdf;
	public LaunchCmdThread(String tempFilePathName, int iNumPageInPdf) {
		_tempFilePathName = tempFilePathName;
    _iNumPageInPdf = iNumPageInPdf;
	}
	public void run() {
    System.out.println(System.getProperty("os.name"));
    if (System.getProperty("os.name").toUpperCase().startsWith("WINDOWS")) {
      try {
        String[] cmd;
        // Chemin entre guillemets et sans guillemet : cmd ne lit pas ses caractères spéciaux
        String fichier = "\"" + _tempFilePathName.replace("\"", "") + "\"";
        if (_iNumPageInPdf!=0) {
          // start takes its first quoted argument as the window title, so the title placeholder
          // keeps the quoted file path from being read as the title; /A passes "page=N" to Acrobat
          // Reader.
          cmd = new String[] {"cmd", "/c", "start", "\"Lancement programme\"", "acrord32", "/A", "\"page=" + _iNumPageInPdf + "\"", fichier};
        }
        else if (_tempFilePathName.endsWith("DOT") || _tempFilePathName.endsWith("dot")) {
          cmd = new String[] {"cmd", "/c", "start", "\"Lancement programme\"", "Winword.exe", fichier};
        }
        else {
          cmd = new String[] {"cmd", "/c", "start", "\"Lancement programme\"", fichier};
        }
        PosDavCommon.trace(new StringBuffer("Commande : ").append(String.join(" ", cmd)).toString());
        Runtime.getRuntime().exec(cmd);
      }
      catch(IOException ioe) {
        System.out.println(ioe.getMessage());
      }
    } else {
      // Hors Windows : ouverture par le programme associé du bureau
      try {
        if (Desktop.isDesktopSupported()) {
          System.out.println("Desktop Supported");
          // Desktop.open uses the program the desktop associates with the file's type; a missing
          // association or file surfaces as the caught exception.
          Desktop.getDesktop().open(new File(_tempFilePathName));
        }
        else {
          System.out.println("Desktop not supported");
        }
      } catch (Exception e) {
        System.out.println(e.getMessage());
      }
    }
		stop();
	}
}
