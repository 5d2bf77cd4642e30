/*
 * Takes two drawn root images through every phase after changing the scale and the lacunae colour,
 * editing at each step. The section outline is edited by double-clicks and a hand-drawn ellipse,
 * and the xylem by delete, draw, click-in and merge. A cortex cell's file number is changed by
 * typing, a click and a key, and a results value by typing. Clicks and drags are synthetic mouse
 * events sent to the centre image at points Gui maps from image coordinates. Values are read back
 * from the CrossSection data arrays, and the test ends by checking the CSV and that the annotated
 * PNG shows lacunae in the chosen colour.
 */
package GUI;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Tools.Cell;
import Tools.CrossSection;
import Tools.CrossSection.CSData;
import Tools.Outline;

import java.awt.Color;
import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.imageio.ImageIO;
import javax.swing.JColorChooser;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

/** Jobs 5, 6 and 9 to 15 on two images, through the real window. */
public class WorkflowTest {
	/**
	 * Its three channels differ, so no gray pixel equals it, and exact matches in the annotated
	 * PNG are coloured annotation.
	 */
	static final Color LACUNA = new Color(12, 200, 34);

	/**
	 * Reads one field of one image's data array by the enum's ordinal.
	 */
	static float d(int image, CSData f) {
		return Gui.center().crossSections.get(image).data[f.ordinal()];
	}

	/**
	 * Throws when no ResultsPanel is showing, so it is called only after Finish.
	 */
	static ResultsPanel results() {
		return (ResultsPanel) Gui.all().stream().filter(c -> c instanceof ResultsPanel).findFirst().get();
	}

	@Test
	public void twoImagesToTheCsv() throws Exception {
		Gui.start();
		Gui.click("Choose Scale");
		// The first formatted text field found is taken to be the scale's pixel count.
		JFormattedTextField px = (JFormattedTextField) Gui.all().stream().filter(c -> c instanceof JFormattedTextField).findFirst().get();
		Gui.edt(() -> px.setText("2000"));
		Gui.click("OK");
		assertTrue(Gui.shows("Scale = 2000"));
		Gui.click("Set Colors");
		AtomicBoolean done = Gui.clickLater("Arenchyma Color");
		JColorChooser chooser = null;
		// Waits with no limit for the modal colour chooser that clickLater opened.
		while (chooser == null) {
			Gui.sleep(100);
			for (Component c : Gui.all()) if (c instanceof JColorChooser) chooser = (JColorChooser) c;
		}
		JColorChooser cc = chooser;
		Gui.edt(() -> cc.setColor(LACUNA));
		Gui.click("OK");
		// The Arenchyma Color action runs inside the modal dialog, so waitFor returns only once OK
		// has closed it.
		Gui.waitFor(done);
		Gui.click("OK");

		File dir = Gui.tempDir();
		Gui.loadTwo(dir);
		String first = Gui.cs().getName();

		// Section outline: a double-click away from the outline adds a dot, one on it removes it.
		Gui.click("Start!");
		ControlPanel cp = ControlPanel.getInstance();
		int n = ((Outline) Gui.field(cp, "currOutline")).npoints;
		// 350 of 700 is one half, so this is the middle of the shown image whatever its width.
		Point mid = Gui.panel(350, 350, 700);
		Gui.clickAt(mid, 1, 2);
		assertEquals(n + 1, ((Outline) Gui.field(cp, "currOutline")).npoints);
		// The second double-click lands on the dot just added, so it is removed and the count goes
		// back to n.
		Gui.clickAt(mid, 1, 2);
		assertEquals(n, ((Outline) Gui.field(cp, "currOutline")).npoints);
		Gui.click("Approve Outline");
		assertTrue(d(0, CSData.RXSA) > 0);
		// Discard and Draw Myself: the ellipse dragged out is the outline.
		Gui.click("Discard and Draw Myself");
		// A click without a drag draws nothing, and the drag after it draws the ellipse.
		Gui.clickAt(Gui.panel(56, 56, 700), 1, 1);
		Gui.drag(Gui.panel(56, 56, 700), Gui.panel(644, 644, 700));
		Gui.click("Approve Outline");
		// The drag spans 644 - 56 = 588 of 700, so the semi-axis is 294 * 640 / 700 = 268.8 image
		// pixels; the area must match pi * 268.8^2 within 3%.
		double axis = 588 / 2.0 * Gui.S / 700;
		assertEquals(Math.PI * axis * axis, d(1, CSData.RXSA), 0.03 * d(1, CSData.RXSA));

		// Process, then the stele of each image.
		Gui.click("Process");
		for (CrossSection c : Gui.center().crossSections) assertTrue(c.getThreshImgCortex() != null && c.getThreshImgStele() != null);
		Gui.click("Start Phase Two");
		Gui.click("Approve Outline");
		Gui.click("Approve Outline");
		for (int i = 0; i < 2; i++) {
			assertTrue(d(i, CSData.TSA) > 0);
			// Cortex area is the section area less the stele area, within half a pixel.
			assertEquals(d(i, CSData.RXSA) - d(i, CSData.TSA), d(i, CSData.TCA), 0.5);
		}

		// Xylem: delete one, draw a cell and click it in, then merge two vessels.
		Gui.clickAt(Gui.panel(Gui.vessel(0)), 3, 1);
		Gui.click("Draw Cells");
		Gui.clickAt(Gui.panel(new Point(6, 6)), 1, 1);
		// Drags out a 30 by 30 crop-pixel cell near the crop's corner; clicking its middle at (21,
		// 21) then adds it as a vessel.
		Gui.drag(Gui.panel(new Point(6, 6)), Gui.panel(new Point(36, 36)));
		Gui.clickAt(Gui.panel(new Point(21, 21)), 1, 1);
		Gui.click("Merge Objects");
		Gui.drag(Gui.panel(Gui.vessel(1)), Gui.panel(Gui.vessel(2)));
		Gui.click("Approve Xylem Vessels");
		Gui.button("Merge Objects"); // merging is off, and the button says so
		Gui.click("Approve Xylem Vessels");
		// Image a: 6 drawn vessels, one deleted, one drawn in and two merged gives 6 - 1 + 1 - 1 =
		// 5; image b is approved unedited and keeps 6.
		assertEquals(5, d(0, CSData.MX_num));
		assertEquals(6, d(1, CSData.MX_num));
		assertEquals(d(1, CSData.MXVA) / 6, d(1, CSData.MX_mean), 0.01);
		JTabbedPane tabs = (JTabbedPane) Gui.all().stream().filter(c -> c instanceof JTabbedPane).findFirst().get();
		assertEquals(2, tabs.getSelectedIndex());

		for (int i = 0; i < 2; i++) {
			Gui.click("Start Phase Three");
			Gui.click("Approve Aerenchyma");
			CrossSection cs = Gui.cs();
			// Image a was drawn with 6 lacunae and b with 5.
			assertEquals(cs.getName().equals("a") ? 6 : 5, cs.data[CSData.LA_num.ordinal()]);
			// Mean cell area is the total cortex cell area over the cell count.
			assertEquals(cs.data[CSData.CCA.ordinal()] / cs.data[CSData.CC_num.ordinal()], cs.data[CSData.CC_mean.ordinal()], 0.01);
			if (i == 0) {
				// A typed file number and a click, then the Up key, change one cell's file.
				Cell target = null;
				for (Cell c : cs.cortexCells) {
					Rectangle r = c.getBounds();
					// Picks the first cell over 100 pixels whose bounding-box centre lies inside
					// it, so a click at that centre hits this cell.
					if (target == null && c.getArea() > 100 && c.contains(r.getCenterX(), r.getCenterY())) target = c;
				}
				Rectangle r = target.getBounds();
				Point at = Gui.panel(new Point((int) r.getCenterX(), (int) r.getCenterY()));
				// The first showing text field is taken as the file-number entry.
				JTextField file = (JTextField) Gui.all().stream().filter(c -> c instanceof JTextField && c.isShowing()).findFirst().get();
				Gui.edt(() -> file.setText("40"));
				Gui.clickAt(at, 1, 1);
				assertEquals(40, target.fileNumber);
				// Up, released with the real pointer over the same cell, raises its file number
				// from 40 to 41.
				Gui.keyOver(at, KeyEvent.VK_UP);
				assertEquals(41, target.fileNumber);
			}
			Gui.click("Approve the Files");
			assertTrue(cs.data[CSData.CF_num.ordinal()] > 1);
			// Once one cell carries file 41, image a counts 42 files.
			if (i == 0) assertEquals(42, cs.data[CSData.CF_num.ordinal()]);
			Gui.click("Finish");
			List<JTextField> fields = results().getFields();
			// The first results field is RXSA in mm^2: pixels divided by 2000 twice, the scale set
			// at the start.
			assertEquals(cs.data[CSData.RXSA.ordinal()] / 2000f / 2000f, Float.parseFloat(fields.get(0).getText()), 1e-6);
			if (i == 0) {
				// Edit Lacunae does nothing while the xylem is being edited.
				float cells = cs.data[CSData.CC_num.ordinal()];
				Gui.click("Edit Xylem");
				Gui.click("Edit Lacunae");
				Gui.click("Done");
				assertEquals(cells, cs.data[CSData.CC_num.ordinal()]);
				// After Edit Lacunae and Done, what is typed in the table is what is saved.
				Gui.click("Edit Lacunae");
				Gui.click("Done");
				ResultsPanel panel = results();
				Component[] row = panel.getComponents();
				for (int k = 0; k < row.length; k++)
					if (row[k] instanceof JLabel && "AA (mm^2)".equals(((JLabel) row[k]).getText())) {
						// A value's field follows its label in the panel's component order.
						JTextField aa = (JTextField) row[k + 1];
						Gui.edt(() -> aa.setText("0.5"));
						break;
					}
				// Approve keeps the typed 0.5 as image a's AA and moves on to image b.
				Gui.click("Approve");
			}
		}
		// Image b's shown values, the first CSData.number fields, taken before the last Approve
		// writes them.
		String[] shown = results().getFields().stream().limit(CSData.number).map(JTextField::getText).toArray(String[]::new);
		File csv = new File(dir, "out.csv");
		Gui.choose("Approve", csv);

		List<String> lines = Gui.lines(csv);
		// The first line names the scale set at the start.
		assertEquals("2000_pixels_per_mm", lines.get(0));
		assertTrue(lines.get(1).startsWith("Name,RXSA_(mm^2),TCA_(mm^2),"));
		assertEquals(4, lines.size());
		String[] row0 = lines.get(2).split(","), row1 = lines.get(3).split(",");
		assertEquals(first, row0[0]);
		// Columns are shifted by one for the name; the typed AA is written as typed, and the 5
		// vessels as 5.0.
		assertEquals("0.5", row0[1 + CSData.AA.ordinal()]);
		assertEquals("5.0", row0[1 + CSData.MX_num.ordinal()]);
		// The CSV holds exactly what the table showed for the last image.
		for (int k = 0; k < CSData.number; k++) assertEquals(Float.parseFloat(shown[k]), Float.parseFloat(row1[1 + k]), 0);
		for (CrossSection c : Gui.center().crossSections) {
			assertTrue(new File(dir, c.getName() + "-AnnotatedFD.png").exists());
			BufferedImage png = ImageIO.read(new File(dir, c.getName() + "-Annotated.png"));
			int lacunaPixels = 0;
			for (int x = 0; x < png.getWidth(); x++)
				for (int y = 0; y < png.getHeight(); y++) if (png.getRGB(x, y) == LACUNA.getRGB()) lacunaPixels++;
			// More than 1000 pixels of the exact chosen colour shows the lacunae are painted with
			// it.
			assertTrue(lacunaPixels > 1000, "lacuna colour pixels " + lacunaPixels);
		}
		assertTrue(Gui.errors.isEmpty(), Gui.errors.toString());
	}
}
