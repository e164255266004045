package com.pa.solvavia.support;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;

import okhttp3.Dns;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.dnsoverhttps.DnsOverHttps;

/**
 * Resolves through DNS over HTTPS when a DoH address is set (the "solvavia.doh" system property),
 * else through the system resolver. server holds the DoH address that answered, "" when none did.
 */
public final class DohDns implements Dns {
    /**
     * Read once when the class loads. The resolver keeps the address it was first built with, even
     * if this field is reassigned later.
     */
    public static String address = System.getProperty("solvavia.doh", "");
    public static String server = "";
    private DnsOverHttps resolver; // built at the first lookup with an address, then reused

    @Override
    public List<InetAddress> lookup(String hostname) throws UnknownHostException {
        if (address != null && !address.isEmpty()) {
            try {
                if (resolver == null) {
                    resolver = new DnsOverHttps.Builder().client(new OkHttpClient()).url(HttpUrl.get(address)).build();
                }
                List<InetAddress> result = resolver.lookup(hostname);
                server = address;
                return result;
            } catch (UnknownHostException e) {
            }
        }
        server = "";
        // A failure of the system lookup propagates to the caller as UnknownHostException.
        return Dns.SYSTEM.lookup(hostname);
    }
}
