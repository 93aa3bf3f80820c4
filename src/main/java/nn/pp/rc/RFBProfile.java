/*
 * Holds connection settings as public fields that callers fill in directly. The initial values
 * apply to whatever is left unset: port 443 for the primary and SSL ports, norbox "no", no trial
 * and error, a shared desktop, one redirected drive and replay ids of -1.
 */
package nn.pp.rc;

import java.util.Date;

/**
 * Connection settings of one console or drive redirection session, filled by the loader or the
 * shell plug-in.
 */
public class RFBProfile {
  public String remoteHost;
  public String realRemoteHost;
  public String username;
  public String password;
  public String connectId;
  public String proxyHost;
  public String protocol_version;
  public String norbox = "no";
  public String norbox_ipv4target;
  public String norbox_ipv6target;

  public int primaryPort = 443;
  public int secondaryPort;
  public int sslPort = 443;
  public int proxyPort;
  public int portId;
  public int driveRedirectionNoDrives = 1;
  public int replaySessionID = -1;
  public int replayCimId = -1;

  public boolean useProxy;
  public boolean sslRequired;
  public boolean noTrialAndError = true;
  public boolean shareDesktop = true;
  public boolean initialMoniMode;
  public boolean driveRedirection;
  public boolean forensicConsole;
  public boolean forensicNoKeyboard;
  public boolean forensicFilterKeyboard;

  public RFBEncoding encoding;
  public Date replayStartTime;
  public Date replayEndTime;

  /**
   * All settings but the password.
   */
  public String toString() {
    // Neither connectId, the norbox targets, the drive, replay and forensic settings appear in
    // this summary. trialanderror prints the inverse of noTrialAndError, and the proxy shows
    // host:port only when useProxy is set.
    return "host=" + remoteHost + " realhost=" + realRemoteHost + " port=" + primaryPort
      + " sslport=" + sslPort + " secondaryport=" + secondaryPort + " user=" + username
      + " proxy=" + (useProxy ? proxyHost + ":" + proxyPort : "none") + " ssl=" + sslRequired
      + " trialanderror=" + !noTrialAndError + " norbox=" + norbox + " version=" + protocol_version
      + " portid=" + portId + " shared=" + shareDesktop + " monitor=" + initialMoniMode
      + " encoding=" + encoding;
  }
}
