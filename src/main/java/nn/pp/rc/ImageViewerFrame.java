package nn.pp.rc;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JScrollPane;

/**
 * A window showing one saved image (a quick shot) at its own size, scrolled when larger than
 * the screen.
 */
public class ImageViewerFrame extends JFrame
{
	private JLabel picture = new JLabel();
	private JScrollPane scroller = new JScrollPane(picture);

	public ImageViewerFrame()
	{
		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		getContentPane().add(scroller);
	}

	/** Loads the image file into the window */
	public void openImage(String filename)
	{
		BufferedImage img = null;
		try {
			img = ImageIO.read(new File(filename));
		} catch (IOException e) {
			img = null;
		}
		// ImageIO.read returns null when no reader knows the format.
		if (img == null) {
			picture.setIcon(null);
			picture.setText("Cannot read " + filename);
			return;
		}
		picture.setText(null);
		picture.setIcon(new ImageIcon(img));
		Dimension sd = Toolkit.getDefaultToolkit().getScreenSize();
		// The window stays at least 40 pixels narrower and 80 shorter than the screen, and scrolls
		// beyond that. A 2000 x 1500 image on a 1920 x 1080 screen gives 1880 x 1000.
		Dimension d = new Dimension(Math.min(img.getWidth() + 4, sd.width - 40),
			Math.min(img.getHeight() + 4, sd.height - 80));
		scroller.setPreferredSize(d);
	}
}
