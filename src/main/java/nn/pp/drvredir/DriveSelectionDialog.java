/*
 * Builds a modal dialog that lists the drives reported by a DrvRedirNative, lets the user pick one
 * and optionally enable write support, and centres itself over its parent or the screen. The
 * constructor lays out the widgets before filling the combo box, because addAvailableDrives writes
 * into drvChoice. After the dialog is hidden, callers read ok, drive and writeSupport. drive and
 * writeSupport are set only when OK is pressed with an entry selected. writeSupport falls back to
 * false if the warning is not answered with yes.
 */
package nn.pp.drvredir;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.PrintStream;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import nn.pp.rc.ConfirmDialog;
import nn.pp.rc.T;

/**
 * Simple dialog to select a drive for
 * Drive Redirection.
 */

class DriveSelectionDialog extends JDialog implements ActionListener {
    DrvRedirNative drvNative;
    PrintStream logger;

    JComboBox           drvChoice;
    JButton             refreshButton;
    JCheckBox           writeBox;
    JButton             okButton;
    JButton             cancelButton;
    /**
     * True only after OK with a selected entry; Cancel resets it to false, and closing the window
     * any other way leaves its last value.
     */
    boolean             ok=false;

    boolean writeSupport;

    String drive;
    /**
     * Parallel to the combo box: entry i of drvChoice is drives[i]. It is null when the native
     * side reports no drives.
     */
    Drive[] drives;

    //------------------------------------------------------------------------
    // Constructor
    //------------------------------------------------------------------------

    DriveSelectionDialog(Frame parent, DrvRedirNative nat, PrintStream log) {
        super(parent, T.__("Select a drive to redirect"), true);
        drvNative = nat;
        logger = log;
        addLayout();
        addAvailableDrives();
        this.pack();
        Rectangle parBounds;
        // Centring example: a parent at x=100 with width 800 and a dialog 300 wide gives x =
        // 100+400-150 = 350. Math.max clamps to 0 when the dialog is wider than the reference
        // area.
        if (parent != null) parBounds = parent.getBounds();
        else {
            Dimension sd = Toolkit.getDefaultToolkit().getScreenSize();
            parBounds = new Rectangle(0,0,sd.width,sd.height);
        }

        Rectangle myBounds = getBounds();
        myBounds.x = Math.max(0, parBounds.x+parBounds.width/2-myBounds.width/2);
        myBounds.y = Math.max(0, parBounds.y+parBounds.height/2-myBounds.height/2);

        setBounds(myBounds);
    }

    private void addAvailableDrives() {
        // Without native access the combo box stays empty, so OK returns early on the selected
        // index of -1.
        if (drvNative == null) return;

        drives = drvNative.getAvailableDrives();

        // reset Entries
        drvChoice.removeAllItems();

        if (drives != null) {
            // Add names to choice
            for (int i=0;i<drives.length;i++) {
                drvChoice.addItem(drives[i].getNameAndDescription());
            }

            // getAvailableDrives returns null rather than an empty array when no letters come
            // back, so index 0 exists here.
            drvChoice.setSelectedIndex(0);
        } else {
            logger.println("No drives to redirect found.");
        }

    }

    private void addLayout() {
        setLayout(new BorderLayout());
        JPanel top = new JPanel(new FlowLayout(FlowLayout.CENTER));

        // Two-by-two grid: the combo box and refresh button fill the first row, and the checkbox
        // sits alone on the second.
        JPanel top1 = new JPanel(new GridLayout(2,2,5,5));
        top1.add(drvChoice = new JComboBox());
        top1.add(refreshButton = new JButton(T.__("Refresh List")));
        top1.add(writeBox = new JCheckBox(T.__("Enable Write support"), false));

        top.add(top1);
        add(top, BorderLayout.CENTER);

        // Panel for OK/Cancel
        JPanel bottom = new JPanel(new FlowLayout(FlowLayout.CENTER));
        bottom.add(okButton = new JButton(T.__("OK")));
        bottom.add(cancelButton = new JButton(T.__("Cancel")));
        add(bottom, BorderLayout.SOUTH);

        // submit listeners
        refreshButton.addActionListener(this);
        okButton.addActionListener(this);
        cancelButton.addActionListener(this);
    }

    //------------------------------------------------------------------------
    // ActionListener implementation
    //------------------------------------------------------------------------

    public void actionPerformed(ActionEvent e) {
        Object src = e.getSource();
        if (src == okButton) {
            int index = drvChoice.getSelectedIndex();
            // nothing selected
            if (index < 0) return;

            ok = true;
            // Takes the bare drive name from the array, not the combo text, which holds name and
            // description.
            drive = drives[index].getName();
            writeSupport = writeBox.isSelected();

            if (writeSupport) {
                ConfirmDialog dlg;
                dlg = new ConfirmDialog(T.__(
                    "Enabling Write Support is a very dangerous feature.\n" +
                    "The remote and the local operating system both will have\n" +
                    "write access to the media which could destroy all data on\n" +
                    "the drive. This should only be enabled with non-critical\n" +
                    "data. Are you sure that you want to enable Write Support?"),
                    T.__("Warning"), JOptionPane.WARNING_MESSAGE, true);

                // Centres the warning on the screen, not on this dialog.
                int x = (Toolkit.getDefaultToolkit().getScreenSize().width-dlg.getWidth())/2;
                int y = (Toolkit.getDefaultToolkit().getScreenSize().height-dlg.getHeight())/2;
                Point p = new Point(x,y);
                dlg.setLocation(p);

                dlg.setVisible(true);
                // A refusal drops write support only; the drive choice and ok stay accepted.
                if (!dlg.yes) {
                    writeSupport = false;
                }
            }

            setVisible(false);
        } else if (src == cancelButton) {
            ok = false;
            setVisible(false);
        } else if (src == refreshButton) {
            // Re-queries the native side and replaces all entries, which resets the selection to
            // the first drive.
            addAvailableDrives();
        }
    }

}
