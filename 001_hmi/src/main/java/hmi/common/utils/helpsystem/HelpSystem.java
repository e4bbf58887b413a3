package hmi.common.utils.helpsystem;

import hmi.common.utils.ArgumentHelper;
import hmi.common.utils.DataLoader;
import hmi.common.utils.exceptionstuff.ExceptionUtilities;
import hmi.common.utils.releasablestuff.Releasable;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Locale;

import javax.help.DefaultHelpBroker;
import javax.help.HelpSet;
import javax.help.HelpSetException;
import javax.swing.JOptionPane;

/**
 * Help system that can be called with or without new JVM. It also can read different languages
 * 
 * The main classes for operation are:
 * <li><code>HelpBroker</code>, which coordinates the display
 * of the help windows, and
 * <li><code>HelpSet</code>, which describes a particular set of hierarchically
 * arranged help documents and includes information about the views on that data.
 * <p>
 * The HelpBroker is provided by the <code>HelpSet</code> class, where its settings
 * and location can be defined.
 * <p>
 * Command line arguments are: (titles and paragraphs for correct order of body)
 * <li>java -jar HelpSystem.jar 
 * <li>-title "windowTitle" 
 * <li>[-icon myImage.jpg] 
 * <li>-indexFile indexFile.hs
 * <li>[-permanentMode] 
 * <li>[-help aHelpEntryID] 
 * <li>[-lang aLanguageTag] 
 */

public class HelpSystem implements Releasable {

	/**
	 * The help window opens at this fixed size, centered on the primary screen.
	 */
	private static final int DEFAULT_WIDTH = 1000;
	private static final int DEFAULT_HEIGHT = 750;

	public static final String ARG_ICON_RESOURCE = "-icon";
	public static final String ARG_TITLE = "-title";
	public static final String ARG_HELP_TAG = "-help";
	public static final String ARG_LANG_TAG = "-lang";
	public static final String ARG_INDEXFILE = "-indexFile";
	public static final String ARG_PERMANENT_MODE = "-permanentMode";

	// link to the actual object
	private static HelpSystem theHelpSystem;
	// Frame of the help window
	private static Frame frame;
	// Helpsystem options
	private Image frameImage;
	private String frameTitle;
	private DefaultHelpBroker helpBroker;
	private String lang; // stores the current language
	private String indexFile;

	// Set the permanentMode for the HelpSystem
	protected boolean permanentMode;

	/**
	 * direct start with command line (shutdown of the whole virtual machine if requested)
	 */
	public static void main(String[] args) {
		// create instance and show help if necessary
		new HelpSystem(args);
	}

	/**
	 * access from outside (fails and throws exceptions if specified
	 * resources can not be found or of the specified format is not
	 * well-formed)
	 */
	public static HelpSystem createInstance(String[] args) throws HelpSetException, IOException {
		// Only the first call builds the help system. Later calls return the same instance and
		// ignore their arguments.
		if (theHelpSystem == null) {
			try {
				// This constructor passes failures back to the caller instead of showing a dialog
				// and exiting.
				theHelpSystem = new HelpSystem(args, 0);
			} catch (Exception ex) {
				// init has already set the instance that failed
				theHelpSystem = null;
				throw ex;
			}
		}
		return theHelpSystem;
	}

	/**
	 * the singleton for all frames
	 */
	public static HelpSystem instance() {
		return theHelpSystem;
	}

	/**
	 * check if the singleton has already been set
	 */
	public static boolean isSingletonSet() {
		return theHelpSystem != null;
	}

	/**
	 * directly show a specific help text
	 */
	public static void displaySingletonHelp(String label) {
		// A singleton must already exist, or this dereferences null.
		theHelpSystem.displayHelp(label);
	}

	/**
	 * destroy the (previously singleton) help system
	 */
	public static void disposeSingleton() {
		theHelpSystem = null;
		if (frame != null) {
			frame.dispose();
			frame = null;
		}
	}

	/**
	 * popup the help frame to top
	 */
	public static void popupSingleton() {

		// Hiding, iconifying and then restoring NORMAL also brings back a minimized frame before
		// it is raised.
		if (frame != null) {
			frame.setVisible(false);
			frame.setState(Frame.ICONIFIED);
			frame.setVisible(true);
			frame.setState(Frame.NORMAL);
			frame.toFront();
		}
	}

	/**
	 * releases the Help Set
	 */
	@Override
	public void release() {
		// set the link to null
		theHelpSystem = null;

		// destroy frame
		try {
			// The frame may be null, for example when the help window is not a Frame. Any failure
			// is ignored so the link is still cleared.
			frame.dispose();
		} catch (Exception e) {
		}
		frame = null;
	}

	/**
	 * Used by main(). Any start failure is reported in a dialog and leads to myExit(-1).
	 */
	protected HelpSystem(String[] args) {
		try {
			init(args);
		} catch (Exception ex) {
			ex.printStackTrace();
			JOptionPane.showMessageDialog(
				null,
				"Could not start HelpSystem:\n" + ExceptionUtilities.getStackTraceBranchString(ex),
				"Start failed",
				JOptionPane.ERROR_MESSAGE);
			myExit(-1);
		}
	}

	protected HelpSystem(String[] args, int d) throws HelpSetException, IOException {
		init(args);
	}

	/**
	 * The order matters. The singleton is set first because setIcon() loads through it. Title,
	 * icon, index file and language must be known before createHelpBroker() applies them.
	 */
	private void init(String[] args) throws HelpSetException, IOException {
		// set the current class as the singleton
		theHelpSystem = this;

		// Check if we have chosen a language, if not use default
		lang = ArgumentHelper.getStringArg(args, ARG_LANG_TAG);

		// setup frame appearance
		setIcon(ArgumentHelper.getStringArg(args, ARG_ICON_RESOURCE));
		setIndexFile(ArgumentHelper.getStringArg(args, ARG_INDEXFILE));
		frameTitle = ArgumentHelper.getStringArg(args, ARG_TITLE);

		// set running mode
		setPermanentMode(ArgumentHelper.getBoolArg(args, ARG_PERMANENT_MODE));

		// create help broker
		createHelpBroker();

		// display initial help
		displayHelp(ArgumentHelper.getStringArg(args, ARG_HELP_TAG));
	}

	/**
	 * set frame icon
	 */
	public void setIcon(String icon) {
		if (icon == null)
			return;

		try {
			InputStream is = HelpSystem.theHelpSystem.getClass().getResourceAsStream(icon);
			frameImage = DataLoader.loadImage(is);
			// During init the frame does not exist yet. createHelpBroker() applies the stored
			// image later.
			if (frame != null) {
				frame.setIconImage(frameImage);
			}
		} catch (Exception ex) {
			System.err.println("Can't set icon: " + icon);
			System.err.println(ExceptionUtilities.getStackTraceBranchString(ex));
		}
	}

	/**
	 * set helpset name
	 */
	public void setIndexFile(String indexFile) {
		if (indexFile == null)
			throw new NullPointerException("Resource file for help must be specified");
		else
			this.indexFile = indexFile;
	}

	/**
	 * set whether help system should be exited after closing help window
	 */
	private void setPermanentMode(Boolean permanentMode) {
		// If the flag is absent, it counts as false, so closing the window exits the VM.
		this.permanentMode = (permanentMode != null) ? permanentMode.booleanValue() : false;
	}

	/**
	 * creates the help broker according to the language
	 */
	private void createHelpBroker() throws HelpSetException, IOException {
		// get the classloader of this class
		ClassLoader classLoader = this.getClass().getClassLoader();

		// see if we have a language parameter
		if (lang == null) {
			// With the default locale "de", the index becomes "de/" + indexFile.
			lang = Locale.getDefault().getLanguage();
		}

		// check if the resource for the specified language exists, if not
		// fall back to english
		String indexFilename = getIndexFilename(lang);
		// This only checks that the language resource exists. The stream is closed when it was
		// opened. The "en" fallback is not checked, so a missing one fails at the null url below.
		InputStream is = classLoader.getResourceAsStream(indexFilename);
		if (is == null) {
			// default value
			indexFilename = getIndexFilename("en");
		}
		else {
			is.close();
		}

		// create url to stream and from that the help set
		URL url = HelpSet.findHelpSet(classLoader, indexFilename);
		// help set container test
		if (url == null) {
			throw new FileNotFoundException(indexFilename);
		}
		HelpSet mainHS = new HelpSet(classLoader, url);

		// set broker with helpset
		helpBroker = (DefaultHelpBroker) mainHS.createHelpBroker();
		// set location, size and visibility
		Dimension ss = Toolkit.getDefaultToolkit().getScreenSize();
		// A 1920x1080 screen gives (460, 165). Screens smaller than 1000x750 give negative
		// coordinates.
		helpBroker.setLocation(new Point((ss.width - DEFAULT_WIDTH) / 2, (ss.height - DEFAULT_HEIGHT) / 2));
		helpBroker.setSize(new Dimension(DEFAULT_WIDTH, DEFAULT_HEIGHT));
		helpBroker.setDisplayed(true);

		// set listeners for the main frame
		Window helpWindow = helpBroker.getWindowPresentation().getHelpWindow();
		if (helpWindow != null) {
			// Only a Frame window becomes the static frame used by popupSingleton(), release() and
			// myExit().
			if (helpWindow instanceof Frame) {
				// store frame
				frame = (Frame) helpWindow;
				// set title and image
				frame.setTitle(frameTitle);
				frame.setIconImage(frameImage);
			}

			// Closing the window always goes through myExit(0), even when the instance came from
			// createInstance().
			helpWindow.addWindowListener(new WindowAdapter() {
				@Override
				public void windowClosing(WindowEvent e) {
					HelpSystem.this.myExit(0);
				}
			});
			helpWindow.setName("HELP_SYSTEM");
		}
	}

	/**
	 * get the full index filename in dependence of the current language
	 */
	private String getIndexFilename(String language) {
		// With language "en" and indexFile "help.hs", this gives "en/help.hs".
		return language + "/" + indexFile;
	}

	/**
	 * show specified page
	 */
	public void displayHelp(String label) {
		// A null or empty label leaves the current page. An unknown ID is only logged.
		if (label != null && label.length() > 0) {
			try {
				helpBroker.setCurrentID(label);
			}
			catch (Exception e) {
				System.out.println("Help ID '" + label + "' not found in HelpSystem");
			}
		}
	}

	/**
	 * quits either the single help system window (permanent mode) or the whole VM
	 */
	protected void myExit(int exitCode) {
		// Permanent mode only hides the window and keeps the singleton, so popupSingleton() can
		// show it again.
		if (permanentMode) {
			try {
				frame.setVisible(false);
			}
			catch (Exception e) {
			}
		}
		else {
			release();
			try {
				// Any exception from System.exit, such as a SecurityException, is ignored.
				System.exit(exitCode);
			}
			catch (Exception e) {
			}
		}

	}

}
