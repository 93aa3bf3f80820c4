/*
 * Lets a container show or hide drive redirection and a supplied thumbnail pane.
 */
package nn.pp.rc;

import java.awt.Panel;

public interface DriveRedirectionContainer {
  public void showDriveRedirection(boolean show);
  public void showThumbnailPane(boolean show, Panel thumbnailPane);
}
