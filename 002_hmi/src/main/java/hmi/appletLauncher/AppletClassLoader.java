package hmi.appletLauncher;

import hmi.appletLauncher.wrappers.AppContextWrapper;
import hmi.appletLauncher.wrappers.AppletThreadGroupWrapper;

import java.net.URL;
import java.net.URLClassLoader;

/**
 * Loads an applet from its local jars. In AppContext mode the applet gets a thread group of its own
 * with a new AppContext (and so its own event dispatch thread).
 */
public class AppletClassLoader extends URLClassLoader {

  private final boolean useAppContext;
  private ThreadGroup threadGroup;
  AppContextWrapper appContextWrapper;

  public AppletClassLoader(URL[] urls, ClassLoader parent, boolean useAppContext) {
    super(urls, parent);
    this.useAppContext = useAppContext;
  }

  /**
   * Returns the applet's thread group, created on the first call. JDK 17 has no
   * sun.applet.AppletThreadGroup, then a plain thread group is used.
   * In AppContext mode a new AppContext is created in the group.
   *
   * @return the thread group
   */
  synchronized ThreadGroup getThreadGroup() {
    if (threadGroup == null) {
      String name = "applet-" + getURLs()[0];
      threadGroup = new AppletThreadGroupWrapper(name).getThreadGroup();
      if (threadGroup == null) {
        threadGroup = new ThreadGroup(name);
        threadGroup.setMaxPriority(Thread.NORM_PRIORITY - 1);
      }
      if (useAppContext) {
        AppContextCreator creator = new AppContextCreator(threadGroup);
        creator.setContextClassLoader(this);
        creator.start();
        synchronized (creator.syncObject) {
          while (!creator.created) {
            try {
              creator.syncObject.wait();
            } catch (InterruptedException e) {
              Thread.currentThread().interrupt();
              break;
            }
          }
        }
        appContextWrapper = creator.appContextWrapper;
      }
    }
    return threadGroup;
  }
}
