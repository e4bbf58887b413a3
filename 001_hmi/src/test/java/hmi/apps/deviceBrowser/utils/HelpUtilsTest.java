/*
 * Opens the help system through HelpUtils with the default locale set to Japanese, then polls the
 * open windows until a HELP_SYSTEM frame shows a page containing Device Browser, and checks that
 * frame's title and icon. A second test expects a missing help set to throw FileNotFoundException
 * and leave no singleton behind.
 */
package hmi.apps.deviceBrowser.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.fail;

import hmi.brandlabeling.base.AbstractCompanyDefaults;
import hmi.brandlabeling.hirschmann.HirschmannDefaults;
import hmi.common.utils.helpsystem.HelpSystem;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Window;
import java.io.FileNotFoundException;
import java.util.Locale;

import javax.swing.JEditorPane;

import org.junit.jupiter.api.Test;

/**
 * The Help menu's path: HelpUtils starts HelpSystem with the help set resources (needs a display).
 */
class HelpUtilsTest {

	@Test
	void openHelpSystemShowsHelpSetFallingBackToEnglish() throws Exception {
		// The company defaults are set before the help opens, because the frame title is checked
		// against DEVICE_BROWSER_GLOBAL_TITLE from them.
		AbstractCompanyDefaults.setCompanyDefault(new HirschmannDefaults());
		Locale locale = Locale.getDefault();
		// The finally block restores the old locale right after the call, so the change does not
		// reach later tests even if opening fails.
		Locale.setDefault(Locale.JAPANESE);
		try {
			EventQueue.invokeAndWait(HelpUtils::openHelpSystem);
		} finally {
			Locale.setDefault(locale);
		}
		try {
			// Polls up to 100 times at 100 ms intervals, about 10 s in all, for the window to show
			// its start page.
			for (int i = 0; i < 100; i++) {
				for (Window w : Window.getWindows()) {
					if ("HELP_SYSTEM".equals(w.getName()) && w.isShowing() && pageText(w).contains("Device Browser")) {
						assertEquals(AbstractCompanyDefaults.getString("DEVICE_BROWSER_GLOBAL_TITLE"), ((Frame) w).getTitle());
						assertNotNull(((Frame) w).getIconImage());
						return;
					}
				}
				Thread.sleep(100);
			}
			fail("help window with the start page not shown");
		} finally {
			// The help system is released even when the check fails or times out.
			HelpSystem.instance().release();
		}
	}

	@Test
	void missingHelpSetLeavesNoHelpSystem() {
		assertThrows(FileNotFoundException.class, () -> HelpSystem.createInstance(new String[] {
			HelpSystem.ARG_INDEXFILE, "NoSuchHelp.hs", HelpSystem.ARG_LANG_TAG, "en" }));
		assertFalse(HelpSystem.isSingletonSet());
		HelpSystem.disposeSingleton();
	}

	/**
	 * Collects text depth-first: an editor pane gives its own text and the walk stops there, a
	 * container gives its children's text joined in order, and any other component gives an empty
	 * string.
	 */
	private static String pageText(Component c) {
		if (c instanceof JEditorPane) {
			return ((JEditorPane) c).getText();
		}
		StringBuilder sb = new StringBuilder();
		if (c instanceof Container) {
			for (Component child : ((Container) c).getComponents()) {
				sb.append(pageText(child));
			}
		}
		return sb.toString();
	}
}
