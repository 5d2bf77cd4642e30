/*
 * Opens the program once and checks its menus, tab titles and status text. It then checks the help
 * windows, the quit prompt and the messages for starting with no image, and for saving to or
 * loading from a folder that is not a session. All steps share one window, so each dialog is
 * closed before the next. The test ends by checking that no thread raised an uncaught exception.
 */
package GUI;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import javax.swing.JTabbedPane;

import org.junit.jupiter.api.Test;

/** Jobs 1, 8 and 19, and the harmless mistakes, on one window. */
public class StartTest {

	@Test
	public void startsWithMenusTabsAndBanner() throws Exception {
		RSFrame f = Gui.start();
		assertTrue(f.isShowing());
		// button throws when no such item exists, so looking each menu up is the check.
		for (String menu : new String[] {"File", "Options", "Help"}) Gui.button(menu);
		JTabbedPane tabs = (JTabbedPane) Gui.all().stream().filter(c -> c instanceof JTabbedPane).findFirst().get();
		assertEquals("Set Up", tabs.getTitleAt(0));
		assertEquals("Stele", tabs.getTitleAt(1));
		assertEquals("Cortex", tabs.getTitleAt(2));
		assertTrue(Gui.shows("Grayscale Channel = green"));
		assertTrue(Gui.shows("Scale = 1173"));

		// Help windows open and close.
		Gui.click("About Root Scan");
		assertTrue(Gui.shows("Root Scan 2.0"));
		Gui.click("Data Titles Key");
		// The Data Titles Key dialog must be closed with its OK before the next help item.
		assertTrue(Gui.button("OK").isShowing());
		Gui.click("OK");
		Gui.click("Keyboard Shortcuts");
		assertTrue(Gui.shows("ALT-M = Merge"));
		Gui.click("OK");
		assertFalse(Gui.shows("ALT-M = Merge"));

		// Quit asks, and "No, cancel" keeps the program running.
		Gui.click("Quit");
		assertTrue(Gui.shows("Are you sure you want to quit?"));
		Gui.click("No, cancel");
		assertFalse(Gui.shows("Are you sure you want to quit?"));
		assertTrue(f.isShowing());

		// The harmless mistakes show their messages.
		Gui.click("Start!");
		assertTrue(Gui.shows("Please load an image or image set before beginning."));
		File dir = Gui.tempDir();
		// The chosen folder already exists and is empty, so Save refuses it and writes nothing
		// into it.
		Gui.choose("Save", dir);
		assertTrue(Gui.shows("already exists"));
		assertEquals(0, dir.list().length);
		Gui.choose("Load from a Saved Session", dir);
		// An empty folder holds no data file, so loading it as a session shows this message.
		assertTrue(Gui.shows("does not contain a CSV named \"data\""));
		assertTrue(Gui.errors.isEmpty(), Gui.errors.toString());
	}
}
