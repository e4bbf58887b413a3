package hmi.network.http.cors;

import hmi.network.http.HttpMessage;

/**
 * Adds the CORS response headers that a {@link CORSResourceSharingPolicy} allows to the response of a cross-origin request.
 */
public class CORSResponseFilter {

    private final CORSResourceSharingPolicy policy;

    /**
     * @param policy the policy of the requested resource; null shares nothing
     */
    public CORSResponseFilter(CORSResourceSharingPolicy policy)
    {
        this.policy = policy;
    }

    /**
     * @param request the received request
     * @param response the response to the request
     */
    public void filter(HttpMessage request, HttpMessage response)
    {
        if (policy == null || !CORSUtils.isCORSRequest(request))
        {
            return;
        }
        String origin = request.getStringParameterValue("Origin");
        if (policy.getOrigins().contains("*"))
        {
            response.setRequestProperty("Access-Control-Allow-Origin", "*");
        }
        else if (policy.getOrigins().contains(origin))
        {
            response.setRequestProperty("Access-Control-Allow-Origin", origin);
        }
        else
        {
            return;
        }
        if (!policy.getMethods().isEmpty())
        {
            response.setRequestProperty("Access-Control-Allow-Methods", CORSUtils.buildHeaderValue(policy.getMethods()));
        }
        if (!policy.getHeaders().isEmpty())
        {
            response.setRequestProperty("Access-Control-Allow-Headers", CORSUtils.buildHeaderValue(policy.getHeaders()));
        }
    }
}
