package Tools;

import ij.process.ByteProcessor;
import ij.process.ColorProcessor;
import ij.process.ImageProcessor;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collections;

//the class holds the image and the data
//its responsibility is to load itself from a CSV line and write itself to a CSV line
//it also computes the data from given outlines
public class CrossSection {


	private Outline outline;
	private Outline steleOutline;
	public ArrayList<Outline> lacunae;
	public ArrayList<Cell> cortexCells;
	public ArrayList<Outline> xylem;
	public ArrayList<Cell> steleCells;

	private Image	origImg;		//input image
	private Image	cropImg;
	private Image	threshImgCortex;	//thresholded image of the cortex
	private Image	threshImgStele; 	//thresholded image of the stele
	private Image	annotatedImg;		//finished image showing cell outlines
	private Image	fileDifferentiatedAnnotatedImg;	//finished image with cortex cells colored by file number


	//if you add a data field, take care to put it in the Enum CSData (and in the same order)
	public  enum CSData{RXSA, TCA, TSA, RatioCtoS, RatioCtoXS, RatioStoXS,
						AA, percCisA, nonAA,
						MXVA, percSisMX, percXSisMX, MX_mean, MX_median, MX_min, MX_max, MX_num, 
						CF_num, CCA, percCisCC, percXSisCC, CC_mean, CC_median, CC_num,
						Z0andEpi_mean,Z0_mean,Z1_mean,Z2_mean,
						Z0andEpi_median,Z0_median,Z1_median,Z2_median,
						Z0andEpi_num,Z0_num,Z1_num,Z2_num,
						LA_mean, LA_median, LA_min, LA_max, LA_num;
//					  RXSA: root cross sectional area
//					   TCA: total cortical area
//					   TSA: total stele area
//				RatioCtoS: ratio of cortex area to stele area
//			   RatioCtoXS: ratio of cortex area to root cross sectional area
//			   RatioStoXS: ratio of stele area to root cross sectional area

	public static final int	number = values().length;
	
	/**
	 * Areas in data are in pixels squared and scale is pixels per mm, so dividing by scale twice
	 * gives mm^2. With scale 1173, an area of 1375929 px gives 1 mm^2. Cell means and medians are
	 * multiplied by 1E6 to give micrometres squared.
	 */
	public float scaleFactor() { //scale areas
		if(	this == CSData.CC_mean
				|| this == CSData.CC_median
				|| this == CSData.Z0andEpi_mean
				|| this == CSData.Z0_mean
				|| this == CSData.Z1_mean
				|| this == CSData.Z2_mean
				|| this == CSData.Z0andEpi_median
				|| this == CSData.Z0_median
				|| this == CSData.Z1_median
				|| this == CSData.Z2_median)
			return (1/ ((float) CrossSection.scale)) * (1/ ((float) CrossSection.scale)) * 1E6f; //cells stored as micrometres squared
		if( !this.toString().endsWith("_num")	//do not scale count fields
				&& !this.toString().startsWith("perc")	//do not scale fields representing areas relative to other areas (ie percentage or ratio)
				&&  !this.toString().startsWith("Ratio") ) 
			return (1/ ((float) CrossSection.scale)) * (1/ ((float) CrossSection.scale));
		// Count, percentage and ratio fields take this branch, so callers must test for -1 rather
		// than multiply by it.
		return -1; //for denoting not to scale (as opposed to scaling the value to 0)
	}
	
	/**
	 * Must use the same three groups as scaleFactor so each header unit matches the scaling
	 * applied to its column.
	 */
	public String getUnit(){ //denotes the final unit of scaled areas
		if(	this == CSData.CC_mean
				|| this == CSData.CC_median
				|| this == CSData.Z0andEpi_mean
				|| this == CSData.Z0_mean
				|| this == CSData.Z1_mean
				|| this == CSData.Z2_mean
				|| this == CSData.Z0andEpi_median
				|| this == CSData.Z0_median
				|| this == CSData.Z1_median
				|| this == CSData.Z2_median)
			return " (mcm^2)"; 
		if(! (this.toString().endsWith("_num") || this.toString().startsWith("perc") || this.toString().startsWith("Ratio")) )
			return " (mm^2)";
		else
			return "";
	}
	}
	

	//numeric results
	public float[] data = new float[CSData.number];
	private String name;			//file name
	public String comments;			//comments
	public int rating;				//qualitative root rating, -1 for none given.
	public ArrayList<Float> fileInfo;	//per cortical file: number of cells, mean and median area
	private static int scale = 1173;	//scale in pixels per mm
	
	public CrossSection(Image img, String n) {
		comments = "<no comments>";
		rating = -1;
		//take care that always a white background is used
		ImageProcessor ip = new ColorProcessor(img);
		// A value below 100 at the top-left pixel is taken as a dark background, and the image is
		// inverted.
		if(ip.getPixelValue(0, 0) < 100) {
				ip.invert();
				img = ip.createImage();
		}
		origImg = img;
		name = n;
	}



	//change the values of this CrossSection to those in newData. Also change the fileInfo.
	public void update(float[] newData, ArrayList<Float> newFileInfo) {
		// newData must have at least data.length entries.
		for(int i=0; i < data.length; i++)
			data[i] = newData[i];
		// fileInfo is null when the files were not done.
		if(fileInfo == null) fileInfo = new ArrayList<Float>();
		fileInfo.clear();
		fileInfo.addAll(newFileInfo);
	}
	
	
	public static void setScale(int i){
		// scale is static, so changing it affects the scaling of every CrossSection.
		scale = i;
	}
	
	public static int getScale(){
		return scale;
	}
	
	//replaces origImg with grayscale version of the given channel and returns the result.
	public Image setOrigImgToGrayscale(int channel){
		ColorProcessor ip = new ColorProcessor(origImg);
		// channel is passed to ColorProcessor.getChannel, which gives one byte per pixel.
		ByteProcessor bip = new ByteProcessor(ip.getWidth(), ip.getHeight(), ip.getChannel(channel));
		origImg = bip.createImage();
		
      //convert to BufferedImage of type TYPE_BYTE_GRAY
        Image bi = new BufferedImage(origImg.getWidth(null), origImg.getHeight(null),
                                    BufferedImage.TYPE_BYTE_GRAY);    
    	Graphics g = bi.getGraphics();
    	g.drawImage(origImg, 0, 0, null);
    	g.dispose();
    	
    	origImg = bi;
		
		return origImg;
	}
	
	public void setFileDifferentiatedAnnotatedImg(Image img){
		fileDifferentiatedAnnotatedImg = img;
	}
	
	
	public Image getFileDifferentiatedAnnotatedImg(){
		return fileDifferentiatedAnnotatedImg;
	}
	
	public void setAnnotatedImg(Image img){
		annotatedImg = img;
	}
	
	
	public Image getAnnotatedImg(){
		return annotatedImg;
	}
	
	public static CrossSection load(String s, Image img){
		System.out.println("Loading Image!");
		String[] tokens = s.split(",");
		CrossSection cs = new CrossSection(img, tokens[0]);
		// The file has no field for the stele cells.
		cs.steleCells = new ArrayList<Cell>();
		int i;
		for(i=1; i<CSData.number+1; i++){
			cs.data[i-1] = tokens[i].equals("N/A") ? -1 : Float.parseFloat(tokens[i]);
		}
		cs.comments = tokens[i];
		// This undoes the "<comma>" escaping done by toCSV, which keeps the comma split aligned.
		cs.comments = cs.comments.replaceAll("<comma>", ",");
		i++; cs.rating = Integer.parseInt(tokens[i]);
		//end if outlines not saved
		if(i+1 >= tokens.length) return cs;
		i++; cs.outline = Outline.load(tokens[i]);
		if(i+1 >= tokens.length) return cs;
		i++; cs.steleOutline = Outline.load(tokens[i]);
		if(i+1 >= tokens.length) return cs;
		i++; String[] xylemTokens = tokens[i].split("_");
		// The CSV layout follows CSData order: name, one value per CSData entry, comments, rating,
		// then the optional outline, stele, xylem, lacunae, cortex cells and fileInfo fields.
		cs.xylem = new ArrayList<Outline>();
		// Each list's last token is its closing ")", which holds no outline.
		for(int j=0; j<xylemTokens.length-1; j++)
			cs.xylem.add(Outline.load(xylemTokens[j]));
		if(i+1 >= tokens.length) return cs;
		i++; String[] lac = tokens[i].split("_");
		cs.lacunae = new ArrayList<Outline>();
		for(int j=0; j<lac.length-1; j++)
			cs.lacunae.add(Outline.load(lac[j]));
		// Cortex cells are read straight after lacunae with no length check, so a line that holds
		// lacunae must also hold the cortex-cell field.
		i++; String[] cc = tokens[i].split("_");
		cs.cortexCells = new ArrayList<Cell>();
		for(int j=0; j<cc.length-1; j++)
			cs.cortexCells.add(new Cell(Outline.load(cc[j])));
		if(i+1 >= tokens.length) return cs;
		i++; cs.fileInfo = new ArrayList<Float>();
		for(;i<tokens.length; i++)
			cs.fileInfo.add(tokens[i].equals("N/A") ? -1 : Float.parseFloat(tokens[i]));
		
		return cs;
	}
	
	
	public String getName() { return name; }
	public Image getOrigImg() { return origImg; }
	public void setThreshImgCortex(Image img) { threshImgCortex = img; }
	public Image getThreshImgCortex() { return threshImgCortex; }
	
	public void setThreshImgStele(Image img) { threshImgStele = img; }
	public Image getThreshImgStele() { return threshImgStele; }
	public void setCropImg(Image img) { cropImg = img; }
	public Image getCropImg() { return cropImg; }
	
	
	public void setOutline(Outline o) { //set outline of the whole root
		outline = o;
		data[CSData.RXSA.ordinal()] = (float)o.getArea();
	}
	
	
	public Outline getOutline() {
		return outline;
	}
	
	
	public void setSkipped() {
		comments = "<SKIPPED>";
		rating = 0;
		fileInfo = null;
		for(int i=0; i<data.length; i++)
			data[i] = -1.0f;	//negative values are written as missing ("N/A")
	}
	
	
	public void setSteleOutline(Outline o) { //set outline of the stele
		steleOutline = o;
		data[CSData.TSA.ordinal()] = (float)steleOutline.getArea();
		// RXSA must already be set by setOutline, because all five values here derive from it.
		// With RXSA 1000 and TSA 200, this gives TCA 800, RatioStoXS 0.2, RatioCtoS 4 and
		// RatioCtoXS 0.8.
		data[CSData.TCA.ordinal()] = data[CSData.RXSA.ordinal()] - data[CSData.TSA.ordinal()];
		data[CSData.RatioStoXS.ordinal()] = data[CSData.TSA.ordinal()] / data[CSData.RXSA.ordinal()];
		data[CSData.RatioCtoS.ordinal()] = data[CSData.TCA.ordinal()] / data[CSData.TSA.ordinal()];
		data[CSData.RatioCtoXS.ordinal()] = data[CSData.TCA.ordinal()] / data[CSData.RXSA.ordinal()];
	}
	
	
	public Outline getSteleOutline() {
		return steleOutline;
	}
	
	/**
	 * Call this after setSteleOutline, since the percentages divide by TCA and RXSA.
	 */
	public void defineCortex(ArrayList<Outline> l, ArrayList<Cell> c) {
		lacunae = l;
		cortexCells = c;
		data[CSData.CC_num.ordinal()] = cortexCells.size();
		data[CSData.LA_num.ordinal()] = lacunae.size();
		data[CSData.AA.ordinal()] = 0;
		float minLac = Float.MAX_VALUE;
		float maxLac = 0f;
		for(Outline o : lacunae) {
			data[CSData.AA.ordinal()] += o.getArea();
			if(o.getArea() > maxLac) maxLac = (float) o.getArea();
			if(o.getArea() < minLac) minLac = (float) o.getArea();
		}
		// With no lacunae, the minimum is written as 0 rather than Float.MAX_VALUE.
		if(minLac == Float.MAX_VALUE) minLac = 0f;
		data[CSData.LA_min.ordinal()] = minLac;
		data[CSData.LA_max.ordinal()] = maxLac;
		// With AA 80 and TCA 800, percCisA is 10.
		data[CSData.percCisA.ordinal()] = data[CSData.AA.ordinal()] / data[CSData.TCA.ordinal()] * 100;
		data[CSData.nonAA.ordinal()] = data[CSData.TCA.ordinal()] - data[CSData.AA.ordinal()];
		
		float[] lacunaeStats = meanMedian(lacunae);
		data[CSData.LA_mean.ordinal()] = lacunaeStats[0];
		data[CSData.LA_median.ordinal()] = lacunaeStats[1];
		
		data[CSData.CCA.ordinal()] = 0;
		for(Outline o : cortexCells) data[CSData.CCA.ordinal()] += o.getArea();
		data[CSData.percCisCC.ordinal()] = data[CSData.CCA.ordinal()] / data[CSData.TCA.ordinal()] * 100;
		data[CSData.percXSisCC.ordinal()] = data[CSData.CCA.ordinal()] / data[CSData.RXSA.ordinal()] * 100;
		
		float[] cortexCellStats = meanMedian(cortexCells);
		data[CSData.CC_mean.ordinal()] = cortexCellStats[0];
		data[CSData.CC_median.ordinal()] = cortexCellStats[1];
	}

	/**
	 * Call this after setSteleOutline, because the percentages divide by TSA and RXSA.
	 */
	public void defineStele(ArrayList<Outline> x, ArrayList<Cell> c) {
		steleCells = c;
		xylem = x;
		
		float minXyl = Float.MAX_VALUE;
		float maxXyl = 0f;
		float xylemVesselArea = 0f;
		for(Outline o : xylem) {
			xylemVesselArea += o.getArea();
			if(o.getArea() > maxXyl) maxXyl = (float) o.getArea();
			if(o.getArea() < minXyl) minXyl = (float) o.getArea();
		}
		
		// With no vessels, the minimum is written as 0 rather than Float.MAX_VALUE.
		if(minXyl == Float.MAX_VALUE) minXyl = 0f;
		data[CSData.MX_num.ordinal()] = xylem.size();
		data[CSData.MX_min.ordinal()] = minXyl;
		data[CSData.MX_max.ordinal()] = maxXyl;
		
		float[] xyl = meanMedian(xylem);
		data[CSData.MX_mean.ordinal()] = xyl[0];
		data[CSData.MX_median.ordinal()] = xyl[1];

		data[CSData.MXVA.ordinal()] = xylemVesselArea;
		data[CSData.percSisMX.ordinal()] = xylemVesselArea / data[CSData.TSA.ordinal()] * 100;
		data[CSData.percXSisMX.ordinal()] = xylemVesselArea / data[CSData.RXSA.ordinal()] * 100;
	}

	//in this: define cortical files and zones. Save statistics in fileInfo.
	public void defineFiles(ArrayList<Cell> list) {
		cortexCells = list;
		int max = 0;
		for(Cell c : cortexCells) if(c.fileNumber > max) max = c.fileNumber;
		// File numbers are 0-based, so the file count is the highest number plus one. If every
		// cell has -1, this still yields one empty file.
		max++; //1..n
		data[CSData.CF_num.ordinal()] = max;
		
		ArrayList<ArrayList<Cell>> files = new ArrayList<ArrayList<Cell>>();
		for(int i=0; i<max; i++) files.add(new ArrayList<Cell>());
		for(Cell c : cortexCells)
			if (c.fileNumber >= 0)	//eliminate undetermined file number (-1) from list of files, so that only "real" files are saved
				files.get(c.fileNumber).add(c);
		

		// Integer division splits the files into thirds. With 7 files, bound1 is 2 and bound2 is
		// 4, so files 0-1 go to zone0andEpi, 2-3 to zone1 and 4-6 to zone2.
		int bound1 = max/3;
		int bound2 = max*2/3;
		ArrayList<Cell> zone0andEpi = new ArrayList<Cell>();
		ArrayList<Cell> zone0 = new ArrayList<Cell>();
		ArrayList<Cell> zone1 = new ArrayList<Cell>();
		ArrayList<Cell> zone2 = new ArrayList<Cell>();
		
		for(int i=0; i<max; i++) {
			if(i < bound1) {
				zone0andEpi.addAll(files.get(i));
				// File 0 is left out of zone0, so zone0 holds the same files as zone0andEpi except
				// the first.
				if(i != 0) zone0.addAll(files.get(i));
			}
			else if(i < bound2) zone1.addAll(files.get(i));
			else zone2.addAll(files.get(i));
		}
		
		data[CSData.Z0andEpi_num.ordinal()] = zone0andEpi.size();
		data[CSData.Z0_num.ordinal()] = zone0.size();
		data[CSData.Z1_num.ordinal()] = zone1.size();
		data[CSData.Z2_num.ordinal()] = zone2.size();
		
		float[] z0ep = meanMedian(zone0andEpi);
		data[CSData.Z0andEpi_mean.ordinal()] = z0ep[0];
		data[CSData.Z0andEpi_median.ordinal()] = z0ep[1];
		float[] z0 = meanMedian(zone0);
		data[CSData.Z0_mean.ordinal()] = z0[0];
		data[CSData.Z0_median.ordinal()] = z0[1];
		float[] z1 = meanMedian(zone1);
		data[CSData.Z1_mean.ordinal()] = z1[0];
		data[CSData.Z1_median.ordinal()] = z1[1];
		float[] z2 = meanMedian(zone2);
		data[CSData.Z2_mean.ordinal()] = z2[0];
		data[CSData.Z2_median.ordinal()] = z2[1];
		
		// fileInfo holds three entries per file, in file order: count, mean area and median area.
		fileInfo = new ArrayList<Float>();
		for(ArrayList<Cell> file : files) {
			fileInfo.add((float)file.size());
			float[] fileStats = meanMedian(file);
			fileInfo.add(fileStats[0]);
			fileInfo.add(fileStats[1]);
		}
	}
	
	
	private float[] meanMedian(ArrayList<? extends Outline> list) {

		float[] results = new float[2];
		// An empty list reports 0 for both mean and median.
		if(list.size() == 0) {
			results[0] = 0;
			results[1] = 0;
			return results;
		}
		
		ArrayList<Float> areas = new ArrayList<Float>();
		double mean = 0;
		for(Outline o : list) {
			mean += o.getArea();
			areas.add((float) o.getArea());
		}
		
		results[0] = (float) (mean/list.size());
		Collections.sort(areas);
		int middle = list.size() / 2;
		// For an even count, the median is the average of the two middle values. Sorted areas 1,
		// 2, 3, 4 give a median of 2.5.
		if(list.size() % 2 == 1)
			results[1] = areas.get(middle);
		else
			results[1] = (areas.get(middle-1) + areas.get(middle))/2;
		
		return results;
	}
	
	
	//converts a list to an underscore separated string in parentheses
	private String listToString(ArrayList<? extends Outline> list) {
		if(list == null) return "";
		String s = "(";
		for(Outline o : list)
			s = s.concat(o.toString()+"_");
		s = s.concat(")");
		return s;
	}
	
	
	//if saving is true, save the outline strings
	//if doFiles is true, write missing values of fileInfo as "N/A" instead of omitting them
	public String toCSV(boolean saving, boolean doFiles){
		
		// One column is written per CSData entry in ordinal order. Negative values are written as
		// "N/A".
		String s = name + ",";
		for(int i=0; i<CSData.number; i++){
			if(data[i] >= 0)
				s = s.concat(data[i] + ",");
			else
				s = s.concat("N/A" + ",");
		}
		// Commas in comments are escaped so they do not split the field. Note that this also
		// changes the stored comments.
		comments = comments.replaceAll(",", "<comma>");
		s = s.concat(comments);
		s = s.concat("," + rating);
		if(saving) {
			// Each separator is written even when its outline is null, so the later fields keep
			// their positions.
			s = s.concat(",");
			if(outline != null)
				s = s.concat(outline.toString());
			s = s.concat(",");
			if(steleOutline != null)
				s = s.concat(steleOutline.toString());
			s = s.concat("," + listToString(xylem) +","+ listToString(lacunae) +","+ listToString(cortexCells));
		}
		
		if(fileInfo != null){
			for(Float f : fileInfo){
				// Negative fileInfo entries are dropped unless doFiles is set. Dropping them
				// shifts the positions of the remaining values.
				if(f >= 0)
					s = s.concat("," + f);
				else
					if(doFiles)
						s = s.concat(",N/A");
			}
		}
		s = s.concat("\n");
		return s;
	}

}
