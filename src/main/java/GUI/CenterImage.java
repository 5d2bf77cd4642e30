package GUI;

import Threads.GrayscaleThread;

import Tools.CrossSection;

import ij.process.ColorProcessor;
import ij.process.ImageProcessor;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Image;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Main image panel. imageSet and crossSections are parallel by index, and a null entry in imageSet
 * marks a skipped image. A banner or message leaves one child component and an image leaves two,
 * which the getComponentCount() == 1 checks rely on.
 */
public class CenterImage extends JPanel {
	private JLabel imageLabel;
	private RSFrame rsframe;
	private Image[] imageSet;
	private int currSetIndex;
	/**
	 * 1 means red, 2 means green, and any other value is shown as blue.
	 */
	private int channel = 2; //start with green channel
	public ArrayList<CrossSection> crossSections = new ArrayList<CrossSection>();
	
	/**
	 * Constructs the main image panel showing the grayscale channel and scale.
	 */
	public CenterImage() {
		setLayout(new BorderLayout());
		setFocusable(true);
		String ch;
		if (channel==1) ch="red";
		else if (channel==2) ch="green";
		else ch="blue";
		JLabel banner = new JLabel("<html>Grayscale Channel = " + ch +
				"<br>Scale = " + CrossSection.getScale() + "</html>");
		add(banner,BorderLayout.CENTER);
	}
	
	/**
	 * Resizes imageSet[index] to fit within the panel width and the panel height - 30
	 * @param index the index of the image that needs to be resized
	 */
	private void resize(int index) {
		ImageProcessor ip = new ColorProcessor(imageSet[index]);
		// The width is the smaller of the panel width and the width that fits height - 30 at the
		// image's aspect ratio; resize(width) keeps that ratio. For a panel of 800x630 and an
		// image of 1000x500, 600/500*1000 = 1200, so the result is 800x400.
		ip = ip.resize(Math.min(getWidth(), (int)(((double)getHeight()-30)/ip.getHeight()*ip.getWidth())));
		imageSet[index] = ip.createImage();
	}

	/**
	 * Clears the center imagePanel and displays a message s.
	 * @param s The message to display
	 */
	public void displayMessage(String s) {
		if (getComponentCount() != 0) removeAll();
		JLabel l = new JLabel(s);
		JPanel panel = new JPanel();
		panel.setBackground(Color.WHITE);
		panel.add(l);
		add(panel,BorderLayout.CENTER);
		repaint();
		getRSF().refresh();
	}
	
	/**
	 * Changes the current channel and updates the channel shown in the message, if applicable.
	 * @param c The channel that is now current.
	 */
	public void setChannel(int c) {
		channel = c;
		if (getComponentCount() == 1) { // if an image hasn't been loaded yet
			removeAll();
			String ch;
			if (channel==1) ch="red";
			else if (channel==2) ch="green";
			else ch="blue";
			JLabel banner = new JLabel("<html>Grayscale Channel = " + ch +
					"<br>Scale = " + CrossSection.getScale() + "</html>");
			add(banner,BorderLayout.CENTER);
			repaint();
			getRSF().refresh();
		}
	}
	
	public int getChannel() {
		return channel;
	}
	
	/**
	 * If no image has been loaded, then updates the message to reflect the new scale.
	 * @param scale The new scale, if it has been updated.
	 */
	public void scaleUpdated(int scale) {
		if (getComponentCount() == 1) { // if an image hasn't been loaded yet
			removeAll();
			String ch;
			if (channel==1) ch="red";
			else if (channel==2) ch="green";
			else ch="blue";
			JLabel banner = new JLabel("<html>Grayscale Channel = " + ch +
					"<br>Scale = " + CrossSection.getScale() + "</html>");
			add(banner,BorderLayout.CENTER);
			repaint();
			getRSF().refresh();
		}
	}
	
	/**
	 * Sets the imageSet to all of the converted Images (grayscale), and shows the rest of them as well.
	 * @param cs - basically all the info we used to make them an image and everything else
	 * @param index - which one to start on. Start with the one selected...
	 */
	public void initImageSet(ArrayList<CrossSection> cs, int index) {
		currSetIndex = index;
		imageSet = new Image[cs.size()];
		
		crossSections.clear();
		crossSections = cs;
		
		// convert all of the reference images into grayscale
		ArrayList<GrayscaleThread> threads = new ArrayList<GrayscaleThread>();
		
		// Every thread is started before any is joined, so the conversions run concurrently.
		for (CrossSection c : crossSections) {
			GrayscaleThread t = new GrayscaleThread(c, channel);
			threads.add(t);
			t.start();
		}
		
		// wait for all of the threads to finish before continuing
		for( Thread t : threads ){
		    try {
				t.join();
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
		}
		
		// cs must not be empty and index must lie within it, or get throws.
		refreshImage(crossSections.get(currSetIndex).getOrigImg());
		for (int i=0; i<imageSet.length; i++) {
			if (!crossSections.get(i).comments.equals("<SKIPPED>"))
				imageSet[i] = crossSections.get(i).getOrigImg();
		}
	}
	
	/**
	 * Adds an image.
	 * @param image The image to show on the main panel.
	 */
	private void addImage(Image image) {
		if (getComponentCount() != 0) removeAll();
		
		JPanel panelC = new JPanel();
		panelC.setBackground(getBackground());
		imageLabel = new JLabel(new ImageIcon(image));
		
		panelC.add(imageLabel);
		add(panelC,BorderLayout.CENTER);
		
		JPanel panelB = new JPanel();
		panelB.setBackground(getBackground());
		panelB.setLayout(new BorderLayout());
		// This reads currSetIndex, so the index must be set before an image is added.
		JLabel name = new JLabel(crossSections.get(currSetIndex).getName());
		panelB.add(name, BorderLayout.WEST);
		//add a skip this image button
		JButton skip = new JButton("Permanently Skip this Image");
		skip.addActionListener(new SkipListener());
		panelB.add(skip, BorderLayout.EAST);
		
		add(panelB, BorderLayout.SOUTH);
	}
	
	/**
	 * Translates from panel coordinates to image coordinates without column scaling.
	 * @param p The point from the panel
	 * @param ratio The ratio to scale the points by
	 * @return A new point with image coordinates
	 */
	public Point translateFromPanel (Point p, double ratio) {
		//returns the top-left corner of the image label relative to its parent
		Point il = imageLabel.getLocation();
		// The label's location is relative to its own parent panel. Casting truncates toward zero,
		// so p (150,80) with the label at (50,20) and ratio 2 gives (200,120).
		int x = (int)((p.x - il.x)*ratio);
		int y = (int)((p.y - il.y)*ratio);
		return new Point(x, y);
	}
	
	/**
	 * Translates from screen coordinates to image coordinates without column scaling.
	 * @param p The point on the screen
	 * @param ratio The ratio to scale the points by
	 * @return A new point with image coordinates
	 */
	public Point translateFromScreen (Point p, double ratio) {
		//returns the top-left corner of this component relative to the whole screen (so an x or y could be negative)
		Point il = imageLabel.getLocationOnScreen();
		// The label must be showing, or getLocationOnScreen throws. Points left of or above the
		// label give negative results.
		int x = (int)((p.x - il.x)*ratio);
		int y = (int)((p.y - il.y)*ratio);
		return new Point(x, y);
	}
	
	public Image getImage() {
		return imageSet[currSetIndex];
	}
	
	public CrossSection getCS() {
		return crossSections.get(currSetIndex);
	}
	
	public int numImages() {
		return imageSet.length;
	}
	
	/**
	 * Iterates through imageSet and returns the first non-skipped image
	 * @return an Image if one exists, or null
	 * (plus sets currSetIndex to correct place)
	 */
	public Image getFirstImage() {
		// This does not display the image. When every entry is null, currSetIndex ends at
		// imageSet.length, outside the array.
		currSetIndex = 0;
		do {
			if(imageSet[currSetIndex] != null) return imageSet[currSetIndex];
			currSetIndex++;
		} while(currSetIndex != imageSet.length);
		return null;
	}
	
	/**
	 * Iterates through imageSet and returns the next non-skipped image
	 * after the current one, displaying it
	 * @return an Image if one exists, or null
	 * (plus sets currSetIndex to correct place)
	 */
	public Image getNextImage() {
		// The search goes forward only, and at the last index it returns null without moving.
		// Wrapping around is left to the caller.
		if(currSetIndex < imageSet.length - 1) {
			currSetIndex++;
			do {
				if(imageSet[currSetIndex] != null) {
					refreshImage(imageSet[currSetIndex]);
					return imageSet[currSetIndex];
				}
				currSetIndex++;
			} while(currSetIndex != imageSet.length);
		}
		return null;
	}
	
	/**
	 * Updates the image 
	 * @param image The image to display
	 */
	public void refreshImage(Image image) {
		// A null image leaves both the stored entry and the display unchanged.
		if(image == null) return;
		imageSet[currSetIndex] = image;
		// The stored entry is replaced by its scaled copy.
		resize(currSetIndex);
		addImage(imageSet[currSetIndex]);
		repaint();
		getRSF().refresh();
	}
	
	/**
	 * Returns the current index in the imageSet
	 */
	public int getCurrIndex() {
		return currSetIndex;
	}
	
	/**
	 * Lazily fetches the RSFrame singleton.
	 * @return The only instance of RSFrame
	 */
	private RSFrame getRSF() { 
		// This is fetched lazily because this panel is built inside the RSFrame constructor,
		// before the singleton field is assigned.
		if (rsframe == null) rsframe = RSFrame.getRSFrame();
		return rsframe;
	}
	
	private class SkipListener implements ActionListener {
		/**
		 * Marks the CrossSection as skipped and shows the next image in the set.
		 */
		@Override
		public void actionPerformed(ActionEvent e) {
			// The entry is cleared before the search so that getFirstImage cannot return this
			// skipped image again.
			imageSet[currSetIndex] = null;
			crossSections.get(currSetIndex).setSkipped();
			// switch to the next image if there is one
			Image i = getNextImage();
			// if we don't have another image, go to the first one
			if(i == null) {
				i = getFirstImage();
				if(i == null) displayMessage("There are no images left unskipped.");
				else ControlPanel.getInstance().setStep(ControlPanel.getInstance().getStep().nextStep());
			} else ControlPanel.getInstance().setStep(ControlPanel.getInstance().getStep());
		}
	}
}
