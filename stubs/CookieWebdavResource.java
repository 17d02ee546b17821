import java.io.IOException;

import org.apache.commons.httpclient.Cookie;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpURL;
import org.apache.commons.httpclient.HttpsURL;
import org.apache.webdav.lib.WebdavResource;

/**
 * Remplacement (stub) : les constructeurs de WebdavResource prenant les
 * cookies du navigateur, absents de Slide 2.1. Les cookies sont placés dans
 * l'état HTTP de la session avant la première requête (le PROPFIND du
 * constructeur).
 */
public class CookieWebdavResource extends WebdavResource {

    public CookieWebdavResource(String url, Cookie[] cookies)
            throws HttpException, IOException {
        this(url, null, 0, cookies);
    }

    public CookieWebdavResource(String url, String proxyHost, int proxyPort,
        Cookie[] cookies) throws HttpException, IOException {
        super();
        if (proxyHost != null) {
            setProxy(proxyHost, proxyPort);
        }
        HttpURL httpURL = url.startsWith("https") ? new HttpsURL(url)
                : new HttpURL(url);
        HttpClient session = getSessionInstance(httpURL);
        for (int i = 0; i < cookies.length; i++) {
            if (cookies[i] != null) {
                session.getState().addCookie(cookies[i]);
            }
        }
        setHttpURL(httpURL);
    }
}
