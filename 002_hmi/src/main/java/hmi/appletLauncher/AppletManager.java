package hmi.appletLauncher;

import hmi.appletLauncher.exceptions.UnauthorizedAppletException;
import hmi.appletLauncher.utils.Utils;
import hmi.appletLauncher.wrappers.AppContextWrapper;
import hmi.brandlabeling.base.AbstractCompanyDefaults;
import hmi.common.utils.jar.PackUtilities;

import java.awt.EventQueue;
import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import org.apache.commons.compress.java.util.jar.Pack200;
import java.util.logging.Logger;

import javax.swing.JApplet;

public class AppletManager {

  private final boolean useAppContext;
  private final URL htmlURL;
  private JApplet applet;
  private AppletInspector inspector;
  private AppContextWrapper appContextWrapper;
  protected final static Logger LOGGER = Logger.getLogger(AppletManager.class.getName());
  private ThreadGroup appletThreadGroup;
  private URL[] urls;

  public AppletManager(URL htmlURL,
          boolean useAppContext) {
    this.htmlURL = htmlURL;
    this.useAppContext = useAppContext;
  }

  public URL[] getLocalURLs() {
    return urls;
  }

  public AppletStarterStub getAppletStub() {
    return inspector.getAppletStub();
  }

  public AppletInspector getInspector() {
    return inspector;
  }

  private void checkSignature(Class<?> appletClass) {
    Certificate[] appletCerts = appletClass.getProtectionDomain().getCodeSource().getCertificates();
    if (appletCerts != null) {
      checkSignature((X509Certificate) appletCerts[0]);
    } else {
      checkPrefix(appletClass);
    }
  }

  private void checkSignature(X509Certificate cert) {
    @SuppressWarnings("CPD-START")
    byte[] sigToCheck = cert.getSignature();
    Object[] signatures = (Object[]) 
            AbstractCompanyDefaults.getOEMObject("DEVICE_BROWSER_GLOBAL_APPLET_SIGNATURE");

    for (Object signature : signatures) {
      if (Utils.equals(sigToCheck, (byte[]) signature)) {
        return;
      }
    }

    signatures = (Object[]) AbstractCompanyDefaults.getOEMObject("DEVICE_BROWSER_GLOBAL_APPLET_SIGNATURE_SELF_SIGNED");
    if (signatures != null) {
      for (Object signature : signatures) {
        if (Utils.equals(sigToCheck, (byte[]) signature)) {
          return;
        }
      }
    }
    throw new UnauthorizedAppletException("No valid signature found");
  }

  private void checkPrefix(Class<?> appletClass) throws UnauthorizedAppletException {
    String[] packagePathPrefixes = (String[]) 
        AbstractCompanyDefaults.getOEMObject("DEVICE_BROWSER_GLOBAL_JAR_CLASS_PACKAGE_PREFIX");
    boolean valid;
    if (packagePathPrefixes == null) {
      valid = true;
    } else {
      valid = false;
      for (String packagePathPrefix : packagePathPrefixes) {
        if (appletClass.getName().startsWith(packagePathPrefix)) {
          valid = true;
        }
      }
    }
    if (!valid) {
      throw new UnauthorizedAppletException("No valid prefix path found");
    }
  }

  ThreadGroup getThreadGroup() {
    return appletThreadGroup;
  }

  URL getAddress() {
    return inspector.getBaseURL();
  }

  private static String getFileName(String name) {
    File f = new File(name);
    return f.getName();
  }

  private static String getPath(String name) {
    File parent = new File(name).getParentFile();
    return (parent == null ? null : parent.getPath());
  }

  private class AppletCreator implements Runnable {
    private ClassLoader cl;
    private Throwable throwable = null;

    private AppletCreator(ClassLoader cl) {
      this.cl = cl;
    }

    public void run() {
      try {
        // checked before the class is initialized or instantiated
        Class<?> appletClass = cl.loadClass(inspector.getCode());
        checkSignature(appletClass);
        applet = (JApplet) appletClass.newInstance();

        applet.setStub(inspector.getAppletStub());

        if (useAppContext) {
          EventQueue.invokeAndWait(new Runnable() {
            public void run() {
              applet.init();
              applet.start();
            }
          });
        }
        else {
          applet.init();
          applet.start();
        }
      } catch (Exception e) {
        throwable = e;
      }
    }

  }

  public JApplet createApplet(File saveDir,
          int connectionTimeout,
          String user,
          String password) throws InterruptedException, ConnectException, UnknownHostException, Exception {
    inspector = new AppletInspector(htmlURL);
    inspector.inspect(connectionTimeout);

    String[] libs = new String[0];
    String manifestClasspath = AppletInspector.getManifestClasspath(inspector.getJarURL());
    if (manifestClasspath != null) {
      libs = manifestClasspath.split("[\\s\u0000]+");
      urls = new URL[libs.length + 1];
    }
    else {
      urls = new URL[1];
    }

    String archiveName = getFileName(inspector.getArchive());
    URL jar = null;

    File localFile = save(inspector.getJarURL(), saveDir, archiveName);

    urls[0] = localFile.toURL();

    for (int i = 0; i < libs.length; i++) {
      String archiveDirectoryPath = getPath(inspector.getArchive());
      String lib = libs[i];

      try {
        // code base is absolute and has a protocol name (HTTP/HTTPS)
        if (archiveDirectoryPath == null) {
          jar = new URL(inspector.getAppletStub().getCodeBase() + "/" + lib);
        }
        else {
          jar = new URL(inspector.getAppletStub().getCodeBase() + "/" + archiveDirectoryPath + "/" + lib);
        }
      } catch (MalformedURLException mfe) {
        // code base has no protocol name, take protocol and host from the base URL
        jar = new URL(inspector.getBaseURL().getProtocol(), inspector.getBaseURL().getHost(), inspector.getAppletStub().getCodeBase() + lib);
      }

      localFile = save(jar, saveDir, getFileName(lib));
      urls[i + 1] = localFile.toURL();
    }
    if (inspector.getJarURL().getPath().contains("IndHiVisionSource")) {
      inspector.getAppletStub().addParameter("exitItem", "true");
      inspector.getAppletStub().addParameter("webIfItem", "false");
      inspector.getAppletStub().addParameter("hiConfigItem", "true");
    }
    if (user != null && password != null) {
      inspector.getAppletStub().addParameter("user", user);
      inspector.getAppletStub().addParameter("password", password);
    }
    AppletClassLoader cl = new AppletClassLoader(urls, getClass().getClassLoader().getParent(), useAppContext);
    AppletCreator creator = new AppletCreator(cl);

    if (useAppContext) {
      appletThreadGroup = cl.getThreadGroup();
      Thread t = new Thread(appletThreadGroup, creator);
      t.start();
      t.join();
      appContextWrapper = cl.appContextWrapper;
    } else {
      creator.run();
    }

    if (creator.throwable != null) {
      if (creator.throwable instanceof ConnectException) {
        throw (ConnectException) creator.throwable;
      } else if (creator.throwable instanceof UnknownHostException) {
        throw (UnknownHostException) creator.throwable;
      } else if (creator.throwable instanceof UnauthorizedAppletException) {
        throw (UnauthorizedAppletException) creator.throwable;
      }
      throw new RuntimeException(creator.throwable);
    }

    return applet;
  }

  /**
   * Downloads a jar and unpacks it into the given directory, unless a file
   * with the same name and content length already exists there.
   *
   * @param url URL of the jar.
   * @param directory target directory.
   * @param child file name of the jar.
   *
   * @return the local jar file.
   *
   * @throws IOException if the URL could not be accessed or unpacking failed.
   */
  private File save(URL url, File directory, String child) throws IOException {
    URLConnection aConnection = url.openConnection();
    aConnection.setDoInput(true);
    aConnection.setDoOutput(false);
    aConnection.setUseCaches(false);
    aConnection.setDefaultUseCaches(false);
    aConnection.connect();

    if (aConnection instanceof HttpURLConnection) {
      int responseCode = ((HttpURLConnection) aConnection).getResponseCode();
      if (HttpURLConnection.HTTP_OK != responseCode) {
        System.err.println(url.toString() + " -> ResponseCode: " + responseCode);
        throw new IOException(Integer.toString(responseCode));
      }
    }

    int length = aConnection.getContentLength();

    File outputFile = new File(directory,
            child.substring(0, child.indexOf(".jar")) + "__" + length + ".jar");

    if (!outputFile.exists()) {
      PackUtilities.extract(Pack200.newUnpacker(), aConnection.getInputStream(), outputFile);
    }
    else {
      aConnection.getInputStream().close();
    }
    return outputFile;
  }
}
