/*
 * Provides the HTTP and HTTPS plumbing for talking to devices. openConnection builds each
 * connection: for HTTPS it plugs in a socket factory from an SSLContext backed by
 * DeviceX509TrustManager, and it adds a Basic Authorization header when a user name is given.
 * downloadFile and getInputStream build on it and turn any status other than 200 into
 * HttpIOException. getHttpsOrHttpUrl probes a host over HTTPS and falls back to a plain http URL,
 * which supportsHttps reduces to a boolean. isResponseOk scans response bodies for success
 * markers, and getFingerprint renders certificate digests as hex.
 */
package hmi.network.http.utils;

import com.google.gwt.core.shared.GwtIncompatible;

import hmi.appletLauncher.DeviceX509TrustManager;
import hmi.network.http.HttpConstants;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.HashSet;
import java.util.concurrent.TimeoutException;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.swing.JPanel;

@GwtIncompatible
public class HttpsUtilities {

    /**
     * Header name written by setAuthorization; package-private so other classes in this package
     * can use the same name.
     */
    static final String PARAM_AUTHORIZATION = "Authorization";

    /**
     * Substrings whose presence anywhere in a response body marks it as successful; filled once in
     * the static block and only read afterwards.
     */
    private final static HashSet<String> OK_TOKENS;
    private final static HashSet<String> OK_REG_EXPR;
    static
    {
        OK_TOKENS = new HashSet<>();
        OK_TOKENS.add("error_config_none");
        OK_TOKENS.add("error_none");
        OK_TOKENS.add("HTTP_CONFIG_UPLOAD_DE successful");
        OK_TOKENS.add("meta name=\"result\" content=\"success\"");
        OK_TOKENS.add("Update erfolgreich beendet");
        OK_TOKENS.add("Update der Konfiguration erfolgreich beendet");
        OK_TOKENS.add("completed successully");
        OK_TOKENS.add("completed successfully");
        OK_TOKENS.add("Upload successful");
        OK_REG_EXPR = new HashSet<>();
        // Matches, for example, errortoken  value='abc.ok': one or more whitespace characters,
        // then an alphanumeric word, a dot and ok in one of the three listed casings.
        OK_REG_EXPR.add("errortoken\\p{Space}+value='\\p{Alnum}+\\.(ok|Ok|OK)'");
    }

    /**
     * Yields 1 when isResponseOk holds and 0 otherwise, so null content gives 0.
     */
    public static int getMessageType(String content)
    {
        if (HttpsUtilities.isResponseOk(content))
            return 1;
        else
            return 0;
    }

    public static boolean isResponseOk(String content)
    {
        // Null content falls through to false rather than throwing; the plain substrings are tried
        // before the patterns, and the first hit returns true.
        if (content != null)
        {
            for (String okToken : OK_TOKENS)
            {
                if (content.contains(okToken))
                    return true;
            }
            for (String okRegExpr : OK_REG_EXPR)
            {
                // find() rather than matches(), so the pattern may sit anywhere inside a larger
                // page; each pattern is compiled again on every call.
                if (Pattern.compile(okRegExpr).matcher(content).find())
                    return true;
            }
        }
        return false;
    }

    static String getLanguage()
    {
        // Only German is kept; any other default language, for example "fr", becomes "en", so
        // callers only ever see "de" or "en".
        String lang = JPanel.getDefaultLocale().getLanguage();
        if (!lang.equals("de"))
        {
            lang = "en";
        }
        return lang;
    }

    public static byte[] downloadFile(URL source, String userName, String password) throws IOException
    {
        final URLConnection connection = openConnection(source, userName, password);
        // The status check applies only to HTTP(S) connections; other URL schemes are read without
        // it. Any non-200 status, such as 401 for bad credentials, throws HttpIOException carrying
        // that code.
        if (connection instanceof HttpURLConnection)
        {
            final int responseCode = ((HttpURLConnection) connection).getResponseCode();
            if (HttpURLConnection.HTTP_OK != responseCode)
            {
                throw new HttpIOException(responseCode);
            }
        }
        final InputStream is = connection.getInputStream();
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buffer = new byte[10000];
        int i;
        // Copies the body in chunks of up to 10000 bytes until read returns -1 at end of stream,
        // holding the whole body in memory.
        while ((i = is.read(buffer)) > 0)
        {
            baos.write(buffer, 0, i);
        }
        return baos.toByteArray();
    }

    /**
     * This method is returning the HTTP input stream for a passed URL and method.
     * 
     * @param url URL
     * @param method method that is used, e.g. "GET" or "POST"
     * @return {@link InputStream} that is correspondingly build.
     * @throws IOException
     */
    public static InputStream getInputStream(URL url, String method) throws IOException
    {
        return getInputStream(url, method, null, null);
    }

    /**
     * This method is returning the HTTP input stream for a passed URL with user name and password.
     * 
     * @param url URL
     * @return {@link InputStream} that is correspondingly build.
     * @throws IOException
     */
    public static InputStream getInputStream(URL url, String method, String userName, String password)
            throws IOException
    {
        // The cast requires an http or https URL. Credentials are applied after setRequestMethod
        // here because openConnection(url) passes none, and caching is disabled so every call
        // reaches the device.
        final HttpURLConnection connection = (HttpURLConnection) openConnection(url);
        connection.setRequestMethod(method);
        setAuthorization(userName, password, connection);
        connection.setUseCaches(false);
        final int responseCode = connection.getResponseCode();
        if (HttpURLConnection.HTTP_OK != responseCode)
        {
            throw new HttpIOException(responseCode);
        }
        return connection.getInputStream();
    }

    private static void setAuthorization(String userName, String password, final HttpURLConnection connection)
    {
        // Without a user name no header is sent. "admin" with "secret" becomes "Basic
        // YWRtaW46c2VjcmV0"; the bytes use the platform default charset.
        if (userName != null)
        {
            final String credentials = userName + ":" + password;
            // Basic authentication header
            connection.setRequestProperty(PARAM_AUTHORIZATION,
                    "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes()));
        }
    }

    public static URLConnection openConnection(URL url) throws IOException
    {
        return openConnection(url, null, null);
    }

    public static URLConnection openConnection(URL url, String userName, String password) throws IOException
    {
        URLConnection aConnection;
        if (HttpConstants.Protocol.HTTPS.isProtocol(url.getProtocol()))
        {
            try
            {
                final SSLContext sslContext = SSLContext.getInstance("SSL");
                // the certificate is checked as in the Applet Launcher: trusted, kept in ./ssl_known_hosts or accepted by the user
                sslContext.init(null, new TrustManager[] { new DeviceX509TrustManager() }, new SecureRandom());
                // temporarily swap the global socket factory, then restore it
                synchronized (HttpsUtilities.class)
                {
                    // The lock keeps two threads from interleaving the swap and restoring each
                    // other's factory as the default.
                    SSLSocketFactory defaultSocketFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
                    // setFollowRedirects is a process-wide setting for all HttpURLConnections and
                    // is not reset afterwards.
                    HttpsURLConnection.setFollowRedirects(false);
                    HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
                    aConnection = url.openConnection();
                    final HttpsURLConnection httpsConnection = ((HttpsURLConnection) aConnection);
                    // The factory is set on the connection itself, so it keeps the device trust
                    // manager after the global default is restored on the next line.
                    httpsConnection.setSSLSocketFactory(HttpsURLConnection.getDefaultSSLSocketFactory());
                    HttpsURLConnection.setDefaultSSLSocketFactory(defaultSocketFactory);
                }
            }
            catch (NoSuchAlgorithmException nse)
            {
                // Checked setup failures are wrapped so callers only deal with IOException.
                throw new IOException("SSL not found", nse);
            }
            catch (KeyManagementException | KeyStoreException kme)
            {
                throw new IOException("KeyManagement Exception", kme);
            }
        }
        else
        {
            aConnection = url.openConnection();
        }
        // Credentials are applied for both schemes, after any SSL setup.
        if (aConnection instanceof HttpURLConnection)
        {
            setAuthorization(userName, password, (HttpURLConnection) aConnection);
        }
        return aConnection;
    }

    public static URL getHttpsOrHttpUrl(InetAddress inetAddress) throws IOException, TimeoutException
    {
        return getHttpsOrHttpUrl(inetAddress, HttpConstants.Protocol.HTTPS.getStandardPort());
    }

    public static URL getHttpsOrHttpUrl(InetAddress inetAddress, int port) throws IOException, TimeoutException
    {
        final String httpsUrlStr = "https://" + inetAddress.getHostAddress();
        final String httpsCompleteUrlStr = HttpConstants.Protocol.HTTPS.isStandardPort(port) ? httpsUrlStr
                : httpsUrlStr + ":" + port;
        final URL httpsUrl = new URL(httpsCompleteUrlStr);
        try
        {
            final HttpURLConnection urlConn = (HttpURLConnection) openConnection(httpsUrl);
            // Only status 200 counts as HTTPS support; any other status, such as 401 or 404, also
            // leads to the http fallback.
            if (urlConn.getResponseCode() == HttpURLConnection.HTTP_OK)
            {
                urlConn.disconnect();
                return httpsUrl;
            }
        }
        catch (SSLException | ConnectException ex)
        {
            // a certificate that is not trusted is no reason to send in clear text
            if (ex.getCause() instanceof CertificateException)
            {
                throw ex;
            }
            // a connection timeout is recognized by its error message
            if (ex.getMessage().contains("timed out"))
            {
                // The original exception stays attached as the cause; other SSL or connect
                // failures, such as a refused connection, fall through to the http URL, while
                // other IOExceptions propagate.
                TimeoutException toex = new TimeoutException();
                toex.initCause(ex);
                throw toex;
            }
        }
        // HTTPS not available, fall back to HTTP
        return new URL("http://" + inetAddress.getHostAddress());
    }

    public static boolean supportsHttps(InetAddress inetAddress) throws IOException, TimeoutException
    {
        return supportsHttps(inetAddress, HttpConstants.Protocol.HTTPS.getStandardPort());
    }

    public static boolean supportsHttps(InetAddress inetAddress, int port) throws IOException, TimeoutException
    {
        // True exactly when the probe returned the https URL; timeouts and certificate errors
        // propagate instead of becoming false.
        return HttpConstants.Protocol.HTTPS.isProtocol(getHttpsOrHttpUrl(inetAddress, port).getProtocol());
    }

    public static String getHttpsOrHttpProtocol(boolean supportsHttps)
    {
        return supportsHttps ? "https" : "http";
    }

    public static String getFingerprint(String authAlgorithm, X509Certificate cert)
            throws CertificateEncodingException, NoSuchAlgorithmException
    {
        // The digest runs over the certificate's DER encoding; with "SHA-256" the 32 digest bytes
        // become 32 hex pairs joined by 31 colons.
        MessageDigest md = MessageDigest.getInstance(authAlgorithm);
        byte[] encoded = cert.getEncoded();
        md.update(encoded);
        return toHexString(md.digest(), ":");
    }

    public static String toHexString(byte[] data, String sepString)
    {
        final char[] hexDigits = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };
        final StringBuilder result = new StringBuilder();
        for (int l = 0; l < data.length; l++)
        {
            final byte b = data[l];
            // The high nibble comes first; masking before the shift keeps negative bytes in range,
            // so -1 (0xFF) gives "FF". The bytes {0x0A, -1} with ":" give "0A:FF", and an empty
            // array gives "".
            result.append(hexDigits[(b & 0xF0) >> 4]);
            result.append(hexDigits[b & 0x0F]);
            if (l + 1 < data.length)
            {
                result.append(sepString);
            }
        }
        return result.toString();
    }

    /**
     * Carries the HTTP status of a failed request so callers can tell, for example, 401 from 404;
     * the message reads "Response Code: 401".
     */
    public static class HttpIOException extends IOException
    {

        private Integer responseCode;

        public HttpIOException(Integer responseCode)
        {
            this.responseCode = responseCode;
        }

        public Integer getResponseCode()
        {
            return responseCode;
        }

        @Override
        public String getMessage()
        {
            return "Response Code: " + getResponseCode();
        }
    }
}
