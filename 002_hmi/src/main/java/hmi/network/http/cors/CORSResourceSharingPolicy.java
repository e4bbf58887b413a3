/*
 * Holds the origins, methods and headers that a resource shares with cross-origin requests. Each
 * list is empty until its setter is called.
 */
package hmi.network.http.cors;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The origins, methods and headers a resource shares with cross-origin requests.
 */
public class CORSResourceSharingPolicy {

    /**
     * Each setter wraps its array with Arrays.asList, which gives a fixed-size view of that array.
     * Later changes to the caller's array show through here.
     */
    private List<String> origins = Collections.emptyList();

    private List<String> methods = Collections.emptyList();

    private List<String> headers = Collections.emptyList();

    public List<String> getOrigins()
    {
        return origins;
    }

    public void setOrigins(String... origins)
    {
        this.origins = Arrays.asList(origins);
    }

    public List<String> getMethods()
    {
        return methods;
    }

    public void setMethods(String... methods)
    {
        this.methods = Arrays.asList(methods);
    }

    public List<String> getHeaders()
    {
        return headers;
    }

    public void setHeaders(String... headers)
    {
        this.headers = Arrays.asList(headers);
    }
}
