/*
 * Renders AWT components or the RCCanvasPanel display into TYPE_INT_RGB images and writes them as
 * PNG or JPEG files; it also has hex helpers for inspecting pixels. Each capture creates an image
 * the size of the source, paints into its Graphics2D and disposes it. write captures and saves in
 * one call, while writeimage saves an image captured earlier. Both writers take the format from
 * getSuffix and fall back to png by appending ".png" when the suffix is missing or not jpg/png.
 */
package nn.pp.rc;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JToolBar;

public class ComponentWriter{

	/**
	 * Sized from mysize rather than the component bounds, and filled through rdr.paint with false
	 * as the second argument instead of the component's own paint.
	 */
	public static BufferedImage captureScreenByRCCanvasPanel(RCCanvasPanel console) {
		int w = console.mysize.width;
		int h = console.mysize.height;
		
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		console.rdr.paint(g,false,console.mysize);
		g.dispose();
		
		return image;
	}
	
	/**
	 * Prints the first 200 pixels of column 200, one per line; the image must be at least 201 wide
	 * and 200 tall.
	 */
	public static void testRead(BufferedImage image) {
		System.out.println("testRead");
		for(int i=0; i<200;i++) {
			int color = image.getRGB(200,i);
			byte[] argb = new byte[4];
			intTo4Bytes(argb,0,color);
			System.out.println(bytesToHex(argb)+",");
		}
	}
	
	/**
	 * Little-endian: the lowest byte goes first, so ARGB 0xFF102030 becomes 30 20 10 FF, that is
	 * blue, green, red, alpha. Needs four slots from offset.
	 */
	public static void intTo4Bytes(byte[] bytedest, int offset, int intsrc) {
		bytedest[offset + 0] = (byte) intsrc;
        bytedest[offset + 1] = (byte) (intsrc >> 8);
        bytedest[offset + 2] = (byte) (intsrc >> 16);
        bytedest[offset + 3] = (byte) (intsrc >> 24);
	}
	
	public final static char[] hex = "0123456789ABCDEF".toCharArray();
	/**
	 * Each byte becomes two upper-case hex digits and a space, giving 3*length chars with a
	 * trailing space. Masking before the shift keeps negative bytes in range: -1 gives "FF ".
	 */
	public static String bytesToHex(byte[] b) {
		char[] ret = new char[b.length*3];
		int j=0;
		for(int i =0; i<b.length;i++) {
			ret[j++] =hex[(b[i]&0xF0)>>4];
			ret[j++] =hex[b[i]&0x0F];
			ret[j++] =' ';
		}
		
		return new String(ret);
	}
	
	/**
	 *
	 * Return an image of a component
	 * @param comp A component to render into an image.
	 *
	 */
	public static BufferedImage captureScreen(Component comp) {
		// A zero width or height makes the BufferedImage constructor throw, so the component must
		// already be laid out.
		int w = comp.getWidth();
		int h = comp.getHeight();

		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		comp.paint(g);
		g.dispose();
		
		return image;
	}
	
	/**
	 * Write an image to a file.
	 * A missing or unsupported suffix makes it a png file.
	 * @param image An image to write.
	 * @param file The target file.
	 * @throws IOException If no writer is available.
	 */
	public static File writeimage(BufferedImage image, File file) throws IOException {
		String ext = null;
		
	    try {
	      ext = getSuffix(file);
	    } catch ( IOException ex ) {
	      ext = "png"; 
	      file = new File(file.getAbsolutePath() + "." + ext);
	    }

	    // Example: "shot" gains ".png", "shot.bmp" becomes "shot.bmp.png", and "shot.JPG" keeps
	    // its name.
	    if (!(ext.equalsIgnoreCase("jpg") || ext.equalsIgnoreCase("png"))) {
	      ext = "png"; 
	      file = new File(file.getAbsolutePath() + "." + ext);
	    }

	    // ImageIO.write returns false when no writer matches the format, and that becomes an
	    // IOException; the returned File may differ from the argument.
	    if ( !ImageIO.write(image,ext,file) ) 
	      throw new IOException("No writer for " + file);
		
		return file;
	}
	
	  /**
	   * Write a component to a file.
	   * A missing or unsupported suffix makes it a png file.
	   */
	  public static File write(Component comp, File file) throws IOException {
	    // Same flow as captureScreen followed by writeimage, written out inline.
	    int w = comp.getWidth();
	    int h = comp.getHeight();
	    String ext = null;

	    BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
	    Graphics2D g = image.createGraphics();
	    comp.paint(g);
	    g.dispose();

	    try {
	      ext = getSuffix(file);
	    } catch ( IOException ex ) {
	      ext = "png"; 
	      file = new File(file.getAbsolutePath() + "." + ext);
	    }

	    if (!(ext.equalsIgnoreCase("jpg") || ext.equalsIgnoreCase("png"))) {
	      ext = "png"; 
	      file = new File(file.getAbsolutePath() + "." + ext);
	    }

	    if ( !ImageIO.write(image,ext,file) ) 
	      throw new IOException("No writer for " + file);
		
	    return file;
	  }

	  public static String getSuffix(File file) throws IOException {
	    String filename = file.getName();
	    // Only the last dot in the name part counts, so dots in directory names are ignored and
	    // "a.tar.gz" gives "gz".
	    int dot = filename.lastIndexOf('.');
	    if ( dot == -1 ) throw new IOException("No suffix in file " + file);
	    return filename.substring(1 + dot);
	  }

	  /**
	   * Loads a fixed text file into a text area and shows it in a frame whose write button saves
	   * the area to test.png in the working directory; a missing input file makes main throw.
	   */
	  public static void main(String[] args) throws IOException {
	    final JTextArea comp = new JTextArea();
	    FileReader in = new FileReader(new File("c:\\COMMAND.TXT"));
	    comp.read(	in, null);
	    in.close();
	    JToolBar tb = new JToolBar();
	    JButton write = new JButton("write");
	    write.addActionListener(new ActionListener() {
	      public void actionPerformed(ActionEvent e) {
	        try { ComponentWriter.write( comp, new File("test.png") ); }  
	        catch( IOException exc ) { exc.printStackTrace(); }
	      }
	    });
	    tb.add( write );
	    JFrame f = new JFrame("ComponentWriter");
	    f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
	    Container cp = f.getContentPane();
	    cp.add( new JScrollPane(comp) );
	    cp.add( tb, BorderLayout.NORTH );
	    f.setSize(400,300);
	    f.setLocationRelativeTo(null);
	    f.setVisible(true);
	  }

}
