package nn.pp.rc;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Frame;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.TextField;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.PrintStream;
import java.net.URL;

/**
 * The chat window: text typed here goes to the device (and the other users of the console),
 * messages from the device are shown as they arrive.
 */
public class ChatFrame extends Frame implements ActionListener
{
	private ServerConsolePanelBase scp;
	private PrintStream logger;
	private TextArea history = new TextArea("", 12, 50, TextArea.SCROLLBARS_VERTICAL_ONLY);
	private TextField input = new TextField(40);
	private Button send = new Button("Send");

	public ChatFrame(ServerConsolePanelBase scp, PrintStream logger, URL codeBase)
	{
		super(T.__("Chat Window"));
		this.scp = scp;
		this.logger = logger;

		history.setEditable(false);
		setLayout(new BorderLayout());
		add(history, BorderLayout.CENTER);
		Panel south = new Panel(new BorderLayout());
		south.add(input, BorderLayout.CENTER);
		south.add(send, BorderLayout.EAST);
		add(south, BorderLayout.SOUTH);
		input.addActionListener(this);
		send.addActionListener(this);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				// Closing only hides the window; newMsg keeps appending and shows it again, and
				// only close() disposes it.
				setVisible(false);
			}
		});
		pack();
	}

	public void actionPerformed(ActionEvent e)
	{
		String text = input.getText();
		// An empty line is not sent.
		if (text.length() == 0)
			return;
		RFBHandler h = scp.primeRFBHandler;
		// If anything here is missing, the text stays in the field so it can be sent again once
		// connected.
		if (h == null || h.rfbProto == null || !h.rfbProto.connected()) {
			logger.println(T.__("WARNING: Chat not connected!"));
			return;
		}
		try {
			// the device sends every chat line back to all its users, this one too
			h.rfbProto.writeString(text);
			// Cleared only after the write returned, so a failed send keeps the text.
			input.setText("");
		} catch (Exception ex) {
			logger.println(T.__("WARNING: Chat:") + " " + ex.getMessage());
		}
		input.requestFocus();
	}

	/** A message from the device: shown, and the window brought up */
	public void newMsg(String msg)
	{
		history.append(msg + "\n");
		// Each message makes a hidden window visible; a window already shown is left where it is.
		if (!isVisible())
			setVisible(true);
	}

	public Window getAsWindow()
	{
		return this;
	}

	public void close()
	{
		setVisible(false);
		dispose();
	}
}
