package hmi.appletLauncher.wrappers;

/**
 * A wrapper for the <code>AppContext</code> class.
 */
public class AppContextWrapper extends AbstractWrapper
{

    /**
     * {@see AbstractWrapper#AbstractWrapper(java.lang.Object) }
     * @param peerObject
     */
    private AppContextWrapper(Object peerObject)
    {
        super(peerObject);
    }

    /**
     * Creates a new AppContext
     * @return a new AppContext
     */
    public static AppContextWrapper createNewAppContext()
    {
        return new AppContextWrapper(callSimpleStaticMethod("sun.awt.SunToolkit", "createNewAppContext"));
    }
}
