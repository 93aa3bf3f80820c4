/*
 * Picks the protocol handler by reflection: characters 0-1 and 3-4 of protocol_version name class
 * RFBHandler_major_minor; any failure prints a trace and returns null.
 */
package nn.pp.rc;

class RFBHandlerFactory {
  @SuppressWarnings("deprecation")
  public static RFBHandler loadRfbHandler(RFBProfile profile) {
    try {
      String major, minor;
      major = profile.protocol_version.substring(0, 2);
      minor = profile.protocol_version.substring(3, 5);
      String className = "nn.pp.rc.RFBHandler_" + major + "_" + minor;
      return (RFBHandler) (Class.forName(className).newInstance());
    }
    catch (Throwable e) {
      e.printStackTrace();
      return null;
    }
  }
}
