/*
 * Checks which encodings RFBEncoding asks for and how its settings interact: auto mode with and
 * without hardware encoding, a preset, and manual compression against colour depth.
 */
package nn.pp.rc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RFBEncodingTest {

  @Test
  public void autoModeAsksForLevel6At8BitWithOrWithoutHardware() {
    // The first constructor flag is the hardware option; the two arrays differ only in their first
    // two entries.
    assertArrayEquals(new int[] {255, 0x3680, 0, 0},
        new RFBEncoding(true, "auto", null, null, null).getRFBEncodings(true));
    assertArrayEquals(new int[] {127, 0x8607, 0, 0},
        new RFBEncoding(false, "auto", null, null, null).getRFBEncodings(true));
  }

  @Test
  public void predefinedLanHicolorWithHardwareIsLosslessLrle() {
    RFBEncoding enc = new RFBEncoding(true, "preconf", "lanhi", "video", "color_16bpp");
    assertEquals(0x1080, enc.getRFBEncodings(true)[0]);
    assertTrue(enc.needsTrueColor());
    // choosing the same preset again changes nothing, another one does
    assertFalse(enc.setFixEncoding("LAN Hicolor"));
    assertTrue(enc.setFixEncoding("LAN"));
    assertEquals("LAN", enc.getCurrentFixName());
  }

  @Test
  public void compressionWithoutHardwareFallsBackToASupportedColour() {
    RFBEncoding enc = new RFBEncoding(false, "manual", null, "comp3", "color_4bpp");
    // Without hardware, 4 bit colour is not kept when compression is switched off; the colour
    // falls back to 16 bit.
    assertTrue(enc.setCompression("0 - none"));
    assertEquals("16 Bit Hicolor", enc.getCurrentColorName());
    // a depth the new compression supports stays
    enc.setCompression("3");
    enc.setColorDepth("8 Bit - 256 Colors");
    enc.setCompression("0 - none");
    assertEquals("8 Bit - 256 Colors", enc.getCurrentColorName());
  }
}
