package hmi.appletLauncher.wrappers;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Allows calls to methods of the underlying peer object.
 */
public class AbstractWrapper
{

    /**
     * The underlying peer object
     */
    private final Object peerObject;

    /**
     * {@see AbstractWrapper}
     * @param peerObject 
     */
    protected AbstractWrapper(Object peerObject)
    {
        this.peerObject = peerObject;
    }

    /**
     * Gets the peer object
     * @return the peer object
     */
    public Object getPeerObject()
    {
        return peerObject;
    }

    /**
     * Calls a static method in the class <code>className</code> with the given
     * <code>methodname</code>.
     * Do not use this method on non-static methods!
     * @param className the name of the class in which the static method is
     * defined.
     * @param methodName the name of the static method
     * @return the return value of the executed method
     */
    protected static Object callSimpleStaticMethod(String className, String methodName)
    {
        return callSimpleMethod(className, methodName, null);
    }

    /**
     * Executes the given method of the peer object.
     * @param className the name of a superclass of the peer object class from the method is taken 
     * @param methodName the name of the method reachable with the identifier <code>className</code>.
     * @return the return value of the executed method
     */
    protected Object callSimplePeerMethod(String className, String methodName)
    {
        return callSimpleMethod(className, methodName, peerObject);
    }

    /**
     * Executes the given method in the class <code>className</code> on the
     * object <code>caller</code>.
     * This method is just a wrapper to make the code more readable.
     * @param className the name of the class from the method is taken
     * @param methodName the name of the method in the class reachable with the identifier <code>className</code>.
     * @param caller the object on which the method is called or null if it is static.
     * @return return value of the executed method
     */
    private static Object callSimpleMethod(String className, String methodName, Object caller)
    {
        try
        {
            Class clazz = Class.forName(className);
            Method method = clazz.getDeclaredMethod(methodName);
            return method.invoke(caller);
        } catch (ClassNotFoundException | NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException | InvocationTargetException ex)
        {
            Logger.getLogger(AbstractWrapper.class.getName()).log(Level.WARNING, null, ex);
        }
        return null;
    }
}
