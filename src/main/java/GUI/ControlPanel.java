/*
 * Drives a step-by-step annotation workflow over a set of cross-section images shown in a
 * CenterImage. For each image it outlines the section, runs the threshold processing threads,
 * outlines the stele, picks xylem vessels, picks lacunae and cortex cells, numbers the cortex cell
 * files, and finally reviews the values and exports a CSV with annotated PNGs. Buttons in three
 * tabs move the shared step, and each phase walks the images with getNextImage until it returns
 * null, then rewinds with getFirstImage. The working image ip, together with currOutline, cells,
 * aerench and xyl, is shared by the button handlers, the find methods and the mouse and key
 * handlers. Which of those lists are null decides what a click, drag or key does. Overlays are
 * drawn after ip.snapshot() so that ip.reset() can clear them before each redraw.
 */
package GUI;

import Threads.AerenchThread;
import Threads.ProcessThread;

import Tools.Cell;
import Tools.CrossSection;
import Tools.Outline;
import Tools.Polar;
import Tools.Range;

import ij.gui.TextRoi;
import ij.gui.Wand;
import ij.process.ColorProcessor;
import ij.process.ImageProcessor;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.FlatteningPathIterator;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;
import java.util.TreeMap;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * The constructor registers this panel as the mouse, motion and key listener of the CenterImage,
 * so all image interaction arrives in the handlers at the end of the class.
 */
public class ControlPanel extends JPanel implements MouseListener, MouseMotionListener, KeyListener {

	private JTabbedPane tabbed;
	private JPanel phase1 = new JPanel(), phase2 = new JPanel(), phase3 = new JPanel(), results = new JPanel();
	private JProgressBar progressBar = new JProgressBar();
	
	/**
	 * One background colour shared by every panel of the three tabs and by the results view.
	 */
	private Color panelBackground = new Color(255, 255, 100);
	/**
	 * These overlay colours are read at draw time, so setColors changes only what is drawn
	 * afterwards.
	 */
	private Color outlineColor = Color.YELLOW, dotsColor = Color.ORANGE, arenColor = Color.RED, xylColor = Color.BLUE, cellsColor = Color.MAGENTA;
	/**
	 * drawFiles and drawCellsAsFiles pick among these four colours by fileNumber modulo 4; for
	 * example, file 5 uses fileOne.
	 */
	private Color fileZero = Color.GREEN, fileOne = Color.ORANGE, fileTwo = Color.PINK, fileThree = Color.CYAN;
	/**
	 * These options skip whole phases, lower the progress bar maximum in initProgressBar, and
	 * decide what is drawn and exported.
	 */
	private boolean doXylem = true, doAeren = true, doFiles = true;

	private CenterImage centerImg;
	/**
	 * Working image for the current step; find methods call snapshot() on the clean base so
	 * handlers can reset() and redraw overlays on top of it.
	 */
	private ImageProcessor ip;

	/**
	 * Set at the end of the constructor; getInstance returns the most recently built panel.
	 */
	private static ControlPanel instance;

	/**
	 * Outline being edited by dragging or double-clicking; each approve handler reads it and then
	 * sets it back to null.
	 */
	private Outline currOutline = null;
	/**
	 * The edit mode is read from these lists: cells with aerench or xyl set means clicks move
	 * objects between the two lists; cells alone means file numbering; cells null means outline
	 * editing.
	 */
	private ArrayList<Outline> aerench = null;
	private ArrayList<Cell> cells = null;
	private ArrayList<Outline> xyl = null;

	/**
	 * Indexed by image position so that findAeren can take the thread at getCurrIndex(); unstarted
	 * placeholder threads built with null keep skipped positions aligned.
	 */
	private ArrayList<AerenchThread> threadList = null;

	/**
	 * Controls whether drawFiles writes each cell's file number as text over the cell.
	 */
	private boolean drawFileNumbers = true;
	
	private Steps step = Steps.INITIATION;
	/**
	 * When true, the drawing methods fill polygons as well as stroking them; mouse and key
	 * handlers flip it.
	 */
	private boolean fill = true;
	

	/**
	 * Workflow stages in the order the panel goes through them; nextStep returns the successor,
	 * and CORTEX returns itself as the final stage.
	 */
	public enum Steps {
		INITIATION, OUTLINE, PROCESS, STELE, XYLEM, CORTEX;
		
		public Steps nextStep(){
			Steps next = null;
			switch(this){
			case INITIATION:
				next = OUTLINE;
				break;
			case OUTLINE:
				next = PROCESS;
				break;
			case PROCESS:
				next = STELE;
				break;
			case STELE:
				next = XYLEM;
				break;
			case XYLEM:
				next = CORTEX;
				break;
			case CORTEX:
				next = CORTEX;
				break;
			default:
				break;
				
			}
			return next;
		}
	}

	/**
	 * Builds all three phase panels in their initial state and wraps each in a BorderLayout at
	 * NORTH, so the buttons keep their preferred height instead of stretching to the tab size.
	 */
	public ControlPanel(final CenterImage centerImg) {
		
		this.centerImg = centerImg;

		centerImg.addMouseListener(this);
		centerImg.addMouseMotionListener(this);
		centerImg.addKeyListener(this);

		buildP1(0);
		buildP2(0);
		buildP3();

		JPanel p1 = new JPanel();
		p1.setLayout(new BorderLayout());
		p1.add(phase1, BorderLayout.NORTH);

		JPanel p2 = new JPanel();
		p2.setLayout(new BorderLayout());
		p2.add(phase2, BorderLayout.NORTH);

		JPanel p3 = new JPanel();
		p3.setLayout(new BorderLayout());
		p3.add(phase3, BorderLayout.NORTH);
		p3.add(results, BorderLayout.CENTER);

		phase1.setBackground(panelBackground);
		phase2.setBackground(panelBackground);
		phase3.setBackground(panelBackground);
		p1.setBackground(panelBackground);
		p2.setBackground(panelBackground);
		p3.setBackground(panelBackground);
		results.setBackground(panelBackground);

		tabbed = new JTabbedPane();
		tabbed.add("Set Up", p1);
		tabbed.add("Stele", p2);
		tabbed.add("Cortex", p3);

		// With every tab disabled the user cannot switch tabs by clicking; the workflow moves
		// between them with setSelectedIndex.
		tabbed.setEnabledAt(0, false);
		tabbed.setEnabledAt(1, false);
		tabbed.setEnabledAt(2, false);

		this.setLayout(new BorderLayout());
		this.add(tabbed, BorderLayout.CENTER);

		this.add(progressBar, BorderLayout.SOUTH);

		instance = this;

	}

	/**
	 * The results Approve handler uses this to repaint the panel.
	 */
	protected static ControlPanel getInstance() {
		return instance;
	}
	
	public Steps getStep(){
		return step;
	}
	
	

	/**
	 * Jumps straight to a stage, rebuilds the matching buttons, and sets the progress bar to the
	 * units already done. For example, with 4 images STELE starts at 4 + 1 + currIndex: one unit
	 * per approved outline, one for processing, and one per stele already approved.
	 */
	public void setStep(Steps s){
		this.step = s;

		switch(s){
		case INITIATION:
			
			// Going back to the start clears every edit list and the merge mode, so no handler
			// acts on data from the earlier run.
			currOutline = null;
			aerench = null;
			cells = null;
			xyl = null;
			threadList = null;
			merging = false;
			tabbed.setSelectedIndex(0);

			buildP1(0);
			buildP2(0);
			buildP3();
			results.removeAll();
			this.repaint();
			break;

		case OUTLINE:
			tabbed.setSelectedIndex(0);

			buildP1(1);
			this.repaint();

			// During outlining one unit is earned per approved outline, so the current index
			// equals the units done.
			initProgressBar(centerImg.getCurrIndex());

			findOutline();

			break;

			
		case PROCESS:
			tabbed.setSelectedIndex(0);

			initProgressBar(centerImg.numImages());

			buildP1(2);
			this.repaint();
			break;
			
			
		case STELE:
			tabbed.setSelectedIndex(1);

			// All n outlines plus the processing unit are done, plus one unit per stele already
			// approved.
			initProgressBar(centerImg.numImages()+1 + centerImg.getCurrIndex());
			
			findStele();

			buildP2(1);
			this.repaint();
			break;

		case XYLEM:
			tabbed.setSelectedIndex(1);

			// Counts n outlines, one processing unit and n steles, plus one unit per xylem set
			// already approved.
			initProgressBar((centerImg.numImages() *2) +1 + centerImg.getCurrIndex());

			findXylem();

			buildP2(2);
			this.repaint();
			break;

		case CORTEX:
			tabbed.setSelectedIndex(2);

			// Counts the 3n + 1 units of the earlier phases, plus three units per image already
			// finished in the cortex phase: lacunae, files and the results approval.
			initProgressBar((centerImg.numImages() *3) +1 + centerImg.getCurrIndex()*3);

			buildP3();
			this.repaint();
			break;

		default:

		}

	}

	/**
	 * Only stores the flags; they take effect at the next progress bar setup, phase transition or
	 * draw.
	 */
	public void setProcessing(boolean xyl, boolean arench, boolean files) {
		doXylem = xyl;
		doAeren = arench;
		doFiles = files;
	}

	public boolean isDoingXylem() {
		return doXylem;
	}

	public boolean isDoingAeren() {
		return doAeren;
	}

	public boolean isDoingFiles() {
		return doFiles;
	}

	/**
	 * Replaces the results area with a ResultsPanel of editable values for the current cross
	 * section, plus buttons to approve or to reopen lacunae or xylem editing.
	 */
	private void buildResults() {
		results.removeAll();

		
		final CrossSection cs = centerImg.getCS();
		ResultsPanel scrollpanel = new ResultsPanel(cs, panelBackground);
		
		
		results.setLayout(new BorderLayout());
		JScrollPane scrollPane = new JScrollPane(scrollpanel);
		results.add(scrollPane, BorderLayout.CENTER);

		// These lists are final because the listeners capture them; the edit handlers clear and
		// refill them in place after a recalculation, so Approve always reads the current fields.
		final ArrayList<JTextField> fields = scrollpanel.getFields();
		final ArrayList<JCheckBox> boxes = scrollpanel.getBoxes();
		

		JPanel buttonPnl = new JPanel();
		buttonPnl.setBackground(panelBackground);

		JButton apprvBtn = new JButton("Approve");
		buttonPnl.add(apprvBtn);
		apprvBtn.setMnemonic(KeyEvent.VK_A);

		apprvBtn.setToolTipText(
				"<html>Approve all the data,<br>finish with this image completely,"+
				"<br>and move to the next or save if<br>this is the last image.</html>");
		
		

		//Approve Button//               
		apprvBtn.addActionListener(new ActionListener() {

			// Renders two annotated images of the current section, stores them on it, reads the
			// edited values back, then either exports everything (last image) or moves to the next
			// image and restarts the cortex tab.
			public void actionPerformed(ActionEvent e) {
				// Forces filled drawing so both stored images are filled, whatever the current
				// toggle state is.
				fill = true;

				ip = new ColorProcessor(cs.getCropImg());
				ip.snapshot();
				
				if(doXylem) {
					cells = cs.steleCells;
					// The two-argument drawCells fills the stele cells in cellsColor, then fills
					// the xylem in xylColor over them.
					drawCells(xylColor, cs.xylem);
				}
				// Without aerenchyma and files no cortex cells or lacunae were found to draw.
				if(doAeren || doFiles) {
					cells = cs.cortexCells;
					// Fills every cortex cell in fileZero rather than by file, and the lacunae in
					// arenColor.
					drawCells(arenColor, cs.lacunae, true, fileZero);
				}

				cs.setAnnotatedImg(ip.createImage());
				// A fresh processor starts the second, file-coloured image from the clean crop
				// instead of drawing over the first.
				ip = new ColorProcessor(cs.getCropImg());
				ip.snapshot();
				
				if(doXylem) {
					cells = cs.steleCells;
					drawCells(xylColor, cs.xylem);
				}
				if(doAeren || doFiles) {
					cells = cs.cortexCells;
					// Cortex cells are first filled in cellsColor, then drawFiles repaints each
					// one in its file colour.
					drawCells(arenColor, cs.lacunae, true);
					// Numbers are switched off only around this call so the stored image shows
					// colours without text, then switched back on for interactive use.
					drawFileNumbers = false;
					drawFiles();
					drawFileNumbers = true;
				}
				

				cs.setFileDifferentiatedAnnotatedImg(ip.createImage());

				// The first CSData.number fields correspond to the CSData values in order; an
				// unticked box is stored as -1. Float.parseFloat throws on text that is not a
				// number.
				float[] values = new float[CrossSection.CSData.number];
				int i;
				for(i = 0; i < CrossSection.CSData.number; i++){
					if(boxes.get(i).isSelected()){
						values[i] = Float.parseFloat(fields.get(i).getText());
					}else{
						values[i] = -1;
					}
				}
				
				// The index continues from where the loop above stopped: every field after the
				// CSData ones except the last two is per-file data. For example, 10 CSData values
				// and 17 fields give file data from fields 10 to 14.
				ArrayList<Float> filedata = new ArrayList<Float>();
				while(i < fields.size()-2){
					if(boxes.get(i).isSelected()){
						filedata.add(Float.parseFloat(fields.get(i).getText()));
					}else{
						filedata.add(-1f);
					}
					i++;
				}
				
					
				cs.update(values, filedata);		
					
				// The second-to-last field is the comment, and it replaces the stored comment only
				// when it is not empty.
				String comment  = fields.get(fields.size() - 2).getText();
				if(!comment.equals("")){
					cs.comments = comment;
				}
				
				// The last field is the rating; Integer.parseInt throws on non-numeric text.
				String ratingStr = fields.get(fields.size() - 1).getText();
				if(!ratingStr.equals("")){
					cs.rating = Integer.parseInt(ratingStr);
				}
				
				

				// getNextImage also advances the current image when one exists, which the else
				// branch relies on.
				if (centerImg.getNextImage() == null) { // if at the last image


					JFileChooser fc = new JFileChooser();
					fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
					fc.setCurrentDirectory(new File(System.getProperty("user.dir")));
					int returnVal = fc.showSaveDialog(RSFrame.getRSFrame());

					if (returnVal == JFileChooser.APPROVE_OPTION) {
						File file = fc.getSelectedFile();
				
						System.out.print(file.getParent());
						FileWriter writer = null;

						// If the writer cannot be created, returnVal becomes ERROR_OPTION so the
						// message reports that nothing was saved, and the null writer makes the
						// later write and close skip.
						try {
							writer = new FileWriter(file);
						} catch (IOException e1) {
							System.out.println("Unable to create output file.");
							e1.printStackTrace();
							returnVal = JFileChooser.ERROR_OPTION;
						}

								
						// Header row: the scale line first, then Name, each CSData name followed
						// by its unit, then Comments and Rating.
						String output = "";
						output = output.concat(CrossSection.getScale() + " pixels per mm\n");
						output = output.concat("Name,");
						for(CrossSection.CSData data : CrossSection.CSData.values()){
							output = output.concat(data.toString() + data.getUnit() + ",");
						}
						output = output.concat("Comments");
						output = output.concat(",Rating");
						
						// Three columns per file, in the order count, mean, median; j/3 gives the
						// file index. For example, fileInfo of size 6 yields File 0 and File 1,
						// each with three columns. The column count comes from the section being
						// approved.
						if(doFiles){
							for(int j = 0; j < cs.fileInfo.size(); j++) {
								String type = "";
								if(j%3 == 0) {
									type = "number of cells";
								} else if(j%3 == 1) {
									type = "mean (mcm^2)";
								} else {
									type = "median (mcm^2)";
								}
								output = output.concat(",File " + j/3 + " " + type);
							}
						}
				
						output = output.concat("\n");
						// One CSV row per cross section; each section's annotated images are
						// written as PNGs beside the chosen file, named after the section.
						for(CrossSection c : centerImg.crossSections){
							
							output = output.concat(c.toCSV(false, doFiles));
							try {
								if(c.getAnnotatedImg() != null){
									BufferedImage bufImg = (BufferedImage) c.getAnnotatedImg();
									ImageIO.write(bufImg, "png", new File(file.getParent() + "/" + c.getName() + "-Annotated.png"));
								}
								if(c.getFileDifferentiatedAnnotatedImg() != null){
									BufferedImage bufImg = (BufferedImage) c.getFileDifferentiatedAnnotatedImg();
									ImageIO.write(bufImg, "png", new File(file.getParent() + "/" + c.getName() + "-AnnotatedFD.png"));
								}
							} catch (IOException e1) {
								System.out.println("Unable to write image file.");
								e1.printStackTrace();
							}
						}
						
						// Every space in the whole output becomes an underscore, including names,
						// units and comments.
						output = output.replaceAll(" ", "_");
						try {
							if(writer != null) writer.write(output);
						} catch (IOException e1) {
							System.out.println("Unable to write to the output file.");
							e1.printStackTrace();
							returnVal = JFileChooser.ERROR_OPTION;
						}


						try {
							if(writer != null) writer.close();
						} catch (IOException e1) {
							System.out.println("Unable to close file");
							e1.printStackTrace();
						}
					}

					// The results area is replaced by a single message once the export has been
					// attempted.
					results.removeAll();

					
					System.out.println("Saved!");
					String saveString = "";
					// returnVal still holds APPROVE_OPTION only if the dialog was approved and
					// neither the writer creation nor the write failed.
					if(returnVal == JFileChooser.APPROVE_OPTION){
						saveString = "Your data has been saved.";
					}else{
						saveString = "<html>Your data has not been saved.<br>" +
						"Press \"Finish\" to see it again.</html>";
					}
					results.add(new JLabel(saveString));
					ControlPanel.getInstance().repaint();
					
				} else {
					// Not the last image: getNextImage has already advanced, so the cortex tab is
					// rebuilt for the new image and its results are cleared.
					ip = new ColorProcessor(centerImg.getImage());
					phase3.removeAll();
					buildP3();
					results.removeAll();
					ControlPanel.getInstance().repaint();
				}

				increaseProgressBar();
			}


		});

		JButton editA = new JButton("Edit Lacunae");
		buttonPnl.add(editA);
		editA.addActionListener(new ActionListener() {

			// Toggles lacunae editing. A null cells means no edit is active, so this sets cells
			// and aerench to the section's own lists, and clicks then go to cellIdentification. A
			// second press while another edit owns the state does nothing, because only a button
			// showing Done ends an edit.
			public void actionPerformed(ActionEvent e) {
				if (cells == null) {
					cells = cs.cortexCells;
					aerench = cs.lacunae;

					ip = new ColorProcessor(cs.getCropImg());
					ip.snapshot();
					drawCells(arenColor, aerench);
					centerImg.refreshImage(ip.createImage());

					((JButton) e.getSource()).setText("Done");
				} else if (((JButton) e.getSource()).getText().equals("Done")) {
					// Commits the edits. Setting cells back to null ends edit mode, which is what
					// the toggle tests. Only the button that started the editing ends it.
					cs.defineCortex(aerench, cells);
					cells = null;
					aerench = null;
					// drawResults rebuilds ip from the crop image with outline, stele, lacunae and
					// xylem lines, giving the refreshed view.
					drawResults();
					centerImg.refreshImage(ip.createImage());

					((JButton) e.getSource()).setText("Edit Lacunae");

					// The values depend on the redefined lacunae, so the panel is recalculated and
					// the captured lists are refilled with its new fields.
					scrollpanel.recalculate(cs, panelBackground);
					fields.clear();
					fields.addAll(scrollpanel.getFields());
					boxes.clear();
					boxes.addAll(scrollpanel.getBoxes());
				}

			}
		});

		JButton editX = new JButton("Edit Xylem");
		buttonPnl.add(editX);
		editX.addActionListener(new ActionListener() {

			// Same toggle as Edit Lacunae, but it edits the stele cells and xylem and commits them
			// with defineStele.
			public void actionPerformed(ActionEvent e) {
				if (cells == null) {
					cells = cs.steleCells;
					xyl = cs.xylem;

					ip = new ColorProcessor(cs.getCropImg());
					ip.snapshot();
					drawCells(xylColor, xyl);
					centerImg.refreshImage(ip.createImage());

					((JButton) e.getSource()).setText("Done");
				} else if (((JButton) e.getSource()).getText().equals("Done")) {
					cs.defineStele(xyl, cells);
					cells = null;
					xyl = null;
					drawResults();
					centerImg.refreshImage(ip.createImage());

					( (JButton) e.getSource()).setText("Edit Xylem");

					scrollpanel.recalculate(cs, panelBackground);
					fields.clear();
					fields.addAll(scrollpanel.getFields());
					boxes.clear();
					boxes.addAll(scrollpanel.getBoxes());
				}

			}
		});



		JButton editBoth = new JButton("show Merged Outputs");
		buttonPnl.add(editBoth);
		editBoth.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				// Shows lacunae, file-coloured cortex cells and the xylem together. It leaves both
				// aerench and xyl set, with cells pointing at the stele cells, so clicks edit the
				// aerench list because cellIdentification checks it first.
				if (cells == null) {
					xyl = cs.xylem;
					aerench = cs.lacunae;

					ip = new ColorProcessor(cs.getCropImg());
					ip.snapshot();

					cells = cs.cortexCells;
					// With partial set to false only the lacunae are drawn here; drawFiles then
					// draws the cortex cells in their file colours.
					drawCells(arenColor, aerench, false);
					drawFileNumbers = false;
					drawFiles();
					drawFileNumbers = true;

					cells = cs.steleCells;
					drawCells(xylColor, xyl);

					centerImg.refreshImage(ip.createImage());

					( (JButton) e.getSource()).setText("Done");
				} else if (((JButton) e.getSource()).getText().equals("Done")) {
					// At this point cells holds the stele cells, so the stele is redefined from
					// the xylem and those cells.
					cs.defineStele(xyl, cells);
					cells = null;
					xyl = null;
					aerench = null;
					drawResults();
					centerImg.refreshImage(ip.createImage());

					( (JButton) e.getSource()).setText("show Merged Outputs");

					scrollpanel.recalculate(cs, panelBackground);
					fields.clear();
					fields.addAll(scrollpanel.getFields());
					boxes.clear();
					boxes.addAll(scrollpanel.getBoxes());
				}
			}
		});


		results.add(buttonPnl, BorderLayout.SOUTH);

	}

	/**
	 * Rebuilds the Set Up tab. State 0 enables only Start, state 1 shows the outline approval and
	 * edit controls, and any other state enables only Process. The listeners capture these local
	 * buttons so they can switch each other on and off.
	 */
	private void buildP1(int state) {
		phase1.removeAll();

		phase1.setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();

		JButton strt = new JButton("Start!");
		JButton fin = new JButton("Approve Outline");
		JButton draw = new JButton("Discard and Draw Myself");
		JLabel modstruct = new JLabel("<html>Double Click to Add<br>or Remove Dots");
		JButton process = new JButton("Process");

		c.insets = new Insets(5,5,5,5);

		c.anchor = GridBagConstraints.LINE_START;
		c.weighty = (double) 1/2;
		c.weightx = (double) 1/2;
		
		c.gridx = 0; c.gridy = 0; c.gridwidth = 1;
		phase1.add(strt, c);
		c.gridx = 0; c.gridy = 1;
		phase1.add(fin, c);
		c.anchor = GridBagConstraints.LINE_END;
		c.gridx = 0; c.gridy = 2;
		phase1.add(draw, c);
		c.gridx = 0; c.gridy = 3;
		phase1.add(modstruct, c);
		c.anchor = GridBagConstraints.LINE_START;
		c.weighty = .25;
		c.gridx = 0; c.gridy = 4;
		phase1.add(process, c);
		

		if(state == 0){
			strt.setEnabled(true);
			fin.setEnabled(false);
			draw.setVisible(false);
			modstruct.setVisible(false);
			process.setEnabled(false);
		} else if(state == 1){
			strt.setEnabled(false);
			fin.setEnabled(true);
			draw.setVisible(true);
			modstruct.setVisible(true);
			process.setEnabled(false);
		} else{
			strt.setEnabled(false);
			fin.setEnabled(false);
			draw.setVisible(false);
			modstruct.setVisible(false);
			process.setEnabled(true);
		}

		strt.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {

				// A section list is needed before outlining, because findOutline reads the current
				// section's image.
				if(centerImg.crossSections.size() == 0){
					centerImg.displayMessage("Please load an image or image set before beginning.");
				}else{

					initProgressBar(0);

					// The step is set directly rather than through setStep, so the tab is not
					// rebuilt under the button that was just pressed.
					step = Steps.OUTLINE;
					findOutline();

					fin.setEnabled(true);
					( (JButton) e.getSource()).setEnabled(false);
					draw.setVisible(true);
					modstruct.setVisible(true);
				}
			}
		});
		strt.setMnemonic(KeyEvent.VK_S);

		strt.setToolTipText("<html>Once the image or image set is loaded,<br>press this to start outlining the first image.</html>");

		fin.setMnemonic(KeyEvent.VK_A);

		fin.setToolTipText("<html>Approve this outline as-is and move on.</html>");

		// The outline was found on a copy resized to 700 pixels wide. It is scaled back to the
		// original size, the image is cropped to the outline's bounds, and the outline is moved
		// into crop coordinates. Everything outside it is painted white, and the result is stored
		// as the section's crop image.
		fin.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {

				if(currOutline == null)
					return;

				// Width of the resized working image. For example, an original 2800 pixels wide
				// gives a resize factor of 2800 / 700 = 4.0.
				double scaleDiff = ip.getWidth();

				
				ip = new ColorProcessor(centerImg.getCS().getOrigImg());
				currOutline = currOutline.translateToResize(ip.getWidth()/scaleDiff);

				ip.setRoi(currOutline.getBounds());
				ip = ip.crop();
				currOutline = currOutline.translateToCrop(currOutline.getBounds());

				// Pixels outside the outline are replaced so later steps see only the cross
				// section.
				float[][] fpix = colorOutside(currOutline, Color.WHITE, ip);
				ip.setFloatArray(fpix);

				CrossSection curr = centerImg.getCS();
				curr.setCropImg(ip.createImage());

				ip.setColor(Color.BLACK);
				// The border is at least 6 pixels wide and grows with scale.
				ip.setLineWidth((int)Math.max(6, 6*scale));
				ip.drawPolygon(currOutline);

				centerImg.refreshImage(ip.createImage());
				curr.setOutline(currOutline);
				currOutline = null;

				increaseProgressBar();

				// After the last image the set is rewound, Process is enabled and the step becomes
				// PROCESS; otherwise the next image is outlined at once.
				if (centerImg.getNextImage() == null) { //if at last image
					centerImg.getFirstImage(); //reset back to first



					( (JButton) e.getSource()).setEnabled(false);
					process.setEnabled(true);
					draw.setVisible(false);
					modstruct.setVisible(false);

					step = Steps.PROCESS;
					
				} else {
					findOutline();
				}
			}
		});

		draw.setToolTipText("<html>Permanently discard the current outline<br>and draw a modifiable ellipse to<br>remplace it.</html>");
		// Discards the found outline. reset() restores the snapshot that findOutline took before
		// drawing, and drawingEllipse makes the next drag draw an ellipse that mouseReleased turns
		// into the new outline.
		draw.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				scale = (double)ip.getWidth()/(double)centerImg.getImage().getWidth(null);
				currOutline = null;

				ip.reset();
				centerImg.refreshImage(ip.createImage());
				ip.snapshot();

				drawingEllipse = true;
				
				
				
				repaint();
				RSFrame.getRSFrame().refresh();
			}
		});
		draw.setMnemonic(KeyEvent.VK_D);
		
		
		process.setMnemonic(KeyEvent.VK_P);
		process.setToolTipText("<html>Performs all the necessary thresholding<br>for the subsequent steps, on all images<br>in the set.</html>");

		process.addActionListener(new ActionListener(){

			// Starts one ProcessThread per image, each built on the current section before the set
			// advances, then joins them all. The panel does not respond until every image is
			// processed.
			public void actionPerformed(ActionEvent e) {
				int numImgs = centerImg.numImages();

				ArrayList<Thread> procList = new ArrayList<Thread>();

				centerImg.getFirstImage();

				for(int i = 0; i < numImgs; i++){

					ProcessThread pt = new ProcessThread(centerImg.getCS());
					procList.add(pt);

					// Advancing is skipped after the last image so the current section stays valid
					// for the remaining loop work.
					if(i < numImgs-1)centerImg.getNextImage();

					pt.start();
				}


				for(Thread t : procList){
					try {
						t.join();
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
				}

				// Rewinds to the first image, shows its cortex threshold image and sets the step
				// to STELE so the Stele tab can start.
				centerImg.getFirstImage();
				ip = new ColorProcessor(centerImg.getCS().getCropImg());

				tabbed.setSelectedIndex(1);
				step = Steps.STELE;
				centerImg.refreshImage(centerImg.getCS().getThreshImgCortex());

				Toolkit.getDefaultToolkit().beep();

				increaseProgressBar();
			}

		});

	}

	/**
	 * Rebuilds the Stele tab. State 0 enables only Start, state 1 shows the stele approval and
	 * edit controls, and any other state shows the xylem tools.
	 */
	private void buildP2(int state){
		phase2.removeAll();
		phase2.setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();

		JButton strtStele = new JButton("Start Phase Two");
		JButton finishStele = new JButton("Approve Outline");
		JLabel modstele = new JLabel("<html>Double Click to Add<br>or Remove Dots");
		JButton drawStele = new JButton("Discard and Draw Myself");
		JButton finishXyl = new JButton("Approve Xylem Vessels");
		JButton mergeXyl = new JButton("Merge Objects");
		JButton drawXyl = new JButton("Draw Cells");
		JLabel delXyl = new JLabel("Right Click to Delete");


		c.insets = new Insets(5,5,5,5);

		c.anchor = GridBagConstraints.LINE_START;
		c.gridwidth = 1;
		c.weighty = (double) 1/2;
		c.weightx = (double) 1/2;
		
		c.gridx = 0; c.gridy = 0;
		phase2.add(strtStele, c);
		c.gridx = 0; c.gridy = 1;
		phase2.add(finishStele, c);
		c.anchor = GridBagConstraints.LINE_END;
		c.gridx = 0; c.gridy = 2;
		phase2.add(drawStele, c);
		c.gridx = 0; c.gridy = 3;
		phase2.add(modstele, c);		
		c.anchor = GridBagConstraints.LINE_START;
		c.gridx = 0; c.gridy = 4;
		phase2.add(finishXyl, c);
		c.anchor = GridBagConstraints.LINE_END;
		c.gridx = 0; c.gridy = 5;
		phase2.add(mergeXyl, c);
		c.gridx = 0; c.gridy = 6;
		phase2.add(drawXyl, c);
		c.gridx = 0; c.gridy = 7;
		phase2.add(delXyl, c);

		if(state == 0){
			strtStele.setEnabled(true);

			drawStele.setVisible(false);
			modstele.setVisible(false);
			finishStele.setEnabled(false);
			delXyl.setVisible(false);
			mergeXyl.setVisible(false);
			drawXyl.setVisible(false);
			finishXyl.setEnabled(false);

		} else if (state == 1){
			strtStele.setEnabled(false);

			drawStele.setVisible(true);
			modstele.setVisible(true);
			finishStele.setEnabled(true);
			delXyl.setVisible(false);
			mergeXyl.setVisible(false);
			drawXyl.setVisible(false);
			finishXyl.setEnabled(false);
		} else {

			strtStele.setEnabled(false);
			drawStele.setVisible(false);
			modstele.setVisible(false);
			finishStele.setEnabled(false);
			delXyl.setVisible(true);
			mergeXyl.setVisible(true);
			drawXyl.setVisible(true);
			finishXyl.setEnabled(true);

		}


		strtStele.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				findStele();

				( (JButton) e.getSource()).setEnabled(false);
				finishStele.setEnabled(true);
				drawStele.setVisible(true);
				modstele.setVisible(true);
			}
		});
		strtStele.setMnemonic(KeyEvent.VK_S);
		strtStele.setToolTipText("<html>Outlines the stele for the first image.</html>");

		// Same discard-and-draw behaviour as in the Set Up tab, but it keeps the scale that
		// findStele computed.
		drawStele.addActionListener(new ActionListener(){

			public void actionPerformed(ActionEvent e) {
				currOutline = null;

				ip.reset();
				centerImg.refreshImage(ip.createImage());
				ip.snapshot();

				drawingEllipse = true;
				repaint();
				RSFrame.getRSFrame().refresh();
			}

		});
		drawStele.setMnemonic(KeyEvent.VK_D);

		drawStele.setToolTipText("<html>Permanently discard the current outline<br>and draw a modifiable ellipse to<br>remplace it.</html>");

		finishStele.setMnemonic(KeyEvent.VK_A);

		finishStele.setToolTipText("<html>Approve this outline as-is and move on.</html>");

		// Stores the edited outline as the section's stele and burns it into the crop image in
		// black, so every later view of the crop includes the stele border. It then starts the
		// background lacunae work for this image.
		finishStele.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {

				if(currOutline == null){
					return;
				}
				
				// Clears the drawn dots and outline before the working width is read and the image
				// replaced.
				ip.reset();

				double s1 = ip.getWidth();
				ip = new ColorProcessor(centerImg.getCS().getCropImg());
				// findStele builds the working image from this same crop, so the factor is
				// normally 1.
				currOutline = currOutline.translateToResize(ip.getWidth()/s1);

				CrossSection currCross = centerImg.getCS();
				currCross.setSteleOutline(currOutline);

				ip.setColor(Color.BLACK);
				ip.setLineWidth((int)Math.max(4, 4*scale));
				ip.drawPolygon(currOutline);

				currCross.setCropImg(ip.createImage());

				centerImg.refreshImage(ip.createImage());


				if(doAeren || doFiles){
					// The thread list grows by one per approved stele. The gap-filling loop runs
					// only when the list is shorter than the current index, as after a jump with
					// setStep. Sections in the gap that have no cortex cells and are not marked
					// <SKIPPED> get a running thread; the rest get an unstarted placeholder.
					if(threadList == null){
						threadList = new ArrayList<AerenchThread>();
					}

					AerenchThread currThread = new AerenchThread(centerImg.getCS());

					for(int i = threadList.size(); i < centerImg.getCurrIndex(); i++){

						if(centerImg.crossSections.get(i).cortexCells == null && !centerImg.crossSections.get(i).comments.equals("<SKIPPED>")){
							// load previous ones
							AerenchThread t = new AerenchThread(centerImg.crossSections.get(i));	
							threadList.add(t);
							t.start();
						}else{
							threadList.add(new AerenchThread(null));
						}

					}
					
					threadList.add(currThread);
					
					currThread.start();
				}


				currOutline = null;
				increaseProgressBar();

				// After the last stele the set is rewound. The flow continues with xylem selection
				// when enabled, and otherwise goes straight to the cortex phase.
				if (centerImg.getNextImage() == null) { //if at last image
					centerImg.getFirstImage();

					((JButton) e.getSource()).setEnabled(false);

					drawStele.setVisible(false);
					modstele.setVisible(false);

					if (doXylem) { // start xylem and make that button editable

						finishXyl.setEnabled(true);

						step = Steps.XYLEM;

						findXylem();

						mergeXyl.setVisible(true);
						drawXyl.setVisible(true);
						delXyl.setVisible(true);

					} else {
						centerImg.getFirstImage();

						step = Steps.CORTEX;
						tabbed.setSelectedIndex(2);
						centerImg.refreshImage(centerImg.getCS().getCropImg());
					}
				} else {
					ip = new ColorProcessor(centerImg.getCS().getCropImg());
					findStele();
				}
			}
		});

		// Toggles the merge mode that mousePressed and mouseDragged read; the cortex tab's merge
		// button uses the same flag.
		mergeXyl.addActionListener(new ActionListener(){

			public void actionPerformed(ActionEvent e) {
				if(merging){
					merging = false;
					( (JButton)e.getSource()).setText("Merge Objects");
				}else{
					merging = true;
					( (JButton)e.getSource()).setText("Stop Merging");
				}

			}

		});
		mergeXyl.setMnemonic(KeyEvent.VK_M);
		mergeXyl.setToolTipText("<html>When merging, the user can click and<br>drag to connect objects.<br>" +
		"Merged objects will be considered one object by the program.</html>");

		// The next drag draws an ellipse; because xyl is set, mouseReleased adds it to cells as a
		// new unassigned cell.
		drawXyl.addActionListener(new ActionListener(){

			public void actionPerformed(ActionEvent e) {
				drawingEllipse = true;

			}

		});
		drawXyl.setMnemonic(KeyEvent.VK_D);
		drawXyl.setToolTipText("<html>Allows you to draw an ellipse<br>anywhere in the image and<br>savesthat ellipse as a cell.</html>");

		finishXyl.setToolTipText("<html>Saves the current blue outlines<br>as the meta xylem vessels.</html>");

		finishXyl.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {

				// Commits the xylem and remaining stele cells as edited since findXylem, then
				// leaves merge mode and restores its button label.
				centerImg.getCS().defineStele(xyl, cells);
				merging = false;
				mergeXyl.setText("Merge Objects");
				xyl = null;
				cells = null;

				// Restores the crop snapshot taken in findXylem, removing the overlay.
				ip.reset();


				increaseProgressBar();

				if (centerImg.getNextImage() == null) { //if at last image
					centerImg.getFirstImage();

					step = Steps.CORTEX;
					tabbed.setSelectedIndex(2);
					centerImg.refreshImage(centerImg.getCS().getCropImg());
				} else {
					findXylem();
				}
			}
		});
		finishXyl.setMnemonic(KeyEvent.VK_A);

	}

	/**
	 * Rebuilds the Cortex tab. Its initial visibility and enabled states are set by the calls
	 * placed after each listener below, rather than by a state argument.
	 */
	private void buildP3(){
		phase3.removeAll();
		phase3.setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();

		JButton strtAeren = new JButton("Start Phase Three");
		JButton finishAeren = new JButton("Approve Aerenchyma");
		JButton mergeAer = new JButton("Merge Objects");
		JButton drawAer = new JButton("Draw Cells");
		JLabel delAer = new JLabel("Right Click to Delete");
		JButton finishFiles = new JButton("Approve the Files");
		JButton finish = new JButton("Finish");
		JTextField fileToEdit = new JTextField(2);
		JLabel editFiles = new JLabel("<html>Enter a File Number<br>and Click to Add Cells</html>");
		JLabel arrowKeys = new JLabel("<html>Use the Up and<br>Down Arrow Keys<br>to Increment the<br>Cell the Mouse is<br>Hovering Over</html>");
		JLabel label = new JLabel("File to edit:");
		JButton hideFilesBtn = new JButton("View without Numbers");
		
		
		c.anchor = GridBagConstraints.LINE_START;
		Insets insets = new Insets(5,5,5,5);

		c.insets = insets;
		c.weighty = 0;

		c.gridx = 0; c.gridy = 0;
		phase3.add(strtAeren, c);
		c.gridx = 0; c.gridy = 1;
		phase3.add(finishAeren, c);
		c.anchor = GridBagConstraints.LINE_END;
		c.gridx = 0; c.gridy = 2;
		phase3.add(mergeAer, c);
		c.gridx = 0; c.gridy = 3;
		phase3.add(drawAer, c);
		c.gridx = 0; c.gridy = 4;
		phase3.add(delAer, c);
		c.anchor = GridBagConstraints.LINE_START;
		c.gridx = 0; c.gridy = 5;
		phase3.add(finishFiles, c);
		c.anchor = GridBagConstraints.LINE_END;
		c.gridx = 0; c.gridy = 6;
		phase3.add(editFiles, c);
		c.gridx = 0; c.gridy = 7;
		phase3.add(label, c);
		c.gridx = 1; c.gridy = 7;
		phase3.add(fileToEdit, c);
		c.gridx = 0; c.gridy = 8;
		phase3.add(arrowKeys, c);
		c.gridx = 0; c.gridy = 9;
		phase3.add(hideFilesBtn, c);
		c.anchor = GridBagConstraints.LINE_START;
		c.gridx = 0; c.gridy = 10;
		phase3.add(finish, c);

		strtAeren.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {

				// Runs only when lacunae or files are wanted; otherwise Finish is enabled at once.
				if(doAeren || doFiles){
					// If no threads exist yet, one is made for every section. Here placeholders
					// with a null section are started too, unlike in the stele approval.
					if(threadList == null){
						threadList = new ArrayList<AerenchThread>();

						for(CrossSection c : centerImg.crossSections){
							if(c.cortexCells == null && !c.comments.equals("<SKIPPED>")){
								// load previous ones
								AerenchThread t = new AerenchThread(c);	
								threadList.add(t);
								t.start();
							}else{
								AerenchThread t = new AerenchThread(null);
								threadList.add(t);
								t.start();
							}

						}
					}
	
					// findAeren waits for the current image's thread, then shows its lacunae and
					// cells for editing.
					findAeren();
					finishAeren.setEnabled(true);
					mergeAer.setVisible(true);
					drawAer.setVisible(true);
					delAer.setVisible(true);
				}else{
					finish.setEnabled(true);
				}

				( (JButton) e.getSource()).setEnabled(false);

			}

		});
		strtAeren.setMnemonic(KeyEvent.VK_S);

		strtAeren.setToolTipText("<html>Finds the aerenchyma for the first image.</html>");

		delAer.setVisible(false);
		mergeAer.setVisible(false);
		
		mergeAer.addActionListener(new ActionListener(){

			public void actionPerformed(ActionEvent e) {
				if(merging){
					merging = false;
					( (JButton)e.getSource()).setText("Merge Objects");
				}else{
					merging = true;
					( (JButton)e.getSource()).setText("Stop Merging");
				}

			}

		});
		mergeAer.setMnemonic(KeyEvent.VK_M);
		mergeAer.setToolTipText("<html>When merging, the user can click and<br>drag to connect objects.<br>" +
		"Merged objects will be considered one object by the program.</html>");

		drawAer.setVisible(false);
		
		drawAer.addActionListener(new ActionListener(){

			public void actionPerformed(ActionEvent e) {
				drawingEllipse = true;

			}

		});
		drawAer.setMnemonic(KeyEvent.VK_D);
		drawAer.setToolTipText("<html>Allows you to draw an ellipse<br>anywhere in the image and<br>savesthat ellipse as a cell.</html>");

		finishAeren.setEnabled(false);

		finishAeren.setToolTipText("<html>Saves the current red outlines<br>as the lacunae.</html>");

		// Commits the edited lacunae and cortex cells, leaves merge mode and clears the edit
		// lists. It then either starts file numbering or enables Finish.
		finishAeren.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				centerImg.getCS().defineCortex(aerench, cells);
				merging = false;
				aerench = null;
				cells = null;

				ip.reset();
				centerImg.refreshImage(ip.createImage());

				increaseProgressBar();
				
				( (JButton) e.getSource()).setEnabled(false);
				mergeAer.setVisible(false);
				drawAer.setVisible(false);
				delAer.setVisible(false);
				
				if(doFiles){
					findFiles();
					finishFiles.setEnabled(true);
					// Focus moves to the image so arrow key releases reach keyReleased while files
					// are numbered.
					centerImg.requestFocusInWindow();	
					
					hideFilesBtn.setVisible(true);
					editFiles.setVisible(true);
					arrowKeys.setVisible(true);
					fileToEdit.setVisible(true);
					label.setVisible(true);
				}else{
					finish.setEnabled(true);
				}
			}
		});
		finishAeren.setMnemonic(KeyEvent.VK_A);

		finishFiles.setEnabled(false);

		finishFiles.setToolTipText("<html>Saves the current cell file number<br>as the correct numbering.</html>");

		// Stores the file numbers held by the cortex cells, then clears cells to end numbering
		// mode.
		finishFiles.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				centerImg.getCS().defineFiles(cells);

				cells = null;

				ip.reset();
				centerImg.refreshImage(ip.createImage());

				increaseProgressBar();

				( (JButton) e.getSource()).setEnabled(false);
				editFiles.setVisible(false);
				arrowKeys.setVisible(false);
				hideFilesBtn.setVisible(false);
				fileToEdit.setVisible(false);
				label.setVisible(false);
				finish.setEnabled(true);
			}
		});
		finishFiles.setMnemonic(KeyEvent.VK_A);

		arrowKeys.setVisible(false);
		editFiles.setVisible(false);
		fileToEdit.setVisible(false);
		label.setVisible(false);

		// Every change to the text re-reads fileEditing. Typing 12 sets 1 and then 12, clearing
		// the box keeps the last number, and non-numeric text makes parseInt throw.
		fileToEdit.getDocument().addDocumentListener(new DocumentListener() {
			public void changedUpdate(DocumentEvent arg0) {
				setFileEditing();
			}
			public void insertUpdate(DocumentEvent arg0) {
				setFileEditing();
			}
			public void removeUpdate(DocumentEvent arg0) {
				setFileEditing();
			}
			private void setFileEditing(){
				if(!fileToEdit.getText().isEmpty()){
					fileEditing = Integer.parseInt(fileToEdit.getText());
				}
			}
		});
		
		hideFilesBtn.setVisible(false);
		hideFilesBtn.setToolTipText("<html>Draws or erases the file number on<br>each cell.</html>");
		// Swaps between numbered and unnumbered views; reset() returns to the snapshot from
		// findFiles before the cells are redrawn.
		hideFilesBtn.addActionListener(new ActionListener(){

			public void actionPerformed(ActionEvent e) {
				if(drawFileNumbers){
					drawFileNumbers = false;
					( (JButton)e.getSource()).setText("View with Numbers");
					
					ip.reset();				
					drawFiles();
					centerImg.refreshImage(ip.createImage());
					
				}else{
					drawFileNumbers = true;
					( (JButton)e.getSource()).setText("View without Numbers");

					ip.reset();				
					drawFiles();
					centerImg.refreshImage(ip.createImage());
				}

			}
			
		});
		hideFilesBtn.setMnemonic(KeyEvent.VK_V);
		
		finish.setEnabled(false);
		finish.setToolTipText("<html>Displays all the data collected for this<br>image and allows modifications.</html>");
		// Opens the results view for the current image. Setting cells to null ends any edit mode,
		// and drawResults builds the image that is then shown.
		finish.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				buildResults();

				cells = null;
				((JButton) e.getSource()).setText("Reset");
				drawResults();
				centerImg.refreshImage(ip.createImage());
			}
		});
		finish.setMnemonic(KeyEvent.VK_F);
	}

	/**
	 * The maximum is n images times the units per image, plus one for processing. There are up to
	 * six units per image, one fewer for each disabled option; for example, 3 images with
	 * everything on give 3 × 6 + 1 = 19.
	 */
	private void initProgressBar(int value) {
		progressBar.setMinimum(0);
		int max = 6;
		if(!doXylem)max--;
		if(!doAeren)max--;
		if(!doFiles)max--;
		progressBar.setMaximum(centerImg.numImages() * max + 1);

		progressBar.setValue(value);
		progressBar.setStringPainted(true);
	}

	private void increaseProgressBar() {
		progressBar.setValue(progressBar.getValue()+1);
	}

	//sets every pixel outside the outline to the given color
	private static float[][] colorOutside(Outline o, Color c, ImageProcessor impro){
		int width = impro.getWidth();
		int height = impro.getHeight();
		float[][] fpix = impro.getFloatArray(); // turns image into array

		for(int x = 0; x < width; x++){
			for(int y = 0; y < height; y++){
				if(!o.contains(x, y)) {
					fpix[x][y] = c.getRGB();
				}
			}
		}
		return fpix;
	}

	/**
	 * Replaces each size × size tile with the mean colour of the tile and its margin, packing the
	 * three channel means into one RGB int. For example, means 10, 20 and 30 give (10 << 16) + (20
	 * << 8) + 30 = 660510.
	 */
	private static ImageProcessor blur(ImageProcessor ip, int size, int margin){
		int width = ip.getWidth();
		int height = ip.getHeight();

		int[][] newPixels = new int[width][height];
		int areaCount;

		for(int x = 0; x < width; x += size){
			for(int y = 0; y < height; y += size){	
				int newX = Math.min(size,  width-x);
				int newY = Math.min(size,  height-y);

				areaCount = 0;

				int[] sum = {0,0,0};

				// A tile is averaged over itself plus margin pixels on each side,
				// clipped to the image. For example, size 10 and margin 5 average x from 15 to 34
				// for the tile at x = 20.
				for(int xValue = Math.max(0, x-margin); xValue < Math.min(width, newX+x+margin); xValue++){
					for(int yValue = Math.max(0, y-margin); yValue < Math.min(height, newY+y+margin); yValue++){
						areaCount++;

						int[] curr = ip.getPixel(xValue, yValue, null);

						sum[0] += curr[0];
						sum[1] += curr[1];
						sum[2] += curr[2];
					}
				}

				// areaCount is at least the tile's own pixel count, so the division never divides
				// by zero.
				sum[0] = sum[0]/areaCount;
				sum[1] = sum[1]/areaCount;
				sum[2] = sum[2]/areaCount;

				for(int xValue = x; xValue < newX+x; xValue++){
					for(int yValue = y; yValue < newY+y; yValue++){

						newPixels[xValue][yValue] = sum[0];
						newPixels[xValue][yValue] = newPixels[xValue][yValue] << 8;
						newPixels[xValue][yValue] = newPixels[xValue][yValue] + sum[1];

						newPixels[xValue][yValue] = newPixels[xValue][yValue] << 8;
						newPixels[xValue][yValue] = newPixels[xValue][yValue] + sum[2];
					}
				}
			}
		}


		// The ColorProcessor constructor takes pixels row by row, so the [x][y] array is flattened
		// with y as the outer loop.
		int[] forcp = new int[width * height];
		int i = 0;

		for(int y=0; y < height; y++){
			for(int x = 0; x < width; x++){
				forcp[i] = newPixels[x][y];
				i++;
			}
		}

		return new ColorProcessor(width, height, forcp);
	}

	/**
	 * Gives every pixel the automatic threshold of its size × size tile. A tile whose threshold
	 * exceeds thresh gets 0, so no pixel value falls below it and findOutline never starts a trace
	 * there. For example, a global threshold of 100 plus a tolerance of 20 caps tiles at 120.
	 */
	private static int[][] getAutoThreshs(int size, int thresh, ImageProcessor ip){
		int width = ip.getWidth();
		int height = ip.getHeight();

		int[][] newPixels = new int[width][height];

		for(int x = 0; x < width; x += size){
			for(int y = 0; y < height; y += size){	

				int newX = Math.min(size,  width-x);
				int newY = Math.min(size,  height-y);

				ip.setRoi(new Rectangle(new Point(x, y), new Dimension(newX, newY)));

				int tempThresh = ip.crop().getAutoThreshold();

				if(tempThresh > thresh){
					tempThresh = 0;
				}

				for(int xValue = x; xValue < newX+x; xValue++){
					for(int yValue = y; yValue < newY+y; yValue++){
						newPixels[xValue][yValue] = tempThresh;
					}
				}
			}
		}

		return newPixels;

	}

	/**
	 * Linear scan that stops at the first outline containing the point; an empty list gives false.
	 */
	public static boolean anyContains(ArrayList<? extends Outline> ao, Point pt){
		for(Outline o : ao){
			if(o.contains(pt))
				return true;
		}
		return false;
	}

	public void setColors(Color outLine, Color dots, Color aerench, 
			              Color xylem, Color cortCells, Color fNum0, Color fNum1,
			              Color fNum2, Color fNum3){
		outlineColor = outLine;
		dotsColor = dots;
		arenColor = aerench;
		xylColor = xylem;
		cellsColor = cortCells;
		fileZero = fNum0;
		fileOne = fNum1;
		fileTwo = fNum2;
		fileThree = fNum3;
	}

	/**
	 * Starts a new, un-snapshotted working image from the crop. It draws the outline 3 wide and
	 * the stele 2 wide in the outline colour, then the lacunae and xylem as lines without fill,
	 * depending on the options.
	 */
	private void drawResults(){

		CrossSection curr = centerImg.getCS();
		ip = new ColorProcessor(curr.getCropImg());

		ip.setLineWidth(3);

		ip.setColor(outlineColor);
		ip.drawPolygon(curr.getOutline());
		ip.setLineWidth(2);
		ip.drawPolygon(curr.getSteleOutline());

		if(doAeren){
			ip.setColor(arenColor);

			for(Outline o : curr.lacunae){
				ip.drawPolygon(o);
			}
		}

		if(doXylem){
			ip.setColor(xylColor);

			for(Outline x : curr.xylem){
				ip.drawPolygon(x);
			}
		}
	}

	/**
	 * Requires a non-null currOutline. Control points are drawn as dots at least 6 wide, then the
	 * polygon is drawn with a width of scale truncated to an int.
	 */
	private void drawOutline(){
		ip.setLineWidth((int)Math.max(6, 6*scale));
		ip.setColor(dotsColor);

		for(Point p : currOutline.points){
			ip.drawDot(p.x, p.y);
		}

		ip.setLineWidth((int)scale);
		ip.setColor(outlineColor);
		ip.drawPolygon(currOutline);
	}

	/**
	 * Colours each cell by its file number modulo 4 and labels it with a bold number sized to 90%
	 * of its bounding box height. A negative number gives a negative remainder and falls to
	 * fileThree.
	 */
	private void drawFiles(){
		for (Cell c : cells){
			if(c.fileNumber%4 == 0)ip.setColor(fileZero);
			else if(c.fileNumber%4 == 1)ip.setColor(fileOne);
			else if(c.fileNumber%4 == 2)ip.setColor(fileTwo);
			else ip.setColor(fileThree);

			ip.drawPolygon(c);

			if(fill)ip.fillPolygon(c);

			if(drawFileNumbers){
				Rectangle r = c.getBounds();
				TextRoi tr = new TextRoi(r.x, r.y, r.width, r.height, Integer.toString(c.fileNumber), new Font("font", Font.BOLD, (int) (0.9 * r.height)));

				tr.setStrokeColor(Color.BLACK);
				ip.drawRoi(tr);
			}
		}		
	}

	/**
	 * Same colouring as drawFiles, but without number labels.
	 */
	private void drawCellsAsFiles(){
		for (Cell c : cells) {
			if(c.fileNumber%4 == 0)ip.setColor(fileZero);
			else if(c.fileNumber%4 == 1)ip.setColor(fileOne);
			else if(c.fileNumber%4 == 2)ip.setColor(fileTwo);
			else ip.setColor(fileThree);

			ip.drawPolygon(c);

			if(fill)ip.fillPolygon(c);
		}
	}

	/**
	 * Draws every entry of the cells field in cellsColor first, then the given outlines in cl, so
	 * the outlines end up on top. The cells field must not be null.
	 */
	private void drawCells(Color cl, ArrayList<Outline> outlines){
		ip.setLineWidth((int)Math.max(3, 3*scale));

		ip.setColor(cellsColor);

		for (Outline c : cells) {
			ip.drawPolygon(c);
			if(fill)ip.fillPolygon(c);
		}

		ip.setColor(cl);

		for (Outline c : outlines) {
			ip.drawPolygon(c);
			if(fill)ip.fillPolygon(c);
		}

	}

	/**
	 * With partial set to false only the given outlines are drawn and the cells field is not read.
	 */
	private void drawCells(Color cl, ArrayList<Outline> outlines, boolean partial){
		ip.setLineWidth((int)Math.max(3, 3*scale));

		if(partial){
			ip.setColor(cellsColor);

			for (Outline c : cells) {
				ip.drawPolygon(c);
				if(fill)ip.fillPolygon(c);
			}
		}

		ip.setColor(cl);

		for (Outline c : outlines) {
			ip.drawPolygon(c);
			if(fill)ip.fillPolygon(c);
		}

	}

	/**
	 * Same as the three-argument form, but the cells are drawn in the given colour instead of
	 * cellsColor.
	 */
	private void drawCells(Color cl, ArrayList<Outline> outlines, boolean partial, Color cellColor){
		ip.setLineWidth((int)Math.max(3, 3*scale));

		if(partial){
			ip.setColor(cellColor);

			for (Outline c : cells) {
				ip.drawPolygon(c);
				if(fill)ip.fillPolygon(c);
			}
		}

		ip.setColor(cl);

		for (Outline c : outlines) {
			ip.drawPolygon(c);
			if(fill)ip.fillPolygon(c);
		}

	}

	/**
	 * The fill parameter hides the field of the same name, so the caller decides filling here.
	 */
	private void drawCells(Color cl, ArrayList<Outline> outlines, boolean partial, Color cellColor, boolean fill){
		ip.setLineWidth((int)Math.max(3, 3*scale));

		if(partial){
			ip.setColor(cellColor);

			for (Outline c : cells) {
				ip.drawPolygon(c);
				if(fill)ip.fillPolygon(c);
			}
		}

		ip.setColor(cl);

		for (Outline c : outlines) {
			ip.drawPolygon(c);
			if(fill)ip.fillPolygon(c);
		}

	}

	/**
	 * Finds the section outline on copies resized to 700 pixels wide. The first pass traces every
	 * dark region under its tile threshold and draws each trace in black on a second copy. The
	 * second pass traces the black drawing and keeps the trace with the most points as the
	 * outline.
	 */
	private void findOutline(){
		int resOutline = 700;
		ip = new ColorProcessor(centerImg.getCS().getOrigImg());
		ip = ip.resize(resOutline);

		ImageProcessor impro = new ColorProcessor(centerImg.getCS().getOrigImg());
		impro = impro.resize(resOutline);

		Outline foundOutline = null;

		// Ratio of working width to displayed image width, used to size lines and to map mouse
		// positions into the working image.
		scale = (double)ip.getWidth()/(double)centerImg.getImage().getWidth(null);

		int blockSize = 5;
		int waTol = 20;

		int[][] threshes = getAutoThreshs(blockSize, ip.getAutoThreshold() + waTol, ip);
		ArrayList<Outline> outlines = new ArrayList<Outline>();

		impro.setLineWidth(1);
		impro.setColor(Color.BLACK);

		for(int x = 0; x < ip.getWidth(); x++){
			for(int y = 0; y < ip.getHeight(); y++){

				double currentPixelColor = ip.getPixelValue(x, y);

				// Pixels already inside a traced region are skipped so each region is traced once;
				// anyContains scans every outline found so far.
				if(currentPixelColor < threshes[x][y]
				                                 && !anyContains(outlines, new Point(x, y))
				){

					Wand w = new Wand(ip);
					// The wand tolerance equals the gap between this pixel and its tile threshold.
					w.autoOutline(x, y, threshes[x][y] - currentPixelColor, Wand.EIGHT_CONNECTED); //hacky

					if(w.npoints > 0){
						Outline outline = new Outline(w.xpoints, w.ypoints, w.npoints);

						impro.drawPolygon(outline);
						outlines.add(outline);
					}
				}
			}
		}

		double globalThresh = impro.getAutoThreshold();
		// Traces with 5 points or fewer are never kept, and later traces must beat the current
		// best point count.
		int biggestOutline = 5;

		for(int x = 0; x < ip.getWidth(); x++){
			boolean found = false;
			for(int y = 0; y < ip.getHeight(); y++){

				// Starts from black pixels of the drawn traces that are not already inside the
				// best outline found.
				if(impro.getPixelValue(x, y) == 0
						&& ((foundOutline == null || !foundOutline.contains(new Point(x, y))) || foundOutline == null)){

					Wand w = new Wand(impro);
					w.autoOutline(x, y, globalThresh, Wand.EIGHT_CONNECTED);

					if(w.npoints > biggestOutline){
						biggestOutline = w.npoints;
						foundOutline = new Outline(w.xpoints, w.ypoints, w.npoints);
					}

					// A trace longer than 2000 points is taken as the section outline and both
					// loops stop.
					if(biggestOutline > 2000){
						found = true;
						break;
					}
				}
			}

			if(found) break;
		}

		// With no outline found, currOutline stays as it was, so Approve Outline returns early if
		// it is null.
		if(foundOutline == null){
			System.out.println("Failed to find the cross section in order to outline it.");
			return;
		}

		// The snapshot is taken before the dots and polygon are drawn, so reset() can remove them.
		ip.snapshot();

		// Every 10 × scale-th trace point becomes an editable control point; for example, scale
		// 0.5 takes indices 0, 5, 10 and so on.
		for(int i = 0; i < foundOutline.npoints; i+=10*scale){
			foundOutline.points.add(new Point(foundOutline.xpoints[i], foundOutline.ypoints[i]));
		}

		currOutline = foundOutline.setPolyToPoints().smooth();

		drawOutline();

		centerImg.refreshImage(ip.createImage());

	}

	/**
	 * Orders polar points by angle (y) and then by radius (x).
	 */
	private class PointComp implements Comparator<Point2D.Double> {
		public int compare(Point2D.Double arg0, Point2D.Double arg1) {

			Double x0 = arg0.getX();
			Double y0 = arg0.getY();
			Double x1 = arg1.getX();
			Double y1 = arg1.getY();


			if(y0.equals(y1)){
				return x0.compareTo(x1);
			} else {
				return y0.compareTo(y1);
			}
		}
	}

	/**
	 * Estimates the stele outline from the blurred cortex threshold image. It samples bright
	 * points along rays from the outline centre and fits an ellipse to their bounds. From each
	 * ellipse point it walks outward until brightness jumps, then keeps the outermost jump point
	 * in each angle window.
	 */
	private void findStele(){
		int minBrightness = 200;
		// When true, intermediate points and shapes are drawn onto the working image.
		boolean seeSteps = false;


		CrossSection c = centerImg.getCS();

		ip = new ColorProcessor(c.getCropImg());

		ImageProcessor impro = new ColorProcessor(c.getThreshImgCortex());

		scale = (double)ip.getWidth()/(double)centerImg.getImage().getWidth(null);

		Point center = c.getOutline().getCenter();

		// The blur tile and margin scale with the image; for example, width 1200 gives a margin of
		// 20 and tiles of 12.
		int margin = impro.getWidth() / 60;
		int tileSize = impro.getWidth()/100;

		impro = blur(impro, tileSize, margin);

		ip.setColor(Color.CYAN);

		ArrayList<Point> roughCircle = new ArrayList<Point>();
		ip.setLineWidth((int)Math.max(3, 3*scale));

		// sample bright points along rays from the center
		for(double t = 0; t < 2*Math.PI; t += Math.PI/30){
			for(int r=10; r<ip.getWidth()/4  ; r+=5){
				Point2D.Double cart = Polar.toCartesianIncDeNorm(new Point2D.Double(r, t), center);
				Point p = new Point((int)cart.x, (int)cart.y);

				if(impro.getPixelValue(p.x, p.y) >= minBrightness){

					roughCircle.add(p);
					if(seeSteps) ip.drawDot(p.x, p.y);
				}
			}
		}

		double sum = 0;
		double max = 0; 
		double min = Double.MAX_VALUE;

		for(Point p : roughCircle){
			double temp = Point.distance(p.x, p.y, center.x, center.y);
			sum += temp;

			if(temp > max)
				max = temp;

			if(temp < min){
				min = temp;
			}
		}

		double avrg = sum / roughCircle.size();

		ip.setColor(Color.RED);
		// Only when the bright points spread more than a tenth of the width are those farther than
		// 1.5 times the mean distance dropped.
		if(max - min > ip.getWidth()/10){
			for(int t = 0; t < roughCircle.size(); t++){
				Point p = roughCircle.get(t);

				if( Point.distance(p.x, p.y, center.x, center.y) > avrg * 1.5){
					// The index steps back after a removal so the element that shifted into this
					// slot is still checked.
					roughCircle.remove(t);
					t--;
				}
				else {

					if(seeSteps)ip.drawDot(p.x, p.y);
				}
			}
		}

		ip.setColor(Color.RED);

		Outline r = new Outline(roughCircle);
		Rectangle bounds = r.getBounds();

		// The ellipse fills the bounding box of the remaining bright points.
		Ellipse2D.Double ellipse = new Ellipse2D.Double(bounds.getMinX(), bounds.getMinY(), bounds.getMaxX()-bounds.getMinX(), bounds.getMaxY()-bounds.getMinY());

		FlatteningPathIterator it = new FlatteningPathIterator(ellipse.getPathIterator(null), .5);

		Outline goodCircle = new Outline(it);
		ArrayList<Point> ps = goodCircle.points;

		if(seeSteps)ip.drawPolygon(goodCircle);

		ArrayList<Point> roughCircleSoft = new ArrayList<Point>();

		int rise = 5;

		for(Point p : ps){
			//cart is in deNorm Cartesian; careful!
			double prev = Integer.MAX_VALUE;

			// x of the polar point is the radius and y is the angle; the walk starts 5 pixels
			// beyond the ellipse.
			Point2D.Double norm = Polar.toPolarIncNorm(p, center);
			int i = 5+(int) norm.x;

			Point2D.Double cart = Polar.toCartesianIncDeNorm(new Point2D.Double(i, norm.y), center);
			Point newr = new Point((int)cart.x, (int)cart.y);

			double current = impro.getPixelValue(newr.x, newr.y);
			// prev starts at MAX_VALUE so the loop always runs. The walk goes outward in 3-pixel
			// steps while brightness rises by at most 5 over the previous sample, and stops on the
			// first larger jump. For example, samples 50, 52, 60 stop at the 60 point.
			while(current <= prev + rise) {
				prev = current;

				cart = Polar.toCartesianIncDeNorm(new Point2D.Double(i, norm.y), center);
				newr = new Point((int)cart.x, (int)cart.y);
				current = impro.getPixelValue(newr.x, newr.y);

				i = i + 3;
			}

			if(seeSteps)ip.drawDot(newr.x, newr.y);
			roughCircleSoft.add(newr);

		}

		Outline soft = new Outline(roughCircleSoft);

		if(seeSteps){
			ip.setColor(Color.GREEN);
			ip.drawPolygon(soft);

			ip.setLineWidth((int)(5*(scale+1)));

			for(int i=0; i < soft.npoints; i++){

				ip.drawDot(soft.xpoints[i], soft.ypoints[i]);
			}
		}

		//(rho, theta)
		ArrayList<Point> outermost = new ArrayList<Point>();
		ArrayList<Point2D.Double> polars = new ArrayList<Point2D.Double>();

		for(Point p : roughCircleSoft) polars.add(Polar.toPolarIncNorm(p, center));

		// Sorting by angle lets the windows below be formed by scanning forward.
		Collections.sort(polars, new PointComp());

		double tolerance = Math.PI/10;

		// Each window collects points whose angle lies within 1.5 × tolerance of its first point.
		// The next window starts after the last point within 1 × tolerance, so windows overlap.
		// For example, with tolerance 0.314, angles 0, 0.2, 0.35 and 0.5 give a first window of 0,
		// 0.2 and 0.35, and the next window starts at 0.35.
		for(int i = 0; i < polars.size(); ){
			double low = polars.get(i).y;

			ArrayList<Point2D.Double> temp = new ArrayList<Point2D.Double>();

			int min2 = i;
			for(int j = i; j < polars.size(); j++){
				Point2D.Double pc = polars.get(j);
				if(pc.y < low +tolerance*(3.0/2.0)){
					temp.add(pc);

					if(pc.y < low + tolerance){
						min2 = j;
					}

				} else {
					break;
				}
			}

			i = min2 + 1;

			double maxR = 0;
			Point2D.Double cand = null;

			// The point with the largest radius in each window becomes one vertex of the stele
			// outline.
			for(Point2D.Double v : temp){
				if(v.x > maxR){
					maxR = v.x;
					cand = v;
				}
			}

			Point2D.Double cart = Polar.toCartesianIncDeNorm(cand, center);
			outermost.add(new Point((int)cart.x, (int)cart.y));
		}


		Outline finished = new Outline(outermost);

		ip.setColor(Color.BLUE);
		ip.setLineWidth(5);

		if(seeSteps) ip.drawDot(center.x, center.y);

		ip.snapshot();

		// Polygon vertices are copied into the control points so drawOutline and point dragging
		// can use them.
		for(int p = 0; p < finished.npoints; p++){
			finished.points.add(new Point(finished.xpoints[p], finished.ypoints[p]));
		}
		
		currOutline = finished;

		drawOutline();

		centerImg.refreshImage(ip.createImage());
	}

	/**
	 * Traces regions in the stele threshold image at grid points every 10 pixels inside the stele
	 * outline. Mid-sized circular regions away from the stele centre are kept as xylem, and the
	 * remaining regions stay in cells for manual reassignment.
	 */
	private void findXylem(){
		ip = new ColorProcessor(centerImg.getCS().getThreshImgStele());

		scale = (double)ip.getWidth()/(double)centerImg.getImage().getWidth(null);

		Outline o = centerImg.getCS().getSteleOutline();
		int xCheck = ip.getWidth(); int yCheck = ip.getHeight();

		ip.setColor(Color.BLACK);
		ip.setLineWidth((int)Math.max(2, 2*scale));
		// The black stele border closes the traced regions at the stele edge.
		ip.drawPolygon(o);


		cells = new ArrayList<Cell>();

		for(int x=0; x < xCheck; x+=10){
			for(int y=0; y < yCheck; y+=10) {
				if(o.contains(x, y)){

					Wand w = new Wand(ip);
					float color = ip.getPixelValue(x, y);

					// Only pixels brighter than 1 start a trace; the tolerance color - 1 accepts
					// values down to just above the black border.
					if(color > 1){

						w.autoOutline(x, y, color-1, Wand.FOUR_CONNECTED);
						if(w.npoints > 0){
							Cell c = new Cell(w.xpoints, w.ypoints, w.npoints);
							cells.add(c);
						}
					}
				}
			}
		}

		xyl = new ArrayList<Outline>();

		double min = o.getArea()/3000.0; //basically random number

		Point stelec = o.getCenter(); //not actual center but basically fine

		for(int i = 0; i < cells.size(); i++){
			Cell s = cells.get(i);


			// Regions larger than a fifth of the stele are dropped. For example, with a stele area
			// of 100000, regions over 20000 go, and xylem must be circular, between 500 and 10000
			// in area, and must not contain the centre.
			if(s.getArea() > o.getArea() / 5.0){
				cells.remove(s);
				i--;
			}

			else if(s.isCircular(min) && s.getArea() < o.getArea() / 10.0 && s.getArea() > o.getArea() / 200.0 && !s.contains(stelec)){
				xyl.add(s);
				cells.remove(s);
				i--;
			}
		}
		
		// Removes nested candidates: if one xylem contains the centre of another's bounds, the
		// inner one is dropped. Indices step back so the next element is not skipped.
		for(int i=0; i < xyl.size(); i++){

			Outline o1 = xyl.get(i);
			Rectangle r1 = o1.getBounds();

			for(int j=0; j < xyl.size(); j++){

				Outline o2 = xyl.get(j);
				Rectangle r2 = o2.getBounds();

				if(!o1.equals(o2)){
					if(o1.contains(r2.getCenterX(), r2.getCenterY())){
						xyl.remove(o2);
						j--;
					} else if(o2.contains(r1.getCenterX(), r1.getCenterY())){
						xyl.remove(o1);
						i--;
						break;
					}
				}
			}	
		}

		// Candidates are shown on the crop image over a snapshot, so reset() later removes the
		// overlay.
		ip = new ColorProcessor(centerImg.getCS().getCropImg());
		ip.snapshot();
		ip.setLineWidth((int)Math.max(3, 3*scale));
		ip.setColor(xylColor);
		for(Outline ys : xyl){
			ip.drawPolygon(ys);
		}

		centerImg.refreshImage(ip.createImage());
	}

	/**
	 * Waits for this image's background thread, then copies its lacunae and cortex cells into new
	 * lists. Edits therefore leave the section's own lists untouched until defineCortex.
	 */
	private void findAeren() {

		// The thread list must be indexed by image position for this lookup to find the right
		// thread.
		AerenchThread curr = threadList.get(centerImg.getCurrIndex());

		try {
			curr.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		CrossSection cs = centerImg.getCS();
		ip = new ColorProcessor(cs.getThreshImgCortex());
		// Scale is taken from the threshold image width before ip is replaced by the crop image.
		scale = (double)ip.getWidth()/(double)centerImg.getImage().getWidth(null);

		aerench = new ArrayList<Outline>();
		cells = new ArrayList<Cell>();

		aerench.addAll(cs.lacunae);
		cells.addAll(cs.cortexCells);

		ip = new ColorProcessor(cs.getCropImg());
		ip.snapshot();
		drawCells(arenColor, aerench);
		centerImg.refreshImage(ip.createImage());

	}

	/**
	 * Numbers cortex cell files from the outside inward. Each cell gets the angular range of its
	 * bounding box corners and is keyed by its distance from the section centre. Every pass gives
	 * the next file number to unnumbered cells whose angles are not yet covered in that pass,
	 * until every cell is numbered.
	 */
	private void findFiles() {
		ip = new ColorProcessor(centerImg.getCS().getCropImg());
		scale = (double)ip.getWidth()/(double)centerImg.getImage().getWidth(null);

		cells = centerImg.getCS().cortexCells;

		Point center = centerImg.getCS().getOutline().getCenter();

		// cells keyed by their radial distance from the center
		TreeMap<Double, Cell> map = new TreeMap<Double, Cell>();

		double maxHeight = 0;
		for(Cell c : cells){
			Point2D.Double polar = Polar.toPolarIncNorm(c.getCenter(), center);

			Rectangle r = c.getBounds();

			Point2D.Double topR = Polar.toPolarIncNorm(new Point( (int) r.getMaxX(), (int) r.getMaxY()), center);
			double max = topR.y;
			double min = topR.y;

			Point2D.Double botR = Polar.toPolarIncNorm(new Point((int) r.getMaxX(), (int) r.getMinY()), center);

			if(botR.y > max) max = botR.y;
			if(botR.y < min) min = botR.y;

			Point2D.Double botL = Polar.toPolarIncNorm(new Point((int) r.getMinX(), (int) r.getMinY()), center);

			if(botL.y > max) max = botL.y;
			if(botL.y < min) min = botL.y;

			Point2D.Double topL = Polar.toPolarIncNorm(new Point((int) r.getMinX(), (int) r.getMaxY()), center);

			if(topL.y > max) max = topL.y;
			if(topL.y < min) min = topL.y;

			// The range spans the smallest and largest corner angles.
			Range range = new Range(min, max);
			//assume that it is all in the top if range is big
			//was a problem since top and bottom area at 0 degrees
			if(range.size() > 5){
				// For example, corners at 0.1 and 6.2 radians give size 6.1, so the range becomes
				// 2π − 6.2 ≈ 0.083 to 0.1.
				range = new Range(2*Math.PI - max, min);
			}

			c.polarRange = range;

			// The tallest bounding box sets how deep each pass may reach inward.
			double myHeight = r.getMaxY() - r.getMinY();
			if(myHeight > maxHeight){
				maxHeight = myHeight;
			}
			double rho = polar.x;

			// keep keys unique
			while(map.containsKey(rho))rho += 0.0000001;		

			// Nudging the radius by 1e-7 until it is free keeps cells at equal distance from
			// overwriting each other in the map.
			map.put(rho, c);
		}

		int currentFileNumber = 0;
		while(true){
			//checks to see if this is the final dataset
			boolean moreCells = false;
			double biggestRad = 0;

			ArrayList<Range> currentRanges = new ArrayList<Range>();

			//walk inward from the outermost cell, giving the current file number
			//to every unnumbered cell whose angular range is not yet covered
			for (Map.Entry<Double, Cell> entry : map.descendingMap().entrySet()) {
				Cell c = entry.getValue();
				// Cells with a file number of 0 or more are already numbered; only negative ones
				// are assigned.
				if(c.fileNumber >= 0)
					continue;
				moreCells = true;

				// A cell whose angles are already covered, within 0.005, by this pass is left for
				// a later pass.
				if(Range.cover(c.polarRange, currentRanges, .005))
					continue;

				if(currentRanges.size() == 0)
					biggestRad = entry.getKey(); //rho
				currentRanges.add(c.polarRange);

				c.fileNumber = currentFileNumber;
				// The pass stops once a numbered cell lies more than 1.5 × maxHeight inside the
				// pass's outermost radius. For example, radius 400 and maxHeight 20 stop after a
				// cell below 370.
				if(entry.getKey() < biggestRad - 1.5*maxHeight){ 
					break;
				} 
			}

			if(!moreCells)
				break;

			currentFileNumber++;
		}

		// Snapshot before drawing so the number view toggle and file edits can reset to the plain
		// crop.
		ip.snapshot();
		drawFiles();
		centerImg.refreshImage(ip.createImage());

	}

	/**
	 * drawingEllipse is set by the draw buttons and cleared when an ellipse is committed. merging
	 * is toggled by the merge buttons. dragging holds from a qualifying press to the release.
	 * fileEditing stays -1 until a file number is typed.
	 */
	private boolean drawingEllipse = false;
	private boolean merging = false;
	private boolean dragging = false;
	private int fileEditing = -1;
	private Point startDrag;
	private double scale;

	/**
	 * Joins the two shapes with an Area union and flattens the result with flatness 1 into a
	 * polygon outline.
	 */
	private Outline merge(Outline a, Outline b){
		Area ar = new Area(a);
		ar.add(new Area(b));

		return new Outline(new FlatteningPathIterator(ar.getPathIterator(null),1));
	}

	/**
	 * Only acts during a drag that mousePressed started. Outline point moves take precedence, then
	 * the ellipse preview, then merging; every branch redraws from the reset base.
	 */
	public void mouseDragged(MouseEvent e) {
		if(dragging){
			ip.reset();
			Point endPt = centerImg.translateFromPanel(e.getPoint(), scale);

			if(currOutline != null && !drawingEllipse){
				// startDrag follows the mouse so each event moves the point by the motion since
				// the previous event.
				currOutline = currOutline.modPoly(startDrag, endPt);
				startDrag = endPt;
			} else if(drawingEllipse){
				// The rectangle is anchored at the press point with absolute sizes. For example, a
				// drag from (50,50) to (30,80) gives a 20 × 30 box at (50,50).
				Rectangle r = new Rectangle(startDrag.x, startDrag.y, Math.abs(startDrag.x - endPt.x), Math.abs(startDrag.y - endPt.y));
				currOutline = new Outline(r);
				ip.setLineWidth((int) (scale));
				ip.setColor(outlineColor);
				ip.drawOval(r.x, r.y, r.width, r.height);
			} else if(merging){
				// The lacunae list is used when set; otherwise the xylem list is used.
				ArrayList<Outline> toLookIn;
				Color c;
				if(aerench!= null){
					toLookIn = aerench;
					c = arenColor;
				}else{
					toLookIn = xyl;
					c = xylColor;
				}

				Outline oneOutline = null;
				Outline twoOutline = null;

				// Looks for the objects under the press point and the current point. When both are
				// found and differ, they are replaced by their union, and the loop breaks right
				// after changing the list it iterates.
				for(Outline o : toLookIn){
					if(o.contains(startDrag)){
						oneOutline = o;

						if(twoOutline != null){
							if(!oneOutline.equals(twoOutline)){
								Outline outln = merge(oneOutline, twoOutline);
								toLookIn.remove(oneOutline);
								toLookIn.remove(twoOutline);

								toLookIn.add(outln);
							}
							break;
						}
					}
					if(o.contains(endPt)){
						twoOutline = o;

						if(oneOutline != null){

							if(!twoOutline.equals(oneOutline)){
								Outline outln = merge(oneOutline, twoOutline);
								toLookIn.remove(oneOutline);
								toLookIn.remove(twoOutline);

								toLookIn.add(outln);
							}
							break;
						}
					}
				}

				// If either end is not on an object, cells are searched too. original1 and
				// original2 record which end came from the object list, so each part is removed
				// from its own list, and the union always goes into cells as a new Cell.
				if(oneOutline == null || twoOutline == null){
					boolean original1 = oneOutline != null;
					boolean original2 = twoOutline != null;
					for(Outline o : cells){

						if(o.contains(startDrag)){
							oneOutline = o;

							if(twoOutline != null){
								if(!oneOutline.equals(twoOutline)){
									Outline outln = merge(oneOutline, twoOutline);
									if(original1)toLookIn.remove(oneOutline);
									else cells.remove(oneOutline);
									if(original2)toLookIn.remove(twoOutline);
									else cells.remove(twoOutline);

									cells.add(new Cell(outln));
								}
								break;
							}
						}
						if(o.contains(endPt)){
							twoOutline = o;

							if(oneOutline != null){
								System.out.println("found was true");
								if(!twoOutline.equals(oneOutline)){
									Outline outln = merge(oneOutline, twoOutline);
									if(original1)toLookIn.remove(oneOutline);
									else cells.remove(oneOutline);
									if(original2)toLookIn.remove(twoOutline);
									else cells.remove(twoOutline);
									cells.add(new Cell(outln));
								}
								break;
							}
						}
					}

				}

				// Redraws cells and objects from the reset base and returns, skipping the outline
				// drawing below.
				drawCells(c, toLookIn);
				centerImg.refreshImage(ip.createImage());
				return;
			}
			drawOutline();
			centerImg.refreshImage(ip.createImage());
		}
	}

	/**
	 * Does nothing before any image is loaded into ip. With cells and an object list set, the
	 * click moves cells and objects between lists; with cells alone and a typed file number, it
	 * assigns that number. With no cells, a double click adds a control point, or removes the one
	 * found near the click with tolerance 6.
	 */
	public void mouseClicked(MouseEvent e) {
		if(ip == null) return;
		Point pt = centerImg.translateFromPanel(e.getPoint(), scale);

		scale = (double)ip.getWidth()/(double)centerImg.getImage().getWidth(null);
		if(cells != null){

			if(aerench != null || xyl != null) {

				cellIdentification(pt, SwingUtilities.isRightMouseButton(e));

			} else if(fileEditing >= 0) {
				cellFileEditing(pt);
				this.centerImg.requestFocusInWindow();
			}

		} else {

			if(currOutline != null && e.getClickCount() == 2){
				Point near = currOutline.approxInPoints(centerImg.translateFromPanel(e.getPoint(), scale), 6);
				if(near == null)
					currOutline = currOutline.addPoint(pt);
				else
					currOutline = currOutline.removePt(near);

				ip.reset();

				drawOutline();
				centerImg.refreshImage(ip.createImage());
			}
		}
	}

	public void mouseEntered(MouseEvent e) {
	}

	public void mouseExited(MouseEvent e) {
	}

	/**
	 * A middle button press flips fill even when nothing else happens.
	 */
	public void mousePressed(MouseEvent e) {
		if(e.getButton() == MouseEvent.BUTTON2){
			fill = !fill;
		}

		// Nothing is being worked on before Start!.
		if(ip == null) return;
		scale = (double)ip.getWidth()/(double)centerImg.getImage().getWidth(null);
		// With an outline shown, a press near a control point starts a point drag, while in
		// ellipse mode it starts an ellipse instead. Without an outline, a press starts an ellipse
		// or a merge drag.
		if(currOutline != null){

			startDrag = currOutline.approxInPoints(centerImg.translateFromPanel(e.getPoint(), scale), 6);

			if(startDrag != null){
				dragging = true;
			}else	if(drawingEllipse){
				startDrag = centerImg.translateFromPanel(e.getPoint(), scale);
				dragging = true;
			}
		}else if(drawingEllipse || merging){
			startDrag = centerImg.translateFromPanel(e.getPoint(), scale);
			dragging = true;
		}
	}

	/**
	 * Every release ends the drag.
	 */
	public void mouseReleased(MouseEvent e) {
		dragging = false;

		// cells is null only while outlining, so the ellipse replaces the outline. While editing
		// lacunae or xylem, it becomes a new unassigned cell instead.
		// A click without a drag leaves no ellipse, and drawing stays on.
		if(drawingEllipse && cells == null && currOutline != null){
			drawingEllipse = false;
			Rectangle bounds = currOutline.getBounds();

			Ellipse2D.Double ellipse = new Ellipse2D.Double(bounds.x, bounds.y, bounds.width, bounds.height);

			FlatteningPathIterator it = new FlatteningPathIterator(ellipse.getPathIterator(null), 1.5); //hacky
			currOutline = new Outline(it);

			ip.reset();

			drawOutline();
			centerImg.refreshImage(ip.createImage());
		} else if(drawingEllipse && (aerench!= null || xyl!=null) && currOutline != null) {
			drawingEllipse = false;
			Rectangle bounds = currOutline.getBounds();

			Ellipse2D.Double ellipse = new Ellipse2D.Double(bounds.x, bounds.y, bounds.width, bounds.height);

			Cell c = new Cell(ellipse, 1.5);

			cells.add(c);
			currOutline = null;

			ip.reset();
			if(aerench != null)drawCells(arenColor, aerench);
			else if(xyl != null)drawCells(xylColor, xyl);

			centerImg.refreshImage(ip.createImage());
		}
	}

	public void mouseMoved(MouseEvent e) {
	}

	/**
	 * A character key fires both keyPressed and keyTyped, so fill flips twice and ends unchanged;
	 * arrow keys fire no keyTyped and flip it once.
	 */
	public void keyPressed(KeyEvent e) {
		fill = !fill;
	}

	/**
	 * Active only in file numbering mode, when cells is set and no object list is. Up or down
	 * changes the file number of the first cell under the on-screen mouse position, never below 0.
	 */
	public void keyReleased(KeyEvent e) {		
		if(cells!=null && aerench==null && xyl==null) {
			Point modPt = MouseInfo.getPointerInfo().getLocation();
			int dir = 0;
			if(e.getKeyCode()==KeyEvent.VK_DOWN){
				dir = -1;
			} else if(e.getKeyCode()==KeyEvent.VK_UP){
				dir = 1;
			} else return;

			scale = (double)ip.getWidth()/(double)centerImg.getImage().getWidth(null);

			for(Cell c : cells){
				if(c.contains(centerImg.translateFromScreen(modPt, scale))){
					c.fileNumber = Math.max(c.fileNumber + dir, 0);
					ip.reset();
					drawFiles();
					centerImg.refreshImage(ip.createImage());
					return;
				}
			}
		}
	}

	public void keyTyped(KeyEvent e) {
		fill = !fill;
	}

	/**
	 * A left click on an object moves it to cells, and a right click deletes it. If no object was
	 * hit, a left click on a cell promotes it to an object, and a right click deletes the cell.
	 * Each loop breaks right after changing its list.
	 */
	private void cellIdentification(Point pt, boolean rightButton) {

		boolean found = false;

		//determine whether we are editing either aerenchyma or xylem
		ArrayList<Outline> toLookIn;
		Color c;
		if(aerench != null){
			toLookIn = aerench;
			c = arenColor;
		}else {
			toLookIn = xyl;
			c = xylColor;
		}

		for(Outline o : toLookIn){
			if(o.contains(pt)){
				toLookIn.remove(o);
				found = true;
				if(!rightButton)
					cells.add(new Cell(o));
				break;
			}
		}

		if(!found){
			for(Outline p : cells){
				if(p.contains(pt)){
					if(!rightButton)
						toLookIn.add(p);
					cells.remove(p);
					break;
				}
			}
		}

		ip.reset();
		drawCells(c, toLookIn);

		if(aerench != null) aerench = toLookIn;
		else if(xyl != null) xyl = toLookIn;

		centerImg.refreshImage(ip.createImage());
	}

	/**
	 * Every cell containing the point gets the typed file number, not just the first, and the file
	 * view is then redrawn from the snapshot.
	 */
	private void cellFileEditing(Point pt) {
		for(Cell c : cells){
			if(c.contains(pt)){
				c.fileNumber = fileEditing;
			}
		}
		ip.reset();
		drawFiles();
		centerImg.refreshImage(ip.createImage());
	}

}
