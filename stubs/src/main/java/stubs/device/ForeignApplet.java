// Stand-in for an applet of unknown origin: an unsigned applet whose package has no allowed prefix,
// served by the device stand-in (stubs.device.DeviceWebServer, kind FOREIGN) so that the launcher must refuse it.
package stubs.device;

import javax.swing.JApplet;
import javax.swing.JLabel;

/**
 * Must never be shown by the Applet Launcher.
 */
public class ForeignApplet extends JApplet {

    @Override
    public void init() {
        getContentPane().add(new JLabel("foreign applet"));
    }
}
