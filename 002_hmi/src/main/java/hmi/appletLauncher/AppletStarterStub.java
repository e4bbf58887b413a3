/*
 * Supplies an applet with its host environment outside a browser: a parameter map, one shared
 * context object, and document and code base URLs. Callers fill parameters and the document base
 * before the applet starts asking, since getCodeBase falls back on both.
 */
package hmi.appletLauncher;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class AppletStarterStub implements AppletStub {

  private Map<String, String> parameters = new HashMap<String, String>();
  private AppletStarterContext context = new AppletStarterContext();
  private String codeBase;
  private URL documentBase;

  public boolean isActive() {
    return true;
  }

  public void setDocumentBase(URL documentBase) {
    this.documentBase = documentBase;
  }

  public URL getDocumentBase() {
    return documentBase;
  }

  public void setCodeBase(String codeBase) {
    this.codeBase = codeBase;
  }

  public URL getCodeBase() {
    try {
      if (codeBase == null) {
        String paraCodebase = parameters.get("CODEBASE");
        if (paraCodebase == null) {
          return documentBase;
        } else {
          // Caches the CODEBASE parameter, so later parameter changes no longer affect the code
          // base.
          codeBase = paraCodebase;
        }
      }
      if (codeBase.equals("/")) {
        return new URL(documentBase.getProtocol(), documentBase.getHost(), documentBase.getPort(), "");
      }
      return new URL(codeBase);
    } catch (MalformedURLException ex) {
      try {
        return new URL(documentBase, codeBase);
      } catch (MalformedURLException ex1) {
        ex.printStackTrace();
      }
    }
    return null;
  }

  public String getParameter(String name) {
    return parameters.get(name);
  }

  public Iterable<Map.Entry<String, String>> getParameterEntries() {
    return parameters.entrySet();
  }

  public void addParameter(String parameterName, String value) {
    parameters.put(parameterName, value);
  }

  public void addParameterEntries(Iterable<Map.Entry<String, String>> params) {
    for (Map.Entry<String, String> param : params) {
      parameters.put(param.getKey(), param.getValue());
    }
  }

  public AppletContext getAppletContext() {
    return context;
  }

  /**
   * Resize requests are ignored.
   */
  public void appletResize(int width, int height) {
  }
}
