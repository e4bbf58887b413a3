/*
 * Reads HTTP requests from a stream, answers some of them itself and hands the rest to the base
 * server channel as tunnel messages. receive() loops over incoming messages, counts them and
 * checks each in turn: simulated 429 and 503 errors, the size limit, CORS preflight, POST/GET
 * only, then any registered authenticator for the exact URI. Only a request that none of these
 * answer is returned. All replies go through send(HttpMessage), which writes the complete bytes
 * and flushes. The URI lists of registered authenticators also decide which responses get a CORS
 * policy.
 */
package hmi.network.http.tunnel;

import com.google.gwt.core.shared.GwtIncompatible;

import hmi.network.http.HttpMessage;
import hmi.network.http.cors.CORSResourceSharingPolicy;
import hmi.network.http.cors.CORSResponseFilter;
import hmi.network.http.cors.CORSUtils;
import hmi.network.mib.table.CommandResponderModel;
import hmi.network.mib.table.MibMessage;
import hmi.network.mib.table.ServerChannel;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Level;

/**
 * Server side of the HTTP tunnel: reads HTTP requests from a stream and writes the responses.
 */
@GwtIncompatible
public class HttpServerChannel extends ServerChannel
{
    private final InputStream in;

    private final OutputStream out;

    /**
     * Keyed by the URI list each authenticator reports, so registering another authenticator with
     * an equal list replaces the earlier one.
     */
    private final Map<List<String>, Authenticator> preProcessorMap = new HashMap<List<String>, Authenticator>();

    /**
     * Null means no size limit is applied.
     */
    private Integer maxMsgSize;

    /**
     * When present, only the message whose count equals this value gets the error; earlier and
     * later messages pass this check.
     */
    private Optional<Integer> tooManyRequestErrorOnMsg = Optional.empty();

    /**
     * When present, every message whose count is greater than this value gets 503; a value of 3
     * lets messages 1 to 3 through.
     */
    private Optional<Integer> serviceUnavailableOnMsg = Optional.empty();

    /**
     * counts the received messages, to simulate errors.
     */
    private int msgCount = 0;

    /**
     * @param responderModel
     *            the responderModel used for the Service
     * @param in
     *            the inputStream used for the Service
     * @param out
     *            the outputStreaam used for the Service
     */
    public HttpServerChannel(CommandResponderModel responderModel, InputStream in, OutputStream out)
    {
        super(responderModel);
        this.in = in;
        this.out = out;
    }

    /**
     * @param preProcessor
     *            PreProcessors are called if a request with a matching URI was received
     */
    public void setPreProcessor(Authenticator preProcessor)
    {
        preProcessorMap.put(preProcessor.getRequestURIs(), preProcessor);
    }

    /**
     * @return build a HttpMessage indicating that an unsupported method was used
     */
    protected final HttpMessage buildMethodNotAllowedMessage()
    {
        HttpMessage msg = HttpMessage.buildResponseMessage(HttpMessage.StatusCode.CT_METHOD_NOT_ALLOWED);
        msg.setRequestProperty("Allow", "POST,GET");
        return msg;
    }

    /**
     * @return build a HttpMessage indicating that the request entity is too large
     */
    private HttpMessage buildRequestEntityTooLargeMessage()
    {
        HttpMessage msg = HttpMessage.buildResponseMessage(HttpMessage.StatusCode.CT_REQUEST_ENTITY_TOO_LARGE);
        msg.setRequestProperty("Allow", "POST,GET");
        return msg;
    }

    @Override
    public void send(MibMessage packet) throws IOException
    {
        // A tunnel message goes out unchanged through the HttpMessage overload; any other
        // MibMessage has its data wrapped in a new HttpTunnelMessage first.
        if (packet instanceof HttpTunnelMessage)
        {
            send((HttpMessage) packet);
        }
        else
        {
            send((HttpMessage) new HttpTunnelMessage(packet.getData()));
        }
    }

    /**
     * @param packet
     *            Sends the HttpMessage
     * @throws IOException
     *             If sending fails
     */
    public void send(HttpMessage packet) throws IOException
    {
        LOGGER.log(Level.FINE, "Send HTTP message: {0}", packet);
        out.write(packet.getCompleteMsg());
        // Flushing pushes the reply out now, before receive() blocks reading the next request on
        // the paired input stream.
        out.flush();
    }

    /**
     * Matches by prefix, unlike receive(), which needs an exact URI: a registered "/api" covers
     * "/api/login". The first match gives a wildcard origin with POST and GET; with no match the
     * filter is given null.
     */
    private CORSResourceSharingPolicy returnCORSPolicy(String resourceURI)
    {
        CORSResourceSharingPolicy policy = new CORSResourceSharingPolicy();

        // TODO: Should user be able to define own rules?
        for (List<String> l : preProcessorMap.keySet())
        {
            for (String s : l)
            {
                if (resourceURI.startsWith(s))
                {
                    policy.setOrigins("*");
                    policy.setMethods("POST", "GET");
                    policy.setHeaders("authorization", "Content-Type", "cache-control");
                    return policy;
                }
            }
        }
        return null;
    }

    @Override
    protected void prepareSendPacket(MibMessage receivedPacket, MibMessage outgoingPacket)
    {
        // Only HTTP replies get the Server header and CORS headers, and the received packet is
        // then cast to HttpMessage as well.
        if (outgoingPacket instanceof HttpMessage)
        {
            prepareSendPacket((HttpMessage) receivedPacket, (HttpMessage) outgoingPacket);
        }
    }

    private void prepareSendPacket(HttpMessage receivedPacket, HttpMessage sendMsg)
    {
        sendMsg.setRequestProperty("Server", "Demo WebServer for WebIf-Test");
        corsFilter(receivedPacket, sendMsg);
    }

    private void corsFilter(HttpMessage receivedMsg, HttpMessage responseContainer)
    {
        new CORSResponseFilter(returnCORSPolicy(receivedMsg.getRequestURI())).filter(receivedMsg, responseContainer);
    }

    @Override
    protected MibMessage receive() throws IOException
    {
        while (true)
        {
            // Builds the message by reading one request from the stream, so each pass waits for
            // the next request.
            HttpMessage receivedMsg = new HttpMessage(in);

            // Counts every parsed message, including those later answered with an error or
            // preflight reply; the first message has count 1.
            msgCount++;

            LOGGER.log(Level.FINE, "Received HTTP message: {0}", receivedMsg);

            // Simulate unavailablity
            if (tooManyRequestErrorOnMsg.isPresent() && tooManyRequestErrorOnMsg.get() == msgCount)
            {
                send(HttpMessage.buildResponseMessage(HttpMessage.StatusCode.CT_TOO_MANY_REQUESTS));
                continue;
            }
            if (serviceUnavailableOnMsg.isPresent() && serviceUnavailableOnMsg.get() < msgCount)
            {
                send(HttpMessage.buildResponseMessage(HttpMessage.StatusCode.ST_SERV_ERR_SERVICE_UNAVAILABLE));
                continue;
            }
            // The size is that of the whole message as getCompleteMsg returns it, not only its
            // body.
            if (maxMsgSize != null && receivedMsg.getCompleteMsg().length > maxMsgSize)
            {
                send(buildRequestEntityTooLargeMessage());
                continue;
            }

            // Handled before the method check, since a CORS preflight uses OPTIONS and would
            // otherwise get 405.
            if (CORSUtils.isCORSPreflightRequest(receivedMsg))
            {
                HttpMessage responseContainer = HttpMessage.buildResponseMessage(HttpMessage.StatusCode.ST_SUCCESS_OK);
                corsFilter(receivedMsg, responseContainer);
                send(responseContainer);
                continue;
            }

            if (!receivedMsg.getMethod().equals(HttpMessage.Method.POST) && !receivedMsg.getMethod().equals(HttpMessage.Method.GET))
            {
                unsupportedMethod(receivedMsg);
                continue;
            }

            String requestURI = receivedMsg.getRequestURI();
            LOGGER.log(Level.FINER, "Received POST for {0}", requestURI);
            boolean processed = false;
            // Each list that contains the URI asks its authenticator; a processed request gets its
            // reply sent here and receive reads the next message. A refusal stops the loop and
            // leaves processed false, so the request goes on to the tunnel.
            for (List<String> pathList : preProcessorMap.keySet())
            {
                if (pathList.contains(requestURI))
                {
                    Authenticator.ProcessResponse processResponse = preProcessorMap.get(pathList).process(receivedMsg);
                    processed = processResponse.isProcessed();
                    if (processed)
                    {
                        prepareSendPacket(receivedMsg, processResponse.getMsg());
                        send(processResponse.getMsg());
                    }
                    else
                    {
                        break;
                    }
                }
            }
            if (!processed)
            {
                // The only way out of the loop; everything answered above just continues with the
                // next message.
                return new HttpTunnelMessage(receivedMsg);
            }
        }
    }

    /**
     * @param receivedMsg
     *            Sends a message back containing an error code.
     * @throws IOException
     *             If sending fails
     */
    protected void unsupportedMethod(HttpMessage receivedMsg) throws IOException
    {
        LOGGER.log(Level.WARNING, "unsupported method: {0}", receivedMsg.getMethod());
        send(buildMethodNotAllowedMessage());
    }

    @Override
    public void destroy() throws IOException
    {
        in.close();
        out.close();
    }

    /**
     * @param maxMsgSize
     *            Max msgSize
     */
    public void setMaxMsgSize(int maxMsgSize)
    {
        this.maxMsgSize = maxMsgSize;
    }

    /**
     * @param tooManyRequestErrorOnMsg
     *            tooManyRequest error a specified count
     */
    public void setTooManyRequestErrorOnMsg(int tooManyRequestErrorOnMsg)
    {
        // Compared with msgCount, which starts at zero, so a value of 1 targets the first message.
        this.tooManyRequestErrorOnMsg = Optional.of(tooManyRequestErrorOnMsg);
    }

    /**
     * @param serviceUnavailableOnMsg
     *            number of messages after which every request is answered with service unavailable
     */
    public void setServiceUnavailableOnMsg(int serviceUnavailableOnMsg)
    {
        this.serviceUnavailableOnMsg = Optional.of(serviceUnavailableOnMsg);
    }

}
