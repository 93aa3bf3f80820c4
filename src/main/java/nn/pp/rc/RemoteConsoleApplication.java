/*
 * Runs the remote console as a standalone program: main takes an IP address, user name and
 * password from the command line, builds a fixed flag/value parameter array and hands it to a
 * RemoteConsoleLoader. The class is also the loader's ParameterReader and answers every lookup by
 * scanning that array. Calls must come in order: the constructor stores the array,
 * getRemoteConsole creates the loader, and runRemoteConsole initializes it.
 */
package nn.pp.rc;

import com.velvera.ipmi.MessageCenter;

import java.awt.DisplayMode;
import java.awt.Font;
import java.awt.GraphicsDevice;
import java.awt.Panel;
import java.text.MessageFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.UIManager;

public class RemoteConsoleApplication implements ParameterReader {
	GraphicsDevice graphicsDevice;
	DisplayMode orgdm;
	private String params[];
	private RemoteConsoleLoader loader;
	
    /**
     * Throwing here lets a failed required lookup in readParameter stop the caller instead of
     * returning null.
     */
    public void parameterError(String message)
        throws Exception {
        throw new Exception(message);
    }

    public String getRemoteHost() throws Exception {
        return readParameter("HOST", true);
    }

    /**
     * Matches on a case-insensitive prefix: the stored name must begin with "/" or "-" plus the
     * requested name, and the value is the next element. The first match ends the scan, and a flag
     * in the last slot yields null.
     */
    public String readParameter(String reqName, boolean required)
        throws Exception {
        reqName = reqName.toUpperCase();

        String ret = null;

        for (int i = 0; i < params.length; i++) {
            String name = params[i].toUpperCase();
            if (name.startsWith("/" + reqName)
                || name.startsWith("-" + reqName)) {
                if (i + 1 < params.length)
                    ret = params[i + 1];
                break;
            }
        }

        if (ret == null && required) {
            parameterError(
                MessageFormat.format(
                    T.__("Required parameter \"{0}\" not found"),
                    reqName));
        }

        return ret;
    }

    /**
     * Counts the names basename0, basename1, and so on up to the first missing one, then reads
     * them into an array. With main's array, "hotkeyname_" gives one element, because an empty
     * value is not null.
     */
    public String[] readArrayParameter(String basename)
        throws Exception {
        int index;
        String s;
        // count consecutive indexed parameters
        for (index = 0;
            null != (s = readParameter(basename + index, false));
            index++) {
        }

        String[] hotkeys = new String[index];
        for (int i = 0; i < index; i++) {
            s = readParameter(basename + i, false);
            hotkeys[i] = s;
        }

        return hotkeys;
    }

    public RemoteConsoleApplication(String params[]) {
        this.params = params;
    }

    public Panel getRemoteConsole() {
        loader = new RemoteConsoleLoader(this, null);
        return loader;
    }

    public void runRemoteConsole(
        boolean inFrame,
        boolean start)
        throws Exception {

        loader.init(inFrame, null, null, start);
        
    }

	public static void main(String[] args) {
		MessageCenter.getInstance().deleteObservers();
		
		// With fewer than three arguments the program ends with status 0.
		if (args.length < 3) {
			System.exit(0);
		}
		
		String ip = args[0];
		String username = args[1];
		String password = args[2];
		
		if (!validateIP(ip)) {
			System.out.println("IP format erorr !");
			System.exit(1);
		}
		
		String conf[]={
                "/host", ip,
                "/port", "443",
                "/username", username,
                "/password", password,
                "/protocol_version", "01.16",
                "/DRIVE_REDIRECTION", "no",
                "/HOTKEY_0", "confirm Ctrl+Alt+Del",
                "/HOTKEYCODE_0", "36 f0 37 f0 4e",
                "/HOTKEYNAME_0", "",
                "/VS_PERM_STD","yes",
                "/VS_PERM_ADV","yes",
                "/SelEnc", "preconf",
                "/FixEnc", "lanhi",
                "/HWENC", "yes",
                "/MOUSESYNC_KEY", "Alt+F12", 
                "/MOUSESYNC_KEYCODE", "37 47",
                "/USE_IIP", "yes",
		};
		
		RemoteConsoleApplication app = new RemoteConsoleApplication(conf);
		
		app.setLookAndFeel();
		
		// This must come before runRemoteConsole, which uses the loader created here.
		app.getRemoteConsole();
		
		try {
			app.runRemoteConsole(true, true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void setLookAndFeel() {
		try { // for Xp look&feel
			UIManager.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
		} catch (Exception e) {// ignore
		}
		UIManager.put("InternalFrame.titleFont", new Font("Serif", Font.BOLD, 12));
	}
	
	public static boolean validateIP(String ip) {
	    Pattern ipPattern = Pattern.compile("\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}");
	    Matcher m = ipPattern.matcher(ip);
	    return m.matches();       
	}
}
