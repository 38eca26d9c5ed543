package dummy.android.net.http;

import javax.net.ssl.SSLSession;

/**
 * Cache for SSL sessions / android.net
 */
public interface SSLClientSessionCache {

    /**
     * Returns the cached SSL session data, if the data is
     * found in the cache.
     *
     * @param host name of the host whose data we want to retrieve in the cache.
     * @param port port of the host whose data we want to retrieve in the cache.
     *
     * @return desired SSL session data or null if not found.
     */
    public byte[] getSessionData(String host, int port);

    /**
     * Adds entry with key derived from <code>sslSession</code> into the client session cache.
     *
     * @param sslSession source of the SSL session used for cache lookup.
     * @param sessionData SSL session data to store in the cache.
     */
    public void putSessionData(SSLSession sslSession, byte[] sessionData);



}
