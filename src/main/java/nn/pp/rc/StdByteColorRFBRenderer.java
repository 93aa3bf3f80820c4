/*
 * Keeps the decoded screen in an RGB image sized to the device's screen and paints it through the
 * inherited paintContent. setInterpol chooses between nearest-neighbour and bilinear scaling.
 * Update requests always ask for the full framebuffer.
 */
package nn.pp.rc;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;

/**
 * The 8-bit colour renderer: ByteColorRFBRenderer's decoding into a screen image that is
 * painted on the canvas.
 */
public class StdByteColorRFBRenderer extends ByteColorRFBRenderer {

	private boolean interpol = false;

	public StdByteColorRFBRenderer(Component comp) {
		super(comp);
	}

	public void setRenderSize(Dimension d) {
		super.setRenderSize(d);
		// The old image's Graphics is disposed and a new, blank image replaces it. No pixels carry
		// over.
		if (gvimg != null)
			gvimg.dispose();
		vimg = new BufferedImage(d.width, d.height, BufferedImage.TYPE_INT_RGB);
		gvimg = vimg.getGraphics();
	}

	public void sendUpdateMsg() throws IOException {
		rfb.writeFullFramebufferUpdateRequest();
	}

	public void paint(Graphics g, boolean force, Dimension size) {
		// Nothing is drawn until setRenderSize has created the image.
		if (vimg == null)
			return;
		// The scaling hint is only set on a Graphics2D.
		if (g instanceof Graphics2D)
			((Graphics2D) g).setRenderingHint(RenderingHints.KEY_INTERPOLATION,
				interpol ? RenderingHints.VALUE_INTERPOLATION_BILINEAR
					: RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
		paintContent(g, force, size);
	}

	public void repaint() {
		comp.repaint();
	}

	public void setInterpol(boolean enableBilinear) {
		interpol = enableBilinear;
	}
}
