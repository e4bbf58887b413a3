/*
 * Downloads an HTML login page and pulls out what is needed to start an applet: the applet's main
 * class, its code base, its jar archive, its parameters and the page title. The page is first
 * parsed with Swing's HTML parser through AppletDocument, which also collects any script text
 * found inside script elements. If there is script text, it is run in a Nashorn engine against the
 * dummy Navigator, Window and Document objects. The HTML that script writes through
 * Document.writeln is then parsed again by ObjectDocument, which feeds extra parameters and applet
 * tags into the same shared AppletStarterStub and fields. Separate methods fetch the page, a
 * config script or an XML device description to fill deviceName and the product family fields;
 * each of these overwrites deviceName, so the last one called decides its value.
 */
package hmi.appletLauncher;

import hmi.appletLauncher.components.AuthenticatorDialog;
import hmi.appletLauncher.exceptions.AppletInspectorException;
import hmi.brandlabeling.common.ImageResolver;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.net.Authenticator;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarInputStream;
import java.util.jar.Manifest;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptException;
import javax.script.SimpleBindings;
import javax.swing.JFrame;
import javax.swing.text.BadLocationException;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.StyleSheet;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.openjdk.nashorn.api.scripting.NashornScriptEngineFactory;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The AppletInspector extracts information from the HTML page the application
 * is loaded from. Also the JavaScript code is evaluated to track `interesting'
 * global operations, namely writing to the HTML page and setting the applets
 * parmeters.
 */
public class AppletInspector {

    /**
     * Set from the text reported while a title element is open; if that text arrives in several
     * chunks, only the last chunk remains.
     */
    private String title;
    /**
     * Script text gathered from script elements across every parse run on this instance, with
     * chunks joined by ';'; evaluated only when it is non-empty.
     */
    private String script = "";
    /**
     * Parser errors collected by AppletDocument's reader and logged at FINE level after each
     * parse.
     */
    private final List<ErrorInfo> errorList = new ArrayList<>();

    /**
     * Holds one parser error message and the document position the parser reported for it.
     */
    private static class ErrorInfo {

        private final String errorMsg;
        private final int errorPos;

        ErrorInfo(String errorMsg, int errorPos) {
            this.errorMsg = errorMsg;
            this.errorPos = errorPos;
        }
    }
    /**
     * Receives the document base, the code base and every name/value parameter found by both the
     * page parser and the parser for script output.
     */
    private final AppletStarterStub appletStub = new AppletStarterStub();
    private URL jarURL;
    /**
     * Host name of the login file, exposed to the page's script as the global variable 'domain';
     * null for inspectors made with the no-argument constructor.
     */
    private final String domain;
    /**
     * Starts as the login file URL and is replaced by the Location target when getFile sees a
     * redirect, so later fetches and the jar URL use the redirected address.
     */
    private URL baseURL = null;
    /**
     * Records are written under AppletManager's logger name, not under this class's name.
     */
    private static final Logger LOGGER = Logger.getLogger(AppletManager.class.getName());

    /**
     * Set by HiOS7DeviceInfoXmlHandler from the id attribute and the text of a 'family' element.
     */
    private String productFamilyId;
    private String productFamilyName;
    private String deviceName;

    /**
     * Leaves both domain and baseURL null, so only parsing works on such an instance; any fetch or
     * jar URL building needs the URL constructor.
     */
    AppletInspector() {
        this.domain = null;
    }

    /**
     * Create a new AppletInspector.
     *
     * @param loginFile The login file hosted by the OWL / HiOS application.
     */
    public AppletInspector(URL loginFile) {
        this.domain = loginFile.getHost();
        this.baseURL = loginFile;
    }

    /**
     * Fetches the page at baseURL and interprets it. Script errors and NullPointerExceptions are
     * rethrown as AppletInspectorException, carrying whatever response headers getFile stored
     * before the failure; those headers are only stored once the body has been read in full.
     */
    void inspect(int timeout) throws Exception {
        Map<String, List<String>> headerFields = new HashMap<>();
        try {
            interpretIndexPage(new StringReader(getFile(timeout, headerFields)));
        } catch (ScriptException | NullPointerException scriptException) {
            throw new AppletInspectorException(scriptException, headerFields);
        }

    }

    public URL getBaseURL() {
        return baseURL;
    }

    /**
     * Runs the HTML parser over a page holding only an empty comment. No script element is open at
     * that point, so the comment is ignored and no field is set.
     */
    public static void init() throws Exception {
        AppletInspector ai = new AppletInspector();
        ai.parse(new StringReader("<!-- -->"));
    }

    /**
     * Main class name from the applet tag's code attribute; interpretIndexPage removes a '.class'
     * suffix from it.
     */
    private String code;
    private String archive;

    /**
     * Opens a GET-style connection for reading only, with both the connect and the read timeout
     * set to the given number of milliseconds (zero means no timeout for URLConnection). Failures
     * to open or to connect are thrown as ConnectException, with the original IOException as the
     * cause.
     */
    private HttpURLConnection connect(URL url, int timeout) throws Exception {
        // setFollowRedirects is static, so this turns off automatic redirects for every
        // HttpURLConnection in the JVM, not only for this one.
        if (url.getProtocol().equals("https")) {
            //Make sure we redirect ourselves instead of relying on Java to do it
            HttpsURLConnection.setFollowRedirects(false);
        }
        HttpURLConnection aConnection;
        try {
            aConnection = (HttpURLConnection) url.openConnection();
            
        } catch (IOException e) {
            throw (Exception) new ConnectException().initCause(e);
        }
        aConnection.setDoInput(true);
        aConnection.setDoOutput(false);
        // setDefaultUseCaches changes the default for URLConnections created later as well, not
        // only for this connection.
        aConnection.setUseCaches(false);
        aConnection.setDefaultUseCaches(false);
        aConnection.setConnectTimeout(timeout);
        aConnection.setReadTimeout(timeout);
        try {
            aConnection.connect();
        } catch (IOException e) {
            throw (Exception) new ConnectException().initCause(e);
        }
        return aConnection;
    }

    /**
     * Reads the page body as a string, following at most one redirect and asking the user for
     * credentials when the server sends an authentication challenge. Response headers of the final
     * connection are copied into headerFieldMap so the caller can report them.
     */
    private String getFile(int timeout, Map<String, List<String>> headerFieldMap) throws Exception {
        boolean needsAuthentication = false;
        boolean isRedirected = false;
        HttpURLConnection aConnection = connect(this.baseURL, timeout);
        int repcode = aConnection.getResponseCode();
        // The four redirect codes are handled here because automatic redirect following was turned
        // off in connect.
        if (repcode == 302 ||
        		repcode == 301 ||
        		repcode == 303 ||
        		repcode == 307) {
        	isRedirected = true;
        }
       
        // Each header is printed to standard output; the status line is reported under a null key,
        // which is skipped below.
        Map<String, List<String>> map = aConnection.getHeaderFields();
        for (String key : map.keySet()) {
            System.out.println(key + " = " + map.get(key));
            if (key != null) {
                List<String> values = map.get(key);
                if (isRedirected && key.equalsIgnoreCase("Location")) {
                	try {
                        // An absolute Location value replaces the base URL; a relative one such as
                        // 'login.html' throws MalformedURLException and is instead resolved
                        // against the current base URL.
                        this.baseURL = new URL(values.get(0));
                    } catch (MalformedURLException mex) {
                        this.baseURL = new URL(baseURL, values.get(0));
                    }
                }
                // A challenge header makes the code install an Authenticator before reconnecting,
                // rather than doing a plain reconnect.
                if (key.equalsIgnoreCase("www-authenticate")) {
                    needsAuthentication = true;
                }
            }
        }
        // After a redirect without a challenge, the first connection is dropped and a new one is
        // opened to the Location target taken from the headers.
        if (isRedirected && !needsAuthentication) {
            aConnection.disconnect();
            aConnection = connect(this.baseURL, timeout);
        }
        if (needsAuthentication) {
            // Authenticator.setDefault is JVM-wide, so this dialog also answers challenges from
            // any later connection in the process.
            Authenticator.setDefault(new Authenticator() {
                protected PasswordAuthentication getPasswordAuthentication() {
                    System.out.printf("url=%s, host=%s, ip=%s, port=%s%n", getRequestingURL(), getRequestingHost(), getRequestingSite(), getRequestingPort());
                    AuthenticatorDialog aw = new AuthenticatorDialog(new JFrame(), true);

                    aw.setRequestingURL(getRequestingURL());
                    aw.pack();
                    aw.setVisible(true);
                    // Returning null when the dialog is cancelled makes the connection go ahead
                    // without credentials.
                    return (aw.isCanceled())
                            ? null
                            : new PasswordAuthentication(aw.getUsernameTextField().getText(),
                                    aw.getPasswordTextField().getText().toCharArray());
                }
            });
            // On this reconnect the platform calls the Authenticator above when the server
            // challenges again; baseURL may already point to a redirect target.
            aConnection = connect(this.baseURL, timeout);

        }
        String data;
        // getInputStream throws IOException for error status codes, so headerFieldMap stays empty
        // in that case.
        try (InputStream is = aConnection.getInputStream()) {
            int contentLength = aConnection.getContentLength();
            data = readData(is, contentLength);
            headerFieldMap.putAll(aConnection.getHeaderFields());
        }
        return data;
    }

    /**
     * Reads the whole stream into a string. With an unknown length (-1) every byte is read on its
     * own and widened straight to a char; with a known length the bytes are gathered into a buffer
     * and decoded with the platform's default charset.
     */
    private String readData(InputStream is, int contentLength) throws IOException {
        StringBuilder loginData = new StringBuilder();
        if (contentLength == -1) {
            int data;
            while ((data = is.read()) != -1) {
                loginData.append((char) data);
            }
        } else {
            // A contentLength of 0 makes an empty buffer, so the loop below reads nothing and an
            // empty string is returned.
            byte[] data = new byte[contentLength];
            int read = 0;
            do {
                // read may return fewer bytes than asked for; for a length of 10 that comes in as
                // 6 and then 4 bytes, 'read' goes 6 then 10 and the loop ends.
                int count = is.read(data, read, contentLength - read);
                if (count < 0) {
                    break;
                }
                read += count;
            } while (read < contentLength);
            // Only the bytes actually read are decoded, so a stream that ends early gives a
            // shorter string instead of trailing zero chars.
            loginData.append(new String(data, 0, read));
        }
        return loginData.toString();
    }

    /**
     * Parses the object tags of the HTML written by the page's script and
     * makes parameters out of the name and value properties.
     *
     * @param reader the stream to read the file
     * @throws java.io.IOException if something unexpected happens
     */
    private void interpreteEmbedDocument(Reader reader) throws IOException {
        try {
            // The ObjectDocument reader adds parameters to the stub and re-parses any text
            // starting with '<APPLET' as an applet tag.
            new HTMLEditorKit().read(reader, new ObjectDocument(), 0);
        } catch (BadLocationException ble) {
            throw new RuntimeException(ble);
        }
    }

    /**
     * This method parses the HTML from the stream and extracts the necessary
     * information for HiVIew to operate.
     *
     * @param indexPage the stream where to read the code from
     * @exception java.lang.Exception Any exception happened while parsing
     */
    public final void parse(Reader indexPage) throws Exception {
        try {
            HTMLEditorKit editorKit = new HTMLEditorKit();
            // The AppletDocument reader fills title, script, code, code base, archive and the
            // parameters as parse callbacks arrive.
            editorKit.read(indexPage, new AppletDocument(), 0);
        } catch (BadLocationException ble) {
            throw new RuntimeException(ble);
        }
        // Errors from earlier parse calls are logged again, because errorList is never cleared.
        if (LOGGER.isLoggable(Level.FINE)) {
            for (ErrorInfo info : errorList) {
                LOGGER.log(Level.FINE, "{0} at {1}", //$NON-NLS-1$
                        new Object[]{info.errorMsg, info.errorPos});
            }
        }
    }

    /**
     * This method parses the HTML from the stream and extracts the necessary
     * information for HiVIew to operate.
     *
     * @param indexPage the stream where to read the code from
     * @throws java.lang.Exception Any exception happened while parsing
     */
    public final void interpretIndexPage(Reader indexPage) throws Exception {
        // Order matters: the script can only run after parse has collected it, and the jar URL
        // needs the code base and archive set by parse or by the script's output.
        parse(indexPage);
        if (!script.isEmpty()) {
            evaluateScript();
        }
        // Build the jar file URL from the index.html URL
        this.appletStub.setDocumentBase(baseURL);

        // If the code base does not form a valid URL, build the jar path on the base URL's host
        try {
            this.jarURL = new URL(getAppletStub().getCodeBase() + "/" + getArchive());
        } catch (MalformedURLException mfe) {
            File f = new File(getAppletStub().getCodeBase().toString(), getArchive());
            // Backslashes from a Windows File path are turned into URL path separators before the
            // jar URL is built on the base URL's protocol, host and port.
            this.jarURL = new URL(baseURL.getProtocol(), baseURL.getHost(), baseURL.getPort(), f.getPath().replace("\\", "/"));
        }
        // The code attribute must have been set by an applet tag; otherwise indexOf throws
        // NullPointerException, which inspect wraps. 'com.app.Main.class' becomes 'com.app.Main'.
        int classIndex = this.code.indexOf(".class");
        if (classIndex != -1) {
            this.code = this.code.substring(0, classIndex);
        }
    }

    /**
     * This method extracts the Class-Path from the <code>MANIFEST.MF</code>
     * file. <br>
     * The URL should point to the JAR file. This should point to an explicit
     * <code>jar:</code> URL or an implicit of kind
     * <code>jar:.../file.jar!/</code> Do not pass the <code>URL</code> of the
     * <code>JAR</code> file only.
     *
     * @param url the given JAR location
     * @return the class path or <code>null</code> if not specified
     * @exception java.io.IOException if the URL could not be opened
     */
    public static String getManifestClasspath(URL url) throws IOException {
        String cp = null;
        Manifest mf = null;
        // The second argument turns on jar signature checking while the stream is read.
        JarInputStream jis = new JarInputStream(url.openStream(), true);
        try {
            mf = jis.getManifest();
            if (mf != null) // Should have path and we just need the attribute dirrectly
            {
                cp = mf.getMainAttributes().getValue("Class-Path");
            }
        } finally {
            jis.close();
        }
        // JarInputStream only finds a manifest placed at the start of the archive, so when it
        // reports none the raw zip entries are searched with the private overload.
        if (mf == null) // Does not have the manifext, just check the whole file.
        {
            try (InputStream is = url.openStream()) {
                cp = getManifestClasspath(is);
            }
        }
        return cp;
    }

    /**
     * Scans zip entries for the 'META-INF/' directory entry and expects the very next entry to be
     * 'META-INF/MANIFEST.MF', in any letter case; any other entry name throws RuntimeException.
     * The value returned is everything in the manifest after 'Class-Path: ', so any following
     * lines are included as well.
     */
    private static String getManifestClasspath(InputStream in) throws IOException {

        String META_INF_DIR = "META-INF/";
        String MANIFEST_FILENAME = META_INF_DIR + "MANIFEST.MF";
        String CLASS_PATH = "Class-Path: ";

        ZipInputStream zipStream = new ZipInputStream(in);
        ZipEntry zipEntry;
        String entryName;
        // Search for the META-INF directory
        for (zipEntry = zipStream.getNextEntry(); (zipEntry != null); zipEntry = zipStream.getNextEntry()) {
            entryName = zipEntry.getName();
            // Only a separate directory entry named 'META-INF/' stops the search; when there is
            // none, the loop runs to the end of the archive.
            if (entryName.equalsIgnoreCase(META_INF_DIR)) {
                break;
            }
        }
        // Read the manifest
        zipEntry = zipStream.getNextEntry();
        // The manifest is taken to be the entry right after the directory entry.
        entryName = zipEntry.getName();
        if (!MANIFEST_FILENAME.equalsIgnoreCase(entryName)) {
            throw new RuntimeException("No " + MANIFEST_FILENAME + " found"); //NOI18N
        }
        // Use a ByteArrayOutputStream to avoid charset problems.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int c;
        // ZipInputStream.read returns -1 at the end of the current entry, so only the manifest's
        // bytes are copied.
        while ((c = zipStream.read()) >= 0) {
            baos.write(c);
        }
        String manifestContent = new String(baos.toByteArray());
        int indexOfClasspath = manifestContent.indexOf(CLASS_PATH);
        // For a manifest holding 'Class-Path: a.jar b.jar' the result starts with 'a.jar b.jar',
        // followed by the rest of the manifest text.
        return (indexOfClasspath == -1)
                ? null
                : manifestContent.substring(indexOfClasspath + CLASS_PATH.length());
    }

    //TODO: Error handling or proper HTML/XML parsing
    public void readBatSystemName() throws IOException {
        // Sets deviceName to the text between the first '<title>' and the first '</title>' of the
        // base page; both tags are matched in lower case only.
        URLConnection connection = baseURL.openConnection();
        connection.connect();
        try (InputStream is = connection.getInputStream()) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            int ch;
            while ((ch = is.read()) >= 0) {
                bos.write(ch);
            }

            String html = new String(bos.toByteArray());
            int start = html.indexOf("<title>");
            int end = html.indexOf("</title>");
            // 7 is the length of '<title>', so the substring starts right after the opening tag.
            deviceName = html.substring(start + 7, end);
        }
    }

    //TODO: Error handling or proper HTML/XML parsing
    public void readHiOS7DeviceInfoXml() throws MalformedURLException, IOException, ParserConfigurationException, SAXException {

        // Fetch and parse the device info of the HiOS 7 device
        URL url = new URL(baseURL, "deviceInfo.xml");
        URLConnection connection = url.openConnection();
        connection.connect();

        InputStream is = connection.getInputStream();
        SAXParserFactory spf = SAXParserFactory.newInstance();
        // Do not resolve external entities or DTDs from the device's document
        spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        spf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        SAXParser saxParser = spf.newSAXParser();
        XMLReader xmlReader = saxParser.getXMLReader();
        // The handler writes productFamilyId, productFamilyName and deviceName straight into this
        // inspector while parsing.
        HiOS7DeviceInfoXmlHandler dih = new HiOS7DeviceInfoXmlHandler();
        xmlReader.setContentHandler(dih);
        xmlReader.parse(new InputSource(is));

    }

    /**
     * Returns true when the text after the first 'login_device_text>' marker, up to the next
     * '</div>', contains any of the given names. The text is lowercased but the names are not, so
     * only lowercase names can match; a missing marker or closing tag gives false.
     */
    public boolean isGecko(String[] geckoOemNames) throws MalformedURLException, IOException, ParserConfigurationException, SAXException {

        // Check deviceName
        URLConnection connection = baseURL.openConnection();
        connection.connect();
        try (InputStream is = connection.getInputStream()) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            int ch;
            while ((ch = is.read()) >= 0) {
                bos.write(ch);
            }
            String html = new String(bos.toByteArray());
            int start = html.indexOf("login_device_text>");
            if (start < 0) {
                return false;
            }
            int end = html.indexOf("</div>", start);
            if (end < 0) {
                return false;
            }
            // 18 is the length of 'login_device_text>', so the name starts right after the marker.
            deviceName = html.substring(start + 18, end).trim();
            String deviceNameLower = deviceName.toLowerCase();
            for (String s : geckoOemNames) {
                if (deviceNameLower.contains(s)) {
                    return true;
                }
            }
            return false;
        }

    }

    /**
     * Sets deviceName from the page title and checks it for 'owl' and 'm12' in any case.
     */
    public boolean isOwl(boolean m12) throws MalformedURLException, IOException, ParserConfigurationException, SAXException {
        // Check deviceName
        URLConnection connection = baseURL.openConnection();
        connection.connect();
        try (InputStream is = connection.getInputStream()) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            int ch;
            while ((ch = is.read()) >= 0) {
                bos.write(ch);
            }
            String html = new String(bos.toByteArray());
            int start = html.indexOf("<title>");
            if (start < 0) {
                return false;
            }
            int end = html.indexOf("</title>", start);
            if (end < 0) {
                return false;
            }
            deviceName = html.substring(start + 7, end).trim();

            boolean isM12Device = deviceName.toLowerCase().contains("m12");
            boolean isOwlDevice = deviceName.toLowerCase().contains("owl");

            // With m12 set, the title must contain both words; without it, the title must contain
            // 'owl' and must not contain 'm12'. A title 'owl m12' gives true only for m12 = true.
            return (m12) ? (isOwlDevice && isM12Device) : (isOwlDevice && !isM12Device);
        }

    }

    /**
     * Returns true and sets deviceName when the config script has a line starting with 'var
     * configSwitchName'; returns false when no line does.
     */
    boolean isHiSCOM() throws IOException {
        // The leading slash makes the path absolute, so only the scheme, host and port of baseURL
        // are kept.
        URL url = new URL(baseURL, "/lib/config.js");
        URLConnection connection = url.openConnection();
        connection.connect();

        try (InputStream is = connection.getInputStream()) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            int ch;
            while ((ch = is.read()) >= 0) {
                bos.write(ch);
            }
            String json = new String(bos.toByteArray());
            BufferedReader reader = new BufferedReader(new StringReader(json));
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                if (line.startsWith("var configSwitchName")) {
                    // Takes the text between the first '=' and the first ';' and strips quotes and
                    // spaces: 'var configSwitchName = "BN12";' gives 'BN12'. A line without '=' or
                    // ';' throws StringIndexOutOfBoundsException.
                    deviceName = line.substring(line.indexOf("=") + 1, line.indexOf(";")).replace("\"", "").trim();
                    return true;
                }
            }

            return false;
        }
    }

    ImageResolver.OemProduct getOemProduct(String configSwitchName) {
        // matches needs the whole string to fit: 'BN12' gives the DIN rail product, 'BN1234' the
        // 19 inch product, and 'BN123' or 'bn12' throw IllegalArgumentException.
        if (configSwitchName.matches("BN[0-9]{2}")) {
            return ImageResolver.OemProduct.HISCOM_DIN_RAIL;
        } else if (configSwitchName.matches("BN[0-9]{4}")) {
            return ImageResolver.OemProduct.HISCOM_19_INCH;
        } else {
            throw new IllegalArgumentException("Invalid device type");
        }
    }

    /**
     * @return the productFamilyName
     */
    public String getProductFamilyName() {
        return productFamilyName;
    }

    /**
     * @return the productFamilyId
     */
    public String getProductFamilyId() {
        return productFamilyId;
    }

    /**
     * @return the deviceName
     */
    public String getDeviceName() {
        return deviceName;
    }

    /**
     * Return the archive name.
     */
    public String getArchive() {
        return this.archive;
    }

    /**
     * Return the page's title.
     */
    public String getTitle() {
        return this.title;
    }

    /**
     * Return the jar's URL
     */
    public URL getJarURL() {
        return this.jarURL;
    }

    /**
     * Return the name of the applet's main class.
     */
    public String getCode() {
        return this.code;
    }

    /**
     * Return the applets stub where the parameters are stored.
     */
    public AppletStarterStub getAppletStub() {
        return this.appletStub;
    }

    @Override
    public String toString() {
        return "Code: " + code;
    }

    /**
     * Evaluates the page's script against dummy browser objects and
     * interprets the text it writes to the document.
     *
     * @throws ScriptException
     */
    private void evaluateScript() throws ScriptException, IOException {
        if (!script.isEmpty()) {
            // Only pairs of newlines are joined: a run of three becomes two.
            script = script.replace("\n\n", "\n");
            // The page's script reaches no Java class; it sees only the dummy objects bound below
            ScriptEngine engine = new NashornScriptEngineFactory().getScriptEngine(className -> false);
            // The bound objects become global variables of the script: navigator, window, document
            // and domain.
            Map map = new HashMap();
            // Dummy navigator object
            map.put("navigator", new Navigator());

            // Dummy Window object
            map.put("window", new Window());

            map.put("document", new Document());
            map.put("domain", domain);
            engine.setBindings(new SimpleBindings(map), ScriptContext.GLOBAL_SCOPE);
            // Document.content is static and shared by every Document, so it is cleared before
            // each run to drop text written by earlier scripts.
            Document.content.setLength(0);
            engine.eval(script);
            // The text written by document.writeln is parsed as HTML, so parameters and applet
            // tags produced by the script reach the stub.
            interpreteEmbedDocument(new StringReader(Document.content.toString()));
        }
    }

    /**
     * This class performs the actual data extraction from the HTML page.
     */
    private class AppletDocument extends HTMLDocument {

        private AppletDocument() {
            super(new StyleSheet());
            // The document ignores charset directives in the page, so a meta charset tag cannot
            // make the parser restart with another encoding.
            putProperty("IgnoreCharsetDirective", Boolean.valueOf(true));
            putProperty("content-type", "text/html");
            putProperty("content-encoding", "charset=UTF-8");

        }

        /**
         * Prints each document property to standard output.
         */
        void print() {
            Dictionary dict = getDocumentProperties();
            Enumeration e = dict.keys();
            while (e.hasMoreElements()) {
                Object key = e.nextElement();
                System.out.println("Key: " + key + ", Value: " + dict.get(key));
            }
        }

        /**
         * Returns a reader that adds field extraction on top of the normal document building,
         * since every callback first calls the HTMLReader version.
         */
        public HTMLEditorKit.ParserCallback getReader(int pos) {
            return new HTMLReader(pos) {
                // Track whether the parser is inside a title or a script element, so text and
                // comments are only used there.
                boolean inTitle = false, inScript = false;

                // Errors are stored instead of being passed on, so malformed HTML does not stop
                // the parse.
                public void handleError(String error, int pos) {
                    errorList.add(new ErrorInfo(error, pos));
                }

                public void handleSimpleTag(HTML.Tag t, MutableAttributeSet s, int pos) {
                    super.handleStartTag(t, s, pos);
                    Object name = s.getAttribute(HTML.Attribute.NAME);
                    Object value = s.getAttribute(HTML.Attribute.VALUE);
                    // Any simple tag with both a name and a value attribute, such as '<param
                    // name="a" value="b">', adds the parameter a=b.
                    if (name != null && value != null) {
                        getAppletStub().addParameter(name.toString(), value.toString());
                    }
                }

                public void handleEndTag(HTML.Tag tag, int i) {
                    super.handleEndTag(tag, i);
                    if (tag.equals(HTML.Tag.TITLE)) {
                        inTitle = false;
                    } else if (tag.equals(HTML.Tag.SCRIPT)) {
                        inScript = false;
                    }
                }

                public void handleText(char[] chars, int i) {
                    super.handleText(chars, i);
                    String txt = new String(chars, 0, chars.length);
                    // Each text chunk inside the title replaces the one before, so the last chunk
                    // wins.
                    if (inTitle) {
                        title = txt;
                    }
                }

                public void handleComment(char data[], int pos) {
                    String txt = new String(data, 0, data.length);
                    // Script bodies reach this reader as comment callbacks; each chunk inside a
                    // script element is appended, with ';' between chunks so separate scripts stay
                    // separate statements.
                    if (inScript) {
                        if (!script.isEmpty()) {
                            script = script + ";";
                        }
                        script = script + txt;
                    }
                }

                public void handleStartTag(HTML.Tag t, MutableAttributeSet s, int pos) {
                    super.handleStartTag(t, s, pos);
                    if (t.equals(HTML.Tag.SCRIPT)) {
                        inScript = true;
                    } else if (t.equals(HTML.Tag.TITLE)) {
                        inTitle = true;
                    } else if (t.equals(HTML.Tag.APPLET)) {
                        // Get the parameters from the tag
                        Enumeration e = s.getAttributeNames();
                        // Only the code, codebase and archive attributes are used; other HTML
                        // attributes are logged at INFO level, and keys that are not
                        // HTML.Attribute values are skipped.
                        while (e.hasMoreElements()) {
                            Object key = e.nextElement();
                            if (key instanceof HTML.Attribute) {
                                HTML.Attribute attr = (HTML.Attribute) key;
                                if (attr.equals(HTML.Attribute.CODE)) {
                                    code = s.getAttribute(attr).toString();
                                } else if (attr.equals(HTML.Attribute.CODEBASE)) {
                                    appletStub.setCodeBase(s.getAttribute(attr).toString());
                                } else if (attr.equals(HTML.Attribute.ARCHIVE)) {
                                    archive = s.getAttribute(attr).toString();
                                } else {
                                    LOGGER.log(Level.INFO, "not used: {0} = {1}", //$NON-NLS-1$
                                            new Object[]{key, s.getAttribute(key)});
                                }
                            }
                        }
                    }
                }
            };
        }
    }

    /**
     * This class extracts the parameters and the applet tag from the HTML
     * written by the page's script.
     */
    private class ObjectDocument extends HTMLDocument {

        private ObjectDocument() {
            super(new StyleSheet());
            putProperty("IgnoreCharsetDirective", Boolean.valueOf(true));
            putProperty("content-type", "text/html");
            putProperty("content-encoding", "charset=UTF-8");
        }

        /**
         * Reader for the HTML written by the page's script; it collects parameters and handles
         * applet tags that arrive as plain text.
         */
        public HTMLEditorKit.ParserCallback getReader(int pos) {
            return new HTMLReader(pos) {

                public void handleSimpleTag(HTML.Tag t, MutableAttributeSet s, int pos) {
                    super.handleStartTag(t, s, pos);
                    Object name = s.getAttribute(HTML.Attribute.NAME);
                    Object value = s.getAttribute(HTML.Attribute.VALUE);
                    if (name != null && value != null) {
                        getAppletStub().addParameter(name.toString(), value.toString());
                    }
                }

                public void handleText(char[] chars, int i) {
                    super.handleText(chars, i);
                    String txt = new String(chars, 0, chars.length);
                    // The check is case sensitive, so only text starting with upper-case '<APPLET'
                    // is parsed again; a new AppletDocument sets code, code base, archive and
                    // parameters from it.
                    if (txt.startsWith("<APPLET")) {
                        try {
                            new HTMLEditorKit().read(new StringReader(txt), new AppletDocument(), 0);
                        } catch (IOException ioe) {
                            throw new RuntimeException(ioe);
                        } catch (BadLocationException ble) {
                            throw new RuntimeException(ble);
                        }
                    }
                }

                // Passes start tags on unchanged; applet tags are only picked up through the text
                // check above.
                public void handleStartTag(HTML.Tag t, MutableAttributeSet s, int pos) {
                    super.handleStartTag(t, s, pos);
                }
            };
        }
    }

    /**
     * A dummy class to track references by JavaScript code.
     */
    static public class Navigator {

        /**
         * Fixed values returned to scripts that read navigator.userAgent or navigator.appName.
         */
        public String userAgent = " MSIE Win";
        public String appName = " Netscpe SUN ";
    }

    /**
     * A dummy class to track references by JavaScript code.
     */
    static public class Document {

        /**
         * Shared by all Document instances; evaluateScript clears it before each script and reads
         * it afterwards.
         */
        public static StringBuffer content = new StringBuffer();

        public Document() {
        }

        /**
         * Appends with no line break, so several writeln calls produce one continuous string.
         */
        public void writeln(String s) {
            content.append(s);
        }
    }

    /**
     * A dummy class to track references by JavaScript code.
     */
    static public class Screen {

        /**
         * Fixed width returned to scripts that read window.screen.availWidth.
         */
        public Integer availWidth = 800;

        public Screen() {
        }
    }

    /**
     * A dummy class to track references by JavaScript code.
     */
    static public class Window {

        /**
         * Gives scripts a window.screen object so that reading window.screen.availWidth works.
         */
        public Screen screen = new Screen();

        public Window() {
        }
    }

    /*
    <family id="GS6">
        <name>GRS / RED Switch</name>
    </family>

    The device's own name element holds space separated hexadecimal character codes.
     */
    public class HiOS7DeviceInfoXmlHandler extends DefaultHandler {

        /**
         * Holds only the chunk most recently passed to characters, which can include whitespace
         * between elements.
         */
        String text;

        public void startElement(String uri, String localName,
                String qName, Attributes atts) throws SAXException {

            // The family id is read from the start tag's attribute because the text has not
            // arrived yet.
            if ("family".equals(qName)) {
                productFamilyId = atts.getValue("id");
            }

        }

        public void endElement(String uri, String localName,
                String qName) throws SAXException {
            if ("family".equals(qName)) {
                // Takes whatever character chunk came last before the family end tag.
                productFamilyName = text;
            } else if ("name".equals(qName)) {
                // Splits the name text on single spaces and turns each part from hexadecimal into
                // one char: '48 69' becomes 'Hi'. A part that is not hexadecimal throws
                // NumberFormatException.
                String[] cc = text.split(" ");

                deviceName = "";
                for (String c : cc) {
                    int code = Integer.parseInt(c, 16);
                    deviceName += (char) code;
                }

            }
        }

        public void characters(char[] ch, int start, int length)
                throws SAXException {
            // Replaces the text instead of adding to it, so element text the parser splits into
            // several chunks keeps only the last chunk.
            text = new String(ch, start, length);
        }

    }

}
