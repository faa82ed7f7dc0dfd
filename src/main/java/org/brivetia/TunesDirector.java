/*
 * Runs a desktop window that polls a pluggable music-player backend once a second and mirrors its
 * state to the screen, a web/WebSocket server, an optional relay interface, an optional hardware
 * ControlBox reached over WebSocket, and attached gamepads. The window itself implements
 * MusicPlayerRemote, so buttons, remote clients and box events all reach the backend through the
 * same play, pause, skip and volume methods, which add fade and lockout rules before delegating. A
 * background thread in run() owns the polling loop, while fade threads and mDNS callbacks run on
 * other threads and share fadeDirection, isFaded, playerState and volumeReadLockoutUntil with it.
 * Settings live in one JSONObject that main loads from the user's home folder and a shutdown hook
 * writes back. mDNS advertises this instance on each IPv4 address and discovers boxes and other
 * instances, which become entries in the player menu.
 */
package org.brivetia;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JSlider;
import javax.swing.JTextArea;
import javax.swing.JToggleButton;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import net.java.games.input.Controller;
import net.java.games.input.ControllerEnvironment;
import net.java.games.input.DirectAndRawInputEnvironmentPlugin;

import org.json.JSONObject;
import org.brivetia.api.GamepadController;
import org.brivetia.api.MusicPlayerRemote;
import org.brivetia.api.MusicPlayerTrack;
import org.brivetia.api.audacious.AudaciousRemote;
import org.brivetia.api.itunes.OSAScriptRemote;
import org.brivetia.api.itunes.VBScriptRemote;
import org.brivetia.api.mpd.MPDRemote;
import org.brivetia.api.remote.TunesDirectorRemote;
import org.brivetia.api.spotify.SpotifyRemote;

/**
 * Acting both as the UI and as a MusicPlayerRemote lets front ends treat this window like any
 * backend: library, playlist, artwork and enqueue calls are forwarded unchanged to the static
 * musicPlayerRemote, while transport and volume calls pass through local fade and lockout gating
 * first.
 */
public class TunesDirector extends JFrame implements Runnable, ActionListener, PropertyChangeListener, MusicPlayerRemote, ChangeListener, ServiceListener
{
    /**
     * Backend that every forwarded call reaches; selectPlayer replaces it on each selection. Being
     * static, it is shared by every instance of this class, although the code writes it through
     * this.
     */
    public static MusicPlayerRemote musicPlayerRemote;

    public WebServer webServer;
    public RouteputInterface routeputInterface;
    public String hostname;
    public String controlBoxDeviceId;
    /**
     * Scaled images keyed by size, a dash, then the URL or resource path, for example
     * "256x256-/disk2.png"; getCachedImage fills and reads it.
     */
    public static LinkedHashMap<String,BufferedImage> cachedImages = new LinkedHashMap<String,BufferedImage>();
    /**
     * One JmDNS responder per local IPv4 address. It stays null until initMDNS runs, and
     * shutDownMDNS does nothing while it is null.
     */
    public static ArrayList<JmDNS> jmdns;
    /**
     * Set in the constructor. The static initMDNS and browseTo reach the window through it, so
     * they depend on a TunesDirector having been built first.
     */
    public static TunesDirector instance;

    public ControlBoxConnection controlBoxConnection;

    /**
     * Maps a 0..127 box slider reading to a 0..100 volume and is filled in main with map(i, 0,
     * 127, 0, 100); for example, index 64 gives 6400 / 127 = 50 by integer division. It holds
     * zeros until main fills it, and volumeToMaxSlider searches it for the reverse mapping.
     */
    public static int[] volumeMap = new int[128];

    private JTextArea trackLabel;
    private JLabel statusLabel;
    private JLabel preFadeLabel;
    private JButton playButton;
    private JToggleButton shuffleButton;
    private JToggleButton repeatButton;
    private JButton pauseButton;
    private JButton nextButton;
    private JButton previousButton;
    private JPanel buttonPanel;
    /**
     * Shared, mutable settings document. Menu handlers write their toggles here and the shutdown
     * hook saves it, so any key put here persists across runs. Several backends receive this same
     * object in their constructors.
     */
    public JSONObject settings;
    /**
     * Latest backend state, extended in run() with timeProgress, fadeDirection, player and host
     * before it is pushed to the web server and relay. It is null after selectPlayer until the
     * next successful poll, and pause and stateChanged check for that.
     */
    private JSONObject playerState;
    private JProgressBar songProgress;
    private JSlider preFadeVolumeSlider;
    public JSlider volumeSlider;
    private String currentTrack;
    private BufferedImage currentArtwork;

    /**
     * Time of the last accepted box skip press; propertyChange drops further presses that come
     * within 1000 ms of it.
     */
    private long lastNextClickMillis;

    /**
     * Playback position in seconds, copied from the backend each poll and used as the progress bar
     * value, with trackDuration as the maximum.
     */
    private int trackPosition;
    private int trackDuration; // seconds
    /**
     * -1 while a fade-out thread lowers the volume, 1 during a fade-in and its three-second hold,
     * 0 otherwise. Transport, skip and volume methods do nothing while it is non-zero, so a second
     * fade cannot start over a running one.
     */
    private int fadeDirection;
    /**
     * True once a fade-out has finished and paused the player. play() then fades back in, and
     * setVolume and box slider changes are ignored until play clears it.
     */
    private boolean isFaded;
    
    /**
     * Loop flag for run(). The shutdown hook clears it, so the polling thread stops after its
     * current pass.
     */
    public boolean keepRunning;

    private boolean isPlaying;

    private Thread directorThread;

    private JLabel albumArtwork;

    private JMenuBar menuBar;
    private JMenu fileMenu;
    private JMenu optionsMenu;
    private JMenu controllersMenu;
    private JMenu playerMenu;
    private JMenu helpMenu;
    private JMenu gamepadMenu;

    private JCheckBoxMenuItem assertControlOverPlayer;
    private JCheckBoxMenuItem controlBoxProtocolMenuItem;
    private JCheckBoxMenuItem webServerMenuItem;
    private JCheckBoxMenuItem routeputMenuItem;
    private JCheckBoxMenuItem alwaysOnTopMenuItem;
    private JCheckBoxMenuItem fadeOutOnPauseMenuItem;
    private JCheckBoxMenuItem lockNextUnlessPausedMenuItem;
    private JCheckBoxMenuItem remoteVolumeControl;
    private JCheckBoxMenuItem remoteTransportControl;

    private JRadioButtonMenuItem itunesPlayerMenuItem;
    private JRadioButtonMenuItem spotifyPlayerMenuItem;
    private JRadioButtonMenuItem audaciousPlayerMenuItem;
    private JRadioButtonMenuItem mpdPlayerMenuItem;
    private JRadioButtonMenuItem remoteTunesDirectorPlayerMenuItem;
    private ArrayList<JRadioButtonMenuItem> remoteTunesDirectorMenuItems;

    private JMenuItem exitMenuItem;
    private JMenuItem aboutMenuItem;
    private JMenuItem searchLibraryMenuItem;
    private JMenuItem openWebMenuItem;
    private JMenuItem openBrivetiaMenuItem;
    private JMenuItem configurePlayerMenuItem;
    private ButtonGroup playerButtonGroup;

    /**
     * Epoch milliseconds before which run() does not copy the player's reported volume back into
     * the sliders. Each local volume change pushes it 5000 ms ahead, so a slow backend report
     * cannot snap the slider back to an old value.
     */
    private long volumeReadLockoutUntil;
    /**
     * Playback state the user last asked for. With assert control on, run() compares the player's
     * reported state against it and re-sends play or pause when they differ.
     */
    private boolean assertedPlaybackState;

    private ControllerEnvironment controllerEnvironment;
    /**
     * Gamepad handlers keyed by lower-cased device name, so two devices that report the same name
     * share one entry.
     */
    private HashMap<String,GamepadController> gamepads;
    private Thread gamepadScanThread;

    /**
     * Upper-cases only the first character, so "studio" becomes "Studio". The input needs at least
     * one character, because substring(0, 1) throws on an empty string.
     */
    public String capFirstLetter(String s)
    {
        return s.substring(0, 1).toUpperCase() + s.substring(1);
    }

    /**
     * Builds menus and widgets, reading each menu item's check state from settings, then starts
     * services in a fixed order. The web server object must exist before setWebServerState runs. A
     * player must be selected before the polling thread starts, because run() calls the backend at
     * once. mDNS starts on its own thread after instance is set, so discovery callbacks can reach
     * this window.
     */
    public TunesDirector(JSONObject settings)
    {
        super("Tunes Director");
        try
        {
            // Takes the platform default input environment. A failure is only logged, since
            // refreshGamepads assigns this field again at the end of construction.
            this.controllerEnvironment = ControllerEnvironment.getDefaultEnvironment();
        } catch (Exception cee)
        {
            cee.printStackTrace(System.err);
        }
        this.gamepads = new HashMap<String,GamepadController>();
        this.settings = settings;
        this.assertedPlaybackState = false;
        this.volumeReadLockoutUntil = 0;
        this.isPlaying = false;
        // Published before mDNS starts, because initMDNS reads instance.hostname and registers
        // instance as the service listener.
        instance = this;
        this.hostname = this.getLocalHostname();
        // Caps the device id at "Tunes" plus 10 characters of the hostname. Example:
        // "workstation01" (13 chars) becomes "TunesWorkstatio".
        if (this.hostname.length() <= 10)
            this.controlBoxDeviceId = "Tunes" + capFirstLetter(this.hostname);
        else
            this.controlBoxDeviceId = "Tunes" + capFirstLetter(this.hostname).substring(0,10);
        this.menuBar = new JMenuBar();
        this.fadeDirection = 0;
        this.isFaded = false;
        // Build the first menu.
        this.fileMenu = new JMenu("File");
        this.fileMenu.setMnemonic(KeyEvent.VK_F);

        this.openWebMenuItem = new JMenuItem("Open HTTP Interface");
        this.openWebMenuItem.setMnemonic(KeyEvent.VK_O);
        this.openWebMenuItem.addActionListener(this);
        this.openWebMenuItem.setActionCommand("openweb");
        this.openWebMenuItem.setEnabled(false);
        this.fileMenu.add(openWebMenuItem);

        this.openBrivetiaMenuItem = new JMenuItem("Open remote-hub.example Interface");
        this.openBrivetiaMenuItem.addActionListener(this);
        this.openBrivetiaMenuItem.setActionCommand("openopenstatic");
        this.openBrivetiaMenuItem.setEnabled(false);
        this.fileMenu.add(this.openBrivetiaMenuItem);

        this.searchLibraryMenuItem = new JMenuItem("Search Library");
        this.searchLibraryMenuItem.addActionListener(this);
        this.searchLibraryMenuItem.setActionCommand("searchlibrary");
        this.fileMenu.add(this.searchLibraryMenuItem);

        this.exitMenuItem = new JMenuItem("Exit");
        this.exitMenuItem.setMnemonic(KeyEvent.VK_X);
        this.exitMenuItem.addActionListener(this);
        this.exitMenuItem.setActionCommand("exit");
        this.fileMenu.add(exitMenuItem);

        this.menuBar.add(fileMenu);

        this.optionsMenu = new JMenu("Options");
        this.optionsMenu.setMnemonic(KeyEvent.VK_O);
        this.controllersMenu = new JMenu("Controllers");
        this.controllersMenu.setMnemonic(KeyEvent.VK_C);

        this.controlBoxProtocolMenuItem = new JCheckBoxMenuItem("Enable ControlBox Protocol");
        this.controlBoxProtocolMenuItem.addActionListener(this);
        this.controlBoxProtocolMenuItem.setActionCommand("controlbox");
        boolean controlBoxProtocol = this.settings.optBoolean("controlBoxProtocol", false);
        this.controlBoxProtocolMenuItem.setSelected(controlBoxProtocol);
        // Applied while the menus are still being built, so the protocol state is in place before
        // any polling. When enabled, it resolves the local address on a separate thread and may
        // open the box connection from there.
        setControlBoxProtocol(controlBoxProtocol);
        this.controllersMenu.add(this.controlBoxProtocolMenuItem);

        this.assertControlOverPlayer =  new JCheckBoxMenuItem("Assert Control over Player");
        this.assertControlOverPlayer.addActionListener(this);
        this.assertControlOverPlayer.setActionCommand("assert");
        boolean assertControl = this.settings.optBoolean("assertControl", false);
        this.assertControlOverPlayer.setSelected(assertControl);
        this.optionsMenu.add(this.assertControlOverPlayer);

        this.webServerMenuItem = new JCheckBoxMenuItem("Enable HTTP/WS Server");
        this.webServerMenuItem.addActionListener(this);
        this.webServerMenuItem.setActionCommand("webserver");
        // The menu defaults match the ones used when services start: the web server, remote
        // transport and remote volume default on, while the relay, fade and lock-skip default off.
        this.webServerMenuItem.setSelected(this.settings.optBoolean("webServer", true));
        this.controllersMenu.add(this.webServerMenuItem);

        this.routeputMenuItem = new JCheckBoxMenuItem("Enable remote-hub.example Interface");
        this.routeputMenuItem.addActionListener(this);
        this.routeputMenuItem.setActionCommand("routeput");
        this.routeputMenuItem.setSelected(this.settings.optBoolean("routeput", false));
        this.controllersMenu.add(this.routeputMenuItem);

        this.alwaysOnTopMenuItem = new JCheckBoxMenuItem("Keep this window on top");
        this.alwaysOnTopMenuItem.addActionListener(this);
        this.alwaysOnTopMenuItem.setActionCommand("alwaystop");
        this.alwaysOnTopMenuItem.setSelected(this.settings.optBoolean("alwaysOnTop", true));
        this.optionsMenu.add(this.alwaysOnTopMenuItem);

        this.fadeOutOnPauseMenuItem = new JCheckBoxMenuItem("Perform Fade on Play/Pause");
        this.fadeOutOnPauseMenuItem.addActionListener(this);
        this.fadeOutOnPauseMenuItem.setActionCommand("fadeout");
        this.fadeOutOnPauseMenuItem.setSelected(this.settings.optBoolean("fadeOut", false));
        this.optionsMenu.add(this.fadeOutOnPauseMenuItem);

        this.lockNextUnlessPausedMenuItem = new JCheckBoxMenuItem("Disable Next/Previous unless Paused");
        this.lockNextUnlessPausedMenuItem.addActionListener(this);
        this.lockNextUnlessPausedMenuItem.setActionCommand("lockskip");
        this.lockNextUnlessPausedMenuItem.setSelected(this.settings.optBoolean("lockSkip", false));
        this.optionsMenu.add(this.lockNextUnlessPausedMenuItem);

        this.remoteTransportControl = new JCheckBoxMenuItem("Remote Transport Control");
        this.remoteTransportControl.addActionListener(this);
        this.remoteTransportControl.setActionCommand("rtransport");
        this.remoteTransportControl.setSelected(this.settings.optBoolean("remoteTransportControl", true));
        this.controllersMenu.add(this.remoteTransportControl);

        this.remoteVolumeControl = new JCheckBoxMenuItem("Remote Volume Control");
        this.remoteVolumeControl.addActionListener(this);
        this.remoteVolumeControl.setActionCommand("rvolume");
        this.remoteVolumeControl.setSelected(this.settings.optBoolean("remoteVolumeControl", true));
        this.controllersMenu.add(this.remoteVolumeControl);

        this.gamepadMenu = new JMenu("Gamepads");
        this.controllersMenu.add(this.gamepadMenu);

        this.menuBar.add(optionsMenu);
        this.menuBar.add(this.controllersMenu);

        // Holds discovered remote-instance entries apart from the fixed radio items, so they can
        // be found by host and removed when their mDNS service goes away.
        this.remoteTunesDirectorMenuItems = new ArrayList<JRadioButtonMenuItem>();

        this.playerMenu = new JMenu("Select Player");
        this.spotifyPlayerMenuItem = new JRadioButtonMenuItem("Spotify");
        this.spotifyPlayerMenuItem.setIcon(getIcon("/spotify.png"));
        this.spotifyPlayerMenuItem.setActionCommand("player-spotify");
        this.spotifyPlayerMenuItem.addActionListener(this);
        this.itunesPlayerMenuItem = new JRadioButtonMenuItem("iTunes");
        this.itunesPlayerMenuItem.setIcon(getIcon("/itunes.png"));
        this.itunesPlayerMenuItem.setActionCommand("player-itunes");
        this.itunesPlayerMenuItem.addActionListener(this);
        this.audaciousPlayerMenuItem = new JRadioButtonMenuItem("Audacious");
        this.audaciousPlayerMenuItem.setIcon(getIcon("/audacious.png"));
        this.audaciousPlayerMenuItem.setActionCommand("player-audacious");
        this.audaciousPlayerMenuItem.addActionListener(this);
        this.mpdPlayerMenuItem = new JRadioButtonMenuItem("MPD");
        this.mpdPlayerMenuItem.setIcon(getIcon("/mpd.png"));
        this.mpdPlayerMenuItem.setActionCommand("player-mpd");
        this.mpdPlayerMenuItem.addActionListener(this);
        this.remoteTunesDirectorPlayerMenuItem = new JRadioButtonMenuItem("Remote Tunes Director");
        this.remoteTunesDirectorPlayerMenuItem.setIcon(getIcon("/icon48.png"));
        this.remoteTunesDirectorPlayerMenuItem.setActionCommand("player-remote");
        this.remoteTunesDirectorPlayerMenuItem.addActionListener(this);
        // Every player radio item shares one group, so selecting any item clears the others,
        // including remote entries added later by createRemoteTunesDirectorEntry.
        this.playerButtonGroup = new ButtonGroup();
        this.playerButtonGroup.add(this.spotifyPlayerMenuItem);
        this.playerButtonGroup.add(this.itunesPlayerMenuItem);
        this.playerButtonGroup.add(this.audaciousPlayerMenuItem);
        this.playerButtonGroup.add(this.mpdPlayerMenuItem);
        this.playerButtonGroup.add(this.remoteTunesDirectorPlayerMenuItem);
        this.configurePlayerMenuItem = new JMenuItem("Configure Player");
        this.configurePlayerMenuItem.setIcon(getIcon("/gear48.png"));
        this.configurePlayerMenuItem.setActionCommand("configure-player");
        this.configurePlayerMenuItem.addActionListener(this);
        this.playerMenu.add(this.itunesPlayerMenuItem);
        this.playerMenu.add(this.spotifyPlayerMenuItem);
        this.playerMenu.add(this.audaciousPlayerMenuItem);
        this.playerMenu.add(this.mpdPlayerMenuItem);
        this.playerMenu.add(this.remoteTunesDirectorPlayerMenuItem);
        this.playerMenu.addSeparator();
        this.playerMenu.add(this.configurePlayerMenuItem);
        this.menuBar.add(this.playerMenu);

        this.helpMenu = new JMenu("Help");
        this.helpMenu.setMnemonic(KeyEvent.VK_H);
        this.aboutMenuItem = new JMenuItem("About");
        this.aboutMenuItem.setMnemonic(KeyEvent.VK_A);
        this.aboutMenuItem.setActionCommand("about");
        this.aboutMenuItem.addActionListener(this);
        this.helpMenu.add(this.aboutMenuItem);
        this.menuBar.add(this.helpMenu);

        this.setJMenuBar(this.menuBar);

        // END MENU RENDERING/////////

        this.keepRunning = true;
    	this.setLayout(new BorderLayout());

        try
        {
            setIconImage(Toolkit.getDefaultToolkit().getImage(this.getClass().getResource("/icon48.png")));
        } catch (Exception e) { e.printStackTrace(System.err); }

    	Font big_font = new Font("Monospaced", Font.BOLD, 48);
    	Font small_font = new Font("Monospaced", Font.BOLD, 18);

    	JPanel main_pane = new JPanel(new BorderLayout());

    	setForeground(Color.WHITE);
    	setBackground(Color.BLACK);

    	main_pane.setForeground(Color.WHITE);
    	main_pane.setBackground(Color.BLACK);

        trackLabel = new JTextArea("");
        trackLabel.setFont(big_font);
    	trackLabel.setOpaque(false);
        trackLabel.setLineWrap(true);
        trackLabel.setWrapStyleWord(true);
    	trackLabel.setForeground(Color.WHITE);
    	trackLabel.setBackground(Color.BLACK);
        trackLabel.setEditable(false);
        trackLabel.setFocusable(false);
        trackLabel.setBorder( BorderFactory.createEmptyBorder(5,5,5,5) );

    	buttonPanel = new JPanel();
    	buttonPanel.setLayout(new GridLayout(1, 6));

        previousButton = new JButton(getIcon("/prev.png"));
        previousButton.setActionCommand("previous");
        previousButton.addActionListener(this);
        buttonPanel.add(previousButton);

        playButton = new JButton(getIcon("/play.png"));
        playButton.setActionCommand("play");
        playButton.addActionListener(this);
        buttonPanel.add(playButton);

        repeatButton = new JToggleButton(getIcon("/repeat.png"));
        repeatButton.setActionCommand("repeat");
        repeatButton.addActionListener(this);
        buttonPanel.add(repeatButton);

        shuffleButton = new JToggleButton(getIcon("/shuffle.png"));
        shuffleButton.setActionCommand("shuffle");
        shuffleButton.addActionListener(this);
        buttonPanel.add(shuffleButton);

        pauseButton = new JButton(getIcon("/pause.png"));
        pauseButton.setActionCommand("pause");
        pauseButton.addActionListener(this);
        buttonPanel.add(pauseButton);

        nextButton = new JButton(getIcon("/next.png"));
        nextButton.setActionCommand("next");
        nextButton.addActionListener(this);
        buttonPanel.add(nextButton);

        main_pane.add(buttonPanel, BorderLayout.PAGE_START);

        JPanel labelPanel = new JPanel(new BorderLayout());
        labelPanel.setBackground(Color.BLACK);
        labelPanel.add(trackLabel, BorderLayout.CENTER);

        statusLabel = new JLabel();
        statusLabel.setBackground(Color.BLACK);
        statusLabel.setForeground(Color.YELLOW);
        statusLabel.setFont(small_font);
        labelPanel.add(statusLabel, BorderLayout.PAGE_END);

        main_pane.add(labelPanel, BorderLayout.CENTER);

        // Master volume, 0..100. stateChanged sends its changes to the player; run() and setVolume
        // also move it programmatically.
        volumeSlider = new JSlider(JSlider.VERTICAL, 0, 100, 0);
        volumeSlider.addChangeListener(this);
        volumeSlider.setBackground(Color.BLACK);
        volumeSlider.setForeground(Color.WHITE);
        Dimension volumeSliderDimension = volumeSlider.getPreferredSize();
        volumeSliderDimension.width = 32;
        volumeSlider.setPreferredSize(volumeSliderDimension);

        // The pre-fade slider records the level a fade-out starts from and a fade-in returns to.
        // It shares the master's narrowed preferred size and is shown only while fade on pause is
        // enabled. stateChanged acts only on the master slider, so moving this one sends nothing
        // to the player.
        this.preFadeVolumeSlider = new JSlider(JSlider.VERTICAL, 0, 100, 0);
        this.preFadeVolumeSlider.addChangeListener(this);
        this.preFadeVolumeSlider.setBackground(Color.BLACK);
        this.preFadeVolumeSlider.setForeground(Color.WHITE);
        this.preFadeVolumeSlider.setPreferredSize(volumeSliderDimension);

        JPanel volumeLabels = new JPanel(new GridLayout(1, 2));
        volumeLabels.setBackground(Color.BLACK);
        this.preFadeLabel = new JLabel("PF");
        this.preFadeLabel.setOpaque(true);
        this.preFadeLabel.setBackground(Color.BLACK);
        this.preFadeLabel.setHorizontalAlignment(JLabel.CENTER);
        this.preFadeLabel.setForeground(Color.GREEN);
        volumeLabels.add(this.preFadeLabel);
        this.preFadeVolumeSlider.setVisible(this.settings.optBoolean("fadeOut", false));
        this.preFadeLabel.setVisible(this.settings.optBoolean("fadeOut", false));
        JLabel masterLabel = new JLabel("M");
        masterLabel.setOpaque(true);
        masterLabel.setBackground(Color.BLACK);
        masterLabel.setHorizontalAlignment(JLabel.CENTER);
        masterLabel.setForeground(Color.RED);
        volumeLabels.add(masterLabel);

        JPanel volumeSliders = new JPanel(new GridLayout(1,2));
        volumeSliders.setBackground(Color.BLACK);
        volumeSliders.add(this.preFadeVolumeSlider);
        volumeSliders.add(volumeSlider);

        JPanel volumePanel = new JPanel(new BorderLayout());
        volumePanel.add(volumeSliders, BorderLayout.CENTER);
        volumePanel.add(volumeLabels, BorderLayout.PAGE_START);
        main_pane.add(volumePanel, BorderLayout.LINE_END);

        albumArtwork = new JLabel();
        albumArtwork.setMinimumSize(new Dimension(256,256));
        albumArtwork.setOpaque(false);
        albumArtwork.setBackground(Color.BLACK);
        Border margin = new EmptyBorder(10,10,10,10);
        albumArtwork.setBorder(margin);
        // Placeholder artwork, loaded through the cache at 256x256. resetAlbumArt uses the same
        // cache key, so after the first load it gets the cached image.
        albumArtwork.setIcon(new ImageIcon(getCachedImage("/disk2.png", "256x256")));
        main_pane.add(albumArtwork, BorderLayout.LINE_START);

        songProgress = new JProgressBar();

        songProgress.setStringPainted(true);
        songProgress.setForeground(Color.BLUE);
        songProgress.setBackground(Color.BLACK);
        songProgress.setBorderPainted(false);
        songProgress.setBorder( BorderFactory.createEmptyBorder(10,10,10,10));
        Dimension songProgressDimension = songProgress.getPreferredSize();
        // A fixed 48-pixel height keeps the time bar readable, while the width still follows the
        // layout.
        songProgressDimension.height = 48;
        songProgress.setPreferredSize(songProgressDimension);

        main_pane.add(songProgress, BorderLayout.PAGE_END);

    	add(main_pane, BorderLayout.CENTER);

        // Shutdown order matters here. The relay is stopped and the polling loop told to stop
        // before settings are saved to the home-folder file that main reads back. The connection
        // field is nulled before close(), so the polling loop sees no box while it is being
        // closed. mDNS unregistering, which prints a wait message, runs last.
        Runtime.getRuntime().addShutdownHook(new Thread() 
        {
            @Override
            public void run() 
            {
                if (routeputInterface != null)
                    routeputInterface.shutdown();
                keepRunning = false;
                File homeDir = new File(System.getProperty("user.home"));
                File settingsFile = new File(homeDir, ".tunes-director-settings.json");
                saveJSONObject(settingsFile, settings);
                if (controlBoxConnection != null)
                {
                    ControlBoxConnection cbc = controlBoxConnection;
                    controlBoxConnection = null;
                    cbc.close();
                }
                shutDownMDNS();
             }
        });


    	// Closing the window exits the JVM and runs the shutdown hook above, as the Exit menu
    	// item's System.exit also does.
    	setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);

        this.webServer = new WebServer(this);
        this.setWebServerState(this.settings.optBoolean("webServer", true));
        this.setRouteputState(this.settings.optBoolean("routeput", false));

        // Chooses the backend used when settings hold no "player": "itunes" on OS names containing
        // "win" or "mac", "audacious" on Linux, and "spotify" elsewhere. Outside win/mac the
        // "itunes" item is disabled, because selectPlayer builds a backend for it only on those
        // two.
        String defaultPlayer = "";
        String os_name = System.getProperty("os.name").toLowerCase();
        if (os_name.contains("win") || os_name.contains("mac"))
        {
            defaultPlayer = "itunes";
        } else if (os_name.contains("linux"))
        {
            this.itunesPlayerMenuItem.setEnabled(false);
            defaultPlayer = "audacious";
        } else
        {
            this.itunesPlayerMenuItem.setEnabled(false);
            defaultPlayer = "spotify";
        }
        this.selectPlayer(this.settings.optString("player", defaultPlayer));

        // Polling starts only after a player is chosen, and run() also updates the Swing widgets
        // built above.
        this.directorThread = new Thread(this);
        this.directorThread.start();

        // mDNS setup creates one responder per address, so it runs off the constructor thread and
        // window setup does not wait for it.
        Thread loadMDNS = new Thread(() -> {
            this.initMDNS();
        });
        loadMDNS.start();

        // Gamepads are scanned after the menus exist, because each pad found adds an item to the
        // Gamepads menu.
        this.refreshGamepads();
    }

    /**
     * Unregisters and closes each responder in turn. An exception from one is logged and the rest
     * still run.
     */
    public static void shutDownMDNS()
    {
        if (jmdns != null)
        {
            System.err.println("Please Wait for mDNS to unregister....");
            jmdns.forEach(mDNS -> {
                try
                {
                    System.err.println("Unregister " + mDNS.getInetAddress().toString());
                    mDNS.unregisterAllServices();
                    mDNS.close();
                } catch (Exception e)
                {
                    e.printStackTrace(System.err);
                }
            });
        }
    }

    /**
     * Reconciles the gamepads map with the devices the input library reports now. New names
     * containing neither "mouse" nor "keyboard" get a GamepadController and a menu item, and known
     * names that are no longer reported are removed along with their menu items. Names are
     * lower-cased before both checks, so "USB Mouse" is skipped just like "usb mouse".
     */
    public void refreshGamepads()
    {
        // The DirectInput/raw-input plugin is tried first, and the default environment is used
        // when the plugin reports itself unsupported.
        ControllerEnvironment env = new DirectAndRawInputEnvironmentPlugin();
        if (!env.isSupported())
        {
            this.controllerEnvironment = ControllerEnvironment.getDefaultEnvironment();
        } else {
            this.controllerEnvironment = env;
        }
        Controller[] ca = this.controllerEnvironment.getControllers();
        Vector<Controller> scannedControllers = new Vector<Controller>(Arrays.asList(ca));
        Vector<String> controllerNames = new Vector<String>();
        Iterator<Controller> newLocalDevicesIterator = scannedControllers.iterator();
        while (newLocalDevicesIterator.hasNext())
        {
            Controller di = newLocalDevicesIterator.next();
            String devName = di.getName().toLowerCase();
            // Every scanned name is recorded, whether or not it is a pad, so the removal pass
            // below drops only devices that are no longer present.
            controllerNames.add(devName);
            if (!this.gamepads.containsKey(devName))
            {
                // Is controller
                if (!devName.contains("mouse") && !devName.contains("keyboard"))
                {
                    System.err.println("Gamepad Found: " + devName);
                    GamepadController gpController = new GamepadController(di);
                    this.gamepads.put(devName, gpController);
                    this.gamepadMenu.add(gpController.getMenuItem());
                } 
            }
        }
        // Second pass: entries whose device name did not appear in this scan are dropped.
        Iterator<String> keys = this.gamepads.keySet().iterator();
        while(keys.hasNext())
        {
            String key = keys.next();
            if (!controllerNames.contains(key))
            {
                System.err.println("Gamepad Removed: " + key);
                GamepadController removedGamepad = this.gamepads.remove(key);
                this.gamepadMenu.remove(removedGamepad.getMenuItem());
            }
        }
    }

    /**
     * Restores the placeholder disc; run() calls it when the backend reports no artwork.
     */
    public void resetAlbumArt()
    {
        this.albumArtwork.setIcon(new ImageIcon(getCachedImage("/disk2.png", "256x256")));
    }

    /**
     * Creates the responder list only once, because later calls find jmdns non-null and return.
     * For each IPv4 address on each interface, it opens a JmDNS bound to that address, advertises
     * HTTP and WebSocket services named "TunesDirector " plus the hostname on WebServer.PORT, and
     * listens for "_ws._tcp.local." services, whose resolution reaches serviceResolved. A failure
     * on one address is logged and the others continue.
     */
    public static void initMDNS()
    {
        try
        {
            if (jmdns == null)
            {
                jmdns = new ArrayList<JmDNS>();
                Enumeration<NetworkInterface> nets = NetworkInterface.getNetworkInterfaces();
                for (NetworkInterface netint : Collections.list(nets))
                {
                    Enumeration<InetAddress> addresses = netint.getInetAddresses();
                    Collections.list(addresses).forEach(address ->
                    {
                        if (address instanceof Inet4Address)
                        {
                            try
                            {
                                JmDNS jm = JmDNS.create(address);
                                // The text record carries the path a client should open.
                                // serviceResolved on other instances parses the hostname back out
                                // of this service name.
                                ServiceInfo httpServiceInfo = ServiceInfo.create("_http._tcp.", "TunesDirector " + instance.hostname, WebServer.PORT, "path=index.html");
                                jm.registerService(httpServiceInfo);

                                ServiceInfo wsServiceInfo = ServiceInfo.create("_ws._tcp.", "TunesDirector " + instance.hostname, WebServer.PORT, "path=/events/");
                                jm.registerService(wsServiceInfo);

                                // Listening for WebSocket services finds both boxes and other
                                // instances; serviceResolved tells them apart by name and port.
                                jm.addServiceListener("_ws._tcp.local.", instance);
                                jmdns.add(jm);
                                System.err.println("Created JMDNS for (" + address.toString() + ")!");
                            } catch (Exception e1) { e1.printStackTrace(System.err); }
                        }
                    });
                }
            }
        } catch (Exception e) {e.printStackTrace(System.err);}
    }

    /**
     * Loads a classpath image as an icon. A missing resource makes ImageIO.read throw, and any
     * failure returns null, which the Swing buttons and menu items here accept as no icon.
     */
    public ImageIcon getIcon(String name)
    {
        try
        {
            return new ImageIcon(ImageIO.read(this.getClass().getResourceAsStream(name)));
        } catch (Exception e)
        {
            return null;
        }
    }

    /**
     * Sets an 800x450 minimum and lets the width grow to 1920 at a fixed 450 height, places the
     * window near the top-left corner, then refreshes the play/pause highlight and applies the
     * always-on-top setting. main calls it after setVisible.
     */
    public void centerWindow()
    {
        int wHeight = 450;

        Dimension minimumSize = new Dimension(800, wHeight);
        Dimension maximumSize = new Dimension(1920, wHeight);
        this.setSize(minimumSize);
        this.setMaximumSize(maximumSize);
        this.setMinimumSize(minimumSize);

        this.setResizable(true);

        this.setLocation(30, 30);
    
    
        this.debug("Centered Window");
    
    
        this.repaint();
        this.onPlaybackChange(this.isPlaying);
        this.setAlwaysOnTop(settings.optBoolean("alwaysOnTop", true) == true);
    
    }

    /**
     * Prepares native library paths, fills volumeMap, loads settings from the home folder, adds
     * two defaults, then builds and shows the window.
     */
    public static void main(String[] args) throws Exception
    {
        // An empty java.home is treated as a self-contained executable. The folder of the running
        // command becomes java.home, and a "natives" folder beside it, if present, is given to the
        // input library and appended to java.library.path.
        if (System.getProperty("java.home") == null || System.getProperty("java.home").isEmpty())
        {
            String exePath = ProcessHandle.current().info().command().orElse(null);
            File baseDir = (exePath != null) ? new File(exePath).getParentFile() : new File(".").getAbsoluteFile();
            System.setProperty("java.home", baseDir.getAbsolutePath());

            File nativesDir = new File(baseDir, "natives");

            if (nativesDir.isDirectory())
            {
                System.setProperty("net.java.games.input.librarypath", nativesDir.getAbsolutePath());
                String libPath = System.getProperty("java.library.path", "");
                System.setProperty("java.library.path",
                        libPath.isEmpty() ? nativesDir.getAbsolutePath() : libPath + File.pathSeparator + nativesDir.getAbsolutePath());
            }
        }

        // volumeMap is filled before the window exists, because box slider events and run() index
        // it.
        for (int i=0; i <= 127; i++)
        {
            volumeMap[i] = map(i, 0, 127, 0, 100);
        }

        File homeDir = new File(System.getProperty("user.home"));
        File settingsFile = new File(homeDir, ".tunes-director-settings.json");
        
        JSONObject settings = new JSONObject();
        if (settingsFile.exists())
            settings = loadJSONObject(settingsFile);
        
        // Set default properties
        if (!settings.has("controlBoxProtocol"))
            settings.put("controlBoxProtocol", true);
        
        // Only missing keys are filled, so a value saved as false is kept.
        if (!settings.has("alwaysOnTop"))
            settings.put("alwaysOnTop", true);

        TunesDirector tunesDirector = new TunesDirector(settings);
        tunesDirector.setVisible(true);
        tunesDirector.centerWindow();

    }

    /**
     * Prints to stderr unless the "quiet" setting is true.
     */
    public void debug(String text)
    {
        if (!this.settings.optBoolean("quiet", false))
        {
            System.err.println(text);
        }
    }

    /**
     * Reads the file one byte at a time and turns each byte into one char, which keeps ASCII JSON
     * intact. A missing file, a read error or invalid JSON all produce an empty object, so the
     * caller always gets a usable settings document.
     */
    public static JSONObject loadJSONObject(File file)
    {
        try
        {
            FileInputStream fis = new FileInputStream(file);
            StringBuilder builder = new StringBuilder();
            int ch;
            while((ch = fis.read()) != -1){
                builder.append((char)ch);
            }
            fis.close();
            return new JSONObject(builder.toString());
        } catch (Exception e)
        {
            return new JSONObject();
        }
    }

    /**
     * Overwrites the file with the object indented by two spaces. Any exception is swallowed, so a
     * failed save is not reported.
     */
    public static void saveJSONObject(File file, JSONObject obj)
    {
        try
        {
            FileOutputStream fos = new FileOutputStream(file);
            PrintStream ps = new PrintStream(fos);
            ps.print(obj.toString(2));
            ps.close();
            fos.close();
        } catch (Exception e)
        {
        }
    }

    /**
     * Polling loop, one pass per second until keepRunning is false. Each pass fetches state,
     * refreshes artwork and labels, settles play/pause against assert control, reconciles volume
     * among the backend, the sliders and the box, then rebuilds the status line. An exception in a
     * pass is logged and the loop continues after the usual sleep.
     */
    @Override
    public void run()
    {
        while (this.keepRunning)
        {
            try
            {
                // Assert control is suspended when there is no earlier state or the last state
                // reported "error", so no correction is based on a missing or failed reading.
                boolean ignoreAssert = false;
                if (this.playerState == null)
                    ignoreAssert = true;
                else
                    ignoreAssert = this.playerState.optBoolean("error", false);
                if (ignoreAssert)
                    System.err.println("Ignoring Assert Player state is null");
                // Query API for current status
                JSONObject newPlayerState = this.musicPlayerRemote.getPlayerState();
                // A null reply keeps the previous playerState and retries after a second, skipping
                // all UI and remote updates for that pass.
                if (newPlayerState == null)
                {
                    Thread.sleep(1000);
                    continue;
                } else {
                    this.playerState = newPlayerState;
                }

                // Any positive "playerState" value counts as playing; 0 or a missing key counts as
                // paused.
                boolean playbackNewState = this.playerState.optInt("playerState", 0) > 0; 
                
                String trackName = this.playerState.optString("artist", "") + "\n" + this.playerState.optString("title", "");
                
                BufferedImage newArtwork = getArtwork();
                // The images are compared by reference, so only a backend that returns a different
                // image object updates the artwork label.
                if (newArtwork != this.currentArtwork)
                {
                    this.currentArtwork = newArtwork;
                    if (newArtwork != null)
                    {
                        this.albumArtwork.setIcon(new ImageIcon(newArtwork));
                    } else {
                        this.resetAlbumArt();
                    }
                } 
                this.currentTrack = trackName;
                this.trackDuration = this.playerState.optInt("duration", 0); // seconds
                this.trackPosition = this.playerState.optInt("position", 0); // seconds
                String timeProgress = getDurationBreakdown(this.trackPosition) + " / " + getDurationBreakdown(this.trackDuration);
                // These added keys travel with the state sent to web and relay clients.
                this.playerState.put("timeProgress", timeProgress);
                this.playerState.put("fadeDirection", this.fadeDirection);
                this.playerState.put("player", this.settings.optString("player"));
                this.playerState.put("host", this.hostname);

                // When reported and local playback differ, assert control decides. Example: with
                // assertedPlaybackState true and the player reporting paused, play() runs on a new
                // thread and isPlaying stays false until a later poll sees playback. Without
                // assert control, the report is simply adopted as both the shown and the asserted
                // state.
                if (playbackNewState != this.isPlaying)
                {
                    // Playback state is different than internal
                    if (this.settings.optBoolean("assertControl", false) && !ignoreAssert)
                    {
                        // If we assert control we don't change UI state we keep asserting our controlled state
                        if (this.assertedPlaybackState && !playbackNewState)
                        {
                            // Should be playing
                            new Thread(() -> play()).start();
                            System.err.println("Asserting control: play");
                        } else if (!this.assertedPlaybackState && playbackNewState)
                        {
                            // Should be paused
                            new Thread(() -> pause()).start(); // use thread as pause takes seconds on fade
                            System.err.println("Asserting control: pause");
                        } else {
                            // THis can happen once when playback changed via a third part.... faded out... then assert
                            this.isPlaying = playbackNewState;
                            new Thread(() -> this.onPlaybackChange(this.isPlaying)).start();
                        }
                    } else {
                        this.isPlaying = playbackNewState;
                        this.assertedPlaybackState = playbackNewState;
                        // The highlight update runs on its own thread, just as the play and pause
                        // calls above are kept off the polling thread.
                        new Thread(() -> this.onPlaybackChange(this.isPlaying)).start();
                    }
                }
                
                // State is pushed to web clients on every pass, even when nothing changed.
                this.webServer.updateState(this.playerState);
                if (this.routeputInterface != null)
                    this.routeputInterface.updateState(this.playerState);
                this.trackLabel.setText(this.currentTrack + "\n" + timeProgress);
                this.songProgress.setMaximum(this.trackDuration);
                this.songProgress.setValue(this.trackPosition);

                int volume = this.playerState.optInt("volume", 0);
                if (this.settings.optBoolean("assertControl", false) && !ignoreAssert)
                {
                    // If we assert control of the volume then we don't reset the volume control
                    // but rather assert the volume the local slider controls if its different than
                    // whats reported by the player
                    int assertedVolume = this.volumeSlider.getValue();
                    if (volume != assertedVolume && this.fadeDirection == 0)
                    {
                        this.musicPlayerRemote.setVolume(assertedVolume);
                        System.err.println("Asserting volume: " +  String.valueOf(assertedVolume) + " (" + String.valueOf(volume) + ")");
                    }
                    // The preFadeVolume needs to also follow our asserted volume when we do an assert and we aren't faded out
                    if (!this.isFaded && this.fadeDirection == 0)
                        this.preFadeVolumeSlider.setValue(assertedVolume);
                    // The box slider is corrected only after the 5-second lockout, so a slider the
                    // user just moved is not fought. Its 0..127 reading is compared in volume
                    // units through volumeMap. Example: asserted 50 with the slider at 70
                    // (volumeMap 55) sends position 64.
                    if (controlBoxConnection != null && System.currentTimeMillis() > this.volumeReadLockoutUntil && controlBoxConnection.isConnected())
                    {
                        int slider1Value = controlBoxConnection.getProperties().optInt("slider1", 0);
                        int sliderCurrentVolume = volumeMap[slider1Value];
                        if (sliderCurrentVolume != assertedVolume)
                        {
                            int sliderNewValue = volumeToMaxSlider(assertedVolume);
                            System.err.println(" Updating volume slide to asserted volume " + String.valueOf(assertedVolume) + " = " + String.valueOf(sliderNewValue));
                            controlBoxConnection.updateSlider(1, sliderNewValue);
                        }
                    }
                } else {
                    // Without assert control, the player's volume is copied into the sliders only
                    // after the lockout has passed. Setting the master slider fires stateChanged,
                    // which finds the value equal to the reported volume and sends nothing back.
                    // The pre-fade slider follows only when no fade is running or finished, so it
                    // keeps the level a fade will return to.
                    if (System.currentTimeMillis() > this.volumeReadLockoutUntil)
                    {
                        this.volumeSlider.setValue(volume);
                        if (!this.isFaded && this.fadeDirection == 0)
                            this.preFadeVolumeSlider.setValue(volume);
                        if (controlBoxConnection != null && controlBoxConnection.isConnected())
                        {
                            int slider1Value = controlBoxConnection.getProperties().optInt("slider1", 0);
                            int sliderCurrentVolume = volumeMap[slider1Value];
                            if (sliderCurrentVolume != volume)
                            {
                                int sliderNewValue = volumeToMaxSlider(volume);
                                System.err.println(" Updating volume slide " + String.valueOf(volume) + " = " + String.valueOf(sliderNewValue));
                                controlBoxConnection.updateSlider(1, sliderNewValue);
                            }
                        }
                    }
                }

                // The toggle buttons mirror the backend on every pass, so a click the backend did
                // not apply is undone at the next poll.
                this.shuffleButton.setSelected(this.playerState.optBoolean("shuffle", false));
                this.repeatButton.setSelected(this.playerState.optBoolean("repeat", false));

                // The status text is rebuilt from scratch each pass, adding the box name, the
                // WebSocket count, the relay connection count and each enabled gamepad, each with
                // a " +" prefix. When none apply, a yellow warning is shown instead.
                boolean controlBoxProtocol = this.settings.optBoolean("controlBoxProtocol", false);
                String remoteStatus = "";

                if (controlBoxProtocol && controlBoxConnection != null && controlBoxConnection.isConnected())
                {
                    remoteStatus += " +" + controlBoxConnection.getControlBoxName();
                    controlBoxConnection.displayTextLine(2, this.playerState.optString("artist", ""));
                    controlBoxConnection.displayTextLine(3, this.playerState.optString("title", ""));
                    if (this.isPlaying)
                    {
                        if (this.fadeDirection == -1)
                            controlBoxConnection.displayTextLine(1, "- Fading");
                        else if (this.fadeDirection == 1)
                            controlBoxConnection.displayTextLine(1, "+ Fading");
                        else
                            controlBoxConnection.displayTextLine(1, "> Playing");
                    } else {
                        controlBoxConnection.displayTextLine(1, "|| Paused");
                    }
                    controlBoxConnection.displayTextLine(4, timeProgress);
                }
                // The wording is singular or plural: 1 gives " +1 WebSocket" and 3 gives " +3
                // WebSockets".
                int wsc = this.webServer.getWebSocketConnectionCount();
                if (wsc > 0)
                {
                    if (wsc == 1)
                        remoteStatus += " +1 WebSocket";
                    else
                        remoteStatus += " +" + String.valueOf(wsc) + " WebSockets";
                }
                
                if (this.routeputInterface != null)
                {
                    int rcc = this.routeputInterface.getConnectionCount();
                    if (rcc > 0)
                    {
                        if (rcc == 1)
                            remoteStatus += " +1 remote-hub.example";
                        else
                            remoteStatus += " +" + String.valueOf(rcc) + " remote-hub.example";
                    }
                }
                Iterator<GamepadController> gpControllers = this.gamepads.values().iterator();
                while(gpControllers.hasNext())
                {
                    GamepadController gpc = gpControllers.next();
                    if (gpc.isEnabled())
                    {
                        remoteStatus += " +" + gpc.getControllerName();
                    }
                }
                if ("".equals(remoteStatus))
                {
                    this.statusLabel.setText(" No Remote Connected!");
                    this.statusLabel.setForeground(Color.YELLOW);
                } else {
                    this.statusLabel.setText(remoteStatus);
                    this.statusLabel.setForeground(Color.GREEN);
                }
            } catch (Exception e)
            {
                e.printStackTrace(System.err);
            }
            try
            {
                Thread.sleep(1000); // Update every second
            } catch (Exception e)
            {

            }
         }
        // Reached only after keepRunning is cleared during shutdown.
        trackLabel.setText("Please Wait\nShutting Down");
    }

    /**
     * Highlights the pause button yellow when state is false and the play button green when true,
     * clearing the other button's background so only one stays lit.
     */
    public void onPlaybackChange(boolean state)
    {
        if (!state)
        {
            this.pauseButton.setBackground(Color.YELLOW);
            this.pauseButton.setOpaque(true);
            this.playButton.setOpaque(false);
            this.playButton.setBackground(null);
        } else {
            this.playButton.setBackground(Color.GREEN);
            this.playButton.setOpaque(true);
            this.pauseButton.setOpaque(false);
            this.pauseButton.setBackground(null);
        }
    }

    /**
     * Linear integer rescale with truncating division; map(64, 0, 127, 0, 100) is 6400 / 127 = 50.
     * Equal in_min and in_max divide by zero.
     */
    public static int map(int x, int in_min, int in_max, int out_min, int out_max) 
    {
        return (x - in_min) * (out_max - out_min) / (in_max - in_min) + out_min;
    }
    
    /**
     * Returns the cached scaled copy when one exists. Otherwise it loads from an http(s) URL or a
     * classpath path starting with "/", scales with alpha kept, caches and returns the image.
     * Other URL forms, unreadable images and exceptions return null and are not cached, so they
     * are tried again on the next call. A null size becomes "", which skips scaling and gives the
     * key "-" plus the URL.
     */
    public static synchronized BufferedImage getCachedImage(String url, String size)
    {
        if (size == null)
            size = "";
        String key = size + "-" + url;
        if (cachedImages.containsKey(key))
        {
            return cachedImages.get(key);
        }
        try
        {
            
            BufferedImage image = null;
            if (url.startsWith("http://") || url.startsWith("https://"))
            {
                System.err.println("Downloading " + url + " ...");
                image = ImageIO.read(new URL(url));
            } else if (url.startsWith("/")) {
                System.err.print("READING " + url + " ...");
                image = ImageIO.read(TunesDirector.class.getResourceAsStream(url));
            }
            if (image == null)
                return null;
            BufferedImage ri = resizeImage(size, image, true);
            cachedImages.put(key, ri);
            return ri;
        } catch (Exception e)
        {
            e.printStackTrace(System.err);
            return null;
        }
    }

    /**
     * Removes whole days and hours, then formats only the remaining minutes and seconds, each with
     * at least two digits; 185 gives "03:05" and 5 gives "00:05".
     */
    public static String getDurationBreakdown(long seconds) 
    {
        NumberFormat formatter = new DecimalFormat("#00");
        long days = TimeUnit.SECONDS.toDays(seconds);
        seconds -= TimeUnit.DAYS.toSeconds(days);
        long hours = TimeUnit.SECONDS.toHours(seconds);
        seconds -= TimeUnit.HOURS.toSeconds(hours);
        long minutes = TimeUnit.SECONDS.toMinutes(seconds);
        seconds -= TimeUnit.MINUTES.toSeconds(minutes);
        StringBuilder sb = new StringBuilder(64);
        sb.append(formatter.format(minutes));
        sb.append(":");
        sb.append(formatter.format(seconds));
        return (sb.toString());
    }

    /**
     * amount is either "WxH", an absolute size, or a single factor such as "0.5" that multiplies
     * both sides; null or "" returns the input unchanged. Example: a 512x512 image with "256x256"
     * is scaled by 0.5 on each axis. Fractional target sizes are truncated when the output image
     * is allocated.
     */
    public static BufferedImage resizeImage(String amount, BufferedImage in_image, boolean alpha)
    {
        if ("".equals(amount) || amount == null)
            return in_image;
        float scale_to_float = 0;
        float w = 0;
        float h = 0;
        float o_w = in_image.getWidth();
        float o_h = in_image.getHeight();
        if (amount.contains("x"))
        {
            String [] spl = amount.split("x");
            w = Float.valueOf(spl[0]);
            h = Float.valueOf(spl[1]);
        } else {
            scale_to_float = Float.valueOf(amount);
            w = o_w * scale_to_float;
            h = o_h * scale_to_float;
        }
        
        // Without alpha, the source is first flattened onto white in an RGB copy. With alpha, it
        // is drawn onto an ARGB image with a transparent background, so transparent pixels survive
        // the bilinear scale.
        if (!alpha)
        {
            AffineTransform at = new AffineTransform();
            at.scale((w/o_w), (h/o_h));
            AffineTransformOp scaleOp = new AffineTransformOp(at, AffineTransformOp.TYPE_BILINEAR);
            BufferedImage rgbi = new BufferedImage(in_image.getWidth(),in_image.getHeight(),BufferedImage.TYPE_INT_RGB);
            rgbi.createGraphics().drawImage(in_image,0,0,Color.WHITE,null);
            BufferedImage ri = new BufferedImage((int)w, (int)h, BufferedImage.TYPE_INT_RGB);
            scaleOp.filter(rgbi, ri);
            return ri;
        } else {
            AffineTransform at = new AffineTransform();
            at.scale((w/o_w), (h/o_h));
            AffineTransformOp scaleOp = new AffineTransformOp(at, AffineTransformOp.TYPE_BILINEAR);
            BufferedImage rgbi = new BufferedImage(in_image.getWidth(),in_image.getHeight(), BufferedImage.TYPE_INT_ARGB);
            rgbi.createGraphics().drawImage(in_image,0,0,new Color(1.0f, 1.0f, 1.0f, 0.0f),null);
            BufferedImage ri = new BufferedImage((int)w, (int)h, BufferedImage.TYPE_INT_ARGB);
            scaleOp.filter(rgbi, ri);
            return ri;
        }
    }

    /**
     * Dispatches on the action command string set when each control was built. Toggles mostly
     * write their new state into settings and, for services, start or stop them.
     */
    @Override
    public void actionPerformed(ActionEvent e)
    {
        String command = e.getActionCommand();
        System.err.println("Action Command: " + command);
        if ("play".equals(command))
        {
            this.play();
        } else if ("pause".equals(command))
        {
            this.pause();
        } else if ("previous".equals(command))
        {
            this.previous();
        } else if ("next".equals(command))
        {
            this.next();
        } else if ("repeat".equals(command))
        {
            // The toggle has already flipped when this handler runs, so its new selection is what
            // goes to the backend.
            this.setRepeat(this.repeatButton.isSelected());
        } else if ("shuffle".equals(command))
        {
            this.setShuffle(this.shuffleButton.isSelected());
        } else if ("exit".equals(command))
        {
            System.exit(0);
        } else if ("controlbox".equals(command))
        {
            boolean currentState = this.controlBoxProtocolMenuItem.isSelected();
            if (currentState)
            {
                System.err.println("ControlBox State ON");
            } else {
                System.err.println("ControlBox State OFF");
            }
            this.setControlBoxProtocol(currentState);
        } else if ("alwaystop".equals(command))
        {
            boolean currentState = this.alwaysOnTopMenuItem.isSelected();
            this.settings.put("alwaysOnTop", currentState);
            this.setAlwaysOnTop(currentState);
        } else if ("about".equals(command))
        {
            browseTo("https://remote-hub.example/projects/tunesdirector/");
        } else if ("webserver".equals(command))
        {
            boolean currentState = this.webServerMenuItem.isSelected();
            this.setWebServerState(currentState);
        } else if ("routeput".equals(command))
        {
            boolean currentState = this.routeputMenuItem.isSelected();
            this.setRouteputState(currentState);
        } else if ("fadeout".equals(command))
        {
            boolean currentState = this.fadeOutOnPauseMenuItem.isSelected();
            this.settings.put("fadeOut", currentState);
            this.preFadeVolumeSlider.setVisible(currentState);
            this.preFadeLabel.setVisible(currentState);
        } else if ("assert".equals(command))
        {
            boolean currentState = this.assertControlOverPlayer.isSelected();
            this.settings.put("assertControl", currentState);
        } else if ("openweb".equals(command))
        {
            browseTo(this.getWebInterfaceURL());
        } else if ("openopenstatic".equals(command))
        {
            if (this.routeputInterface != null)
            {
                browseTo(this.routeputInterface.getURLString());
            }
            
        } else if ("lockskip".equals(command))
        {
            boolean currentState = this.lockNextUnlessPausedMenuItem.isSelected();
            this.settings.put("lockSkip", currentState);
        } else if (command.startsWith("player-"))
        {
            // Strips "player-", so "player-remote-studio" selects "remote-studio", a discovered
            // remote host.
            this.selectPlayer(command.substring(7));
        } else if ("configure-player".equals(command))
        {
            this.configure(this);
        } else if ("rtransport".equals(command))
        {
            // Broadcast to web clients and the relay as {"transportControl": true or false}, so
            // their UIs can follow the new permission.
            boolean currentState = this.remoteTransportControl.isSelected();
            JSONObject rtchange = new JSONObject();
            rtchange.put("transportControl", currentState);
            this.webServer.broadcastJSONObject(rtchange);
            this.settings.put("remoteTransportControl", currentState);
            if (this.routeputInterface != null)
                this.routeputInterface.send(rtchange);
        } else if ("rvolume".equals(command))
        {
            boolean currentState = this.remoteVolumeControl.isSelected();
            JSONObject rtchange = new JSONObject();
            rtchange.put("volumeControl", currentState);
            this.webServer.broadcastJSONObject(rtchange);
            this.settings.put("remoteVolumeControl", currentState);
            if (this.routeputInterface != null)
                this.routeputInterface.send(rtchange);
        } else if ("searchlibrary".equals(command))
        {
            // LibrarySearch gets this window both as parent and as the remote to search. Each
            // track it returns is enqueued on the current backend.
            LibrarySearch ls = new LibrarySearch(this, this, "Enqueue");
            ls.getTracks().forEach(track -> this.enqueue(track));
        }
    }

    /**
     * Persists the toggle and enables the item that opens the relay page. Enabling creates the
     * interface only if none exists. Disabling shuts it down and drops the reference, so run() and
     * the shutdown hook skip it.
     */
    public void setRouteputState(boolean value)
    {
        this.settings.put("routeput", value);
        this.openBrivetiaMenuItem.setEnabled(value);
        if (value)
        {
            if (this.routeputInterface == null)
                this.routeputInterface = new RouteputInterface();
        } else {
            if (this.routeputInterface != null)
            {
                this.routeputInterface.shutdown();
                this.routeputInterface = null;
            }
        }
    }

    /**
     * Persists the toggle, switches the server, and enables the menu item that opens its page only
     * while the server is on.
     */
    public void setWebServerState(boolean value)
    {
        this.settings.put("webServer", value);
        this.webServer.setState(value);
        this.openWebMenuItem.setEnabled(value);
    }

    /**
     * Enabling resolves the local address on a new thread. On the box's access-point subnet it
     * creates a fresh connection to the fixed gateway address; otherwise it reconnects an existing
     * connection, such as one made by serviceResolved. With no connection, nothing happens until
     * mDNS finds a box. Disabling closes the connection but keeps the object.
     */
    public void setControlBoxProtocol(boolean value)
    {
        this.settings.put("controlBoxProtocol", value);
        if (value)
        {
            System.err.println("Enabled controlbox");
            Thread t = new Thread(() -> {
                String localIp = getLocalIP();
                if (localIp.startsWith("10.10.10."))
                {
                    System.err.println("Found AP IP");
                    controlBoxConnection = new ControlBoxConnection(controlBoxDeviceId, "ws://10.10.10.1:81/", "BoxHotspot", this);
                    controlBoxConnection.connect();
                } else if (this.controlBoxConnection != null){
                    controlBoxConnection.connect();
                }
            });
            t.start();
        } else {
            System.err.println("Disabled controlbox");
            if (this.controlBoxConnection != null)
                this.controlBoxConnection.close();
        }
    }

    /**
     * Puts plain text on the system clipboard, replacing its contents.
     */
    public static void copyText(String text)
    {
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(text), null);
    }

    /**
     * Hands the URL to a CopyOrGo window parented to the main instance. Returns true once the
     * window is shown and false on any exception.
     */
    public static boolean browseTo(String url)
    {
        try
        {
            CopyOrGo copyOrGo = new CopyOrGo(TunesDirector.instance, url);
            copyOrGo.setVisible(true);
            return true;
        } catch (Exception dt_ex) {
            return false;
        }
    }

    /**
     * Handles box events. A white button press (new value 1) toggles play/pause and a black button
     * press skips, both only while remote transport control is on. slider1 sets the volume through
     * volumeMap while remote volume control is on and no fade is running or finished.
     */
    @Override
    public void propertyChange(PropertyChangeEvent evt)
    {
        System.err.println("CtrlBox propertyChange " + evt.getPropertyName());
        if (this.settings.optBoolean("remoteTransportControl", true))
        {
            if (evt.getPropertyName().equals("whiteButton") && (evt.getNewValue().equals(1)))
            {
                if (this.isPlaying)
                    this.pause();
                else
                    this.play();
            }
            
            if (evt.getPropertyName().equals("blackButton") && (evt.getNewValue().equals(1)))
            {
                // Lock out black button
                long clickTime = System.currentTimeMillis();
                // Presses within a second of the last accepted one are dropped. For example,
                // presses at 0 ms and 800 ms skip once, and a third press at 1500 ms skips again.
                if (clickTime - this.lastNextClickMillis > 1000)
                {
                    this.lastNextClickMillis = clickTime;
                    this.next();
                }
            }
        }
        if (evt.getPropertyName().equals("slider1") && this.settings.optBoolean("remoteVolumeControl", true) && !this.isFaded && this.fadeDirection == 0)
        {   
            // slider1 arrives as an Integer in 0..127, and volumeMap turns 127 into 100.
            Integer sliderValue = (Integer) evt.getNewValue();
            int newVolume = volumeMap[sliderValue];

            System.err.println("Slider 1 volume request = " + String.valueOf(newVolume));

            // setVolume only moves the master slider; the player receives the value through
            // stateChanged.
            this.setVolume(newVolume);
        }
    }

    /**
     * Ignored while a fade runs. With fade enabled and a fade-out already finished, it starts the
     * player and then, on a new thread, raises the volume from 0 to the pre-fade value at one step
     * per 10 ms. For example, a pre-fade of 60 takes 61 steps, about 0.6 s, followed by a 3 s hold
     * before fadeDirection returns to 0 and commands are accepted again.
     */
    @Override
    public void play()
    {
        if (this.fadeDirection == 0)
        {
            if (this.settings.optBoolean("fadeOut", false) && this.isFaded)
            {
                System.err.println("Goint to fade in");
                this.musicPlayerRemote.play();
                this.assertedPlaybackState = true;
                this.fadeDirection = 1;

                Thread playThread = new Thread(() -> 
                { 
                    for (int i = 0; i <= this.preFadeVolumeSlider.getValue(); i++)
                    {
                        try
                        {
                            // Each step renews the 5-second lockout, so run() does not overwrite
                            // the slider with a volume the player reported mid-fade.
                            this.volumeReadLockoutUntil = System.currentTimeMillis() + 5000;
                            // While fadeDirection is non-zero, stateChanged ignores this slider
                            // move, so the volume is also sent to the player directly on the next
                            // line.
                            this.volumeSlider.setValue(i);
                            this.musicPlayerRemote.setVolume(i);
                            Thread.sleep(10);
                        } catch (Exception e) { }
                    }
                    try
                    {
                        Thread.sleep(3000);
                    } catch (Exception e) { }
                    this.fadeDirection = 0;
                    this.isFaded = false;
                });
                playThread.start();
            } else {
                this.musicPlayerRemote.play();
                this.assertedPlaybackState = true;
                // A fade-out pause is over once play comes without a fade-in.
                this.isFaded = false;
            }
        }
    }

    /**
     * Ignored while a fade runs. With fade enabled, a non-zero reported volume and no finished
     * fade, it lowers the volume from the pre-fade value down to 1 at 10 ms per step on a new
     * thread, then pauses, and the method itself returns at once. Otherwise it pauses immediately.
     */
    @Override
    public void pause()
    {
        // When fading out use a non blocking thread to do the volume change
        if (this.fadeDirection == 0 )
        {
            // playerState is null right after a player switch; an early pause then counts as 100.
            int currentVolume = this.playerState == null ? 100 : this.playerState.optInt("volume", 100);
            if (this.settings.optBoolean("fadeOut", false) && currentVolume > 0 && !this.isFaded)
            {
                this.fadeDirection = -1;
                System.err.println("Goint to fade out");
                Thread pauseThread = new Thread(() -> 
                { 
                    for (int i = this.preFadeVolumeSlider.getValue(); i > 0; i--)
                    {
                        try
                        {
                            this.volumeReadLockoutUntil = System.currentTimeMillis() + 5000;
                            this.volumeSlider.setValue(i);
                            this.musicPlayerRemote.setVolume(i);
                            Thread.sleep(10);
                        } catch (Exception e) { }
                    }
                    // isFaded is set before the pause call and fadeDirection is cleared after it,
                    // so no new command can start until the player has been told to pause. The
                    // last level sent is 1, not 0.
                    this.isFaded = true;
                    this.assertedPlaybackState = false;
                    this.musicPlayerRemote.pause();
                    this.fadeDirection = 0;
                });
                pauseThread.start();
            } else {
                this.assertedPlaybackState = false;
                this.musicPlayerRemote.pause();
                this.fadeDirection = 0;
            }
        }
    }

    /**
     * Skips are dropped during a fade, and also while playing when lock-skip is on; previous()
     * applies the same rule.
     */
    @Override
    public void next()
    {
        boolean lockSkip = this.settings.optBoolean("lockSkip", false);
        if (this.fadeDirection == 0 && !(lockSkip && this.isPlaying))
        {
            this.musicPlayerRemote.next();
        }
    }

    @Override
    public void previous()
    {
        boolean lockSkip = this.settings.optBoolean("lockSkip", false);
        if (this.fadeDirection == 0 && !(lockSkip && this.isPlaying))
        {
            this.musicPlayerRemote.previous();
        }
    }

    /**
     * Returns the last polled state, including the keys run() adds; it is null right after a
     * player switch.
     */
    @Override
    public JSONObject getPlayerState()
    {
        return this.playerState;
    }

    /**
     * Reverse of volumeMap, scanning from 127 downward so the highest matching box position wins:
     * 100 gives 127, 50 gives 64, and 0 gives 1 because both 0 and 1 map to 0. Every volume from 0
     * to 100 has a match, since volumeMap never steps by more than one; any other value falls back
     * to 0.
     */
    int volumeToMaxSlider(int volume)
    {
        // ControlBox Compat
        for (int i=127; i >=0; i--)
        {
            if (volume == volumeMap[i])
                return i;
        }
        return 0;
    }

    /**
     * Only moves the master slider and starts the lockout; stateChanged then sends the value to
     * the backend if it differs from the reported one. It is ignored during or after a fade, so
     * remote requests cannot override the faded level.
     */
    @Override
    public void setVolume(int volume)
    {
        if (!this.isFaded && this.fadeDirection == 0)
        {
            System.err.println("SETTING VOLUME: " + String.valueOf(volume));
            this.volumeReadLockoutUntil = System.currentTimeMillis() + 5000;
            this.volumeSlider.setValue(volume);
        }
    }

    /**
     * Builds the local web URL from getLocalIP; with no site-local address, the host part is
     * empty.
     */
    public String getWebInterfaceURL()
    {
        String localIP = this.getLocalIP();
        return "http://" + localIP + ":" + WebServer.PORT + "/";
    }

    /**
     * Returns the last non-loopback, site-local address found across all interfaces, or "" when
     * there is none or an error occurs.
     */
    public static String getLocalIP()
    {
        String return_ip = "";
        try 
        {
            Enumeration<NetworkInterface> n = NetworkInterface.getNetworkInterfaces();
            while (n.hasMoreElements()) 
            {
                NetworkInterface ni = n.nextElement();
                Enumeration<InetAddress> e = ni.getInetAddresses();
                while (e.hasMoreElements()) 
                {
                    InetAddress ia = e.nextElement();
                    String this_ip = ia.getHostAddress();
                    if(!ia.isLoopbackAddress() && ia.isSiteLocalAddress())
                    {
                        return_ip = this_ip;
                    }
                }
            }
        } catch (Exception e) {}
        return return_ip;
    }

    /**
     * Runs the command, waits for it to exit, then reads all of its standard output. Any exception
     * returns null.
     */
    public static String shellExec(String[] cmd)
    {
        try
        {
            Process cmdProc = Runtime.getRuntime().exec(cmd);
            cmdProc.waitFor();
            return readStreamToString(cmdProc.getInputStream());
            
        } catch (Exception e) { return null; }
    }

    public static String readStreamToString(InputStream is) 
    {
        String result = "";
        try
        {
            // The \A delimiter matches only at the start of input, so next() returns the whole
            // stream as one token; an empty stream gives "".
            Scanner s = new Scanner(is).useDelimiter("\\A");
            result = s.hasNext() ? s.next() : "";
            s.close();
        } catch (Exception e) {}
        return result;
    }

    /**
     * Tries, in order, the COMPUTERNAME and HOSTNAME environment variables, the trimmed output of
     * the hostname command when non-empty, and the host name of the first non-loopback site-local
     * address, then falls back to "unknown-host".
     */
    public static String getLocalHostname()
    {
        Map<String, String> env = System.getenv();
        if (env.containsKey("COMPUTERNAME"))
            return env.get("COMPUTERNAME");
        else if (env.containsKey("HOSTNAME"))
            return env.get("HOSTNAME");
        String hostnameCommand = TunesDirector.shellExec(new String[]{"hostname"});
        if (hostnameCommand != null)
        {
            String hostname = hostnameCommand.trim();
            if (!"".equals(hostname))
                return hostname;
        }

        try 
        {
            Enumeration<NetworkInterface> n = NetworkInterface.getNetworkInterfaces();
            while (n.hasMoreElements()) 
            {
                NetworkInterface ni = n.nextElement();
                Enumeration<InetAddress> e = ni.getInetAddresses();
                while (e.hasMoreElements()) 
                {
                    InetAddress ia = e.nextElement();
                    if(!ia.isLoopbackAddress() && ia.isSiteLocalAddress())
                    {
                        return ia.getHostName();
                    }
                }
            }
        } catch (Exception e) {}
        return "unknown-host";
    }

    /**
     * Handles only master slider events outside a fade, and each one starts the 5-second lockout.
     * Fade threads move this slider while fadeDirection is non-zero and send the volume
     * themselves, and pre-fade slider events fall through with no effect.
     */
    @Override
    public void stateChanged(ChangeEvent e)
    {
        Object source = e.getSource();
        if (source == this.volumeSlider && this.fadeDirection == 0)
        {
            System.err.println("Volume Changed by Java Slider: " + String.valueOf(this.volumeSlider.getValue()));
            this.volumeReadLockoutUntil = System.currentTimeMillis() + 5000;
            // Only a real difference is sent to the player. When the state holds no volume, the
            // fallback equals the slider value, so nothing is sent; before any state (playerState
            // null, as right after a player switch) the value is sent.
            if (this.playerState == null || this.playerState.optInt("volume", this.volumeSlider.getValue()) != this.volumeSlider.getValue())
            {
                System.err.println("Sending change to player");
                this.musicPlayerRemote.setVolume(this.volumeSlider.getValue());
            } else {
                System.err.println("NON CHANGE");
            }
        }
    }

    /**
     * Finds the entry whose action command ends with host. With no match, findFirst().get() throws
     * and null is returned.
     */
    public synchronized JRadioButtonMenuItem getRemoteTunesDirectorEntry(String host)
    {
        try
        {
            return this.remoteTunesDirectorMenuItems.stream().filter(item -> item.getActionCommand().endsWith(host)).findFirst().get();
        } catch (Exception e) { return null; }
    }

    /**
     * Reuses and relabels the entry for a known host; otherwise it adds a new radio item at the
     * top of the player menu and into the shared group. The label is "name (host)", or just the
     * name when the two are equal, as for entries made from a saved "remote-" setting.
     */
    public synchronized JRadioButtonMenuItem createRemoteTunesDirectorEntry(String displayName, String host)
    {
        JRadioButtonMenuItem existingEntry = this.getRemoteTunesDirectorEntry(host);
        String displayText = displayName + " (" +  host + ")";
        if (host.equals(displayName))
            displayText = displayName;
        if (existingEntry != null)
        {
            // display name may have changed, its updated
            existingEntry.setText(displayText);
            return existingEntry;
        } else {
            JRadioButtonMenuItem newRemoteEntry = new JRadioButtonMenuItem(displayText);
            newRemoteEntry.setIcon(getIcon("/icon48.png"));
            newRemoteEntry.setActionCommand("player-remote-" + host);
            newRemoteEntry.addActionListener(this);
            this.remoteTunesDirectorMenuItems.add(newRemoteEntry);
            this.playerButtonGroup.add(newRemoteEntry);
            this.playerMenu.add(newRemoteEntry, 0);
            return newRemoteEntry;
        }
    }

    /**
     * Removes a host's entry from the menu, the button group and the list; an unknown host changes
     * nothing.
     */
    public synchronized void destroyRemoteTunesDirectorEntry(String host)
    {
        JRadioButtonMenuItem remoteEntry = this.getRemoteTunesDirectorEntry(host);
        if (remoteEntry != null)
        {
            this.playerMenu.remove(remoteEntry);
            this.playerButtonGroup.remove(remoteEntry);
            this.remoteTunesDirectorMenuItems.remove(remoteEntry);
        }
    }

    /**
     * Clears playerState so the new backend is treated as not yet read, then stores the name in
     * settings, ticks the matching menu item and builds the backend. An unrecognised name changes
     * only playerState; null changes nothing at all.
     */
    public void selectPlayer(String playerName)
    {
        if (playerName != null)
        {
            this.playerState = null;
            System.err.println("Selected Player: " + playerName);
            String os_name = System.getProperty("os.name").toLowerCase();
            if ("itunes".equals(playerName))
            {
                this.settings.put("player", playerName);
                this.itunesPlayerMenuItem.setSelected(true);
                if (os_name.contains("win"))
                {
                    this.musicPlayerRemote = new  VBScriptRemote();
                } else if (os_name.contains("mac")) {
                    this.musicPlayerRemote = new OSAScriptRemote();
                }
            } else if ("spotify".equals(playerName))
            {
                this.settings.put("player", playerName);
                this.spotifyPlayerMenuItem.setSelected(true);
                this.musicPlayerRemote = new SpotifyRemote(this.settings);
            } else if ("audacious".equals(playerName))
            {
                // On Windows, an audtool path is filled in once from the two standard install
                // folders, the x86 one first; a path already in settings is kept.
                if (os_name.contains("win"))
                {
                    // need audtool path
                    if (!this.settings.has("audToolPath"))
                    {
                        
                        File x86Path = new File("c:\\Program Files (x86)\\Audacious\\bin\\audtool.exe");
                        File regPath = new File("c:\\Program Files\\Audacious\\bin\\audtool.exe");
                        if (x86Path.exists())
                        {
                            this.settings.put("audToolPath", x86Path.toString());
                        } else if (regPath.exists()) {
                            this.settings.put("audToolPath", regPath);
                        } 
                    }
                } else if (os_name.contains("linux"))
                {
                    // On Linux, the system audtool is preferred. Otherwise a bundled copy is
                    // extracted from the classpath into a temp file and made executable, and its
                    // path is stored. The path is set again each time this backend is selected.
                    File normalAudtoolPath = new File("/usr/bin/audtool");
                    if (normalAudtoolPath.exists())
                    {
                        String audToolPath = normalAudtoolPath.toString();
                        System.err.println("Found system audtool: " + audToolPath);
                        this.settings.put("audToolPath", audToolPath);
                    } else {
                        try
                        {
                            File audtoolTemp = File.createTempFile("audtool", "");
                            FileOutputStream fos = new FileOutputStream(audtoolTemp);
                            InputStream audtoolIS = this.getClass().getResourceAsStream("/audtool");
                            while (audtoolIS.available() > 0)
                            {
                                fos.write(audtoolIS.readAllBytes());
                            }
                            audtoolIS.close();
                            fos.close();
                            String audToolPath = audtoolTemp.getAbsolutePath();
                            System.err.println("Extracted internal audtool: " + audToolPath);
                            Process cmdProc = Runtime.getRuntime().exec("/bin/chmod +x " + audToolPath);
                            cmdProc.waitFor();
                            this.settings.put("audToolPath", audToolPath);
                        } catch (Exception e) {
                            e.printStackTrace(System.err);
                        }
                    }
                }
                this.settings.put("player", playerName);
                this.audaciousPlayerMenuItem.setSelected(true);
                this.musicPlayerRemote = new AudaciousRemote(this.settings);
            } else if ("mpd".equals(playerName))
            {
                this.settings.put("player", playerName);
                this.mpdPlayerMenuItem.setSelected(true);
                this.musicPlayerRemote = new MPDRemote(this.settings);
            } else if (playerName.startsWith("remote"))
            {
                this.settings.put("player", playerName); // this settings.player = remote-hostname
                // A plain "remote" uses the connection details in settings. "remote-<host>" strips
                // the seven-character prefix and connects to that host, creating a menu entry if
                // discovery has not already made one.
                if ("remote".equals(playerName))
                {
                    this.remoteTunesDirectorPlayerMenuItem.setSelected(true);
                    this.musicPlayerRemote = new TunesDirectorRemote(this.settings);
                } else {
                    String host = playerName.substring(7);
                    System.err.println("Selected Remote host=" + host);
                    JRadioButtonMenuItem remoteEntry = getRemoteTunesDirectorEntry(host);
                    if (remoteEntry != null)
                    {
                        remoteEntry.setSelected(true);
                    } else {
                        remoteEntry = createRemoteTunesDirectorEntry(host, host);
                        remoteEntry.setSelected(true);
                    }
                    this.musicPlayerRemote = new TunesDirectorRemote(host);
                }
            }
        }
    }

    /**
     * Opens the current backend's own configuration, parented to the given component.
     */
    @Override
    public void configure(Component parent)
    {
        this.musicPlayerRemote.configure(parent);
    }

    /**
     * Additions are ignored; only resolved services carry the address and port that
     * serviceResolved needs.
     */
    @Override
    public void serviceAdded(ServiceEvent event) {}

    /**
     * Drops the player menu entry for a departed instance, matched by its first IPv4 address with
     * the leading slash of its toString form removed.
     */
    @Override
    public void serviceRemoved(ServiceEvent event)
    {
        ServiceInfo serviceInfo = event.getInfo();
        String serviceName = serviceInfo.getName().toLowerCase();
        if (serviceName.startsWith("tunesdirector"))
        {
            Inet4Address[] addresses = serviceInfo.getInet4Addresses();
            String addr = addresses[0].toString().substring(1);
            System.err.println("Removing Host selection in player menu for " + serviceName + "/" + addr);
            this.destroyRemoteTunesDirectorEntry(addr);
        }
    }

    @Override
    public void serviceResolved(ServiceEvent event)
    {
        ServiceInfo serviceInfo = event.getInfo();
        int port = serviceInfo.getPort();
        String serviceName = serviceInfo.getName();
        Inet4Address[] addresses = serviceInfo.getInet4Addresses();
        String addr = addresses[0].toString().substring(1);
        // A service name ending in "box" on port 81 is treated as a ControlBox. A new connection
        // is made only when none exists, the URL changed or the old connection is down, and the
        // old one is closed first.
        if (serviceName.toLowerCase().endsWith("box") && port == 81)
        {
            boolean reconnect = false;
            String url = "ws://" + addr + ":" + String.valueOf(port);
            System.out.println("Service resolved: " + url);
            if (this.controlBoxConnection == null)
                reconnect = true;
            else if (!this.controlBoxConnection.getWSUri().equals(url))
                reconnect = true;
            else if (!this.controlBoxConnection.isConnected())
                reconnect = true;
            if (reconnect)
            {
                // The old link is closed before it is replaced.
                if (this.controlBoxConnection != null)
                    this.controlBoxConnection.close();
                this.controlBoxConnection = new ControlBoxConnection(this.controlBoxDeviceId, 
                                                                     url, 
                                                                     serviceInfo.getName(), 
                                                                     this);
                this.controlBoxConnection.connect();
            }
        } else if (serviceName.startsWith("TunesDirector "))
        {
            String serviceHostname = serviceName.substring(serviceName.indexOf(" ") + 1);
            // This instance's own advertisement is skipped by comparing the text after the first
            // space with this hostname.
            if (!serviceHostname.equals(this.hostname))
            {
                System.err.println("Found another TunesDirector: " + serviceHostname + "/" + addr);
                this.createRemoteTunesDirectorEntry(serviceHostname, addr);
            }
        } else {
            System.err.println("not a controlbox: " + serviceInfo.getName());
        }
    }

    /**
     * This and the remaining MusicPlayerRemote methods forward straight to the current backend,
     * with no fade or lockout gating.
     */
    @Override
    public void setRepeat(boolean value)
    {
        this.musicPlayerRemote.setRepeat(value);
    }

    @Override
    public void setShuffle(boolean value)
    {
        this.musicPlayerRemote.setShuffle(value);
    }

    @Override
    public Collection<MusicPlayerTrack> searchLibrary(String text)
    {
        return this.musicPlayerRemote.searchLibrary(text);
    }

    @Override
    public Collection<MusicPlayerTrack> getPlaylist()
    {
        return this.musicPlayerRemote.getPlaylist();
    }

    @Override
    public void enqueue(MusicPlayerTrack track)
    {
        this.musicPlayerRemote.enqueue(track);
    }

    @Override
    public void jump(MusicPlayerTrack track)
    {
        this.musicPlayerRemote.jump(track);
    }

    @Override
    public BufferedImage getArtwork()
    {
        return this.musicPlayerRemote.getArtwork();
    }
}
