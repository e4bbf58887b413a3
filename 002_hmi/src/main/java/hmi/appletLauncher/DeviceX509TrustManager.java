package hmi.appletLauncher;

import hmi.appletLauncher.exceptions.CertificateReasonException;
import hmi.appletLauncher.utils.LocalizationUtils;
import hmi.network.http.utils.KnownHosts;

import java.io.IOException;
import java.net.Socket;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.text.MessageFormat;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509ExtendedTrustManager;
import javax.swing.JOptionPane;

/**
 * Class for certificate verification
 */
public class DeviceX509TrustManager extends X509ExtendedTrustManager {

  X509ExtendedTrustManager pkixTrustManager;
  private static final String SSL_KNOWN_HOSTS_FILENAME = "./ssl_known_hosts";
  private final KnownHosts database;
  public X509Certificate[] certs;

  public DeviceX509TrustManager() throws NoSuchAlgorithmException, KeyStoreException {
    TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
    KeyStore ks = null;
    tmf.init(ks);

    /*
    * Iterate over the returned trustmanagers, and hold on to the first PKIX TrustManager found
     */
    @SuppressWarnings("CPD-START")
    TrustManager tms[] = tmf.getTrustManagers();
    database = new KnownHosts(SSL_KNOWN_HOSTS_FILENAME);
    for (TrustManager tm : tms) {
      if (tm instanceof X509ExtendedTrustManager) {
        pkixTrustManager = (X509ExtendedTrustManager) tm;
        return;
      }
    }
  }

  @Override
  public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
    /*
    * Check the client certificate
    * if valid - return
     */
    try {
      pkixTrustManager.checkClientTrusted(chain, authType);
    } /*
    * If invalid throw the exception caught
     */ catch (CertificateException e) {
      throw (e);
    }
  }

  @Override
  public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket) throws java.security.cert.CertificateException {
    /*
    * Check the client certificate
    * if valid - return
     */
    try {
      pkixTrustManager.checkClientTrusted(chain, authType, socket);
    } /*
    * If invalid throw the exception caught
     */ catch (CertificateException e) {
      throw (e);
    }
  }

  @Override
  public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws java.security.cert.CertificateException {
    /*
    * Check the client certificate
    * if valid - return
     */
    try {
      pkixTrustManager.checkClientTrusted(chain, authType, engine);
    } /*
    * If invalid throw the exception caught
     */ catch (CertificateException e) {
      throw (e);
    }
  }

  @Override
  public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
    certs = chain;
    /*
    * Check the Server certificate
    * if valid - return
     */
    try {
      pkixTrustManager.checkServerTrusted(chain, authType);
    } /*
    * If invalid throw the exception caught
     */ catch (CertificateException e) {
      throw (e);     
    }
  }

  @Override
  public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException  {
    certs = chain;
    /*
    * Check the Server certificate
    * if valid - return
     */
    try {
      pkixTrustManager.checkServerTrusted(chain, authType, socket);
    } /*
     * If invalid check if the error is caused by self signing or host
     * check errors.
     */
    catch (CertificateException e) {
      CertificateReasonException sslexception = new CertificateReasonException();
      if (e.getCause() == null) {
        if (hostnameMatchCert(chain, socket)) {
          throw (e);
        }
        if (checkUserException(chain, socket) == false) {
          sslexception.setHostCheckFail(true);
          sslexception.setCertificateChain(chain);
          throw sslexception;
        }

      }

      if (e.getCause() instanceof CertPathBuilderException) {
        if (checkUserException(chain, socket) == false) {
          sslexception.setCertificateChain(chain);
          if (hostnameMatchCert(chain, socket) == false) {
            sslexception.setHostCheckFail(true);
          }
          if (isSelfSigned(chain)) {
            sslexception.setSelfsigend(true);
          } else {
            sslexception.setUnknownCA(true);
          }
          sslexception.setCertificateChain(chain);
          throw sslexception;
        }
      }

      if (e.getCause() instanceof CertificateExpiredException) {
        throw e;
      }
      if (e.getCause() instanceof CertificateNotYetValidException) {
        throw e;
      }
      // any other validation failure cannot be accepted by the user
      if (e.getCause() != null && !(e.getCause() instanceof CertPathBuilderException)) {
        throw e;
      }
    }
  }

  @Override
  public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws java.security.cert.CertificateException {
    certs = chain;
    /*
    * Check the Server certificate
    * if valid - return
     */
    try {
      pkixTrustManager.checkServerTrusted(chain, authType, engine);
    } /*
    * If invalid throw the exception caught
     */ catch (CertificateException e) {
      throw (e);
    }
  }

  /*
   * Returns the issuers accepted by the PKIX trust manager.
   */
  @Override
  public X509Certificate[] getAcceptedIssuers() {
    return pkixTrustManager.getAcceptedIssuers();
  }

  private boolean hostnameMatchCert(X509Certificate[] chain, Socket socket) throws CertificateException {

    if (socket == null || !socket.isConnected()
        || !(socket instanceof SSLSocket)) {
      return false;
    }
    SSLSocket sslSocket = (SSLSocket) socket;
    SSLSession session = sslSocket.getHandshakeSession();
    if (session == null) {
      throw new CertificateException("No handshake session");
    }
    String identityAlg = sslSocket.getSSLParameters().getEndpointIdentificationAlgorithm();
    if (identityAlg == null || identityAlg.length() == 0) {
      return false;
    }
    String hostname = session.getPeerHost();
    HostnameVerifier hnv = HttpsURLConnection.getDefaultHostnameVerifier();
    return hnv.verify(hostname, session);
  }

  private boolean isSelfSigned(X509Certificate[] chain) {
    if (chain.length > 1) {
      return false;
    } else {
      try {
        chain[0].verify(chain[0].getPublicKey());
      } catch (SignatureException esig) {
        // is not self signed
        return false;
      } catch (CertificateException | NoSuchAlgorithmException | InvalidKeyException | NoSuchProviderException e) {
        // if some other reasons happen we mark it as self signed
        return true;
      }
      return true;
    }
  }

  /**
   * Method to check certificate against the known hosts database, asking the
   * user if the certificate is new or has changed.
   *
   * @param chain the server certificate chain
   * @param socket the socket of the connection
   * @return true if the certificate is accepted
   * @throws CertificateException if there is no handshake session
   */
  private boolean checkUserException(X509Certificate[] chain, Socket socket) throws CertificateException {

    StringBuilder message = new StringBuilder();
    String hexFingerprint = null;
    try {
      hexFingerprint = makeCertFingerprint("SHA-256", chain[0]);
    } catch (CertificateEncodingException | NoSuchAlgorithmException e) {
    }

    boolean accept = false;

    if (socket == null || !socket.isConnected()
        || !(socket instanceof SSLSocket)) {
      return accept;
    }
    SSLSocket sslSocket = (SSLSocket) socket;
    SSLSession session = sslSocket.getHandshakeSession();
    if (session == null) {
      throw new CertificateException("No handshake session");
    }
    String identityAlg = sslSocket.getSSLParameters().getEndpointIdentificationAlgorithm();
    if (identityAlg == null || identityAlg.length() == 0) {
      return accept;
    }

    String hostname = session.getPeerHost();

    KnownHosts.HostKey result = database.isKnown(hostname, socket.getPort(), hexFingerprint);

    switch (result) {
      case IS_OK:
        accept = true;
        break;
      case IS_NEW:
        String text = LocalizationUtils.getString("message.certificateNew");
        message.append(MessageFormat.format(text, hostname, hexFingerprint));
        break;
      case HAS_CHANGED:
        text = LocalizationUtils.getString("message.certificateChanged");
        message.append(MessageFormat.format(text, hostname, hexFingerprint));
        break;
      default:
        break;
    }

    if (!accept) {
      int choice = JOptionPane.showConfirmDialog(null, message, "Security Alert", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
      switch (choice) {
        case JOptionPane.YES_OPTION:
          database.addCertToKnownHosts(hostname, socket.getPort(), hexFingerprint);
          try {
            database.save();
          } catch (IOException e) {
          }
          accept = true;
          break;
        case JOptionPane.NO_OPTION:
          accept = true;
          break;
        case JOptionPane.CANCEL_OPTION:
          accept = false;
          break;
      }
    }
    return accept;
  }

  private static String makeCertFingerprint(String authAlgorithm, X509Certificate cert) throws NoSuchAlgorithmException, CertificateEncodingException {
    MessageDigest md = MessageDigest.getInstance(authAlgorithm);
    byte[] encoded = cert.getEncoded();
    md.update(encoded);
    byte[] digest = md.digest();

    return toHexString(digest);
  }

  /*
   * Converts a byte[] to a String of hexadecimal characters.
   * @param an array of bytes
   * @return a String of hexadecimal digits
   */
  private static String toHexString(byte[] data) {
    char[] hexDigits = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
    final StringBuilder result = new StringBuilder();
    for (int l = 0; l < data.length; l++) {
      byte b = data[l];
      result.append(hexDigits[(b & 0xf0) >> 4]);
      result.append(hexDigits[b & 0x0f]);
      if (l + 1 < data.length) {
        result.append(":");
      }
    }
    return result.toString();
  }

}
