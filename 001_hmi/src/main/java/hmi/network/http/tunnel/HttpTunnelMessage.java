package hmi.network.http.tunnel;

import hmi.network.http.HttpMessage;
import hmi.network.mib.table.MibMessage;

import java.io.IOException;
import java.io.InputStream;

/**
 * HTTP message that carries MIB message data as its content.
 */
public class HttpTunnelMessage extends HttpMessage implements MibMessage
{

    /**
     * @param uri
     *            for the message.
     */
    public HttpTunnelMessage(String uri)
    {
        super(HttpMessage.Method.POST, uri);
    }

    /**
     * Reads the message from the given input stream.
     * 
     * @param is
     *            used to read the request via the DataInputStream of the socket.
     * @throws IOException
     *             If reading fails
     */
    public HttpTunnelMessage(InputStream is) throws IOException
    {
        super(is);
    }

    /**
     * @param content
     *            Content with which HTTP tunnel message is filled
     */
    public HttpTunnelMessage(byte[] content)
    {
        super(StatusCode.ST_SUCCESS_OK);
        setContent(content);
    }

    /**
     * @param statusCode
     *            of the response message.
     * @param content
     *            of the message.
     * @throws IOException in case of IO problems
     */
    public HttpTunnelMessage(StatusCode statusCode, byte[] content) throws IOException
    {
        super(statusCode);
        setContent(content);
    }

    /**
     * @param msg
     *            the message used for the wrapper.
     * @throws IOException in case of IO problems
     */
    public HttpTunnelMessage(HttpMessage msg) throws IOException
    {
        super(msg);
    }

    /**
     * @param uri
     *            for the message.
     * @param content
     *            for the message.
     * @throws IOException in case of IO problems
     */
    public HttpTunnelMessage(String uri, byte[] content) throws IOException
    {
        super(Method.POST, uri);
        setContent(content);
    }

    /**
     * 
     * @return the data of the message
     * @throws IOException if the content cannot be read
     */
    @Override
    public byte[] getData() throws IOException
    {
        return this.getContentData();
    }
}
