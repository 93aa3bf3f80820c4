package nn.pp.rc;

import java.io.IOException;
import java.io.PrintStream;
import java.net.Socket;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.MessageFormat;

/**
 * Ueber diese Klasse sind die isSecure und secDesc Werte abrufbar
 *
 */
public class ErlaConnector {
  public RFBProfile profile;

  /**
   * These flags describe the last connection attempt made through this instance.
   */
  boolean isSecure = false;
  String secDesc = "";

  protected String sockerr = "";

  PrintStream logger;
  private String protocol;

  public ErlaConnector( RFBProfile profile, PrintStream logger, String protocol )  {
    this.profile = profile;
    this.logger = logger;
    this.protocol = protocol;
  }

  /**
   * Connects directly, not tunnelled and not via SSL!
   */
  public Socket connect( String host, int port ) {
    String hp = "" + host + ':' + port; 
    logger. println( protocol+": "+MessageFormat.format(T.__("trying connection to {0}"), hp) );
    Socket s = null;
    try {
      s = new Socket( host, port );
      logger. println( protocol+": "+MessageFormat.format(T.__("connected successfully to {0}"), hp) );
      // The flags are only updated on success; a failed attempt leaves the earlier values.
      isSecure = false;
      secDesc = T.__("Norm");
    }
    catch( Exception e ) {
      logger.println( protocol+": "+T.__("connect:")+" "+e );
      logger. println( protocol+": "+MessageFormat.format(T.__("connection FAILED to {0}"), hp) );
      sockerr = e.getMessage();
    }
    return s;
  }


  /**
   * Connects via given proxy in TUNNEL mode, not directly and not SSL!
   */
  public Socket connectProxy( String proxyHost, int proxyPort, String host, int port ) {
    String hp = "" + host + ':' + port; 
    String php = "" + proxyHost + ':' + proxyPort; 
    logger. println( protocol+": "+
      MessageFormat.format(T.__("trying to TUNNEL over proxy {0} to {1}"), php, hp) );
    Socket s = null;
    try {
      s = new TunnelSocket( proxyHost, proxyPort, host, port);
      logger. println( protocol+": "+
        MessageFormat.format(T.__("tunneled successfully to {0}"), hp) );
      // Marked secure as soon as the tunnel socket is created.
      isSecure = true;
      secDesc = T.__("tunneld SSL");
    }
    catch( Exception e ) {
      logger.println( protocol+": "+T.__("TUNNEL connect:")+" "+e );
      logger. println( protocol+": "+
        MessageFormat.format(T.__("TUNNEL connection FAILED to {0}"), hp) );
    }
    return s;
  }

  /**
   * Connects via SSL direct connect, not tunneled!
   * The SSL implementation is chosen by the running JVM version.
   */
  public Socket connectSSL( String host, int port ) {
    SSLConnector con = null;

    String sslimplid = null;
    JVMVersionInfo verInfo = JVMVersionInfo.getJVMVersionInfo();

    // The newest matching version is checked first; a JVM that matches none gets no SSL connector.
    if( verInfo.isJava15() )
      sslimplid = "JSSE15";
    else
    if( verInfo.isJava14() )
      sslimplid = "JSSE14";
    else
    if( verInfo.isJava13() )
       sslimplid = "JSSE10";
    else
    if( verInfo.isNSJava() )
       sslimplid = "NS";

    if( sslimplid != null )
      con = SSLConnector.getConnector( sslimplid, logger, protocol );

    if( null==con ) {
      sockerr = T.__("no SSL implementation available");
      logger.println( protocol+": "+T.__("SSL: WARNING:")+" "+sockerr );
      return null;
    }

    // Marked secure before connecting, so the flags stay set even when con.connect fails.
    isSecure = true;
    secDesc = T.__("SSL");

    Socket s = con.connect( host, port );
    sockerr = con.error;
    return s;
  }

  protected String binToHex( byte[] bin ) {
    String hex = "";
    int i;
    for( i = 0; i < bin.length; i++ ) {
      int b = bin[i] & 0xff;
      // Pads to two digits so each byte gives exactly two characters.
      if (b <= 0x0f) 
        hex += "0";
      hex += Integer.toHexString( b ).toUpperCase();
    }
    return hex;
  }
  /**
   * pos is position of response within response array 
   * @param challenge will be not changed
   * @throws IOException if MD5 is not available
   */
  protected void getChallengeResponse( byte[] challenge, byte[] response, int pos ) throws IOException {
    // STEP1: Create MD5 hash
    MessageDigest digest;
    try {
      digest = MessageDigest.getInstance( "MD5" );
    } catch( NoSuchAlgorithmException e ){
      throw new IOException( "Could not find MD5 algorithm." );
    }
    digest.update( challenge );
    // The length is the character count; with ISO-8859-1 it equals the byte count only while every
    // character maps to one byte.
    digest.update( profile.connectId.getBytes( "ISO-8859-1" ), 0, profile.connectId.length());
    byte[] hash = digest.digest();

    // STEP2: Transform binary hash to hex string
    String hashString = binToHex( hash );

    // STEP3: Transform hex string to bytes and put response to pos
    System.arraycopy( hashString.getBytes("ISO-8859-1"), 0, response, pos, hashString.length() );
  }
}
