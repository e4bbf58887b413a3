/*
 * Checked exception that keeps a Throwable and a map of header fields given at construction;
 * getHeaderFields returns that same map reference.
 */
package hmi.appletLauncher.exceptions;

import java.util.List;
import java.util.Map;

public class AppletInspectorException
    extends java.lang.Exception
{
    private final Throwable cause;
    /**
     * Maps each field name to its list of values; null if the caller passed null.
     */
    private final Map<String, List<String>> headerFields;


    public AppletInspectorException( Throwable cause, Map<String,List<String>> headerFields )
    {
        this.cause = cause;
        this.headerFields = headerFields;
    }

    public Map<String,List<String>> getHeaderFields()
    {
        return headerFields;
    }
}
