/*
 * Runs the workflow twice in one window with fewer processing options, then reads the CSV each run
 * writes. The first run uses one image with Xylem and Cell Files unticked. The second run uses two
 * images and clicks only the aerenchyma box, so it starts from the options the first run left.
 * Results are found through WorkflowTest.results().
 */
package GUI;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Tools.CrossSection.CSData;

import java.io.File;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JTabbedPane;

import org.junit.jupiter.api.Test;

/** Job 7 with Xylem and Cell Files unticked, then with Aerenchyma too, through the results to the CSV (job 15). */
public class OptionsTest {

	@Test
	public void xylemAndFilesLeftOut() throws Exception {
		Gui.start();
		Gui.click("Processing To Do");
		for (String box : new String[] {"Xylem", "Cell Files"}) Gui.click(box);
		Gui.click("OK");
		File dir = Gui.tempDir();
		Gui.choose("Load Image", Gui.root(dir, "a", 6, false, false));
		Gui.toCortex(1);
		// Approving the last stele outline goes straight to the Cortex tab.
		JTabbedPane tabs = (JTabbedPane) Gui.all().stream().filter(c -> c instanceof JTabbedPane).findFirst().get();
		// Index 2 is the Cortex tab, as StartTest checks by title.
		assertEquals(2, tabs.getSelectedIndex());
		// Phase three is stepped by hand rather than with toCsv, so a results box can be unticked
		// and the TCA field read before the CSV is written.
		Gui.click("Start Phase Three");
		Gui.click("Approve Aerenchyma");
		assertFalse(Gui.button("Approve the Files").isEnabled());
		Gui.click("Finish");
		List<JCheckBox> boxes = WorkflowTest.results().getBoxes();
		// Unticking RXSA's box on the event thread makes its column come out as N/A, as checked
		// below.
		Gui.edt(() -> boxes.get(CSData.RXSA.ordinal()).setSelected(false));
		String tca = WorkflowTest.results().getFields().get(CSData.TCA.ordinal()).getText();
		File csv = new File(dir, "out.csv");
		Gui.choose("Approve", csv);

		List<String> lines = Gui.lines(csv);
		assertFalse(lines.get(1).contains("File"));
		String[] row = lines.get(2).split(",");
		// The row holds the name column, CSData.number data columns and two trailing columns.
		assertEquals(1 + CSData.number + 2, row.length);
		assertEquals("N/A", row[1 + CSData.RXSA.ordinal()]);
		assertEquals(tca, row[1 + CSData.TCA.ordinal()]);
		// At the default 1173 pixels per mm the whole drawn section is about pi * 268.8^2 / 1173^2
		// ≈ 0.165 mm^2, so its cortex is below 1.
		assertTrue(Float.parseFloat(tca) < 1);
		// With the xylem left out, the vessel count is written as 0.0, not N/A.
		assertEquals("0.0", row[1 + CSData.MX_num.ordinal()]);

		// With no cortex work at all, Approve moves on and the last one writes the CSV and both PNGs.
		Gui.click("Processing To Do");
		Gui.click("Aerenchyma and cortical cells");
		Gui.click("OK");
		File none = Gui.tempDir();
		Gui.loadTwo(none);
		Gui.toCortex(2);
		String[] shown = new String[2];
		for (int i = 0; i < 2; i++) {
			Gui.click("Start Phase Three");
			// With aerenchyma unticked as well, Approve Aerenchyma is disabled and Finish follows
			// Start Phase Three directly.
			assertFalse(Gui.button("Approve Aerenchyma").isEnabled());
			Gui.click("Finish");
			shown[i] = WorkflowTest.results().getFields().get(CSData.TCA.ordinal()).getText();
			// Only the first image needs Approve here; the last one's Approve is pressed by
			// choose, which answers the save dialog.
			if (i == 0) Gui.click("Approve");
		}
		Gui.choose("Approve", new File(none, "out.csv"));
		lines = Gui.lines(new File(none, "out.csv"));
		// Four lines: the scale line, the header and one row per image.
		assertEquals(4, lines.size());
		for (int i = 0; i < 2; i++) {
			assertEquals(shown[i], lines.get(2 + i).split(",")[1 + CSData.TCA.ordinal()]);
			for (String end : new String[] {"-Annotated.png", "-AnnotatedFD.png"})
				assertTrue(new File(none, Gui.center().crossSections.get(i).getName() + end).exists(), end);
		}
		assertTrue(Gui.errors.isEmpty(), Gui.errors.toString());
	}
}
