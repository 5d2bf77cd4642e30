/*
 * Builds the application's menu bar and wires each item to a listener that opens a small dialog or
 * a file chooser. The loading listeners turn a file, a folder of images or a saved session folder
 * into a list of CrossSection objects and hand it to the shared CenterImage through initImageSet.
 * Before that hand-off they reset the ControlPanel step to INITIATION when sections are already
 * loaded. Save writes a data.txt file plus per-section jpg files, and Load Saved reads them back
 * using the same header layout and file-name suffixes, so the two must change together. The option
 * dialogs write into CrossSection's static scale, the CenterImage channel and the ControlPanel
 * singleton.
 */
package GUI;

import Tools.CrossSection;

import ij.process.ColorProcessor;
import ij.process.ImageProcessor;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.prefs.Preferences;

import javax.imageio.ImageIO;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JFileChooser;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.filechooser.FileNameExtensionFilter;

// Menu bar with the file, options and help menus
@SuppressWarnings("serial")
public class RSMenuBar extends JMenuBar {
	// Actual components of the menu bar
	private JMenu file, options, help;
	/**
	 * Shared image view that every listener reads from or updates; set once in the constructor.
	 */
	private final CenterImage centerImg;
	
	/**
	 * Menus and items are added in the order they should appear, since JMenuBar and JMenu lay out
	 * children in insertion order.
	 */
	public RSMenuBar(CenterImage centerImg) {
		this.centerImg = centerImg;
		
		// Make the file menu with all the options
		file = new JMenu("File");
		this.add(file);

		JMenuItem loadImageItem = new JMenuItem("Load Image");
		file.add(loadImageItem);
		loadImageItem.addActionListener(new LoadImageListener());
		JMenuItem loadImageSetItem = new JMenuItem("Load a Set of Images");
		loadImageSetItem.addActionListener(new LoadImageSetListener());
		file.add(loadImageSetItem);
		JMenuItem loadSavedItem = new JMenuItem("Load from a Saved Session");
		file.add(loadSavedItem);
		loadSavedItem.addActionListener(new LoadSavedListener());
		JMenuItem saveItem = new JMenuItem("Save");
		file.add(saveItem);
		saveItem.addActionListener(new SaveListener());
		JMenuItem quitItem = new JMenuItem("Quit");
		file.add(quitItem);
		quitItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The confirmation is an ordinary non-modal JFrame, so the main window stays
				// usable while it is open.
				final JFrame quitFrame = new JFrame("");
				quitFrame.setLayout(new FlowLayout());
				JLabel text = new JLabel("Are you sure you want to quit?");
				JButton yes = new JButton("Yes, quit");
				JButton no = new JButton("No, cancel");
				quitFrame.add(text);
				quitFrame.add(yes);
				quitFrame.add(no);
				quitFrame.pack();
				quitFrame.setLocationRelativeTo(null);
				quitFrame.setVisible(true);
				
				yes.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						// Ends the whole JVM immediately; nothing is saved first.
						System.exit(0);
					}
				});
				no.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						quitFrame.dispose();
					}
				});
			}
		});
		
		// Make the options menu with all the options
		options = new JMenu("Options");
		this.add(options);
		
		JMenuItem colorsItem = new JMenuItem("Set Colors");
		options.add(colorsItem);
		colorsItem.addActionListener(new ColorChoosingListener());
		JMenuItem grayChan = new JMenuItem("Choose Grayscale Channel");
		options.add(grayChan);
		grayChan.addActionListener(new ChannelChooserListener());
		JMenuItem scaleItem = new JMenuItem("Choose Scale");
		options.add(scaleItem);
		scaleItem.addActionListener(new ScaleListener());
		JMenuItem toDo = new JMenuItem("Processing To Do");
		options.add(toDo);
		toDo.addActionListener(new ToDoListener());
		
		// Make the help menu with all the options
		help = new JMenu("Help");
		this.add(help);
		
		JMenuItem aboutWindow = new JMenuItem("About Root Scan");
		help.add(aboutWindow);
		aboutWindow.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// This window has no button of its own; it is closed only through the window
				// frame, which hides it by JFrame's default close behaviour.
				final JFrame aboutFrame = new JFrame("About Root Scan");
				aboutFrame.setLayout(new FlowLayout());
				JLabel about = new JLabel("<html>"
						+ "Root Scan 2.0<br><br>" 
						+ "Completed August 2014<br>"
						+ "by Alex Morgan" + "</html>");
				aboutFrame.add(about);
				aboutFrame.pack();
				aboutFrame.setLocationRelativeTo(null);
				aboutFrame.setVisible(true);
			}
		});
		JMenuItem columnKey = new JMenuItem("Data Titles Key");
		help.add(columnKey);
		columnKey.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				final JFrame colHeadFrame = new JFrame("Data Titles Key");
				colHeadFrame.setLayout(new FlowLayout());
				// Explains the column abbreviations that appear in the saved data, one per line.
				String text = "RXSA = Cross section area\n"
						+ "TCA = Cortex area\n"
						+ "TSA = Stele area\n"
						+ "RatioCtoS = Cortex:Stele ratio\n"
						+ "RatioCtoXS = Cortex:Cross Section ratio\n"
						+ "RatioStoXS = Stele:Cross Section ratio\n"
						+ "AA = Aerenchyma area\n"
						+ "percCisA = Percentage of cortex that is aerenchyma\n"
						+ "nonAA = Total cortex area - AA\n"
						+ "MXVA = Metaxylem vessel area\n"
						+ "percSisMX = Percentage of stele that is metaxylem\n"
						+ "percXSisMX = Percentage of cross section that is metaxylem\n"
						+ "MX_mean = Mean metaxylem size\n"
						+ "MX_median = Median metaxylem size\n"
						+ "MX_min = Minimum metaxylem size\n"
						+ "MX_max = Maximum metaxylem size\n"
						+ "MX_num = Number of metaxylem vessels\n"
						+ "CF_num = Number of cell files\n"
						+ "CCA = Cortex cell area\n"
						+ "percCisCC = Percentage of cortex that is cortical cells\n"
						+ "percXSisCC = Percentage of cross section that is cortical cells\n"
						+ "CC_mean = Mean cortical cell size\n"
						+ "CC_median = Median cortical cell size\n"
						+ "CC_num = Number of cortical cells\n"
						+ "Z0andEpi_mean = Mean of all cells in zone zero and the epidermis\n"
						+ "Z0_mean = Mean of all cells in zone zero (edge)\n"
						+ "Z1_mean = Mean of all cells in zone one (middle)\n"
						+ "Z2_mean = Mean of all cells in zone two (center)\n"
						+ "Z0andEpi_median = Median of all cells in zone zero and the epidermis\n"
						+ "Z0_median = Median of all cells in zone zero (edge)\n"
						+ "Z1_median = Median of all cells in zone one (middle)\n"
						+ "Z2_median = Median of all cells in zone two (center)\n"
						+ "Z0andEpi_num = Number of all cells in zone zero and the epidermis\n"
						+ "Z0_num = Number of all cells in zone zero (edge)\n"
						+ "Z1_num = Number of all cells in zone one (middle)\n"
						+ "Z2_num = Number of all cells in zone two (center)\n"
						+ "LA_mean = Mean lacunae size\n"
						+ "LA_median = Median lacunae size\n"
						+ "LA_min = Minimum lacunae size\n"
						+ "LA_max = Maximum lacunae size\n"
						+ "LA_num = Number of lacunae\n"
						+ "Files start counting from 0 at the epidermis\n"
						+ "Ratings indicate image quality, 0 the worst, 10 the best";
				// A 20-row, 35-column read-only area inside a scroll pane, so the long list
				// scrolls instead of stretching the window.
				final JTextArea textarea = new JTextArea(20, 35);
				textarea.setEditable(false);
				textarea.append(text);
				JScrollPane pane = new JScrollPane(textarea);
				JButton doneBtn = new JButton("OK");
				
				colHeadFrame.add(pane);
				colHeadFrame.add(doneBtn);
				colHeadFrame.pack();
				colHeadFrame.setLocationRelativeTo(null);
				colHeadFrame.setVisible(true);
				
				doneBtn.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						colHeadFrame.dispose();
					}
				});
			}
		});
		JMenuItem keyCombosItem = new JMenuItem("Keyboard Shortcuts");
		help.add(keyCombosItem);
		keyCombosItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				final JFrame keyCombosFrame = new JFrame("Keyboard Shortcuts");
				keyCombosFrame.setLayout(new FlowLayout());
				
				String text =  "ALT-S = Start, Start Phase Two, Start Phase Three\n"
						+ "ALT-D = Discard and Draw Again, Draw Cells\n"
						+ "ALT-M = Merge\n"
						+ "ALT-P = Process\n"
						+ "ALT-A = Approve (any step)\n"
						+ "ALT-F = Finish";
				// JLabel renders HTML but ignores plain newlines, so each newline becomes a <br>
				// before the text is wrapped in html tags.
				text = text.replaceAll("\n", "<br>");
				final JLabel label = new JLabel("<html>" + text + "</html>");
				JButton doneBtn = new JButton("OK");
				
				keyCombosFrame.add(label);
				keyCombosFrame.add(doneBtn);
				keyCombosFrame.pack();
				keyCombosFrame.setLocationRelativeTo(null);
				keyCombosFrame.setVisible(true);
				
				doneBtn.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						keyCombosFrame.dispose();
					}
				});
			}
		});
	}
	
	/**
	 * Thresholded masks are saved as lossy jpg files, so they come back with in-between pixel
	 * values. Running ImageJ's automatic threshold on the reloaded image turns them back into a
	 * two-level image before it is stored on the CrossSection.
	 */
	private Image fixBWjpg(Image loadedIm) {
		ImageProcessor ip = new ColorProcessor(loadedIm);
		ip.autoThreshold();
		return ip.createImage();
	}	
	
	// Choose the scale
	private class ScaleListener implements ActionListener {

		@Override
		public void actionPerformed(ActionEvent e) {
			// Shows the current static scale from CrossSection and lets the user replace it with
			// an integer number of pixels per millimetre.
			final JFrame scaleFrame = new JFrame("Choose Scale");
			scaleFrame.setLayout(new FlowLayout());
			
			// Make the number display, but you cannot type letters in it
			NumberFormat format = NumberFormat.getIntegerInstance();
			// The integer NumberFormat keeps non-numeric input out of the committed value. It may
			// also show grouping commas, which the OK handler strips.
			final JFormattedTextField pixToMM = new JFormattedTextField(format);
			pixToMM.setColumns(10);
			pixToMM.setText(CrossSection.getScale() + "");
			scaleFrame.add(pixToMM);
			scaleFrame.add(new JLabel("pixels/mm"));
			
			JButton ok = new JButton("OK");
			scaleFrame.add(ok);
			
			scaleFrame.pack();
			scaleFrame.setLocationRelativeTo(null);
			scaleFrame.setVisible(true);
			
			ok.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Strip out the commas (thousands separator) if there are any
					int scale = Integer.parseInt(pixToMM.getText().replace(",", ""));
					// The static scale is updated first, and then the image view is told, so both
					// hold the same value.
					CrossSection.setScale(scale);
					centerImg.scaleUpdated(scale);
					scaleFrame.dispose();
				}
			});
		}
	}
	
	// Choose which channel of the jpg holds the grayscale image to process
	private class ChannelChooserListener implements ActionListener {
		/**
		 * Channels are coded 1 for red, 2 for green and 3 for blue, both when preselecting and
		 * when saving the choice.
		 */
		public void actionPerformed(ActionEvent e) {
			final JFrame channelFrame = new JFrame("Choose Grayscale Channel");
			channelFrame.setLayout(new FlowLayout());
			
			JRadioButton red = new JRadioButton("Red");
			channelFrame.add(red);
			
			JRadioButton green = new JRadioButton("Green");
			channelFrame.add(green);
			
			JRadioButton blue = new JRadioButton("Blue");
			channelFrame.add(blue);
			
			
			ButtonGroup group = new ButtonGroup();
			group.add(red);
			group.add(green);
			group.add(blue);
			
			// Any value other than 1 or 2 preselects blue, so exactly one button in the group
			// starts selected.
			switch (centerImg.getChannel()) {
			case 1: red.setSelected(true);
				break;
			case 2: green.setSelected(true);
				break;
			default: blue.setSelected(true);
				
			}
			
			JButton ok = new JButton("OK");
			channelFrame.add(ok);
			
			channelFrame.pack();
			channelFrame.setLocationRelativeTo(null);
			channelFrame.setVisible(true);
			
			ok.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					int channel;
					// Because the group always has one selection, the final else branch means blue
					// was chosen.
					if(red.isSelected()) 
						channel = 1;
					else if(green.isSelected())
						channel = 2;
					else
						channel = 3;
					// The channel is stored on CenterImage only when OK is pressed; closing the
					// frame another way keeps the old channel.
					centerImg.setChannel(channel);
					channelFrame.dispose();
				}
			});
		}
		
	}
	// Choose which aspects of the image still need to be processed
	private class ToDoListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			// The checkboxes start from the ControlPanel singleton's current flags.
			final ControlPanel cp = ControlPanel.getInstance();
			final JFrame toDoFrame = new JFrame("Processing To Do");
			toDoFrame.setLayout(new FlowLayout());
			
			final JCheckBox x = new JCheckBox("Xylem");
			x.setSelected(cp.isDoingXylem());
			toDoFrame.add(x);
			
			final JCheckBox a = new JCheckBox("Aerenchyma and cortical cells");
			a.setSelected(cp.isDoingAeren());

			toDoFrame.add(a);
			
			final JCheckBox p = new JCheckBox("Cell Files");
			p.setSelected(cp.isDoingFiles());
			toDoFrame.add(p);
			
			JButton ok = new JButton("OK");

			toDoFrame.add(ok);
			toDoFrame.pack();
			toDoFrame.setLocationRelativeTo(null);
			toDoFrame.setVisible(true);

			ok.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {					
					// Arguments go in the order xylem, aerenchyma, cell files, which must match
					// the parameter order of setProcessing.
					cp.setProcessing(x.isSelected(), a.isSelected(), p.isSelected());
					toDoFrame.dispose();
				}
			});
		}
	}
	// Load saved session from process already been done
	private class LoadSavedListener implements ActionListener {
		/**
		 * Linear scan for an entry whose name equals fileName exactly, including case. Returns the
		 * first match or null when none matches.
		 */
		private File findMatching(File[] list, String fileName) {
			for(int i = 0; i < list.length; i++) {
				File cur = list[i];
				if(cur.getName().equals(fileName)) {
					return cur;
				}
			}
			return null;
		}
		public void actionPerformed(ActionEvent e) {
			String KEY = "load_saved_last_used_folder";
			
			// The node is named after this listener class, so each listener keeps its own
			// remembered folder.
			Preferences pref = Preferences.userRoot().node(getClass().getName());
			JFileChooser chooser = new JFileChooser(pref.get(KEY, new File(".").getAbsolutePath()));
			chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			int returnVal = chooser.showOpenDialog(RSFrame.getRSFrame());
			
			if(returnVal == JFileChooser.APPROVE_OPTION) {
				File directory = chooser.getSelectedFile();
				// Stores the parent of the chosen session folder, so the next chooser opens where
				// sibling session folders sit.
				pref.put(KEY, directory.getParent());
				
				FileInputStream fis = null;
				BufferedReader br = null;
				
				// make sure the directory contains the data file
				File[] dataFiles = directory.listFiles();
				// get the data file
				File curData = findMatching(dataFiles, "data.txt");
				// Without data.txt there is nothing to rebuild, so loading stops before any state
				// is touched.
				if (curData == null) {
					centerImg.displayMessage("The directory chosen does not contain a CSV named \"data\" from which to load the cross sections.");
					return;
				}
				
				ArrayList<CrossSection> sections = new ArrayList<CrossSection>();
				
				int index = 0;
				ControlPanel.Steps step = null;
				int scale = 1173;
				try {
					fis = new FileInputStream(curData);
					br = new BufferedReader(new InputStreamReader(fis));
					// The header line is "index,stepOrdinal,scale", as written by SaveListener.
					// For example, "2,3,1173" restores index 2, Steps.values()[3] and a scale of
					// 1173.
					String firstLine = br.readLine();
					String[] firstInfo = firstLine.split(",");
					index = Integer.parseInt(firstInfo[0]);
					int stepInt = Integer.parseInt(firstInfo[1]);
					step = ControlPanel.Steps.values()[stepInt];
					scale = Integer.parseInt(firstInfo[2]);
					
					String curLine = br.readLine();
					while(curLine != null) {
						// The section name is the text before the first comma. It is used to find
						// that section's image files by suffix.
						String curName = curLine.substring(0, curLine.indexOf(","));
						// Make sure there is an original image to go with this data
						File orig = findMatching(dataFiles, curName + "-orig.jpg");
						// A data line with no matching -orig.jpg is skipped with a console
						// message. The rest of the sections still load.
						if(orig == null) {
							System.out.println("Image " + curName + " did not have an original image stores and could not be loaded.");
							curLine = br.readLine();
							continue;
						}
						// The original image is required, but the cropped image and the two
						// threshold masks are optional. Each is attached only when its file
						// exists.
						CrossSection load = CrossSection.load(curLine, ImageIO.read(orig));
						
						// See if there was a cropped version
						File crop = findMatching(dataFiles, curName + "-crop.jpg");
						if(crop != null) {
							load.setCropImg(ImageIO.read(crop));
						}
						
						// more preparations for the CrossSection
						File tstele = findMatching(dataFiles, curName + "-tstele.jpg");
						if(tstele != null) {
							// Masks go through fixBWjpg because they were stored as jpg.
							load.setThreshImgStele(fixBWjpg(ImageIO.read(tstele)));
						}
						
						File tcort = findMatching(dataFiles, curName + "-tcort.jpg");
						if(tcort != null) {
							load.setThreshImgCortex(fixBWjpg(ImageIO.read(tcort)));
						}
						
						sections.add(load);
						curLine = br.readLine();
					}
				} catch (FileNotFoundException e1) {
					e1.printStackTrace();
					centerImg.displayMessage("There was a problem reading the saved session. It was not loaded.");
					return;
				} catch (IOException e1) {
					e1.printStackTrace();
					centerImg.displayMessage("There was a problem reading the saved session. It was not loaded.");
					return;
				} finally {
					try {
						if(br != null) br.close();
						if(fis != null) fis.close();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
				}
				
				// The finished or current run's state is cleared first, as the image loaders do.
				if(centerImg.crossSections.size() != 0)
					ControlPanel.getInstance().setStep(ControlPanel.Steps.INITIATION);
				// The sections are installed first, then the saved step is restored, and the
				// static scale is set last.
				centerImg.initImageSet(sections, index);
				ControlPanel.getInstance().setStep(step);
				CrossSection.setScale(scale);
							
			}
		}
	}
	
	// Choose the colors used for drawing
	private class ColorChoosingListener implements ActionListener {

		@Override
		public void actionPerformed(ActionEvent e) {
			// Builds nine color buttons in column 0, rows 0 to 8, with OK in column 1 beside the
			// middle row.
			final JFrame colorFrame = new JFrame("Choose Colors");
			colorFrame.setLayout(new GridBagLayout());
			GridBagConstraints c = new GridBagConstraints();
			c.anchor = GridBagConstraints.LINE_START;
			c.insets = new Insets(5, 5, 5, 5);
			
			final JButton outlines = new JButton("Outline Color");
			c.gridx = 0;
			c.gridy = 0;
			colorFrame.add(outlines, c);
			// Each button's background is the only place its chosen color is kept. The dialog
			// always opens with these fixed starting colors, not the ones ControlPanel currently
			// holds.
			Color outlineColor = Color.YELLOW;
			outlines.setBackground(outlineColor);
			outlines.addActionListener(new ColorDialogListener(outlines, outlineColor));
			
			final JButton dots = new JButton("Dot Color");
			c.gridx = 0;
			c.gridy = 1;
			colorFrame.add(dots, c);
			Color dotColor = Color.ORANGE;
			dots.setBackground(dotColor);
			dots.addActionListener(new ColorDialogListener(dots, dotColor));
			
			final JButton aren = new JButton("Arenchyma Color");
			c.gridx = 0;
			c.gridy = 2;
			colorFrame.add(aren, c);
			Color arenColor = Color.RED;
			aren.setBackground(arenColor);
			aren.addActionListener(new ColorDialogListener(aren, arenColor));
			
			final JButton xylem = new JButton("Xylem Vessels Color");
			c.gridx = 0;
			c.gridy = 3;
			colorFrame.add(xylem, c);
			Color xylemColor = Color.CYAN;
			xylem.setBackground(xylemColor);
			xylem.addActionListener(new ColorDialogListener(xylem, xylemColor));
			
			final JButton cells = new JButton("Cell Color");
			c.gridx = 0;
			c.gridy = 4;
			colorFrame.add(cells, c);
			Color cellColor = Color.BLACK;
			cells.setBackground(cellColor);
			cells.addActionListener(new ColorDialogListener(cells, cellColor));
			
			final JButton file1 = new JButton("First File Color");
			c.gridx = 0;
			c.gridy = 5;
			colorFrame.add(file1, c);
			Color file1Color = Color.GREEN;
			file1.setBackground(file1Color);
			file1.addActionListener(new ColorDialogListener(file1, file1Color));
			
			final JButton file2 = new JButton("Second File Color");
			c.gridx = 0;
			c.gridy = 6;
			colorFrame.add(file2, c);
			Color file2Color = Color.ORANGE;
			file2.setBackground(file2Color);
			file2.addActionListener(new ColorDialogListener(file2, file2Color));
			
			final JButton file3 = new JButton("Third File Color");
			c.gridx = 0;
			c.gridy = 7;
			colorFrame.add(file3, c);
			Color file3Color = Color.PINK;
			file3.setBackground(file3Color);
			file3.addActionListener(new ColorDialogListener(file3, file3Color));
			
			final JButton file4 = new JButton("Fourth File Color");
			c.gridx = 0;
			c.gridy = 8;
			colorFrame.add(file4, c);
			Color file4Color = Color.CYAN;
			file4.setBackground(file4Color);
			file4.addActionListener(new ColorDialogListener(file4, file4Color));
			
			JButton ok = new JButton("OK");
			c.gridx = 1;
			c.gridy = 4;
			colorFrame.add(ok, c);
			
			colorFrame.pack();
			colorFrame.setLocationRelativeTo(null);
			colorFrame.setVisible(true);
			
			ok.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// All nine colors are passed in button order, outlines through the fourth file
					// color. This must match the parameter order of setColors. Closing the frame
					// without OK leaves ControlPanel unchanged.
					ControlPanel.getInstance().setColors(outlines.getBackground(), dots.getBackground(),
							aren.getBackground(), xylem.getBackground(), cells.getBackground(),
							file1.getBackground(), file2.getBackground(), file3.getBackground(),
							file4.getBackground());
					colorFrame.dispose();
				}
			});
		}
		
		// Opens a color chooser and shows the chosen color on the button
		private class ColorDialogListener implements ActionListener {
			private JButton parent;
			/**
			 * This value is never updated, so the chooser reopens at the starting color even after
			 * a new color has been picked.
			 */
			private Color orig;
			
			public ColorDialogListener(JButton parent, Color orig) {
				this.parent = parent;
				this.orig = orig;
			}
			
			@Override
			public void actionPerformed(ActionEvent e) {
				Color chosen = JColorChooser.showDialog(parent, "Choose Color", orig);
				// showDialog returns null when the user cancels, which keeps the button's current
				// color.
				if(chosen != null) {
					parent.setBackground(chosen);
				}
			}
		}
	}
	
	// Saving
	private class SaveListener implements ActionListener {

		@Override
		public void actionPerformed(ActionEvent e) {
			// Writes the session into a folder that must not exist yet. The folder gets data.txt
			// and one jpg per stored image of each section.
			String KEY = "save_image_last_used_folder";
			
			Preferences pref = Preferences.userRoot().node(getClass().getName());
			JFileChooser chooser = new JFileChooser(pref.get(KEY, new File(".").getAbsolutePath()));
			chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			int returnVal = chooser.showSaveDialog(RSFrame.getRSFrame());
			if(returnVal == JFileChooser.APPROVE_OPTION) {
				ArrayList<CrossSection> sections = centerImg.crossSections;
				
				File directory = chooser.getSelectedFile();
				// Like the loader, this remembers the parent folder, but under this listener's own
				// preferences node.
				pref.put(KEY, directory.getParent());

				// make the directory to store this session in
				if (directory.exists()) {
					System.out.println("Directory already exists.");
					centerImg.displayMessage("The directory you chose to save to already exists. The session must be saved to a unique directory.");
					return;
				}
				// mkdir creates only the last folder in the path, so its parent must already
				// exist.
				boolean madeDir = directory.mkdir();
				if(!madeDir) {
					System.out.println("Error making directory.");
					centerImg.displayMessage("There was a problem creating the directory. The session was not saved.");
					return;
				}
				
				// make the data file
				Path file = Paths.get(directory.getAbsolutePath() + "/data.txt");
				try {
				    // Creation errors are only printed; the later Files.write still tries to write
				    // the file.
				    Files.createFile(file);
				} catch (FileAlreadyExistsException x) {
				    System.err.format("file named %s" + " already exists%n", file);
				} catch (IOException x) {
				    System.err.format("createFile error: %s%n", x);
				    x.printStackTrace();
				}
				
				String forCSV = "";
				// store the current index and the steps to be taken next
				forCSV += centerImg.getCurrIndex() + "," + ControlPanel.getInstance().getStep().ordinal() + "," + CrossSection.getScale() + "\n";
				
				for(CrossSection cur : sections) {
					// Each section adds its own text to the data, and its name gives the prefix
					// for its image files.
					forCSV += cur.toCSV(true, true);
					
					try {
						// The suffixes -orig, -crop, -tcort and -tstele must match those that
						// LoadSavedListener looks for. Images are cast to BufferedImage for
						// ImageIO.
						ImageIO.write((BufferedImage) cur.getOrigImg(), "jpg", new File(directory.getAbsolutePath() + "/" + cur.getName() + "-orig.jpg"));
						if(cur.getCropImg() != null) {
							ImageIO.write((BufferedImage) cur.getCropImg(), "jpg", new File(directory.getAbsolutePath() + "/" + cur.getName() + "-crop.jpg"));
						}
						if(cur.getThreshImgCortex() != null) {
							ImageIO.write((BufferedImage) cur.getThreshImgCortex(), "jpg", new File(directory.getAbsolutePath() + "/" + cur.getName() + "-tcort.jpg"));
						}
						if(cur.getThreshImgStele() != null) {
							ImageIO.write((BufferedImage) cur.getThreshImgStele(), "jpg", new File(directory.getAbsolutePath() + "/" + cur.getName() + "-tstele.jpg"));
						}
					} catch (IOException e1) {
						System.out.println("Error saving the images.");
						e1.printStackTrace();
						centerImg.displayMessage("There was a problem saving the images. The session was not saved.");
					}
				}
				// store the data
				byte data[] = forCSV.getBytes();
				try {
					Files.write(file, data);
				} catch (IOException e1) {
					e1.printStackTrace();
					centerImg.displayMessage("There was a problem writing the data file. The session was not saved.");
				}
			}
		}
		
	}
	// Loading action listeners
	private class LoadImageSetListener implements ActionListener {
		/**
		 * Every entry in the chosen folder is tried as an image, and each success becomes one
		 * CrossSection.
		 */
		public void actionPerformed(ActionEvent e) {
			System.out.println("Loading!");			
			String KEY = "load_imageset_last_used_folder";
			
			// Allow selection of directories only
			Preferences pref = Preferences.userRoot().node(getClass().getName());
			JFileChooser chooser = new JFileChooser(pref.get(KEY, new File(".").getAbsolutePath()));
			chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			
			int returnVal = chooser.showOpenDialog(RSFrame.getRSFrame());
			
			// The wait cursor is set even when the chooser was cancelled; the last line puts the
			// default cursor back.
			RSFrame.getRSFrame().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR) );
			
			if(returnVal == JFileChooser.APPROVE_OPTION) {
				File directory = chooser.getSelectedFile();
				pref.put(KEY, directory.getParent());
				
				CrossSection loadedCS = null;
				File[] images = directory.listFiles();
				ArrayList<CrossSection> fileSet = new ArrayList<CrossSection>();
				// Entries come in the order listFiles returns, which Java does not guarantee to be
				// sorted.
				for(int i = 0; i < images.length; i++) {					
					try {
						// The name drops the last four characters. "root12.jpg" becomes "root12",
						// but "root12.jpeg" becomes "root12.".
						String fileName = images[i].getName();
						loadedCS = new CrossSection(ImageIO.read(images[i]), 
								fileName.substring(0, fileName.length() - 4));
						fileSet.add(loadedCS);
					} catch (final Exception exc) {
						System.out.println("Exception opening a file: " + exc.getMessage());
					} finally {
						// Runs after every entry, so the default cursor returns once the first
						// file has been tried, not after the whole loop.
						RSFrame.getRSFrame().setCursor(Cursor.getDefaultCursor());
					}
				}
				
				// Existing sections cause a reset to INITIATION before the new set replaces them.
				// An empty set is still passed on when no file loaded.
				if(centerImg.crossSections.size() != 0)
					ControlPanel.getInstance().setStep(ControlPanel.Steps.INITIATION);
				centerImg.initImageSet(fileSet, 0);
			}
			RSFrame.getRSFrame().setCursor(Cursor.getDefaultCursor());
		}
	}
	// Load the single image
	private class LoadImageListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			String KEY = "load_image_last_used_folder";
			
			Preferences pref = Preferences.userRoot().node(getClass().getName());
			// The chooser is limited to jpg and jpeg files; each kind of load keeps its own
			// remembered folder.
			JFileChooser chooser = new JFileChooser(pref.get(KEY, new File(".").getAbsolutePath()));
			chooser.setFileFilter(new FileNameExtensionFilter("JPG's", "jpg", "jpeg"));
			chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
			
			int returnVal = chooser.showOpenDialog(RSFrame.getRSFrame());
			
			if(returnVal == JFileChooser.APPROVE_OPTION) {
				File curFile = chooser.getSelectedFile();
				pref.put(KEY, curFile.getParent());
				
				CrossSection loadedCS = null;
				
				try {
					String fileName = curFile.getName();
					// The name is the file name minus its last four characters, as in the set
					// loader.
					loadedCS = new CrossSection(ImageIO.read(curFile), 
							fileName.substring(0, fileName.length() - 4));
				} catch (IOException exc) {
					// A read failure is only printed, and the current session is left untouched.
					System.out.println("IO exception opening the image: " + exc.getMessage());
					return;
				}
				ArrayList<CrossSection> fileSet = new ArrayList<CrossSection>();
				fileSet.add(loadedCS);
				
				if(centerImg.crossSections.size() != 0)
					ControlPanel.getInstance().setStep(ControlPanel.Steps.INITIATION);
				// The single section is wrapped in a one-element list and shown from index 0.
				centerImg.initImageSet(fileSet, 0);
			}
		}
	}

}
