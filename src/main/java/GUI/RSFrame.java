package GUI;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Toolkit;

import javax.swing.JFrame;

/**
 * Application window, with a single instance reached through getRSFrame.
 */
public class RSFrame extends JFrame {
	private RSMenuBar menubar;
	public CenterImage mainpic;
	private ControlPanel controlpanel;
	private static RSFrame frame = null;
	
	/**
	 * Singleton pattern to ensure that there is only one instance of RSFrame.
	 * @return The only instance of this class
	 */
	public static RSFrame getRSFrame(){
		// frame is assigned only after the constructor returns, so a call made during construction
		// would build a second frame.
		if (frame == null) {
			frame = new RSFrame ();
		}
		return frame;
	}

	/**
	 * Constructs a main frame window.
	 */
	private RSFrame () {
		setLayout (new BorderLayout ());
		setDefaultCloseOperation (EXIT_ON_CLOSE);
		setTitle("Root Scan");

		// This is built first because the menu bar and control panel both take it.
		mainpic = new CenterImage();
		
		menubar = new RSMenuBar (mainpic);
		controlpanel = new ControlPanel (mainpic);
		
		add (menubar, BorderLayout.PAGE_START);
		add(mainpic, BorderLayout.CENTER);
		add(controlpanel, BorderLayout.LINE_END);
		
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		// The window takes 90% of the screen, so 1920x1080 gives 1728x972.
		setSize((int)(.9*screenSize.width),(int)(.9*screenSize.height));
		setLocationRelativeTo(null);

		// This must follow the creation of all three components, because setBGColor uses each of
		// them.
		setBGColor(new Color(100,180,240));
		
		setVisible (true);
	}
	
	/**
	 * Sets the background color of the main frame window and its components.
	 * @param color The background color.
	 */
	private void setBGColor(Color color) {
		setBackground(color);
		setForeground(color);
		menubar.setBackground(color);
		menubar.repaint();
		mainpic.setBackground(color);
		mainpic.repaint();
		controlpanel.setBackground(color);
		controlpanel.repaint();
		refresh();
	}

	/**
	 * Repaints the main frame window and its components.
	 */
	public void refresh() {
		repaint();
		setVisible(true);
	}

	/**
	 * Main method (This is the entry point!).
	 * @param args command line arguments (unused)
	 */
	public static void main (String [] args) {
		System.out.println ("-- Entry Point Found! -- ");
		getRSFrame();
	}
}
