package org.brivetia;

import static org.brivetia.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.net.ServerSocket;

import javax.swing.JLabel;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import org.brivetia.stubs.RemoteHubStandIn;

/**
 * The remote hub interface (C4), against the stand-in hub.
 */
public class RemoteHubTest
{
    @AfterAll
    public static void stopAll() throws Exception
    {
        stop();
    }

    @Test
    public void membersOfTheChannelSeeTheStateAndDriveThePlayer() throws Exception
    {
        int port;
        try (ServerSocket s = new ServerSocket(0))
        {
            port = s.getLocalPort();
        }
        RemoteHubStandIn hub = new RemoteHubStandIn();
        hub.start(port);
        FakeMpd mpd = new FakeMpd();
        TunesDirector td = start(mpdSettings(mpd).put("routeput", true).put("routeputUrl", "http://127.0.0.1:" + port + "/"));
        assertEquals("http://127.0.0.1:" + port + "/testhost/", td.routeputInterface.getURLString());
        waitFor("the program to join", () -> hub.getMemberCount("testhost") == 1);

        try (TestClient member = new TestClient("ws://127.0.0.1:" + port + "/testhost/events/"))
        {
            assertEquals(1, member.next(m -> m.has("connectionCount")).getInt("connectionCount"));
            assertTrue(member.next(m -> m.has("transportControl")).getBoolean("transportControl"));
            assertEquals("Song One", member.next(m -> m.has("title")).getString("title"));
            waitFor("the status line", () -> {
                try
                {
                    return ((JLabel) field(td, "statusLabel")).getText().equals(" +1 remote-hub.example");
                } catch (Exception e)
                {
                    return false;
                }
            });
            member.send(new JSONObject().put("cmd", "play"));
            waitFor("play", () -> "play".equals(mpd.state));
            menuItem(td, "Remote Volume Control").doClick();
            assertFalse(member.next(m -> m.has("volumeControl")).getBoolean("volumeControl"));

            menuItem(td, "Enable remote-hub.example Interface").doClick();
            assertNull(td.routeputInterface);
            assertEquals(0, member.next(m -> m.has("connectionCount")).getInt("connectionCount"));
        }
        hub.stop();
    }
}
