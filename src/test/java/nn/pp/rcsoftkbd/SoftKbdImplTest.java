/*
 * Drives the soft keyboard in three ways and records every keycode its KeyEventHandler fires,
 * masked to the low byte, in the shared codes vector. The first test shows the real window and
 * clicks grid cells with a Robot. keyPos maps a key number to its cell, and click maps a cell to
 * screen pixels. The second test checks that each offered locale mapping loads and that a German
 * keyboard relabels a key. The third feeds synthetic mouse events straight to SoftKbdImpl.
 * Listeners may append to codes from another thread while the test thread reads it through waitFor
 * and sent.
 */
package nn.pp.rcsoftkbd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.Locale;
import java.util.Vector;

import org.junit.After;
import org.junit.Test;

import nn.pp.rckbd.KbdFactory;
import nn.pp.rckbd.KbdLayout;
import nn.pp.rckbd.KeyDef;
import nn.pp.rckbd.KeyEventHandler;
import nn.pp.rckbd.KeyboardEvent;
import nn.pp.rckbd.KeyboardListener;
import nn.pp.rckbd.SoftKbd;

public class SoftKbdImplTest {
  
  private Frame owner;
  private Window win;
  /**
   * Raw Vector of Integer codes. JUnit builds a new instance for each test, so each test starts
   * with an empty one, and the first test clears it between its two parts.
   */
  private Vector codes = new Vector();
  
  /**
   * Windows are disposed even when an assertion fails, so no soft keyboard stays open into the
   * next test.
   */
  @After
  public void tearDown() {
    if (win != null) win.dispose();
    if (owner != null) owner.dispose();
  }
  
  @Test
  public void clickSendsTheKeyUnderThePointer() throws Exception {
    KeyEventHandler keh = new KeyEventHandler(KbdFactory.getInstance().getKbdLayout("pc104"));
    keh.addKeyboardListener(new KeyboardListener() {
      public void fired(KeyboardEvent e) {
        synchronized (codes) { codes.addElement(new Integer(e.keycode & 0xff)); }
      }
    });
    owner = new Frame();
    SoftKbd kbd = KbdFactory.getInstance().getSoftKbd(keh, Locale.US, "test", true);
    assertNotNull(kbd);
    win = kbd.getAsWindow(owner);
    win.setLocation(50, 50);
    win.show();
    Component canvas = ((Container)win).getComponent(0);
    // The Robot needs on-screen coordinates, which exist only once the canvas is showing. After 5
    // s the loop gives up, and getLocationOnScreen then throws instead.
    long end = System.currentTimeMillis() + 5000;
    while (!canvas.isShowing() && System.currentTimeMillis() < end) Thread.sleep(20);
    Robot robot = new Robot();
    robot.setAutoDelay(30);
    robot.waitForIdle();
    Point org = canvas.getLocationOnScreen();
    
    // the gap between Esc and F1 is no key
    click(robot, org, 1, 0);
    click(robot, org, keyPos(keh, 29));          // a
    waitFor(2);
    // Each click yields two codes: the key number, then the same number with bit 0x80 set, here 29
    // and 29 | 0x80 = 157.
    assertEquals("[29, 157]", sent());
    
    // a clicked Shift latches and swaps the labels until the next key
    codes.removeAllElements();
    click(robot, org, keyPos(keh, 41));
    waitFor(1);
    assertEquals("A", keh.getKeyString(new Short((short)29)));
    click(robot, org, keyPos(keh, 29));
    waitFor(4);
    // With Shift latched the order is Shift 41, then a 29, then a's 157, then Shift's 41 | 0x80 =
    // 169, which is why four codes are awaited.
    assertEquals("[41, 29, 157, 169]", sent());
    assertEquals("a", keh.getKeyString(new Short((short)29)));
  }
  
  @Test
  public void everyOfferedMappingLoadsWithItsLocale() {
    Object[] locales = KbdFactory.getInstance().getKbdMappingNames();
    for (int i = 0; i < locales.length; i++) {
      KbdMapping m = (KbdMapping)KbdFactory.getInstance().getKbdMapping("pc104", (Locale)locales[i]);
      // The locale's name is the failure message, so a failing run names the mapping that did not
      // load.
      assertNotNull(locales[i].toString(), m);
      assertEquals(locales[i], m.getLocale());
    }
    // a listed translator locale without a mapping of its own has none
    assertNull(KbdFactory.getInstance().getKbdMapping("pc104", new Locale("fr", "CH")));
    // key 20 is en_US's "y"
    KeyEventHandler keh = new KeyEventHandler(KbdFactory.getInstance().getKbdLayout("pc104"));
    owner = new Frame();
    win = KbdFactory.getInstance().getSoftKbd(keh, Locale.GERMANY, "test", true).getAsWindow(owner);
    win.show();
    assertEquals("z", keh.getKeyString(new Short((short)20)));
  }
  
  @Test
  public void keyMinus3IsNotSent() {
    // A one-key layout whose key number is -3. The events go straight to the component at pixel
    // (5, 5), so no window or Robot is needed, and nothing may reach codes.
    KeyEventHandler keh = new KeyEventHandler(new KbdLayout() {
      public String getName() { return "test"; }
      public KeyDef[] getKeyDefs() { return new KeyDef[] { new KeyDef(-3, 0, 0, 0, 5) }; }
    });
    keh.addKeyboardListener(new KeyboardListener() {
      public void fired(KeyboardEvent e) {
        synchronized (codes) { codes.addElement(new Integer(e.keycode & 0xff)); }
      }
    });
    SoftKbdImpl kbd = new SoftKbdImpl();
    kbd.init(keh, Locale.US, "test", true);
    kbd.mouseMoved(new MouseEvent(kbd, MouseEvent.MOUSE_MOVED, 0, 0, 5, 5, 0, false));
    kbd.mousePressed(new MouseEvent(kbd, MouseEvent.MOUSE_PRESSED, 0, 0, 5, 5, 1, false));
    kbd.mouseReleased(new MouseEvent(kbd, MouseEvent.MOUSE_RELEASED, 0, 0, 5, 5, 1, false));
    assertEquals("[]", sent());
  }
  
  /**
   * Returns the key's grid cell, not pixels, or null when the actual layout has no such key
   * number.
   */
  private Point keyPos(KeyEventHandler keh, int keynr) {
    KeyDef[] kd = keh.getActualLayout().getKeyDefs();
    for (int i = 0; i < kd.length; i++)
      if (kd[i].keynr == keynr) return new Point(kd[i].pos_x, kd[i].pos_y);
    return null;
  }
  
  private void click(Robot robot, Point org, Point cell) {
    click(robot, org, cell.x, cell.y);
  }
  
  // moves onto the middle of a grid cell and clicks there
  private void click(Robot robot, Point org, int cx, int cy) {
    // Pixel centre of cell (cx, cy). For cell (1, 0), x is org.x plus one and a half minimum key
    // widths, and y is org.y plus half a minimum key height.
    int x = org.x + cx * SoftKbdImpl.MINIMUMTASTENBREITE + SoftKbdImpl.MINIMUMTASTENBREITE / 2;
    int y = org.y + cy * SoftKbdImpl.MINIMUMTASTENHOEHE + SoftKbdImpl.MINIMUMTASTENHOEHE / 2;
    // Moving first to a nearby point makes the pointer actually move, and so produce motion, even
    // when it already rests on (x, y).
    robot.mouseMove(x - 2, y - 2);
    robot.mouseMove(x, y);
    robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
    robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
    robot.waitForIdle();
  }
  
  /**
   * Polls every 20 ms until n codes have arrived or 3 s have passed. It never fails by itself; the
   * assertion that follows reports a shortfall.
   */
  private void waitFor(int n) throws InterruptedException {
    long end = System.currentTimeMillis() + 3000;
    while (codes.size() < n && System.currentTimeMillis() < end) Thread.sleep(20);
  }
  
  /**
   * Locks codes so the listener cannot add while toString walks the vector; the result is in list
   * form, e.g. "[29, 157]".
   */
  private String sent() {
    synchronized (codes) { return codes.toString(); }
  }
}
