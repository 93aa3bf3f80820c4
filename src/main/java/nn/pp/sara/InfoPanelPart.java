/*
 * The abstract base for a section of an InfoPanel. addLayout puts a bold header on top and an
 * optional source area at the bottom, then calls addPartLayout so the subclass can add its own
 * content. handleSasEvent fills the source labels from the event through InfoPanel helpers, then
 * passes the event to handlePartSasEvent.
 */
package nn.pp.sara;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.Label;
import java.awt.Panel;

import nn.pp.rc.FixedLabel;
import nn.pp.rc.SasEvent;

abstract class InfoPanelPart extends Panel {
  
  InfoPanel info;
  Label userLabel;
  Label sourceLabel;
  Label timeLabel;
  boolean hasSource;
  
  InfoPanelPart(InfoPanel info, boolean hasSource) {
    this.info = info;
    this.hasSource = hasSource;

  }

  void addLayout() {
    setLayout(new BorderLayout());
    
    Label header = new Label(getHeader());
    header.setFont(new Font("Helvetica", Font.BOLD, 12));
    add(header, "North");

    if (hasSource) {
      Panel sourcePanel = new Panel();
      sourcePanel.setLayout(new BorderLayout());
      // When localOnly is set, only the time label is created. userLabel and sourceLabel then stay
      // null, so setUser and setIp do nothing.
      if (!info.localOnly) {
	userLabel = new FixedLabel("xxxxxxxxxxxxxxxxxxxxxxxx");
	sourcePanel.add(userLabel, "North");
	
	sourceLabel = new FixedLabel("888.888.888.888");
	sourcePanel.add(sourceLabel, "Center");    
      }
      
      timeLabel = new FixedLabel("888.888.888.888");
      sourcePanel.add(timeLabel, "South");
      add(sourcePanel, "South");
    }

    addPartLayout();
  }

  /**
   * If this runs before addLayout, every label is still null, so only the subclass hook takes
   * effect.
   */
  void handleSasEvent(SasEvent evt) {
    if (userLabel != null)
      userLabel.setText(info.getEventUser(evt));
    if (sourceLabel != null)
      sourceLabel.setText(info.getEventIp(evt));
    if (timeLabel != null)
      timeLabel.setText(info.getEventTime(evt, false));
    handlePartSasEvent(evt);
  }

  protected void setUser(String user) {
    if (userLabel != null)
      userLabel.setText(user);
  }

  protected void setIp(String ip) {
    if (sourceLabel != null)
      sourceLabel.setText(ip);
  }

  protected void clearSource() {
    if (userLabel != null)
      userLabel.setText("");
    if (sourceLabel != null)
      sourceLabel.setText("");
    if (timeLabel != null)
      timeLabel.setText("");
  }

  abstract String getHeader();

  abstract void addPartLayout();
  abstract void handlePartSasEvent(SasEvent evt);
}
