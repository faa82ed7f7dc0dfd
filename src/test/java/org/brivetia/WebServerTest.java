/*
 * Exercises the program's HTTP/WebSocket server on port 6123 through real sockets. It covers the
 * page and artwork over HTTP, and state and commands over the events WebSocket. It also covers the
 * menu gates that turn remote transport and volume control off, a second instance in a child JVM
 * mirrored through the remote player, and stopping the server. Each test starts the window through
 * TestSupport.start with settings that point at a FakeMpd, and stopAll stops it when the class is
 * done.
 */
package org.brivetia;

import static org.brivetia.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.net.URL;
import java.util.Scanner;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import org.brivetia.api.remote.TunesDirectorRemote;

/**
 * The HTTP/WebSocket server on port 6123 (C1), the remote control gates (C2) and the Remote Tunes
 * Director player against it (P4).
 */
public class WebServerTest
{
    /**
     * Events WebSocket address; the page served at / must mention this events/ path, which the
     * first test checks.
     */
    private static final String EVENTS = "ws://127.0.0.1:6123/events/";

    @AfterAll
    public static void stopAll() throws Exception
    {
        stop();
    }

    private static String get(String path) throws Exception
    {
        // The \\A delimiter makes the Scanner return the whole body as one token; when nothing
        // listens on the port, openStream throws, which stoppingTheServerClosesItsSockets relies
        // on.
        try (Scanner s = new Scanner(new URL("http://127.0.0.1:6123" + path).openStream()).useDelimiter("\\A"))
        {
            return s.next();
        }
    }

    @Test
    public void servesThePageAndTheArtwork() throws Exception
    {
        start(mpdSettings(new FakeMpd()));
        assertTrue(get("/").contains("events/"));
        assertEquals(get("/"), get("/index.html"));
        BufferedImage artwork = ImageIO.read(new URL("http://127.0.0.1:6123/artwork.png?rnd=x"));
        assertEquals(256, artwork.getWidth());
    }

    @Test
    public void eventsSocketSendsStateAndTakesCommandsWhileTheirControlIsOn() throws Exception
    {
        FakeMpd mpd = new FakeMpd();
        TunesDirector td = start(mpdSettings(mpd));
        try (TestClient client = new TestClient(EVENTS))
        {
            JSONObject controls = client.next();
            assertTrue(controls.getBoolean("transportControl"));
            assertTrue(controls.getBoolean("volumeControl"));
            // Messages are skipped until one carries the FakeMpd's first artist, whose title must
            // be Song One.
            assertEquals("Song One", client.next(m -> "Artist A".equals(m.optString("artist"))).getString("title"));
            waitForStatus(td, " +1 WebSocket");

            client.send(new JSONObject().put("cmd", "play"));
            waitFor("play", () -> "play".equals(mpd.state));
            client.send(new JSONObject().put("volume", 55));
            waitFor("volume", () -> mpd.volume == 55);

            menuItem(td, "Remote Transport Control").doClick();
            assertFalse(client.next(m -> m.has("transportControl")).getBoolean("transportControl"));
            menuItem(td, "Remote Volume Control").doClick();
            assertFalse(client.next(m -> m.has("volumeControl")).getBoolean("volumeControl"));
            client.send(new JSONObject().put("cmd", "pause"));
            client.send(new JSONObject().put("repeat", true));
            client.send(new JSONObject().put("volume", 10));
            // This step checks that nothing happens, so there is no condition to wait for; the
            // fixed pause gives the server time to have acted on the three commands before the
            // FakeMpd must still show play, repeat off and volume 55.
            Thread.sleep(1500);
            assertEquals("play", mpd.state);
            assertFalse(mpd.repeat);
            assertEquals(55, mpd.volume);
        }
    }

    @Test
    public void remoteTunesDirectorMirrorsAndControlsAnotherInstance(@TempDir File otherHome) throws Exception
    {
        FakeMpd mpd = new FakeMpd();
        // Stopping the in-process instance frees port 6123 for the child process, which serves it
        // with the FakeMpd settings; the local instance then runs with its own web server off.
        stop();
        Files.writeString(new File(otherHome, ".tunes-director-settings.json").toPath(), mpdSettings(mpd).toString());
        // Same JVM and classpath, with user.home set to the temp folder so the child reads the
        // settings file written above; its output goes to a log file there.
        ProcessBuilder other = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
                "-Duser.home=" + otherHome, "org.brivetia.TunesDirector").redirectErrorStream(true).redirectOutput(new File(otherHome, "log"));
        other.environment().put("HOSTNAME", "otherhost");
        Process process = other.start();
        try
        {
            TunesDirector td = start(new JSONObject().put("player", "remote").put("tunesDirectorRemoteServer", "127.0.0.1")
                    .put("webServer", false).put("controlBoxProtocol", false));
            assertTrue(TunesDirector.musicPlayerRemote instanceof TunesDirectorRemote);
            waitFor("the state", () -> td.getPlayerState() != null && "Artist A".equals(td.getPlayerState().optString("artist")));
            td.play();
            waitFor("play", () -> "play".equals(mpd.state));
            waitFor("playing", () -> td.getPlayerState().optInt("playerState") == 1);
            td.setShuffle(true);
            waitFor("shuffle", () -> mpd.random);
            td.volumeSlider.setValue(65);
            waitFor("volume", () -> mpd.volume == 65);
            assertEquals(256, td.getArtwork().getWidth());
        } finally
        {
            // Runs even when an assertion fails, and waiting for exit keeps the child from holding
            // the port into the next test.
            process.destroy();
            process.waitFor();
        }
    }

    @Test
    public void stoppingTheServerClosesItsSockets() throws Exception
    {
        TunesDirector td = start(mpdSettings(new FakeMpd()));
        try (TestClient client = new TestClient(EVENTS))
        {
            client.next();
            // The same menu item toggles the server: the first click must drop every WebSocket
            // connection and refuse HTTP, the second brings the page back.
            menuItem(td, "Enable HTTP/WS Server").doClick();
            assertEquals(0, td.webServer.getWebSocketConnectionCount());
            assertThrows(Exception.class, () -> get("/"));
            menuItem(td, "Enable HTTP/WS Server").doClick();
            assertTrue(get("/").contains("events/"));
        }
    }
}
