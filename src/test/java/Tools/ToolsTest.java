/*
 * Checks the model classes without a window. It covers CrossSection's derived areas, ratios and
 * statistics from hand-made rectangle outlines, the file zones, a session line written and read
 * back, and per-field unit scaling. It also covers Outline's area, text form and edits,
 * Range.cover, AerenchThread on a drawn threshold image, and Polar's round trip. Most cases start
 * from section(), whose simple areas let each expected value be worked out by hand; a rectangle
 * cell's area is its width times its height.
 */
package Tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Threads.AerenchThread;
import Tools.CrossSection.CSData;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Ellipse2D;
import java.awt.geom.FlatteningPathIterator;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The rules the jobs rest on: areas and statistics, the session line, outlines, ranges, polar points. */
public class ToolsTest {

	/**
	 * Reads one field of the section's data array by ordinal.
	 */
	static float v(CrossSection cs, CSData f) {
		return cs.data[f.ordinal()];
	}

	/**
	 * A w by h rectangle cell at (x, 0); file -1 marks a cell in no file.
	 */
	static Cell cell(int x, int w, int h, int file) {
		Cell c = new Cell(new Outline(new Rectangle(x, 0, w, h)));
		c.fileNumber = file;
		return c;
	}

	/** A 40x25 section (area 1000) with a 20x10 stele (area 200). */
	static CrossSection section() {
		// No test here reads the pixels of this 4x4 image.
		CrossSection cs = new CrossSection(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "r");
		cs.setOutline(new Outline(new Rectangle(0, 0, 40, 25)));
		cs.setSteleOutline(new Outline(new Rectangle(10, 10, 20, 10)));
		return cs;
	}

	@Test
	public void areasRatiosAndStatistics() {
		CrossSection cs = section();
		// TCA = 1000 - 200 = 800; then 200/1000 = 0.2, 800/200 = 4 and 800/1000 = 0.8.
		assertEquals(800, v(cs, CSData.TCA));
		assertEquals(0.2f, v(cs, CSData.RatioStoXS), 1e-6);
		assertEquals(4f, v(cs, CSData.RatioCtoS), 1e-6);
		assertEquals(0.8f, v(cs, CSData.RatioCtoXS), 1e-6);

		// Lacunae of 10, 20 and 35: the mean is not truncated.
		ArrayList<Outline> lac = new ArrayList<>(List.of(cell(0, 2, 5, -1), cell(0, 4, 5, -1), cell(0, 5, 7, -1)));
		ArrayList<Cell> cells = new ArrayList<>(List.of(cell(0, 1, 3, -1), cell(0, 2, 2, -1)));
		cs.defineCortex(lac, cells);
		// AA = 10 + 20 + 35 = 65.
		assertEquals(65, v(cs, CSData.AA));
		assertEquals(65f / 3, v(cs, CSData.LA_mean), 1e-4);
		assertEquals(20, v(cs, CSData.LA_median));
		assertEquals(10, v(cs, CSData.LA_min));
		assertEquals(35, v(cs, CSData.LA_max));
		assertEquals(65f / 800 * 100, v(cs, CSData.percCisA), 1e-4);
		// nonAA = 800 - 65 = 735.
		assertEquals(735, v(cs, CSData.nonAA));
		// Cortex cells 1x3 and 2x2 have areas 3 and 4: mean and median 3.5, and their total of 7
		// is 0.7 percent of the 1000 section area.
		assertEquals(3.5f, v(cs, CSData.CC_mean), 1e-6);
		assertEquals(3.5f, v(cs, CSData.CC_median), 1e-6);
		assertEquals(7f / 1000 * 100, v(cs, CSData.percXSisCC), 1e-4);
		cs.defineCortex(new ArrayList<>(), cells);
		// With no lacunae the minimum is 0, not a value left from the call before.
		assertEquals(0, v(cs, CSData.LA_min));

		// No vessels gives MX_min 0, as LA_min.
		cs.defineStele(new ArrayList<>(), new ArrayList<>());
		assertEquals(0, v(cs, CSData.MX_min));
		assertEquals(0, v(cs, CSData.MX_num));
		// Vessels of 10 and 30: min 10, mean 20, and the total of 40 is 20 percent of the 200
		// stele and 4 percent of the section.
		cs.defineStele(new ArrayList<>(List.of(cell(0, 2, 5, -1), cell(0, 3, 10, -1))), new ArrayList<>());
		assertEquals(10, v(cs, CSData.MX_min));
		assertEquals(20, v(cs, CSData.MX_mean));
		assertEquals(40f / 200 * 100, v(cs, CSData.percSisMX), 1e-4);
		assertEquals(40f / 1000 * 100, v(cs, CSData.percXSisMX), 1e-4);
	}

	@Test
	public void filesFallIntoThreeZones() {
		CrossSection cs = section();
		ArrayList<Cell> cells = new ArrayList<>();
		// Files 0 to 6, file k holding one cell of area k+1; one cell has no file.
		for (int k = 0; k < 7; k++) cells.add(cell(0, 1, k + 1, k));
		cells.add(cell(0, 9, 9, -1));
		cs.defineFiles(cells);
		assertEquals(7, v(cs, CSData.CF_num));
		// By the expected values: files 0 and 1 (areas 1, 2, mean 1.5) are Z0 with the epidermis,
		// file 1 alone is Z0 (mean 2), files 2 and 3 are Z1 (median 3.5), and files 4 to 6 are Z2
		// (mean (5+6+7)/3 = 6).
		assertEquals(2, v(cs, CSData.Z0andEpi_num));
		assertEquals(1, v(cs, CSData.Z0_num));
		assertEquals(2, v(cs, CSData.Z1_num));
		assertEquals(3, v(cs, CSData.Z2_num));
		assertEquals(1.5f, v(cs, CSData.Z0andEpi_mean));
		assertEquals(2, v(cs, CSData.Z0_mean));
		assertEquals(3.5f, v(cs, CSData.Z1_median));
		assertEquals(6, v(cs, CSData.Z2_mean));
		// 21 entries for 7 files is three per file; entries 12 to 14, the fifth group, read 1, 5,
		// 5 for file 4 with its one cell of area 5.
		assertEquals(21, cs.fileInfo.size());
		assertEquals(Arrays.asList(1f, 5f, 5f), cs.fileInfo.subList(12, 15));
	}

	@Test
	public void sessionLineLoadsBack() {
		CrossSection cs = section();
		// The second cortex cell starts at x = 3, beside the first.
		cs.defineCortex(new ArrayList<>(List.of(cell(0, 2, 5, -1))), new ArrayList<>(List.of(cell(0, 1, 3, 0), cell(3, 2, 2, 1))));
		cs.defineStele(new ArrayList<>(), new ArrayList<>());
		cs.defineFiles(cs.cortexCells);
		// The -1 values must come back unchanged through the round trip.
		cs.fileInfo.set(1, -1f);
		cs.data[CSData.AA.ordinal()] = -1;
		cs.comments = "thin, dark";
		// The comment's comma is written as <comma> so it does not end a field.
		String line = cs.toCSV(true, true);
		assertTrue(line.contains(",N/A,") && line.contains("thin<comma> dark"), line);
		CrossSection back = CrossSection.load(line.trim(), new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB));
		// Data, object lists, file info and stele outline must all come back equal.
		assertTrue(Arrays.equals(cs.data, back.data));
		assertEquals("thin, dark", back.comments);
		assertEquals(1, back.lacunae.size());
		assertEquals(2, back.cortexCells.size());
		assertEquals(0, back.xylem.size());
		assertEquals(0, back.steleCells.size());
		assertEquals(cs.fileInfo, back.fileInfo);
		assertEquals(cs.getSteleOutline().toString(), back.getSteleOutline().toString());

		// A skipped section loads back skipped.
		cs.setSkipped();
		// Skipping writes <SKIPPED> as the comment and -1 as the first data value.
		back = CrossSection.load(cs.toCSV(true, true).trim(), new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB));
		assertEquals("<SKIPPED>", back.comments);
		assertEquals(-1, back.data[0]);

		// The table's values replace the data when the files were not done.
		CrossSection noFiles = section();
		float[] values = new float[CSData.number];
		values[0] = 0.5f;
		// With no files done, update takes the table's values as the data.
		noFiles.update(values, new ArrayList<>());
		assertEquals(0.5f, noFiles.data[0]);
		// The name "r" followed by ",0.5," is exactly six characters.
		assertEquals(noFiles.getName() + ",0.5,", noFiles.toCSV(false, false).substring(0, 6));
	}

	@Test
	public void unitsMatchScaling() {
		// At 500 pixels per mm, an mm^2 field scales by 1/500/500, a square-micrometre field by
		// (1000/500)^2 = 4, and a unitless field reports -1.
		CrossSection.setScale(500);
		for (CSData f : CSData.values()) {
			float s = f.scaleFactor();
			if (f.getUnit().equals(" (mm^2)")) assertEquals(1f / 500 / 500, s, 1e-12, f.name());
			else if (f.getUnit().equals(" (mcm^2)")) assertEquals(4f, s, 1e-6, f.name());
			else assertEquals(-1, s, f.name());
		}
		assertEquals("", CSData.MX_num.getUnit());
		assertEquals("", CSData.RatioCtoS.getUnit());
		assertEquals(" (mcm^2)", CSData.Z1_median.getUnit());
		// The scale is static, so it is set back to 1173, the value the window tests expect.
		CrossSection.setScale(1173);
	}

	@Test
	public void outlineEdits() {
		Outline sq = new Outline(new int[] {0, 0, 3, 3}, new int[] {0, 2, 2, 0}, 4);
		// The 3 by 2 rectangle has area 6 whichever way its vertices run.
		assertEquals(6, sq.calcArea());
		assertEquals(6, new Outline(new int[] {3, 3, 0, 0}, new int[] {0, 2, 2, 0}, 4).calcArea());
		assertEquals("(0 0)(0 2)(3 2)(3 0)", sq.toString());
		// load parses the toString form back into the same outline.
		assertEquals(sq.toString(), Outline.load(sq.toString()).toString());

		Outline box = new Outline(new Rectangle(0, 0, 10, 10));
		Outline more = box.addPoint(new Point(5, -4));
		// Beside its nearest vertex (0 0), on the side of the wider angle: between (10 0) and (0 0).
		assertEquals("(5 -4)(0 0)(0 10)(10 10)(10 0)", more.toString());
		assertEquals(box.toString(), more.removePt(new Point(5, -4)).toString());
		// modPoly moves the vertex (10 10) to (12 12) in box itself, while addPoint above left box
		// unchanged.
		assertEquals("(0 0)(0 10)(12 12)(10 0)", box.modPoly(new Point(10, 10), new Point(12, 12)).toString());
		assertTrue(box.points.contains(new Point(12, 12)));

		// A circle of diameter 100, flattened to within half a pixel, passes isCircular at 5; a
		// 100x20 rectangle fails.
		Outline circle = new Outline(new FlatteningPathIterator(new Ellipse2D.Double(0, 0, 100, 100).getPathIterator(null), 0.5));
		assertTrue(circle.isCircular(5));
		assertFalse(new Outline(new Rectangle(0, 0, 100, 20)).isCircular(5));
		// Its first vertex is both the leftmost and the topmost.
		assertTrue(new Outline(new Rectangle(10, 10, 50, 50)).isCircular(5));
	}

	@Test
	public void rangesCover() {
		// The parts run 0.05-0.52, 0.5-1.0 and 1.1-2.05, together reaching past both ends of
		// 0.1-2.0.
		ArrayList<Range> parts = new ArrayList<>(List.of(new Range(0.5, 1.0), new Range(0.05, 0.52), new Range(1.1, 2.05)));
		// The gap from 1.0 to 1.1 is bridged only by a fudge of at least 0.05.
		assertTrue(Range.cover(new Range(0.1, 2.0), parts, 0.06));
		assertFalse(Range.cover(new Range(0.1, 2.0), parts, 0.01));
		// A range equal to the one to cover covers it.
		assertTrue(Range.cover(new Range(0.1, 2.0), new ArrayList<>(List.of(new Range(0.1, 2.0))), 0.01));
	}

	@Test
	public void aerenchymaLeavesOutTheRegionAtTheRightEdge() {
		// On black: 20 small white cells, one lacuna, and a white region over the right edge.
		BufferedImage img = new BufferedImage(400, 400, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.WHITE);
		// The cells are 14-pixel discs on a 20-pixel grid from (20, 20), the 80-pixel disc at
		// (100, 200) is the lacuna, and the strip from x = 330 with the disc reaching into it
		// forms the one region at the right edge.
		for (int i = 0; i < 20; i++) g.fillOval(20 + i % 5 * 20, 20 + i / 5 * 20, 14, 14);
		g.fillOval(100, 200, 80, 80);
		g.fillRect(330, 0, 70, 400);
		g.fillOval(290, 160, 80, 80);
		CrossSection cs = new CrossSection(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "r");
		cs.setThreshImgCortex(img);
		cs.setOutline(new Outline(new Rectangle(0, 0, 400, 400)));
		// The stele box lies clear of every drawn shape.
		cs.setSteleOutline(new Outline(new Rectangle(200, 20, 20, 20)));
		// run is called directly, so detection ends on this thread before the asserts.
		new AerenchThread(cs).run();
		assertEquals(1, cs.lacunae.size());
		assertEquals(20, cs.cortexCells.size());
	}

	@Test
	public void polarRoundTrip() {
		Point center = new Point(100, 100);
		// (110, 90) is 10 right of and 10 above the centre: radius sqrt(200) and angle pi/4, the
		// angle counted with y upward.
		Point2D.Double p = Polar.toPolarIncNorm(new Point(110, 90), center);
		assertEquals(Math.sqrt(200), p.x, 1e-9);
		assertEquals(Math.PI / 4, p.y, 1e-9);
		// A point in each quadrant and one straight above must come back within 1e-9.
		for (Point q : new Point[] {new Point(90, 90), new Point(80, 130), new Point(125, 140), new Point(100, 60)}) {
			Point2D.Double back = Polar.toCartesianIncDeNorm(Polar.toPolarIncNorm(q, center), center);
			assertEquals(q.x, back.x, 1e-9);
			assertEquals(q.y, back.y, 1e-9);
		}
	}
}
