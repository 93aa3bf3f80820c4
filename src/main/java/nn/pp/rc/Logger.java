package nn.pp.rc;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.PrintStream;

import javax.swing.JLabel;

/**
 * Status-line panel. Everything printed to its PrintStream goes to the history window in full, and
 * the label shows only the last line.
 */
public class Logger extends javax.swing.JPanel
{

	private boolean stdout;
	PrintStream mystream;
	JLabel stateline;
	HistoryFrame details;
	private boolean tiny = false;
	FocusHandler fh;

	public Logger (String text, FocusHandler fh, boolean stdout) {
		super(new BorderLayout());
		this.fh = fh;
		this.stdout = stdout;
		// No autoflush. That costs nothing here, because LoggerStream pushes each write straight
		// to the UI.
		mystream = new PrintStream(new LoggerStream(), false);

		stateline = new JLabel(text);
		details = new HistoryFrame(text);
		add(stateline, BorderLayout.CENTER);

		stateline.addMouseListener(new MouseAdapter()
			{
				public void mouseClicked(MouseEvent e)
				{
					// Only a double click opens the history window; single clicks are ignored.
					if(e.getClickCount() > 1)
					{
						Logger.this.fh.handleFocus((Component)e.getSource());
						Logger.this.details.show();
						Logger.this.details.toFront();
					}
				}
			}
		);

	}

	public PrintStream getPrintStream()
	{
		return mystream;
	}

	/**
	 * Asks for no space, so the layout gives the label whatever room the parent has left.
	 */
	public Dimension getPreferredSize()
	{
		return new Dimension(0, 0);
	}

	public void close()
	{
		details.close();
	}

	public void setTiny(boolean t)
	{
		// Skipping a call that changes nothing avoids removing or adding the label twice.
		if(tiny == t) return;
		tiny = t;
		if(t)
		{
			remove(stateline);
		}
		else
		{
			add(stateline, BorderLayout.CENTER);
		}
		// Re-lays out the panel after the label is removed or added back.
		validate();
	}

	class LoggerStream extends java.io.OutputStream
	{
		private boolean nltrunc = false;

		/**
		 * A single byte goes through write(byte[]) so it takes the same update path.
		 */
		public void write(int b) throws java.io.IOException
		{
  	byte buffer[] =
  	new byte[1];
  	buffer[0] = (byte)b;
  	write(buffer);
		}

		public void write(byte b[]) throws java.io.IOException
		{
  	// Bytes are decoded with the platform default charset.
  	String s = new String(b);
  	update(s);

		}

		public void write(byte[]b, int off, int len) throws java.io.IOException
		{
  	String s = new String(b, off, len);
  	update(s);
		}

		/**
		 * The history window gets the raw text. Tabs are turned into spaces only for the one-line
		 * label.
		 */
		private void update(String s)
		{
  	details.append(s);
  	String ns = s.replace('\t', ' ');
  	// a finished line is replaced by the next output, an unfinished one is extended
  	if(nltrunc)
  	{
    	stateline.setText(T.__(getLastLine(ns)));
  	}
  	else
  	{
    	stateline.setText(T.__(stateline.getText()+getLastLine(ns)));
  	}
		}

		/**
		 * Returns the text after the last newline, leaving out a trailing newline. It also sets
		 * nltrunc, so the next write replaces the label instead of extending it. For "a\nbc\n",
		 * endi drops from 5 to 4, the newline is found at index 1, and the result is "bc".
		 */
		private String getLastLine(String s)
		{
  	int endi = s.length();
  	if(endi == 0) return s;
  	if(s.charAt(endi-1) == '\n')
  	{
    	nltrunc = true;
    	// A lone "\n" yields "" while still marking the line as finished.
    	if(--endi == 0)
    	{
      	return "";
    	}
  	}
  	else
  	{
    	nltrunc = false;
  	}
  	int starti;
  	starti = s.lastIndexOf('\n', endi - 1);
  	return s.substring(starti<0 ? 0:starti+1 , endi);
		}

		public void flush() throws java.io.IOException
		{
		}

		public void close() throws java.io.IOException
		{}
	}

	public JLabel getStateline() {
		return stateline;
	}
}
