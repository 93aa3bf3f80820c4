/*
 * Decodes RFB rectangles in a 16-bit 5-6-5 pixel format straight into the int array behind an RGB
 * BufferedImage. setRenderSize must run before any draw call, since it creates the image, its
 * Graphics and the pixels array. Raw pixels go through the 65536-entry table to 0xRRGGBB. Hextile
 * fills tiles with the image's Graphics and reports its bytes to the input counter. The Tight,
 * CopyRect and LRLE methods throw an IOException, and the two Tight cache methods do nothing.
 */
package nn.pp.rc;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.awt.image.MemoryImageSource;
import java.io.IOException;

/**
 * The true colour renderer: 16 bits per pixel (red 5, green 6, blue 5 bits), decoding Raw,
 * RawVSC and Hextile rectangles into the screen image.
 */
public class TrueColorRFBRenderer extends RFBRenderer {

	/** 16-bit pixel to 0xRRGGBB */
	private int[] lut = new int[65536];
	private int[] pixels;
	private byte[] rawbuf;
	private boolean interpol = false;

	public TrueColorRFBRenderer(Component comp) {
		super(comp);
		for (int p = 0; p < 65536; p++) {
			int r = (p >> 11) & 0x1F;
			int g = (p >> 5) & 0x3F;
			int b = p & 0x1F;
			// Widens each channel to 8 bits by repeating its top bits in the low ones, so full
			// scale becomes 255: red 31 gives 248 | 7 = 255, green 63 gives 252 | 3 = 255.
			lut[p] = ((r << 3 | r >> 2) << 16) | ((g << 2 | g >> 4) << 8) | (b << 3 | b >> 2);
		}
	}

	void sendPixelMsg() throws IOException {
		// The maxima 31, 63, 31 at shifts 11, 5, 0 match the layout the lut decodes.
		rfb.writeSetPixelFormat(16, 16, false, true, 31, 63, 31, 11, 5, 0);
	}

	void sendUpdateMsg() throws IOException {
		rfb.writeFullFramebufferUpdateRequest();
	}

	public void setRenderSize(Dimension d) {
		super.setRenderSize(d);
		if (gvimg != null)
			gvimg.dispose();
		BufferedImage img = new BufferedImage(d.width, d.height, BufferedImage.TYPE_INT_RGB);
		// The raster's own int array, so writes to pixels change the image directly; the
		// MemoryImageSource below is built on the same array.
		pixels = ((DataBufferInt) img.getRaster().getDataBuffer()).getData();
		vimg = img;
		gvimg = img.getGraphics();
		jimgsrc = new MemoryImageSource(d.width, d.height, pixels, 0, d.width);
	}

	public void paint(Graphics g, boolean force, Dimension size) {
		if (vimg == null)
			return;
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

	public void dispose() {
		if (gvimg != null)
			gvimg.dispose();
		if (vimg != null)
			vimg.flush();
	}

	private int pixel(int b0, int b1, boolean bigEndian) {
		// The byte order picks which wire byte is the high one: bytes 0x12 and 0x34 give index
		// 0x1234 big-endian and 0x3412 otherwise.
		return lut[bigEndian ? (b0 << 8 | b1) : (b1 << 8 | b0)];
	}

	private byte[] readPixels(int n) throws IOException {
		// The buffer only grows and is reused across rectangles, so bytes past n hold old data.
		if (rawbuf == null || rawbuf.length < n)
			rawbuf = new byte[n];
		rfb.is_rect.readFully(rawbuf, 0, n);
		return rawbuf;
	}

	/** Copies w x h pixels, given row by row, to (x, y); what lies outside the image is dropped. */
	private void putPixels(byte[] src, int x, int y, int w, int h, boolean bigEndian) {
		int width = mysize.width;
		int height = mysize.height;
		int s = 0;
		for (int j = 0; j < h; j++) {
			int row = y + j;
			for (int i = 0; i < w; i++, s += 2) {
				int col = x + i;
				// Clips only at the right and bottom edges; a negative x or y is not checked.
				if (row < height && col < width)
					pixels[row * width + col] = pixel(src[s] & 0xFF, src[s + 1] & 0xFF, bigEndian);
			}
		}
	}

	void drawRawRect(int x, int y, int w, int h, boolean bigEndian) throws IOException {
		byte[] src = readPixels(w * h * 2);
		putPixels(src, x, y, w, h, bigEndian);
	}

	/** Raw, or (flag bit 0) the pixels in 16x16 tiles, tile by tile. */
	void drawRawVSCRect(int x, int y, int w, int h, boolean bigEndian) throws IOException {
		int flags = rfb.is_rect.readByte();
		if ((flags & 1) == 0) {
			drawRawRect(x, y, w, h, bigEndian);
			return;
		}
		byte[] src = readPixels(w * h * 2);
		// Tiles of 16x16 pixels (256 each) follow each other left to right, in bands of 16*w
		// pixels, and each tile is stored row by row. With w=32, pixel (i=17, j=3) sits at 0 + 256
		// + 48 + 1 = 305, so at byte 610.
		byte[] rows = new byte[w * h * 2];
		for (int j = 0; j < h; j++)
			for (int i = 0; i < w; i++) {
				int s = ((j / 16) * 16 * w + (i / 16) * 256 + (j % 16) * 16 + (i % 16)) * 2;
				int d = (j * w + i) * 2;
				rows[d] = src[s];
				rows[d + 1] = src[s + 1];
			}
		putPixels(rows, x, y, w, h, bigEndian);
	}

	private int readPixel(boolean bigEndian) throws IOException {
		int b0 = readBufferedByte(rfb.is_rect);
		int b1 = readBufferedByte(rfb.is_rect);
		return pixel(b0, b1, bigEndian);
	}

	void drawHextileRect(int x, int y, int w, int h, boolean bigEndian) throws IOException {
		// bg and fg carry over from tile to tile, so a tile that omits a colour reuses the last
		// one sent.
		int bg = 0, fg = 0;
		// Counts the bytes read through the buffered reader (each pixel adds 2) for
		// increaseCounters at the end.
		int counter = 0;
		for (int ty = y; ty < y + h; ty += 16) {
			int th = Math.min(16, y + h - ty);
			for (int tx = x; tx < x + w; tx += 16) {
				int tw = Math.min(16, x + w - tx);

				int subencoding = readBufferedByte(rfb.is_rect);
				counter++;

				if ((subencoding & RFBproto.HextileRaw) != 0) {
					// Buffered reading is finished before drawRawRect reads the tile straight from
					// is_rect with readFully.
					finishBufferedReading(rfb.is_rect);
					drawRawRect(tx, ty, tw, th, bigEndian);
					continue;
				}
				if ((subencoding & RFBproto.HextileBackgroundSpecified) != 0) {
					bg = readPixel(bigEndian);
					counter += 2;
				}
				// Every non-raw tile is first painted with the background, whether or not a new
				// one was sent.
				gvimg.setColor(new Color(bg));
				gvimg.fillRect(tx, ty, tw, th);

				if ((subencoding & RFBproto.HextileForegroundSpecified) != 0) {
					fg = readPixel(bigEndian);
					counter += 2;
				}
				if ((subencoding & RFBproto.HextileAnySubrects) == 0)
					continue;

				int subrects = readBufferedByte(rfb.is_rect);
				counter++;
				boolean coloured = (subencoding & RFBproto.HextileSubrectsColoured) != 0;
				if (!coloured)
					gvimg.setColor(new Color(fg));
				for (int j = 0; j < subrects; j++) {
					if (coloured) {
						gvimg.setColor(new Color(readPixel(bigEndian)));
						counter += 2;
					}
					int xy = readBufferedByte(rfb.is_rect);
					int wh = readBufferedByte(rfb.is_rect);
					counter += 2;
					// Each subrect packs x and y into one byte and width-1 and height-1 into
					// another: xy 0x23 and wh 0x41 fill a 5x2 rectangle at (tx+2, ty+3).
					gvimg.fillRect(tx + (xy >> 4), ty + (xy & 0xF), (wh >> 4) + 1, (wh & 0xF) + 1);
				}
			}
		}
		// Done once after all tiles, so bytes still buffered from the last tile are settled before
		// the count is added.
		finishBufferedReading(rfb.is_rect);
		rfb.min.increaseCounters(counter);
	}

	void drawTightRect(int x, int y, int w, int h) throws IOException {
		throw new IOException(T.__("True color tight encoding not implemented"));
	}

	void drawTightCachedRect(int x, int y, int w, int h) throws IOException {
		throw new IOException(T.__("True color tight encoding not implemented"));
	}

	void drawCopyRect(int srcX, int srcY, int x, int y, int w, int h) throws IOException {
		throw new IOException(T.__("True color CopyRect encoding not implemented"));
	}

	void drawLRLERect(long encoding, int x, int y, int w, int h) throws IOException {
		throw new IOException(T.__("True color LRLE encoding not implemented"));
	}

	void setNewTightCacheSize() {
	}

	void enableTightCache(boolean enable) {
	}
}
