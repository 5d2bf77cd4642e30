/*
 * Converts a cross section's original image to grayscale for one channel on its own thread.
 */
package Threads;

import Tools.CrossSection;

public class GrayscaleThread extends Thread {
	private CrossSection cs;
	private int channel;
	
	public GrayscaleThread(CrossSection c, int ch) {
		cs = c;
		channel = ch;
	}
	public void run() {
		cs.setOrigImgToGrayscale(channel);
	}
}
