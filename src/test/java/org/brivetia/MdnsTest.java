/*
 * Starts the program with the ControlBox protocol on and checks three things over mDNS on
 * loopback. A test box must be found and connected exactly once. A second JmDNS instance must see
 * the program's own _http._tcp advertisement. A Tunes Director that this instance registers must
 * appear as a player that can be chosen and that reports state.
 */
package org.brivetia;

import static org.brivetia.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.net.InetAddress;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;
import javax.swing.JMenu;
import javax.swing.JMenuItem;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import org.brivetia.api.remote.TunesDirectorRemote;
import org.brivetia.stubs.ControlBoxStandIn;

/**
 * mDNS (C5): the program advertises itself, finds a ControlBox and connects it (C3), and lists
 * another Tunes Director as a player.
 */
public class MdnsTest
{
    @AfterAll
    public static void stopAll() throws Exception
    {
        stop();
    }

    @Test
    public void advertisesAndFindsBoxesAndOtherTunesDirectors() throws Exception
    {
        TunesDirector td = start(mpdSettings(new FakeMpd()).put("controlBoxProtocol", true));
        ControlBoxStandIn box = new ControlBoxStandIn();
        box.start(true);
        // A separate responder on loopback, used both to browse and to register a service as if
        // from another host.
        JmDNS other = JmDNS.create(InetAddress.getByName("127.0.0.1"));
        try
        {
            waitFor("the box to connect", () -> td.controlBoxConnection != null && td.controlBoxConnection.isConnected());
            assertEquals("StandInBox", td.controlBoxConnection.getControlBoxName());
            // A count of exactly 1 shows the box kept one link rather than reconnecting.
            waitFor("the box to hold the link", () -> box.getConnectionCount() == 1);

            // Browses for up to 10000 ms.
            ServiceInfo[] found = other.list("_http._tcp.local.", 10000);
            // The program advertises under "TunesDirector " plus the host name testhost.
            assertTrue(java.util.Arrays.stream(found).anyMatch(s -> s.getName().equals("TunesDirector testhost")));

            // A WebSocket service named like another Tunes Director, on port 6123 with the events
            // path as its text record.
            other.registerService(ServiceInfo.create("_ws._tcp.local.", "TunesDirector otherhost", 6123, "path=/events/"));
            JMenu playerMenu = (JMenu) field(td, "playerMenu");
            // The menu entry shows the host part of the service name followed by the address it
            // resolved to.
            waitFor("the other Tunes Director", () -> ((JMenuItem) playerMenu.getMenuComponent(0)).getText().equals("otherhost (127.0.0.1)"));
            ((JMenuItem) playerMenu.getMenuComponent(0)).doClick();
            // Choosing the entry stores "remote-" plus that address as the player.
            assertEquals("remote-127.0.0.1", td.settings.getString("player"));
            assertTrue(TunesDirector.musicPlayerRemote instanceof TunesDirectorRemote);
            // "Artist A" is the first FakeMpd song, so the remote player's state comes from
            // whatever is serving on that port.
            waitFor("its state", () -> td.getPlayerState() != null && "Artist A".equals(td.getPlayerState().optString("artist")));
        } finally
        {
            // Closing here releases the responder and the box even when a wait times out.
            other.close();
            box.stop();
        }
    }
}
