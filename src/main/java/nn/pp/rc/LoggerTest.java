/*
 * Builds a frame holding a Logger between two buttons: one prints a caught exception's stack trace
 * into the logger's stream, the other throws from its handler. The stream lives in the static
 * field s, which only the constructor sets, so main must construct the frame before writing its
 * two lines.
 */
package nn.pp.rc;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.PrintStream;

public class LoggerTest extends java.awt.Frame
{
	/**
	 * Shared by the button listener and main; it is null until a LoggerTest has been constructed.
	 */
	static PrintStream s;
	public LoggerTest(String t)
	{
		super(t);
		addWindowListener(new WindowAdapter() {
                public void windowClosing(WindowEvent e) {System.exit(1);}
            } );

		setLayout(new BorderLayout());
		// A focus handler that does nothing, so a double click only opens the history window.
		Logger l = new Logger(t, new FocusHandler() {
				public void handleFocus(java.awt.Component comp) {}
			}, false);
		s = l.getPrintStream();
		add(l, BorderLayout.CENTER);

		Button b = new Button("Caught Exception");
		b.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					try
					{
						throw new NullPointerException("bla");
					}
					catch(Exception ex)
					{
						ex.printStackTrace(s);
					}
				}
			});
		add(b, BorderLayout.SOUTH);

		Button b2 = new Button("UNCaught Exception");
		b2.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{throw new NullPointerException("not caught");}
			});
		add(b2, BorderLayout.NORTH);
	}


	public static void main(String[] args)
	{
		Frame f = new LoggerTest("LogTest Frame");
		f.pack();
		// the logger asks for no space of its own: make room for its status line
		f.setSize(f.getWidth() + 200, f.getHeight() + 30);
		f.show();

		s.println("Das ist mein log test");
		s.println("mal sehen ob das klappt");
	}

}
