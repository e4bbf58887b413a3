/*
 * Loads window icons and changes a scanned device's admin password. changePassword picks one of
 * two routes by matching the device's software version against regular expressions from the
 * company defaults: a form POST sent as a raw HTTP message, or the MOPS authenticator. Both routes
 * connect through createChannel, which tries TLS on port 443 first. Every outcome, setup errors
 * included, goes to the AsyncCallback rather than being thrown.
 */
package hmi.apps.deviceBrowser.utils;

import hmi.appletLauncher.DeviceX509TrustManager;
import hmi.apps.deviceBrowser.controller.ScanPaneController;
import hmi.brandlabeling.base.AbstractCompanyDefaults;
import hmi.network.base.callback.AsyncCallback;
import hmi.network.base.utils.AuthenticationScheme;
import hmi.network.http.HttpMessage;
import hmi.network.http.tunnel.HttpClientChannel;
import hmi.network.sql_lite.MopsClientAuthenticator;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import javafx.scene.image.Image;
import javafx.stage.Stage;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;

/**
 * Utility class with only static utility methods.
 * 
 */
public abstract class Utils {

    /** The constructor is not public */
    private Utils() {}

    /**
     * Load the frame icons.
     * 
     * @param stage The stage which gets the icon list
     * @throws ClassCastException
     */
    public static void initStageIcon(Stage stage) throws ClassCastException {

        List<Image> imageList = new ArrayList<Image>();
        int[] availSizes = new int[] { 16, 32, 48, 64 };
        // Tries the 16, 32, 48 and 64 pixel variants, for example the base name plus 32 plus
        // ".gif". A size whose name the Image constructor rejects with IllegalArgumentException is
        // skipped, so the list may hold fewer than four icons.
        for (int i : availSizes) {
            try {
                imageList.add(new Image(AbstractCompanyDefaults.getString("DEVICE_BROWSER_GLOBAL_APPLICATION_ICON_NAME") + i + ".gif"));
            } catch (IllegalArgumentException e) {
                // Just continue - the icon file is missing
            }
        }
        // Appends to the stage's existing icons rather than replacing them.
        stage.getIcons().addAll(imageList);
    }

    /**
     * changePassword consults this regex only after the two form-route tests have both failed.
     */
    private static boolean isHiOSorHiSecOSDevice(ScanPaneController.Device device) {

        return device.getSoftwareVersion().getValue().matches(AbstractCompanyDefaults.getString("DEVICE_BROWSER_PV_E3_REG_EXP"));
    }

    private static boolean isHiSecOS_v33_Device(ScanPaneController.Device device) {

        return device.getSoftwareVersion().getValue().matches(AbstractCompanyDefaults.getString("DEVICE_BROWSER_E3_V33_REG_EXP"));
    }

    private static boolean isPlatform4Device(ScanPaneController.Device device) {

        return device.getSoftwareVersion().getValue().matches(AbstractCompanyDefaults.getString("DEVICE_BROWSER_PIV_REG_EXP"));
    }

    private static HttpClientChannel createChannel(ScanPaneController.Device device) throws NoSuchAlgorithmException, KeyManagementException,
        KeyStoreException, IOException {

        HttpClientChannel channel = new HttpClientChannel();
        SSLContext sslContext = SSLContext.getInstance("TLS");
        // the certificate is checked as in the Applet Launcher: trusted, kept in ./ssl_known_hosts or accepted by the user
        sslContext.init(null, new TrustManager[] { new DeviceX509TrustManager() }, null);
        // The socket is created unconnected so the endpoint identification setting is in place
        // before the connect and before the handshake that follows on first I/O.
        Socket s = sslContext.getSocketFactory().createSocket();
        SSLParameters parameters = ((SSLSocket) s).getSSLParameters();
        parameters.setEndpointIdentificationAlgorithm("HTTPS");
        ((SSLSocket) s).setSSLParameters(parameters);
        try {
            s.connect(new InetSocketAddress(device.getIpAddress().get(), 443), 5000);
        } catch (IOException ex) {
            // Each connect attempt waits at most 5000 ms; a TLS failure for any other device
            // reaches the caller unchanged.
            if (!isPlatform4Device(device) && !isHiSecOS_v33_Device(device)) {
                // HiOS and HiSecOS devices take the MOPS password change over HTTPS only: no password in clear text
                throw ex;
            }
            // No HTTPS connection possible. Fallback to HTTP for the form of Platform 4 and HiSecOS 3.3 devices
            s = new Socket();
            // An IOException from this plain connect is not caught here; it reaches the caller,
            // which passes it to onFailure.
            s.connect(new InetSocketAddress(device.getIpAddress().get(), 80), 5000);
        }
        channel.setSocket(s);

        return channel;
    }

    public static void changePassword(ScanPaneController.Device device, String currentPassword, String newPassword,
        AsyncCallback asyncCallback) {

        // The form route is tested first, so a version that matches both this regex and the MOPS
        // one takes the form route.
        if (isPlatform4Device(device) || isHiSecOS_v33_Device(device)) {
            changePasswordPIVAndHiSeCOSv33(device, currentPassword, newPassword, asyncCallback);
        } else if (isHiOSorHiSecOSDevice(device)) {
            changePasswordHiOSAndHiSecOS(device, currentPassword, newPassword, asyncCallback);
        } else {
            // A version that matches none of the patterns fails through the callback; nothing is
            // thrown.
            asyncCallback.onFailure(new RuntimeException("Unknown product"));
        }
    }

    private static void changePasswordHiOSAndHiSecOS(ScanPaneController.Device device, String currentPassword, String newPassword,
        AsyncCallback asyncCallback) {

        MopsClientAuthenticator clientAuthenticator;
        try {
            // Authenticates as the admin name from the company defaults, falling back to "admin",
            // using the current password's bytes in the platform default charset.
            clientAuthenticator =
                new MopsClientAuthenticator(createChannel(device), new AuthenticationScheme(AbstractCompanyDefaults.getString("GLOBAL_DEFAULT_ADMIN_NAME",
                    "admin"), currentPassword.getBytes()), AbstractCompanyDefaults.getString("DEVICE_BROWSER_GLOBAL_TITLE"));

            // pwChange reports the result of the change itself through the same callback.
            clientAuthenticator.pwChange(newPassword, asyncCallback);
        } catch (NoSuchAlgorithmException | KeyManagementException | KeyStoreException | IOException ex) {
            asyncCallback.onFailure(ex);
        }
    }

    private static void changePasswordPIVAndHiSeCOSv33(ScanPaneController.Device device, String currentPassword, String newPassword,
        AsyncCallback asyncCallback) {

        try {
            // Builds the body of an application/x-www-form-urlencoded form, and every value is
            // fully percent-encoded. For example, a password "a b" is sent as "%61+%62".
            String credentials =
                "username=" + urlReplaceReservedCharacters(AbstractCompanyDefaults.getString("GLOBAL_DEFAULT_ADMIN_NAME")) + "&"
                    + "oldPassword" + "="
                    + urlReplaceReservedCharacters(currentPassword) + "&"
                    + "newPassword" + "="
                    + urlReplaceReservedCharacters(newPassword);

            HttpMessage msg = HttpMessage.buildRequestMessage(HttpMessage.Method.POST, "/base/hmChangePassword_snmp.html");

            msg.setRequestProperty("accept", "text/html");
            msg.setRequestProperty("content-type", "application/x-www-form-urlencoded");
            msg.setRequestProperty("user-agent", AbstractCompanyDefaults.getString("DEVICE_BROWSER_GLOBAL_TITLE"));
            msg.setRequestProperty("host", device.getIpAddress().getValue());
            msg.setRequestProperty("connection", "Keep-Alive");
            msg.setRequestProperty("cache-control", "no-cache");
            msg.setContent(credentials.getBytes());

            byte[] completeMsg = msg.getCompleteMsg();

            HttpClientChannel channel = createChannel(device);
            try {

                channel.write(completeMsg);

            } catch (IOException ex) {
                // A write failure ends the attempt without reading any response.
                asyncCallback.onFailure(ex);
                return;
            }

            // A null result counts as no reply at all; an IOException from receive falls to the
            // outer catch.
            HttpMessage receivedMsg = channel.receive();
            if (receivedMsg == null) {
                asyncCallback.onFailure(new IOException("No response received"));
                return;
            }

            // Only ST_SUCCESS_OK counts as success. Any other status is reported with its name as
            // the failure message.
            switch (receivedMsg.getStatusCode()) {
                case ST_SUCCESS_OK:

                    asyncCallback.onSuccess(null);
                    break;

                default:
                    asyncCallback.onFailure(new RuntimeException(receivedMsg.getStatusCode().toString()));
                    break;
            }

        } catch (NoSuchAlgorithmException | KeyManagementException | KeyStoreException | IOException ex) {
            asyncCallback.onFailure(ex);
        }
    }

    /**
     * Encodes every byte of the default-charset encoding, not only reserved characters. For "a b",
     * the bytes 0x61, 0x20 and 0x62 give "%61%20%62", which becomes "%61+%62".
     */
    private static String urlReplaceReservedCharacters(String source) {

        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < source.getBytes().length; i++) {
            // Percent-encode every byte as two unsigned hex digits
            sb.append("%").append(String.format("%02x", source.getBytes()[i] & 0xff));
        }

        // Each escape is exactly three characters, so "%20" can only match an encoded space.
        return sb.toString().replace("%20", "+");
    }
}
