/*
 * Launcher entry point that does all startup on the AWT event dispatch thread. It sets a system
 * property, initialises AppletInspector, installs HirschmannDefaults as the company default, then
 * builds and runs the launcher with the command-line arguments.
 */
package hmi.appletLauncher.hirschmann;

import hmi.appletLauncher.AppletInspector;
import hmi.appletLauncher.AppletLauncher;
import hmi.brandlabeling.base.AbstractCompanyDefaults;
import hmi.brandlabeling.hirschmann.HirschmannDefaults;

import java.awt.EventQueue;

public class HirschmannAppletLauncher
    extends AppletLauncher
{
    public HirschmannAppletLauncher( final String[] args )
    {
        super( args );
    }

    public static void main( final String[] args )
        throws Exception
    {
        // invokeAndWait blocks main until the Runnable has finished on the event thread.
        EventQueue.invokeAndWait( new Runnable()
        {
            @Override
         public void run()
            {
                try
                {
                    System.setProperty( "com.hirschmann.components.optionPane.useOriginal", "true" );

                    // Both setup steps run before the launcher is constructed.
                    AppletInspector.init();
                    AbstractCompanyDefaults.setCompanyDefault( new HirschmannDefaults() );

                    HirschmannAppletLauncher appletLauncher = new HirschmannAppletLauncher( args );
                    appletLauncher.run();
                }
                catch( Exception ex )
                {
                    // Any startup exception is printed, then the process exits with status 1.
                    ex.printStackTrace( System.err );
                    System.exit( 1 );
                }
            }
        } );
    }
}
