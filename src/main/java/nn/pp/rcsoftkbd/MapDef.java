package nn.pp.rcsoftkbd;

/**
 * Each instance contains the unique identifier, a char linked with it and the
 * picture to be painted on the key.
 */
public class MapDef {
  
  public short keynr;
  public String keychar;
  public short imgidx;
  
  /**
   * Marks a key whose label is drawn from keychar as text instead of from a slice of the key
   * image.
   */
  public static final short NOIMAGE = -1;
  
  public MapDef(int keynr, String keychar, int imgidx) {
    this.keynr = (short)keynr;
    this.keychar = keychar;
    this.imgidx = (short)imgidx;
  }
  
  public MapDef(int keynr, String keychar) {
    this(keynr, keychar, NOIMAGE);
  }
}
