/*
 * Builds the drive redirection area: one row per drive, each a DrvRedirSettingsPanel above its own
 * log pane, stacked in a grid inside a titled border. The constructor only shows a waiting label.
 * open loads one DrvRedirNative per drive, stores null for any that fails, then swaps the label
 * for the rows. codeLoaded turns later open calls into no-ops. The remaining methods pass closing,
 * disabling and button state on to the per-drive settings panels once those exist.
 */
package nn.pp.drvredir;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

import nn.pp.rc.CloseablePanel;
import nn.pp.rc.FocusHandler;
import nn.pp.rc.Logger;
import nn.pp.rc.RFBProfile;
import nn.pp.rc.T;

/**
 * Panel with Drive Redirection user interface.
 */

public class DrvRedirPanel extends CloseablePanel implements FocusHandler {

    /** number of redirectable drives */
    int msNo = 0;


    /**
     * All these arrays have msNo slots indexed by drive number; loadPanels creates the first
     * three, while the constructor and setNumberOfDrives create drvAccess.
     */
    DrvRedirSettingsPanel[] settingsPanels;
    Logger[]                logpanes;
    PrintStream[]           loggers;
    DrvRedirNative[]        drvAccess; 

    JPanel mainPanel;
    JLabel initLabel;
    URL codeBase;
    RFBProfile profile;
    public boolean codeLoaded = false;
    boolean debug = true;
    JPanel drvPanel;
    JLabel drvTitle;

    // Constructor
    public DrvRedirPanel(URL codeBase, RFBProfile profile) {

        this.profile = profile;
        this.codeBase = codeBase;
        
        // Must come before addLayout, which sizes the grid from msNo.
        msNo = profile.driveRedirectionNoDrives;

        addLayout();

        // Slots stay null until open loads the native code.
        drvAccess = new DrvRedirNative[ msNo ]; 
        initLabel = new JLabel(T.__("Please wait for the Drive Redirection to load."));
        add(initLabel, BorderLayout.CENTER);
    }

    /**
     * Replaces drvAccess with fresh null slots, discarding any loaded instances; mainPanel keeps
     * the grid addLayout built.
     */
    public void setNumberOfDrives(int num) {
        msNo = num;
        drvAccess = new DrvRedirNative[ msNo ]; 
    }
    
    public void open( Frame frame ) {
                
        if (! codeLoaded ) {
            try {
                // Packs the frame while only the waiting label is shown, before the libraries
                // load.
                frame.pack();
                for(int i=0; i<msNo; i++) {
                    try {
                        // Each drive gets its own DrvRedirNative, though the library itself is
                        // loaded only once per JVM.
                        drvAccess[i] = loadNativeCode( codeBase );
                    }
                    catch (Exception e) {
                        drvAccess[i] = null;
                    }
                }            
                remove(initLabel);
                loadPanels(profile);
            }
            catch (Exception e) {
                // Reached only if loadPanels throws, since per-drive load failures are caught
                // inside the loop; the error text then takes the rows' place.
                remove(initLabel);
                add(new Label(T.__("Drive Redirection not available")+": "+e.getMessage()), BorderLayout.CENTER);
            } 
        }
        // Set even after a failure, so loading is never retried.
        codeLoaded = true;
    }
        
    private void addLayout() {
        
        setLayout(new BorderLayout());

        drvTitle = new JLabel("Drive Redirection", JLabel.CENTER);
        drvTitle.setFont( new Font("Helvetica", Font.BOLD+Font.ITALIC, 14) );

     
        // One column with one row per drive, using msNo as it stands when the constructor runs.
        mainPanel = new JPanel( new GridLayout( msNo, 1 ) );
    }

       
    public void loadPanels(RFBProfile profile) {
                                
        settingsPanels = new DrvRedirSettingsPanel[ msNo ];            
        logpanes = new Logger[ msNo ];
        loggers = new PrintStream[ msNo ];
        
	for (int i=0; i<msNo; i++) {
	    JPanel panel = new JPanel( new BorderLayout() );
            
            // Each drive gets its own log pane and the PrintStream that feeds it, which its
            // settings panel then writes to.
            logpanes[i] = new Logger("", this, debug);
            loggers[i] = logpanes[i].getPrintStream();

            // Passes the drive count, this drive's index and its native access, which is null if
            // loading failed.
            settingsPanels[i] = new DrvRedirSettingsPanel( profile, loggers[i], 
                                                        msNo, i, drvAccess[i] );
                        
            panel.add(settingsPanels[i], BorderLayout.NORTH);

            JPanel logpaneContainer = new JPanel();
            logpaneContainer.setLayout(new  BorderLayout(3, 1)); 
                        
            logpaneContainer.add(logpanes[i], BorderLayout.CENTER);
            // The empty east label plus the 3-pixel horizontal gap set above leave space on the
            // log pane's right.
            logpaneContainer.add(new Label(""), BorderLayout.EAST);
                        
            panel.add( logpaneContainer, BorderLayout.CENTER );            

            mainPanel.add( panel );
        }

	// BorderLayout lets the drive rows fill the panel, so the log lines (which ask for no space) get room
	drvPanel = new JPanel( new BorderLayout() );
	drvPanel.setBorder( BorderFactory.createTitledBorder( T.__("Drive Redirection") ) );
	drvPanel.add( mainPanel );

	add( drvPanel, BorderLayout.CENTER );
    }


    //------------------------------------------------------------------------
    // Loading native code
    //------------------------------------------------------------------------
    private DrvRedirNative loadNativeCode( URL codeBase ) throws Exception {
        // The constructor loads the library first, which the native isSupportedByOSVersion call
        // needs.
        DrvRedirNative drvAccess = new DrvRedirNative( codeBase );

        if (!drvAccess.isSupportedByOSVersion()) {
            throw new IOException(T.__("Windows Version not supported."));
        }
        return drvAccess;
    }

    
    public void close() {
        if(settingsPanels != null) {
            for(int i=0; i<settingsPanels.length; i++) {
                // Before loadPanels runs there are no panels, and nothing is closed.
                settingsPanels[i].close();
            }
        }
        
    }

    public void setEnabled(boolean b) {
        // Only disabling reaches the settings panels; enabling affects this panel alone and leaves
        // each drive's own controls as they were.
        if(! b && settingsPanels != null) {
            for(int i=0; i<settingsPanels.length; i++) {
                settingsPanels[i].setEnabled(b);
            }
        }
        super.setEnabled(b);
    }

    public void handleFocus(Component c) {
        
    }

    
    /**
     * Same as open(Frame) but without packing a frame; a load error shows as a JLabel instead of
     * an AWT Label.
     */
    public void open() {
        if (! codeLoaded ) {
            try {
                // As in open(Frame), a drive whose native code fails to load offers ISO only.
                for(int i=0; i<msNo; i++) { 
                    try {
                        drvAccess[i] = loadNativeCode( codeBase );
                    }
                    catch (Exception e) {
                        drvAccess[i] = null;
                    }
                }
                remove(initLabel);
                loadPanels(profile);
            }
            catch (Exception e) {
                remove(initLabel);
                add(new JLabel(T.__("Drive Redirection not available")+": "+e.getMessage()), BorderLayout.CENTER);
            }
        }
        codeLoaded = true;
    }
    public void emptyTitledBorder() {
        // Needs loadPanels to have run, because drvPanel is created there.
        drvPanel.setBorder( BorderFactory.createTitledBorder( "" ) );
    }    

    public void setDriveConnectButtonEnabled(int driveNo, boolean isEnabled) {
        // driveNo must lie between 0 and msNo-1; the checks only cover panels that have not been
        // created yet.
        if(settingsPanels != null && settingsPanels[driveNo] != null) {
            settingsPanels[driveNo].setConnectButtonEnabled( isEnabled );
        }
    }

    public boolean isDriveConnectButtonEnabled(int driveNo) {
        if(settingsPanels != null && settingsPanels[driveNo] != null) {
            return settingsPanels[driveNo].isConnectButtonEnabled();
        }
        // Panels that are not loaded yet report false.
        return false;
    }

    public void setDriveDisconnectButtonEnabled(int driveNo, boolean isEnabled) {
        if(settingsPanels != null && settingsPanels[driveNo] != null) {
            settingsPanels[driveNo].setDisconnectButtonEnabled( isEnabled );
        }
    }

    public boolean isDriveDisconnectButtonEnabled(int driveNo) {
        if(settingsPanels != null && settingsPanels[driveNo] != null) {
            return settingsPanels[driveNo].isDisconnectButtonEnabled();
        }
        // Panels that are not loaded yet report false.
        return false;
    }
}
