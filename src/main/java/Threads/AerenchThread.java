/*
 * Splits the cortex of a cross section into cells and separates unusually large regions. It traces
 * regions of the cortex threshold image that lie inside the outer outline but outside the stele.
 * It then drops regions touching the right image edge. When region sizes vary widely, it moves the
 * largest ones into the aerench list, and it passes both lists to cs.defineCortex.
 */
package Threads;

import GUI.ControlPanel;

import Tools.Cell;
import Tools.CrossSection;
import Tools.Outline;

import ij.gui.Wand;
import ij.process.ColorProcessor;
import ij.process.ImageProcessor;

import java.awt.Color;
import java.awt.Point;
import java.util.ArrayList;

public class AerenchThread extends Thread {
	private CrossSection cs;
	
	public AerenchThread(CrossSection c) {
		cs = c;
	}
	
	public void run() {
		if(cs == null)
			return;
		ImageProcessor ip = new ColorProcessor(cs.getThreshImgCortex());
		Outline ol = cs.getOutline();
		Outline stele = cs.getSteleOutline();
		int w = ip.getWidth();
		int h = ip.getHeight();
		
		ip.setColor(Color.BLACK);
		// A black stele boundary stops wand traces from running across from the cortex into the
		// stele.
		ip.drawPolygon(stele);
		
		ArrayList<Cell> cells = new ArrayList<Cell>();
		
		for (int x = 0; x < w; x++) {
			for (int y = 0; y < h; y++) {
				// Pixels already inside a traced cell are skipped, so each region is traced once.
				if(ol.contains(x, y) && !stele.contains(x, y) 
						&& !ControlPanel.anyContains(cells, new Point(x,y))) {
					Wand wand = new Wand(ip);
					float val = ip.getPixelValue(x, y);
					// Black pixels (value 0 or 1) never start a trace.
					if (val > 1) {
						wand.autoOutline(x, y, val - 1, Wand.FOUR_CONNECTED);
						// Outlines of 10 or fewer vertices are not kept.
						if (wand.npoints > 10) {
							cells.add(new Cell(wand.xpoints, wand.ypoints, wand.npoints));
						}
					}
				}
			}
		}
		double averageArea = 0.0;
		double minArea = Double.MAX_VALUE;
		double maxArea = 0.0;
		ArrayList<Outline> aerench = new ArrayList<Outline>();
		for (int i = 0; i < cells.size(); i++) {
			Outline o = cells.get(i);
			// A cell containing (w-1,h-1) or (w-1,1) touches the right edge and is discarded; i--
			// revisits the index the next element shifts into.
			if(o.contains((w-1), (h-1)) || o.contains((w-1), 1)) {
				cells.remove(o);
				i--;
				continue;
			}
			double a = o.calcArea();
			averageArea += a;
			if( a < minArea)
				minArea = a;
			if( a > maxArea)
				maxArea = a;
		}
		averageArea /= cells.size();
		double rangeArea = maxArea - minArea;
		
		// Example: average 100, min 20, max 1500 gives range 1480 > 1000, so cells over 500 move
		// to aerench. With no cells the average is NaN, the test is false and nothing moves.
		if ( rangeArea > (10 * averageArea) ) {
			double factor = 5.0;
			//now, separate out cells with extraordinary sizes.
			for (int i = 0; i < cells.size(); i++) {
				Outline o = cells.get(i);
				if(o.getArea() > (factor * averageArea)) {									
					cells.remove(o);
					aerench.add(o);
					i--;
				} 						
			}				
		} 
		cs.defineCortex(aerench, cells);
	}
}
