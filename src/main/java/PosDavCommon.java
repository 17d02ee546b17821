import com.sun.java.browser.net.ProxyInfo;
import com.sun.java.browser.net.ProxyService;

import httppostfile.MultiPartFormOutputStream;

import java.applet.Applet;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import netscape.javascript.JSObject;

import org.apache.commons.httpclient.Cookie;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpState;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.protocol.Protocol;
import org.apache.webdav.lib.WebdavResource;

/**
 * Méthodes communes d'accès WebDAV / HTTP : proxy, cookies, lecture et
 * écriture de fichiers.
 */
public class PosDavCommon {

    /**
     * The default buffer size ({@value}) to use in copy methods.
     */
    private static final int DEFAULT_BUFFER_SIZE = 4 * 1024;

    /**
     * Active les traces.
     */
    public static boolean MODE_DEBUG = true;

    static String httpProxyHost;

    static int httpProxyPort;

    static boolean useProxy = false;

    /**
     * Retreive proxy informations and update the common class behavior
     * 
     * @param webdavURL
     */
    public static void getProxyInfo(URL webdavURL) {

        boolean invokeFailover = false; // short-circuit

        // try 1.4.X first, if fails try failover method...

        try {
            Class.forName("com.sun.java.browser.net.ProxyService");
            ProxyInfo pi[] = ProxyService.getProxyInfo(webdavURL);


            if (pi == null || pi.length == 0) {
                // reported null proxy, just return
                System.out.println("1.4.X reported NULL proxy (no proxy assumed)");
                useProxy = false;
                return;
            }

            System.out.println("1.4.X Proxy info geProxy:" + pi[0].getHost()
                    + " get Port:" + pi[0].getPort() + " isSocks:"
                    + pi[0].isSocks());

            useProxy = true;
            httpProxyHost = pi[0].getHost();
            httpProxyPort = pi[0].getPort();
            System.out.println("proxy " + httpProxyHost + " port "
                    + httpProxyPort);

        } catch (Exception ee) {
            // class not found
            System.out.println("Sun Plugin 1.4.X proxy detection class not found, will try failover detection, e:"
                    + ee);
            invokeFailover = true;
        } // end failover method

        if (invokeFailover) {
            System.out.println("Using failover proxy detection...");
            String proxyList = null;

            try {
                // proxy list provided by the Java plug-in
                proxyList =
                        (java.lang.System.getProperties()
                            .getProperty("javaplugin.proxy.config.list"))
                            .toUpperCase();

                System.out.println("Plugin Proxy Config List Property:"
                        + proxyList);
                useProxy = (proxyList != null); // using proxy server

                if (useProxy) {
                    if (proxyList.indexOf("HTTP=") > -1) { // HTTP=proxy:proxy-port,Direct
                        httpProxyHost =
                                proxyList.substring(
                                        proxyList.indexOf("HTTP=") + 5,
                                        proxyList.indexOf(":"));
                    } else {
                        httpProxyHost =
                                proxyList
                                    .substring(0, proxyList.indexOf(":"));
                    }
                    int endOfPort = proxyList.indexOf(",");
                    if (endOfPort < 1) {
                        endOfPort = proxyList.length();
                    }
                    httpProxyPort =
                            Integer
                                .parseInt(proxyList.substring(proxyList
                                    .indexOf(":") + 1, endOfPort));
                    System.out.println("proxy " + httpProxyHost + " port "
                            + httpProxyPort);
                }

            } catch (Exception e) {
                System.out.println("Exception during failover auto proxy detection, autoDetect disabled, e:"
                        + e);
            }
        } // end failover
    }

    /**
     * @param url
     * @return toujours null
     */
    public static String retrieveCookie(URL url) {
        return null;
    }

    /**
     * @param applet
     * @param url
     * @param userName
     * @param password
     * @param fileDest
     */
    public static void getUrl(final Applet applet, final String url,
        final String userName, final String password, final String fileDest) {
        // Get proxy informations to use it in the souts part
        try {
            getProxyInfo(new URL(url));
        } catch (MalformedURLException e) {
        };
        System.out.println("ProxyHost: " + httpProxyHost);
        System.out.println("ProxyPort: " + httpProxyPort);

        WebdavResource webdavResource = null;

        Protocol myhttps =
                new Protocol("https", new EasySSLProtocolSocketFactory_2_0_2(),
                    443);
        Protocol.registerProtocol("https", myhttps);

        trace("Récupération du fichier de : " + url.toString() + "vers : "
                + fileDest);

        try {
            // gestion des cookies
            Cookie[] tabCookies = getTabCookies(applet);

            // prise en compte éventuelle du proxy
            if (useProxy) {
                webdavResource =
                        new CookieWebdavResource(url, httpProxyHost, httpProxyPort,
                            tabCookies);
            } else {
                webdavResource = new CookieWebdavResource(url, tabCookies);
            }
            if (MODE_DEBUG) {
                webdavResource.setDebug(5);
            }

        } catch (Exception e) {
            handleException(e);
        }

        try {
            File file = new File(fileDest);
            boolean result = webdavResource.getMethod(url, file);
            if (!result) {
                System.err.println(webdavResource.getStatusMessage());
            }

            webdavResource.close();
        } catch (Exception e) {
            handleException(e);
        }

    }

    /**
     * @param applet
     * @param sUrl
     * @param userName
     * @param password
     * @param fileDest
     */
    public static void getUrlWithUrlConnection(final Applet applet,
        final String sUrl, final String userName, final String password,
        final String fileDest) {
        // Get proxy informations to use it in the souts part
        try {
            getProxyInfo(new URL(sUrl));
        } catch (MalformedURLException e) {
        };


        trace("Récupération du fichier (getUrlWithUrlConnection ) de : "
                + sUrl.toString() + "vers : " + fileDest);
        File file = new File(fileDest);

        URL url;
        URLConnection connection;

        try {
            // open up a connection to the server and get the reply
            url = new URL(sUrl);
            connection = url.openConnection();
            connection.setUseCaches(false);

            FileOutputStream fos = new FileOutputStream(file);
            InputStream in = connection.getInputStream();

            copy(in, fos);

            in.close();

            fos.close();
        }
        catch (java.io.IOException ioe) {
            System.out.println("Fatal Error: " + ioe.getMessage());
            ioe.printStackTrace(System.out);
        }
    }


    /**
     * @param applet
     * @return les cookies du navigateur, tableau vide si aucun
     */
    public static String[] getCookies(Applet applet) {
        String[] tabCookies = null;
        try {
        
        // Utilisation de javascript pour récupérer les cookies
        JSObject myBrowser = JSObject.getWindow(applet);
        JSObject myDocument = (JSObject) myBrowser.getMember("document");
        String strCookies = (String) myDocument.getMember("cookie");
        if (strCookies != null && strCookies.length() > 0) {
            tabCookies = strCookies.split("; ");
        }
        } catch (Exception e) {
            e.printStackTrace();
        }

        
        // --------------------------------------------------------------------------------
        // Aucun cookie récupéré : tableau vide
        // --------------------------------------------------------------------------------

        if (tabCookies == null) {
            tabCookies = new String[0];
        }

        return tabCookies;
    }

    /**
     * @param applet
     * @param state
     */
    public static void addCookiesToHttpState(Applet applet, HttpState state) {
        String[] tabNameValue;

        trace("début récupération des cookies.");
        
        String[] tabCookies = getCookies(applet);
        for (int i = 0; i < tabCookies.length; i++) {
            tabNameValue = tabCookies[i].split("=", 2);
            trace("cookie : " + tabNameValue[0]);
            if (tabNameValue.length == 2) {
                state.addCookie(new Cookie(
                // on positionne le domaine sur localhost
                        "localhost", tabNameValue[0], tabNameValue[1], "/",
                        null, false));
            trace("cookie name : " + tabNameValue[0]);            
            }
        }

        trace("Fin récupération des cookies.");

    }

    /**
     * @param applet
     * @return Tableau d'objets Cookie issu des cookies du navigateur
     */
    public static Cookie[] getTabCookies(Applet applet) {

        Cookie[] tabCookies;
        String[] tabNameValue;

        trace("début récupération des cookies.");

        String[] tabStrCookies = getCookies(applet);
        tabCookies = new Cookie[tabStrCookies.length];
        for (int i = 0; i < tabStrCookies.length; i++) {
            tabNameValue = tabStrCookies[i].split("=", 2);
            trace("cookie : " + tabNameValue[0]);
            if (tabNameValue.length == 2) {
                tabCookies[i] =
                        new Cookie(
                        // on positionne le domaine sur localhost
                                "localhost", tabNameValue[0], tabNameValue[1],
                                "/", null, false);
                trace("cookie name : " + tabNameValue[0]);
            }
        }

        trace("Fin récupération des cookies.");
        return tabCookies;
    }

    /**
     * Writes to an existing file or writes to a new file (the content for the
     * resource will be completely replaced).
     * 
     * @param applet
     *            the applet that has been launched
     * @param fileSrc
     *            the existing file on the local filesystem
     * @param userName
     *            not used
     * @param password
     *            not used
     * @param urlPath
     *            the url pointing to a webdav path
     * @param urlDest
     *            the url of the resource to write
     * @param err
     *            receives the status message on failure
     */
    public static boolean put(Applet applet, String fileSrc, String userName,
        String password, String urlPath, String urlDest, StringBuffer err) {
        boolean bRetour = false;
        WebdavResource webdavResource = null;
        trace("Enregistrement du fichier");

        try {
            Cookie[] tabCookies = getTabCookies(applet);
            if (useProxy) {
                webdavResource =
                        new CookieWebdavResource(urlPath, httpProxyHost,
                            httpProxyPort, tabCookies);
            } else {
                webdavResource = new CookieWebdavResource(urlPath, tabCookies);
            }
            if (MODE_DEBUG) {
                webdavResource.setDebug(5);
            }

            File file = new File(fileSrc);

            if (file.exists()) {
                FileInputStream fis = new FileInputStream(file);

                trace("Uploading  '" + fileSrc + "' to '" + urlDest + "': ");

                if (webdavResource.putMethod(urlDest, toByteArray(fis))) {

                    bRetour = true;

                    fis.close();
                } else {
                    fis.close();
                    System.err.println(webdavResource.getStatusMessage());
                    err.append(webdavResource.getStatusMessage());
                }
            } else {
                System.err.println("Warning: File not exists");
            }
            webdavResource.close();
            
        } catch (Exception e) {
            handleException(e);
        }

        return bRetour;
    }

    /**
     * Envoie le fichier par une requête HTTP PUT.
     */
    public static boolean putUrlWithUrlConnection(Applet applet,
        String fileSrc, String userName, String password, String urlPath,
        String urlDest, StringBuffer err) {
        boolean bRetour = false;


        trace("Enregistrement du fichier par la méthode putUrlWithUrlConnection");

        try {
            File file = new File(fileSrc);
            if (file.exists()) {
                FileInputStream fis = new FileInputStream(file);
                trace("putUrlWithUrlConnection : Uploading  '" + fileSrc
                        + "' to '" + urlDest + "': ");

                // the connection object
                HttpURLConnection connection;

                // open up the connection
                URL url = new URL(urlDest);
                connection = (HttpURLConnection) url.openConnection();

                // set the output to true, indicating you are uploading data
                connection.setDoOutput(true);

                // once connected, use putmethod
                connection.setRequestMethod("PUT");
                PosDavCommon.copy(fis, connection.getOutputStream());
                connection.getOutputStream().close();
                int code = connection.getResponseCode(); // Flush !!
                if (code / 100 != 2) {
                    err.append(code + " " + HttpStatus.getStatusText(code));
                }
                connection.disconnect();
                bRetour = (code / 100 == 2);
                fis.close();
            } else {
                System.err.println("Warning: File not exists");
            }

        } catch (Exception e) {
            handleException(e);
        }
        return bRetour;
    }

    /**
     * Envoie le fichier en multipart à la servlet d'upload.
     * Récupère la réponse.
     * 
     * @param applet
     * @param fileSrc
     * @param szNumDoc
     * @param szNumPage
     * @param szNumSsPage
     * @param szNomFichier
     * @param szPhpSessId
     * @param urlSavePath
     * @param err
     * @return true si le serveur renvoie RetourPoseidon à 1
     */
    public static boolean putFileWithHttpForm(Applet applet, String fileSrc,
        String szNumDoc, String szNumPage, String szNumSsPage,
        String szNomFichier, String szPhpSessId, String urlSavePath,
        StringBuffer err) {
        boolean bRetour = false;

        trace("Enregistrement du fichier par la méthode putFileWithHttpForm");

        try {
            File file = new File(fileSrc);
            if (file.exists()) {

                // Envoi du formulaire en multi-part
                URL url = new URL(urlSavePath);
                String boundary = MultiPartFormOutputStream.createBoundary();

                URLConnection urlConn = MultiPartFormOutputStream
                    .createConnection(url);
                urlConn.setRequestProperty("Accept", "*/*");
                urlConn.setRequestProperty("Content-Type",
                    MultiPartFormOutputStream.getContentType(boundary));
                urlConn.setRequestProperty("Connection", "Keep-Alive");
                urlConn.setRequestProperty("Cache-Control", "no-cache");

                MultiPartFormOutputStream out = new MultiPartFormOutputStream(
                    urlConn.getOutputStream(), boundary);
                out.writeField("POS_NUM_DOC", szNumDoc);
                out.writeField("POS_NUM_PAGE", szNumPage);
                out.writeField("POS_NUM_SSPAGE", szNumSsPage);
                out.writeField("PHPSESSID", szPhpSessId);
                out.writeField("POS_NOMFICHIER", szNomFichier);
                out.writeFile("POS_FICHIER", "text/plain", new File(fileSrc));
                out.close();

                // Lecture de la réponse
                BufferedReader in = new BufferedReader(
                    new InputStreamReader(urlConn.getInputStream()));
                String line = "";
                String texte = "";
                while ((line = in.readLine()) != null) {
                    trace(line);
                    texte += line;
                }

                Pattern patternRetour = Pattern
                    .compile(PosDAVApplet.DEFAULT_UPLOAD_RETURN);
                Matcher m = patternRetour.matcher(texte);
                if (m.find() && m.groupCount() > 0
                    && m.group(1).equals("1")) {
                    bRetour = true;
                } else {
                    Pattern patternError = Pattern
                        .compile(PosDAVApplet.DEFAULT_UPLOAD_ERROR);
                    Matcher m2 = patternError.matcher(texte);
                    if (m2.find() && m2.groupCount() > 0) {
                        err.append(m2.group(1));
                    }
                }
                in.close();
                return bRetour;
            }
            System.err.println("Warning: File not exists");
        } catch (Exception e) {
            err.append(e.getMessage());
            handleException(e);
        }

        return bRetour;
    }

    /**
     * @param ex
     */
    private static void handleException(Exception ex) {
        System.err.println("Classe de l'exception : " + ex.getClass());

        // ---- Commons HTTPClient ----
        if (ex instanceof HttpException) {
            if (((HttpException) ex).getReasonCode() == HttpStatus.SC_METHOD_NOT_ALLOWED) {
                System.out.println("Warning: Not WebDAV-enabled?");
            } else if (((HttpException) ex).getReasonCode() == HttpStatus.SC_UNAUTHORIZED) {
                System.out.println("Warning: Unauthorized");
            } else {
                System.out.println("Warning: "
                        + ((HttpException) ex).getReasonCode() + "-"
                        + ex.getMessage());
            }
        } else if (ex instanceof java.io.IOException) {
            System.out.println("Error: " + ex.getMessage());
            ex.printStackTrace(System.out);
        } else {
            System.out.println("Fatal Error: " + ex.getMessage());
            ex.printStackTrace(System.out);
        }
    }


    public static void trace(String msg) {
        if (MODE_DEBUG) {
            System.out.println(msg);

        }
    }

    /**
     * @param applet
     * @param szFonction
     */
    public static void callFonctionJs(Applet applet, String szFonction) {
        // On appelle la fonction javascript passé en paramètre
        JSObject win = JSObject.getWindow(applet);
        JSObject doc = (JSObject) win.getMember("document");
        JSObject loc = (JSObject) doc.getMember("location");
        win.call(szFonction, null);
    }

    /**
     * Convenience method that returns the byte[] obtained by reading the
     * {@link InputStream}.
     * 
     * @param input
     *            input stream to be read
     * @return resulting byte[]
     * @throws IOException
     *             if an I/O error occurs
     */
    public static byte[] toByteArray(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        copy(input, output);
        return output.toByteArray();
    }

    /**
     * Copy bytes from an <code>InputStream</code> to an
     * <code>OutputStream</code>.
     * <p>
     * This method buffers the input internally, so there is no need to use a
     * <code>BufferedInputStream</code>.
     * 
     * @param input
     *            the <code>InputStream</code> to read from
     * @param output
     *            the <code>OutputStream</code> to write to
     * @return the number of bytes copied
     * @throws IOException
     *             In case of an I/O problem
     */
    public static long copy(InputStream input, OutputStream output)
            throws IOException {

        byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
        long count = 0;
        int n = 0;
        while (-1 != (n = input.read(buffer))) {
            output.write(buffer, 0, n);
            count += n;
        }

        return count;

    }
}
