// Stand-in for a device's web-interface applet: the device stand-in (stubs.device.DeviceWebServer) packs this
// class into the unsigned jar it serves. Its package has a prefix the company defaults allow.
package hmi.webif.standin;

import java.awt.GridLayout;
import javax.swing.JApplet;
import javax.swing.JLabel;

/**
 * Shows the parameters the page gave it.
 */
public class StandInApplet extends JApplet {

    @Override
    public void init() {
        getContentPane().setLayout(new GridLayout(0, 1));
        getContentPane().add(new JLabel("Web interface of " + getParameter("device")));
        getContentPane().add(new JLabel("code base: " + getCodeBase()));
        getContentPane().add(new JLabel("written by the page script: " + getParameter("scripted")));
    }
}
