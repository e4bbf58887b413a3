/*
 * Serves MOPS over plain or TLS sockets. Each start method binds a server socket and hands it to
 * an Acceptor thread in the shared thread group. For every accepted connection the Acceptor builds
 * a fresh MopsResponderModel and starts a Worker thread, which wraps the socket in an
 * HttpServerChannel and runs it. The setters fill fields that Acceptor and Worker read when a
 * connection arrives, not at start. Each Acceptor records its socket in serverSockets so that stop
 * can close it, which is what ends the accept loops.
 */
package hmi.network.mops;

import com.google.gwt.core.shared.GwtIncompatible;

import hmi.dom.base.XmlDocHelper;
import hmi.network.http.HttpMessage;
import hmi.network.http.cors.CORSResourceSharingPolicy;
import hmi.network.http.cors.CORSResponseFilter;
import hmi.network.http.tunnel.Authenticator;
import hmi.network.http.tunnel.HttpServerChannel;
import hmi.network.mib.Mib;
import hmi.network.mib.MibSerializer;
import hmi.network.mib.NameMapper;
import hmi.network.mib.table.CommandResponderModel;
import hmi.network.mib.table.MibTable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.xml.transform.stream.StreamResult;

/**
 * MopsServer opens a server socket which accepts connections and creates an HttpServerChannel for handling communication over each connection. One
 * dispatcher thread (Acceptor-Thread) waits for new connections and worker threads serve the connections.
 *
 */
@GwtIncompatible
public class MopsServer
{
    /**
     * Enabled on the server socket only when startSecure takes the non-PKI path; the PKI path
     * leaves the socket's default suites in place.
     */
    private final String[] enabledCipherSuites = { "SSL_DH_anon_WITH_RC4_128_MD5" };

    private final XmlDocHelper docHelper;
    private final List<MibTable> tableList;
    /**
     * Every acceptor and worker thread is created in this group, so stop can interrupt all of them
     * with one call.
     */
    private final ThreadGroup group = new ThreadGroup("MopsServer");
    /**
     * Copy-on-write because acceptors add to it from start calls while stop iterates and removes;
     * iteration runs over a snapshot, so removing inside stop's loop raises no
     * ConcurrentModificationException.
     */
    private final List<ServerSocket> serverSockets = new CopyOnWriteArrayList<>();

    private final Mib mib;
    private boolean usePKI = false;
    /**
     * Stays null until setMaxMsgSize is called; Worker only passes a limit to the channel when
     * this is non-null, so otherwise the channel keeps its own.
     */
    private Integer maxMsgSize;
    private Optional<NameMapper> nameMapper = Optional.empty();
    /**
     * Empty means the matching channel setter is never called; both setters map a null argument to
     * empty.
     */
    private Optional<Integer> tooManyRequestErrorOnMsg = Optional.empty();
    private Optional<Integer> serviceUnavailableOnMsg = Optional.empty();

    /**
     * No-op defaults let Acceptor and Worker call both hooks without null checks.
     */
    private OnAcceptHandler onAcceptHandler = model ->
    {
    };
    private OnNewWorker onNewWorkerHandler = channel ->
    {
    };

    /**
     * Null makes each Worker create a new MopsServerAuthenticator; otherwise the factory is asked
     * once per connection.
     */
    private AuthenticatorFactory authenticatorFactory = null;

    public MopsServer(List<MibTable> tableList, XmlDocHelper docHelper, Mib mib)
    {
        this.docHelper = docHelper;
        this.tableList = tableList;
        this.mib = mib;
    }

    public void setNameMapper(NameMapper nameMapper)
    {
        this.nameMapper = Optional.of(nameMapper);
    }

    public void setServerAuthenticator(AuthenticatorFactory authenticatorFactory)
    {
        this.authenticatorFactory = authenticatorFactory;
    }

    public void setMaxMsgSize(int maxMsgSize)
    {
        this.maxMsgSize = maxMsgSize;
    }

    public void setTooManyRequestErrorOnMsg(Integer tooManyRequestErrorOnMsg)
    {
        this.tooManyRequestErrorOnMsg = Optional.ofNullable(tooManyRequestErrorOnMsg);
    }

    public void setServiceUnavailableOnMsg(Integer serviceUnavailableOnMsg)
    {
        this.serviceUnavailableOnMsg = Optional.ofNullable(serviceUnavailableOnMsg);
    }

    public void setOnNewWorkerHandler(OnNewWorker onNewWorker)
    {
        this.onNewWorkerHandler = onNewWorker;
    }

    public void setOnAcceptHandler(OnAcceptHandler onAcceptHandler)
    {
        this.onAcceptHandler = onAcceptHandler;
    }

    /**
     * Accept loop for one server socket; the socket is registered in the constructor, before the
     * thread starts, so stop can close it even if no client has connected yet.
     */
    class Acceptor implements Runnable
    {
        ServerSocket serverSocket;

        Acceptor(ServerSocket serverSocket)
        {
            this.serverSocket = serverSocket;
            serverSockets.add(serverSocket);
        }

        @Override
        public void run()
        {
            // Runs until an IOException reaches the catch, which is what accept throws once stop
            // has closed the socket.
            while (true)
            {
                try
                {
                    Socket socket = serverSocket.accept();
                    // Each connection gets its own responder model, so state kept by the model is
                    // not shared between clients; the accept hook sees it after the name mapper is
                    // applied and before the worker thread starts.
                    MopsResponderModel model = new MopsResponderModel(tableList, mib, docHelper);
                    nameMapper.ifPresent(model::setNameMapper);
                    onAcceptHandler.onAccept(model);
                    Worker worker = new Worker(socket, model);
                    Thread t = new Thread(group, worker);
                    t.setName("Mops-Server.Channel: local" + socket.getLocalSocketAddress() + ", connected to: " + socket.getInetAddress() + ":"
                            + socket.getPort());
                    t.start();
                }
                catch (IOException ex)
                {
                    System.out.println("Acceptor finished (caught IO exception), Local: " + serverSocket.getLocalSocketAddress());
                    break;
                }
            }
        }
    }

    class Worker implements Runnable
    {
        Socket socket;
        CommandResponderModel model;

        Worker(Socket socket, MopsResponderModel model)
        {
            this.socket = socket;
            this.model = model;
        }

        @Override
        public void run()
        {
            try
            {
                // The channel is bound to this connection's input and output streams and to its
                // per-connection model.
                HttpServerChannel channel = new HttpServerChannel(model, socket.getInputStream(), socket.getOutputStream());
                // Any request to /mibs.xml is answered with the whole MIB serialized as XML, with
                // CORS headers that allow any origin to use GET; if building that reply throws,
                // the client gets 400 instead.
                channel.setPreProcessor(new Authenticator()
                {
                    @Override
                    public ProcessResponse process(HttpMessage message) throws IOException
                    {
                        try
                        {
                            HttpMessage msg = new HttpMessage(HttpMessage.StatusCode.ST_SUCCESS_OK, getCompleteXmlMibFile());
                            msg.setRequestProperty(HttpMessage.PARAM_CONTENT_ENCODING, "gzip");
                            CORSResourceSharingPolicy policy = new CORSResourceSharingPolicy();
                            policy.setOrigins("*");
                            policy.setMethods("GET");
                            new CORSResponseFilter(policy).filter(message, msg);
                            return ProcessResponse.buildProcessed(msg);
                        }
                        catch (Exception ex)
                        {
                            return ProcessResponse.buildProcessed(HttpMessage.buildResponseMessage(HttpMessage.StatusCode.CT_BAD_REQUEST));
                        }
                    }

                    @Override
                    public List<String> getRequestURIs()
                    {
                        return Arrays.asList("/mibs.xml");
                    }
                });

                if (maxMsgSize != null)
                {
                    channel.setMaxMsgSize(maxMsgSize);
                }
                tooManyRequestErrorOnMsg.ifPresent(channel::setTooManyRequestErrorOnMsg);
                serviceUnavailableOnMsg.ifPresent(channel::setServiceUnavailableOnMsg);

                // Registered after the /mibs.xml preprocessor. A new authenticator per connection
                // means the sessions it keeps belong to this connection alone.
                channel.setPreProcessor(authenticatorFactory == null ? new MopsServerAuthenticator() : authenticatorFactory.createAuthenticator());
                // Last hook before the channel runs, when every setting above is applied; the
                // worker thread ends when run returns or throws IOException.
                onNewWorkerHandler.beforeRun(channel);
                channel.run();
            }
            catch (IOException ex)
            {
                System.out.println("Worker finished (caught IO exception), Local: " + socket.getLocalSocketAddress() + ", Remote: "
                        + socket.getRemoteSocketAddress());
            }
        }
    }

    /**
     * Serializes the whole MIB into one in-memory XML document and returns its bytes; called for
     * each /mibs.xml request, so the MIB is read afresh every time.
     */
    private byte[] getCompleteXmlMibFile() throws Exception, IOException
    {
        try (ByteArrayOutputStream mibXmlDest = new ByteArrayOutputStream())
        {
            StreamResult result = new StreamResult(mibXmlDest);
            MibSerializer.writeSingleFile(result, mib);
            return mibXmlDest.toByteArray();
        }
    }

    /**
     * Binds the port on all local addresses and returns at once; the acceptor thread does the
     * accepting.
     */
    public void start(int port) throws IOException
    {
        ServerSocket socket = new ServerSocket(port);
        Thread t = new Thread(group, new Acceptor(socket));
        t.setName("MopsServer.UnsecureSocketAcceptor on: Local: " + socket.getLocalSocketAddress() + ", Remote: " + socket.getInetAddress() + ":"
                + socket.getLocalPort());
        t.start();
    }

    /**
     * Port 0 lets the system choose a free port; the chosen port is returned, since callers have
     * no other way to learn it.
     */
    public int start() throws IOException
    {
        ServerSocket socket = new ServerSocket(0);
        Thread t = new Thread(group, new Acceptor(socket));
        t.setName("MopsServer.UnsecureSocketAcceptor on: Local: " + socket.getLocalSocketAddress() + ", Remote: " + socket.getInetAddress() + ":"
                + socket.getLocalPort());
        t.start();
        return socket.getLocalPort();
    }

    /**
     * Starts a TLS acceptor and returns its bound port, which differs from port only when port is
     * 0. With usePKI set, the key store resource on the classpath supplies the server key through
     * a TLS context; otherwise the default factory is used and the cipher suites are limited to
     * enabledCipherSuites. The protocols argument applies in both cases.
     */
    public int startSecure(int port, String[] protocols) throws IOException, NoSuchAlgorithmException, KeyStoreException, UnrecoverableKeyException,
            KeyManagementException, CertificateException
    {
        SSLServerSocket sslServerSocket;
        int portNo;
        if (usePKI)
        {
            // One password, taken from the system property when it is set and otherwise from a
            // built-in default, opens both the key store and the key inside it.
            char[] password = System.getProperty("hmi.mops.keystorePassword", "mops123").toCharArray();
            KeyStore ks = KeyStore.getInstance("JKS");
            ks.load(MopsServer.class.getResourceAsStream("/cert/mops_private.jks"), password);

            KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
            kmf.init(ks, password);

            SSLContext sc = SSLContext.getInstance("TLS");
            // Null trust managers and a null random source make the context use the platform
            // defaults.
            sc.init(kmf.getKeyManagers(), null, null);

            SSLServerSocketFactory sslSocketFactory = sc.getServerSocketFactory();

            sslServerSocket = (SSLServerSocket) sslSocketFactory.createServerSocket(port);
            portNo = sslServerSocket.getLocalPort();
        }
        else
        {
            SSLServerSocketFactory sslSocketFactory = (SSLServerSocketFactory) SSLServerSocketFactory.getDefault();
            sslServerSocket = (SSLServerSocket) sslSocketFactory.createServerSocket(port);
            sslServerSocket.setEnabledCipherSuites(enabledCipherSuites);
            portNo = sslServerSocket.getLocalPort();
        }

        // Set before the acceptor thread starts, so every handshake on this socket is limited to
        // these protocols.
        sslServerSocket.setEnabledProtocols(protocols);
        Thread t = new Thread(group, new Acceptor(sslServerSocket));
        t.setName("MopsServer.SecureSocketAcceptor on: Local: " + sslServerSocket.getLocalSocketAddress() + ", Remote: " + sslServerSocket.getInetAddress()
                + ":" + sslServerSocket.getLocalPort());
        t.start();
        return portNo;
    }

    /**
     * Interrupts all threads in the group, then closes and forgets every registered server socket,
     * so each acceptor leaves its loop through the IOException from accept. Connections already
     * accepted keep their sockets open; their workers only receive the interrupt.
     */
    public void stop()
    {
        group.interrupt();
        // an interrupt does not end a blocked accept: closing the server socket does
        for (ServerSocket serverSocket : serverSockets)
        {
            try
            {
                serverSocket.close();
            }
            catch (IOException ex)
            {
                // the socket is given up either way
            }
            // Removing each socket after closing it means a later stop does not close it again.
            serverSockets.remove(serverSocket);
        }
    }

    public boolean isUsePKI()
    {
        return this.usePKI;
    }

    public void setUsePKI(boolean usePKI)
    {
        this.usePKI = usePKI;
    }

    /**
     * Called by each Worker, once per accepted connection, to get the preprocessor that guards
     * that connection.
     */
    @FunctionalInterface
    public interface AuthenticatorFactory
    {

        Authenticator createAuthenticator();

    }

    /**
     * Called in the worker thread with the fully configured channel, just before the channel runs.
     */
    public interface OnNewWorker
    {

        void beforeRun(HttpServerChannel channel);
    }

    /**
     * Called in the acceptor thread with each new connection's model, before that connection's
     * worker thread exists.
     */
    public interface OnAcceptHandler
    {

        void onAccept(MopsResponderModel responderModel);

    }

}
