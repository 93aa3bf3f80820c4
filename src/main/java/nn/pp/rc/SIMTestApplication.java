/*
 * Runs a one-shot video test against the host given as the first argument and turns its outcome
 * into the process exit status. Parameters are read the same way as in RemoteConsoleApplication.
 * The console opens in a frame with a static test flag set, then the code waits for the panel to
 * report a video result, sends a DVO string through the panel, closes the frame and exits. A
 * timeout, or an exception before a result arrives, ends with status 99.
 */
package nn.pp.rc;

import java.awt.DisplayMode;
import java.awt.Font;
import java.awt.GraphicsDevice;
import java.awt.Panel;
import java.text.MessageFormat;

import javax.swing.UIManager;

public class SIMTestApplication implements ParameterReader {
	GraphicsDevice graphicsDevice;
	DisplayMode orgdm;
	private String params[];
	private RemoteConsoleLoader loader;
	
    public void parameterError(String message)
        throws Exception {
        throw new Exception(message);
    }

    public String getRemoteHost() throws Exception {
        return readParameter("HOST", true);
    }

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

    public SIMTestApplication(String params[]) {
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

	public static void main(String[] params) {
		
		String host = params[0];
		// 99 is the exit status unless a test result is obtained; the catch block exits with
		// whatever value result holds by then.
		int result = 99;
		
		String conf[]={
	            "/host", host,
	            "/port", "443",
	            "/username", "ADMIN",
	            "/password", "ADMIN",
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
		};
		
		SIMTestApplication app = new SIMTestApplication(conf);
		
		app.setLookAndFeel();
		
		app.getRemoteConsole();
		
		try {
			// The static test flag is set before the console is initialized and started.
			Jim.isCMTest = true;
			app.runRemoteConsole(true, true);
			
			result = app.getTestVideoResult();
			
			app.sendDVOString();
			
			app.close();
			
			System.out.println("result =" + result);
			
			// The test result itself becomes the process exit status.
			System.exit(result);
			
		} catch (Exception e) {
			e.printStackTrace();
			System.exit(result);
		}
		
	}

	/**
	 * Polls the panel's availability flag once a second. Because count is compared before it is
	 * incremented, the 32nd failed check returns 99, after about 32 seconds. An interrupted sleep
	 * is ignored and still counts.
	 */
	public int getTestVideoResult() {
		int count = 0;
		while(!loader.scpanel.isTestVideoResultAvailable) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException ex) {
			}
			
			if (count++ > 30) {
				return 99;
			}
		}
		
		return loader.scpanel.testVideoResult;
	}
	
	public void sendDVOString() {
		loader.scpanel.sendDVOString();
	}

	public void setLookAndFeel() {
		try { // for Xp look&feel
			UIManager.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
		} catch (Exception e) {// ignore
		}
		UIManager.put("InternalFrame.titleFont", new Font("Serif", Font.BOLD, 12));
	}

	/**
	 * Relies on scframe, which exists only because runRemoteConsole was called with inFrame true.
	 */
	public void close() {
		loader.scframe.close();
	}
}
