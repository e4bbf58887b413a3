package hmi.common.utils.helpsystem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;

import javax.swing.JEditorPane;

import org.junit.jupiter.api.Test;

/**
 * The help set resources through HelpSystem's main (needs a display).
 */
class HelpSystemTest {

	@Test
	void mainShowsRequestedPageFallingBackToEnglish() throws Exception {
		HelpSystem.main(new String[] { "-indexFile", "MainHelp.hs", "-help", "terminals", "-title", "Help test",
				"-lang", "xx", "-permanentMode", "true" });
		try {
			for (int i = 0; i < 100; i++) {
				for (Window w : Window.getWindows()) {
					if ("HELP_SYSTEM".equals(w.getName()) && w.isShowing() && pageText(w).contains("port 23")) {
						assertEquals("Help test", ((Frame) w).getTitle());
						return;
					}
				}
				Thread.sleep(100);
			}
			fail("help window with the terminals page not shown");
		} finally {
			HelpSystem.instance().release();
		}
	}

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
