package com.sun.java.browser.net;

import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Remplacement (stub) du service de proxy du Java Plug-in : interroge
 * java.net.ProxySelector.getDefault() pour l'URL (propriétés http.proxyHost,
 * http.proxyPort...). Tableau vide pour une connexion directe.
 */
public class ProxyService {

    public static ProxyInfo[] getProxyInfo(URL url) throws Exception {
        List<ProxyInfo> infos = new ArrayList<ProxyInfo>();
        for (Proxy proxy : ProxySelector.getDefault().select(url.toURI())) {
            if (proxy.type() != Proxy.Type.DIRECT) {
                infos.add(new ProxyInfo(proxy));
            }
        }
        return infos.toArray(new ProxyInfo[infos.size()]);
    }
}
