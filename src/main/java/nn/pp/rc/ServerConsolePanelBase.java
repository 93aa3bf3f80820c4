/*
 * Builds and drives a remote console view on an AWT panel. init lays out a control bar, the
 * console canvas and a status bar, and creates the keyboard handler, mouse handlers, menus and
 * optional windows; all connection controls except the start button stay disabled. start loads a
 * protocol handler for the chosen profile and attaches it to the console, keyboard and traffic
 * monitor. It adds the encoding and keyboard/mouse menus once per panel and connects, and the
 * handler reports back through connected and disconnected, which switch the controls on or off.
 * User actions arrive through actionPerformed, itemStateChanged and mouseEntered, which send
 * events through the prime handler's rfbProto, change scaling, mouse mode, keyboard mappings and
 * windows, or take screenshots. Subclasses supply populateMenu and populateStdBtnPane and may
 * override the panel and placement hooks that init calls; init must run before start, and stop and
 * close tear the connection down.
 */
package nn.pp.rc;

import java.awt.AWTException;
import java.awt.BorderLayout;
import java.awt.CheckboxMenuItem;
import java.awt.Choice;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.DisplayMode;
import java.awt.Frame;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Menu;
import java.awt.MenuItem;
import java.awt.Panel;
import java.awt.Point;
import java.awt.PopupMenu;
import java.awt.ScrollPane;
import java.awt.SystemColor;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URL;
import java.util.Date;
import java.util.Locale;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

import nn.pp.rckbd.KbdFactory;
import nn.pp.rckbd.KeyEventHandler;
import nn.pp.rckbd.SoftKbd;

/**
 * The panel is its own listener for every button, menu item and the zoom Choice, so the handlers
 * dispatch by comparing the event source with fields; a field left null never matches and its
 * branch is skipped.
 */
abstract public class ServerConsolePanelBase 
			extends Panel 
			implements FocusHandler, ItemListener, ActionListener,MouseListener
{
	/**
	 * Written only by the test thread started in connected: testVideoResult receives the code from
	 * testVideoSignal first, then the flag is set. The result stays 100 until that happens.
	 */
	boolean isTestVideoResultAvailable = false;
	int testVideoResult = 100;

    /**
     * graphicsDevice, orgdm and fullFrame are filled by fullScreenMode and used again by
     * windowScreenMode, so windowScreenMode must only follow a fullScreenMode call.
     */
    GraphicsDevice graphicsDevice;
    DisplayMode orgdm;
    boolean isFullScreenMode = false;
    JFrame fullFrame;
	ImageIcon imageStart;
    ImageIcon imageStop;
    ImageIcon imageFullScreen;
    ImageIcon imageScreenShot;
    ImageIcon imageQuickShot;
    ImageIcon imageQuickShotView;
    ImageIcon imageZoomIn;
    ImageIcon imageZoomOut;
    JButton buttonStart;
    JButton buttonStop;
    JButton buttonFullScreen;
    JButton buttonScreenShot;
    JButton buttonQuickShot;
    JButton buttonQuickShotView;
    JButton buttonZoomIn;
    JButton buttonZoomOut;
    /**
     * Holds zoom levels in descending order, 300% at index 0 down to 10%, with the Scale to fit
     * label last. Zoom in moves toward index 0 and zoom out toward the last index.
     */
    Choice comboBoxzoomStep;    
    JToolBar smCtrlPane ; // toolbar with start/stop, full screen, screen capture, quick shot and zoom controls
    /**
     * One chooser is kept for all screenshots, so its jpg/png filter from the constructor and the
     * folder last used carry over between saves.
     */
    JFileChooser saveFileChooser = new JFileChooser();
    /**
     * Set on the event thread just before the writer thread starts; that thread reads this field
     * and image when it calls captureScreen.
     */
    String saveFilename;    
    BufferedImage image;
    /**
     * Mirrors whether the parent container shows the quick-shot thumbnails. The view button
     * toggles it, and the first successful quick shot sets it.
     */
    boolean isShowThumbnailPanel = false;
    QuickShotThumbnailPanel quickShotThumbnailPanel = new QuickShotThumbnailPanel();
    FilePreviewer filePreviewer = new FilePreviewer();
    BufferedImage quickShotImage;
    Image thumbnail;
    /**
     * Stays true until a quick-shot directory has been chosen; a cancelled chooser leaves it true,
     * so the next quick shot asks again.
     */
    boolean isFristTimeQuickShot = true;    
    /**
     * Null until start builds it from the profile's host and credentials;
     * adjustMouseSyncButtonAndMenuBySetting and the settings menu item both rely on it.
     */
    KeyboardMouseSettingPanel keyboardMouseSettingPanel = null;
    MenuItem miKeyboardMouseSetting;
       

	public static final boolean debug	= false;
	/**
	 * Static, so the layout from the most recent init is shared by every instance; it is filled
	 * from kbdLayout with a pc104 fallback.
	 */
	public static String defkbd;

	/**
	 * Extra pixels added to both width and height when the scroll pane or panel is sized around
	 * the console: a 640x480 console gives 644x484.
	 */
	private static final int SPRIM		= 4;

	private MenuItem sc100;
	private MenuItem sc50;
	private MenuItem sc25;
	private MenuItem sc2fit;
	private MenuItem scfilter;
	/**
	 * Tracks the checked item of the Scaling menu, so itemStateChanged applies a new scale only
	 * when a different item is chosen.
	 */
	private MenuItem currentScale = sc100;

	private Menu laymi;
	private Menu mapmi;
	private MenuItem hardmapmi;
	private String curlayout;

	private Locale locale;
	private Locale curmapping;
	private Locale curhardmapping;

	/**
	 * showReduced is true while the log line is tiny and the button pane is removed, as the 50%
	 * and 25% scaling items set it. useScrollPane records whether the console sits inside sccsp;
	 * it starts false, so the first useScrollPane(true, ...) in init really moves the console.
	 */
	private boolean showReduced = false;
	private boolean useScrollPane = false;
	private boolean truecolor = false;
	private ButtonPanel buttonpane;
	/**
	 * Either "South" or "West", computed by suggestButtonLocation from the button pane width and
	 * cached between calls.
	 */
	private String buttonpane_loc;

	private KeyEventHandler keh;
	/**
	 * softkbdwin is non-null only while the soft keyboard window exists; it is disposed and
	 * cleared when hidden, so showing it again builds a new keyboard.
	 */
	private Window softkbdwin  = null;
	private SoftKbd softkbd    = null;

	public RFBProfile profile;
	private Component sccpanel;
	private ScrollPane sccsp;
	private ChatFrame chat;

	private String boardname;

	private MenuItem cursormi;

	private Image imageButtons;
	private Image wlanimageButtons;
    private Image sharemodeButtons;
	private CheckboxMenuItem itemRO;
	private CheckboxMenuItem itemVNC;
	private CheckboxMenuItem itemExcl = null;

	private CheckboxMenuItem itemChat;
	private CheckboxMenuItem itemSoftKbd;
	private CheckboxMenuItem itemVideoSettings;

	private ImageButton btnRO = null;
	private ImageButton btnWL = null;
    private ImageButton btnSM = null;
	/**
	 * 30 by 26 pixels, set in init before any button is built; LoadVelveraButton and the
	 * ImageButton constructors read it.
	 */
	private Dimension btnDim;
	private MenuItem miMouseSyncFast, miMouseSyncHard;
	private MenuItem miMouseRel, miMouseAbs,miVideoRefresh;
	private Menu mMouse, mMouseMode, kbd;
	private Menu encodingMenu;
	private Menu fixSubMenu, compSubMenu, colorSubMenu; 
	private CheckboxMenuItem lossymi = null;
	protected boolean showEncodingMenu = true;
	protected boolean showSoftKbdMenu = true;
	protected boolean showHotkeys = true;
	private String synckey;
	/**
	 * Copied from use_iip in init. Only when it is true are the mouse sync and mode buttons, the
	 * mouse menu and the relative handler created.
	 */
	protected boolean bneedmouse;
        protected boolean vs_type_full;
        private VideoSettingsFrame vsframe = null;
        /**
         * Current monitor state; switchMouseHandler reads it to decide whether the sync controls
         * may be enabled.
         */
        private boolean monitorModeOn;
	private boolean monitorPerm;
	private boolean exclusiveAccessPerm = false;
	private boolean exclusiveAccessOn = false;
	private PopupMenu optionmenu;
	public  ToolTip mytooltip = null;
	private PlainFlowText wlantext = null;
	private TrafficLabel trafficlabel;

	/**
	 * Which stdbtnpanecontent slot received btnDrvRedir, so hideDrvRedirButton removes it from
	 * that same panel.
	 */
	int drvRedirIndex = 0;
	protected ImageButton btnDrvRedir    = null;
	protected ImageButton btnMouseSync   ;
	protected ImageButton btnMouseMode   ;
	protected ImageButton btnAA          ;
	protected ImageButton btnForensic    = null;
	protected PopupMenu hotkey_menu, kvmkey_menu;
	protected Label menu;
    protected Panel stdbtnpane, stdbtnpanecontent[], ctrlpane, statusbar, menupane;
	protected Logger logpane;
	private URL codeBase;
	private ClassLoader classLoader;
	private boolean inFrame;
	private ServerConsoleFrame scframe = null;
	RCCanvasPanel console;
	/**
	 * start points both handlers at the same object. Protocol events go through primeRFBHandler,
	 * encoding changes go through currentRFBHandler, and stop clears both.
	 */
	RFBHandler primeRFBHandler;
	RFBHandler currentRFBHandler;
	/**
	 * mhandler is the active one of mhandler_abs and mhandler_rel; mhandler_rel stays null when
	 * the relative handler could not be set up.
	 */
	MouseHandler mhandler;
	MouseHandler mhandler_abs;
	MouseHandler mhandler_rel = null;
	PrintStream logger;
	
	TrafficMonitor traffic;
	CustomCursor cursors;
	CursorType currentCursor;
	CloseablePanel drvRedirPanel = null;

	private boolean is_wlanEnabled;
	private boolean have_DriveRedir;
	private String softKbdMapping;
	private String localKbdMapping;
	private String kbdLayout;
	private JVMVersionInfo verInfo;

	private StateMessageInterface stateMessenger;
	
	ForensicPanel forensicPanel;

	/**
	 * Set by setExclusiveMode and read by setShareIcon together with userscount.
	 */
	private boolean exclusive		= false;
	private boolean showDriveRedirection	= false;
	private boolean showForensic		= false;

	private int userscount 			= 0;

	private CheckboxMenuItem itemRFB; 

	/**
	 * Message from a failed attempt to build the relative handler in init, shown later by
	 * setMouseSingle when single mouse mode is requested.
	 */
	private String noRelativeMouseHandlerReason = null;


	/**
	 * The encoding menu is added at most once per panel, at its first start. That happens even if
	 * that profile's encoding is in auto mode and no menu was built.
	 */
	boolean isAddedEncodeMenu=false;
	/**
	 * The same once-per-panel rule for the Keyboard/Mouse Settings item, so a second start does
	 * not add it twice.
	 */
	boolean isAddKMSettingMenu =false;
	/* window listeners registered for the chat and video settings windows */
	private boolean wlChatReg			= false;
	/**
	 * Each flag makes sure the windowClosing listener that unchecks the menu item is registered
	 * once, however often the window is shown.
	 */
	private boolean wlVideoReg			= false;
        /**
         * Reference and captured images used only inside testVideoSignal, which clears both before
         * the size-check and comparison returns.
         */
        BufferedImage orgImage = null; 
        BufferedImage capImage = null; 



	/**
	 * Only the save chooser's jpg/png filter is set here; every component is built later by init.
	 */
	public ServerConsolePanelBase() {		
		ExampleFileFilter filter = new ExampleFileFilter();
		filter.addExtension("jpg");
		filter.addExtension("png");
		filter.setDescription("JPG or PNG Images");
		saveFileChooser .setFileFilter(filter);
	}
	/**
	 * Builds the toolbar: start and stop, full screen and capture, the two quick-shot buttons, and
	 * zoom in, zoom step and zoom out, with separators between the groups. The panel listens for
	 * actions and hover on each of them, and for item changes on the Choice. btnDim must already
	 * be set, as init does before calling this.
	 */
	protected void LoadVelveraButton(){
		imageStart = new ImageIcon(ServerConsolePanelBase.class.getResource("SM_Start.gif"));
		imageStop = new ImageIcon(ServerConsolePanelBase.class.getResource("SM_Stop.gif"));
		imageFullScreen = new ImageIcon(ServerConsolePanelBase.class.getResource("SM_FullScreen.gif"));
		imageScreenShot = new ImageIcon(ServerConsolePanelBase.class.getResource("SM_Screenshot.gif"));
		imageQuickShot = new ImageIcon(ServerConsolePanelBase.class.getResource("SM_QuickShot.gif"));
		imageQuickShotView = new ImageIcon(ServerConsolePanelBase.class.getResource("SM_QuickShotView.gif"));
		imageZoomIn = new ImageIcon(ServerConsolePanelBase.class.getResource("SM_ZoomIn.gif"));
		imageZoomOut = new ImageIcon(ServerConsolePanelBase.class.getResource("SM_ZoomOut.gif"));

		buttonStart = new JButton(imageStart);
		buttonStop = new JButton(imageStop);
		buttonFullScreen = new JButton(imageFullScreen);
		buttonScreenShot = new JButton(imageScreenShot);
		buttonQuickShot = new JButton(imageQuickShot);
		buttonQuickShotView = new JButton(imageQuickShotView);
		buttonZoomIn = new JButton(imageZoomIn);
		buttonZoomOut = new JButton(imageZoomOut);
		comboBoxzoomStep = new Choice();
		buttonStart.setPreferredSize(btnDim);
		buttonStop.setPreferredSize(btnDim);
		buttonFullScreen.setPreferredSize(btnDim);
		buttonScreenShot.setPreferredSize(btnDim);
		buttonQuickShot.setPreferredSize(btnDim);
		buttonQuickShotView.setPreferredSize(btnDim);
		buttonZoomIn.setPreferredSize(btnDim);
		buttonZoomOut.setPreferredSize(btnDim);
		
		// The two quick-shot buttons get no tooltip here; mouseEntered writes hover text for every
		// toolbar control into the status line instead.
		buttonStart.setToolTipText(T.__("Start video redireciton"));
		buttonStop.setToolTipText(T.__("Stop video redirection"));
		buttonFullScreen.setToolTipText(T.__("Full Screen (Alt+Enter)"));
		buttonScreenShot.setToolTipText(T.__("Capture Screen"));
		buttonZoomIn.setToolTipText(T.__("Zoom In"));
		buttonZoomOut.setToolTipText(T.__("Zoom Out"));
		
		comboBoxzoomStep.addItem("300%");
		comboBoxzoomStep.addItem("250%");
		comboBoxzoomStep.addItem("200%");
		comboBoxzoomStep.addItem("150%");
		comboBoxzoomStep.addItem("100%");
		comboBoxzoomStep.addItem("75%");
		comboBoxzoomStep.addItem("50%");
		comboBoxzoomStep.addItem("25%");
		comboBoxzoomStep.addItem("10%");
		comboBoxzoomStep.addItem(T.__("Scale to fit"));
		// Choice.select does not notify item listeners, so choosing 100% here leaves the console
		// scale untouched.
		comboBoxzoomStep.select("100%");
                
		smCtrlPane= new JToolBar();
		
		smCtrlPane.setFloatable(false);
		smCtrlPane.setAlignmentX(CENTER_ALIGNMENT);    
		smCtrlPane.setAlignmentY(CENTER_ALIGNMENT);	
		smCtrlPane.add(buttonStart);
		smCtrlPane.add(buttonStop);
		smCtrlPane.addSeparator();
		smCtrlPane.add(buttonFullScreen);
		smCtrlPane.add(buttonScreenShot);
		smCtrlPane.addSeparator();
		smCtrlPane.add(buttonQuickShot);
		smCtrlPane.add(buttonQuickShotView);
		smCtrlPane.addSeparator();
		smCtrlPane.add(buttonZoomIn);
		smCtrlPane.add(comboBoxzoomStep);
		smCtrlPane.add(buttonZoomOut);
		smCtrlPane.addSeparator();
		smCtrlPane.setBorderPainted(false);
                
		buttonStart.addActionListener(this);
		buttonStop.addActionListener(this);
		buttonFullScreen.addActionListener(this);
		buttonScreenShot.addActionListener(this);
		buttonQuickShot.addActionListener(this);
		buttonQuickShotView.addActionListener(this);
		buttonZoomIn.addActionListener(this);
		buttonZoomOut.addActionListener(this);
                
                buttonStart.addMouseListener(this);
                buttonStop.addMouseListener(this);
                buttonFullScreen.addMouseListener(this);
                buttonScreenShot.addMouseListener(this);
                buttonQuickShot.addMouseListener(this);
                buttonQuickShotView.addMouseListener(this);
                buttonZoomIn.addMouseListener(this);
                buttonZoomOut.addMouseListener(this);
                comboBoxzoomStep.addMouseListener(this);
		comboBoxzoomStep.addItemListener(this);
    }

    /**
     * Used by switchCtrlPaneButtons(true): start is disabled and every other toolbar control is
     * enabled.
     */
    protected void SetVelveraButtonConnectedMode(){
    	buttonStart.setEnabled(false);
		buttonStop.setEnabled(true);
		buttonFullScreen.setEnabled(true);
		buttonScreenShot.setEnabled(true);
		buttonQuickShot.setEnabled(true);
		buttonQuickShotView.setEnabled(true);
		buttonZoomIn.setEnabled(true);
		comboBoxzoomStep.setEnabled(true);
		buttonZoomOut.setEnabled(true);
    }
    
    /**
     * Used by switchCtrlPaneButtons(false): start is enabled and the stop, full screen, capture,
     * quick shot and zoom controls are disabled.
     */
    protected void SetVelveraButtonDisconnectedMode(){
    	buttonStart.setEnabled(true);
		buttonStop.setEnabled(false);
		buttonFullScreen.setEnabled(false);
		buttonScreenShot.setEnabled(false);
		buttonQuickShot.setEnabled(false);
		buttonZoomIn.setEnabled(false);
		comboBoxzoomStep.setEnabled(false);
		buttonZoomOut.setEnabled(false);
    }
    
 

	/**
	 * Uses image index 5 when the panel starts in monitor mode and 4 otherwise; changeMonitorState
	 * switches between the same pair.
	 */
	protected void LoadROButton(boolean monitorMode)
	{
		btnRO = new ImageButton(imageButtons, btnDim, 
			monitorMode ?
				5 : 4, true);
	}

	/**
	 * WLAN quality button; init sets its index to 2 and setWLANQuality later uses indexes 0 to 5.
	 */
	protected void LoadWLButton()
	{
		btnWL = new ImageButton(wlanimageButtons, btnDim, 0, true);
	}
        
        /**
         * Share mode button; the panel listens for hover so mouseEntered can show its status text.
         */
        protected void LoadSMButton()
	{
		btnSM = new ImageButton(sharemodeButtons, btnDim, 0, true);
                btnSM.addMouseListener(this);
                
	}
         
	/**
	 * Must run once before start. It stores the settings, builds every component, creates the
	 * mouse handlers after the menus exist and ends with the console placed directly in the panel.
	 */
	public void init(URL codeBase, ClassLoader classLoader, boolean inFrame,
		StateMessageInterface stateMessenger, 
		JVMVersionInfo verInfo,	
		String boardname, String[] hotkeys, String[] hotkeycodes, 
		String[] hotkeynames, int keypause, boolean monitorMode, 
		boolean monitorPerm, boolean exclusiveOn,
		boolean exclusivePerm,
		Locale locale,String synckey, String synckeycodes,
		String localcursor,
		boolean exclusiveMouse,
		int vs_perms, boolean vs_type_full,
		boolean use_iip,
		boolean is_wlanEnabled,
		boolean have_DriveRedir,
		String softKbdMapping,
		String localKbdMapping, 
		String kbdLayout)
	{
		this.codeBase = codeBase;
		this.classLoader = classLoader;
		this.inFrame = inFrame;
		this.stateMessenger = stateMessenger;

		this.boardname = boardname;
		this.synckey = synckey;
		this.monitorPerm = monitorPerm;
		this.monitorModeOn = monitorMode;
		this.exclusiveAccessPerm = exclusivePerm;
		this.exclusiveAccessOn = exclusiveOn;
		this.bneedmouse = use_iip;
		this.locale = locale;
		this.is_wlanEnabled = is_wlanEnabled;
		this.have_DriveRedir = have_DriveRedir;
		this.softKbdMapping = softKbdMapping;
		this.localKbdMapping = localKbdMapping;
		this.kbdLayout = kbdLayout;
		this.verInfo = verInfo;	
		this.vs_type_full = vs_type_full;
		
		setLayout(new BorderLayout());

		ctrlpane = new Panel(new BorderLayout());
		ctrlpane.setBackground(SystemColor.control);

		menupane = new Panel(new BorderLayout());
		stdbtnpane = new Panel(new BorderLayout());
		stdbtnpanecontent = new Panel[2];
		stdbtnpanecontent[0] = new Panel(new BorderLayout());
		stdbtnpanecontent[1] = new Panel(new BorderLayout());

		stdbtnpane.add(stdbtnpanecontent[0],BorderLayout.WEST);
		stdbtnpane.add(stdbtnpanecontent[1],BorderLayout.EAST);

		// redirectLogger lets a subclass choose the Logger's flag; logger is the stream that every
		// other part of the panel writes messages to.
		logpane = new Logger("",this,redirectLogger());
		logger = logpane.getPrintStream();

		btnDim = new Dimension(30, 26);		

		ImageLoader imgloader = new ImageLoader(codeBase);

		imageButtons = imgloader.loadImage("nn/pp/rc/buttons.gif");
		wlanimageButtons = imgloader.loadImage("nn/pp/rc/wlanbars.gif");
         sharemodeButtons = imgloader.loadImage("nn/pp/rc/sharemode.gif");
		defkbd = kbdLayout;       
		// A null layout name, or one shorter than two characters, falls back to pc104.
		if(defkbd == null || defkbd.length() < 2)
			defkbd = "pc104";
		curlayout = defkbd;

		// One key handler built from that layout is shared by the hotkey menus, the console, the
		// button pane and the soft keyboard.
		keh = new KeyEventHandler(
			KbdFactory.getInstance().getKbdLayout(defkbd));
		
		// The drive redirection button starts at image 6; switchDriveRedirection flips it between
		// 6 and 7.
		if(have_DriveRedir) {
			btnDrvRedir = new ImageButton(imageButtons, btnDim, 6);
			btnDrvRedir.addActionListener(this);
                        btnDrvRedir.addMouseListener(this);
		}
		cursors = new CustomCursor(localcursor);
		currentCursor = cursors.getCurrentCursor();

		// The sync button uses image 2 and the mode button image 1; switchMouseHandler later
		// switches the mode button between 1 and 0.
		if(bneedmouse) {
			btnMouseSync = new ImageButton(T.__("Sync"), 
							imageButtons, btnDim, 2);
			btnMouseSync.addActionListener(this);

			btnMouseMode = new ImageButton(imageButtons, btnDim, 1);
			btnMouseMode.addActionListener(this);
		}

		LoadROButton(monitorMode);
		
		if(btnRO != null) {
			btnRO.setEnabled(false);
			btnRO.addMouseListener(
				new MouseAdapter() {
					public void mouseClicked(MouseEvent e) {
		
						// More than two clicks without Alt. With Meta held it asks the prime
						// handler to switch fps; otherwise it toggles the console keyboard debug
						// flag and logs the new state.
						if(e.getClickCount() > 2 && 
							!e.isAltDown()) {
	
							if(e.isMetaDown()) {
								primeRFBHandler.switchFPS();
							}
							else {
		
								console.debug = 
										!console.debug;
								logger.println(
									T.__("Kbd Debug") +
									" " +
									(console.debug ?
										T.__("on") :
										T.__("off")));
							}
						}
					}
				});
		}
		// Created even when WLAN is off; setWLANQuality uses it as the tooltip text of the WLAN
		// button.
		wlantext = new PlainFlowText(T.__("n/a"));
		if(is_wlanEnabled) {
			LoadWLButton();
			if(btnWL != null) {
				btnWL.setEnabled(false);
				btnWL.setImageIndex(2);
			}
		}
                LoadSMButton();
                if(btnSM != null) {
				btnSM.setEnabled(false);
			}
         
		// The video settings window exists only when some permission bit is set; otherwise
		// addVideoSettings disables its menu item.
		if(vs_perms != 0)
                {
			vsframe = new VideoSettingsFrame(this, boardname,
				logger, false, monitorMode, vs_perms,vs_type_full);
                        
                }

		// Both menus share keh and the same hotkey arrays; they differ only in their title and the
		// boolean argument.
		kvmkey_menu = new HotkeyMenu(T.__("KVM keys"), this, keh, 
			hotkeys, hotkeycodes, hotkeynames, logger, true, keypause);
		hotkey_menu = new 
			HotkeyMenu(T.__("Hotkeys"), this, keh, 
			hotkeys, hotkeycodes, hotkeynames, logger, false, keypause);

		// If ChatFrame cannot be built, chat stays null, and the chat menu item and close then
		// skip it.
		try {
			chat = new ChatFrame(this, logger,codeBase);
		}
		catch(Exception e) {
			/* don't worry about it */
		}

		// The console starts at 640 by 480 and takes the monitor mode and sync key codes given to
		// init.
		console = new RCCanvasPanel(this, locale, logger, 640, 480,   
			monitorMode, keh, synckeycodes);

		buttonpane = new ButtonPanel(this, keh, hotkeys, hotkeycodes, 
			hotkeynames, logger, monitorMode, keypause);

		// The button pane width follows the console width here, in canvasSizeChanged and on resize
		// in processComponentEvent.
		buttonpane.setPreferredWidth(console.getPreferredSize().width);

		optionmenu = new PopupMenu(T.__("Options"));

		menu = new MenuLabel(optionmenu);

		// The subclass hooks run before the mouse handlers are created, so items such as
		// miMouseRel already exist when switchMouseHandler marks one of them; a null item is
		// skipped by setExclusive.
		populateMenu();
		populateStdBtnPane();
		
		// Both references start on the absolute handler, and mhandler_abs is never replaced
		// afterwards.
		mhandler = 
			mhandler_abs = new MouseHandlerAbsolute(console);

		noRelativeMouseHandlerReason = null;
		if (bneedmouse) {
			// Relative mode needs Java 1.3 and a non-empty sync key. When exclusiveMouse is set it
			// is switched on at once; an AWTException or SecurityException records the reason for
			// setMouseSingle instead.
			if (verInfo.isJava13() && (synckey != null) && (synckey.length() > 0)) {
				try {
					mhandler_rel = new MouseHandlerRelative(console,
															cursors,
															logger,
															synckey);
					switchMouseHandler(exclusiveMouse);
				} catch (AWTException ex) {
					noRelativeMouseHandlerReason = new String("Relative mouse mode not supported");
					System.out.println(noRelativeMouseHandlerReason);
				} catch (java.lang.SecurityException se) {
					noRelativeMouseHandlerReason = new String("Entering the single mouse mode is not possible\ndue to security restrictions in the Java VM.\nThe most common reason for the problem is\nan applet which is not trusted by the user.\n\nPlease try to restart your browser and\nanswer the question whether the applet should be\ntrusted with \"Yes\" or \"Always\".\nIf this does not help solving the problem,\nlook into the manual about other possible solutions.");
					System.out.println(noRelativeMouseHandlerReason);
				}
			}
			// Without a relative handler, the absolute one is selected through switchMouseHandler,
			// which also checks its menu item and sets the sync controls.
			if (mhandler_rel == null) {
				switchMouseHandler(false);
			}
		}
		else {
			// Without mouse features, the console gets the absolute handler directly and no menu
			// or button is touched.
			console.setMouseHandler(mhandler);
		}
		console.setCursor(currentCursor.cursor);
		// In monitor mode the sync controls start disabled; changeMonitorState later calls this
		// again with the new state.
		allowMouseHandling(!monitorMode);

		traffic = new TrafficMonitor(this);
		sccsp = new ScrollPane(ScrollPane.SCROLLBARS_AS_NEEDED);
		// The console goes into the scroll pane early; the final useScrollPane(false, true) in
		// init puts it back directly in the center until start wraps it again.
		useScrollPane(true, false);

		/* place them */
		Component paneladd = getCtrlPanelWest();
		// Each hook may return null to leave its BorderLayout region of the control or menu pane
		// empty.
		if(paneladd != null)
			ctrlpane.add(paneladd, BorderLayout.WEST);
		paneladd = getCtrlPanelCenter();
		if(paneladd != null)
			ctrlpane.add(paneladd, BorderLayout.CENTER);
		paneladd = getCtrlPanelSouth();
		if(paneladd != null)
			ctrlpane.add(paneladd, BorderLayout.SOUTH);
		
		paneladd = getMenuPanelWest();
		if(paneladd != null)
			menupane.add(paneladd, BorderLayout.WEST);
		paneladd = getMenuPanelCenter();
		if(paneladd != null)
			menupane.add(paneladd, BorderLayout.CENTER);
		paneladd = getMenuPanelEast();
		if(paneladd != null)
			menupane.add(paneladd, BorderLayout.EAST);
		
		ctrlpane.add(menupane,BorderLayout.EAST);

		// Whichever hook placed the button pane, it is taken out of ctrlpane here.
		ctrlpane.remove(buttonpane);
		
		LoadVelveraButton();  
                SetVelveraButtonDisconnectedMode();
		// disable all controls until a server is connected
		switchCtrlPaneButtons(false); 
		
                // Container.add removes each button from the button pane as it adds it to the
                // toolbar, so the hotkey buttons end up after the toolbar controls.
                for (int i=0 ; i< buttonpane.buttons.size();i++){
                     Component o = (Component) buttonpane.buttons.get(i);
                     smCtrlPane.add(o);
                }
		ctrlpane.add(smCtrlPane, BorderLayout.WEST);
                
	
		placeCtrlPane();		

		statusbar = new Panel();
		Panel statusbar2 = new Panel();
		statusbar2.setLayout(new BorderLayout());
		statusbar.setLayout(new BorderLayout());

		Panel trayarea = new Panel();
		trafficlabel = new TrafficLabel();

		// cbtns counts the tray buttons so the grid has one column per button; they are placed in
		// the order share, monitor, WLAN. With WLAN off the grid has two columns.
		int cbtns = 0;

		if(btnRO != null) 
			cbtns++;
		if(btnWL != null)
			cbtns++;
                if(btnSM != null)
			cbtns++;
		trayarea.setLayout(new GridLayout(1,cbtns));

		if(btnSM != null){
			trayarea.add(btnSM);
			}

		if(btnRO != null)
			trayarea.add(btnRO);

		if(btnWL != null){
			trayarea.add(btnWL);
		}

		statusbar2.add(trayarea, BorderLayout.EAST);

		statusbar2.add(trafficlabel, BorderLayout.WEST);

		statusbar.add(statusbar2, BorderLayout.EAST);

		statusbar.add(logpane, BorderLayout.CENTER);
		
		placeStatusBar();		

		// Runs after everything else is built, so a subclass can change any of the components
		// created above.
		adjustGUIArbitrarily();

		enableEvents(ComponentEvent.COMPONENT_RESIZED);

		// Validates once at the end with the console placed directly in the center.
		useScrollPane(false, true);
		
	}

	/**
	 * The stored panel is enabled and disabled together with the other controls in
	 * switchCtrlPaneButtons.
	 */
	void setDrvRedirPanel(CloseablePanel p) {
		drvRedirPanel = p;
	}

	/**
	 * The parent must be a ServerConsoleFrame, or the cast throws. If the frame gives no panel, no
	 * button is added and null is returned. Otherwise the button, image 8, goes to the west of the
	 * status bar, and on the first call switchForensic flips showForensic from false to true, so
	 * the panel is shown at once with image 9.
	 */
	ForensicPanel addForensicButton(boolean showEvents, boolean localOnly, boolean noKbd, boolean showReplay) {
		ServerConsoleFrame parent = (ServerConsoleFrame ) getParent();
		forensicPanel = parent.addForensicPanel(showEvents, localOnly, noKbd, showReplay); 
		if(forensicPanel == null)
			return null;

		btnForensic = new ImageButton(imageButtons, btnDim, 8);
		
		statusbar.add(btnForensic, BorderLayout.WEST);

		btnForensic.addActionListener(this);
		
		switchForensic();

		return forensicPanel;
	}

	/**
	 * Locale chosen in the soft keyboard Mapping menu; it is null until addSoftKbdMenu has run.
	 */
	Locale getCurMapping() { 
		return curmapping; 
	}

	/**
	 * Offers the button pane for the west only when hotkeys are shown, the runtime is not PJava
	 * and suggestButtonLocation gives West; init takes it out of ctrlpane again afterwards.
	 */
	protected Component getCtrlPanelWest() {
		if(!showHotkeys || verInfo.isPJava())
			return null;

		if(suggestButtonLocation(true).equals("West"))
			return buttonpane;

		return null;
	}

	protected Component getCtrlPanelCenter() {
		return null;
	}

	/**
	 * Offers the button pane for the south when the suggested location is South; unlike the west
	 * hook, this one does not check showHotkeys.
	 */
	protected Component getCtrlPanelSouth() {
		if(verInfo.isPJava()) 
			return null;

		if(suggestButtonLocation(true).equals("South"))
			return buttonpane;

		return null;
	}

	/**
	 * The standard button pane sits west of the option menu label, except on PJava.
	 */
	protected Component getMenuPanelWest() {
		if(!verInfo.isPJava()) 
			return stdbtnpane;			
	
		return null;
	}

	protected Component getMenuPanelCenter() {
		return menu;
	}

	protected Component getMenuPanelEast() {
		return null;
	}

	protected void placeCtrlPane() {
		add(ctrlpane, BorderLayout.NORTH);
	}
	
	protected void placeStatusBar() {
		add(statusbar, BorderLayout.SOUTH);
	}

	/**
	 * Called once from init after optionmenu, the console and the button pane exist; each add*Menu
	 * helper below appends one entry to optionmenu.
	 */
	protected abstract void populateMenu();

	/**
	 * Called right after populateMenu. The add*Button helpers put buttons into
	 * stdbtnpanecontent[0] (west) or [1] (east), chosen by their index argument.
	 */
	protected abstract void populateStdBtnPane();
	
	protected void addMonitorModeMenu()
	{
		// Added only with monitor permission; the item starts in the monitor state given to init.
		if(monitorPerm) {
			itemRO = createCBMenuItem(T.__("Monitor Only"), this, 
				monitorModeOn);
			optionmenu.add(itemRO);
		}
	}

	protected void addExclusiveAccessMenu()
	{
	
		// Added only with exclusive access permission; itemExcl stays null otherwise, which
		// setExclusiveMode checks.
		if(exclusiveAccessPerm) {
			itemExcl = createCBMenuItem(T.__("Exclusive Access"), this,
				exclusiveAccessOn);
			optionmenu.add(itemExcl);
		}
	}

	protected void addInterpolationMenu()
	{	
		// The readability filter needs Java 1.3; when selected it turns on console interpolation.
		if(verInfo.isJava13()) {
			scfilter = createCBMenuItem(T.__("Readability Filter"), 
				this, false);
			optionmenu.add(scfilter);
		}
	}

	/**
	 * Four checkbox items that itemStateChanged keeps mutually exclusive through setExclusive;
	 * 100% starts checked.
	 */
	protected void addScalingMenu()
	{
		Menu scmi = new Menu(T.__("Scaling"));
		sc100 = createCBMenuItem(T.__("100%"), this, true);
		sc50 = createCBMenuItem(T.__("50%"), this, false);
		sc25 = createCBMenuItem(T.__("25%"), this, false);
		sc2fit = createCBMenuItem(T.__("Scale to fit"), this, false);
		scmi.add(sc100);
		scmi.add(sc50);
		scmi.add(sc25);
		scmi.add(sc2fit);
		optionmenu.add(scmi);
	}

	/**
	 * Built only with mouse features. The fast sync label shows the sync key in brackets when one
	 * is set, and Double Mouse Mode starts checked because init begins on the absolute handler.
	 */
	protected void addMouseHandlingMenu()
	{
		if (bneedmouse) {
			mMouse = new Menu(T.__("Mouse Handling"));
			miMouseSyncFast = createMenuItem(T.__("Fast Sync")+" "+
				((synckey != null) && (synckey.length() > 0)
						     ? "("+synckey+")" : ""), this);
			miMouseSyncHard = createMenuItem(T.__("Intelligent Sync"), this);
			mMouseMode = new Menu(T.__("Mouse Mode"));
			miMouseRel = createCBMenuItem(T.__("Single Mouse Mode"),
						      this, false);
			miMouseAbs = createCBMenuItem(T.__("Double Mouse Mode"),
						      this, true);
			mMouseMode.add(miMouseRel);
			mMouseMode.add(miMouseAbs);
			mMouse.add(miMouseSyncFast);
			mMouse.add(miMouseSyncHard);
			mMouse.add(mMouseMode);
			optionmenu.add(mMouse);
		}
	}

	protected void addLocalCursorMenu()
	{
		// On non-PJava runtimes, a submenu lists every cursor from CustomCursor with the current
		// one checked.
		if(!verInfo.isPJava()) {
			cursormi = createCBMenu(T.__("Local Cursor"), 
				cursors.getCursors(), this, currentCursor);
			optionmenu.add(cursormi);
		}
	}

	protected void addChatMenu()
	{
		
		// The item starts unchecked; closing the chat window unchecks it through the listener
		// added in itemStateChanged.
		itemChat = createCBMenuItem(T.__("Chat Window"), this, false);
		optionmenu.add(itemChat);
	}

	
	protected void addVideoSettings()
	{
		// Stays disabled when init built no video settings window, because vs_perms was zero.
		itemVideoSettings = createCBMenuItem(T.__("Video Settings"), this, false);
		optionmenu.add(itemVideoSettings);
		if(vsframe == null)
			itemVideoSettings.setEnabled(false);
	}
	
	protected void addVideoRefresh()
	{
		miVideoRefresh=createMenuItem(T.__("Refresh Video"),this);
		optionmenu.add(miVideoRefresh);
	}

	/**
	 * Parses a mapping such as "en_US" into language "en" and country "US", taking the first two
	 * characters and everything after the fourth. A missing or short code falls back to the panel
	 * locale.
	 */
	protected void addSoftKbdMenu()
	{
		String langCode = softKbdMapping;

		kbd = new Menu(T.__("Soft Keyboard"));

		itemSoftKbd = new CheckboxMenuItem(T.__("Show"));
		itemSoftKbd.addItemListener(this);
		kbd.add(itemSoftKbd);

		if((langCode != null) && (langCode.length() > 3)) {
			curmapping = new Locale(
					langCode.substring(0, 2), 
					langCode.substring(3));
		}
		if(curmapping == null)
			curmapping = locale;

		kbd.add(mapmi = createCBMenu(T.__("Mapping"), 
			KbdFactory.getInstance().getKbdMappingNames(), 
			this, curmapping));

		// The menu is always built, so mapmi exists for itemStateChanged, but it is shown only
		// when showSoftKbdMenu is true.
		if(showSoftKbdMenu) 
			optionmenu.add(kbd);
	}

	/**
	 * The local keyboard mapping defaults to the panel locale and is applied to the console before
	 * the menu is built with it checked.
	 */
	protected void addHardKbdMenu()
	{
		if(curhardmapping == null)
			curhardmapping = locale;

		console.setKbdLocale(curhardmapping);

		hardmapmi = createCBMenu(T.__("Local Keyboard"), 
			KbdFactory.getInstance().getKbdTranslatorNames(),
			this, curhardmapping);

		optionmenu.add(hardmapmi);
	}

	/**
	 * Hotkey submenus are added only when the panel runs in a frame, and each only when it has
	 * entries.
	 */
	protected void addHotkeyMenu()
	{
		if(!inFrame)
			return;	
		
		if(!((HotkeyMenu)kvmkey_menu).isEmpty())
			optionmenu.add(
				((HotkeyMenu)kvmkey_menu).getPlainMenu("KVM keys"));

		if(!((HotkeyMenu)hotkey_menu).isEmpty())
			optionmenu.add(
				((HotkeyMenu)hotkey_menu).getPlainMenu("Hotkeys"));		
	}

	/**
	 * Needs profile, so it runs only from start, and only when that profile's encoding is not in
	 * auto mode. Predefined names become plain items that actionPerformed recognizes by their
	 * parent fixSubMenu; compression and color depth become checkbox submenus.
	 */
	protected void addEncodingMenu() {
		RFBEncoding enc = profile.encoding;

		encodingMenu = new Menu(T.__("Encoding"));
		
		String[] names = enc.getFixNames();
                
		fixSubMenu = new Menu(T.__("Predefined"));
		for(int i=0; i<names.length; i++) {
			Object o = names[i];
			String n  = o instanceof Locale ? 
				((Locale)o).getDisplayName()
				:
				T.__(o.toString());
			MenuItem mi = new MenuItem(n);
			mi.addActionListener(this);
			fixSubMenu.add(mi);
		}

		names = enc.getCompressionNames();
		compSubMenu = createCBMenu(T.__("Compression"),
			names, this, enc.getCurrentCompName());

		names = enc.getColorNames();
		colorSubMenu = createCBMenu(T.__("Color Depth"), 
			names, this, enc.getCurrentColorName());

		encodingMenu.add(fixSubMenu);
		encodingMenu.add(compSubMenu);
		encodingMenu.add(colorSubMenu);

		// The Lossy item exists only for hardware-supported encodings, and adjustEncodingSubmenus
		// touches lossymi under the same condition.
		if(enc.isHwSupported()) { 
			lossymi = createCBMenuItem("Lossy", this, enc.isLossy());
			encodingMenu.add(lossymi);
		}

		optionmenu.add(encodingMenu);
		adjustEncodingSubmenus();		
	}
	
	protected void addKeyboardMouseSettingMenu() {
		miKeyboardMouseSetting = createMenuItem(T.__("Keyboard/Mouse Settings..."),this);
		optionmenu.add(miKeyboardMouseSetting);
	}

	/**
	 * The button is placed only if init created it, which needs drive redirection support; the
	 * slot is recorded for hideDrvRedirButton.
	 */
	protected void addDrvRedirButton(int index, String location) {
		if(btnDrvRedir != null) {
			drvRedirIndex = index;
			stdbtnpanecontent[index].add(btnDrvRedir, location);
		}
	}

	void hideDrvRedirButton() {
		if(btnDrvRedir != null)
			stdbtnpanecontent[drvRedirIndex].remove(btnDrvRedir);
	}

	/**
	 * Always creates the auto-adjust button, with image 3, whenever a subclass calls this.
	 */
	protected void addAAButton(int index, String location) {
		btnAA = new ImageButton(imageButtons, btnDim, 3);
		btnAA.addActionListener(this);
		btnAA.addMouseListener(this);
		stdbtnpanecontent[index].add(btnAA, location);
	}

	/**
	 * These add nothing without mouse features, because the buttons are null in that case.
	 */
	protected void addMouseSyncButton(int index, String location) {
		if(!verInfo.isPJava() && bneedmouse)
			stdbtnpanecontent[index].add(btnMouseSync, location);
	}

	protected void addMouseModeButton(int index, String location) {
		if(!verInfo.isPJava() && bneedmouse)
			stdbtnpanecontent[index].add(btnMouseMode, location);
	}

	/* let derived adjust GUI settings of baseclass */
	protected void adjustGUIArbitrarily() {
	}

	/**
	 * Value passed to the Logger constructor in init; false by default.
	 */
	protected boolean redirectLogger() {
		return false;
	}

	public boolean displayStateMsg() {
		return true;
	}

	/**
	 * Places the state message three pixels above the given height, so 20 gives 17.
	 */
	public int adjustStateMsgPos(int height) {
		return height - 3;
	}

	/**
	 * Creates the settings panel, loads and initializes a protocol handler, adds the once-only
	 * menus, attaches the keyboard listener, connects, and wraps the console in the scroll pane.
	 */
	public void start(RFBProfile profile)
	{
		this.profile = profile;
		keyboardMouseSettingPanel= new KeyboardMouseSettingPanel(profile.remoteHost,profile.username,profile.password); 
		
		currentRFBHandler = 
			primeRFBHandler = RFBHandlerFactory.loadRfbHandler(profile);
		// Returning here leaves the menus, keyboard listener and scroll pane untouched and the
		// controls disabled.
		if(currentRFBHandler == null) {
			logger.println("Unable to load protocol handler!");
			return;
		}

		// The handler receives the console, chat, traffic monitor, video settings window and both
		// mouse handlers; mhandler_rel may be null.
		currentRFBHandler.init(this, console, chat, traffic,
			vsframe, mhandler_abs, mhandler_rel, logger, profile);

		// The encoding menu and the keyboard/mouse settings item are tracked per instance.
		if (!isAddedEncodeMenu){
			if(showEncodingMenu) {
				if(!profile.encoding.isModeAuto())
					addEncodingMenu();
			}
			isAddedEncodeMenu=true;
		}
		if(!isAddKMSettingMenu) {
			addKeyboardMouseSettingMenu();
			isAddKMSettingMenu=true;
		}
		
		// keys reach the device through the handler; stop() removes it again
		keh.addKeyboardListener(currentRFBHandler);
		// Connecting is asynchronous to the controls: they are enabled only when connected is
		// called back.
		primeRFBHandler.connect();		
        console.enableEvent();
		useScrollPane(true, true);
	}
	
	/**
	 * Disables the mouse sync button, mode button and mouse menu when the stored settings report a
	 * Windows USB mouse type, and enables them otherwise. Both branches post to the event thread,
	 * because the settings menu calls this from a worker thread.
	 */
	public void adjustMouseSyncButtonAndMenuBySetting() {
		boolean isWindowsUSBMouseType = keyboardMouseSettingPanel.isWindowUSBMouseType();
		//update ui
		if (isWindowsUSBMouseType){
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					setMouseSyncButtonAndMenuEnable(false);
				}
			});
		} else {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					setMouseSyncButtonAndMenuEnable(true);
				}
			});
		}
	}
	/**
	 * Null checks let this run when mouse features were never built; the whole Mouse Handling menu
	 * is switched at once.
	 */
	public  void setMouseSyncButtonAndMenuEnable(boolean isEnable) {
		if(btnMouseSync != null)
			btnMouseSync.setEnabled(isEnable);
		if(btnMouseMode != null)
			btnMouseMode.setEnabled(isEnable);
		if(mMouse != null)
			mMouse.setEnabled(isEnable);
	}
	/**
	 * Disconnects the prime handler, removes the OSD timers of the three renderers and drops them,
	 * detaches the keyboard listener, clears both handler references and asks for garbage
	 * collection.
	 */
	public void stop()
	{
		if(primeRFBHandler != null)
			primeRFBHandler.disconnect();
		
		if(currentRFBHandler != null) {
			if(currentRFBHandler.rdr != null) {
				currentRFBHandler.rdr.removeOSDTimer();
				currentRFBHandler.rdr = null;
			}
			if(currentRFBHandler.rdr8 != null) {
				currentRFBHandler.rdr8.removeOSDTimer();
				currentRFBHandler.rdr8 = null;
			}
			if(currentRFBHandler.rdr16 != null) {
				currentRFBHandler.rdr16.removeOSDTimer();
				currentRFBHandler.rdr16 = null;
			}
		}
		// Undoes the addKeyboardListener from start, so a later start does not leave two handlers
		// listening.
		keh.removeKeyboardListener(currentRFBHandler);

		/* we're gone */
		currentRFBHandler = null;
		primeRFBHandler = null;
		System.gc();
	}

	/**
	 * Releases the console, log, chat, video settings and soft keyboard windows, then stops the
	 * connection.
	 */
	public void close()
	{
		console.close();
		// The console takes the viewport size of the scroll pane before useScrollPane(false, true)
		// moves it out of it.
		console.setSize(sccsp.getViewportSize());
		
		useScrollPane(false, true);
		logpane.close();

		if(chat != null)
			chat.close();

		if(vsframe != null)
			vsframe.close();

		if(softkbdwin != null) {
			softkbdwin.hide();
			softkbdwin.dispose();
		}

		stop();
	}

	/**
	 * Called back by a handler once it is connected. Controls are enabled for any handler, but the
	 * state message and the exclusive "on" property are sent only for the prime handler.
	 */
	public void connected(RCHandler handler)
	{
		
		/* enable the controls */
		switchCtrlPaneButtons(true);
		menu.setEnabled(true);

		if(handler == primeRFBHandler) {
			if(stateMessenger != null)
				stateMessenger.setStateMessage(true);
			if(exclusiveAccessOn) {
				try {
				primeRFBHandler.
					rfbProto.writeUserPropChangeEvent(
						"exclusive","on");
				} catch(IOException ex) {
					ex.printStackTrace();
				}
			}
		}

		setShareIcon();
                
		// In CM test mode, a separate thread waits ten seconds, runs testVideoSignal and publishes
		// the result through testVideoResult and isTestVideoResultAvailable.
		if (Jim.isCMTest)
		{
			Thread thread = new Thread(){
			
				public void run()
				{
					System.out.println("== Enter CM test");
					try
					{	
						Thread.sleep(10000);					
					}
					catch(InterruptedException ex)
					{
						
					}	
					
					System.out.println(" Ready to test Video signal");
					testVideoResult = testVideoSignal(); 
					System.out.println("2.testVideoSignal = " +testVideoResult);
					isTestVideoResultAvailable = true;					
					System.out.println("== End CM test");
			
				}
				
			};
			thread.start();
		}	
		// Applies the stored mouse type to the sync controls after they were enabled above.
		adjustMouseSyncButtonAndMenuBySetting();
	}

	/**
	 * Disables the controls and reports the lost state; setExclusive returns at once when given
	 * null.
	 */
	public void disconnected(RCHandler handler)
	{
		switchCtrlPaneButtons(false);

		if(stateMessenger != null)
			stateMessenger.setStateMessage(false);
		
		setExclusive(itemRFB);

		setShareIcon();
	}

	/**
	 * The single switch for connection-dependent controls; the toolbar follows through the
	 * connected and disconnected mode methods.
	 */
	protected void switchCtrlPaneButtons(boolean switchOn) {
		/* activate when connected or 
		 * all features will be availabe */
		if(btnMouseMode != null) 
			btnMouseMode.setEnabled(switchOn);
		if(btnAA != null)
			btnAA.setEnabled(switchOn);
		if(btnMouseSync != null)
			btnMouseSync.setEnabled(switchOn);
		if(btnDrvRedir != null) {
		}
		menu.setEnabled(switchOn);
		buttonpane.setEnabled(switchOn);

		if(drvRedirPanel != null)
			drvRedirPanel.setEnabled(switchOn);
		// toolbar buttons
		if(switchOn){
			SetVelveraButtonConnectedMode();
		}else{
			SetVelveraButtonDisconnectedMode();
		}
	         
	}

	/**
	 * The argument is ignored; Java 1.4 runtimes use requestFocusInWindow, older ones
	 * requestFocus.
	 */
	public void handleFocus(Component c) { 
		if(verInfo.isJava14())
			console.requestFocusInWindow();
		else
			console.requestFocus();
	}

	/**
	 * The title text is shown in the traffic label of the status bar.
	 */
	public void setTitle(String title)
	{
		trafficlabel.setText(title);
	}

	public void setSCFrame(ServerConsoleFrame scframe)
	{
		this.scframe = scframe;
	}

	/**
	 * Height left for the console: the panel minus the control pane and status bar. An 800x600
	 * panel with a 40 pixel control pane and a 20 pixel status bar gives 800x540.
	 */
	public Dimension getBlankSize()
	{
		Dimension myd = getSize();
		Dimension ctd = ctrlpane.getSize();
		Dimension stb = statusbar.getSize();
		return new Dimension(myd.width, myd.height -
				  		ctd.height - stb.height);
	}

	/**
	 * Resizes the console container to the new canvas plus SPRIM, keeps the button pane width in
	 * step, and clamps a parent frame's preferred size to the screen.
	 */
	public void canvasSizeChanged(Dimension d)
	{
		Component p = useScrollPane ? sccsp : this;
		p.setSize(d.width + SPRIM, d.height + SPRIM);
		
		if(p instanceof ScrollPane) {
		}
		
		buttonpane.setPreferredWidth(d.width);

		// On Java 1.4 the screen insets are taken off first. A 1280x1024 screen with a 40 pixel
		// bottom inset gives 1280x984, so a preferred 1300x1000 frame becomes 1280x984.
		if(getParent() instanceof Frame) {

			Frame f = (Frame)getParent();
			Dimension nd = f.getPreferredSize();
			Dimension sd = Toolkit.getDefaultToolkit().
								getScreenSize();

			if(verInfo.isJava14()) {
				Insets insets = new J14GetGraphicsConfigurationHelper().
								getScreenInsets(f);
				sd.width  -= (insets.left + insets.right);
				sd.height -= (insets.top + insets.bottom);
			}
			if(nd.width > sd.width) 
				nd.width = sd.width;
			if(nd.height > sd.height)
				nd.height = sd.height;

			f.setSize(nd);
		}
		
		validate();
		handleFocus(null);
	}
	
	/**
	 * The left operand is read before suggestButtonLocation(true) updates buttonpane_loc, so this
	 * compares the old location with the new one. Both values are string literals, so identity
	 * matches equal values.
	 */
	public void adjustLayout()
	{
		if(verInfo.isPJava()) return;

		if(buttonpane_loc != suggestButtonLocation(true)) {
			ctrlpane.remove(buttonpane);
			ctrlpane.add(buttonpane, 
				suggestButtonLocation(false));
		}
	}
	
	/**
	 * On resize the button pane width follows the panel width; every component event is also
	 * passed on to the console.
	 */
	public void processComponentEvent(ComponentEvent e)
	{
		if(e.getID() == ComponentEvent.COMPONENT_RESIZED)
			buttonpane.setPreferredWidth(getSize().width);
		console.processEvent(e);
	}

	/**
	 * With the soft keyboard open, the layout goes to it; otherwise the shared key handler is
	 * re-initialized with the layout from the factory. The forensic panel receives the layout and
	 * current mapping either way.
	 */
	public void setSoftKbdLayout(String kbdlayout)
	{
		if(softkbd != null) 
			softkbd.setLayout(kbdlayout); 
		else
			keh.init(KbdFactory.getInstance().getKbdLayout(
							kbdlayout));

		if(forensicPanel != null) 
			forensicPanel.newKbdLayout(kbdlayout);
		
		if(softkbd != null) 
			softkbd.setMapping(curmapping);

		if(forensicPanel != null) 
			forensicPanel.newKbdMapping(curmapping);
	}

	/**
	 * With renew, or on the first call, the location is recomputed: a preferred width of 300
	 * exceeds 260 and gives South, while 200 gives West. Otherwise the cached value is returned.
	 */
	protected String suggestButtonLocation(boolean renew)
	{
		if(null == buttonpane_loc || renew) {
			if(buttonpane.getPreferredSize().width > 
					getMaxButtonPaneSize())
				buttonpane_loc = "South";
			else
				buttonpane_loc = "West";
		}
		return buttonpane_loc;		
	}

	/**
	 * Width limit used by suggestButtonLocation; subclasses may override it.
	 */
	protected int getMaxButtonPaneSize()
	{
		return 260;
	}

	/**
	 * Does nothing on PJava or when the state is unchanged. The validate flag lets callers change
	 * several things before a single validate.
	 */
	private void showReduced(boolean so, boolean validate)
	{
		if(verInfo.isPJava()) return;

		if(so == showReduced) return;
	
		showReduced = so;
		if(showReduced) {
			logpane.setTiny(true);
			ctrlpane.remove(buttonpane);
		}
		else {
			logpane.setTiny(false);
			ctrlpane.add(buttonpane, suggestButtonLocation(false));
		}
		if(validate)
			validate();
	}

	/**
	 * Does nothing when the state is unchanged. Moving in sizes the scroll pane to the console's
	 * preferred size plus SPRIM; moving out puts the console directly in the center.
	 */
	public void useScrollPane(boolean sp, boolean validate)
	{
		if(sp == useScrollPane) return;
		
		useScrollPane = sp;
		if(useScrollPane) {
			remove(console);
			Dimension d = console.getPreferredSize();
			sccsp.setSize(d.width + SPRIM, d.height + SPRIM);
			add(sccsp, BorderLayout.CENTER);
			sccsp.add(console);
		} else {
			remove(sccsp);
			add(console, BorderLayout.CENTER);
		}
		if(validate) 
			validate();
	}

	private MenuItem createMenuItem(String label, ActionListener l) {
		MenuItem i = new MenuItem(label);
		i.addActionListener(l);
		return i;
	}

	private CheckboxMenuItem createCBMenuItem(String label, ItemListener l,
		boolean checked)
	{
		CheckboxMenuItem i = new CheckboxMenuItem(label, checked);
		i.addItemListener(l);
		return i;
	}

	/**
	 * Each item keeps its object as item, which the handlers read back. A Locale is shown by its
	 * display name and anything else through T.__; only the entry equal to def starts checked, so
	 * a null def checks none.
	 */
	private Menu createCBMenu(String label, Object[] names, 
		ItemListener l, Object def)
	{
		Menu m = new Menu(label);
		for(int i=0; i < names.length; i++) {
			Object o = names[i];
			String n = o instanceof Locale ? 
				((Locale)o).getDisplayName()
				:
				T.__(o.toString());
			CheckboxMenuItem mi = new MyCBMenuItem(n, o, o.equals(def));
			mi.addItemListener(l);
			m.add(mi);
		}
		return m;
	}

	/**
	 * Unchecks every sibling in the item's parent menu and checks the item. The parent must be a
	 * Menu whose entries are all CheckboxMenuItems, or the casts throw.
	 */
	private void setExclusive(CheckboxMenuItem mi) {

		if(mi == null) return;

		Menu c = (Menu) mi.getParent();
		for(int i =0; i< c.getItemCount(); i++) {
			CheckboxMenuItem ci = (CheckboxMenuItem) c.getItem(i);
			if(ci != mi)
				ci.setState(false);
		}
		mi.setState(true);
	}

	/**
	 * Changes the sync controls only when mouse features exist and the active handler needs mouse
	 * handling; otherwise they keep their state.
	 */
	private void allowMouseHandling(boolean allow)
	{
		if (bneedmouse && mhandler.needMouseHandling()) {
			if (btnMouseSync != null) {
				btnMouseSync.setEnabled(allow);
			}
			if (miMouseSyncFast != null) {
				miMouseSyncFast.setEnabled(allow);
			}
			if (miMouseSyncHard != null) {
				miMouseSyncHard.setEnabled(allow);
			}
		}
	}
	
	/**
	 * Selects the handler and checks its menu item. The sync controls are enabled only for a
	 * handler that needs mouse handling and outside monitor mode, and the mode button shows image
	 * 1 or 0 to match; that button exists whenever mhandler_rel does, since both need mouse
	 * features.
	 */
	private void switchMouseHandler(boolean relative)
	{
		if (relative) {
			mhandler = mhandler_rel;
			setExclusive((CheckboxMenuItem) miMouseRel);
		} else {
			mhandler = mhandler_abs;
			setExclusive((CheckboxMenuItem) miMouseAbs);
		}

		if (mhandler.needMouseHandling()) {
			if (miMouseSyncFast != null) {
				miMouseSyncFast.setEnabled(! monitorModeOn);
			}
			if (miMouseSyncHard != null) {
				miMouseSyncHard.setEnabled(! monitorModeOn);
			}
			if (btnMouseSync != null) {
				btnMouseSync.setEnabled(!monitorModeOn);
			}
			if (mhandler_rel != null) {
				btnMouseMode.setImageIndex(1);
			}
		} else {
			if (miMouseSyncFast != null) {
				miMouseSyncFast.setEnabled(false);
			}
			if (miMouseSyncHard != null) {
				miMouseSyncHard.setEnabled(false);
			}
			if (btnMouseSync != null) {
				btnMouseSync.setEnabled(false);
			}
			if (mhandler_rel != null) {
				btnMouseMode.setImageIndex(0);
			}
		}
				
		console.setMouseHandler(mhandler);

		/* resync the mouse after switching to the absolute handler */

		try {
			// Sent only once start has set primeRFBHandler, so the call made from init sends
			// nothing.
			if (!relative && (primeRFBHandler != null)) {
				primeRFBHandler.
					rfbProto.writeMouseSyncEvent((byte)2);
			}
		} catch (java.io.IOException ec) {
			ec.printStackTrace();
		}

	}
	
	/**
	 * Dispatches by source; any IOException from a protocol write is printed. Afterwards focus
	 * returns to the console unless the forensic panel was just shown or the quick-shot chooser
	 * was cancelled.
	 */
	public void actionPerformed(ActionEvent e)
	{
		Object src = e.getSource();
		try {			
			boolean handleFocus = true;

			if(src == btnDrvRedir)
				switchDriveRedirection();
			else if(src == btnForensic) {
				switchForensic();
				if(showForensic)
					handleFocus = false;
			}
			else if(src == btnMouseSync)
			{	
				// The sync button, fast sync and intelligent sync send the mouse sync event with
				// the values 0, 2 and 1 respectively.
				primeRFBHandler.rfbProto.writeMouseSyncEvent((byte)0);
			}
			else if(src == miMouseSyncFast)
			{	
				 primeRFBHandler.rfbProto.writeMouseSyncEvent((byte)2);
			}
			else if(src == miMouseSyncHard)
			{
				primeRFBHandler.rfbProto.writeMouseSyncEvent((byte)1);
					
					// After the intelligent sync request, a synthetic MOUSE_MOVED at the handler's
					// last known position is fed to the console.
					Date date = new Date();
						
					MouseEvent me = new MouseEvent(console,java.awt.event.MouseEvent.MOUSE_MOVED,date.getTime(),0,mhandler.oldPos.x,mhandler.oldPos.y,0,false);
					
					console.processEvent(me);
								
			}else if(src == btnAA)
			{				
				// The auto-adjust button sends video settings event 12 with the value 0.
				primeRFBHandler.rfbProto.writeVideoSettingsEvent((byte)12,(short)0);
					
			}
			else if(src==miVideoRefresh){
				primeRFBHandler.rfbProto.writeVideoRefresh();
			
			}
			else if(src == btnMouseMode) {
				// Toggles between the two mouse modes based on the active handler; setMouseSingle
				// falls back to double mode when no relative handler exists.
				if(mhandler == mhandler_abs)
					setMouseSingle();
				else
					setMouseDouble();
			}
			else if (src == buttonStart) {				
				// The no-argument start checks free memory before starting with the stored
				// profile.
				start();
			}
			else if (src == buttonStop){
				int result = JOptionPane.showConfirmDialog(this, T.__("Are you sure to quit video redirection?"), T.__("Confirmation"), JOptionPane.YES_NO_OPTION);	    
				if (result == JOptionPane.YES_OPTION) {
					close();
				}
			}
			else if (src == buttonFullScreen){
				JOptionPane.showMessageDialog(this, T.__("Press Alt+Enter to return to window mode"), T.__("Full Screen"),  JOptionPane.INFORMATION_MESSAGE);
				fullScreenMode();
			}
			else if (src == buttonScreenShot){				
				// The capture is taken on the event thread and previewed in the chooser; only the
				// file writing runs on a new thread. The button is disabled while the dialog is
				// open.
				buttonScreenShot.setEnabled(false);
				image = ComponentWriter.captureScreenByRCCanvasPanel(console);
				filePreviewer.init(saveFileChooser,image);
				saveFileChooser.setAccessory(filePreviewer);
		     int returnVal = saveFileChooser.showSaveDialog(this);
		     if(returnVal == JFileChooser.APPROVE_OPTION) {
		    		saveFilename = saveFileChooser.getSelectedFile().getPath();		    		
		    		Thread t = new Thread(){
		    			public void run(){
		    				captureScreen(image, saveFilename);	    				
		    			}
		    		};
		    		t.start();
		     }
		     buttonScreenShot.setEnabled(true);
			}else if(src == buttonZoomIn ){
				// Zoom in moves toward index 0: from 100% at index 4 it selects 150% at index 3.
				// Since select does not notify listeners, the handler is called directly with a
				// synthetic event.
				int index = comboBoxzoomStep.getSelectedIndex();
				if (index != 0){
					comboBoxzoomStep.select(index-1);
					itemStateChanged(new ItemEvent(comboBoxzoomStep, 0,null,0));
				}
				
			}
			else if (src == buttonZoomOut){
				int index = comboBoxzoomStep.getSelectedIndex();
				// Zoom out stops at the last entry, Scale to fit.
				if (index != comboBoxzoomStep.getItemCount()-1){
					comboBoxzoomStep.select(index+1);
					itemStateChanged(new ItemEvent(comboBoxzoomStep, 0,null,0));
				}
				
			}else if (src == buttonQuickShot){
				// The first quick shot asks for a directory; cancelling returns at once, so no
				// capture happens and focus is not moved.
				if(isFristTimeQuickShot){
					JFileChooser savedir = new JFileChooser();
					savedir.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);	
					int returnVal = savedir.showSaveDialog(this);
					if(returnVal !=  JFileChooser.APPROVE_OPTION) {
			    		return;
					}
					File savePath =  savedir.getSelectedFile();	 
					quickShotThumbnailPanel.setDirectory(savePath);
					isFristTimeQuickShot = false;
				}
                // Capture and saving run on a new thread. The thumbnail pane is opened on the
                // event thread only after the first image has been saved, and the button is
                // enabled again when the work ends, whatever its result.
                Thread t = new Thread() {
                  public void run() {
                    buttonQuickShot.setEnabled(false);
                    quickShotImage = ComponentWriter.captureScreenByRCCanvasPanel(console);
                    File file = quickShotThumbnailPanel.addImage(quickShotImage);
                    if(file != null) {  
                      logger.println(T.__("Quick Shot to ")+file.getAbsolutePath());
                    // the shown state is read and changed on the event thread, as the view button does
                    SwingUtilities.invokeLater(new Runnable() { public void run() {
                    if(!isShowThumbnailPanel){
                    	isShowThumbnailPanel = true;                    		                	
                    	DriveRedirectionContainer dp = (DriveRedirectionContainer)getParent();
                    	dp.showThumbnailPane(isShowThumbnailPanel,quickShotThumbnailPanel);
						quickShotThumbnailPanel.invalidate();
                    }		  
                    }});
                    }else{
                      logger.println(T.__("Quick Shot error"));
                    }          
                    buttonQuickShot.setEnabled(true);
                  }
                };
                t.start();
			}else if (src == buttonQuickShotView){
				// Toggles the thumbnail pane; the parent must be a DriveRedirectionContainer.
				if(isShowThumbnailPanel){
					isShowThumbnailPanel = false;                		
            		DriveRedirectionContainer dp = (DriveRedirectionContainer)getParent();                		
            		dp.showThumbnailPane(isShowThumbnailPanel,quickShotThumbnailPanel);                		
				}else{
					isShowThumbnailPanel = true;
					DriveRedirectionContainer dp = (DriveRedirectionContainer)getParent();
					dp.showThumbnailPane(isShowThumbnailPanel,quickShotThumbnailPanel);
					quickShotThumbnailPanel.invalidate();
				}           
			}
            else if(((MenuItem)src).getParent()!= null && ((MenuItem)src).getParent()== fixSubMenu) {
				MenuItem item = (MenuItem)src;
				RFBEncoding enc = profile.encoding;
				String oldColorName = enc.getCurrentColorName();
				
				boolean needReadjust = enc.setFixEncoding(item.
					getLabel());
				boolean requestFBUpdate = 
					!oldColorName.equals(
						enc.getCurrentColorName());

				if(needReadjust) {
					adjustEncodingSubmenus();
					currentRFBHandler.
						pendingFormatChange = true;
					if(requestFBUpdate) 
						try {
						currentRFBHandler.
						sendFullFramebufferUpdateRequest();
						} catch (IOException ec) {
						logger.println(T.__("Unable to send Full Framebuffer Update Request message"));
						}
				}
			}else if (src == miKeyboardMouseSetting) {
            	// The settings dialog and the following control update run on a new thread rather
            	// than the event thread.
            	new Thread(){
            		public void run(){
    					helpHandleMiKeyboardMouseSetting();
    					adjustMouseSyncButtonAndMenuBySetting();
            			
            		}
            	}.start();
			}
			if (handleFocus) {
				handleFocus(null);
			}
		}catch(IOException ec){
			ec.printStackTrace();
		}		
	}
	
	/**
	 * Runs on the worker thread from actionPerformed; the settings panel is the whole content of
	 * an OK/Cancel dialog owned by this panel.
	 */
	private void helpHandleMiKeyboardMouseSetting() {
		// Nothing is shown when getData reports no data. Settings are stored only on OK.
		if (!keyboardMouseSettingPanel.getData()) { 
			return;
		}
		Object[] message = new Object[1];
		message[0] = keyboardMouseSettingPanel ;
		int result = JOptionPane.showOptionDialog(ServerConsolePanelBase.this,
		message, "Keyboard/Mouse Setting", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE, null, null, null);
        if (result == JOptionPane.OK_OPTION) {
			keyboardMouseSettingPanel.setData();
        }
		
	}

	/**
	 * Zoom Choice changes are handled first. Each percentage restores the full view, wraps the
	 * console in the scroll pane and sets the same factor on both axes, so "150%" gives
	 * setScale(1.5, 1.5).
	 */
	public void itemStateChanged(ItemEvent e)
	{
		if(e.getSource() instanceof Choice) {
			Choice cb = (Choice) e.getSource();

			if("300%".equals(cb.getSelectedItem())) {						
				showReduced(false,true);
				useScrollPane(true, true);	
				console.setScaleToFit(false);
				console.setScale(3.0d, 3.0d);
			}else if("250%".equals(cb.getSelectedItem())) {						
				showReduced(false,true);
				useScrollPane(true, true);					
				console.setScaleToFit(false);
				console.setScale(2.5d, 2.5d);
			}
			else if("200%".equals(cb.getSelectedItem())) {						
				showReduced(false,true);
				useScrollPane(true, true);					
				console.setScaleToFit(false);
				console.setScale(2d, 2d);
			} else if("150%".equals(cb.getSelectedItem())) {						
				showReduced(false,true);
				useScrollPane(true, true);					
				console.setScaleToFit(false);
				console.setScale(1.5d, 1.5d);
			} else if("100%".equals(cb.getSelectedItem())) {						
				showReduced(false,true);
				useScrollPane(true, true);
				console.setScaleToFit(false);
				console.setScale(1.0d, 1.0d);
			} else if("75%".equals(cb.getSelectedItem())) {							
				showReduced(false,true );
				useScrollPane(true, true);				
				console.setScaleToFit(false);
				console.setScale(0.75d, 0.75d);
			}else if("50%".equals(cb.getSelectedItem())) {						
				showReduced(false,true);
				useScrollPane(true, true);					
				console.setScaleToFit(false);
				console.setScale(0.5d, 0.5d);
			}else if("25%".equals(cb.getSelectedItem())) {
				showReduced(false,true);
				useScrollPane(true, true);					
				console.setScaleToFit(false);
				console.setScale(0.25d, 0.25d);
			}else if("10%".equals(cb.getSelectedItem())) {						
				showReduced(false,true);
				useScrollPane(true, true);					
				console.setScaleToFit(false);
				console.setScale(0.1d, 0.1d);
			}else if(T.__("Scale to fit").equalsIgnoreCase(""+cb.getSelectedItem())) {						
				showReduced(false,true);
				useScrollPane(false, true);
				console.setScaleToFit(true);						
			}
			return;
		}
		// Every other source reaching this handler is a menu item.
		MenuItem mi = (MenuItem)e.getSource();
		
		if(mi == itemRO) {
			boolean moni = e.getStateChange() == 
					ItemEvent.SELECTED;
			changeMonitorState(moni);
		}
		else if (mi == itemExcl) {
			// Any failure while sending is only logged; the checkbox keeps the state the user gave
			// it.
			String ex = e.getStateChange() == ItemEvent.SELECTED ?
						"on" : "off";
			try {
				primeRFBHandler.
					rfbProto.writeUserPropChangeEvent(
						"exclusive", ex);
			} catch (Exception ec) {
				logger.println(T.__("Exclusive") + " " + ex + " " +
					ec.getMessage());
			}
			handleFocus(null);
		}
		else if(mi == scfilter) {
			if(e.getStateChange() == ItemEvent.SELECTED)
				console.setInterpol(true);
			else
				console.setInterpol(false);
			handleFocus(null);
		} 
		else if(mi == sc100 ||
			mi == sc50 ||
			mi == sc25 ||
			mi == sc2fit) {
			// Choosing the checked item again changes nothing but still re-checks it. 50% and 25%
			// also enter the reduced view, while 100% and fit leave it.
			if(currentScale != mi) {
				currentScale = mi;
				if(mi == sc2fit) {
					showReduced(false, false);
					useScrollPane(false, true);
					console.setScaleToFit(true);
				}
				else {
					if(mi == sc100) {
						showReduced(false, false);
						useScrollPane(true, true);
						console.setScaleToFit(false);
						console.setScale(1.0, 1.0);
					} 
					else {
						showReduced(true, false);
						useScrollPane(true, false);
						console.setScaleToFit(false);
						if(mi == sc50)
							console.setScale(0.5, 0.5);
						else if(mi == sc25)
							console.setScale(0.25, 0.25);
					}
				}
			}
			setExclusive((CheckboxMenuItem)mi);
			handleFocus(null);
		}
		else if(mi == itemChat) {
			if(chat != null) { 
				if(e.getStateChange() == ItemEvent.SELECTED) {
					if(!wlChatReg) {
					CheckboxMenuItem myItem = (CheckboxMenuItem) e.getSource();
					chat.getAsWindow().addWindowListener(new WindowAdapter() {
						public void windowClosing(WindowEvent e) {
							myItem.setState(false);
						}
					});
					wlChatReg=true;
					}
					chat.setVisible(true);
				}
				else
					chat.setVisible(false);
			}
			handleFocus(null);
		}
		else if(mi == itemSoftKbd) {
			CheckboxMenuItem myItem = (CheckboxMenuItem) mi;
			// The soft keyboard is created on the first check. If the factory returns none, the
			// item is unchecked and a hint is logged.
			if(null == softkbdwin && myItem.getState()) {
				softkbd = KbdFactory.getInstance().getSoftKbd(keh, 
					curmapping, boardname, true);
				if(softkbd != null) {
					softkbdwin = softkbd.getAsWindow(this);
					softkbdwin.addWindowListener(
						new WindowAdapter() {
							public void windowClosing(
								WindowEvent e) {
								myItem.setState(false);
							}
						});
				} else {
					myItem.setState(false);
					softkbdwin = null;
					logger.println("Show failed, please " +
						"choose a soft keyboard " +
						"mapping first");
				}
			}
			if(myItem.getState() && softkbdwin != null) {
				ServerConsolePanelBase scp = this;
				Point p = scp.getLocationOnScreen();
				Dimension scpdim = scp.getSize();
				Dimension softdim = softkbdwin.getSize();
				// The window is placed near the panel's lower right corner, 4 pixels past it: a
				// panel of 800x600 at (100,50) with a 400x150 keyboard puts it at (504,504).
				int x = scpdim.width - softdim.width + 4; 
				int y = scpdim.height - softdim.height + 4; 
				p.translate(x, y);
				softkbdwin.setLocation(p);	
				softkbdwin.show();
			} else {
				if(softkbdwin != null) {
					softkbdwin.hide();
					softkbdwin.dispose();
				}
				softkbdwin = null;
			}
		} else if((mi.getParent() != null &&  mi.getParent() == mapmi)
				|| mi.getParent() == hardmapmi) {
			MyCBMenuItem item = (MyCBMenuItem)mi;

			if(mapmi == mi.getParent()) {
				curmapping = (Locale)(item.item);
				if(softkbd != null) 
					softkbd.setMapping(curmapping);
				if(forensicPanel != null) 
					forensicPanel.newKbdMapping(curmapping);
				try {
					primeRFBHandler.
						rfbProto.
						writeUserPropChangeEvent(
							"softkbd_mapping",
							curmapping.
								toString());
				} catch (Exception ec) {
					ec.printStackTrace();
				}
			} else if (hardmapmi == mi.getParent()) {
				curhardmapping = (Locale)(item.item);
				console.setKbdLocale(curhardmapping);
			}
			setExclusive(item);
		}
		else if(mi.getParent() != null && mi.getParent() == cursormi) {
			MyCBMenuItem item = (MyCBMenuItem)mi;
			currentCursor = (CursorType)(item.item);
			cursors.setCurrentCursor(currentCursor);
			console.setCursor(currentCursor.cursor);
			try {
				primeRFBHandler.rfbProto.
					writeUserPropChangeEvent("local_cursor", 
							currentCursor.sName);
			} catch (Exception ec) {
				ec.printStackTrace();
			}
			setExclusive(item);
		}
		else if (mi==itemVideoSettings) {
			// The item is enabled only when vsframe exists, so vsframe is not null here.
			if(e.getStateChange() == ItemEvent.SELECTED) {
				if(!wlVideoReg) {
					CheckboxMenuItem myItem = (CheckboxMenuItem) e.getSource();
					vsframe.getAsWindow().addWindowListener(
						new WindowAdapter() {
							public void windowClosing(WindowEvent e) {
								myItem.setState(false);
							}
						});
					wlVideoReg=true;
				}
				vsframe.setVisible(true);
			}
			else
				vsframe.setVisible(false);
		}
		else if (mi == miMouseRel){
			setMouseSingle();
		}
		else if (mi == miMouseAbs){
			setMouseDouble();
		}
         else if (mi.getParent() == compSubMenu || 
			mi.getParent() == colorSubMenu ||
			mi == lossymi) {
			RFBEncoding enc = profile.encoding;
			boolean needReadjust = false;
			boolean requestFBUpdate = true;
			if(mi.getParent() == compSubMenu) {
				MyCBMenuItem item = (MyCBMenuItem)mi;
				String name = (String)item.item;
				String oldColorName = enc.getCurrentColorName();
				needReadjust = enc.setCompression(name);
				requestFBUpdate = 
					!oldColorName.equals(
						enc.getCurrentColorName());
			}
			else if(mi.getParent() == colorSubMenu) {
				MyCBMenuItem item = (MyCBMenuItem)mi;
				String name = (String)item.item;
				needReadjust = requestFBUpdate = 
					profile.encoding.setColorDepth(name);
			}
			else if(mi == lossymi)
				needReadjust = profile.encoding.
					setLossyState(lossymi.getState());
			if(needReadjust) {
				adjustEncodingSubmenus();
				currentRFBHandler.
					pendingFormatChange = true;
				if(requestFBUpdate) 
					try {
					currentRFBHandler.
					sendFullFramebufferUpdateRequest();
					} catch (IOException ec) {
					logger.println(T.__("Unable to send Full Framebuffer Update Request message"));
					}
			}
		}	
	}
        
	/**
	 * Applies monitor mode to the console, button pane, video settings and monitor icon, then
	 * re-enables or disables the sync controls. monitorModeOn is updated last.
	 */
	private void changeMonitorState(boolean moni)
	{
		console.setMonitorMode(moni);
		buttonpane.setMonitorMode(moni);
		if(vsframe != null)
			vsframe.setMonitorMode(moni);
		if(btnRO != null)
			btnRO.setImageIndex(moni ? 5 : 4);
		handleFocus(null);
		allowMouseHandling(!moni);
		this.monitorModeOn = moni;
	}

	/**
	 * The parent must be a DriveRedirectionContainer; the button image follows the shown state.
	 */
	private void switchDriveRedirection() {
		showDriveRedirection = !showDriveRedirection;
		btnDrvRedir.setImageIndex(showDriveRedirection ? 7 : 6);
		DriveRedirectionContainer parent = 
			(DriveRedirectionContainer) getParent();
		parent.showDriveRedirection(showDriveRedirection);
	
	}

	private void switchForensic() {
		showForensic = !showForensic;
		btnForensic.setImageIndex(showForensic ? 9 : 8);
		ServerConsoleFrame parent = (ServerConsoleFrame) getParent();
		parent.showForensic(showForensic);
	}

	/**
	 * Re-enables every predefined item, checks the current compression, enables only the color
	 * depths the encoding allows with the current one checked, and syncs the Lossy item.
	 */
	private void adjustEncodingSubmenus()
	{
		RFBEncoding enc = profile.encoding;
		int j;

		Menu m = fixSubMenu;
		for(j =0; j< m.getItemCount(); j++) {
			MenuItem mi = m.getItem(j);
			mi.setEnabled(true);
		}

		m = compSubMenu;
		String currentName = enc.getCurrentCompName();
		for(j =0; j< m.getItemCount(); j++) {
			MyCBMenuItem ci = (MyCBMenuItem) m.getItem(j);
			String name = (String) ci.item;
			ci.setState(name.equals(currentName));
		}

		m = colorSubMenu;
		currentName = enc.getCurrentColorName();
		for(j =0; j< m.getItemCount(); j++) {
			MyCBMenuItem ci = (MyCBMenuItem) m.getItem(j);
			String name = (String) ci.item;
			ci.setEnabled(enc.isColorPossible(name));
			ci.setState(name.equals(currentName));
		}

		if(enc.isHwSupported())
			lossymi.setState(enc.isLossy());
	}


	/**
	 * Shown by setMouseSingle when no sync key is defined.
	 */
	protected String get_hotkey_settings_string() {
			return new String(T.__("Please define a mouse hotkey in Remote Console Settings."));
	}

	
	/**
	 * Maps quality to tray icons 0 to 5: at most 0 gives 0, at least 100 gives 5, and anything
	 * between gives 5*quality/100+1, so 50 gives 3 and 99 gives 5. The tooltip is created on first
	 * use.
	 */
	public void setWLANQuality(int quality)
	{
		int index;
		int min_index = 0;
		int max_index = 5;
		if(quality <= 0)
			index = min_index;
		else if(quality >= 100) 
			index = max_index;
		else
			index = ( (max_index - min_index) * 
				quality / 100 + min_index + 1 );

		if(btnWL != null) {
			btnWL.setImageIndex(index);
			if(mytooltip == null)
				mytooltip = new ToolTip(btnWL, wlantext, 
							scframe, verInfo.isMSJava());
			wlantext.setText(T.__("WLAN link quality:") + " " + quality + "%");
		}
	}
	
	/**
	 * Keeps the menu item, when present, in step with the server state and refreshes the share
	 * icon.
	 */
	public void setExclusiveMode(boolean ex)
	{
		exclusive = ex;
		if(itemExcl != null)
			itemExcl.setState(exclusive);
		setShareIcon();
	}

	public void setShareMode(int users)
	{
		userscount = users;
		setShareIcon();
	}

	/**
	 * In exclusive mode the icon is 2 while connected and 3 otherwise; a failing check leaves co
	 * true and shows 2. Outside exclusive mode it is 1 for more than one user and 0 otherwise.
	 */
	private void setShareIcon()
	{
		if(btnSM == null) return;
		
		if(exclusive) {
			boolean co = true;
			try {
				co = currentRFBHandler.rfbProto.connected();
			} 
			catch(Exception ec) { }

			if(co)
				btnSM.setImageIndex(2);
			else 
				btnSM.setImageIndex(3);
		}
		else { 
			if(userscount > 1) 
				btnSM.setImageIndex(1);
			else
				btnSM.setImageIndex(0);
		}
	}

	/**
	 * Without a relative handler, the most specific reason is shown: the runtime version first,
	 * then a missing sync key, then the reason stored by init. Double mode is then kept and
	 * nothing is saved.
	 */
	public void setMouseSingle() {
		if (mhandler_rel == null) {
				String s;
				if (!verInfo.isJava14()) s = new String(T.__("Java VM version not suported. Version 1.4 or higher required."));
				else if ((synckey == null) || (synckey.length() == 0)) s = get_hotkey_settings_string();
				else s = (noRelativeMouseHandlerReason!=null) ? noRelativeMouseHandlerReason : new String(T.__("Unknown error while activating single mouse mode."));
				ConfirmDialog d = new ConfirmDialog(
									s,
									T.__("Could not activate single mouse mode"),
									0,
									true);
				d.show();
				d.dispose();
				d = null;
				switchMouseHandler(false);
				return;
		}
		switchMouseHandler(true);
		logger.println(T.__("Single mouse mode (click into screen to start)"));
		saveMouseMode("yes");
	}

	public void setMouseDouble() {
                    
		switchMouseHandler(false);
		logger.println(T.__("Double mouse mode (use 'Keyboard/Mouse Settings' to setup)"));
		saveMouseMode("no");
	}

	/**
	 * Saves the mode as the exclusive_mouse property; a write failure is only logged.
	 */
	public void saveMouseMode(String ss) {
		try {
			primeRFBHandler.rfbProto.
				writeUserPropChangeEvent(
					"exclusive_mouse", ss);
		} catch (IOException ex) {
			logger.println(T.__("Saving single mouse mode " +
				"failed:") + " " + ex.getMessage());
		}
	}

	/**
	 * Copies the Vector's elements in order; an empty Vector gives an empty array.
	 */
	private Object[] toArray(Vector v) {
		Object[] os = new Object[v.size()];
		for(int i=0; i<v.size(); i++)
			os[i] = v.elementAt(i);

		return os; 
	}

	/**
	 * Toggles between full screen and window mode.
	 */
	public void changeMode()
	{
		if(isFullScreenMode){
			windowScreenMode();
		}else{
			fullScreenMode();
		}	
	}

	/**
	 * Resets zoom to 100% first, then moves the console from the scroll pane into an undecorated
	 * frame that covers the default screen; the display mode is set back to the one it had.
	 */
	public void fullScreenMode()
	{
		isFullScreenMode = true;
		comboBoxzoomStep.select("100%");
		itemStateChanged(new ItemEvent(comboBoxzoomStep, 0,null,0));

		GraphicsEnvironment env = GraphicsEnvironment.
				getLocalGraphicsEnvironment();	

		graphicsDevice = env.getDefaultScreenDevice();		

		orgdm = graphicsDevice.getDisplayMode();		
		fullFrame = new JFrame("Full Screen Mode");            
		fullFrame.setUndecorated(true);	
		// Closing this frame returns to window mode.
		fullFrame.setDefaultCloseOperation(
		JFrame.DO_NOTHING_ON_CLOSE);
		fullFrame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) { windowScreenMode(); }
		});
		sccsp.removeAll();
		fullFrame.getContentPane().add(console);
		graphicsDevice.setFullScreenWindow (fullFrame);        		
		graphicsDevice.setDisplayMode(orgdm);
	}

	/**
	 * Leaves full screen and returns the console to the scroll pane. The parent is grown by one
	 * pixel and set back, so a real size change happens even though the final size equals the old
	 * one.
	 */
	public void windowScreenMode(){
		
		graphicsDevice.setFullScreenWindow(null);
		sccsp.add(console);

		Container c = getParent();
		Dimension d = c.getSize();		
		c.setSize(new Dimension(d.width,d.height+1));		
		c.setSize(new Dimension(d.width,d.height));
		fullFrame.dispose();
		c.setVisible(true);
		isFullScreenMode = false;
	}

	/**
	 * The writer may return a different file than requested; only a non-null result is logged.
	 */
	public void captureScreen(BufferedImage image,String filename)
	{
		File finalFilename = null;
		try {
			finalFilename = ComponentWriter.writeimage(image,new File(filename));
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		if(finalFilename != null)
			logger.println("Screen captured to "+finalFilename.getAbsolutePath());
	}
	public void setProfile(RFBProfile profile)
	{
		this.profile=profile;
	}
	public void start()
	{
		
		// Refuses to start with less than 25 MiB, that is 26214400 bytes, of heap left.
		if (availableMemory()<25*1024*1024L){
			JOptionPane.showMessageDialog(this, "Cannot start KVM due to the maximum memory limitation\n");
			return;
		}
		start(profile);
	}
	
	/**
	 * Heap that can still be used: the maximum minus what is in use, where in use is the total
	 * minus the free part.
	 */
	public static long availableMemory( ) {
		  return Runtime.getRuntime( ).maxMemory( ) -
		      (Runtime.getRuntime( ).totalMemory( ) - Runtime.getRuntime( ).freeMemory( ));
		}

    /**
     * Writes a short description of the hovered control into the log's state line; other sources
     * leave it unchanged.
     */
    public void mouseEntered(MouseEvent e) {
       
       if (e.getSource() == buttonStart ){    	   
    	   logpane.getStateline().setText("Start Video redirection");
       }else if (e.getSource() == buttonStop){
    	   logpane.getStateline().setText("Stop Video redirection");
       }
       else if (e.getSource() == buttonFullScreen){
    	   logpane.getStateline().setText("Full Screen");   	    	   
       }
       else if (e.getSource() == buttonScreenShot){
    	   logpane.getStateline().setText("Screen capture");
       }
       else if (e.getSource() == buttonQuickShot){
    	   logpane.getStateline().setText("Quick shot screen");
       }
       else if (e.getSource() == buttonQuickShotView){
    	   logpane.getStateline().setText("View Quick shot images");
       }
       else if (e.getSource() == buttonZoomIn){
    	   logpane.getStateline().setText("Zoom in");
       }
       else if (e.getSource() == buttonZoomOut){
    	   logpane.getStateline().setText("Zoom out");
       }
       else if (e.getSource() == comboBoxzoomStep){
    	   logpane.getStateline().setText("Select scale to zoom in or zoom out");
       }
       else if (e.getSource() == btnDrvRedir){
    	   logpane.getStateline().setText("Dirve redirection");
       }
       else if(e.getSource() == btnAA){
    	   logpane.getStateline().setText("Auto adjustment");
       }
       else if(e.getSource() == btnSM){
    	   logpane.getStateline().setText("Share mode");
       }

    }        
    
	/**
	 * Only hover is used; the remaining MouseListener methods do nothing.
	 */
	public void  mouseExited(MouseEvent e) {
    }

    public void mouseClicked(MouseEvent e) {
	}

    public void  mousePressed(MouseEvent e) {
    }

    public void  mouseReleased(MouseEvent e) {
    }





	public void sendDVOString(){
		console.sendDVOString();
	}
	/**
	 * Prints the console's size to standard output.
	 */
	public void getResolution(){
		System.out.println(console.mysize.toString());

	}
	/**
	 * Compares a capture with kvm.png from the working directory. It returns 6 if the file cannot
	 * be read, 1 without a capture, 2 without a reference image or if the capture is not 768 high,
	 * 3 if it is not 1024 wide, 5 on the first differing sample and 0 when all match.
	 */
	public int testVideoSignal()
	{
	 	orgImage= null;
	 	try {
	 		orgImage = ImageIO.read(new File("kvm.png"));
	 	} catch (IOException ex) {
                                return 6;
	 	}	
	 	capImage = ComponentWriter.captureScreenByRCCanvasPanel(console);
        
                
                if (capImage==null)
                    return 1;
                
                if(orgImage==null)
                    return 2;


		// The image is split into an 8 by 8 grid; for 1024x768, cells are 128 by 96 pixels.
		int devide = 8;
		int width = capImage.getWidth();
		int height = capImage.getHeight();
                
		int cellWidth = width / devide;
		int cellHeight = height/ devide;
		
                
		if (height!=768){
                    orgImage = null;
                    capImage = null;
                    return 2;
			}
		if(width!=1024){
                  orgImage = null;
                  capImage = null;
                  return 3;
		}
                
		// Samples each cell center: column 1 gives x 64 and column 8 gives x 960, with rows giving
		// y from 48 to 720. On a mismatch the cell is printed and the capture is saved as
		// kvm1.png.
		for (int i = 1 ; i<= devide;i++){
			for (int j=1 ;j<=devide;j++){
				int x = cellWidth * i - cellWidth/ 2;
				int y = cellHeight*j - cellHeight /2;
				int rgb1 = capImage.getRGB(x, y);
				int rgb2 = orgImage.getRGB(x, y);                                       
				if (rgb1 != rgb2){
			           	System.out.println("("+ i + "," + j +")");					
			           	try {							
			        	ComponentWriter.writeimage(capImage, new File("kvm1.png")); 
			        } catch (IOException ex){
			        	 
			        }
					orgImage = null;
					capImage = null;
					return 5;
				}
			}
		}
                
		orgImage = null;
		capImage = null;
		return 0;
	}

	/**
	 * Unlike handleFocus, this always uses requestFocus.
	 */
	public void requestFocusForConsole(){
		console.requestFocus();
	}

	public RCCanvasPanel getConsole() {
		return console;
	}
		
	/**
	 * Returns the screen insets of the frame's graphics configuration, which canvasSizeChanged
	 * subtracts from the screen size on Java 1.4 runtimes.
	 */
	class J14GetGraphicsConfigurationHelper {
		public Insets getScreenInsets(Frame f) {
			GraphicsConfiguration gc = f.getGraphicsConfiguration();
			return Toolkit.getDefaultToolkit().getScreenInsets(gc);
		}
	}

	/**
	 * Starts with a sample text of large placeholder digits; setTitle replaces it later.
	 */
	public class TrafficLabel extends FixedLabel {
		TrafficLabel() {
			super(T.__("   Fps: 88 In: 8888 KB/s " + "Out: 888 KB/s "));
		}
	}

}
