package hmi.network.http.tunnel;

import hmi.network.http.HttpMessage;

import java.io.IOException;
import java.util.List;

/**
 * PreProcessor that is called by Server before a message is forwarded to the CommandResponderModel. If the
 * HttpPreProcessor can provide a valid Response, the received request must not be forwarded, instead the returned Response
 * is send as return value of the TunnelServer
 */
public interface Authenticator
{
    /**
     * Processes the received request and returns a Response, if the request is intended to be processed, otherwise the
     * HTTPMsg is passed to the standard processing
     * 
     * @param msg
     *            received request
     * @return The ProcessResponse
     * @throws IOException
     *             possible exception
     */
    ProcessResponse process(HttpMessage msg) throws IOException;

    /**
     * @return The request URIs which causes process call on this preProcessor
     */
    List<String> getRequestURIs();

    /**
     * Holder of process(...) return values
     * 
     */
    class ProcessResponse
    {
        private final boolean processed;

        private final HttpMessage msg;

        private ProcessResponse(boolean processed, HttpMessage msg)
        {
            this.processed = processed;
            this.msg = msg;
        }

        /**
         * @param msg
         *            the HttpMessage the process message will respond with
         * @return processResponse for processing HttpMessages
         */
        public static ProcessResponse buildProcessed(HttpMessage msg)
        {
            if (msg == null)
            {
                throw new IllegalArgumentException("HttpMessage is NULL");
            }
            return new ProcessResponse(true, msg);
        }

        /**
         * @return ProcessResponse for unprocessed messages
         */
        public static ProcessResponse buildUnprocessed()
        {
            return new ProcessResponse(false, null);
        }

        /**
         * @return processed flag
         */
        public boolean isProcessed()
        {
            return processed;
        }

        /**
         * @return HttpMessage
         */
        public HttpMessage getMsg()
        {
            return msg;
        }
    }

}
