/*
 * Parses hotkey definitions into Entry objects, each shown as a menu item whose choice switches a
 * KVM port or presses a key sequence through the KeyEventHandler, after a modal confirmation when
 * the definition asks for one. getPlainMenu builds fresh items for the same entries, and they
 * report to this same listener. A definition that fails to parse is logged and left out of the
 * menu.
 */
package nn.pp.rc;

import java.awt.Menu;
import java.awt.MenuItem;
import java.awt.Point;
import java.awt.PopupMenu;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.PrintStream;
import java.text.MessageFormat;
import java.text.ParseException;
import java.util.EmptyStackException;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.Vector;

import nn.pp.rckbd.KeyEventHandler;

/**
 * The Hotkeys menu (key sequences) or the KVM keys menu (port switches), built from the same
 * hotkey definitions as the ButtonPanel's buttons and sending the same sequences.
 */
public class HotkeyMenu extends PopupMenu implements ActionListener
{
	private ServerConsolePanelBase scp;
	private KeyEventHandler keh;
	private PrintStream logger;
	private boolean kvmKeys;
	private int keypause;
	/** One Entry per menu item, in menu order */
	private Vector entries = new Vector();

	public HotkeyMenu(String title, ServerConsolePanelBase scp, KeyEventHandler keh,
		String[] hotkeys, String[] codes, String[] names, PrintStream logger,
		boolean kvmKeys, int keypause)
	{
		super(title);
		this.scp = scp;
		this.keh = keh;
		this.logger = logger;
		this.kvmKeys = kvmKeys;
		this.keypause = keypause;

		// Only indices present in both arrays are used; names may be null or shorter, and then the
		// label falls back to the hotkey text.
		int l = Math.min(hotkeys.length, codes.length);
		for (int i = 0; i < l; i++) {
			if (codes[i] == null || codes[i].length() == 0)
				continue;
			// the KVM keys menu takes the "kvm N" entries, the Hotkeys menu all others
			if (codes[i].startsWith("kvm") != kvmKeys)
				continue;
			try {
				String name = (names != null && i < names.length) ? names[i] : null;
				Entry en = new Entry(hotkeys[i], codes[i], name);
				// The entry is added only after parsing succeeds, so entries and the menu items
				// stay in the same order.
				entries.addElement(en);
				add(en.newItem(this));
			} catch (ParseException e) {
				logger.println(T.__("Console: hotkey error:") + " " + e);
			}
		}
	}

	public boolean isEmpty()
	{
		return entries.isEmpty();
	}

	/** The same items in a plain menu, to be put in another menu */
	public Menu getPlainMenu(String title)
	{
		Menu m = new Menu(T.__(title));
		for (int i = 0; i < entries.size(); i++)
			m.add(((Entry) entries.elementAt(i)).newItem(this));
		return m;
	}

	public void actionPerformed(ActionEvent e)
	{
		// The cast relies on the event coming from an EntryItem made by newItem, which carries its
		// Entry.
		Entry en = ((EntryItem) e.getSource()).entry;
		scp.handleFocus(null);
		if (en.kvm) {
			scp.console.switchKvmPort(en.port);
			return;
		}
		if (en.confirm) {
			ConfirmDialog d = new ConfirmDialog(
				MessageFormat.format(T.__("Do you really want to send \"{0}\"?"), en.label),
				T.__("Confirmation"), 1, true);
			// Centres the dialog on the screen, e.g. screen width 1280 and dialog width 300 give x
			// = 490.
			int x = (Toolkit.getDefaultToolkit().getScreenSize().width - d.getWidth()) / 2;
			int y = (Toolkit.getDefaultToolkit().getScreenSize().height - d.getHeight()) / 2;
			d.setLocation(new Point(x, y));
			// The dialog is modal, so this call returns only once it is hidden, and yes then holds
			// the answer.
			d.show();
			boolean ok = d.yes;
			d.dispose();
			if (!ok)
				return;
		}
		sendSequence(en.codes);
	}

	/** Presses the keys as ButtonPanel does: + holds, separator releases, pause waits */
	private void sendSequence(Vector codes)
	{
		// Pressed keys are pushed here and released in reverse order: for A, ADD, B, SEPERATE, C,
		// A and B are pressed, the separator releases B then A, then C is pressed and released at
		// the end.
		Stack relkeys = new Stack();
		for (int i = 0; i < codes.size(); i++) {
			Short keynr = (Short) codes.elementAt(i);
			switch (keynr.shortValue()) {
			case ButtonPanel.KEYDELI_ADD:
				break;
			case ButtonPanel.KEYDELI_SEPERATE:
				releaseStackKeys(relkeys);
				break;
			case ButtonPanel.KEYDELI_PAUSE:
				try {
					// Blocks the calling thread for keypause milliseconds; an interrupt just cuts
					// the pause short.
					Thread.sleep(keypause);
				} catch (Exception e) {
				}
				break;
			default:
				relkeys.push(keynr);
				keh.internalPressed(keynr, KeyEventHandler.KEYBOARD);
			}
		}
		// Releases whatever is still held when the sequence ends, so no key stays down on the
		// device.
		releaseStackKeys(relkeys);
	}

	private void releaseStackKeys(Stack keys)
	{
		try {
			// The loop ends only when pop throws EmptyStackException on the empty stack.
			while (true) {
				Short keynr = (Short) keys.pop();
				keh.released(keynr, KeyEventHandler.KEYBOARD);
			}
		} catch (EmptyStackException finish) {
		}
	}

	/** One parsed hotkey definition */
	static class Entry
	{
		String label;
		boolean confirm = false;
		boolean kvm = false;
		short port;
		Vector codes = new Vector();

		Entry(String text, String kcodes, String name) throws ParseException
		{
			if (text == null || text.trim().length() == 0)
				throw new ParseException(text, 0);
			String keyText = text.trim();
			// "confirm Ctrl+Alt+Del" sets confirm and leaves "Ctrl+Alt+Del" as the text.
			if (keyText.startsWith("confirm")) {
				confirm = true;
				keyText = keyText.substring("confirm".length()).trim();
			}
			label = (name != null && name.length() > 0) ? name : keyText;

			StringTokenizer st = new StringTokenizer(kcodes);
			try {
				// "kvm 3" gives port 3 with the first token skipped; otherwise each token is
				// hexadecimal, so "1d 38" gives 0x1d and 0x38, and the cast to short keeps only
				// the low 16 bits.
				if (kcodes.startsWith("kvm")) {
					kvm = true;
					st.nextToken();
					port = Short.parseShort(st.nextToken(), 10);
				} else {
					while (st.hasMoreTokens())
						codes.addElement(new Short((short) Integer.parseInt(st.nextToken(), 16)));
				}
			} catch (Exception e) {
				// A bad number or a missing token becomes a ParseException, which the menu
				// constructor logs before skipping the definition.
				throw new ParseException(kcodes, 0);
			}
		}

		EntryItem newItem(ActionListener l)
		{
			EntryItem mi = new EntryItem(label, this);
			mi.addActionListener(l);
			return mi;
		}
	}

	static class EntryItem extends MenuItem
	{
		Entry entry;

		EntryItem(String label, Entry entry)
		{
			super(label);
			this.entry = entry;
		}
	}
}
