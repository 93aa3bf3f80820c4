package nn.pp.rc;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * The output of a connection, unbuffered: every write goes to the socket at once. Counts the
 * bytes written for the traffic monitor.
 */
public class MonitoringOutputStream extends DataOutputStream implements MonitoringStream {

	public MonitoringOutputStream(OutputStream out) {
		super(out);
	}

	public final void writeUnsignedInt(long v) throws IOException {
		// Only the low 32 bits go out: 4294967295 is written as 0xFFFFFFFF.
		writeInt((int) v);
	}

	public final void writeUnsignedShort(int v) throws IOException {
		// Only the low 16 bits go out.
		writeShort(v);
	}

	public MonitorData getAndClearIn() {
		return new MonitorData(0);
	}

	public synchronized int getAndClearOut() {
		// written is DataOutputStream's own byte counter.
		int n = written;
		written = 0;
		return n;
	}
}
