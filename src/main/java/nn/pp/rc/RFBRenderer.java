package nn.pp.rc;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.image.MemoryImageSource;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;

/*
 * This is an abstract RFB rendering class.
 *
 * The idea is to separate the UnicastRFB class from the details of
 * how to directly manipulate the screen memory.
 */

public abstract class RFBRenderer implements RCRenderer,
    java.awt.event.ActionListener,
    java.awt.image.ImageObserver
{
  protected RFBproto rfb;
  protected Component comp;
  protected Dimension mysize; // image size

  // Protected stuff for imaging OnScreenDisplay
  private final int osd_height = 20;   // 20 px
  private GenericTimer osd_timer = null;
  private Color osd_bgcolor = new Color(32, 32, 128);
  private Color osd_fgcolor = new Color(96, 96, 240);
  private Font osd_font;
  private FontMetrics osd_metrics;
  private String osd_message;
  private boolean osd_blank = false;
  private boolean screen_blank = false;

  protected Image vimg;
  private Image osd_image = null;
  protected Graphics gvimg;  // Hidden image context of vimg

  // Indicate whether OSD should be displayed
  private boolean osd_show = false;

  // Rectangle in the framebuffer which is updated by one update.
  // Need only for JPEG images to dedect current image size
  Rectangle jpegRect;
  protected MemoryImageSource jimgsrc;  // The source for the jpegImage image.
  // Buffered IO support. If no buffer length is specified, use a default
  // buffer length.
  private int bufsize = 65536;
  private byte[] buf = new byte[bufsize];
  private int count = 0;
  private int pos = 0;

  final protected int readBufferedByte (MonitoringDataInputStream is) throws IOException
  {
    // The buffer is refilled only once every byte read from it has been consumed; pos never runs
    // ahead of count while count is positive.
    if ( (count - pos) <= 0) {
      count = is.read (buf);
      pos = 0;
      if (count < 0) {
        count = 0;
        throw new EOFException ();
      }
    }
    // Mask to 0xFF so the byte is returned as 0..255 instead of a sign-extended negative value.
    return (buf[pos++] & 0xFF);
  }

  final protected void finishBufferedReading (MonitoringDataInputStream is)
  {
    // Push the unread rest of the buffer back into the stream
    is.stall (buf, pos, count - pos);
    // Resetting both indices makes the next readBufferedByte call refill from the stream instead
    // of reusing pushed-back data.
    count = 0;
    pos = 0;
  }

  /*
   * Methods specific to different rendering mechanisms. Basically, these
   * methods deal with how output is performed. However, some decoding
   * is delayed to this methods, i.e. may be called from within these
   * functions.
   */

  // sendPixelMsg() should request the server to change PixelFormat and
  // Encoding.
  abstract void sendPixelMsg() throws IOException;

  abstract void sendUpdateMsg() throws IOException;


  abstract void drawRawRect (int x, int y, int w, int h,
                             boolean bigEndian) throws IOException;
  abstract void drawRawVSCRect (int x, int y, int w, int h, boolean bigEndian)
    throws IOException;

  abstract void drawHextileRect (int x, int y, int w, int h,
                                 boolean bigEndian) throws IOException;

  abstract void drawTightRect (int x, int y, int w, int h)
    throws IOException;

  abstract void drawTightCachedRect (int x, int y, int w, int h)
    throws IOException;

  abstract void drawCopyRect (int srcX, int srcY, int x, int y, int w,
                              int h) throws IOException;

  abstract void drawLRLERect (long encoding, int x, int y,
                              int w, int h) throws IOException;

  // Adaptation hooks:
  abstract void setNewTightCacheSize();

  // Enable/disable the tight cache
  abstract void enableTightCache (boolean enable);

  // The following methods are from java.awt.Canvas, therefore they should be
  // available in all rendering modules
  public abstract void repaint ();

  // Interface that allows UnicastRFB to allow/deny use of linear/bilinear
  // Interpolation (intelligent resampling)
  // Boolean flag allows/denies interpolation
  public abstract void setInterpol (boolean enableBilinear);

  // Release the resources held by the renderer
  public abstract void dispose ();

  /** Constructor */
  public RFBRenderer (Component comp)
  {
    this.comp = comp;
    // Setup preset values

    // Define font for OnScreenDisplay
    osd_font = new Font ( "Monospaced", Font.BOLD, osd_height);
    // Metrics are taken from the default toolkit so they are available before the component is
    // displayed.
    osd_metrics = Toolkit.getDefaultToolkit().getFontMetrics (osd_font);
  }

  public void setRFBProto (RFBproto rfb)
  {
    this.rfb = rfb;
  }

  /* Set a new window size/dimension for the current rendering mode */
  public void setRenderSize (Dimension d)
  {
    // Bring the renderer to new size if necessary
    mysize = d;
    // The OSD stripe is as wide as the image, so it must be rebuilt whenever the size changes;
    // mysize must be set first.
    generateOSDImage();
  }

  /*
   * ActionListener interface implementation for GenericTimer to hide
   * the OnScreenDisplay, if displayed
   */
  public void actionPerformed (ActionEvent e)
  {
    // Passing this far means OSD is currently displayed
    osd_show = false;
    // Hiding only clears the flag; the repaint removes the stripe from screen.
    repaint();
  }

  /*
   * Take OSD into account. If a timeout > 0 is defined, set up a timer to
   * hide the OSD once the timer goes up
   */
  public void setOSDState (boolean blank, String message, int timeout_ms)
  {
    // Code to set OSD state

    // Assign new state
    osd_blank = blank;
    osd_message = message;
    // Create message image
    generateOSDImage();

    // Kill, old timer, if present
    if (osd_timer != null) {
      // A pending timer from an earlier message is stopped so it cannot hide this newer message
      // early.
      osd_timer.stop();
    }
    // A timer is started only when a message is actually showing; an empty or null message leaves
    // osd_show false and no timer runs.
    if (timeout_ms > 0 && osd_show) {
      osd_timer = new GenericTimer (timeout_ms, this);
      osd_timer.start();
    }
    repaint();
  }

  // Just handle blank case. Do not render OSD
  void setBlank (boolean blank)
  {
    screen_blank = blank;
    repaint();
  }

  /*
   * Create a stripe above the framebuffer
   * re-render in fixed size, scale when displaying
   */
  private void generateOSDImage ()
  {
    // Null or empty message means no stripe; osd_image keeps its previous content but is not
    // drawn.
    if (osd_message != null && osd_message.length() > 0 ) {
      // Assign new state
      // Create the image
      osd_image = comp.createImage (mysize.width, osd_height);
      // Fill the background and draw string in the image
      Graphics osd_g = osd_image.getGraphics();
      osd_g.setColor (osd_bgcolor);
      osd_g.fillRect (0, 0, mysize.width, osd_height);
      osd_g.setColor (osd_fgcolor);
      osd_g.setFont (osd_font);
      // Text box height is
      int text_width = osd_metrics.stringWidth (osd_message);
      // Full text height from max ascent plus max descent, used to centre the string vertically in
      // the 20 px stripe.
      int text_height = osd_metrics.getMaxDescent() + osd_metrics.getMaxAscent();

      // Baseline is the stripe bottom, less half the spare height, less the descent; e.g.
      // text_height 16 gives 20 - 2 - descent. Horizontal start is (width - text_width) / 2 and
      // can be negative for text wider than the stripe.
      osd_g.drawString (osd_message,
                        (mysize.width - text_width) / 2,
                        osd_height - (osd_height - text_height) / 2 -
                        osd_metrics.getMaxDescent());
      osd_g.dispose();
      osd_show = true;
    }
    else {
      osd_show = false;
    }
  }

  /*
   * Must be called to paint vimg onto canvas.
   * draw OSD on top of it, if defined
   */
  protected void paintContent (Graphics g, boolean scale_mode, Dimension scalesize)
  {
    // The drawing target is the scaled size in scale mode, otherwise the native image size.
    Dimension size = scale_mode ? scalesize : mysize;
    // Scale position/size
    int osd_height_draw = scalesize.height * osd_height / mysize.height;
    // Print the framebuffer image to screen
    if (osd_show) {
      // Draw actual img seized to size below OSD
      g.setClip (0, osd_height_draw,
                 size.width, size.height - osd_height_draw);
      // The framebuffer is drawn at full size but clipped below the stripe, so the stripe covers
      // its top rows instead of shifting it down.
      if ( ! osd_blank && ! screen_blank)  // OnScreenDisplay
        g.drawImage (vimg, 0, 0, size.width, size.height, null);
      else {
        g.setColor (Color.black);
        g.fillRect (0, 0, size.width, size.height);
      }
      // Draw OSD image seized  and positioned to accomodate position in window
      g.setClip (0, 0, size.width, osd_height_draw);
      g.drawImage (osd_image, 0, 0, size.width, osd_height_draw, null);
    }
    else {
      g.setClip (0, 0, size.width, size.height);
      if ( ! osd_blank && ! screen_blank)  // OnScreenDisplay
        g.drawImage (vimg, 0, 0, size.width, size.height, null);
      else {
        g.setColor (Color.black);
        g.fillRect (0, 0, size.width, size.height);
      }
    }

  }

  /**
   * Called by imageProducer during decoding. Notifies jpegRect thread
   * that pixels are now available on the requested region.
   */
  public boolean imageUpdate (Image img, int infoflags,
                              int x, int y, int width, int height)
  {
    // Partial progress notifications are ignored; returning true asks for further updates until
    // all bits or an abort arrive.
    if ((infoflags & (ALLBITS | ABORT)) == 0)
      {
        return true;
      }

    // On abort no pixels are copied and the waiting reader is not notified, so it resumes only
    // after its wait timeout.
    if ((infoflags & ALLBITS) != 0)
      {
        if (jpegRect != null)
          {
            // Same monitor as drawJpegRect, so the copy happens before the reader proceeds and the
            // notify matches its wait.
            synchronized (jpegRect)
              {
                int rx = jpegRect.x;
                int ry = jpegRect.y;
                int rw = jpegRect.width;
                int rh = jpegRect.height;
                jimgsrc.newPixels (rx, ry, rw, rh);
                gvimg.setClip (rx, ry, rw, rh);
                // The decoded JPEG is drawn at the rectangle origin and clipped to that rectangle
                // inside the hidden framebuffer image.
                gvimg.drawImage (img, rx, ry, null);
                jpegRect.notify();
              }
          }

      }
    // Returning false tells the producer no more updates are needed for this image.
    return false;
  }

  /*
   * Withdraw encoded JPEG data and put into gvimg.
   */
  public void drawJpegRect (int x, final int y, final int w,
                            final int h) throws IOException
  {
    // Length is a 32-bit unsigned value; values above Integer.MAX_VALUE wrap negative in the int
    // cast and are rejected below.
    int jpegDataLength = (int)rfb.is.readUnsignedInt();
    if (jpegDataLength < 0) {
      throw new IOException ("Invalid JPEG data length");
    }
    // Read the data in portions so that memory grows only with data received
    ByteArrayOutputStream jpegBuffer =
      new ByteArrayOutputStream (Math.min (jpegDataLength, bufsize));
    int remaining = jpegDataLength;
    while (remaining > 0) {
      // Each chunk is at most bufsize (64 KiB), so a large announced length allocates memory only
      // as data actually arrives.
      byte[] chunk = new byte[Math.min (remaining, bufsize)];
      rfb.is.readFully (chunk);
      jpegBuffer.write (chunk, 0, chunk.length);
      remaining -= chunk.length;
    }
    byte[] jpegData = jpegBuffer.toByteArray();

    Image jpegImage = Toolkit.getDefaultToolkit().createImage (jpegData);

    // A fresh rectangle per image; imageUpdate reads it to know where to place the pixels.
    jpegRect = new Rectangle (x, y, w, h);
    synchronized (jpegRect)
      {

        // Decoding runs asynchronously and reports back through imageUpdate on this object.
        Toolkit.getDefaultToolkit().prepareImage (jpegImage, -1, -1, this);

        try
          {
            // Waits at most 3 s; on timeout the method returns without error even if the image was
            // not drawn.
            jpegRect.wait (3000);
          }
        catch (InterruptedException e)
          {
            throw new IOException ("Interrupted while decoding "
                                   + "JPEG image");
          }
      }
    // Cleared so late notifications for this image find no target and copy nothing.
    jpegRect = null;

  }

  public void removeOSDTimer ()
  {
    if (osd_timer != null) {
      TimerQueue.sharedInstance().removeTimer (osd_timer);
      // Detaching the listener keeps a timer that still fires from hiding the OSD through this
      // renderer.
      osd_timer.actionListener = null;
      osd_timer = null;
    }

  }

}
