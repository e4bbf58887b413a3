/*
 * Connects a telnet client to one address, shows received text and connection events on the panel
 * through appendToPanel, and sends typed characters one byte at a time. The constructor registers
 * a listener that clears the connected flag when the connection closes or a read fails. The next
 * send then reconnects instead of transmitting. When both user and password are set, they are sent
 * right after each successful connect.
 */
package hmi.network.telnet;

import java.io.IOException;
import java.net.ConnectException;

public class TelnetInterface extends TelnetProtocolInterface
{

    private TelnetClient telnetClient = new TelnetClient();
    private String address;
    private String user;
    private String password;

    private boolean connected = false; // set once the telnet connection is established

    public TelnetInterface(final String address)
    {
        this.address = address;
        telnetClient.setCharListener(new TelnetClient.CharListener()
        {
            @Override
            public void charRead(final char[] characters)
            {
                appendToPanel(new String(characters));
            }

            @Override
            public void connectionClosed()
            {
                appendToPanel("Connection closed, Press return to reconnect\n");
                connected = false;
            }

            @Override
            public void exceptionCaught(final IOException cause)
            {
                appendToPanel("Exception in read (" + cause.toString() + "), Press return to reconnect\n");
                connected = false;
            }
        });
    }

    public TelnetInterface(final String address, final String user, final String password)
    {
        this(address);
        this.user = user;
        this.password = password;
    }

    @Override
    public void connect()
    {
        reconnect();
    }

    private void reconnect()
    {
        try
        {
            synchronized (this)
            {
                telnetClient.connect(address);
                connected = true;
            }
            if ((user != null) && (password != null))
            {
                telnetClient.send(user);
                telnetClient.send(password);
            }
        }
        catch (final IOException e)
        {
            // A refused connection gets its own message. Either failure leaves connected false, so
            // the next key pressed retries the connect.
            if (e instanceof ConnectException)
                appendToPanel("Connection refused by the device\n");
            else
                appendToPanel("IOException while connecting /log on to server\n");
        }

    }

    public void close()
    {
        telnetClient.destroy();
    }

    @Override
    protected synchronized void send(final char character) throws IOException
    {
        if (!connected)
        {
            // The character that triggered the reconnect is not sent, which is why the panel
            // messages ask for return.
            reconnect();
        }
        else
        {
            // The byte cast keeps only the low 8 bits, so a char above 0xFF loses its high byte.
            telnetClient.send((byte) character);
        }
    }

}
