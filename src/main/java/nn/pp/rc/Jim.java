package nn.pp.rc;

/**
 * Set by SIMTestApplication when the console runs as the CM test.
 */
public class Jim {
  /**
   * Static and false until set; nothing here sets it back.
   */
  public static boolean isCMTest = false;
}
