/*
 * Checks that gamepad buttons drive the player only while the gamepad's menu item is ticked and
 * Remote Transport Control is on. Presses are lines written to a pipe that replaces standard input
 * before any program starts, and jinput.plugins points JInput at the test environment class. Each
 * press is followed by a pause, after which the test reads the FakeMpd fields directly.
 */
package org.brivetia;

import static org.brivetia.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.charset.StandardCharsets;

import javax.swing.JMenuItem;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Gamepads (C6), with the stand-in gamepad that JInput loads through jinput.plugins and that
 * lines on standard input press.
 */
public class GamepadTest
{
    /**
     * The write end of the pipe whose read end is installed as System.in.
     */
    private static PipedOutputStream keyboard;

    @BeforeAll
    public static void plugInTheStandIn() throws Exception
    {
        keyboard = new PipedOutputStream();
        // Done in BeforeAll, so standard input and the plugin property are in place before
        // TunesDirector is started.
        System.setIn(new PipedInputStream(keyboard));
        System.setProperty("jinput.plugins", "org.brivetia.stubs.GamepadStandInEnvironment");
    }

    @AfterAll
    public static void stopAll() throws Exception
    {
        stop();
    }

    private static void press(String button) throws Exception
    {
        keyboard.write((button + "\n").getBytes(StandardCharsets.UTF_8));
        keyboard.flush();
        // Gives the program time to read the line and send its command before the caller asserts.
        Thread.sleep(1200);
    }

    @Test
    public void tickedGamepadButtonsDriveTheTransport() throws Exception
    {
        FakeMpd mpd = new FakeMpd();
        TunesDirector td = start(mpdSettings(mpd));
        JMenuItem gamepad = menuItem(td, "Stand-in Gamepad");
        press("1");
        // FakeMpd starts in pause, so an unchanged state shows the press was ignored.
        assertEquals("pause", mpd.state, "nothing while unticked");

        gamepad.doClick();
        waitForStatus(td, " +Stand-in Gamepad");
        press("1");
        assertEquals("play", mpd.state);
        press("2");
        // Button 2 advances the song: current goes from 0 to 1.
        assertEquals(1, mpd.current);

        // Clicking toggles Remote Transport Control off, after which the same button must leave
        // current at 1.
        menuItem(td, "Remote Transport Control").doClick();
        press("2");
        assertEquals(1, mpd.current, "nothing while Remote Transport Control is off");
    }
}
