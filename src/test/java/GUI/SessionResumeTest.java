/*
 * Checks that a saved session restores each image's objects and reaches the same CSV as an
 * unbroken run. The first half saves after both images' xylem is approved and reloads the session.
 * It then compares the vessel, lacuna and cortex cell counts with copies taken before the save.
 * The second half reloads the same images and saves with only the first image's xylem approved.
 * Both the continued run's CSV and the resumed run's CSV must equal the first CSV line for line.
 */
package GUI;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Tools.CrossSection;
import Tools.CrossSection.CSData;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Jobs 17 and 18: a session saved after the xylem step, loaded, and finished to the CSV; then, after that
 * finished run, the set loaded again and a session saved mid-xylem each reach the same CSV. */
public class SessionResumeTest {

	@Test
	public void resumesAfterTheXylem() throws Exception {
		Gui.start();
		File dir = Gui.tempDir();
		File images = Gui.loadTwo(dir);
		Gui.toCortex(2);
		// Joins every worker thread in the control panel's private threadList, read by reflection,
		// so the data is not copied while those threads still run.
		for (Object t : (List<?>) Gui.field(ControlPanel.getInstance(), "threadList")) ((Thread) t).join();
		float[][] before = new float[2][];
		// The clones keep the values as they were at the save, whatever later steps do to the
		// arrays.
		for (int i = 0; i < 2; i++) before[i] = Gui.center().crossSections.get(i).data.clone();
		File s2 = new File(dir, "s2");
		Gui.choose("Save", s2);
		List<String> data = Gui.lines(new File(s2, "data.txt"));
		// The line ends in 1173, the scale shown at start; the file has one more line per image,
		// so two images give three lines.
		assertEquals("0,5,1173", data.get(0));
		assertEquals(3, data.size());
		for (CrossSection c : Gui.center().crossSections)
			for (String end : new String[] {"-orig.jpg", "-crop.jpg", "-tcort.jpg", "-tstele.jpg"})
				assertTrue(new File(s2, c.getName() + end).exists(), c.getName() + end);
		Gui.choose("Load from a Saved Session", s2);
		for (int i = 0; i < 2; i++) {
			CrossSection c = Gui.center().crossSections.get(i);
			// Each count stored in the data must equal the size of the list rebuilt from the
			// session.
			assertEquals(before[i][CSData.MX_num.ordinal()], c.xylem.size());
			assertEquals(before[i][CSData.LA_num.ordinal()], c.lacunae.size());
			assertEquals(before[i][CSData.CC_num.ordinal()], c.cortexCells.size());
		}
		Gui.toCsv(2, new File(dir, "two.csv"));
		for (int i = 0; i < 2; i++)
			for (CSData f : new CSData[] {CSData.MX_num, CSData.LA_num, CSData.CC_num})
				assertEquals(before[i][f.ordinal()], Gui.center().crossSections.get(i).data[f.ordinal()], f.name());
		List<String> two = Gui.lines(new File(dir, "two.csv"));
		assertEquals(4, two.size());

		// Reloading the image set starts the same two images afresh in the same window.
		Gui.choose("Load a Set of Images", images);
		Gui.toXylem(2);
		Gui.click("Approve Xylem Vessels");
		for (Object t : (List<?>) Gui.field(ControlPanel.getInstance(), "threadList")) ((Thread) t).join();
		File s3 = new File(dir, "s3");
		Gui.choose("Save", s3);
		// The second image's xylem is approved only after the save, so s3 holds the first image
		// past its xylem and the second still in it.
		Gui.click("Approve Xylem Vessels");
		Gui.toCsv(2, new File(dir, "again.csv"));
		// Going on after a save must not change what is written.
		assertEquals(two, Gui.lines(new File(dir, "again.csv")));

		Gui.choose("Load from a Saved Session", s3);
		Gui.click("Approve Xylem Vessels");
		Gui.toCsv(2, new File(dir, "resumed.csv"));
		assertEquals(two, Gui.lines(new File(dir, "resumed.csv")));
		assertTrue(Gui.errors.isEmpty(), Gui.errors.toString());
	}
}
