/*
 * Implements the "dr" shell command, which redirects a local ISO file or a local Windows drive to
 * one of two virtual drive slots on the device at the configured IP. execute first checks that the
 * device supports virtual media, then dispatches on the first parameter (list, iso or drv) and
 * validates the remaining arguments. setISORedir and setDRVRedir each build an RFBProfile from the
 * shared config credentials and connect a lightweight handler. The command is offered only in
 * shell mode, and its messages say the redirection ends when the shell is left.
 */
package nn.pp.drvredir;

import com.velvera.ipmi.IPMIMessagingCommand;
import com.velvera.ipmi.blade.BladeSystemEntity;
import com.velvera.ipmi.blade.CMMModuleEntity;
import com.velvera.ipmi.text.CommandPlugIn;
import com.velvera.ipmi.text.MOut;

import java.io.IOException;

import nn.pp.rc.RFBProfile;

/**
 * Used for the shell mode
 */
public class DrvRedirPlugIn extends CommandPlugIn {
	public DrvRedirPlugIn() {
	}

	/**
	 * Returns sub-commands needed for tab completion.
	 *
	 * @return the sub-commands needed for tab completion.
	 */
	@Override
	public String[] getSubCommandsForTabCompletion() {
		// These completion words are the three sub-commands that execute accepts, matched there
		// case-insensitively.
		return new String[] {"list", "iso", "drv"};
	}

	/**
	 * This method is executed by the main command.
	 *
	 * @throws Exception if error occurs.
	 */
	@Override
	public void execute() throws Exception {

		// The device check runs before any argument parsing, so on an unsupported device or slave
		// CMM the user sees only this message, even for a bare "dr".
		if (!this.isVirtualMediaSupported()) {
			this.printSlaveCMMUnavailableMessage();
			return;
		}

		// parameters is inherited from CommandPlugIn; null and empty are both treated as a request
		// for usage.
		if (parameters == null || parameters.length == 0) {
			usage();
			return;
		}

		String subCommand = parameters[0];
		if(subCommand.equalsIgnoreCase("list")) {
			// The test is a case-insensitive search for "win" anywhere in os.name; the drive
			// listing below uses DrvRedirNative.
			if (System.getProperty("os.name").toLowerCase().indexOf("win") == -1) {
				MOut.println("Drive list doesn't support on this OS(" +
						System.getProperty("os.name") + ").\n" + "Only Windows platform supported");
				return;
			}
			listAvailableDrive();
		}
		else if(subCommand.equalsIgnoreCase("iso")) {
			if (parameters.length < 3) {
				isoUsage();
				return;
			}
			String driveID = parameters[1];
			String filename = parameters[2];
			// Only the exact strings "1" and "2" pass, so the parseInt below cannot throw; for
			// example "01" or " 1" is rejected here.
			if (!driveID.equals("1") && !driveID.equals("2")) {
				MOut.print("Drive ID should 1 or 2");
				return;
			}
			setISORedir(Integer.parseInt(driveID), filename);
		}
		else if(subCommand.equalsIgnoreCase("drv")) {
			if (System.getProperty("os.name").toLowerCase().indexOf("win") == -1) {
				MOut.println("Drive redirection doesn't support on this OS(" +
						System.getProperty("os.name") + ").\n" + "Only Windows platform supported");
				return;
			}
			if (parameters.length < 3) {
				drvUsage();
				return;
			}

			String driveID = parameters[1];
			String driveLetter = parameters[2];
			boolean isWriteSupport = false;


			if (!driveID.equals("1") && !driveID.equals("2")) {
				MOut.print("Drive ID should 1 or 2");
				return;
			}
			// The write flag is optional; any fourth word other than "enable" in any case leaves
			// writing off, so "dr drv 1 e yes" is read-only.
			if (parameters.length >= 4 &&
					parameters[3].equalsIgnoreCase("enable")) {
				isWriteSupport = true;
			}
			setDRVRedir(Integer.parseInt(driveID), driveLetter, isWriteSupport);
		}
		else {
			// An unknown sub-command prints the general usage rather than an error.
			usage();
			return;
		}
	}

	public boolean isVirtualMediaSupported() {
		// A null GUID, meaning no GUID was returned for the IP, counts as unsupported.
		byte[] guid = IPMIMessagingCommand.getSystemGUIDByIP(config.getIp());
		if (guid == null) return false;

		// A CMM GUID is checked first and is supported only while a connected CMM reports master
		// status; every other recognized GUID type is decided without querying the blade system.
		if (IPMIMessagingCommand.isCMMGUID(guid)) {
			if (isCurrentCMMMaster())
				return true;

			return false;
		}

		if (IPMIMessagingCommand.isPepperconGUID(guid)) {
			return true;
		}

		if (IPMIMessagingCommand.isPepperconNoneKVMGUID(guid)) {
			return true;
		}

		if (IPMIMessagingCommand.isSIMBL(guid)) {
			return true;
		}

		// An OSA GUID and any GUID matching none of the checks above both yield false.
		if (IPMIMessagingCommand.isOSAGUID(guid)) {
			return false;
		}

		return false;
	}

	public boolean isCurrentCMMMaster() {
		BladeSystemEntity blsys = new BladeSystemEntity(config, 10, 2, 2, 2, 4);
		// All blade queries are switched off except the CMM module query, so getData fetches only
		// the CMM state read below.
		blsys.setEnableAllQuery(false);
		blsys.setIsQueryCMMModuleEntity(true);
		blsys.getData();

		// Only the first two CMM entries are examined; the first connected one whose master/slave
		// value is 0x00 makes this true.
		for (int i = 0; i < 2; i++) {
			CMMModuleEntity cmm = blsys.getCmmModules()[i];
			if (cmm.isConnected() && cmm.getMasterSlave() == 0x00)
				return true;
		}

		return false;
	}

	public void printSlaveCMMUnavailableMessage() {
		MOut.println("This function is unavailable for this device or slave CMM.");
	}

	/**
	 * Prints the usage.
	 */
	public void usage() {
		MOut.printf("Available commands:\n", new Object[0]);

		MOut.printf("%-25s \t %-20s \n", new Object[] { "dr list",
		"List available local drive"});
                MOut.printf("%-48s\t %-20s \n", new Object[] { "dr iso <drive ID> <path to iso file>",
			"Set ISO redirection"});
                MOut.printf("%-48s\t %-20s \n", new Object[] { "dr drv <drive ID> <drive Letter> [write ? enable]",
			"Set drive redirection"});
	}

	public void isoUsage() {
		MOut.printf("Available command:\n", new Object[0]);
                MOut.printf("%-48s\t %-20s \n", new Object[] { "dr iso <drive ID> <path to iso file>",
			"Set ISO redirection"});
                MOut.printf("example: dr iso c:\\cd.iso\n", new Object[0]);
		MOut.printf("This will extablish a ISO redirecion with you cd.iso\n", new Object[0]);
		MOut.printf("Note: If your path include space, please place double quote\n", new Object[0]);
		MOut.printf("      at begin and end of <path to iso file>\n", new Object[0]);
	}

	public void drvUsage() {
		MOut.printf("Available command:\n", new Object[0]);
                MOut.printf("%-48s\t %-20s \n", new Object[] { "dr drv <drive ID> <drive Letter> [write ? enable]",
			"Set drive redirection"});
		MOut.printf("Example 1: dr drv 1 d\n", new Object[0]);
		MOut.printf("This will establish a drive redirecion with your local d drive.\n", new Object[0]);
		MOut.printf("The write support is disabled\n", new Object[0]);
		MOut.printf("\n", new Object[0]);
		MOut.printf("Example 2: dr drv 1 e enable\n", new Object[0]);
		MOut.printf("This will establish a drive redirecion with your local e drive.\n", new Object[0]);
		MOut.printf("The write support is enabled\n", new Object[0]);
		MOut.printf("\nPlease use the \"dr list\" command to see available drives\n", new Object[0]);
	}

	public void listAvailableDrive() {
		try {
			// Any failure during native loading or drive enumeration is caught below, and only its
			// message is printed.
			DrvRedirNative drvn = new DrvRedirNative(null);
			Drive[] drives = drvn.getAvailableDrives();
			for (int i = 0; i < drives.length; i++) {
				System.out.println(drives[i].getNameAndDescription());
			}
		} catch (Exception ex) {
			MOut.println(ex.getMessage());
		}
	}

	public void setISORedir(int driveID, String filename) {
		RFBProfile rfbProfile = new RFBProfile();
		rfbProfile.remoteHost = config.getIp();
		rfbProfile.username = config.getUserName();
		rfbProfile.password = config.getPassword();
		// Two redirection drives are requested to match drive IDs 1 and 2; the handler gets a
		// zero-based slot, so ID 2 becomes index 1.
		rfbProfile.driveRedirectionNoDrives = 2;
		rfbProfile.driveRedirection = true;

		ConnectionHandlerLiteIso iso =
			new ConnectionHandlerLiteIso(rfbProfile, System.out, driveID - 1);

		try {
			// The ISO file is chosen before connecting; if either step throws, the message is
			// printed and "Done" is skipped.
			iso.chooseIsoFile(filename);
			iso.connect();
			MOut.println("Done");
			MOut.println("Note: The ISO redirection will stop once you quit shell mode");
		}
		catch (IOException ex1) {
			MOut.println(ex1.getMessage());
		} catch (Exception ex1) {
			MOut.println(ex1.getMessage());
		}
	}

	public void setDRVRedir(int driveID, String driveLetter, boolean isWriteSupport) {
		RFBProfile rfbProfile = new RFBProfile();
		rfbProfile.remoteHost = config.getIp();
		rfbProfile.username = config.getUserName();
		rfbProfile.password = config.getPassword();
		rfbProfile.driveRedirectionNoDrives = 2;
		rfbProfile.driveRedirection = true;

		try {
			ConnectionHandlerLiteDrive drv =
				new ConnectionHandlerLiteDrive(rfbProfile, System.out, driveID - 1);
			drv.chooseDrive(driveLetter, isWriteSupport);
			drv.connect();
			MOut.println("Done");
			MOut.println("Note: The drive redirection will stop once you quit shell mode");
		}
		catch (IOException ex1) {
			MOut.println(ex1.getMessage());
		} catch (Exception ex1) {
			MOut.println(ex1.getMessage());
		}

	}

	@Override
	public String getAlternateValue() {
		return null;
	}

	@Override
	public String getComment() {
		return "Drive redirection";
	}

	@Override
	public String getName() {
		// getName and getValue both return "dr", the word typed in the shell to run this command.
		return "dr";
	}

	@Override
	public String getValue() {
		return "dr";
	}

	@Override
	public boolean isSupportShellMode() {
		return true;
	}

	@Override
	public boolean isSupportCLIMode() {
		// Returning false keeps the command out of CLI mode, which fits redirections that last
		// only for the shell session.
		return false;
	}

	/**
	 * Main function.
	 *
	 * @param args program arguments
	 */
	public static void main(String[] args) {

	}

}
