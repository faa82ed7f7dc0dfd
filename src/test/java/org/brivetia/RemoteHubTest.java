package org.brivetia;

import static org.brivetia.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.net.ServerSocket;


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
        // Binding and releasing an ephemeral port finds a free one for the hub.
        try (ServerSocket s = new ServerSocket(0))
        {
            port = s.getLocalPort();
        }
        RemoteHubStandIn hub = new RemoteHubStandIn();
        hub.start(port);
        FakeMpd mpd = new FakeMpd();
        // FakeMpd's first song, "Song One", is what the member should see as the title.
        TunesDirector td = start(mpdSettings(mpd).put("routeput", true).put("routeputUrl", "http://127.0.0.1:" + port + "/"));
        // The program's address is the configured hub URL plus the host name and a slash.
        assertEquals("http://127.0.0.1:" + port + "/testhost/", td.routeputInterface.getURLString());
        waitFor("the program to join", () -> hub.getMemberCount("testhost") == 1);

        // Joins the channel's events path as a member; try-with-resources closes it.
        try (TestClient member = new TestClient("ws://127.0.0.1:" + port + "/testhost/events/"))
        {
            JSONObject seen = new JSONObject();
            // State can arrive spread over several messages, so keys are merged until all three
            // have been seen.
            member.next(m -> {
                m.keySet().forEach(key -> seen.put(key, m.get(key)));
                return seen.has("connectionCount") && seen.has("transportControl") && seen.has("title");
            });
            // The count of 1 is this member.
            assertEquals(1, seen.getInt("connectionCount"));
            assertTrue(seen.getBoolean("transportControl"));
            assertEquals("Song One", seen.getString("title"));
            // The status line shows the member count and the hub name.
            waitForStatus(td, " +1 remote-hub.example");
            member.send(new JSONObject().put("cmd", "play"));
            waitFor("play", () -> "play".equals(mpd.state));
            menuItem(td, "Remote Volume Control").doClick();
            // Toggling Remote Volume Control off is announced to members as volumeControl false.
            assertFalse(member.next(m -> m.has("volumeControl")).getBoolean("volumeControl"));

            // Switching the interface off clears routeputInterface, and members are told the count
            // is now zero.
            menuItem(td, "Enable remote-hub.example Interface").doClick();
            assertNull(td.routeputInterface);
            assertEquals(0, member.next(m -> m.has("connectionCount")).getInt("connectionCount"));
        }
        hub.stop();
    }
}
