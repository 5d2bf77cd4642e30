/*
 * An outline with two added fields; all three constructors set fileNumber to -1 and polarRange to
 * null.
 */
package Tools;

import java.awt.Polygon;
import java.awt.geom.Ellipse2D;
import java.awt.geom.FlatteningPathIterator;

public class Cell extends Outline {
		
	//the file that this cell appeared in
	public int fileNumber;
	public Range polarRange;
	
	public Cell(int[] x, int[] y, int n) {
		super(x, y, n);
		this.fileNumber = -1;
		this.polarRange = null;
	}

	public Cell(Polygon p) {
		super(p.xpoints, p.ypoints, p.npoints);
		this.fileNumber = -1;
		this.polarRange = null;
	}
	
	public Cell(Ellipse2D.Double e, double flatness) {
		// The ellipse's curves are approximated by line segments lying within flatness of the
		// curve.
		super(new FlatteningPathIterator(e.getPathIterator(null), flatness));
		this.fileNumber = -1;
		this.polarRange = null;
	}
}
