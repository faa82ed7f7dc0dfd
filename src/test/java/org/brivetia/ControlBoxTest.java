/*
 * Runs TunesDirector against a ControlBoxStandIn at port 81 and a FakeMpd player, both created
 * anew for each test. startConnected builds the ControlBoxConnection directly, connects, and waits
 * until the box counts the link. The tests then check the JSON text the box received, or send
 * presses and slider values and poll the fake player's fields. The last test uses a bare
 * connection with a list as listener to check that only changed values fire.
 */
package org.brivetia;

import static org.brivetia.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import org.brivetia.stubs.ControlBoxStandIn;

/**
 * The ControlBox protocol (C3) and its remote control gates (C2), against the stand-in box.
 */
public class ControlBoxTest
{
    private ControlBoxStandIn box;
    private FakeMpd mpd;

    @BeforeEach
    public void startBox() throws Exception
    {
        this.box = new ControlBoxStandIn();
        this.box.start(false);
        this.mpd = new FakeMpd();
    }

    @AfterEach
    public void stopBox() throws Exception
    {
        stop();
        this.box.stop();
    }

    private TunesDirector startConnected() throws Exception
    {
        TunesDirector td = start(mpdSettings(this.mpd).put("controlBoxProtocol", true));
        // td is the listener, so box values go to TunesDirector.propertyChange; the device id it
        // passes shows up in the greeting, expected below as TunesTesthost.
        td.controlBoxConnection = new ControlBoxConnection(td.controlBoxDeviceId, "ws://127.0.0.1:81", "TestBox", td);
        td.controlBoxConnection.connect();
        // connect blocks for the handshake, so the program's side already reports connected here.
        assertTrue(td.controlBoxConnection.isConnected());
        this.waitForTheBoxToHoldTheLink();
        return td;
    }

    /**
     * The program's side of the link opens first: what the box sends before it holds the link goes to nobody.
     */
    private void waitForTheBoxToHoldTheLink() throws Exception
    {
        waitFor("the box to hold the link", () -> this.box.getConnectionCount() == 1);
    }

    private void waitForReceived(String message) throws Exception
    {
        waitFor(message, () -> this.box.getReceived().contains(message));
    }

    @Test
    public void displayShowsTheStateAndTheSliderFollowsTheVolume() throws Exception
    {
        TunesDirector td = startConnected();
        // The first text the box receives is the greeting from onConnect, followed by the four
        // display lines and the slider.
        waitForReceived("{\"deviceId\":\"TunesTesthost\"}");
        waitForReceived("{\"line1\":\"|| Paused\"}");
        waitForReceived("{\"line2\":\"Artist A\"}");
        waitForReceived("{\"line3\":\"Song One\"}");
        waitForReceived("{\"line4\":\"01:01 / 03:20\"}");
        waitForReceived("{\"slider1\":52}");
        // The status label shows the connected box's name after a plus.
        assertEquals(" +TestBox", ((JLabel) field(td, "statusLabel")).getText());

        this.mpd.volume = 100;
        // The slider follows the player's 0 to 100 volume on the box's 0 to 127 range: volume 100
        // gives 127.
        waitForReceived("{\"slider1\":127}");
        // The volume change caused further updates, yet the artist line went out only once,
        // because displayTextLine skips unchanged text.
        long lineTwos = this.box.getReceived().stream().filter(m -> m.startsWith("{\"line2\"")).count();
        assertEquals(1, lineTwos, "an unchanged line is not sent again");
    }

    @Test
    public void buttonsAndSliderDriveThePlayer() throws Exception
    {
        startConnected();
        this.box.press("whiteButton");
        waitFor("play", () -> "play".equals(this.mpd.state));
        // Waits over a second so the second white press counts; presses within a second are
        // ignored, as the black button check below asserts.
        Thread.sleep(1100);
        this.box.press("whiteButton");
        waitFor("pause", () -> "pause".equals(this.mpd.state));

        this.box.press("blackButton");
        this.box.press("blackButton");
        // Two quick black presses advance the player by only one track.
        waitFor("next", () -> this.mpd.current == 1);
        Thread.sleep(500);
        assertEquals(1, this.mpd.current, "a second press within a second is ignored");

        // A slider value of 127 maps back to volume 100.
        this.box.sendValues(new JSONObject().put("slider1", 127));
        waitFor("volume", () -> this.mpd.volume == 100);
    }

    @Test
    public void nothingIsDoneWhileRemoteControlIsOff() throws Exception
    {
        TunesDirector td = startConnected();
        // These clicks switch both remote controls off, after which no button or slider value may
        // reach the player.
        menuItem(td, "Remote Transport Control").doClick();
        menuItem(td, "Remote Volume Control").doClick();
        this.box.press("whiteButton");
        this.box.press("blackButton");
        this.box.sendValues(new JSONObject().put("slider1", 127));
        // A fixed wait, since nothing is expected to change; then the player must still show its
        // starting values: paused, track 0 and volume 40.
        Thread.sleep(1500);
        assertEquals("pause", this.mpd.state);
        assertEquals(0, this.mpd.current);
        assertEquals(40, this.mpd.volume);
    }

    @Test
    public void onlyChangedValuesAreFired() throws Exception
    {
        List<PropertyChangeEvent> events = new ArrayList<PropertyChangeEvent>();
        // No TunesDirector is involved: events::add collects every event the connection fires.
        ControlBoxConnection connection = new ControlBoxConnection("Tunes", "ws://127.0.0.1:81", "TestBox", events::add);
        connection.connect();
        this.waitForTheBoxToHoldTheLink();
        this.box.sendValues(new JSONObject().put("slider1", 10));
        // The repeated 10 equals the stored value and fires nothing, so three messages give two
        // events; the first has old value null and new value 10.
        this.box.sendValues(new JSONObject().put("slider1", 10));
        this.box.sendValues(new JSONObject().put("slider1", 20));
        waitFor("events", () -> connection.getProperties().optInt("slider1") == 20);
        assertEquals(2, events.size());
        assertEquals(10, events.get(1).getOldValue());
        assertEquals(20, events.get(1).getNewValue());
        // Stops this test's own connection and its client, which the teardown does not close.
        connection.close();
    }
}
