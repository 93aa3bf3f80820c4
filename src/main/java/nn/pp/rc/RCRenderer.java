package nn.pp.rc;

import java.awt.Dimension;
import java.awt.Graphics;

/**
 * What the console canvas asks of the renderer that holds the device's screen image.
 */
public interface RCRenderer {
	/**
	 * Paints the screen image into g, drawn at size (the canvas's scaled size) when force is set,
	 * else at the image's own size.
	 */
	public void paint(Graphics g, boolean force, Dimension size);

	/** Sets the size of the device's screen image (the canvas's unscaled size). */
	public void setRenderSize(Dimension d);

	/** Allows or denies smoothing when the image is drawn scaled. */
	public void setInterpol(boolean enableBilinear);
}
