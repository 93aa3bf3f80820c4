package nn.pp.rc;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.image.BufferedImage;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JFileChooser;

/**
 * The save dialog's accessory: a small picture of the screen that is about to be saved.
 */
public class FilePreviewer extends JComponent
{
	private static final int PREVIEW_W = 160;
	private static final int PREVIEW_H = 120;
	private BufferedImage image = null;

	public FilePreviewer()
	{
		// The 10 pixels are the margin paintComponent keeps around the picture.
		setPreferredSize(new Dimension(PREVIEW_W + 10, PREVIEW_H + 10));
		setBorder(BorderFactory.createEtchedBorder());
	}

	/** Shows image in the given chooser's preview */
	public void init(JFileChooser chooser, BufferedImage image)
	{
		this.image = image;
		repaint();
	}

	protected void paintComponent(Graphics g)
	{
		int w = getWidth();
		int h = getHeight();
		g.setColor(getBackground() != null ? getBackground() : Color.lightGray);
		g.fillRect(0, 0, w, h);
		if (image == null)
			return;
		// fit the picture into the component, keeping its proportions
		double s = Math.min((double) (w - 10) / image.getWidth(),
			(double) (h - 10) / image.getHeight());
		// With a 170 x 130 component and a 1024 x 768 image, s is 0.15625, giving 160 x 120 drawn
		// at 5,5. Smaller images are enlarged.
		int iw = (int) (image.getWidth() * s);
		int ih = (int) (image.getHeight() * s);
		g.drawImage(image, (w - iw) / 2, (h - ih) / 2, iw, ih, null);
	}
}
