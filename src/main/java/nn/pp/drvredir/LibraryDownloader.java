package nn.pp.drvredir;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Calendar;

import nn.pp.rc.T;

class LibraryDownloader {
	private static void debug(String text) {
	}

	/**
	 * getFileSuffix
	 * returns the filetype/suffix of the native code
	 * depending on the OS
	 *
	 * @returns suffix of native binary file
	 * @throws Exception if OS is not supported
	 */
	private String getFileSuffix() throws Exception {
		// Only Windows is supported. On any other OS, every public method fails with this
		// IOException before any I/O happens.
		if(System.getProperty("os.name").startsWith("Windows"))
			return ".dll";

		throw new IOException(T.__("Not supported by Operating System"));
	}

	/**
	 * buildSourceFileName
	 *
	 * @returns the full filename for the native code
	 */
	private String buildSourceFileName() throws Exception {
		return "DrvRedirNative" + getFileSuffix();
	}

	/**
	 * getTimeString
	 *
	 * @returns string containing the current time
	 */
	private String getTimeString() {
		// Builds a yyyyMMdd-HHmmss stamp. Calendar months start at 0, hence the +1, and each field
		// below 10 gets a leading zero, so month 3 becomes "03".
		Calendar cal = Calendar.getInstance();
		int year = cal.get(Calendar.YEAR);
		int month = cal.get(Calendar.MONTH) + 1;
		int day = cal.get(Calendar.DAY_OF_MONTH);
		int hour = cal.get(Calendar.HOUR_OF_DAY);
		int minute = cal.get(Calendar.MINUTE);
		int second = cal.get(Calendar.SECOND);

		String ret = new String("");
		ret += year;
		if(month < 10) ret += "0";
		ret += month;
		if(day < 10) ret += "0";
		ret += day;
		ret += "-";
		if(hour < 10) ret += "0";
		ret += hour;
		if(minute < 10) ret += "0";
		ret += minute;
		if(second < 10) ret += "0";
		ret += second;

		return ret;
	}


	/**
	 * downloadtolocal
	 * downloads the content from the given InputStream and
	 * copies it to a temporary file of type .dll
	 *
	 * @param is InputStream for the native code
	 *
	 * @returns File object referring to the temporary file
	 * @throws Exception on not returning correct data
	 */
	private File downloadToLocal(InputStream is) throws Exception {
		File localfile = null;

		// createTempFile inserts a unique part after the prefix, so two downloads within the same
		// second still get distinct files.
		localfile = File.createTempFile("DrvRedir-" + getTimeString() + "-" , getFileSuffix());
		FileOutputStream os = new FileOutputStream(localfile);

		byte temp[] = new byte[4096];
		int read;
		int totally_read = 0;

		try {
			while((read = is.read(temp)) != -1) {
				os.write(temp, 0, read);
				totally_read += read;
			}
		} finally {
			os.close();
			is.close();
		}
		debug("Downloaded " + totally_read + " bytes of native code to " + localfile.getCanonicalPath() + ".");

		return localfile;
	}


	/**
	 * downloadFromWeb
	 * downloads the native code from the server named in the given URL
	 *
	 * @param appletUrl String containing the URL
	 *
	 * @returns File object referring to the temporary file
	 * @throws Exception on not returning correct data
	 */
	public File downloadFromWeb(String appletUrl) throws Exception {
		String url_string = new String(appletUrl);
		// A slash is added only when missing, so base "a/b" and base "a/b/" both give
		// "a/b/DrvRedirNative.dll".
		if(!appletUrl.endsWith("/"))
			url_string += "/";
		url_string += buildSourceFileName();
		debug("Loading DriveRedirection from " + url_string);

		URL url = new URL(url_string);
		URLConnection conn = url.openConnection();

		conn.connect();

		InputStream is = conn.getInputStream();

		return downloadToLocal(is);
	}


	/**
	 * downloadFromLocalFile
	 * Downloads the native code from "local" (project) directory
	 *
	 * @returns File object referring to the temporary file
	 * @throws Exception on not returning correct data
	 */
	public File downloadFromLocalFile() throws Exception {
		// This is a relative name, resolved against the process working directory.
		File sourceFile = new File(buildSourceFileName());
		FileInputStream is = new FileInputStream(sourceFile);

		debug("Loading DriveRedirection from file " + sourceFile.getCanonicalPath());

		return downloadToLocal(is);
	}
}
