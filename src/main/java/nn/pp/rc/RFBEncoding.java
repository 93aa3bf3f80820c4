/*
 * Translates the viewer's encoding choices (mode, predefined preset, compression level, color
 * depth, lossy flag) into the integer encoding list sent to an RFB server. The constructor copies
 * the init_* tables into Vectors, and entries are then found by numeric id, by translated display
 * name (GUI) or by short name (config strings). The selection lives in the current* fields plus
 * lossy. The five-argument constructor fills them from config, the set* methods change them and
 * report whether anything changed, and getRFBEncodings packs them using RFBproto shift constants.
 * The other constructors leave current* null, and the query methods dereference them.
 */
package nn.pp.rc;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Class to capsule all fancy encoding/compression/color related stuff from
 * rest of code and provide some easy-to domain specific use interface.
 */
public class RFBEncoding {

  // Selected mode
  protected static final int modeAuto = 0;
  protected static final int modeFix = 1;
  protected static final int modeAdvanced = 2;
  /**
   * Used by the five-argument constructor when the configured mode short name matches no entry.
   */
  protected static final int modeDefault = modeAuto;

  // Predefined Modi
  protected static final int fixVideoHi = 0;
  protected static final int fixVideo = 1;
  protected static final int fixLanHi = 2;
  protected static final int fixLan = 3;
  protected static final int fixDsl = 4;
  protected static final int fixUmts = 5;
  protected static final int fixIsdn = 6;
  protected static final int fixModem = 7;
  protected static final int fixGprs = 8;
  protected static final int fixGsm = 9;
  /**
   * Fallback preset when the configured preset short name is unknown.
   */
  protected static final int fixDefault = fixLanHi;

  // Compression
  protected static final int comprVideo = 0;
  protected static final int comprNone = 1;
  protected static final int comprLevel1 = 2;
  protected static final int comprLevel2 = 3;
  protected static final int comprLevel3 = 4;
  protected static final int comprLevel4 = 5;
  protected static final int comprLevel5 = 6;
  protected static final int comprLevel6 = 7;
  protected static final int comprLevel7 = 8;
  protected static final int comprLevel8 = 9;
  protected static final int comprLevel9 = 10;
  /**
   * Fallback compression for an unknown advanced-compression short name; colorDefault below plays
   * the same role for color depth.
   */
  protected static final int comprDefault = comprNone;

  // Color depth
  protected static final int color16Bit = 0;
  protected static final int color8Bit = 1;
  protected static final int color4Bit = 2;
  protected static final int color4Grey = 3;
  protected static final int color3Grey = 4;
  protected static final int color2Grey = 5;
  protected static final int color1Grey = 6;
  protected static final int colorDefault = color16Bit;

  /**
   * Common shape of every table entry: id matches one of the constants above and is what
   * lookupParamFromID compares, name is the translated label the GUI shows and setters receive,
   * and shortname is the stable key used in config strings.
   */
  protected class encodingParam {
    public int id; /* id for export/import */
    public String shortname; /* short name for config string */
    public String name;

    public encodingParam(int id, String name, String shortname) {
      this.id = id;
      this.name = name;
      this.shortname = shortname;
    }

    public String toString() {
      return new String("name=" + name + "(short=" + shortname + ",id=" + id + ")");
    }
  }

  /**
   * Selection mode entry; only its id is consulted, against modeAuto and modeFix.
   */
  protected class encMode extends encodingParam {
    public encMode(int id, String name, String shortname) {
      super(id, name, shortname);
    }
  }

  /**
   * A preset: compression and color hold ids that setFixEncoding resolves against the comps and
   * colors tables, and lossy is copied into the encoder's lossy flag when the preset is applied.
   */
  protected class encFix extends encodingParam {
    public int compression;
    public int color;
    public boolean useCache;
    public boolean lossy;

    public encFix(int id, String name, String shortname, int compression, int color, boolean lossy) {
      super(id, name, shortname);
      this.compression = compression;
      this.color = color;
      this.lossy = lossy;
    }
  }

  /**
   * Compression entry: rfbEncoding is the base encoding number on the non-LRLE path,
   * rfbCompressLevel goes into the ZLIB field, supportedColors limits color depths when there is
   * no hardware path, useCache appends the tight-cache entry in manual mode, and useLRLE selects
   * the LRLE path.
   */
  protected class encCompression extends encodingParam {
    public int rfbEncoding;
    public int rfbCompressLevel;
    public int[] supportedColors;
    public boolean useCache;
    public boolean useLRLE;
    public boolean needTrueColor;

    public encCompression(int id, String name, String shortname, int encoding, int level, int[] colors, boolean cache,
        boolean lrle) {
      super(id, name, shortname);
      this.rfbEncoding = encoding;
      this.rfbCompressLevel = level;
      this.supportedColors = colors;
      this.useCache = cache;
      this.useLRLE = lrle;
    }
  }

  /**
   * Color depth entry: subformat goes into the subencoding field on the software path, the two
   * LRLE numbers are picked by the lossy flag on the hardware path, and needTrueColor feeds
   * needsTrueColor without hardware.
   */
  protected class encColorDepth extends encodingParam {
    public boolean needTrueColor;
    int subformat;
    int rfbLRLESubencLossy;
    int rfbLRLESubencLossless;

    public encColorDepth(int id, String name, String shortname, int subformat, int rfbLRLESubencLossy,
        int rfbLRLESubencLossless, boolean truecolor) {
      super(id, name, shortname);
      this.subformat = subformat;
      this.rfbLRLESubencLossy = rfbLRLESubencLossy;
      this.rfbLRLESubencLossless = rfbLRLESubencLossless;
      this.needTrueColor = truecolor;
    }
  }

  /**
   * Names pass through T.__ when the tables are built, so lookups by name must receive the same
   * translated strings that getFixNames and its siblings hand to the GUI.
   */
  protected encMode[] init_modes = { new encMode(modeAuto, T.__("Automatic"), "auto"),
      new encMode(modeFix, T.__("Predefined"), "preconf"), new encMode(modeAdvanced, T.__("Advanced"), "manual"), };

  // Predefined compression settings
  protected encFix[] init_fixEncs = { new encFix(fixVideoHi, T.__("Video Optimized Hicolor"), "videohi", comprVideo, color16Bit,
                                              false), new encFix(fixVideo, T.__("Video Optimized"), "video", comprVideo,
                                              color8Bit, false),
      new encFix(fixLanHi, T.__("LAN Hicolor"), "lanhi", comprNone, color16Bit, false),
      new encFix(fixLan, T.__("LAN"), "lan", comprNone, color8Bit, false),
      new encFix(fixDsl, T.__("DSL"), "dsl", comprLevel2, color8Bit, false),
      new encFix(fixUmts, T.__("UMTS"), "umts", comprLevel4, color8Bit, true),
      new encFix(fixIsdn, T.__("ISDN"), "isdn", comprLevel6, color4Bit, true),
      new encFix(fixModem, T.__("Modem"), "modem", comprLevel7, color2Grey, true),
      new encFix(fixGprs, T.__("GPRS"), "gprs", comprLevel8, color2Grey, true),
      new encFix(fixGsm, T.__("GSM"), "gsm", comprLevel9, color1Grey, true), };

  // color depths predefined for compression settings
  protected int[] colorDepths16_8 = { color16Bit, color8Bit };
  /**
   * Compressed levels list no 16-bit entry, so on the software path selecting one of them forces a
   * fallback away from 16-bit color in setCompression.
   */
  protected int[] colorDepths8421 = { color8Bit, color4Bit, color4Grey, color2Grey, color1Grey };

  // rfb encoding ids: 10 = video, 5 = uncompressed, 7 = compressed levels
  protected encCompression[] init_comps = { new encCompression(comprVideo, T.__("Video Optimized"), "video", 10, 0,
                                              colorDepths16_8, false, true), new encCompression(comprNone, T.__("0 - none"),
                                              "uncompressed", 5, 0, colorDepths16_8, false, true),
      new encCompression(comprLevel1, T.__("1 - fastest"), "comp1", 7, 1, colorDepths8421, false, true),
      new encCompression(comprLevel2, T.__("2"), "comp2", 7, 2, colorDepths8421, false, true),
      new encCompression(comprLevel3, T.__("3"), "comp3", 7, 3, colorDepths8421, false, true),
      new encCompression(comprLevel4, T.__("4"), "comp4", 7, 4, colorDepths8421, false, true),
      new encCompression(comprLevel5, T.__("5"), "comp5", 7, 5, colorDepths8421, false, true),
      new encCompression(comprLevel6, T.__("6"), "comp6", 7, 6, colorDepths8421, true, true),
      new encCompression(comprLevel7, T.__("7"), "comp7", 7, 7, colorDepths8421, true, true),
      new encCompression(comprLevel8, T.__("8"), "comp8", 7, 8, colorDepths8421, true, true),
      new encCompression(comprLevel9, T.__("9 - best"), "comp9", 7, 9, colorDepths8421, true, true), };

  // Color depth setup: subformat, lossy lrle subencoding, lossless lrle subencoding
  protected encColorDepth[] init_colors = { new encColorDepth(color16Bit, T.__("16 Bit Hicolor"), "color_16bpp", 0,
                                              0, 1, true),
      new encColorDepth(color8Bit, T.__("8 Bit - 256 Colors"), "color_8bpp", 8, 2,
          3, false),
      new encColorDepth(color4Bit, T.__("4 Bit - 16 Colors"), "color_4bpp", 4, 4,
          5, false),

      new encColorDepth(color4Grey, T.__("4 Bit - Grayscale"), "grey_4bpp", 3, 6,
          7, false),
      new encColorDepth(color2Grey, T.__("2 Bit - Grayscale"), "grey_2bpp", 2, 10,
          11, false),
      new encColorDepth(color1Grey, T.__("1 Bit - Black/White"), "grey_1bpp", 1, 12,
          13, false), };

  /**
   * Filled in table order by initCompressionTypes; the name arrays given to the GUI follow that
   * same order.
   */
  protected Vector modes;
  protected Vector fixEncs;
  protected Vector comps;
  protected Vector colors;

  // current setup
  protected encMode currentMode;
  protected encFix currentFix;
  protected encCompression currentComp;
  protected encColorDepth currentColor;
  /**
   * Fixed at construction; it decides between the LRLE and the plain encoding paths and whether
   * color depth is restricted per compression.
   */
  private boolean supportHw;
  private boolean lossy;

  /**
   * Defaults to assuming a hardware LRLE decoding path.
   */
  public RFBEncoding() {
    this(true); /* Use hardware assisted decoding support by default */
  }

  /**
   * @param supportHw = true means you have an hw decoding path that supports lrle
   */
  public RFBEncoding(boolean supportHw) {
    this.supportHw = supportHw;
    this.lossy = false;
    // Only builds the lookup tables; current* stay null here.
    initCompressionTypes();
  }

  /**
   * Initialize using active configuration and advanced settings
   */

  public RFBEncoding(boolean supportHw, String selEnc, String fixEnc, String encAdvCR, String encAdvCD) {
    this(supportHw);

    // Use defaults instead of garbage that comes in from outside...
    currentMode = lookupModeFromShortname(selEnc);
    // Any unknown, empty or null config string falls back to the matching default instead of
    // leaving a null selection.
    if (currentMode == null)
      currentMode = lookupModeFromID(modeDefault);
    currentFix = lookupFixFromShortname(fixEnc);
    if (currentFix == null)
      currentFix = lookupFixFromID(fixDefault);

    // Advanced compression and color are loaded in every mode first, so that in fix mode the
    // preset applied below can overwrite them with its own compression, color and lossy values.
    currentColor = lookupColorFromShortname(encAdvCD);
    if (currentColor == null)
      currentColor = lookupColorFromID(colorDefault);
    currentComp = lookupCompFromShortname(encAdvCR);
    if (currentComp == null)
      currentComp = lookupCompFromID(comprDefault);

    // only apply the predefined settings in fix mode
    if (currentMode.id == modeFix)
      this.setFixEncoding(currentFix.name);
  }

  /**
   * Copies each init_* array into its Vector so every lookup walks one shared set of entry
   * objects, which lets the setters compare entries by reference.
   */
  protected void initCompressionTypes() {
    modes = new Vector(init_modes.length);
    fixEncs = new Vector(init_fixEncs.length);
    comps = new Vector(init_comps.length);
    colors = new Vector(init_colors.length);
    int i;

    for (i = 0; i < init_modes.length; i++)
      modes.addElement(init_modes[i]);
    for (i = 0; i < init_fixEncs.length; i++)
      fixEncs.addElement(init_fixEncs[i]);
    for (i = 0; i < init_comps.length; i++)
      comps.addElement(init_comps[i]);
    for (i = 0; i < init_colors.length; i++)
      colors.addElement(init_colors[i]);

  }

  /**
   * Linear scan returning the first entry with a matching id, or null when none matches.
   */
  protected encodingParam lookupParamFromID(int id, Vector v) {
    Enumeration el = v.elements();
    while (el.hasMoreElements()) {
      encodingParam entry = (encodingParam) el.nextElement();
      if (entry.id == id)
        return entry;
    }
    return null;
  }

  /**
   * Compares against the translated display name; a null argument matches nothing and yields null.
   */
  protected encodingParam lookupParamFromName(String name, Vector v) {
    Enumeration el = v.elements();
    while (el.hasMoreElements()) {
      encodingParam entry = (encodingParam) el.nextElement();
      if (entry.name.equals(name))
        return entry;
    }
    return null;
  }

  /**
   * Short-name counterpart used for config strings; returning null on no match is what triggers
   * the constructor's defaults.
   */
  protected encodingParam lookupParamFromShortname(String shortname, Vector v) {
    Enumeration el = v.elements();
    while (el.hasMoreElements()) {
      encodingParam entry = (encodingParam) el.nextElement();
      if (entry.shortname.equals(shortname))
        return entry;
    }
    return null;
  }

  /**
   * The cast holds because each Vector is filled from a single typed array.
   */
  protected encMode lookupModeFromID(int id) {
    return (encMode) lookupParamFromID(id, modes);
  }

  protected encFix lookupFixFromID(int id) {
    return (encFix) lookupParamFromID(id, fixEncs);
  }

  protected encCompression lookupCompFromID(int id) {
    return (encCompression) lookupParamFromID(id, comps);
  }

  protected encColorDepth lookupColorFromID(int id) {
    return (encColorDepth) lookupParamFromID(id, colors);
  }

  protected encMode lookupModeFromName(String name) {
    return (encMode) lookupParamFromName(name, modes);
  }

  protected encFix lookupFixFromName(String name) {
    return (encFix) lookupParamFromName(name, fixEncs);
  }

  protected encCompression lookupCompFromName(String name) {
    return (encCompression) lookupParamFromName(name, comps);
  }

  protected encColorDepth lookupColorFromName(String name) {
    return (encColorDepth) lookupParamFromName(name, colors);
  }

  protected encMode lookupModeFromShortname(String name) {
    return (encMode) lookupParamFromShortname(name, modes);
  }

  protected encFix lookupFixFromShortname(String name) {
    return (encFix) lookupParamFromShortname(name, fixEncs);
  }

  protected encCompression lookupCompFromShortname(String name) {
    return (encCompression) lookupParamFromShortname(name, comps);
  }

  protected encColorDepth lookupColorFromShortname(String name) {
    return (encColorDepth) lookupParamFromShortname(name, colors);
  }

  /**
   * Each entry prints through encodingParam.toString; a null selection prints as null.
   */
  public String toString() {
    return new String("RFBEncoding mode=" + currentMode + ", fix=" + currentFix + ", compression=" + currentComp
        + ", color=" + currentColor + ", lossy=" + lossy);
  }

  /*
   * public protected query functions
   */

  public int[] getRFBEncodings(boolean honorAuto) {
    // The array always has four slots filled from index 0, and unused trailing slots stay 0; at
    // most two are ever written by the branches below.
    int[] encodings = new int[4]; // max size
    int index = 0;
    int encoding;

    // Passing honorAuto as false makes automatic mode produce the encoding for the current manual
    // selection instead.
    if (honorAuto && currentMode.id == modeAuto) {
      // Automatic mode always advertises level 6 with 8-bit color, whatever is currently selected.
      encCompression autoComp = lookupCompFromID(comprLevel6);
      encColorDepth autoColor = lookupColorFromID(color8Bit);

      if (this.supportHw) {
        // system supports decoding lrle
        encoding = 0; /* select lrle auto please in that case */
        encoding |= RFBproto.EncodingLRLEHard;
        // For 8-bit color the lossless LRLE subencoding is 3, so the second slot becomes
        // EncodingLRLEHard | (3 << EncodingParamSubencShift) | (6 << EncodingParamZLIBShift),
        // after EncodingAutomaticHW in slot 0.
        encoding |= (autoColor.rfbLRLESubencLossless << RFBproto.EncodingParamSubencShift);
        encoding |= (autoComp.rfbCompressLevel << RFBproto.EncodingParamZLIBShift);
        // set top level to reflect we have a hw engine for de/re compression
        encodings[index++] = RFBproto.EncodingAutomaticHW;
      } else {
        encoding = autoComp.rfbEncoding;
        // Without hardware the base is 7 with subformat 8 and level 6, preceded by
        // EncodingAutomaticSW.
        encoding |= (autoColor.subformat << RFBproto.EncodingParamSubencShift);
        encoding |= (autoComp.rfbCompressLevel << RFBproto.EncodingParamZLIBShift);
        // set top level to no hw support claimed
        encodings[index++] = RFBproto.EncodingAutomaticSW;
      }
      encodings[index++] = encoding;

    } else if (this.supportHw && currentComp.useLRLE == true) {
      // Every shown compression entry has useLRLE set, so with hardware support this branch
      // handles all non-automatic cases and never appends the tight-cache entry.
      encoding = 0; /* select lrle auto please */
      encoding |= RFBproto.EncodingLRLEHard;
      // The lossy flag picks between the color's two LRLE subencodings, for example 4 or 5 for
      // 16-color mode.
      if (lossy)
        encoding |= (currentColor.rfbLRLESubencLossy << RFBproto.EncodingParamSubencShift);
      else
        /* lossless subencoder selected */
        encoding |= (currentColor.rfbLRLESubencLossless << RFBproto.EncodingParamSubencShift);
      // The level is 0 for video and uncompressed and 1 to 9 for the numbered levels.
      encoding |= (currentComp.rfbCompressLevel << RFBproto.EncodingParamZLIBShift);
      // extra flag for the video optimized compression
      if (currentComp.id == comprVideo)
        encoding |= RFBproto.EncodingParamVideoOptMask;
      encodings[index++] = encoding;
    } else {
      /* manual mode */
      encoding = currentComp.rfbEncoding;
      // Example: level 2 with 8-bit color gives 7 | (8 << EncodingParamSubencShift) | (2 <<
      // EncodingParamZLIBShift).
      encoding |= (currentColor.subformat << RFBproto.EncodingParamSubencShift);
      encoding |= (currentComp.rfbCompressLevel << RFBproto.EncodingParamZLIBShift);
      // extra flag for the video optimized compression
      if (currentComp.id == comprVideo)
        encoding |= RFBproto.EncodingParamVideoOptMask;
      encodings[index++] = encoding;
      // Only levels 6 to 9 set useCache, adding EncodingUseTightCache as a second entry.
      if (currentComp.useCache)
        encodings[index++] = RFBproto.EncodingUseTightCache; // tight cache
    }
    return encodings;
  }

  /* Subencoding specific hints for decoder */
  public boolean isTightCacheUsed() {
    // Reads the flag of the current compression directly, whatever the mode or path taken by
    // getRFBEncodings.
    return currentComp.useCache;
  }

  public boolean isModeAuto() {
    return currentMode.id == modeAuto;
  }

  /**
   * With hardware, true in automatic mode or whenever the compression uses LRLE; without hardware,
   * true only outside automatic mode with 16-bit color selected.
   */
  public boolean needsTrueColor() {
    if (this.supportHw) {
      return (currentComp.useLRLE || currentMode.id == modeAuto);
    } else {
      return (currentMode.id != modeAuto && currentColor.needTrueColor);
    }
  }

  /*
   * public protected query functions for GUI list building
   */
  public String[] getFixNames() {
    // Display names in table order, matching what setFixEncoding looks up.
    String[] names = new String[fixEncs.size()];
    int i = 0;
    Enumeration el = fixEncs.elements();
    while (el.hasMoreElements()) {
      encFix entry = (encFix) el.nextElement();
      names[i++] = entry.name;
    }
    return names;
  }

  /**
   * Same ordering rule for compression names, as accepted by setCompression.
   */
  public String[] getCompressionNames() {
    String[] names = new String[comps.size()];
    int i = 0;
    Enumeration el = comps.elements();
    while (el.hasMoreElements()) {
      encCompression entry = (encCompression) el.nextElement();
      names[i++] = entry.name;
    }

    return names;
  }

  /**
   * Same ordering rule for color names, as accepted by setColorDepth and isColorPossible.
   */
  public String[] getColorNames() {
    String[] names = new String[colors.size()];
    int i = 0;
    Enumeration el = colors.elements();
    while (el.hasMoreElements()) {
      encColorDepth entry = (encColorDepth) el.nextElement();
      names[i++] = entry.name;
    }
    return names;
  }

  /*
   * public protected query functions for GUI list selection based on current mode
   */
  public String getCurrentFixName() {
    // Holds the configured preset even outside fix mode.
    return currentFix.name;
  }

  public String getCurrentCompName() {
    return currentComp.name;
  }

  public String getCurrentColorName() {
    return currentColor.name;
  }

  /**
   * Without hardware the color must appear in the current compression's supportedColors; for
   * example, with level 3 selected, "16 Bit Hicolor" is rejected while the 8-bit entry is allowed,
   * and an unknown name is rejected too.
   */
  public boolean isColorPossible(String name) {
    if (supportHw) {
      return true; /* all color modes possible due to hw lrle support */
    }
    encColorDepth color = lookupColorFromName(name);
    if (color == null)
      return false;
    for (int i = 0; i < currentComp.supportedColors.length; i++) {
      if (currentComp.supportedColors[i] == color.id)
        return true;
    }
    return false;
  }

  public boolean isHwSupported() {
    return this.supportHw;
  }

  public boolean isLossy() {
    return this.lossy;
  }

  /*
   * public protected setup functions for external access
   */
  public boolean setFixEncoding(String name) {
    encFix fix = lookupFixFromName(name);
    if (fix == null)
      return false;
    // Resolves the preset's compression and color ids; an id missing from the tables aborts with
    // false and leaves the selection untouched.
    encCompression comp = lookupCompFromID(fix.compression);
    encColorDepth color = lookupColorFromID(fix.color);
    if (comp == null || color == null)
      return false;
    // The return value reports whether anything changed, so callers can skip renegotiation.
    // Selecting the same preset again returns false. currentFix becomes the preset, and its
    // compression, color and lossy are copied.
    this.currentFix = fix;
    // Reference comparison works because every selection points into the same shared table
    // entries.
    if (currentComp != comp || currentColor != color || fix.lossy != lossy) {
      this.currentComp = comp;
      this.currentColor = color;
      this.lossy = fix.lossy;
      return true;
    }
    return false;
  }

  /**
   * Changes only the compression; currentFix and lossy are left as they are, and a name not in the
   * table returns false.
   */
  public boolean setCompression(String name) {
    encCompression comp = lookupCompFromName(name);
    if (comp == null)
      return false;
    if (currentComp != comp) {
      currentComp = comp;
      // on lrle always depth could be set
      // on non lrle manual mode have to validate, if selected
      // depth is still possible at selected compressions setup
      if (!this.supportHw) {
        // Example without hardware: switching from uncompressed with 16-bit color to level 2 finds
        // no 16-bit entry in colorDepths8421, so the color falls back to its first entry, 8-bit.
        boolean found = false;
        for (int i = 0; i < currentComp.supportedColors.length; i++) {
          if (currentComp.supportedColors[i] == currentColor.id) {
            found = true;
          }
        }
        if (!found) { // revert to something useable...
          currentColor = lookupColorFromID(currentComp.supportedColors[0]);
        }
      }
      return true;
    }
    return false;
  }

  /**
   * Does not consult supportedColors; isColorPossible is the separate check for whether a depth
   * suits the current compression.
   */
  public boolean setColorDepth(String name) {
    encColorDepth color = lookupColorFromName(name);
    if (color == null)
      return false;
    if (currentColor != color) {
      currentColor = color;
      return true;
    }
    return false;
  }

  public boolean setLossyState(boolean lossy) {
    // Returns false on no change so callers can skip resending encodings.
    if (this.lossy == lossy)
      return false;
    this.lossy = lossy;
    return true;
  }

}
