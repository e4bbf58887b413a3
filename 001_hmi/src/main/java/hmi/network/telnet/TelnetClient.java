package hmi.network.telnet;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.EventListener;
import java.util.concurrent.TimeUnit;

import javax.swing.event.EventListenerList;

/**
 * Minimal Telnet client on port 23. Received data characters are delivered to CharListeners on a
 * single reader thread.
 */
public class TelnetClient
{

    public static final int CMD_ECHO = 1;
    public static final int CMD_SUPPRESS_GO_AHEAD = 3;

    // Subnegotiation Signals
    public static final int SE = 240;

    // Command Signals
    public static final int NOP = 241;
    public static final int DATA_MARK = 242;

    // Option Negotiation
    public static final int OP_WILL = 251;
    public static final int OP_WONT = 252;
    public static final int OP_DO = 253;
    public static final int OP_DONT = 254;
    /**
     * Telnet protocol command and option byte values. A command always follows an IAC byte in the
     * stream.
     */
    public static final int IAC = 255;

    // readNextDataChar: only a command has arrived after the characters read so far
    private static final int NOTHING_ARRIVED = -2;

    private long time = 10L;

    private TimeUnit unit = TimeUnit.SECONDS;

    private InputStream is;
    private OutputStream os;
    private Socket connection;
    private EventListenerList listenerList = new EventListenerList();

    private Thread readerThread;
    private CallbackReader reader = new CallbackReader();

    public void setCharListener(final CharListener listener)
    {
        addCharListener(listener);
    }

    public void addCharListener(final CharListener l)
    {
        listenerList.add(CharListener.class, l);
    }

    public void removeCharListener(final CharListener l)
    {
        listenerList.remove(CharListener.class, l);
    }

    protected void fireCharRead(final char[] characters)
    {
        Object[] listeners = listenerList.getListenerList();
        // EventListenerList stores pairs of class and listener, hence the step of 2. Walking
        // backwards notifies the listener added last first.
        for (int i = listeners.length - 2; i >= 0; i -= 2)
        {
            if (listeners[i] == CharListener.class)
            {
                ((CharListener) listeners[i + 1]).charRead(characters);
            }
        }
    }

    protected void fireExceptionCaught(final IOException exception)
    {
        Object[] listeners = listenerList.getListenerList();
        for (int i = listeners.length - 2; i >= 0; i -= 2)
        {
            if (listeners[i] == CharListener.class)
            {
                ((CharListener) listeners[i + 1]).exceptionCaught(exception);
            }
        }
    }

    protected void fireConnectionClosed()
    {
        Object[] listeners = listenerList.getListenerList();
        for (int i = listeners.length - 2; i >= 0; i -= 2)
        {
            if (listeners[i] == CharListener.class)
            {
                ((CharListener) listeners[i + 1]).connectionClosed();
            }
        }
    }

    private class CallbackReader implements Runnable
    {
        @Override
        public void run()
        {
            try
            {
                while (true)
                {
                    // available() counts negotiation bytes too, so at most this many data
                    // characters can be read.
                    final int avail = is.available();
                    if (avail < 0)
                    {
                        throw new IOException("available < 0");
                    }
                    char[] characters = new char[avail];
                    int count = 0;
                    // negotiation bytes count in available() too: stop when nothing more has arrived
                    while (count < avail && (count == 0 || is.available() > 0))
                    {
                        // Only the first character may block. Later ones give NOTHING_ARRIVED
                        // after a command when nothing more is buffered, so collected characters
                        // are not held back. For example, with avail 5 and bytes IAC DO 1 'o' 'k',
                        // WONT 1 is sent and "ok" is delivered with the array trimmed from 5 to 2.
                        final int c = readNextDataChar(count > 0);
                        if (c == NOTHING_ARRIVED)
                        {
                            break;
                        }
                        characters[count++] = (char) c;
                    }
                    characters = Arrays.copyOf(characters, count);
                    // Nothing was buffered, so this blocks for the next data character. A -1 means
                    // end of stream and ends the reader thread.
                    if (characters.length == 0)
                    {
                        final int c = readNextDataChar(false);
                        if (c == -1)
                        {
                            fireConnectionClosed();
                            break;
                        }
                        else
                        {
                            characters = new char[] { (char) c };
                        }
                    }
                    fireCharRead(characters);
                }
            }
            catch (IOException ioe)
            {
                fireExceptionCaught(ioe);
            }
        }
    }

    public void destroy()
    {
        // Closing the socket makes the reader's blocked read fail. That failure reaches listeners
        // through exceptionCaught.
        if (connection != null)
        {
            try
            {
                connection.close();
            }
            catch (final Exception ioe)
            {
                throw new RuntimeException(ioe);
            }
        }
    }

    static class SocketFactory
    {
        public Socket createSocket(final String host, final int port) throws UnknownHostException, IOException
        {
            return new Socket(host, port);
        }
    }

    /**
     * The factory must be set before connect to take effect.
     */
    void setSocketFactory(final SocketFactory socketFactory)
    {
        this.socketFactory = socketFactory;
    }

    private SocketFactory socketFactory = new SocketFactory();

    public void connect(final String host) throws IOException, UnknownHostException
    {
        connection = socketFactory.createSocket(host, 23);
        is = connection.getInputStream();
        os = connection.getOutputStream();
        readerThread = new Thread(reader, "TelnetClient-SocketReader: " + host);
        // Reading runs on a separate thread, so callbacks arrive concurrently with the caller.
        readerThread.setPriority(Thread.MIN_PRIORITY);
        readerThread.start();
    }

    private int readNextChar() throws IOException
    {
        return is.read();
    }

    // return next data character, performing Telnet protocol processing; without blocking after a command
    // if the characters read so far are waiting to be passed on
    private int readNextDataChar(final boolean charactersWaiting) throws IOException
    {
        while (true)
        {
            int c = readNextChar();
            if (c == IAC)
            {
                readCommand();
                // Returns to the caller only if characters are pending and no further byte is
                // buffered; otherwise it keeps reading.
                if (charactersWaiting && is.available() == 0)
                {
                    return NOTHING_ARRIVED;
                }
                // and try again
            }
            else
            {
                return c;
            }
        }
    }

    // read the command following an IAC, answering WILL ECHO and WILL SUPPRESS-GO-AHEAD with DO and every DO with WONT
    private void readCommand() throws IOException
    {
        int cmd = readNextChar();
        // Any other command byte is consumed alone, with no reply. An option after WILL other than
        // ECHO or SUPPRESS-GO-AHEAD is consumed without a reply.
        switch (cmd)
        {
        case OP_WILL:
        {
            switch (readNextChar())
            {
            case CMD_ECHO:
            {
                // send start Echo do
                sendDo(CMD_ECHO);
                break;
            }
            case CMD_SUPPRESS_GO_AHEAD:
            {
                // send suppress go ahead do
                sendDo(CMD_SUPPRESS_GO_AHEAD);
                break;
            }
            }
            break;
        }
        case OP_DO:
        {
            // refuse every option the server asks this side to use
            sendWont(readNextChar());
            break;
        }
        case OP_DONT:
        case OP_WONT:
        {
            // consume the option byte
            readNextChar();
            break;
        }
        }
    }

    private void sendWont(final int cmd) throws IOException
    {
        byte[] data = { (byte) IAC, (byte) OP_WONT, (byte) cmd };
        send(data);
     }

    private void sendDo(final int cmd) throws IOException
    {
        byte[] data = { (byte) IAC, (byte) OP_DO, (byte) cmd };
        send(data);
    }

    public void send(byte[] data) throws IOException
    {
        os.write(data);
        os.flush();
    }

    public void send(final byte data) throws IOException
    {
        os.write(data);
        os.flush();
    }

    public void send(final String txt) throws IOException
    {
        // The line ending is sent as a second write, each write flushed separately.
        send(txt.getBytes());
        send("\r\n".getBytes());
    }

    public interface CharListener extends EventListener
    {
        void charRead(char[] characters);

        void connectionClosed();

        void exceptionCaught(IOException exception);
    }

    private class SynchronListener implements CharListener
    {
        StringBuilder read = new StringBuilder();
        IOException sendException;
        IOException receiveException;
        boolean notified;
        final String receivedToken;
        final byte tokenToContinue;
        final String untilToken;
        final Object lock;

        private SynchronListener(final String receivedToken, final byte tokenToContinue, final String untilToken, final Object lock)
        {
            this.receivedToken = receivedToken;
            this.tokenToContinue = tokenToContinue;
            this.untilToken = untilToken;
            this.lock = lock;
        }

        @Override
        public void charRead(final char[] characters)
        {
            // The text accumulates across calls, so a token split over several reads is still
            // found.
            read.append(characters);
            if (receivedToken != null)
            {
                if (read.toString().contains(receivedToken))
                {
                    try
                    {
                        send(tokenToContinue);
                    }
                    catch (final IOException ex)
                    {
                        sendException = ex;
                    }
                    read = new StringBuilder();
                }
            }
            if (untilToken != null && read.toString().contains(untilToken))
            {
                callNotify();
            }
        }

        @Override
        public void connectionClosed()
        {
            callNotify();
        }

        @Override
        public void exceptionCaught(final IOException exception)
        {
            receiveException = exception;
            callNotify();
        }

        private void callNotify()
        {
            // Setting the flag under the lock lets the waiter see a notification that came before
            // it started waiting.
            synchronized (lock)
            {
                notified = true;
                lock.notifyAll();
            }
        }
    }

    /**
     * same as {@link #sendAndWait(String, String, byte, String)} with receivedToken == null and tokenToContinue == 0
     * 
     * @throws  InterruptedException
     */
    public void sendAndWait(final String txt, final String endToken) throws IOException, InterruptedException
    {
        sendAndWait(txt, null, (byte) 0, endToken);
    }

    /**
     * sends the supplied string and waits until endToken is read or timeout<br>
     * if receivedToken is not null and this token will be detected tokenToContinue will be send<br>
     *
     * 
     * @param txt the txt to send an the beginning
     * @param receivedToken if not null and this token will be detected in the result a token (see tokenToContinue)
     * will be send to the server and the read buffer will be cleared.
     * @param tokenToContinue <code>byte</code> token to send if text is received containing receivedToken
     * @param endToken the token to detect the end of the answer
     * @throws IOException in case of any any connection problem (outgoing and incoming packets are handled)
     * @throws InterruptedException if interrupted while waiting
     */
    public void sendAndWait(final String txt, final String receivedToken, final byte tokenToContinue, final String endToken) throws IOException, InterruptedException
    {
        final Object lock = new Object();
        SynchronListener listener = new SynchronListener(receivedToken, tokenToContinue, endToken, lock);
        // Registered before sending, so no reply can arrive unobserved.
        addCharListener(listener);
        send(txt);

        synchronized (lock)
        {
            // Deadlines are compared as differences of nanoTime values, which stays correct across
            // overflow. The default is 10 s, which is 10,000,000,000 ns.
            final long end = System.nanoTime() + unit.toNanos(time);
            // Checking the flag again handles spurious wakeups. On timeout the method returns
            // normally without an exception.
            while (!listener.notified && end - System.nanoTime() > 0)
            {
                TimeUnit.NANOSECONDS.timedWait(lock, end - System.nanoTime());
            }
        }
        removeCharListener(listener);

        // A send failure is reported before a receive failure when both occurred.
        if (listener.sendException != null)
        {
            throw listener.sendException;
        }
        if (listener.receiveException != null)
        {
            throw listener.receiveException;
        }
    }

    public void setTimeout(final long time, final TimeUnit unit)
    {
        this.time = time;
        this.unit = unit;
    }

    /**
     * Waits until the connections is closed
     * @throws RuntimeException if thread is still alive
     * @throws InterruptedException if interrupted while waiting
     */
    public void waitForClose() throws InterruptedException, RuntimeException
    {
        // Waits at most the configured timeout for the reader thread to end. The socket is closed
        // only if it did end.
        unit.timedJoin(readerThread, time);
        if (readerThread.isAlive())
        {
            throw new RuntimeException("Reader is still running");
        }
        else
        {
            destroy();
        }
    }

}
