/*
 * Reads java.specification.version once into a single number and answers each feature test by
 * comparing with it; the instance is created on first request and shared.
 */
package nn.pp.rc;

/**
 * What the running virtual machine supports. The isJava1x tests mean "this version or later".
 */
public class JVMVersionInfo {
  private static JVMVersionInfo info;
  private int minor;

  private JVMVersionInfo() {
    String v = System.getProperty("java.specification.version", "1.0");
    try {
      // "1.4" gives 4 and "11" gives 11, so newer version strings pass every test; an unparsable
      // value gives 0 and fails them all.
      minor = v.startsWith("1.") ? Integer.parseInt(v.substring(2)) : Integer.parseInt(v);
    } catch (NumberFormatException e) {
      minor = 0;
    }
  }

  /**
   * Synchronized, so concurrent first calls create only one instance.
   */
  public static synchronized JVMVersionInfo getJVMVersionInfo() {
    if (info == null) info = new JVMVersionInfo();
    return info;
  }

  public boolean isJava13() { return minor >= 3; }
  public boolean isJava14() { return minor >= 4; }
  public boolean isJava15() { return minor >= 5; }
  public boolean isPJava() { return false; }
  public boolean isMSJava() { return false; }
  public boolean isNSJava() { return false; }
}
