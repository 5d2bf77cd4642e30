package GUI;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Tools.CrossSection;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/** Jobs 2 to 4: the channel chosen first, one image, then a set with a dark image and a non-image. */
public class LoadTest {

	static int gray(CrossSection c, int x, int y) {
		return ((BufferedImage) c.getOrigImg()).getRaster().getSample(x, y, 0);
	}

	@Test
	public void loadsInTheChosenChannel() throws Exception {
		Gui.start();
		Gui.click("Choose Grayscale Channel");
		Gui.click("Red");
		Gui.click("OK");
		assertTrue(Gui.shows("Grayscale Channel = red"));

		File dir = Gui.tempDir();
		Gui.choose("Load Image", Gui.root(dir, "redroot", 6, false, true));
		assertTrue(Gui.shows("redroot"));
		Gui.imageLabel();
		// The section drawn only in red shows: dark rim and gray stele on a white background.
		assertTrue(gray(Gui.cs(), 5, 5) > 240);
		assertTrue(gray(Gui.cs(), Gui.S / 2, Gui.S / 2) < 180);
		// A file that cannot be read leaves the shown image in place.
		Gui.choose("Load Image", new File(dir, "missing.jpg"));
		assertEquals("redroot", Gui.cs().getName());

		File set = new File(dir, "set");
		set.mkdir();
		Gui.root(set, "light", 6, false, false);
		Gui.root(set, "dark", 6, true, false);
		Files.writeString(new File(set, "notes.txt").toPath(), "not an image");
		Gui.choose("Load a Set of Images", set);
		assertEquals(2, Gui.center().crossSections.size());
		for (CrossSection c : Gui.center().crossSections) {
			assertTrue(gray(c, 5, 5) > 240, c.getName());
			assertTrue(gray(c, Gui.S / 2, Gui.S / 2) < 180, c.getName());
		}
		assertTrue(Gui.errors.isEmpty(), Gui.errors.toString());
	}
}
