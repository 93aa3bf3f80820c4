package nn.pp.rc;

import java.io.PrintStream;
import java.net.Socket;

/**
 * Abstract class for connecting to SSL.
 */
abstract class SSLConnector {
	protected PrintStream logger;

	public String error;

	/** Subclasses have to implement this method */
	public abstract Socket connect(String host, int port); 

	public String protocol;

	/**
	 * Looks for the implementation by name and instantiates it via reflection,
	 * so the implementation class is only loaded when it is needed.
	 */
	public static SSLConnector getConnector(String implid, PrintStream logger, String protocol) {
		SSLConnector con = null;

		try {
			String className = "nn.pp.rc." + implid + "_SSLConnector";

			con = (SSLConnector) Class.forName(className).newInstance();
			con.logger = logger;
			con.protocol = protocol;
		} catch (Throwable e) {
			logger.println(protocol + ": " + "getSSLConnector: " + e);
		}

		return con;
	}

}
