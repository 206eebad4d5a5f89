/*
 * Resolves a URL's host to all its IP addresses, keeps them in a persisted cache, and opens
 * connections to one chosen address so callers can move to the next address after a failure.
 * getNodenameInfo loads the TreeMap from AL_Pref on first use and refetches any entry older than
 * an hour. It sorts the addresses and keeps the previous choice when that address is still listed,
 * and each change to the cache is written back with saveDnsCache. openUrlConnection swaps the host
 * in the URL for the chosen address and checks the certificate against the host name.
 * treatException and treatReturnCode call switchAddress to advance the index round-robin.
 */
package il.co.evvelia.aipmlib.lang;

import il.co.evvelia.aipmlib.AL;
import il.co.evvelia.aipmlib.AL_Conversions;
import il.co.evvelia.aipmlib.AL_Pref;

import java.io.IOException;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.TreeMap;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;

/**
 * Support for multiple addresses for single web-address
 */
public class AL_ConnectionUtils {
    private static final String NODE_CACHE_KEY ="AL_ConnectionUtils_node_cache_key";
    /**
     * Entries fetched longer ago than this are resolved again. If that lookup fails, the stale
     * entry is kept and its fetch time is reset.
     */
    private static final long MAX_ENTRY_AGE = 1000L*3600; // 1 hour
    /**
     * Turns logging on even when AL.isDebug() is false.
     */
    private static boolean debug = false;
    private static final boolean acceptRimon = true;

    public static void setDebug(boolean newDebug){
        debug = newDebug;
    }

    /**
     * Cache entry holding the sorted addresses of one host and the index of the address in use. It
     * is Serializable because the whole map is stored through AL_Pref.
     */
    public static class NodenameInfo implements Serializable{
        private static final long serialVersionUID = 20210419170000L;
        String nodeName;
        InetAddress[] addresses;
        /**
         * Index into addresses for the next connection; switchAddress advances it.
         */
        int currentEntry;
        long lastFetchTime;
    }

    /**
     * Loaded lazily by refreshDnsCache and keyed by host name.
     */
    private static TreeMap<String, NodenameInfo> dnsCache;

    private static void refreshDnsCache() {
        if (dnsCache == null) {
            log("-- building empty cache");
            // Unchecked cast: whatever AL_Pref returns under this key is taken as the map.
            dnsCache = (TreeMap<String, NodenameInfo>)AL_Pref.getSerializable(NODE_CACHE_KEY);
            if (dnsCache==null){
                dnsCache = new TreeMap<>();
            }
            // Written back right after loading, even when nothing changed.
            saveDnsCache();
        }
    }

    private static void saveDnsCache(){
        if (dnsCache!=null){
            log("-- saving dns-cache");
            AL_Pref.put(NODE_CACHE_KEY, dnsCache);
        }
    }

    /**
     * return cached nodename info or fetch it from the network
     * @param url node name
     * @return NodenameInfo
     * @throws UnknownHostException
     */
    private static NodenameInfo getNodenameInfo(String url) throws UnknownHostException {
        log("-- looking for " + url);
        refreshDnsCache();
        NodenameInfo old = dnsCache.get(url);
        NodenameInfo ni = old;
        // Example: an entry fetched 3,700,000 ms ago is past the 3,600,000 ms limit and is fetched
        // again, with the old entry kept as a fallback.
        if (ni!=null && ni.lastFetchTime < (System.currentTimeMillis() - MAX_ENTRY_AGE)){
            ni=null;
            log("-- too old...");
        }
        if (ni == null) {
            // not pre-cached - fetch address entries from network
            ni = new NodenameInfo();
            ni.nodeName = url;
            log("-- getAllByName <" + url + ">");
            try {
                ni.addresses = InetAddress.getAllByName(url);
            } catch (IOException e){
                // Resetting the stale entry's time means the network is not tried again for this
                // host for another hour.
                if (old==null){
                    // no cached entry to fall back on. Throw this exception
                    throw e;
                } else {
                    // fall back to the stale cached entry
                    old.lastFetchTime=System.currentTimeMillis();
                    log("Using old info. Could not get new info because of " + e.getMessage());
                    saveDnsCache();
                    return old;
                }
            }
            log("-- getAllByName <" + url + "> done " + (ni.addresses==null?"no addresses":""+ni.addresses.length));
            // order by the ip-address binary string
            Arrays.sort(ni.addresses, (a1, a2) -> {
                // Compares byte by byte as signed values in descending order, so a given set of
                // addresses always sorts the same way and a saved index keeps its meaning.
                byte[] b1 = a1.getAddress();
                byte[] b2 = a2.getAddress();
                int result = 0;
                for (int i = 0; i < b1.length && result == 0; i++) {
                    result = b2[i] - b1[i];
                }
                return result;
            });
            // Defaults to the first address; this stays when the previous address is no longer
            // listed.
            ni.currentEntry = 0;
            if (old != null) {
                // new addresses received. if equal to previous cache-entry - use the index where it previously was
                byte[] prev = old.addresses[old.currentEntry].getAddress();
                // Example: old list [A,B,C] with currentEntry 1 (B) and new list [B,C]; B is found
                // at index 0, so the new currentEntry is 0.
                for (int i = 0; i < ni.addresses.length; i++) {
                    boolean eq = true;
                    byte[] nex = ni.addresses[i].getAddress();
                    eq = eq && prev.length == nex.length;
                    for (int j = 0; eq && j < nex.length; j++) {
                        eq = nex[j] == prev[j];
                    }
                    if (eq) {
                        ni.currentEntry = i;
                        break;
                    }
                }
            }
            ni.lastFetchTime=System.currentTimeMillis();
            dnsCache.put(url, ni);
            saveDnsCache();
        }
        return ni;
    }

    public static HttpURLConnection openUrlConnection(String spec) throws IOException {
        NodenameInfo ni = getNodenameInfo((new URL(spec)).getHost());
        // Uses whichever address switchAddress last selected.
        InetAddress ia = ni.addresses[ni.currentEntry];
        log("-- using " + ia.getHostAddress());
        String address = ia.getHostAddress();
        // IPv6 literals contain colons and need brackets inside a URL.
        if (address.contains(":") && !address.startsWith("[")) {
            address = "[" + address + "]";
        }
        // Replace the nodename with an address
        String addressUrl = spec.replace(ia.getHostName(), address);

        // The host text is replaced with String.replace across the whole spec, so any other
        // occurrence of the same text in the path or query changes too.
        URL url = new URL(addressUrl);
        URLConnection urlConnection = url.openConnection();

        log("-- openConnection finished " + address + " timeout=" + urlConnection.getConnectTimeout() +
                " class = " + urlConnection.getClass().getName());

        final String hostName = ia.getHostName();
        // A ten-second connect timeout lets an unreachable address fail quickly so the caller can
        // switch.
        urlConnection.setConnectTimeout(10000);
        // the url holds an address, so verify the certificate against the original host name
        HostnameVerifier verifier = (String str, SSLSession session) -> {
            // The name passed in is the address from the URL, so it is only logged; the check uses
            // hostName.
            log("verify " + str);
            boolean result2 = HttpsURLConnection.getDefaultHostnameVerifier().verify(hostName, session);
            if (result2) {
                return result2;
            } else {
                // When the standard check fails, each certificate is logged. An X509 issuer name
                // containing the fixed text makes the result acceptRimon, and any other case
                // returns false.
                try {
                    Certificate[] certs = session.getPeerCertificates();
                    AL.logInfo("verify failed - certs = " + certs.length);
                    boolean rimon = false;
                    for (Certificate cert : certs) {
                        if (cert instanceof X509Certificate) {
                            X509Certificate xcert = (X509Certificate) cert;
                            AL.logInfo("cert -- issuer DN = " + xcert.getIssuerDN().getName());
                            AL.logInfo("-- tbs = " + AL_Conversions.byteArrayToHexString(xcert.getTBSCertificate(), false));
                            AL.logInfo("-- valid from " + xcert.getNotBefore() + " to " + xcert.getNotAfter());
                            if ((xcert.getIssuerDN().getName()).contains("CN=www.netspark.com, OU=NetSpark Development, O=NetSpark")) {
                                // their certificate
                                rimon = true;
                            }
                        } else {
                            AL.logInfo("cert -- " + cert.getClass().getName());
                            AL.logInfo(cert.toString());
                        }
                    }
                    if (rimon) {
                        if (acceptRimon) {
                            AL.logInfo("By rimon -- accepted");
                        } else {
                            AL.logInfo("By rimon -- rejected accepting");
                        }
                        return acceptRimon;
                    }
                } catch (SSLPeerUnverifiedException | CertificateEncodingException e) {
                    AL.logWarning(e);
                }
            }
            return false;
        };
        // Plain HTTP connections get no verifier.
        if (urlConnection instanceof HttpsURLConnection) {
            AL.logInfo("setting hostname-verifier");
            ((HttpsURLConnection)urlConnection).setHostnameVerifier(verifier);
        }
        log("opening [" + addressUrl + "]");
        // The cast assumes an http or https URL.
        return (HttpURLConnection) urlConnection;
    }

    /**
     * Any exception, whatever its kind, moves the host to its next address.
     */
    public static void treatException(String spec, Throwable t){
        if (AL.isDebug()) {
            log("Treating exception for " + spec + " exception "+(t!=null?t.getMessage():"none"));
        }
        switchAddress(spec);
    }

    public static void treatReturnCode(String spec, int code, String message){
        // Any code other than 200, including other 2xx codes, moves the host to its next address.
        if (code != 200){
            if (AL.isDebug()) {
                log("Treating returnCode " + code + " (" + message + ") for " + spec);
            }
            switchAddress(spec);
        }

    }

    private static void switchAddress(String spec) {
        try {
            NodenameInfo ni = getNodenameInfo((new URL(spec)).getHost());
            // Single-address hosts are left alone. Example: three addresses with currentEntry 2
            // wraps to 0.
            if (ni.addresses.length > 1) {
                String from = ni.addresses[ni.currentEntry].getHostAddress();
                ni.currentEntry = (ni.currentEntry + 1) % ni.addresses.length;
                String to = ni.addresses[ni.currentEntry].getHostAddress();
                // The entry object is the one held in the map, so changing currentEntry and saving
                // stores the switch.
                saveDnsCache();
                log("switching from " + from + " to " + to);
            }
        } catch (IOException ioe){
            AL.logWarning(ioe);
        }
    }

    public static void clearDnsCache(){
        log("clearing dns-cache");
        // The map is replaced, not set to null, so the next lookup won't reload the saved copy.
        dnsCache = new TreeMap<>();
        saveDnsCache();
    }

    public static int getNodenameAddressesCount(String spec) throws IOException {
        NodenameInfo ni = getNodenameInfo((new URL(spec)).getHost());
        // getNodenameInfo throws instead of returning null, so the 0 below is not reached through
        // it.
        if (ni!=null){
            return ni.addresses.length;
        }
        return 0;
    }

    private static void log(String txt){
        if (debug || AL.isDebug()) {
            AL.logInfo(txt);
        }
    }
}
