package hmi.network.http;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Represents an http message.
 */
public class HttpMessage
{

    private final static String HTTP_VERSION_1_1 = "HTTP/1.1";
    public final static String PARAM_TRANSFERENCODING = "Transfer-Encoding";
    public final static String PARAM_CONTENTLENGTH = "Content-Length";
    public final static String PARAM_AUTHORIZATION = "Authorization";
    public final static String PARAM_CONTENT_ENCODING = "Content-Encoding";
    public final static String PARAM_CONTENT_LANGUAGE = "Content-Language";
    public final static String PARAM_CONTENT_TYPE = "Content-Type";
    public final static String PARAM_ACCEPT_ENCODING = "Accept-Encoding";
    public final static String PARAM_ACCEPT_LANGUAGE = "Accept-Language";
    public final static String PARAM_ACCEPT = "Accept";
    final static String PARAM_SEP = "\r\n";
    private final static String PARAM_SP = " ";
    private final static String HEADER_SEP = PARAM_SEP + PARAM_SEP;
    private byte[] content;
    private final StatusCode statusCode;
    private final Method method;
    private final String requestURI;
    private String httpVersion;
    private String reasonPhrase;

    public static enum StatusCode
    {

        ST_SUCCESS_OK(200, "Ok"), ST_REDIRECT_SEE_OTHER(303), CT_BAD_REQUEST(400, "Bad Request"), CT_UNAUTHORIZED(401,
                "Authorization Required"), CT_NOT_FOUND(404, "Not Found"), CT_METHOD_NOT_ALLOWED(405,
                "Method not allowed"), ST_SERV_ERR_INTERNAL_SERVER_ERROR(500), ST_SERV_ERR_SERVICE_UNAVAILABLE(503);

        private static StatusCode fromIntValue(int statusCode)
        {
            if (statusCode == ST_SUCCESS_OK.id)
                return ST_SUCCESS_OK;
            if (statusCode == ST_REDIRECT_SEE_OTHER.id)
                return ST_REDIRECT_SEE_OTHER;
            if (statusCode == CT_BAD_REQUEST.id)
                return CT_BAD_REQUEST;
            if (statusCode == CT_UNAUTHORIZED.id)
                return CT_UNAUTHORIZED;
            if (statusCode == CT_METHOD_NOT_ALLOWED.id)
                return CT_METHOD_NOT_ALLOWED;
            if (statusCode == ST_SERV_ERR_INTERNAL_SERVER_ERROR.id)
                return ST_SERV_ERR_INTERNAL_SERVER_ERROR;
            if (statusCode == ST_SERV_ERR_SERVICE_UNAVAILABLE.id)
                return ST_SERV_ERR_SERVICE_UNAVAILABLE;
            if (statusCode == CT_NOT_FOUND.id)
                return CT_NOT_FOUND;
            throw new IllegalArgumentException("StatusCode unknown: " + statusCode);
        }
        private final int id;
        private final String reasonPhrase;

        StatusCode(int id)
        {
            this.id = id;
            this.reasonPhrase = null;
        }

        StatusCode(int id, String reasonPhrase)
        {
            this.id = id;
            this.reasonPhrase = reasonPhrase;
        }

        public int intValue()
        {
            return this.id;
        }

        public String reasonPhrase()
        {
            return reasonPhrase;
        }

        @Override
        public String toString()
        {
            return id + " " + reasonPhrase;
        }
    }
    private Map<String, String> requestMap = new HashMap<>();

    public static enum Method
    {

        OPTIONS, GET, HEAD, POST, PUT, DELETE, TRACE, CONNECT

    };

    public HttpMessage(InputStream is) throws IOException
    {
        StringBuilder header = getHeaderData(is);
        if (header.toString().startsWith(HTTP_VERSION_1_1))
        {
            method = null;
            requestURI = null;
            String statusLine = header.substring(header.indexOf("HTTP") + "HTTP/".length(), header.indexOf(PARAM_SEP));
            String[] statusLineParts = statusLine.split(PARAM_SP, 3);
            httpVersion = statusLineParts[0];
            statusCode = StatusCode.fromIntValue(Integer.parseInt(statusLineParts[1]));
            reasonPhrase = statusLineParts[2];
        }
        else
        {
            String[] s = header.toString().split(PARAM_SP, 3);
            method = Method.valueOf(s[0].trim());
            requestURI = s[1].trim();
            statusCode = null;
        }
        int sep = header.indexOf(PARAM_SEP);
        readHeaderParameter(header.toString().substring(sep + PARAM_SEP.length()));
        if (isRequestMsg())
        {
            // GET and OPTIONS requests carry no content
            if (!getMethod().equals(Method.GET) && !getMethod().equals(Method.OPTIONS))
            {
                readHTTPContent(is);
            }
        }
        else
        {
            readHTTPContent(is);
        }
    }

    protected HttpMessage(Method method, String requestURI)
    {
        this.method = method;
        this.statusCode = null;
        this.requestURI = requestURI;
    }

    protected HttpMessage(StatusCode statusCode)
    {
        this.statusCode = statusCode;
        this.method = null;
        this.requestURI = null;
        this.reasonPhrase = statusCode.reasonPhrase();
    }

    public static HttpMessage buildRequestMessage(Method method, String requestURI)
    {
        return new HttpMessage(method, requestURI);
    }

    public static HttpMessage buildResponseMessage(StatusCode statusCode)
    {
        return new HttpMessage(statusCode);
    }

    public static HttpMessage buildResponseMessage(StatusCode statusCode, String reasonPhrase)
    {
        HttpMessage m = new HttpMessage(statusCode);
        m.reasonPhrase = reasonPhrase;
        return m;
    }

    public byte[] getContent()
    {
        return content;
    }

    public byte[] getContentData() throws IOException
    {
        return isGzipped() ? gunzip(content) : content;
    }

    private boolean isGzipped()
    {
        String contentEncoding = getStringParameterValue(PARAM_CONTENT_ENCODING);
        return (contentEncoding != null && contentEncoding.equals("gzip"));
    }

    private byte[] gzip(byte[] data)
    {
        try
        {
            try (ByteArrayOutputStream gzipStream = new ByteArrayOutputStream())
            {
                try (GZIPOutputStream gzipOut = new GZIPOutputStream(gzipStream))
                {
                    gzipOut.write(data, 0, data.length);
                    gzipOut.finish();
                    return gzipStream.toByteArray();
                }
            }
        }
        catch (IOException ex)
        {
            throw new RuntimeException("Program error");
        }
    }

    private byte[] gunzip(byte[] data) throws IOException
    {
        try (ByteArrayInputStream gzipStream = new ByteArrayInputStream(data))
        {
            try (GZIPInputStream gzipIn = new GZIPInputStream(gzipStream))
            {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                while (true)
                {
                    int value = gzipIn.read();
                    if (value == -1)
                    {
                        break;
                    }
                    out.write(value);
                }
                return out.toByteArray();
            }
        }
    }

    public void setRequestProperty(String key, String value)
    {
        requestMap.put(key, value);
    }

    public HttpMessage.StatusCode getStatusCode()
    {
        return statusCode;
    }

    private boolean isContentEmpty()
    {
        return content == null;
    }

    public byte[] getCompleteMsg()
    {
        requestMap.remove(PARAM_CONTENTLENGTH);
        byte[] c = isContentEmpty() ? new byte[0] : content;
        if (isGzipped())
        {
            c = gzip(c);
        }
        setRequestProperty(PARAM_CONTENTLENGTH, Integer.toString(c.length));
        StringBuilder s = new StringBuilder(buildHeader());
        s = s.append(PARAM_SEP);
        byte[] completeMsg = new byte[s.toString().getBytes().length + c.length];
        System.arraycopy(s.toString().getBytes(), 0, completeMsg, 0, s.toString().getBytes().length);
        System.arraycopy(c, 0, completeMsg, s.toString().getBytes().length, c.length);
        return completeMsg;
    }

    public void setContent(byte[] content)
    {
        this.content = content;
    }

    /**
     *
     * TODO: multiple entries of the same parameter ....
     */
    private void readHeaderParameter(String headerParameter) throws IOException
    {
        String headerParamters = headerParameter;
        while (!headerParamters.equals(PARAM_SEP))
        {
            int sep = headerParamters.indexOf(":");
            int endIndex = headerParamters.indexOf(PARAM_SEP);
            if (endIndex == -1) /** reached end of header parameters */
            {
                endIndex = headerParamters.length();
            }
            String param = headerParamters.substring(0, sep);
            String value = headerParamters.substring(sep + 1, endIndex).trim();
            requestMap.put(param, value);
            headerParamters = headerParamters.substring(endIndex + PARAM_SEP.length());
        }
    }

    private void readHTTPContent(InputStream in) throws IOException
    {
        if (existsParameter(PARAM_TRANSFERENCODING))
        {
            String transferEncoding = getStringParameterValue(PARAM_TRANSFERENCODING);
            if (transferEncoding.equals("chunked"))
            {
                int chunkLength;
                PushbackInputStream pin = new PushbackInputStream(in);
                ByteArrayOutputStream streamContent = new ByteArrayOutputStream();
                do
                {
                    chunkLength = readChunkLength(pin);
                    streamContent.write(readChunkData(chunkLength, pin));
                }
                while (chunkLength != 0);
                content = streamContent.toByteArray();
            }
            else
            {
                throw new ParseException();
            }
        }
        else if (existsParameter(PARAM_CONTENTLENGTH))
        {
            int contentLength;
            try
            {
                contentLength = getIntParameterValue(PARAM_CONTENTLENGTH);

            }
            catch (NumberFormatException e)
            {
                throw new IOException("Cannot get the value of the content length parameter");
            }

            content = new byte[contentLength];
            int bytesRead = in.read(content);
            if (bytesRead == -1)
            {
                throw new IOException("Content is missing, content lenth is: " + contentLength);
            }
            for (int i = bytesRead; i < content.length; i++)
            {
                int read = in.read();
                if (read == -1)
                {
                    throw new IOException("Run out of data for content");
                }
                content[i] = (byte) read;
            }
        }
        else //all data till eof is the content
        {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            int read;
            while ((read = in.read()) != -1)
            {
                baos.write(read);
            }
            content = baos.toByteArray();
        }
    }

    private static byte[] readChunkData(int chunkLength, PushbackInputStream pin) throws IOException
    {
        byte[] content = new byte[chunkLength];
        int bytesRead = pin.read(content);
        for (int i = bytesRead; i < content.length; i++)
        {
            content[i] = (byte) pin.read();
        }
        readSeparator(pin);
        return content;
    }

    private static int readChunkLength(PushbackInputStream in) throws IOException
    {
        ByteArrayOutputStream chunkLength = new ByteArrayOutputStream();
        byte b;
        while (true)
        {
            b = (byte) in.read();
            if ((b >= 48 && b <= 57) || (b >= 'a' && b <= 'f'))
            {
                chunkLength.write(b);
            }
            else
            {
                break;
            }
        }
        in.unread(b);
        readSeparator(in);
        return Integer.parseInt(chunkLength.toString().toUpperCase(), 16);
    }

    private static void readSeparator(InputStream in) throws IOException
    {
        byte crChar = (byte) in.read();
        byte lfChar = (byte) in.read();
        if (crChar != 13 || lfChar != 10)
        {
            throw new IOException("not reading cr lf");
        }
    }

    private int getIntParameterValue(String parameterName) throws NumberFormatException
    {
        return Integer.parseInt(getStringParameterValue(parameterName));
    }

    public String getStringParameterValue(String parameterName)
    {
        String s = requestMap.get(parameterName);
        return s == null ? null : s.trim();
    }

    public boolean existsParameter(String parameterName)
    {
        return requestMap.get(parameterName) == null ? false : true;
    }

    public final HttpMessage.Method getMethod()
    {
        if (isRequestMsg())
        {
            return method;
        }
        else
        {
            throw new RuntimeException();
        }
    }

    public final String getReasonPhrase()
    {
        return reasonPhrase;
    }

    private boolean isRequestMsg()
    {
        return method != null;
    }

    public final String getRequestURI()
    {
        if (isRequestMsg())
        {
            return requestURI;
        }
        else
        {
            throw new RuntimeException("No HTTP request message");
        }
    }

    private StringBuilder buildHeader()
    {
        StringBuilder header = new StringBuilder();
        if (statusCode != null)
        {
            header.append(HTTP_VERSION_1_1).append(PARAM_SP).append(statusCode.intValue()).append(PARAM_SP).append(statusCode.reasonPhrase).append(PARAM_SEP);
        }
        else
        {
            header.append(method).append(PARAM_SP).append(requestURI == null ? "" : requestURI).append(PARAM_SP).append(HTTP_VERSION_1_1).append(PARAM_SEP);
        }

        for (String key : requestMap.keySet())
        {
            header.append(key).append(":").append(PARAM_SP).append(requestMap.get(key)).append(PARAM_SEP);
        }

        return header;
    }

    private StringBuilder getHeaderData(InputStream in) throws IOException
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream(2048);

        int read;
        do
        {
            read = in.read();
            if (read == -1)
            {
                throw new IOException("End of stream reached");
            }
            baos.write(read);
        }
        while (!baos.toString().endsWith(HEADER_SEP));
        StringBuilder header = new StringBuilder(baos.toString());
        return header;
    }

    @Override
    public String toString()
    {
        StringBuilder result = new StringBuilder(buildHeader());

        result.append("\nContent: ");
        byte[] data;
        try
        {
            data = getContentData();
        }
        catch (IOException ex)
        {
            throw new RuntimeException(ex);
        }
        for (byte b : data)
        {
            if (!isISOControl(b))
            {
                result.append((char) b);
            }
            else
            {
                result.append(".");
            }
        }
        return result.toString();
    }

    private boolean isISOControl(byte b)
    {
        return b <= 0x9F && (b >= 0x7F || ((int) b) >>> 5 == 0);
    }
}
