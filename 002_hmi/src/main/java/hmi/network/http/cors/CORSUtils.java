/*
 * Classifies HTTP messages as CORS preflight or simple requests by their method and whether an
 * Origin parameter exists, checks methods and headers against the CORS simple sets, and joins or
 * splits comma-separated header values. All helpers are static; isCORSRequest combines the two
 * classifiers.
 */
package hmi.network.http.cors;

import hmi.network.http.HttpMessage;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public final class CORSUtils {

    private CORSUtils()
    {}

    public static boolean isCORSSimpleRequest(HttpMessage message)
    {
        // Excluding preflights keeps the two classes disjoint, so an OPTIONS message with Origin
        // is never also simple.
        return !isCORSPreflightRequest(message) && message.existsParameter("Origin");
    }

    public static boolean isCORSPreflightRequest(HttpMessage message)
    {
        return HttpMessage.Method.OPTIONS.equals(message.getMethod())
                && message.existsParameter("Origin");
    }

    public static boolean isCORSRequest(HttpMessage message)
    {
        return isCORSSimpleRequest(message) || isCORSPreflightRequest(message);
    }

    public static boolean isSimpleMethod(String method)
    {
        return HttpMessage.Method.GET.toString().equalsIgnoreCase(method)
                || HttpMessage.Method.HEAD.toString().equalsIgnoreCase(method)
                || HttpMessage.Method.POST.toString().equalsIgnoreCase(method);
    }

    public static boolean isSimpleHeader(String header, String mediaType)
    {
        // Content-Type counts as simple only with one of three media types, compared whole and
        // case-insensitively, so "text/plain; charset=utf-8" does not match.
        return "Accept".equalsIgnoreCase(header) || "Accept-Language".equalsIgnoreCase(header)
                || "Content-Language".equalsIgnoreCase(header)
                || ("Content-Type".equalsIgnoreCase(header) && "application/x-www-form-urlencoded"
                        .equalsIgnoreCase(mediaType))
                || ("Content-Type".equalsIgnoreCase(header) && "multipart/form-data"
                        .equalsIgnoreCase(mediaType))
                || ("Content-Type".equalsIgnoreCase(header) && "text/plain"
                        .equalsIgnoreCase(mediaType));
    }

    public static String buildHeaderValue(List<String> valueList)
    {
        StringBuilder sb = new StringBuilder();
        Iterator<String> iter = valueList.iterator();
        // The separator starts empty so no comma precedes the first value: ["a","b"] gives "a,b",
        // and an empty list gives "".
        String sep = "";
        while (iter.hasNext())
        {
            sb.append(sep).append(iter.next());
            sep = ",";
        }
        return sb.toString();
    }

    public static List<String> splitHeaderValue(String headerValue)
    {
        // Spaces are not trimmed, so "a, b" yields "a" and " b"; the list from Arrays.asList is
        // fixed-size.
        return Arrays.asList(headerValue.split(","));
    }


}
