package GUI;

import static org.junit.jupiter.api.Assertions.assertTrue;

import Tools.CrossSection;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

/** Drives the real window the way a person does, and draws the root images the tests load. */
public class Gui {
	public static final int S = 640;
	public static final double R = 0.42 * S, STELE = 0.35 * R, CELL = R / 14;
	/** Uncaught exceptions of any thread, the event thread included. */
	public static final List<Throwable> errors = new ArrayList<>();

	public static RSFrame start() {
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> errors.add(e));
		RSFrame.main(new String[0]);
		return RSFrame.getRSFrame();
	}

	public static CenterImage center() {
		return RSFrame.getRSFrame().mainpic;
	}

	public static CrossSection cs() {
		return center().getCS();
	}

	public static void edt(Runnable r) {
		try {
			SwingUtilities.invokeAndWait(r);
		} catch (Exception e) {
			throw new RuntimeException(e.getCause());
		}
	}

	/** Every component of every window, menus' items included. */
	public static List<Component> all() {
		List<Component> out = new ArrayList<>();
		for (Window w : Window.getWindows()) if (w.isShowing()) walk(w, out);
		return out;
	}

	private static void walk(Component c, List<Component> out) {
		out.add(c);
		Component[] kids = c instanceof JMenu ? ((JMenu) c).getMenuComponents()
				: c instanceof Container ? ((Container) c).getComponents() : new Component[0];
		for (Component k : kids) walk(k, out);
	}

	public static String text(Component c) {
		return c instanceof AbstractButton ? ((AbstractButton) c).getText()
				: c instanceof JLabel ? ((JLabel) c).getText() : null;
	}

	/** The showing button with this text in the newest window, or a menu item with it. */
	public static AbstractButton button(String t) {
		AbstractButton b = null;
		for (Component c : all())
			if (c instanceof AbstractButton && t.equals(text(c)) && (c.isShowing() || c.getParent() instanceof JPopupMenu))
				b = (AbstractButton) c;
		if (b == null) throw new AssertionError("no button " + t);
		return b;
	}

	public static boolean shows(String t) {
		for (Component c : all()) if (c.isShowing() && text(c) != null && text(c).contains(t)) return true;
		return false;
	}

	public static void click(String t) {
		AbstractButton b = button(t);
		assertTrue(b.isEnabled(), t + " is disabled");
		edt(b::doClick);
	}

	/** Clicks a button that opens a modal dialog, and returns once its action has ended. */
	public static AtomicBoolean clickLater(String t) {
		AbstractButton b = button(t);
		AtomicBoolean done = new AtomicBoolean();
		SwingUtilities.invokeLater(() -> { b.doClick(); done.set(true); });
		return done;
	}

	public static void waitFor(AtomicBoolean done) {
		for (int i = 0; i < 600 && !done.get() && errors.isEmpty(); i++) sleep(100);
		assertTrue(done.get(), "action never ended " + errors);
		edt(() -> {});
	}

	/** Presses a menu item or button whose file chooser is answered with f. */
	public static void choose(String item, File f) {
		AtomicBoolean done = clickLater(item);
		JFileChooser fc = null;
		for (int i = 0; i < 100 && fc == null; i++) {
			sleep(100);
			for (Component c : all()) if (c instanceof JFileChooser) fc = (JFileChooser) c;
		}
		JFileChooser chooser = fc;
		edt(() -> { chooser.setSelectedFile(f); chooser.approveSelection(); });
		waitFor(done);
	}

	/** Draws a (6 lacunae) and b (5) in dir/in, and loads that folder as a set. */
	public static File loadTwo(File dir) throws Exception {
		File images = new File(dir, "in");
		images.mkdir();
		root(images, "a", 6, false, false);
		root(images, "b", 5, false, false);
		choose("Load a Set of Images", images);
		return images;
	}

	/** Start! to the last stele outline approved for n images, nothing edited. */
	public static void toXylem(int n) {
		click("Start!");
		for (int i = 0; i < n; i++) click("Approve Outline");
		click("Process");
		click("Start Phase Two");
		for (int i = 0; i < n; i++) click("Approve Outline");
	}

	/** Start! to Approve Xylem Vessels for n images, nothing edited. */
	public static void toCortex(int n) {
		toXylem(n);
		for (int i = 0; i < n && ControlPanel.getInstance().isDoingXylem(); i++) click("Approve Xylem Vessels");
	}

	/** Phase three for n images, each approved as shown; the last saves the CSV. */
	public static void toCsv(int n, File csv) {
		for (int i = 0; i < n; i++) {
			click("Start Phase Three");
			click("Approve Aerenchyma");
			if (ControlPanel.getInstance().isDoingFiles()) click("Approve the Files");
			click("Finish");
			if (i < n - 1) click("Approve");
		}
		choose("Approve", csv);
	}

	public static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/** The shown image's label, whose location the panel's clicks are translated by. */
	public static JLabel imageLabel() {
		for (Component c : all()) if (c instanceof JLabel && ((JLabel) c).getIcon() != null) return (JLabel) c;
		throw new AssertionError("no image shown");
	}

	/** Panel point of a point in an image of width w shown in the centre. */
	public static Point panel(double x, double y, double w) {
		edt(RSFrame.getRSFrame()::validate);
		double k = center().getImage().getWidth(null) / w;
		Point l = imageLabel().getLocation();
		return new Point(l.x + (int) Math.round(x * k), l.y + (int) Math.round(y * k));
	}

	private static void mouse(int id, Point p, int button, int count) {
		int mask = button == 3 ? InputEvent.BUTTON3_DOWN_MASK : InputEvent.BUTTON1_DOWN_MASK;
		CenterImage c = center();
		edt(() -> c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), id == MouseEvent.MOUSE_DRAGGED || id == MouseEvent.MOUSE_PRESSED ? mask : 0, p.x, p.y, count, false, id == MouseEvent.MOUSE_DRAGGED ? 0 : button)));
	}

	public static void clickAt(Point p, int button, int count) {
		mouse(MouseEvent.MOUSE_PRESSED, p, button, count);
		mouse(MouseEvent.MOUSE_RELEASED, p, button, count);
		mouse(MouseEvent.MOUSE_CLICKED, p, button, count);
	}

	public static void drag(Point from, Point to) {
		mouse(MouseEvent.MOUSE_PRESSED, from, 1, 1);
		mouse(MouseEvent.MOUSE_DRAGGED, to, 1, 0);
		mouse(MouseEvent.MOUSE_RELEASED, to, 1, 1);
	}

	/** Moves the real pointer over a panel point and releases a key there. */
	public static void keyOver(Point p, int key) throws Exception {
		Point s = center().getLocationOnScreen();
		new Robot().mouseMove(s.x + p.x, s.y + p.y);
		sleep(200);
		CenterImage c = center();
		edt(() -> c.dispatchEvent(new KeyEvent(c, KeyEvent.KEY_RELEASED, System.currentTimeMillis(), 0, key, KeyEvent.CHAR_UNDEFINED)));
	}

	@SuppressWarnings("unchecked")
	public static <T> T field(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return (T) f.get(o);
	}

	/** Crop coordinates of a point at (dx, dy) from the drawn section's centre. */
	public static Point crop(double dx, double dy) {
		Point c = cs().getOutline().getCenter();
		return new Point((int) (c.x + dx), (int) (c.y + dy));
	}

	/** Panel point of crop coordinates, while the crop is shown. */
	public static Point panel(Point crop) {
		return panel(crop.x, crop.y, cs().getCropImg().getWidth(null));
	}

	public static Point vessel(int k) {
		double a = 2 * Math.PI * k / 6;
		return crop(0.6 * STELE * Math.cos(a), 0.6 * STELE * Math.sin(a));
	}

	/** Draws a root section as shared/TEST-IMAGES.md says, with the given lacunae count. */
	public static File root(File dir, String name, int lacunae, boolean dark, boolean redOnly) throws Exception {
		BufferedImage img = new BufferedImage(S, S, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, S, S);
		double c = S / 2.0;
		disk(g, c, c, R, 90, 0);
		disk(g, c, c, R - 8, 215, 0);
		for (double r = STELE + CELL; r < R - 8 - CELL / 2; r += CELL) {
			int n = (int) (2 * Math.PI * r / CELL);
			for (int i = 0; i < n; i++)
				disk(g, c + r * Math.cos(2 * Math.PI * i / n), c + r * Math.sin(2 * Math.PI * i / n), CELL / 2, 225, 40);
		}
		double mid = (STELE + R) / 2;
		for (int i = 0; i < lacunae; i++)
			disk(g, c + mid * Math.cos(2 * Math.PI * i / lacunae), c + mid * Math.sin(2 * Math.PI * i / lacunae), 1.6 * CELL, 250, 40);
		disk(g, c, c, STELE, 30, 0);
		disk(g, c, c, STELE - 10, 150, 0);
		for (int i = 0; i < 6; i++)
			disk(g, c + 0.6 * STELE * Math.cos(2 * Math.PI * i / 6), c + 0.6 * STELE * Math.sin(2 * Math.PI * i / 6), 0.14 * STELE, 245, 40);
		for (int x = 0; x < S; x++)
			for (int y = 0; y < S; y++) {
				int v = img.getRGB(x, y) & 0xff;
				if (dark) v = 255 - v;
				img.setRGB(x, y, redOnly ? new Color(v, 255, 255).getRGB() : new Color(v, v, v).getRGB());
			}
		File f = new File(dir, name + ".jpg");
		ImageIO.write(img, "jpg", f);
		return f;
	}

	private static void disk(Graphics2D g, double x, double y, double r, int fill, int wall) {
		g.setColor(new Color(wall, wall, wall));
		g.fillOval((int) (x - r), (int) (y - r), (int) (2 * r), (int) (2 * r));
		int w = wall == 0 ? 0 : 2;
		g.setColor(new Color(fill, fill, fill));
		g.fillOval((int) (x - r + w), (int) (y - r + w), (int) (2 * r - 2 * w), (int) (2 * r - 2 * w));
	}

	public static File tempDir() throws Exception {
		return Files.createTempDirectory("roots").toFile();
	}

	/** Lines of a file the program wrote. */
	public static List<String> lines(File f) throws Exception {
		return Files.readAllLines(f.toPath());
	}
}
