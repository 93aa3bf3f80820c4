package nn.pp.rc;

import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The input of a connection: a DataInputStream that counts the bytes it gets for the traffic
 * monitor and takes bytes read ahead back (stall), handing them out again before any new ones.
 */
public class MonitoringDataInputStream extends DataInputStream implements MonitoringStream {

	/** Bytes pushed back by stall come first; bulk reads from the source are counted. */
	static class StallStream extends FilterInputStream {
		byte[] stalled = new byte[65536];
		int pos = 0;
		int end = 0;
		int count = 0;

		StallStream(InputStream in) {
			super(in);
		}

		public int read() throws IOException {
			// Stalled bytes are handed out before anything new and are not counted again.
			if (pos < end)
				return stalled[pos++] & 0xFF;
			// Not counted; callers reading byte by byte add these through increaseCounters.
			return in.read();
		}

		public int read(byte[] b, int off, int len) throws IOException {
			if (len == 0)
				return 0;
			if (pos < end) {
				int n = Math.min(len, end - pos);
				System.arraycopy(stalled, pos, b, off, n);
				pos += n;
				return n;
			}
			int n = in.read(b, off, len);
			if (n > 0)
				synchronized (this) {
					count += n;
				}
			return n;
		}

		public long skip(long n) throws IOException {
			if (pos < end) {
				int k = (int) Math.min(n, end - pos);
				pos += k;
				return k;
			}
			return in.skip(n);
		}

		public int available() throws IOException {
			return (end - pos) + in.available();
		}

		public boolean markSupported() {
			return false;
		}

		void stall(byte[] b, int off, int len) {
			if (len <= 0)
				return;
			// The new bytes go in front of any still unread. With 3 left and 2 stalled, the 2 end
			// up at 0..1, the 3 at 2..4, and end is 5.
			int rest = end - pos;
			// Grows to an exact fit when the 64 KiB buffer is too small.
			if (rest + len > stalled.length) {
				byte[] bigger = new byte[rest + len];
				System.arraycopy(stalled, pos, bigger, len, rest);
				stalled = bigger;
			} else {
				System.arraycopy(stalled, pos, stalled, len, rest);
			}
			System.arraycopy(b, off, stalled, 0, len);
			pos = 0;
			end = rest + len;
		}
	}

	private StallStream st;

	public MonitoringDataInputStream(InputStream in) {
		this(new StallStream(in));
	}

	private MonitoringDataInputStream(StallStream st) {
		super(st);
		this.st = st;
	}

	public final long readUnsignedInt() throws IOException {
		// For example, 0xFFFFFFFF reads as 4294967295, not -1.
		return readInt() & 0xFFFFFFFFL;
	}

	/** Counts bytes read one by one (the count covers bulk reads on its own). */
	public void increaseCounters(int n) {
		synchronized (st) {
			st.count += n;
		}
	}

	/** Gives len bytes of b back to the stream: the next reads return them first. */
	public void stall(byte[] b, int off, int len) {
		st.stall(b, off, len);
	}

	public MonitorData getAndClearIn() {
		// Synchronized with the counting in read, so no bytes are lost between reading and
		// clearing.
		synchronized (st) {
			MonitorData d = new MonitorData(st.count);
			st.count = 0;
			return d;
		}
	}

	public int getAndClearOut() {
		return 0;
	}
}
