package hmi.network.telnet.apps;

import hmi.network.telnet.TelnetInterface;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;

/**
 * A terminal window with a telnet session to a device (port 23). The window shows itself; closing it ends the
 * session.
 */
public class TelnetApplication extends JFrame
{

    private static final long serialVersionUID = 1L;

    private final String address;

    private final transient TelnetInterface telnetInterface;

    /**
     * Opens the window and connects to the device in the background.
     * 
     * @param address the host name or IP address of the device
     * @param defaultCloseOperation the close operation of the window (see {@link JFrame#setDefaultCloseOperation(int)})
     */
    public TelnetApplication(final String address, final int defaultCloseOperation)
    {
        this.address = address;
        setDefaultCloseOperation(defaultCloseOperation);
        telnetInterface = new TelnetInterface(address);
        add(telnetInterface.getComponent());
        addWindowListener(new WindowAdapter()
        {
            @Override
            public void windowClosed(final WindowEvent e)
            {
                telnetInterface.close();
            }
        });
        pack();
        setLocationByPlatform(true);
        setVisible(true);
        // the socket connect blocks, so it must not run on the calling UI thread
        new Thread(telnetInterface::connect, "TelnetApplication-connect: " + address).start();
    }

    /**
     * @return the address given to the constructor
     */
    public String getAddress()
    {
        return address;
    }
}
