package hmi.appletLauncher.wrappers;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A wrapper for the <code>AppletThreadGroup</code> class.
 */
public class AppletThreadGroupWrapper extends AbstractWrapper
{

    /**
     * {@see AbstractWrapper.AbstractWrapper(java.lang.Object) }
     * @param rootThreadName the name of the thread group
     */
    public AppletThreadGroupWrapper(String rootThreadName)
    {
        super(createAppletThreadGroup(rootThreadName));
    }

    /**
     * Gets the thread group from the peer object
     * @return the thread group of the peer object.
     */
    public ThreadGroup getThreadGroup()
    {
        return (ThreadGroup) getPeerObject();
    }

    /**
     * Creates an AppletThreadGroup with the name <code>rootThreadName</code>.
     * @param rootThreadName the name of the AppletThreadGroup
     * @return the new instance of the AppletThreadGroup
     */
    private static Object createAppletThreadGroup(String rootThreadName)
    {
        try
        {
            Class clazz = Class.forName("sun.applet.AppletThreadGroup");
            Constructor constructor = clazz.getConstructor(String.class);
            return constructor.newInstance(rootThreadName);
        } catch (ClassNotFoundException | NoSuchMethodException | SecurityException | InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException ex)
        {
            Logger.getLogger(AppletThreadGroupWrapper.class.getName()).log(Level.WARNING, null, ex);
        }
        return null;
    }
}
