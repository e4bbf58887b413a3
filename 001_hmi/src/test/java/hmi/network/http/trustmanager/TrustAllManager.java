package hmi.network.http.trustmanager;

import java.security.cert.X509Certificate;
import javax.net.ssl.X509TrustManager;

/**
 * Trusts every certificate: for the tests' own servers with a self-signed one (the program checks certificates).
 */
public class TrustAllManager implements X509TrustManager {

    @Override
    public void checkClientTrusted(final X509Certificate[] chain, final String authType) {
        // every client is trusted
    }

    @Override
    public void checkServerTrusted(final X509Certificate[] chain, final String authType) {
        // every server is trusted
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        // An empty array, since the X509TrustManager contract expects a non-null list.
        return new X509Certificate[0];
    }
}
