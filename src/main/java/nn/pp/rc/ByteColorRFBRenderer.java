/*
 * Decodes RFB framebuffer updates sent in an 8-bit pixel format (3 bits red, 3 green, 2 blue) and
 * draws them into the off-screen image behind gvimg. Raw, VSC and Tight pixel data is read from
 * rfb.is_rect, expanded through lookup tables into the int array timgmemi, published with
 * timgsrc.newPixels and drawn clipped to the changed rectangle. Hextile fills go straight through
 * Graphics, and raw hextile tiles use a separate 16x16 image. Tight data may be zlib-compressed
 * over four persistent Inflater streams and may pass through a per-tile cache. setRenderSize must
 * run before any draw method, because it allocates timgmemi, timgtempb and the inflaters.
 */
package nn.pp.rc;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.DirectColorModel;
import java.awt.image.ImageObserver;
import java.awt.image.MemoryImageSource;
import java.io.IOException;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

public abstract class ByteColorRFBRenderer extends RFBRenderer implements ImageObserver {

	/**
	 * Index is the received pixel byte; colors feeds Graphics fills and intcolors feeds the int
	 * pixel arrays.
	 */
	private Color colors[];
	private int intcolors[];
	/**
	 * Image over timgmemi; each decoder writes ARGB pixels into timgmemi, then publishes and draws
	 * the changed region through it.
	 */
	Image timg;
	MemoryImageSource timgsrc;
	int timgmemi[];
	/**
	 * timgtempb holds packed or inflated Tight pixel bytes (65536 bytes, allocated on first
	 * resize); timgtempbcache is where the mixed cache mode reassembles a rectangle.
	 */
	byte timgtempb[], timgtempbcache[];
	/**
	 * Tight lookup tables that map a packed 1-, 2-, 4- or 8-bit index to an ARGB value.
	 */
	private int tightLUT1BitFullColorBlackWhite[];
	private int tightLUT2BitFullColorGrayscale[];
	private int tightLUT4BitFullColorGrayscale[];
	private int tightLUT4BitFullColor16Colors[];
	private int tightLUT8BitFullColor256Colors[];

	/**
	 * Hextile tile size; simg and its buffers hold one raw hextile tile of at most 16x16 pixels.
	 */
	final static int sh = 16, sw = 16;
	private Image simg;
	private MemoryImageSource simgsrc;
	private int[] simgmem;
	private byte[] simgmemb;

	/**
	 * Grow-only scratch buffers: rimgmemb holds row-ordered pixel bytes, rimgtempb holds
	 * tile-ordered VSC input.
	 */
	private byte[] rimgmemb;
	private byte[] rimgtempb;
	final static int tightZlibBufferSize = 512;
	/**
	 * Four zlib streams indexed by Tight stream id; each keeps its dictionary across rectangles
	 * until the server's flush bits reset it.
	 */
	Inflater tightInflaters[];

	public ByteColorRFBRenderer(Component comp) {
		super(comp);

		timg = null;
		timgmemi = null;
		timgtempb = null;
		timgtempbcache = null;

		// Red is in bits 0-2, green in bits 3-5 and blue in bits 6-7, so byte 0x07 gives full red
		// and 0xFF gives white.
		DirectColorModel cm = new DirectColorModel(8, 7, (7 << 3), (3 << 6));

		colors = new Color[256];
		intcolors = new int[256];
		for (int i = 0; i < 256; i++) {
			int c = cm.getRGB(i);
			colors[i] = new Color(c);
			intcolors[i] = c;
		}

		simgmem = new int[sw * sh];
		simgmemb = new byte[sw * sh];
		simgsrc = new MemoryImageSource(sw, sh, simgmem, 0, sw);
		// Animated with partial updates, so newPixels(x, y, w, h) pushes only the changed region
		// to simg.
		simgsrc.setAnimated(true);
		simgsrc.setFullBufferUpdates(false);
		simg = comp.createImage(simgsrc);

		// Create the Tight LUTs
		initTightLUTXBitFullColor();

	}

	public void sendPixelMsg() throws IOException {
		// The maxima 7, 7, 3 and shifts 0, 3, 6 mirror the constructor's color model, so each
		// received byte indexes intcolors directly.
		rfb.writeSetPixelFormat(8, 8, false, true, 7, 7, 3, 0, 3, 6);
	}

	public abstract void setInterpol(boolean interpol);

	public abstract void paint(Graphics g, boolean force, Dimension size);

	public abstract void repaint();

	public void setRenderSize(Dimension d) {
		super.setRenderSize(d);
		// mysize must be assigned before createTImg, which sizes the MemoryImageSource from it.
		mysize = d;
		createTImg(d);
	}

	public abstract void sendUpdateMsg() throws IOException;

	/**
	 * Grows only, never shrinks, and keeps no old contents, since callers always refill the buffer
	 * before use.
	 */
	void checkRawBufSize(int newSize) {
		if ((rimgmemb == null) || (rimgmemb.length < newSize)) {
			rimgmemb = new byte[newSize];
		}
	}

	void checkRawTmpBufSize(int newSize) {
		if ((rimgtempb == null) || (rimgtempb.length < newSize)) {
			rimgtempb = new byte[newSize];
		}
	}

	public final void drawRawRect(int x, int y, int w, int h,
			boolean bigEndian) throws IOException {

		// Validated against mysize.width, the stride that colorDecode uses below.
		checkRectBounds(x, y, w, h, mysize.width);
		int c = w * h;
		checkRawBufSize(c);
		rfb.is_rect.readFully(rimgmemb, 0, c);

		// One byte per pixel is expanded into timgmemi at the pixel offset, e.g. x=10, y=2 on an
		// 800-wide image starts at 1610.
		colorDecode(timgmemi, rimgmemb, y * mysize.width + x, w, h, mysize.width);

		timgsrc.newPixels(x, y, w, h);
		gvimg.setClip(x, y, w, h);
		gvimg.drawImage(timg, 0, 0, null);
		// Restores the full-image clip so later fills and copies are not limited to this
		// rectangle.
		gvimg.setClip(0, 0, mysize.width, mysize.height);
	}

	/**
	 * Rejects negative values and any rectangle whose last pixel lies past timgmemi; the long
	 * casts keep large products such as 70000*70000 from wrapping to a small int.
	 */
	private void checkRectBounds(int x, int y, int w, int h, int scanline)
			throws IOException {
		if (x < 0 || y < 0 || w < 0 || h < 0
				|| (long) w * h > timgmemi.length
				|| (h > 0 && ((long) y + h - 1) * scanline + x + w > timgmemi.length)) {
			throw new IOException(T.__("Incorrect rectangle:") + " " + x + "," + y + " " + w + "x" + h);
		}
	}

	public final void drawRawVSCRect(int x, int y, int w, int h,
			boolean bigEndian) throws IOException {

		int TILE_WIDTH = 16;
		int TILE_HEIGHT = 16;
		int i, j;

		// Bit 0 of the flag byte chooses the layout: clear means plain row-ordered raw data, set
		// means tile-ordered data.
		int flags = rfb.is_rect.readByte();

		if ((flags & 1) == 0) {
			drawRawRect(x, y, w, h, bigEndian);
			return;
		}

		int c = w * h;
		checkRawTmpBufSize(c);
		rfb.is_rect.readFully(rimgtempb, 0, c);

		// bandWidth keeps the transmitted width as the source stride, while w and h are clipped to
		// the visible area.
		int bandWidth = w;
		w = Math.min(w, (mysize.width - x )); 
		h = Math.min(h, (mysize.height - y)); 
		c = w * h;
		checkRawBufSize(c);
		
		// Reorder the tile-ordered pixel data into row order.
		int indexsrc = 0;
		int indexdst = 0;
		int rows = 0;
		int indexsrcstart = 0;
		int lines = 0;
		// Source data is 16x16 tiles of 256 row-ordered bytes, laid left to right within 16-row
		// bands; after 16 columns the reader skips the other 15 rows of the tile to reach the same
		// row of the next tile. With bandWidth 32, output row 0 reads 0..15 then 256..271, row 1
		// starts at 16, and the second band starts at 16*32 = 512.
		for (j = 0; j < h; ++j) {
			int cols = 0;
			for (i = 0; i < w; ++i) {
				rimgmemb[indexdst++] = rimgtempb[indexsrc++];
				if (++cols == TILE_WIDTH) {
					indexsrc += (TILE_HEIGHT - 1) * TILE_WIDTH;
					cols = 0;
				}
			}
			lines++;
			indexsrc = indexsrcstart + lines * TILE_WIDTH;
			if (lines == TILE_HEIGHT) {
				rows++;
				indexsrcstart = rows * TILE_HEIGHT * bandWidth;
				indexsrc = indexsrcstart;
				lines = 0;
			}
		}
		colorDecode(timgmemi, rimgmemb, y * mysize.width + x, w, h, mysize.width);

		timgsrc.newPixels(x, y, w, h);
		gvimg.setClip(x, y, w, h);
		gvimg.drawImage(timg, 0, 0, null);
		gvimg.setClip(0, 0, mysize.width, mysize.height);

	}

	/**
	 * Called only for tiles of at most 16x16 pixels, since simgmemb holds 256 bytes;
	 * finishBufferedReading runs before the direct readFully because drawHextileRect reads the
	 * same stream with readBufferedByte.
	 */
	public final void drawHextileRawRect(int x, int y, int w, int h,
			boolean bigEndian) throws IOException {
		int c = w * h;
		finishBufferedReading(rfb.is_rect);
		rfb.is_rect.readFully(simgmemb, 0, c);
		colorDecode(simgmem, simgmemb, 0, w, h, sw);
		simgsrc.newPixels(0, 0, w, h);
		// A partial edge tile copies only its w*h corner of simg; a full tile is drawn whole.
		if ((h < sh) || (w < sw)) {
			gvimg.setClip(x, y, w, h);
			gvimg.drawImage(simg, x, y, x + w, y + h, 0, 0, w, h, null);
			gvimg.setClip(0, 0, mysize.width, mysize.height);
		} else {
			gvimg.drawImage(simg, x, y, null);
		}
	}

	public final void drawCopyRect(int srcX, int srcY, int x, int y, int w,
			int h) throws IOException {
		// copyArea takes an offset rather than a destination, hence x - srcX and y - srcY.
		gvimg.copyArea(srcX, srcY, w, h, x - srcX, y - srcY);
	}

	/**
	 * Walks the rectangle in 16x16 tiles, row by row and left to right; edge tiles shrink, so w=40
	 * gives widths 16, 16 and 8. bg and fg live outside the loops because a tile that omits them
	 * reuses the previous tile's values.
	 */
	public final void drawHextileRect(int x, int y, int w, int h,
			boolean bigEndian) throws IOException {
		final int tilesize = 16;

		int x2, y2, i, j;
		int tx, ty, tw, th;
		int bg = 0;
		int fg = 0;
		int subencoding;
		int subrects;
		int bx, by, bw, bh;
		int wh;

		// Counts bytes taken with readBufferedByte and hands the total to rfb.min.increaseCounters
		// after the last tile.
		int counter = 0;

		RFBproto rfb = this.rfb;
		Graphics gvimg = this.gvimg;

		for (ty = y; ty < y + h; ty += tilesize) {

			y2 = y + h - ty;
			if (y2 > tilesize)
				y2 = tilesize;

			for (tx = x; tx < x + w; tx += tilesize) {
				x2 = x + w - tx;
				if (x2 > tilesize)
					x2 = tilesize;
				tw = x2;
				th = y2;

				subencoding = readBufferedByte(rfb.is_rect);
				counter++;

				// Is it a raw-encoded sub-rectangle?
				if ((subencoding & RFBproto.HextileRaw) != 0) {
					drawHextileRawRect(tx, ty, tw, th, bigEndian);
					continue;
				}

				// Read and draw the background if specified.
				if ((subencoding & RFBproto.HextileBackgroundSpecified) != 0) {
					bg = readBufferedByte(rfb.is_rect);
					counter++;
				}
				// The tile is always filled, with the last background if this tile sends none.
				gvimg.setColor(colors[bg]);
				gvimg.fillRect(tx, ty, tw, th);

				// Read the foreground color if specified.
				if ((subencoding & RFBproto.HextileForegroundSpecified) != 0) {
					fg = readBufferedByte(rfb.is_rect);
					counter++;
				}

				// Done with this tile if there is no sub-rectangles.
				if ((subencoding & RFBproto.HextileAnySubrects) == 0)
					continue;

				subrects = readBufferedByte(rfb.is_rect);
				counter++;

				// Translating makes the subrectangle coordinates, which are tile-relative, land
				// inside the tile.
				gvimg.translate(tx, ty);

				if ((subencoding & RFBproto.HextileSubrectsColoured) != 0) {
					// Sub-rectangles are colored.
					for (j = 0; j < subrects; j++) {
						fg = readBufferedByte(rfb.is_rect);
						i = readBufferedByte(rfb.is_rect);
						wh = readBufferedByte(rfb.is_rect);

						// High nibble is x and low nibble is y; width and height are sent minus
						// one, so wh=0x3F gives a 4x16 subrectangle.
						bx = (i >> 4);
						by = (i & 0xf);
						bw = (wh >> 4) + 1;
						bh = (wh & 0xf) + 1;

						gvimg.setColor(colors[fg]);
						gvimg.fillRect(bx, by, bw, bh);
					}
					// Each coloured subrectangle took three bytes: colour, position and size.
					counter += subrects * 3;
				} else {
					// Sub-rectangles are not colored.
					gvimg.setColor(colors[fg]);
					for (j = 0; j < subrects; j++) {
						i = readBufferedByte(rfb.is_rect);
						wh = readBufferedByte(rfb.is_rect);

						bx = (i >> 4);
						by = (i & 0xf);
						bw = (wh >> 4) + 1;
						bh = (wh & 0xf) + 1;

						gvimg.fillRect(bx, by, bw, bh);
					}
					counter += subrects * 2;
				}

				// The translation is undone before the next tile, whose coordinates are absolute.
				gvimg.translate(-tx, -ty);
			}
		}
		
		finishBufferedReading(rfb.is_rect);

		rfb.min.increaseCounters(counter);
	}

	public final void drawTightRect(int x, int y, int w, int h)
			throws IOException {
		drawTightRect0(x, y, w, h, null, 0, 0, 0);
	}

	public final void drawTightCachedRect(int x, int y, int w, int h)
			throws IOException {
		// Tags give one byte per whole 16x16 tile of the rectangle; drawTightRect0 and
		// readCacheMetaRect use them.
		byte[] memcpy_tag;
		int mc_t_size;
		int comp_ctl = rfb.is_rect.read();
		
		// Bits 4-5 select the zlib stream; bits 6-7 stay in place as the cache tag (0, 4, 8 or
		// 12); the low nibble names the pixel format.
		int stream_id = (comp_ctl >> 4) & 0x03;
		int cache_tag = (comp_ctl >> 4) & 0x0C;
		comp_ctl &= 0x0F;

		int pix_red_fac, comp_ctl_on;
		// pix_red_fac is pixels per byte (8 for 1-bit, 1 for 8-bit), and comp_ctl_on is the
		// matching full-colour code for drawXBitFullColor. An unknown format returns after
		// consuming only the control byte.
		switch (comp_ctl) {
		case RFBproto.Tight1BitBlackWhite:
			pix_red_fac = 8;
			comp_ctl_on = RFBproto.Tight1BitFullColorBlackWhite;
			break;
		case RFBproto.Tight2BitGrayscale:
			pix_red_fac = 4;
			comp_ctl_on = RFBproto.Tight2BitFullColorGrayscale;
			break;
		case RFBproto.Tight4BitGrayscale:
			pix_red_fac = 2;
			comp_ctl_on = RFBproto.Tight4BitFullColorGrayscale;
			break;
		case RFBproto.Tight4Bit16Colors:
			pix_red_fac = 2;
			comp_ctl_on = RFBproto.Tight4BitFullColor16Colors;
			break;
		case RFBproto.Tight8Bit256Colors:
			pix_red_fac = 1;
			comp_ctl_on = 0;
			break;
		default:
			return;
		}

		checkRectBounds(x, y, w, h, rfb.framebufferWidth);

		int tile_dim = 16;

		int y_s, h_e;

		// y_s is the number of rows up to the first 16-row boundary and h_e is the offset of the
		// last one; with y=20 and h=50, y_s = 32-20 = 12 and h_e = 64-20 = 44.
		if ((y % tile_dim) != 0) {
			y_s = (((y / tile_dim) + 1) * tile_dim) - y;
		} else {
			y_s = 0;
		}

		if (((y + h) % tile_dim) != 0) {
			h_e = (((y + h) / tile_dim) * tile_dim) - y;
		} else {
			h_e = h;
		}

		// With w=64 and h_e=44 this gives 4*2 = 8 tag bytes.
		mc_t_size = (w / tile_dim) * (h_e / tile_dim);
		memcpy_tag = new byte[mc_t_size];

		// Fewer than 12 tag bytes arrive uncompressed; otherwise a compact length and a zlib block
		// follow on the chosen stream.
		if (mc_t_size < 12) {
			rfb.is_rect.readFully(memcpy_tag, 0, mc_t_size);
		} else {
			int zlibDataLen = rfb.readCompactLen();
			byte[] zlibData = new byte[zlibDataLen];
			rfb.is_rect.readFully(zlibData, 0, zlibDataLen);
			
			if (tightInflaters[stream_id] == null) {
				tightInflaters[stream_id] = new Inflater();
			}
			Inflater myInflater = tightInflaters[stream_id];
			myInflater.setInput(zlibData, 0, zlibDataLen);
			try {
				myInflater.inflate(memcpy_tag, 0, mc_t_size);
			} catch (DataFormatException dfe) {
				throw new IOException(dfe.toString());
			}
		}

		// With TightCacheAll no pixel data follows: every tile is restored from the cache into
		// timgtempb and then expanded. Any other tag means a normal Tight rectangle follows and is
		// merged with the cache as it decodes.
		if (cache_tag == RFBproto.TightCacheAll) {
			readCacheMetaRect(x, y, w, h, memcpy_tag, cache_tag, tile_dim,
					pix_red_fac);

			drawXBitFullColor(x, y, w, h, comp_ctl_on);
			timgsrc.newPixels(x, y, w, h);
			gvimg.setClip(x, y, w, h);
			gvimg.drawImage(timg, 0, 0, null);
			gvimg.setClip(0, 0, mysize.width, mysize.height);
		} else {
			drawTightRect0(x, y, w, h, memcpy_tag, cache_tag, tile_dim,
					pix_red_fac);
		}
	}

	public final void drawTightRect0(int x, int y, int w, int h,
			byte[] memcpy_tag, int cache_tag, int tile_dim, int pix_red_fac)
	throws IOException {
		
		int counter = 0;
		RFBproto rfb = this.rfb;
		// The low nibble holds one reset flag per zlib stream; after the four shifts comp_ctl
		// holds only the compression type.
		int comp_ctl = rfb.is_rect.read();
		counter++;

		// Flush zlib streams if we are told by the server to do so.
		for (int stream_id = 0; stream_id < 4; stream_id++) {
			if ((comp_ctl & 1) != 0 && tightInflaters[stream_id] != null) {
				// Dropping the inflater makes the next use of that stream start a fresh Inflater
				// with an empty dictionary.
				tightInflaters[stream_id] = null;
			}
			comp_ctl >>= 1;
		}

		if (comp_ctl > 15) {
			throw new IOException(T.__("Incorrect tight subencoding:") + " " + comp_ctl);
		}

		// Check for solid-color rectangle.
		if (comp_ctl == RFBproto.TightFill) {
			// A solid fill carries a single palette byte and is drawn straight through Graphics,
			// without timgmemi.
			gvimg.setColor(colors[rfb.is_rect.read()]);			
			counter++; 
			gvimg.fillRect(x, y, w, h);
			rfb.min.increaseCounters(counter);
			return;
		} else if (comp_ctl == RFBproto.TightFillXBit) {

			int bg = 0;

			// A format byte then an index byte; an unknown format leaves bg at 0, which paints
			// black.
			switch (rfb.is_rect.read()) {
			case RFBproto.Tight1BitBlackWhite:
				bg = tightLUT1BitFullColorBlackWhite[rfb.is_rect.read()];
				break;
			case RFBproto.Tight2BitGrayscale:
				bg = tightLUT2BitFullColorGrayscale[rfb.is_rect.read()];
				break;
			case RFBproto.Tight4BitGrayscale:
				bg = tightLUT4BitFullColorGrayscale[rfb.is_rect.read()];
				break;
			case RFBproto.Tight4Bit16Colors:
				bg = tightLUT4BitFullColor16Colors[rfb.is_rect.read()];
				break;
			}
			gvimg.setColor(new Color(bg));
			counter += 2;
			gvimg.fillRect(x, y, w, h);

			rfb.min.increaseCounters(counter);
			return;
		}

		// Only the paths that write into timgmemi need the bounds check; the fills above never
		// touch the array.
		checkRectBounds(x, y, w, h, rfb.framebufferWidth);

		int numColors = 0, rowSize = w;
		int paletteXBit[] = new int[2];

		// Read filter id and parameters.
		if ((comp_ctl | 3) == RFBproto.TightExplicitFilter) {
		   int b = rfb.is_rect.read();
		   counter++;
		   int filter_id = b & 0x0F;
		   // The high nibble of the filter byte picks how the two palette colours are packed.
		   int useXBit = (b >> 4) & 0x0F;

			// Only two-colour palettes are accepted. Small formats pack both entries in one byte,
			// e.g. 4-bit b=0x3A gives lut[3] and lut[10]; 8-bit sends two separate bytes.
			if (filter_id == RFBproto.TightFilterPalette) { // 1==2color
				numColors = rfb.is_rect.read() + 1;
				counter++;
				
				if (numColors != 2) {
					throw new IOException(T.__("Incorrect tight palette size:") + " " + numColors);
				}

				switch (useXBit) {
				case RFBproto.Tight1BitBlackWhite:
					b = rfb.is_rect.read();
					counter++;
					paletteXBit[0] = tightLUT1BitFullColorBlackWhite[b >> 1];
					paletteXBit[1] = tightLUT1BitFullColorBlackWhite[b & 1];
					break;
				case RFBproto.Tight2BitGrayscale:
					b = rfb.is_rect.read();
					counter++;
					paletteXBit[0] = tightLUT2BitFullColorGrayscale[b >> 2];
					paletteXBit[1] = tightLUT2BitFullColorGrayscale[b & 3];
					break;
				case RFBproto.Tight4BitGrayscale:
					b = rfb.is_rect.read();
					counter++;
					paletteXBit[0] = tightLUT4BitFullColorGrayscale[b >> 4];
					paletteXBit[1] = tightLUT4BitFullColorGrayscale[b & 0x0F];
					break;
				case RFBproto.Tight4Bit16Colors:
					b = rfb.is_rect.read();
					counter++;
					paletteXBit[0] = tightLUT4BitFullColor16Colors[b >> 4];
					paletteXBit[1] = tightLUT4BitFullColor16Colors[b & 0x0F];
					break;
				default:
					paletteXBit[0] = tightLUT8BitFullColor256Colors[rfb.is_rect
					                                                .read()];
					paletteXBit[1] = tightLUT8BitFullColor256Colors[rfb.is_rect
					                                                .read()];
					counter += 2;
					break;
				}

				// Mono rows are one bit per pixel rounded up to whole bytes, so w=10 needs 2 bytes
				// per row.
				rowSize = (w + 7) / 8;
			} else if (filter_id != RFBproto.TightFilterCopy) { // 0==copy
				throw new IOException(T.__("Incorrect tight filter id:") + " " + filter_id);
			}
		} else {
			// Without a filter, the packed formats set their own row size: w=10 takes 3 bytes at 2
			// bits and 5 bytes at 4 bits; anything else is one byte per pixel.
			switch (comp_ctl) {
			case RFBproto.Tight1BitFullColorBlackWhite:
				rowSize = (w + 7) / 8;
				break;
			case RFBproto.Tight2BitFullColorGrayscale:
				rowSize = (w + 3) / 4;
				break;
			case RFBproto.Tight4BitFullColorGrayscale:
			case RFBproto.Tight4BitFullColor16Colors:
				rowSize = (w + 1) / 2;
				break;
			default:
				break;
			}
		}

		int dataSize = h * rowSize;
		// Mono data goes into its own array, so only the other paths are limited by timgtempb's
		// size.
		if (numColors != 2 && dataSize > timgtempb.length) {
			throw new IOException(T.__("Incorrect rectangle:") + " " + x + "," + y + " " + w + "x" + h);
		}
		// Data under 12 bytes is sent uncompressed; larger data is preceded by a 1-3 byte length.
		if (dataSize < 12) {
			if (numColors == 2) {
				byte[] monoData = new byte[dataSize];
				rfb.is_rect.readFully(monoData, 0, dataSize);
				drawMonoData(x, y, w, h, monoData, paletteXBit);
			} else {
				rfb.is_rect.readFully(timgtempb, 0, dataSize);
				drawXBitFullColor(x, y, w, h, comp_ctl);
			}
		} else {
			// Read the length (1..3 bytes) of compressed data following.
			int zlibDataLen = rfb.readCompactLen();

			// Read the compressed data, and decompress it into timgtempb.
			byte[] zlibData = new byte[zlibDataLen];
			rfb.is_rect.readFully(zlibData, 0, zlibDataLen);

			int stream_id;
			// A type with bit 3 set always uses stream 0; otherwise the low two bits name the
			// stream.
			if ((comp_ctl & 8) != 0) {
				stream_id = 0;
			} else {
				// Find the inflater that corresponds to the stream index.
				stream_id = comp_ctl & 0x03;
			}

			if (tightInflaters[stream_id] == null) {
				tightInflaters[stream_id] = new Inflater();
			}
			Inflater myInflater = tightInflaters[stream_id];
			myInflater.setInput(zlibData, 0, zlibDataLen);

			try {
				if (numColors == 2) {
					byte[] monoData = new byte[dataSize];
					myInflater.inflate(monoData, 0, dataSize);
					drawMonoData(x, y, w, h, monoData, paletteXBit);
				} else {
					myInflater.inflate(timgtempb, 0, dataSize);
					// The cache is applied after inflating and before expanding, so restored tiles
					// overwrite packed bytes in timgtempb and are expanded with the rest.
					if (memcpy_tag != null) {
						readCacheMetaRect(x, y, w, h, memcpy_tag, cache_tag,
								tile_dim, pix_red_fac);
					}
					drawXBitFullColor(x, y, w, h, comp_ctl);
				}
			} catch (DataFormatException dfe) {
				throw new IOException(dfe.toString());
			}
		}
		// Publishes the decoded pixels and draws them clipped to the rectangle, then restores the
		// full clip.
		timgsrc.newPixels(x, y, w, h);
		gvimg.setClip(x, y, w, h);
		gvimg.drawImage(timg, 0, 0, null);
		gvimg.setClip(0, 0, mysize.width, mysize.height);		
		
		rfb.min.increaseCounters(counter);
	}

	// Saves tiles into and restores tiles from the tight cache, as selected by cache_tag.
	public void readCacheMetaRect(int x, int y, int w, int h,
			byte[] memcpy_tag, int cache_tag, int tile_dim, int pix_red_fac) {
		int client_index, mc_t, y_s, h_e;

		// mc_pos is the read position in the compact stream of uncached tile bytes inside
		// timgtempb.
		int mc_pos = 0;

		if ((y % tile_dim) != 0) {
			y_s = (((y / tile_dim) + 1) * tile_dim) - y;
		} else {
			y_s = 0;
		}

		if (((y + h) % tile_dim) != 0) {
			h_e = (((y + h) / tile_dim) * tile_dim) - y;
		} else {
			h_e = h;
		}

		// In mixed mode timgtempb holds only the uncached tiles, packed in order; they are rebuilt
		// in row order in timgtempbcache and then copied back. Each 16-pixel tile row is
		// tile_dim/pix_red_fac bytes; at 4 bits with w=32, row k of the tile at i=16 lands at
		// (k*32+16)/2 = 16k+8.
		if (cache_tag == RFBproto.TightCacheMix) {
			byte[] src = timgtempb;
			byte[] dst = timgtempbcache;

			// Rows above the first 16-row boundary belong to no tile and are copied through
			// unchanged.
			if (y_s != 0) {
				System.arraycopy(src, 0, dst, 0, (y_s * w) / pix_red_fac);
				mc_pos += (y_s * w) / pix_red_fac;
			}

			int j;
			for (j = y_s; j < h_e; j += tile_dim) {
				for (int k = 0; k < tile_dim; k++) {
					for (int i = 0; i < w; i += tile_dim) {
						// Tags are row-major over whole tiles, while the cache slot is found from
						// the tile's absolute position in the image.
						mc_t = memcpy_tag[((j / tile_dim) * (w / tile_dim))
								+ (i / tile_dim)];
						client_index = mc_t & RFBproto.TightCacheClientIndex;

						// Uncached tiles take their next row from the incoming bytes and are saved
						// before the restore below, so every tile is restored from the cache
						// alike.
						if ((mc_t & RFBproto.TightTileCached) == 0) {
							tightCacheTiles[((y + j) / tile_dim)
									* (mysize.width / tile_dim) + (x + i)
									/ tile_dim].saveDataStream(
									client_index,
									k * (tile_dim / pix_red_fac),
									tile_dim / pix_red_fac,
									src, mc_pos);
							mc_pos += (tile_dim / pix_red_fac);

						}

						tightCacheTiles[((y + j) / tile_dim)
								* (mysize.width / tile_dim) + (x + i) / tile_dim]
								.restoreDataStream(
										client_index,
										k * (tile_dim / pix_red_fac),
										tile_dim / pix_red_fac,
										dst, (((j + k) * w) + i) / pix_red_fac);
					}
				}
			}

			// Rows below the last boundary follow the tiles in the input and are appended
			// unchanged.
			if (h_e != h) {
				System.arraycopy(src, mc_pos, dst, (j * w) / pix_red_fac,
						((h - h_e) * w) / pix_red_fac);
				mc_pos += ((h - h_e) * w) / pix_red_fac;
			}

			System.arraycopy(dst, 0, src, 0, (w * h) / pix_red_fac);

		} else if (cache_tag != RFBproto.TightCacheNone) {
			byte[] dst = timgtempb;
			for (int j = 0; j < h; j += tile_dim) {
				for (int i = 0; i < w; i += tile_dim) {
					mc_t = memcpy_tag[((j / tile_dim) * (w / tile_dim)) + (i / tile_dim)];

					client_index = mc_t & RFBproto.TightCacheClientIndex;
				
					for (int k = 0; k < tile_dim; k++) {
						tightCacheTiles[((y + j) / tile_dim)
								* (mysize.width / tile_dim) + (x + i)
								/ tile_dim].restoreDataStream(
								client_index,
								k * (tile_dim / pix_red_fac),
								tile_dim / pix_red_fac, dst,
								(((j + k) * w) + i) / pix_red_fac);
					}
				}
			}
		} else {
			// With TightCacheNone the decoded tiles within the whole 16-row bands are only saved,
			// so later rectangles can reference them.
			byte[] src = timgtempb;
			for (int j = y_s; j < h_e; j += tile_dim) {
				for (int i = 0; i < w; i += tile_dim) {
					mc_t = memcpy_tag[((j / tile_dim) * (w / tile_dim))
							+ (i / tile_dim)];

					client_index = mc_t & RFBproto.TightCacheClientIndex;

					for (int k = 0; k < tile_dim; k++) {
						tightCacheTiles[((y + j) / tile_dim)
								* (mysize.width / tile_dim) + (x + i)
								/ tile_dim].saveDataStream(
								client_index,
								k * (tile_dim / pix_red_fac),
								tile_dim / pix_red_fac, src,
								(((j + k) * w) + i) / pix_red_fac);
					}
				}
			}
		}
	}

	public void dispose() {
		if (timg != null) {
			timg.flush();
		}
		// simg is created in the constructor, so it needs no null check, unlike timg, vimg and
		// gvimg.
		simg.flush();
		if (vimg != null) {
			vimg.flush();
		}
		if (gvimg != null) {
			gvimg.dispose();
		}
	}

	/**
	 * Expands 1-bit rows, most significant bit first, through the two-entry palette into timgmemi,
	 * using the framebuffer width as the stride.
	 */
	private final void drawMonoData(int x, int y, int w, int h, byte[] src,
			int[] paletteXBit) throws IOException {
		int b;

		int[] dst = timgmemi;
		int i = (y * rfb.framebufferWidth) + x;
		int index2 = 0;

		int rowBytes = ((w + 7) / 8);

		for (int dy = 0; dy < h; dy++) {
			index2 = dy * rowBytes;
			int dx;
			for (dx = 0; dx < (w / 8); dx++) {
				b = src[index2 + dx] & 0xff;
				for (int n = 7; n >= 0; n--) {
					dst[i++] = paletteXBit[(b >> n) & 1];
				}
			}
			// Handles the leftover bits of a partial last byte: w=10 gives w%8=2, so n runs 7 and
			// 6; when w%8 is 0 the loop does nothing.
			for (int n = 7; n >= 8 - (w % 8); n--) {
				b = src[index2 + dx] & 0xff;
				dst[i++] = paletteXBit[(b >> n) & 1];
			}
			i += rfb.framebufferWidth - w;
		}
	}

	/**
	 * Expands packed pixels from timgtempb into timgmemi; each row ends on a whole source byte,
	 * because a partial byte is consumed in full.
	 */
	private final void drawXBitFullColor(int x, int y, int w, int h, int comp_ctl)
			throws IOException {
		int[] lut;
		int fb_width = rfb.framebufferWidth;
		int index = (y * fb_width) + x;
		int index2 = 0;
		int i, j, wDiv, wMod;
		int b;

		byte[] src = timgtempb;
		int[] dst = timgmemi;
		switch (comp_ctl) {
		case RFBproto.Tight1BitFullColorBlackWhite:
			lut = tightLUT1BitFullColorBlackWhite;
			wDiv = w / 8;
			wMod = w % 8;
			for (j = 0; j < h; j++) {
				for (i = 0; i < wDiv; i++) {
					b = src[index2++];
					for (int s = 7; s >= 0; s--) {
						dst[index++] = lut[((b >> s) & 1)];
					}
				}
				if (wMod != 0) {
					b = src[index2++];
					for (int s = 7; s > 7 - wMod; s--) {
						dst[index++] = lut[((b >> s) & 1)];
					}
				}
				index += fb_width - w;
			}
			break;

		case RFBproto.Tight2BitFullColorGrayscale:
			lut = tightLUT2BitFullColorGrayscale;
			wDiv = w / 4;
			wMod = w % 4;
			for (j = 0; j < h; j++) {
				for (i = 0; i < wDiv; i++) {
					b = src[index2++];
					for (int s = 6; s >= 0; s -= 2) {
						dst[index++] = lut[((b >> s) & 3)];
					}
				}
				if (wMod != 0) {
					b = src[index2++];
					// Partial byte in 2-bit mode: wMod=3 runs s = 3, 2, 1, i.e. shifts 6, 4 and 2
					// for the first three pixels.
					for (int s = 3; s > 3 - wMod; s--) {
						dst[index++] = lut[((b >> (2 * s)) & 3)];
					}
				}
				index += fb_width - w;
			}
			break;

		case RFBproto.Tight4BitFullColor16Colors:
		case RFBproto.Tight4BitFullColorGrayscale:
			if (comp_ctl == RFBproto.Tight4BitFullColor16Colors)
				lut = tightLUT4BitFullColor16Colors;
			else
				lut = tightLUT4BitFullColorGrayscale;

			wDiv = w / 2;
			wMod = w % 2;
			for (j = 0; j < h; j++) {
				for (i = 0; i < wDiv; i++) {
					b = src[index2++];
					dst[index++] = lut[((b >> 4) & 15)];
					dst[index++] = lut[(b & 15)];
				}
				if (wMod != 0) {
					b = src[index2++];
					dst[index++] = lut[((b >> 4) & 15)];
				}
				index += fb_width - w;
			}
			break;

		default: // 8 bit full color
			lut = tightLUT8BitFullColor256Colors;
			for (j = 0; j < h; j++) {
				for (i = 0; i < w; i++) {
					dst[index++] = lut[(0xff & src[index2++])];
				}
				index += fb_width - w;
			}
			break;
		}
	}

	/**
	 * Rounds each side up to a multiple of 16, so 1000x750 becomes 1008x752, while the image
	 * source still reports the unpadded mysize.
	 */
	private void createTImg(Dimension d) {
		Dimension padsize = new Dimension(d);
		if((padsize.width % 16) != 0) {
			padsize.width = 16*((padsize.width / 16) + 1);
		}
		if((padsize.height % 16) != 0) {
			padsize.height = 16*((padsize.height / 16) + 1);
		}
		// Inflaters and Tight scratch buffers are created on the first call only and survive later
		// resizes.
		if (tightInflaters == null) {
			tightInflaters = new Inflater[4];
			timgtempb = new byte[65536];
			timgtempbcache = new byte[65536];
		}
		if (timg != null) {
			timg.flush();
		}
		timgmemi = new int[padsize.width * padsize.height];
		timgsrc = new MemoryImageSource(mysize.width, mysize.height, timgmemi,
				0, mysize.width);
		// jimgsrc is pointed at the new source each time the image is rebuilt.
		jimgsrc = timgsrc;
		timgsrc.setAnimated(true);
		timgsrc.setFullBufferUpdates(false);
		timg = comp.createImage(timgsrc);

	}

	/**
	 * Maps each received byte through intcolors into px32, starting at off and advancing scanline
	 * per row.
	 */
	private final void colorDecode(int px32[], byte[] px8, int off, int w,
			int h, int scanline) {
		int index_src = 0;
		int index_dst = off;
		for (int i = 0; i < h; i++) {
			for (int j = 0; j < w; j++) {
				int px = intcolors[0xff & px8[index_src++]];
				px32[index_dst++] = px;

			}
			index_dst += scanline - w;
		}
	}

	private final void initTightLUTXBitFullColor() {
		tightLUT1BitFullColorBlackWhite = new int[2];
		tightLUT2BitFullColorGrayscale = new int[4];
		tightLUT4BitFullColorGrayscale = new int[16];
		tightLUT4BitFullColor16Colors = new int[16];
		// The 8-bit table is the same array as intcolors, not a copy.
		tightLUT8BitFullColor256Colors = intcolors;

		tightLUT1BitFullColorBlackWhite[0] = new Color(0, 0, 0).getRGB();
		tightLUT1BitFullColorBlackWhite[1] = new Color(255, 255, 255).getRGB();

		tightLUT2BitFullColorGrayscale[0] = new Color(0, 0, 0).getRGB(); // black
		tightLUT2BitFullColorGrayscale[1] = new Color(128, 128, 128).getRGB(); // ~gray
		tightLUT2BitFullColorGrayscale[2] = new Color(192, 192, 192).getRGB(); // ~silver
		tightLUT2BitFullColorGrayscale[3] = new Color(255, 255, 255).getRGB(); // white

		tightLUT4BitFullColorGrayscale[0] = new Color(0, 0, 0).getRGB(); // black
		tightLUT4BitFullColorGrayscale[1] = new Color(33, 33, 33).getRGB();
		tightLUT4BitFullColorGrayscale[2] = new Color(50, 50, 50).getRGB();
		tightLUT4BitFullColorGrayscale[3] = new Color(67, 67, 67).getRGB();
		tightLUT4BitFullColorGrayscale[4] = new Color(92, 92, 92).getRGB();
		tightLUT4BitFullColorGrayscale[5] = new Color(105, 105, 105).getRGB();
		tightLUT4BitFullColorGrayscale[6] = new Color(117, 117, 117).getRGB();
		tightLUT4BitFullColorGrayscale[7] = new Color(134, 134, 134).getRGB();
		tightLUT4BitFullColorGrayscale[8] = new Color(151, 151, 151).getRGB();
		tightLUT4BitFullColorGrayscale[9] = new Color(163, 163, 163).getRGB();
		tightLUT4BitFullColorGrayscale[10] = new Color(178, 178, 178).getRGB();
		tightLUT4BitFullColorGrayscale[11] = new Color(193, 193, 193).getRGB(); // ~silver
		tightLUT4BitFullColorGrayscale[12] = new Color(209, 209, 209).getRGB();
		tightLUT4BitFullColorGrayscale[13] = new Color(226, 226, 226).getRGB();
		tightLUT4BitFullColorGrayscale[14] = new Color(79, 79, 79).getRGB();
		tightLUT4BitFullColorGrayscale[15] = new Color(255, 255, 255).getRGB(); // white

		tightLUT4BitFullColor16Colors[0] = new Color(0, 0, 0).getRGB(); // black
		tightLUT4BitFullColor16Colors[1] = new Color(128, 0, 0).getRGB(); // maroon
		tightLUT4BitFullColor16Colors[2] = new Color(255, 0, 0).getRGB(); // red
		tightLUT4BitFullColor16Colors[3] = new Color(0, 128, 0).getRGB(); // green
		tightLUT4BitFullColor16Colors[4] = new Color(128, 128, 0).getRGB(); // olive
		tightLUT4BitFullColor16Colors[5] = new Color(255, 255, 0).getRGB(); // yellow
		tightLUT4BitFullColor16Colors[6] = new Color(0, 255, 0).getRGB(); // lime
		tightLUT4BitFullColor16Colors[7] = new Color(0, 0, 128).getRGB(); // navy
		tightLUT4BitFullColor16Colors[8] = new Color(128, 0, 128).getRGB(); // purple
		tightLUT4BitFullColor16Colors[9] = new Color(0, 128, 128).getRGB(); // teal
		tightLUT4BitFullColor16Colors[10] = new Color(128, 128, 128).getRGB(); // ~gray
		tightLUT4BitFullColor16Colors[11] = new Color(192, 192, 192).getRGB(); // ~silver
		tightLUT4BitFullColor16Colors[12] = new Color(255, 0, 255).getRGB(); // fuchsia
		tightLUT4BitFullColor16Colors[13] = new Color(0, 255, 255).getRGB(); // aqua
		tightLUT4BitFullColor16Colors[14] = new Color(255, 255, 255).getRGB(); // white
		tightLUT4BitFullColor16Colors[15] = new Color(0, 0, 255).getRGB(); // blue
	}

	public void drawLRLERect(long encoding, int x, int y, int w, int h)
			throws IOException {
		// This renderer has no LRLE decoder; any such rectangle fails with an IOException.
		throw new IOException(T.__("Byte color LRLE encoding not implemented"));
	}

	///////////////////////
	// Cache encodings...
	///////////////////////

	public TightCacheTile[] tightCacheTiles;

	/**
	 * Only rebuilds when the profile uses the cache; the old tiles are dropped and collection
	 * requested before the replacement set is allocated.
	 */
	public void setNewTightCacheSize() {
		if (rfb.profile.encoding.isTightCacheUsed()) {
			if (tightCacheTiles != null) {
				deinitTightCache();
				System.gc();
			}
			initTightCache();
		}
	}

	/**
	 * Calling it twice with the same value changes nothing, since each branch checks the current
	 * state first.
	 */
	public void enableTightCache(boolean enable) {
		if (enable) {
			if (tightCacheTiles == null) {
				initTightCache();
			}
		} else {
			if (tightCacheTiles != null) {
				deinitTightCache();
			}
		}
	}

	/**
	 * One tile per 16x16 block of the padded framebuffer, row-major; 1024x768 gives 64*48 = 3072
	 * tiles.
	 */
	public void initTightCache() {

		int tightCacheTilesSize = ((rfb.framebufferWidthPadded / 16)
				* (rfb.framebufferHeightPadded / 16));
		tightCacheTiles = new TightCacheTile[tightCacheTilesSize];

		for (int i = 0; i < tightCacheTilesSize; i++) {
			tightCacheTiles[i] = new TightCacheTile(RFBproto.TightCacheBufferDepth, (RFBproto.TightTileDimension * RFBproto.TightTileDimension));
		}
	}

	public void deinitTightCache() {
		// Dropping the array releases every cached tile at once; readCacheMetaRect must not run
		// until initTightCache builds a new one.
		tightCacheTiles = null;
	}

}
