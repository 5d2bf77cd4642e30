package GUI;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Jobs 16 to 18: skip, save and load a session before Start!, then finish the work to the CSV. */
public class SessionTest {

	@Test
	public void saveSkipLoadAndFinish() throws Exception {
		Gui.start();
		File dir = Gui.tempDir();
		Gui.loadTwo(dir);

		// Saved before Start!, the session loads back with both images.
		Gui.choose("Save", new File(dir, "s0"));
		assertEquals("0,0,1173", Gui.lines(new File(dir, "s0/data.txt")).get(0));
		Gui.choose("Load from a Saved Session", new File(dir, "s0"));
		assertEquals(2, Gui.center().crossSections.size());

		// The first image is skipped before Start!, saved and loaded: it stays skipped.
		String skipped = Gui.cs().getName(), kept = Gui.center().crossSections.get(1).getName();
		Gui.click("Permanently Skip this Image");
		Gui.choose("Save", new File(dir, "s1"));
		Gui.choose("Load from a Saved Session", new File(dir, "s1"));
		Gui.center().getFirstImage();
		assertEquals(kept, Gui.cs().getName());
		Gui.toCortex(1);
		File csv = new File(dir, "one.csv");
		Gui.toCsv(1, csv);
		List<String> rows = Gui.lines(csv);
		assertEquals(4, rows.size());
		String skippedRow = rows.get(2).startsWith(skipped) ? rows.get(2) : rows.get(3);
		assertTrue(skippedRow.startsWith(skipped + ",N/A,N/A,"), skippedRow);
		assertTrue(skippedRow.endsWith(",<SKIPPED>,0"), skippedRow);

		// A session whose image file names are too long to write says it was not saved.
		Gui.choose("Load Image", Gui.root(dir, "x".repeat(250), 6, false, false));
		Gui.choose("Save", new File(dir, "s2"));
		assertTrue(Gui.shows("The session was not saved."));
		assertTrue(Gui.errors.isEmpty(), Gui.errors.toString());
	}
}
