package com.sun.java.browser.net;

import java.net.InetSocketAddress;
import java.net.Proxy;

/**
 * Remplacement (stub) de la description d'un proxy du Java Plug-in, tirée
 * d'un java.net.Proxy.
 */
public class ProxyInfo {

    private final InetSocketAddress address;

    private final boolean socks;

    ProxyInfo(Proxy proxy) {
        address = (InetSocketAddress) proxy.address();
        socks = proxy.type() == Proxy.Type.SOCKS;
    }

    public String getHost() {
        return address.getHostString();
    }

    public int getPort() {
        return address.getPort();
    }

    public boolean isSocks() {
        return socks;
    }
}
