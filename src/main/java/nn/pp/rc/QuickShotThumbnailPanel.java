/*
 * Shows a scrolling column of screenshot thumbnails. addImage writes each image as the next
 * numbered PNG, into a timestamped subdirectory once setDirectory has run and otherwise relative
 * to the working directory. It then reloads the file, scales it to width 100 and adds it as a
 * labelled thumbnail. Double-clicking a thumbnail opens the saved file in a viewer window.
 * setDirectory should come before addImage, because a double-click resolves the label's name
 * against whatever saveDirectory holds at that moment.
 */
package nn.pp.rc;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Panel;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;

public class QuickShotThumbnailPanel extends Panel implements MouseListener{
	ArrayList quickShotImageFilename = new ArrayList();
	ArrayList quickShotimagesThumbnail = new ArrayList();
	/**
	 * Null until setDirectory runs; while null, images are written to and opened from the working
	 * directory.
	 */
	File saveDirectory = null;
	/**
	 * Number for the next PNG file; it starts at 1 and is only ever incremented, so names keep
	 * counting across setDirectory calls.
	 */
	int count = 1;
	BorderLayout borderLayout1 = new BorderLayout();
	/**
	 * If jbInit throws, the error is printed and the panel is left partly built.
	 */
	public QuickShotThumbnailPanel() {
		try {
			jbInit();
		} catch(Exception exception) {
			exception.printStackTrace();
		}
	}
	JScrollPane jScrollPane1 = new JScrollPane();
	JPanel thumbnailPanel = new JPanel();
	FlowLayout flowLayout1 = new FlowLayout();
	Border border1 = BorderFactory.createEtchedBorder(Color.white,new Color(165, 163, 151));
	Border border2 = new TitledBorder(border1,"Quick Shot View");
	TitledBorder titledBorder1 = new TitledBorder("");
	JPopupMenu jPopupMenu1 = new JPopupMenu();
	JButton jButton1 = new JButton();
	JButton jButton2 = new JButton();
	JButton jButton3 = new JButton();
	TitledBorder titledBorder2 = new TitledBorder("");
	Border border3 = BorderFactory.createEmptyBorder();
	Border border4 = new TitledBorder(border3,"Quick View Shot");
	JPanel jPanel1 = new JPanel();
	Border border5 = BorderFactory.createEmptyBorder();
	Border border6 = new TitledBorder(border5,"Screenshot Buffer");
	Border border7 = BorderFactory.createEtchedBorder(Color.white,new Color(165, 163, 151));
	private void jbInit() throws Exception {
		// border6 is replaced here before its first use, so the scroll pane's title comes from
		// T.__ rather than from the field initializer.
		border6 = new TitledBorder(T.__("Quick shot images"));
		border7 = new TitledBorder(BorderFactory.createEmptyBorder(),"Images");
		titledBorder2 = new TitledBorder("Quick Shot View");
		flowLayout1.setVgap(10);
		this.setLayout(borderLayout1);
		thumbnailPanel.setLayout(flowLayout1);
		thumbnailPanel.setBorder(null);
		// Width is pinned to 140, while the preferred height starts at 10 and grows in
		// addThumbnail as labels are added.
		thumbnailPanel.setMaximumSize(new Dimension(140, 2147483647));
		thumbnailPanel.setMinimumSize(new Dimension(140, 10));
		thumbnailPanel.setPreferredSize(new Dimension(140, 10));
		// The 100-pixel thumbnails fit inside the 140-pixel column, so only vertical scrolling is
		// needed.
		jScrollPane1.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		jScrollPane1.setBorder(border6);
		jButton1.setAlignmentY(0.0F);
		jButton1.setActionCommand("Save as");
		jButton1.setMargin(new Insets(2, 1, 2, 1));
		jButton1.setText("Save As");
		jButton2.setMargin(new Insets(2, 1, 2, 1));
		jButton2.setText("Clear");
		jButton3.setActionCommand("Save Selected");
		jButton3.setMargin(new Insets(2, 1, 2, 1));
		jButton3.setText("Delete");
		jPanel1.setBorder(border6);
		jPanel1.add(jButton1);
		jPanel1.add(jButton3);
		jPanel1.add(jButton2);
		
		jScrollPane1.getViewport().add(thumbnailPanel);
		this.add(jScrollPane1, BorderLayout.CENTER);
	}
	/**
	 * Creates a timestamped "QuickShot-" subdirectory in the given directory
	 * and uses it for saving images.
	 **/
	public void setDirectory(File dir){
	    String dr = "QuickShot-";
	    dr += getSystemDateTime();
            // The directory name is QuickShot- followed by getSystemDateTime(). mkdir creates only
            // the last level, its result is ignored, and saveDirectory is set either way.
            saveDirectory = new File(dir.getPath()+File.separator+dr );
            saveDirectory.mkdir();
	}
	/**
	 * Saves the image as a numbered PNG file and adds its thumbnail to the panel.
	 * @param img
	 * @return the written file, or null if writing failed
	 */
	public File addImage(BufferedImage img){
		File file,finalFilename = null;
		// count++ yields the current number and then advances it: the first call writes 1.png and
		// the next 2.png. The number is used up even when the write fails.
		String filename = ""+(count++)+".png";
		if(saveDirectory!=null){
		  file = new File(saveDirectory.getPath()+File.separator+filename);
  	    }
		else
		  file = new File(filename);
		
		try {
			// The file returned by writeimage, not file, is the one loaded and returned, while the
			// thumbnail label shows the plain numbered name.
			finalFilename = ComponentWriter.writeimage(img,file);
		} catch (IOException ex) {
			ex.printStackTrace();
			
			// On a write failure, no thumbnail is added.
			return null;
		}
		addThumbnail(loadImage(finalFilename), filename);
		return finalFilename;
	}
	/**
	 * Loads the image scaled to a width of 100, keeping the aspect ratio.
	 **/
	public ImageIcon loadImage(File f) {
		ImageIcon tmpIcon = new ImageIcon(f.getPath());
 		// A height of -1 scales the height in proportion to the width, so a 1024x768 capture
 		// yields a 100x75 icon.
 		return new ImageIcon( tmpIcon.getImage().getScaledInstance( 100, -1, Image.SCALE_SMOOTH ) );
	}
	
	public void addThumbnail(ImageIcon thumbnail, String title) {
		JLabel label = new JLabel(title, thumbnail, JLabel.HORIZONTAL);
		label.setToolTipText("Double click to open "+title);
		label.setVerticalTextPosition(SwingConstants.BOTTOM);
		label.setHorizontalTextPosition(SwingConstants.CENTER);

		thumbnailPanel.add(label);

		// The preferred height grows by the label's height plus the vertical gap, so the scroll
		// extent tracks the column. Starting at 10 with vgap 10, a 95-pixel label raises it to
		// 115.
		int h = thumbnailPanel.getPreferredSize().height + (flowLayout1.getVgap() + (int)label.getPreferredSize().getHeight());
		thumbnailPanel.setPreferredSize(new Dimension(140,h ));
		thumbnailPanel.validate();
		jScrollPane1.validate();
		// Once the column is taller than this panel, the view is moved toward y = h, the bottom,
		// so the newest thumbnail comes into view.
		if(h>this.getSize().getHeight()){
			jScrollPane1.getViewport().setViewPosition(new Point(1, h));
		}	

		// The panel itself listens to every label, and only double-clicks act.
		label.addMouseListener(this);
	}

	
	
	/**
	 * The remaining MouseListener callbacks are required by the interface and do nothing.
	 */
	public void mouseEntered(MouseEvent e) {

	}

	public void mouseExited(MouseEvent e) {
	}

	public void mousePressed(MouseEvent e) {
	}

	public void mouseReleased(MouseEvent e) {
	}

	public void mouseClicked(MouseEvent e) {
		if (e.getClickCount() == 2) {
			
			JLabel label = (JLabel) e.getSource();
			// The label text is the numbered file name. With a null saveDirectory, File(null,
			// name) falls back to a path relative to the working directory.
			String imageFile = new File(saveDirectory, label.getText()).getPath();
			ImageViewerFrame frame = new ImageViewerFrame();
			frame.setTitle(imageFile);
			frame.openImage(imageFile);
			frame.pack();
			frame.setVisible(true);
		}
	}
	
	/**
	* This method returns the current date and time in
	* "yyMMdd-HHmmss.S" format (milliseconds not zero-padded)
	* @return 
	*/
	public static String getSystemDateTime(){
		GregorianCalendar cd1 = new GregorianCalendar();
		String dateTime = "";
		int s_yy=cd1.get(Calendar.YEAR);
		dateTime+=(""+s_yy).substring(2,4);
		// Calendar months are zero-based, hence the +1: March is 2 and becomes "03".
		int s_mon=cd1.get(Calendar.MONTH)+1;
		if(s_mon<10)dateTime+="0";
		dateTime+=s_mon;
		int s_dd=cd1.get(Calendar.DAY_OF_MONTH);
		if(s_dd<10)dateTime+="0";
		dateTime+=(s_dd+"-");
		int s_hh=cd1.get(Calendar.HOUR_OF_DAY);
		if(s_hh<10)dateTime+="0";
		dateTime+=(s_hh+"");
		int s_min=cd1.get(Calendar.MINUTE);
		if(s_min<10)dateTime+="0";
		dateTime+=(s_min+"");
		int s_ss=cd1.get(Calendar.SECOND);
		if(s_ss<10)dateTime+="0";
		dateTime+=(s_ss+"");
		int mili = cd1.get(Calendar.MILLISECOND);
		// Milliseconds have no padding, so 7 ms gives ".7" and 70 ms gives ".70", and names within
		// one second do not sort by time.
		dateTime+="."+mili;
		return dateTime;
	}
	
}
