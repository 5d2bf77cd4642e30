package GUI;

import Tools.CrossSection;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Rectangle;
import java.text.NumberFormat;
import java.util.ArrayList;

import javax.swing.JCheckBox;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;

// Scrollable interface to wrap in a JScrollPane:
public class ResultsPanel extends JPanel implements Scrollable{
	/**
	 * There is one field and one box per CSData value and per fileInfo entry. Comments and rating
	 * each add a field but no box, so fields ends two entries longer than boxes.
	 */
	private ArrayList<JTextField> fields = new ArrayList<JTextField>();
	private ArrayList<JCheckBox> boxes = new ArrayList<JCheckBox>();
	
	/**
	 * Constructs the ResultsPanel, which shows all the calculated data fields
	 * @param cs the crosssection which contains the data
	 * @param panelBackground the background color of this panel
	 */
	public ResultsPanel (CrossSection cs, Color panelBackground) {
		setBackground(panelBackground);
		setLayout(new GridBagLayout());
		
		calculate(cs, panelBackground);
	}

	/**
	 * Refreshes the ResultsPanel with new data
	 * @param cs CrossSection with the new data
	 * @param panelBackground the background color of the panel
	 */
	public void recalculate(CrossSection cs, Color panelBackground) {
		removeAll();
		fields = new ArrayList<JTextField>();
		boxes = new ArrayList<JCheckBox>();
		calculate(cs,panelBackground);
		repaint();
	}
	
	private void calculate (CrossSection cs, Color panelBackground) {			
		GridBagConstraints c = new GridBagConstraints();
		c.anchor = GridBagConstraints.WEST;
		int row = 0;
		for(CrossSection.CSData csd : CrossSection.CSData.values()) {
			JLabel label = new JLabel(csd.name() + csd.getUnit()); // first the label
			label.setBackground(panelBackground);
			// row equals the CSData position here, so cs.data needs at least as many entries as
			// CSData has values.
			float val = cs.data[row];
			// A zero or negative scale factor leaves the raw value.
			if (csd.scaleFactor()>0) val *= csd.scaleFactor();
			JTextField field = new JTextField(Float.toString(val)); // then the data
			field.setColumns(10);
			fields.add(field);
			JCheckBox box = new JCheckBox(); // then the check box
			box.setSelected(true);
			boxes.add(box);
			
			c.gridx = 0;
			c.weightx = 0;
			c.gridy = row;
			add(label,c);
			c.gridx = 1;
			c.gridy = row;
			c.weightx = 1;
			add(field,c);
			c.gridx = 2;
			c.gridy = row;
			add(box,c);
			row++;
		}
		if (cs.fileInfo != null) {
			int j = 0;			
			while (j < cs.fileInfo.size()) {
				float scale=0;
				String type;
				// fileInfo holds three entries per file: cell count, mean and median. The two
				// areas scale by (1/scale)^2 * 1000000, so scale 1000 gives a factor of 1 and
				// scale 500 gives 4. A size that is not a multiple of three shows a partial last
				// file.
				if (j%3 == 0) {
					type = "number of cells";
					scale = 1f;
				} else if (j%3 == 1) {
					type = "mean (mcm^2)";
					scale = (1f/CrossSection.getScale()) * (1f/CrossSection.getScale()) * 1000000f;
				} else {
					type = "median (mcm^2)";
					scale = (1f/CrossSection.getScale()) * (1f/CrossSection.getScale()) * 1000000f; 
				}
			
				// Integer division numbers the files, so entries 0-2 are file 0 and entries 3-5
				// are file 1.
				JLabel label = new JLabel("File " + j/3 + " " + type); // first the label
				label.setBackground(panelBackground);
				JTextField field = new JTextField(Float.toString(cs.fileInfo.get(j)*scale)); // then the data
				field.setColumns(10);
				fields.add(field);
				JCheckBox box = new JCheckBox(); // then the check box
				box.setSelected(true);
				boxes.add(box);
				
				c.gridx = 0;
				c.weightx = 0;
				c.gridy = row;
				add(label,c);
				c.gridx = 1;
				c.gridy = row;
				c.weightx = 1;
				add(field,c);
				c.gridx = 2;
				c.gridy = row;
				add(box,c);
				j++;
				row++;
			}
		}
		JLabel commentsLabel = new JLabel("Comments:"); // first the label
		commentsLabel.setBackground(panelBackground);
		JTextField comments = new JTextField(10); // then the data
		// The placeholder text is not copied, so the field then starts empty.
		if (!cs.comments.equals("<no comments>")) comments.setText(cs.comments);
		fields.add(comments);
		c.gridy = row;
		c.gridx = 0;
		c.weightx = 0;
		add(commentsLabel,c);
		// c is reused, so this fill carries into the rating row, while the earlier rows keep the
		// default.
		c.fill = GridBagConstraints.BOTH;
		c.weightx = 1;
		c.gridy = row;
		c.gridx = 1;
		add(comments,c);
		row++;
		
		JLabel ratingLabel = new JLabel("Rating (0-10):");
		ratingLabel.setBackground(panelBackground);
		NumberFormat format = NumberFormat.getIntegerInstance();
		JFormattedTextField rating = new JFormattedTextField(format); // sets up the rating field to be able to enter only numbers
		rating.setColumns(2);
		rating.setText(cs.rating+"");
		fields.add(rating);
		c.gridy = row;
		c.gridx = 0;
		c.weightx = 0;
		add(ratingLabel,c);
		c.fill = GridBagConstraints.BOTH;
		c.weightx = 1;
		c.gridy = row;
		c.gridx = 1;
		add(rating,c);
		row++;
	}
	
	public ArrayList<JTextField> getFields() {
		return fields;
	}
	public ArrayList<JCheckBox> getBoxes() {
		return boxes;
	}
	
	/*
	 * The following methods implement a vertical scroller.
	 */
	public Dimension getPreferredScrollableViewportSize() { 
		// The scroll bar width is added so a vertical bar neither covers the content nor forces
		// horizontal scrolling.
		int barwidth = new JScrollPane().getVerticalScrollBar().getPreferredSize().width;
		return new Dimension(getPreferredSize().width + barwidth, getPreferredSize().height);
	}
	public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction)	{ return 10; } //arbitrary
	public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction){
		// A block is one view minus 10 pixels, so consecutive pages overlap; a view 300 high moves
		// 290.
		return (orientation == SwingConstants.VERTICAL) ? visibleRect.height - 10 : visibleRect.width - 10;
	}
	public boolean getScrollableTracksViewportWidth()  { return false; } // default
	public boolean getScrollableTracksViewportHeight() { return false; } // default
}
