package hmi.network.http;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.util.Arrays;
import java.util.Map;
import java.util.Optional;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * HTTP Message helper class
 */
public class HttpMessage {
  private static final String HTTP_VERSION_1_1 = "HTTP/1.1";

  /** HTTP Transference encoding fieldname */
  public static final String PARAM_TRANSFERENCODING = "transfer-encoding";

  /** HTTP Content length fieldname */
  public static final String PARAM_CONTENTLENGTH = "content-length";

  /** HTTP authorization parameter field */
  public static final String PARAM_AUTHORIZATION = "authorization";

  /** HTTP content encoding parameter field */
  public static final String PARAM_CONTENT_ENCODING = "content-encoding";

  /** HTTP content language parameter field */
  public static final String PARAM_CONTENT_LANGUAGE = "content-language";

  /** HTTP content type parameter field */
  public static final String PARAM_CONTENT_TYPE = "content-type";

  /** HTTP request accept encoding field */
  public static final String PARAM_ACCEPT_ENCODING = "accept-encoding";

  /** HTTP request accept language field */
  public static final String PARAM_ACCEPT_LANGUAGE = "accept-language";

  /** HTTP accept field */
  public static final String PARAM_ACCEPT = "accept";

  /** HTTP user agent field */
  public static final String PARAM_USER_AGENT = "user-agent";

  /** HTTP cache control field */
  public static final String PARAM_CACHE_CONTROL = "cache-control";

  /** HTTP connection field */
  public static final String PARAM_CONNECTION = "connection";

  /** HTTP host field */
  public static final String PARAM_HOST = "host";

  static final String PARAM_SEP = "\r\n";

  private static final String PARAM_SP = " ";

  private static final String HEADER_SEP = PARAM_SEP + PARAM_SEP;

  /** HTTP Status Codes, reason phrases and number */
  public enum StatusCode {
    ST_SUCCESS_OK(200, "Ok"),
    ST_REDIRECT_SEE_OTHER(303),
    CT_BAD_REQUEST(400, "Bad Request"),
    CT_UNAUTHORIZED(401, "Authorization Required"),
    CT_NOT_FOUND(404, "Not Found"),
    CT_METHOD_NOT_ALLOWED(405, "Method not allowed"),
    CT_REQUEST_ENTITY_TOO_LARGE(413, "Request Entity Too Large"),
    CT_TOO_MANY_REQUESTS(429, "Too Many Requests"),
    ST_SERV_ERR_INTERNAL_SERVER_ERROR(500),
    ST_SERV_ERR_SERVICE_UNAVAILABLE(503);

    private final int id;
    private final String reasonPhrase;

    private static StatusCode fromIntValue(int statusCode) {
      if (statusCode == ST_SUCCESS_OK.id) {
        return ST_SUCCESS_OK;
      } else if (statusCode == ST_REDIRECT_SEE_OTHER.id) {
        return ST_REDIRECT_SEE_OTHER;
      } else if (statusCode == CT_BAD_REQUEST.id) {
        return CT_BAD_REQUEST;
      } else if (statusCode == CT_REQUEST_ENTITY_TOO_LARGE.id) {
        return CT_REQUEST_ENTITY_TOO_LARGE;
      } else if (statusCode == CT_UNAUTHORIZED.id) {
        return CT_UNAUTHORIZED;
      } else if (statusCode == CT_METHOD_NOT_ALLOWED.id) {
        return CT_METHOD_NOT_ALLOWED;
      } else if (statusCode == ST_SERV_ERR_INTERNAL_SERVER_ERROR.id) {
        return ST_SERV_ERR_INTERNAL_SERVER_ERROR;
      } else if (statusCode == ST_SERV_ERR_SERVICE_UNAVAILABLE.id) {
        return ST_SERV_ERR_SERVICE_UNAVAILABLE;
      } else if (statusCode == CT_NOT_FOUND.id) {
        return CT_NOT_FOUND;
      } else if (statusCode == CT_TOO_MANY_REQUESTS.id) {
        return CT_TOO_MANY_REQUESTS;
      }
      throw new IllegalArgumentException("StatusCode unknown: " + statusCode);
    }

    /**
     * Codes built without a phrase are written with an empty reason phrase, while toString shows
     * them as "500 null".
     */
    StatusCode(final int id) {
      this.id = id;
      reasonPhrase = null;
    }

    StatusCode(final int id, String reasonPhrase) {
      this.id = id;
      this.reasonPhrase = reasonPhrase;
    }

    /**
     * Returns id as int
     * 
     * @return id as int
     */
    public int intValue() {
      return id;
    }

    /**
     * Returns reason phrase
     * 
     * @return reason phrase
     */
    public String reasonPhrase() {
      return reasonPhrase;
    }

    @Override
    public String toString() {
      return id + " " + reasonPhrase;
    }
  }

  private byte[] content;
  private final Optional<StatusCode> statusCode;
  private final Method method;
  private final String requestURI;
  private String httpVersion;
  private String reasonPhrase;

  /**
   * Keys are lowercased on insert and the map is sorted, so headers are written in alphabetical
   * order of their lowercase names.
   */
  private SortedMap<String, String> requestMap = new TreeMap<>();

  /**
   * Supported HTTP methods
   */
  public enum Method {
    OPTIONS, GET, HEAD, POST, PUT, DELETE, TRACE, CONNECT
  }

  /**
   * Creates a server to client message with the given content
   * 
   * @param statusCode HTTP Status code of the response
   * @param bytes content of the response
   */
  public HttpMessage(StatusCode statusCode, byte[] bytes) {
    this(statusCode);
    setContent(bytes);
  }

  /**
   * Creates a two way client server message from an {@link InputStream}
   */
  public HttpMessage(InputStream is) throws IOException {
    StringBuilder header = getHeaderData(is);
    if (header.toString().startsWith(HTTP_VERSION_1_1)) {
      method = null;
      requestURI = null;
      // The header starts with HTTP/1.1, so the status text begins right after "HTTP/". "HTTP/1.1
      // 200 Ok" gives "1.1 200 Ok", and the split limit of 3 keeps spaces inside the reason
      // phrase.
      String statusLine = header.substring(header.indexOf("HTTP") + "HTTP/".length(), header.indexOf(PARAM_SEP));
      String[] statusLineParts = statusLine.split(PARAM_SP, 3);
      httpVersion = statusLineParts[0];
      // Codes missing from StatusCode, such as 302, make fromIntValue throw
      // IllegalArgumentException.
      statusCode = Optional.of(StatusCode.fromIntValue(Integer.parseInt(statusLineParts[1])));
      reasonPhrase = statusLineParts[2];
    } else {
      // The split limit of 3 leaves the version and all header lines in s[2]; the version of a
      // request is not stored. An unknown method name makes valueOf throw
      // IllegalArgumentException.
      String[] s = header.toString().split(PARAM_SP, 3);
      method = Method.valueOf(s[0].trim());
      requestURI = s[1].trim();
      statusCode = Optional.empty();
    }
    int sep = header.indexOf(PARAM_SEP);
    readHeaderParameter(header.toString().substring(sep + PARAM_SEP.length()));

    if (isRequestMsg()) {
      // The body of a GET or OPTIONS request is never read, and its content stays null.
      if (!getMethod().equals(Method.GET) && !getMethod().equals(Method.OPTIONS)) {
        readHTTPContent(is);
      }
    } else {
      readHTTPContent(is);
    }
    // the content is kept decompressed; getCompleteMsg compresses it again
    if (isGzipped() && content != null && content.length > 0) {
      content = gunzip(content);
    }
  }

  /*
   * Creates a HTTP client to server message
   */
  protected HttpMessage(Method method, String requestURI) {
    this.method = method;
    statusCode = Optional.empty();
    this.requestURI = requestURI;
    content = new byte[0];
  }

  /**
   * Creates a HTTP server to client message
   * 
   * @param statusCode HTTP Status code of the response. The default reason phrase for this code is set.
   */
  protected HttpMessage(StatusCode statusCode) {
    this.statusCode = Optional.of(statusCode);
    method = null;
    requestURI = null;
    reasonPhrase = statusCode.reasonPhrase();
  }

  /**
   * Creates a copy of the given HTTP message
   */
  protected HttpMessage(HttpMessage message) throws IOException {
    statusCode = Optional.ofNullable(message.getStatusCode());
    if (message.isRequestMsg()) {
      requestURI = message.getRequestURI();
      method = message.getMethod();
      requestMap = message.requestMap;
    } else {
      requestURI = message.requestURI;
      method = message.method;
      requestMap.putAll(message.requestMap);
    }

    if (statusCode.isPresent()) {
      reasonPhrase = message.getReasonPhrase();
    }
    setContent(message.getContentData());
  }

  @Override
  public boolean equals(Object obj) {
    // Only the status, content and headers are compared; method and request URI are not.
    if (obj instanceof HttpMessage) {
      HttpMessage compareObj = (HttpMessage)obj;
      if (compareObj.statusCode.equals(statusCode) && Arrays.equals(content, compareObj.content)) {
        return compareObj.requestMap.equals(requestMap);
      }
      return false;
    }
    return false;
  }

  /**
   * Creates a HTTP client to server message
   * 
   * @param method HTTP method
   * @param requestURI HTTP request URI
   * @return client to server message
   */
  public static HttpMessage buildRequestMessage(Method method, String requestURI) {
    return new HttpMessage(method, requestURI);
  }

  /**
   * Creates a server to client message
   * 
   * @param statusCode
   * @return server to client message
   */
  public static HttpMessage buildResponseMessage(StatusCode statusCode) {
    return new HttpMessage(statusCode);
  }

  /**
   * Creates a server to client message
   * 
   * @param statusCode
   * @return server to client message
   */
  public static HttpMessage buildResponseMessage(StatusCode statusCode, String reasonPhrase) {
    HttpMessage m = new HttpMessage(statusCode);
    m.reasonPhrase = reasonPhrase;
    return m;
  }

  /**
   * Returns content of request
   * 
   * @return content of request
   */
  public byte[] getContent() {
    return content;
  }

  /**
   * Returns parameter set
   * 
   * @return Parameter set
   */
  public Map<String, String> getHeaderMap() {
    return requestMap;
  }

  /**
   * Returns content data
   * 
   * @return content data
   */
  public byte[] getContentData() throws IOException {
    return content;
  }

  private boolean isGzipped() {
    String contentEncoding = getStringParameterValue(PARAM_CONTENT_ENCODING);
    // After trimming, the match is exact and case-sensitive: only "gzip" triggers compression.
    return contentEncoding != null && contentEncoding.equals("gzip");
  }

  private byte[] gzip(byte[] data) {
    try {
      try (ByteArrayOutputStream gzipStream = new ByteArrayOutputStream()) {
        // finish writes the gzip trailer before the buffer is taken. Without it the output would
        // be truncated.
        try (GZIPOutputStream gzipOut = new GZIPOutputStream(gzipStream)) {
          gzipOut.write(data, 0, data.length);
          gzipOut.finish();
          return gzipStream.toByteArray();
        }
      }
    } catch (IOException ex) {
      throw new RuntimeException("Program error");
    }
  }

  private byte[] gunzip(byte[] data) throws IOException {
    try (ByteArrayInputStream gzipStream = new ByteArrayInputStream(data)) {
      try (GZIPInputStream gzipIn = new GZIPInputStream(gzipStream)) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        while (true) {
          int r = gzipIn.read();
          if (r == -1) {
            break;
          }
          out.write(r);
        }
        return out.toByteArray();
      }
    }

  }

  /**
   * Sets request property
   * 
   * @param key
   * @param value
   */
  public void setRequestProperty(String key, String value) {
    requestMap.put(key.toLowerCase(), value);
  }

  /**
   * @return status code
   */
  public StatusCode getStatusCode() {
    return statusCode.isPresent() ? statusCode.get() : null;
  }

  private boolean isContentEmpty() {
    // Only null counts as empty. A zero-length array is sent as a zero-length body.
    return content == null;
  }

  /**
   * Returns a byte array containing the complete message
   * 
   * @return a byte array containing the complete message
   */
  public byte[] getCompleteMsg() {
    // The length is recomputed on every call from the bytes actually sent. A 1000-byte body that
    // gzips to 300 bytes gets content-length 300. The header map is changed as a side effect.
    requestMap.remove(PARAM_CONTENTLENGTH);
    byte[] body = isContentEmpty() ? new byte[0] : content;
    if (isGzipped()) {
      body = gzip(body);
    }
    setRequestProperty(PARAM_CONTENTLENGTH, Integer.toString(body.length));
    StringBuilder s = new StringBuilder(buildHeader());
    // buildHeader ends every line with CRLF, and this extra CRLF ends the header block.
    s.append(PARAM_SEP);

    // The header bytes use the platform default charset. The array size and both copies use the
    // same conversion, so the offsets match.
    byte[] completeMsg = new byte[s.toString().getBytes().length + body.length];
    System.arraycopy(s.toString().getBytes(), 0, completeMsg, 0, s.toString().getBytes().length);
    System.arraycopy(body, 0, completeMsg, s.toString().getBytes().length, body.length);

    return completeMsg;
  }

  /**
   * @param content
   */
  public void setContent(byte[] content) {
    this.content = content;
  }

  /**
   * Expects lines of the form "Name: value" each ending in CRLF, with a final CRLF after them.
   * Each pass consumes one line and the loop stops when only that final CRLF is left. The name is
   * cut at the first colon, so a value may itself contain colons; "Host: a:8080" stores host =
   * "a:8080". Names are lowercased and a repeated name keeps its last value.
   */
  private void readHeaderParameter(String headerParameter) throws IOException {
    String headerParamters = headerParameter;
    while (!headerParamters.equals(PARAM_SEP)) {
      int endIndex;
      int sep = headerParamters.indexOf(":");
      endIndex = headerParamters.indexOf(PARAM_SEP);
      if (endIndex == -1) {
        endIndex = headerParamters.length();
      }
      String param = headerParamters.substring(0, sep);
      String value = headerParamters.substring(sep + 1, endIndex).trim();
      requestMap.put(param.toLowerCase(), value);

      headerParamters = headerParamters.substring(endIndex + PARAM_SEP.length());
    }
  }

  /**
   * Reads the complete HTTP content (chunk coded or plain)
   * 
   * @param in client/server input stream
   */
  private void readHTTPContent(InputStream in) throws IOException {
    // check if stream has chunked http content
    if (existsParameter(PARAM_TRANSFERENCODING)) {
      String transferEncoding = getStringParameterValue(PARAM_TRANSFERENCODING);
      if (transferEncoding.equals("chunked")) {
        int chunkLength;
        PushbackInputStream pin = new PushbackInputStream(in);
        try(ByteArrayOutputStream streamContent = new ByteArrayOutputStream())
        {
          // Chunks are read until the zero-length chunk. Its empty data read still consumes the
          // CRLF that follows it.
          do {
            // get chunk length
            chunkLength = readChunkLength(pin);
            // get chunk data
            byte[] chunkData = readChunkData(chunkLength, pin);
            streamContent.write(chunkData);
          } while (chunkLength != 0);
          content = streamContent.toByteArray();
        }
      } else {
        throw new ParseException();
      }
    } else if (existsParameter(PARAM_CONTENTLENGTH)) {
      int contentLength;
      try {
        // get content length
        contentLength = getIntParameterValue(PARAM_CONTENTLENGTH);
      } catch (NumberFormatException e) {
        throw new IOException("Cannot get the value of the content length parameter");
      }

      content = new byte[contentLength];
      // read complete content
      if (contentLength > 0) {
        // A single read may return fewer bytes than asked for, so reading repeats until the
        // declared length is filled.
        int bytesRead = in.read(content);
        if (bytesRead == -1) {
          throw new IOException("Content is missing, content lenth is: " + contentLength);
        }
        while (bytesRead < content.length) {
          final int read = in.read(content, bytesRead, content.length - bytesRead);
          if (read == -1) {
            throw new IOException("Run out of data for content");
          }
          bytesRead += read;
        }
      }
    }
    else if (isRequestMsg()) {
      // a request without length and without chunked encoding has no body
      content = new byte[0];
    }
    else {
        // no length given: read until end of stream
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        while (true) {
          int read = in.read();
          if (read == -1) {
            content = baos.toByteArray();
            return;
          }
          baos.write(read);
        }
    }
  }

  /**
   * The chunk data must be followed by CRLF, which readSeparator checks.
   */
  private static byte[] readChunkData(int chunkLength, PushbackInputStream pin) throws IOException {
    byte[] content = new byte[chunkLength];
    int bytesRead = pin.read(content);
    for (int i = bytesRead; i < content.length; i++) {
      content[i] = (byte)pin.read();
    }
    readSeparator(pin);
    return content;
  }

  /**
   * Reads the size of a chunk from given input stream
   * 
   * @param in
   *          Input Stream
   * @return size of chunk
   */
  private static int readChunkLength(PushbackInputStream in) throws IOException {
    ByteArrayOutputStream chunkLength = new ByteArrayOutputStream();
    byte b;
    // Reads hex digits only. The first non-hex byte is pushed back so that readSeparator sees it,
    // and it must begin CRLF. "1a\r\n" gives 26.
    while (((b = (byte)in.read()) >= '0' && b <= '9') || (b >= 'a' && b <= 'f') || (b >= 'A' && b <= 'F')) {
      chunkLength.write(b);
    }
    in.unread(b);
    readSeparator(in);
    return Integer.parseInt(chunkLength.toString().toUpperCase(), 16);
  }

  private static void readSeparator(InputStream in) throws IOException {
    // End of stream reads as -1, which becomes (byte) 0xFF and fails the CR/LF check with an
    // IOException.
    byte crChar = (byte)in.read();
    byte lfChar = (byte)in.read();
    if (crChar != '\r' || lfChar != '\n') {
      throw new IOException("not reading cr lf");
    }
  }

  /**
   * Gets the integer value of a certain parameter
   * 
   * @param parameterName Parameters
   * @return value of the parameter
   * @throws NumberFormatException if parameter wasn't found or the value isn't an integer
   */
  private int getIntParameterValue(String parameterName) throws NumberFormatException {
    return Integer.parseInt(getStringParameterValue(parameterName));
  }

  /**
   * Gets the string value of a certain parameter
   * 
   * @param parameterName Parameters
   * @return value of the parameter or null if parameter wasn't found
   */
  public String getStringParameterValue(String parameterName) {
    String s = requestMap.get(parameterName.toLowerCase());
    return s == null ? null : s.trim();
  }

  /**
   * Check if parameter exists
   * 
   * @param parameterName
   * @return true if exists
   */
  public boolean existsParameter(String parameterName) {
    return requestMap.get(parameterName.toLowerCase()) != null;
  }

  /**
   * Returns the set HTTP method
   * 
   * @return Set HTTP method
   */
  public final Method getMethod() {
    if (isRequestMsg()) {
      return method;
    }
    // Calling this on a response message throws.
    throw new RuntimeException();
  }

  /**
   * Gets the reason phrase of this HTTP request/response
   * 
   * @return the reason phrase of this HTTP request/response
   */
  public final String getReasonPhrase() {
    return reasonPhrase;
  }

  /**
   * Checks if this HTTP Message is a request or a response message
   * 
   * @return true if request message, false if response message
   */
  public boolean isRequestMsg() {
    return method != null;
  }

  /**
   * @return Returns the requested URI
   */
  public final String getRequestURI() {
    if (isRequestMsg()) {
      return requestURI;
    }
    throw new RuntimeException("No HTTP request message");
  }

  private StringBuilder buildHeader() {
    StringBuilder header = new StringBuilder();

    if (statusCode.isPresent()) {
      // Written as "HTTP/1.1 200 Ok" for responses and "GET /path HTTP/1.1" for requests, with
      // each line ending in CRLF.
      header.append(HTTP_VERSION_1_1)
          .append(PARAM_SP)
          .append(getStatusCode().intValue())
          .append(PARAM_SP)
          .append(reasonPhrase == null ? "" : reasonPhrase)
          .append(PARAM_SEP);
    } else {
      header.append(method)
          .append(PARAM_SP)
          .append(requestURI == null ? "" : requestURI)
          .append(PARAM_SP)
          .append(HTTP_VERSION_1_1)
          .append(PARAM_SEP);
    }
    for (String key : requestMap.keySet()) {
      header.append(key).append(":").append(PARAM_SP).append(requestMap.get(key)).append(PARAM_SEP);
    }

    return header;
  }

  private StringBuilder getHeaderData(InputStream in) throws IOException {
      ByteArrayOutputStream baos = new ByteArrayOutputStream(2048);

    // The header is read one byte at a time so that no body bytes are taken from the stream before
    // the content is read. Reading stops at the first blank line (CRLF CRLF).
    do {
      int read = in.read();
      if (read == -1) {
        throw new IOException("End of stream reached");
      }
      baos.write(read);
    } while (!baos.toString().endsWith(HEADER_SEP));
    return new StringBuilder(baos.toString());
  }

  /**
   * @return String object representation of the complete message
   */
  @Override
  public String toString() {
    StringBuilder result = new StringBuilder(buildHeader());
    result.append("\nContent: ");
    byte[] data;
    try {
      data = getContentData();
    } catch (IOException ex) {
      throw new RuntimeException(ex);
    }
    if (data != null) {
      for (byte b : data) {
        // The mask turns the signed byte into the range 0 to 255 before the check.
        if (!isISOControl(0xFF & b)) {
          result.append((char)b);
        } else {
          result.append(".");
        }
      }
    }
    return result.toString();
  }

  /**
   * Matches 0x00 to 0x1F (b >>> 5 == 0) and 0x7F to 0x9F. For example, 0x0A is shown as '.' and
   * 0x41 as 'A'.
   */
  private boolean isISOControl(int b) {
    return b <= 0x9F &&
            (b >= 0x7F || (b >>> 5 == 0));
  }

}
