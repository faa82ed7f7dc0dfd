/*
 * Drives the main window against a FakeMpd to check what the user sees and what reaches the
 * player. It covers startup state and restored settings; the transport, repeat, shuffle and volume
 * controls; the skip lock; fading on pause; asserted control; keep-on-top; player choice; and the
 * configure, search and About dialogs. Private fields are read and set by reflection through
 * TestSupport, and actions are fired by menu clicks or actionPerformed. Anything the window learns
 * from the player is polled with waitFor because it arrives asynchronously.
 */
package org.brivetia;

import static org.brivetia.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JSlider;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import org.brivetia.api.audacious.AudaciousRemote;
import org.brivetia.api.mpd.MPDRemote;

/**
 * The window's jobs (W1 to W11 in shared/JOBS.md), with a small MPD as the player.
 */
public class WindowTest
{
    /**
     * Created anew before each test, so commands and state from one test never leak into the next.
     */
    private FakeMpd mpd;

    @BeforeEach
    public void startMpd() throws Exception
    {
        this.mpd = new FakeMpd();
    }

    @AfterAll
    public static void stopAll() throws Exception
    {
        stop();
    }

    private static String trackText(TunesDirector td) throws Exception
    {
        return ((JTextArea) field(td, "trackLabel")).getText();
    }

    private TunesDirector startPlaying() throws Exception
    {
        // The FakeMpd is switched to play directly rather than through the window, and the window
        // must report playerState 1 before a further 1.1 second pause, a pause this class also
        // takes after later state changes before acting.
        TunesDirector td = start(mpdSettings(this.mpd));
        this.mpd.state = "play";
        waitFor("playing", () -> td.getPlayerState() != null && td.getPlayerState().optInt("playerState") == 1);
        Thread.sleep(1100);
        return td;
    }

    @Test
    public void startShowsPlayerStateAndRestoresSettings() throws Exception
    {
        // A 300 by 200 solid red PNG becomes the album picture, so the shown artwork's pixel at
        // 128,128 must be red whether or not it was scaled.
        BufferedImage red = new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics g = red.getGraphics();
        g.setColor(Color.RED);
        g.fillRect(0, 0, 300, 200);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(red, "png", png);
        this.mpd.picture = png.toByteArray();
        TunesDirector td = start(mpdSettings(this.mpd).put("fadeOut", true));

        assertTrue(td.settings.getBoolean("fadeOut"));
        assertTrue(menuItem(td, "MPD").isSelected());
        waitFor("the track", () -> {
            try
            {
                // 01:01 / 03:20 is 61 seconds elapsed of a 200 second track.
                return trackText(td).equals("Artist A\nSong One\n01:01 / 03:20");
            } catch (Exception e)
            {
                return false;
            }
        });
        assertEquals(" No Remote Connected!", ((JLabel) field(td, "statusLabel")).getText());
        assertEquals(40, td.volumeSlider.getValue());
        waitFor("the artwork", () -> {
            try
            {
                ImageIcon icon = (ImageIcon) ((JLabel) field(td, "albumArtwork")).getIcon();
                return ((BufferedImage) icon.getImage()).getRGB(128, 128) == Color.RED.getRGB();
            } catch (Exception e)
            {
                return false;
            }
        });
        String[] menus = new String[td.getJMenuBar().getMenuCount()];
        for (int i = 0; i < menus.length; i++)
            menus[i] = td.getJMenuBar().getMenu(i).getText();
        assertArrayEquals(new String[] {"File", "Options", "Controllers", "Select Player", "Help"}, menus);
    }

    @Test
    public void transportButtonsReachThePlayerAndLockSkipBlocksSkippingWhilePlaying() throws Exception
    {
        TunesDirector td = start(mpdSettings(this.mpd));
        // actionPerformed runs synchronously on the test thread, so each command has reached the
        // FakeMpd before the assertion: next moves the current track from 0 to 1, previous back to
        // 0.
        td.actionPerformed(new ActionEvent(td, 0, "play"));
        assertEquals("play", this.mpd.state);
        td.actionPerformed(new ActionEvent(td, 0, "next"));
        assertEquals(1, this.mpd.current);
        td.actionPerformed(new ActionEvent(td, 0, "previous"));
        assertEquals(0, this.mpd.current);

        // With the skip lock on and the player still playing, next must leave the current track at
        // 0; after pausing, the same next moves it to 1.
        menuItem(td, "Disable Next/Previous unless Paused").doClick();
        waitFor("playing", () -> td.getPlayerState() != null && td.getPlayerState().optInt("playerState") == 1);
        Thread.sleep(1100);
        td.actionPerformed(new ActionEvent(td, 0, "next"));
        assertEquals(0, this.mpd.current);

        td.actionPerformed(new ActionEvent(td, 0, "pause"));
        assertEquals("pause", this.mpd.state);
        waitFor("paused", () -> td.getPlayerState().optInt("playerState") == 0);
        Thread.sleep(1100);
        td.actionPerformed(new ActionEvent(td, 0, "next"));
        assertEquals(1, this.mpd.current);
    }

    @Test
    public void repeatAndShuffleButtonsReachThePlayer() throws Exception
    {
        TunesDirector td = start(mpdSettings(this.mpd));
        ((JToggleButton) field(td, "repeatButton")).doClick();
        ((JToggleButton) field(td, "shuffleButton")).doClick();
        assertTrue(this.mpd.repeat);
        assertTrue(this.mpd.random);
    }

    @Test
    public void volumeSliderSetsThePlayerAndFollowsItAfterTheLockOut() throws Exception
    {
        TunesDirector td = start(mpdSettings(this.mpd));
        waitFor("the volume", () -> td.volumeSlider.getValue() == 40);
        // A local slider change is sent to the player at once and starts a read lock-out during
        // which player volume reads do not move the slider.
        td.volumeSlider.setValue(70);
        assertEquals(70, this.mpd.volume);

        this.mpd.volume = 20;
        Thread.sleep(2000);
        assertEquals(70, td.volumeSlider.getValue(), "locked out for 5 seconds after a local change");
        // A lock-out end of 0 lies in the past, so the next poll moves the slider to the player's
        // 20 without waiting out the remaining seconds.
        setField(td, "volumeReadLockoutUntil", 0L);
        waitFor("the slider to follow", () -> td.volumeSlider.getValue() == 20);
    }

    @Test
    public void fadeOnPauseFadesDownThenBackUpToThePreFadeLevel() throws Exception
    {
        TunesDirector td = startPlaying();
        JSlider preFade = (JSlider) field(td, "preFadeVolumeSlider");
        // The pre-fade slider stays hidden until fading is turned on, then starts at the current
        // volume, 40.
        assertFalse(preFade.isVisible());
        menuItem(td, "Perform Fade on Play/Pause").doClick();
        assertTrue(preFade.isVisible());
        assertEquals(40, preFade.getValue());

        td.pause();
        waitFor("paused", () -> "pause".equals(this.mpd.state));
        // The fade ends at volume 1, not 0, and the command log shows it passing through 20 on the
        // way down from 40.
        assertEquals(1, this.mpd.volume);
        assertTrue(this.mpd.getCommands().contains("setvol \"20\""), "steps down");

        // Once fadeDirection reads 0 the test plays again; the state changes at once while the
        // volume climbs back to 40 asynchronously.
        waitFor("fade finished", () -> (int) td.getPlayerState().optInt("fadeDirection") == 0);
        td.play();
        assertEquals("play", this.mpd.state);
        waitFor("faded back up", () -> this.mpd.volume == 40);
    }

    @Test
    public void assertControlCommandsThePlayerBackToStateAndVolume() throws Exception
    {
        TunesDirector td = startPlaying();
        // With control asserted, changes made outside the window are undone: the FakeMpd's pause
        // goes back to play and its volume 90 back to 40.
        menuItem(td, "Assert Control over Player").doClick();
        this.mpd.state = "pause";
        waitFor("asserted play", () -> "play".equals(this.mpd.state));
        this.mpd.volume = 90;
        waitFor("asserted volume", () -> this.mpd.volume == 40);

        // Once the window itself pauses, pause becomes the asserted state, so an outside play is
        // reverted.
        td.pause();
        waitFor("paused", () -> "pause".equals(this.mpd.state));
        Thread.sleep(1100);
        this.mpd.state = "play";
        waitFor("asserted pause", () -> "pause".equals(this.mpd.state));
    }

    @Test
    public void keepOnTopOption() throws Exception
    {
        TunesDirector td = start(mpdSettings(this.mpd));
        // Keep-on-top is on by default; the menu item changes both the window and the saved
        // alwaysOnTop setting.
        assertTrue(td.isAlwaysOnTop());
        menuItem(td, "Keep this window on top").doClick();
        assertFalse(td.isAlwaysOnTop());
        assertFalse(td.settings.getBoolean("alwaysOnTop"));
    }

    @Test
    public void selectPlayerStoresTheChoice() throws Exception
    {
        TunesDirector td = start(mpdSettings(this.mpd));
        menuItem(td, "Audacious").doClick();
        assertTrue(TunesDirector.musicPlayerRemote instanceof AudaciousRemote);
        assertEquals("audacious", td.settings.getString("player"));
        menuItem(td, "MPD").doClick();
        assertTrue(TunesDirector.musicPlayerRemote instanceof MPDRemote);
        assertEquals("mpd", td.settings.getString("player"));
    }

    private static void answer(String text) throws Exception
    {
        // Fills the showing dialog's text field and presses OK on the event thread, then waits
        // until it closes so the next call finds the next dialog.
        JDialog dialog = dialog(JDialog.class);
        SwingUtilities.invokeAndWait(() -> {
            component(dialog, JTextField.class, null).setText(text);
            component(dialog, JButton.class, "OK").doClick();
        });
        waitFor("the dialog to close", () -> !dialog.isShowing());
    }

    @Test
    public void configurePlayerOpensTheRemotesOwnDialog() throws Exception
    {
        TunesDirector td = start(mpdSettings(this.mpd));
        FakeMpd other = new FakeMpd();
        other.volume = 77;
        // The click is queued with invokeLater because it opens a chain of input dialogs; the test
        // thread stays free to answer them one by one.
        SwingUtilities.invokeLater(() -> menuItem(td, "Configure Player").doClick());
        answer("127.0.0.1");
        answer(String.valueOf(other.getPort()));
        answer("secret");
        // The slider reaching the second FakeMpd's 77 shows the window switched to it, and the
        // password must be the first command it received.
        waitFor("the other MPD", () -> td.volumeSlider.getValue() == 77);
        assertEquals("password \"secret\"", other.getCommands().get(0));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void searchLibraryEnqueuesTheChosenTracks() throws Exception
    {
        TunesDirector td = start(mpdSettings(this.mpd));
        SwingUtilities.invokeLater(() -> menuItem(td, "Search Library").doClick());
        JDialog search = dialog(LibrarySearch.class);
        JList<Object> list = component(search, JList.class, null);
        SwingUtilities.invokeAndWait(() -> {
            component(search, JTextField.class, null).setText("song");
            component(search, JButton.class, "Search").doClick();
        });
        // The search ran inside invokeAndWait, so the list is already filled; "song" matches two
        // FakeMpd tracks.
        assertEquals(2, list.getModel().getSize());
        SwingUtilities.invokeAndWait(() -> {
            list.setSelectionInterval(0, 1);
            component(search, JButton.class, "Enqueue").doClick();
        });
        waitFor("enqueued", () -> this.mpd.getCommands().contains("add \"two.mp3\""));
        assertTrue(this.mpd.getCommands().contains("add \"one.mp3\""));
    }

    @Test
    public void aboutOpensTheCopyOrGoDialog() throws Exception
    {
        TunesDirector td = start(mpdSettings(this.mpd));
        menuItem(td, "About").doClick();
        JDialog copyOrGo = dialog(CopyOrGo.class);
        String url = component(copyOrGo, JTextField.class, null).getText();
        assertTrue(url.startsWith("https://"));
        // Copy must close the dialog and put the shown https address on the system clipboard.
        SwingUtilities.invokeAndWait(() -> component(copyOrGo, JButton.class, "Copy").doClick());
        assertFalse(copyOrGo.isShowing());
        assertEquals(url, Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));
    }
}
