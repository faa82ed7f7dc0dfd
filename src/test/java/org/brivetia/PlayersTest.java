/*
 * Exercises the Audacious and MPD players, both through a started TunesDirector and through the
 * remotes alone. Audacious runs against a shell script that stands in for audtool: it logs each
 * call's arguments and prints a fixed state from a file. MPD runs against FakeMpd, for paged
 * artwork and a refused password, or against a port with no listener. Each error case checks the
 * state the player reports.
 */
package org.brivetia;

import static org.brivetia.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Random;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import org.brivetia.api.audacious.AudaciousRemote;
import org.brivetia.api.mpd.MPDRemote;

/**
 * The Audacious (P1) and MPD (P2) players through the window, and their error states.
 */
public class PlayersTest
{
    /**
     * JUnit gives each test a fresh directory, where the script, its state file and its log are
     * kept.
     */
    @TempDir
    File tempDir;

    @AfterAll
    public static void stopAll() throws Exception
    {
        stop();
    }

    /**
     * An audtool that logs its arguments and answers the state queries from a file.
     */
    private File fakeAudtool(String state) throws Exception
    {
        File script = new File(this.tempDir, "audtool");
        Files.writeString(new File(this.tempDir, "state").toPath(), state);
        // Every call appends its arguments as one line to log and prints the state file, so every
        // query gets the same answer whatever was asked.
        Files.writeString(script.toPath(), "#!/bin/sh\necho \"$*\" >> " + this.tempDir + "/log\ncat " + this.tempDir + "/state\n");
        script.setExecutable(true);
        return script;
    }

    private String audtoolLog() throws Exception
    {
        // The log exists only after the script has run once; before that, readString throws.
        return Files.readString(new File(this.tempDir, "log").toPath());
    }

    @Test
    public void audaciousStateAndCommandsGoThroughAudtool() throws Exception
    {
        // State lines in the order the assertions read them: "artist - title", length, status,
        // position, volume, repeat, shuffle.
        File audtool = fakeAudtool("The Artist - The Title\n245.0\nplaying\n30.0\n55\non\noff\n");
        TunesDirector td = start(new JSONObject().put("player", "audacious").put("controlBoxProtocol", false));
        // The path is set after start and the remote is replaced, so the new remote uses the
        // script.
        td.settings.put("audToolPath", audtool.getAbsolutePath());
        TunesDirector.musicPlayerRemote = new AudaciousRemote(td.settings);
        waitFor("the state", () -> td.getPlayerState() != null && "The Title".equals(td.getPlayerState().optString("title")));
        JSONObject state = td.getPlayerState();
        assertEquals("The Artist", state.getString("artist"));
        assertEquals(1, state.getInt("playerState"));
        assertEquals(245, state.getInt("duration"));
        assertEquals(30, state.getInt("position"));
        assertEquals(55, state.getInt("volume"));
        assertTrue(state.getBoolean("repeat"));
        assertFalse(state.getBoolean("shuffle"));
        // The first call batches the three state queries into one audtool run.
        assertTrue(audtoolLog().startsWith("current-song current-song-length-seconds playback-status"));

        td.pause();
        td.next();
        td.previous();
        td.setShuffle(true);
        td.setRepeat(true);
        TunesDirector.musicPlayerRemote.setVolume(70);
        String log = audtoolLog();
        // Each command is followed, in the same call, by the state queries, so it appears at the
        // start of a log line just before current-song.
        assertTrue(log.contains("\nplayback-pause current-song"));
        assertTrue(log.contains("\nplaylist-advance current-song"));
        assertTrue(log.contains("\nplaylist-reverse current-song"));
        assertTrue(log.contains("\nplaylist-shuffle-toggle current-song"));
        assertTrue(log.contains("\nset-volume 70 current-song"));
        // The state file says repeat is on, so setRepeat(true) sends nothing; shuffle is off, so
        // the shuffle toggle is sent.
        assertFalse(log.contains("playlist-repeat-toggle"), "repeat is already on");
        assertFalse(log.contains("playback-play"));
    }

    @Test
    public void audaciousReadsHyphenatedNamesAndAnEmptySongLine() throws Exception
    {
        AudaciousRemote remote = new AudaciousRemote(new JSONObject().put("audToolPath",
                fakeAudtool("Alt-J Tribute - Re-Runs - Left-Hand Free\n120\nplaying\n30\n55\non\noff\n").getPath()));
        // An empty argument array runs audtool for the state queries alone.
        remote.executeAudtoolCommand(new String[0]);
        assertEquals("Alt-J Tribute", remote.getPlayerState().getString("artist"));
        assertEquals("Left-Hand Free", remote.getPlayerState().getString("title"));

        // The same script path is rewritten, so the remote picks up the new state file on its next
        // call.
        fakeAudtool("\n120\nplaying\n30\n55\non\noff\n");
        remote.executeAudtoolCommand(new String[0]);
        JSONObject state = remote.getPlayerState();
        // An empty song line gives an empty title, while the lines after it still parse.
        assertEquals("", state.getString("title"));
        assertEquals(120, state.getInt("duration"));
        assertEquals(1, state.getInt("playerState"));
        assertEquals(55, state.getInt("volume"));
        assertTrue(state.getBoolean("repeat"));
    }

    @Test
    public void audaciousWithoutAudtoolShowsTheErrorState() throws Exception
    {
        AudaciousRemote remote = new AudaciousRemote(new JSONObject().put("audToolPath", new File(this.tempDir, "missing").getPath()));
        // Leaves time for the remote's first call to fail before its state is read.
        Thread.sleep(600);
        JSONObject state = remote.getPlayerState();
        assertEquals("No Audacious Connection", state.getString("title"));
        assertTrue(state.getBoolean("error"));
    }

    @Test
    public void mpdArtworkIsReadInPages() throws Exception
    {
        // A solid green top half and a random bottom half; the noise keeps the PNG over several
        // pages, and seed 1 makes it repeatable.
        BufferedImage image = new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB);
        Graphics g = image.getGraphics();
        g.setColor(Color.GREEN);
        g.fillRect(0, 0, 300, 100);
        Random random = new Random(1);
        for (int y = 100; y < 200; y++)
            for (int x = 0; x < 300; x++)
                image.setRGB(x, y, random.nextInt());
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        FakeMpd mpd = new FakeMpd();
        mpd.picture = png.toByteArray();
        // More than 3000 bytes means at least four readpicture pages.
        assertTrue(mpd.picture.length > 3000);

        TunesDirector td = start(mpdSettings(mpd));
        waitFor("the artwork", () -> {
            BufferedImage art = td.getArtwork();
            // The pixel lies in the green top band, so a match shows that the image was received
            // and decoded.
            return art != null && art.getRGB(128, 20) == Color.GREEN.getRGB();
        });
        long pages = mpd.getCommands().stream().filter(c -> c.startsWith("readpicture \"one.mp3\"")).count();
        // Ceiling division: a 3500-byte picture gives (3500 + 999) / 1000 = 4 requests, one per
        // page with none repeated.
        assertEquals((mpd.picture.length + 999) / 1000, pages);
    }

    @Test
    public void mpdClosesTheConnectionThatRefusesItsPassword() throws Exception
    {
        FakeMpd mpd = new FakeMpd();
        mpd.password = "secret";
        // The remote connects at once, and its title carries FakeMpd's incorrect password ACK.
        MPDRemote remote = new MPDRemote(mpdSettings(mpd).put("mpdPassword", "wrong"));
        assertTrue(remote.playerState.getString("title").contains("incorrect password"));
        // FakeMpd keeps the connection open after the ACK, so zero open connections means the
        // client closed it.
        waitFor("the connection to close", () -> mpd.openConnections.get() == 0);
    }

    @Test
    public void mpdAbsentShowsTheErrorState() throws Exception
    {
        int closedPort;
        // Binding and then closing an ephemeral port leaves a port where connections are refused.
        try (ServerSocket s = new ServerSocket(0))
        {
            closedPort = s.getLocalPort();
        }
        TunesDirector td = start(new JSONObject().put("player", "mpd").put("mpdPort", closedPort).put("controlBoxProtocol", false));
        // The error state puts "ERROR" in the artist and the reason in the title.
        waitFor("the error", () -> td.getPlayerState() != null && "ERROR".equals(td.getPlayerState().optString("artist")));
        assertTrue(td.getPlayerState().getString("title").contains("refused"));
    }
}
