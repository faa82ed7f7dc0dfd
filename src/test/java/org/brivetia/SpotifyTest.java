package org.brivetia;

import static org.brivetia.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import org.brivetia.api.MusicPlayerTrack;
import org.brivetia.api.spotify.SpotifyRemote;
import org.brivetia.stubs.SpotifyWebApiStandIn;

/**
 * The Spotify player (P3) through the window, against the stand-in Web API.
 */
public class SpotifyTest
{
    private SpotifyWebApiStandIn api;

    @BeforeEach
    public void startApi() throws Exception
    {
        this.api = new SpotifyWebApiStandIn("good-token");
        this.api.start(0);
    }

    @AfterEach
    public void stopApi()
    {
        this.api.stop();
    }

    @AfterAll
    public static void stopAll() throws Exception
    {
        stop();
    }

    private TunesDirector startSpotify(String token) throws Exception
    {
        return start(new JSONObject().put("player", "spotify").put("controlBoxProtocol", false)
                .put("spotifyAccessToken", token).put("spotifyTokenExpiresAt", System.currentTimeMillis() + 3600000)
                .put("spotifyApiScheme", "http").put("spotifyApiHost", "127.0.0.1").put("spotifyApiPort", this.api.getPort()));
    }

    private static boolean showing(TunesDirector td, String title)
    {
        // False until a state exists, so waitFor can call it from the start.
        return td.getPlayerState() != null && title.equals(td.getPlayerState().optString("title"));
    }

    @Test
    public void readsTheStateAndCommandsChangeIt() throws Exception
    {
        TunesDirector td = startSpotify("good-token");
        waitFor("the track", () -> showing(td, "First Light"));
        JSONObject state = td.getPlayerState();
        assertEquals("Alpha Band", state.getString("artist"));
        assertEquals(200, state.getInt("duration"));
        assertEquals(50, state.getInt("volume"));
        assertEquals(0, state.getInt("playerState"));
        assertNotNull(td.getArtwork());

        td.play();
        td.setRepeat(true);
        td.setShuffle(true);
        // Moving the slider is what sends the volume change.
        td.volumeSlider.setValue(70);
        waitFor("playing", () -> td.getPlayerState().optInt("playerState") == 1);
        state = td.getPlayerState();
        assertTrue(state.getBoolean("repeat"));
        assertTrue(state.getBoolean("shuffle"));
        assertEquals(70, state.getInt("volume"));
        assertTrue(this.api.getState().getBoolean("playing"));
        td.pause();
        td.next();
        waitFor("the next track", () -> showing(td, "Second Wind"));
        td.previous();
        waitFor("the previous track", () -> showing(td, "First Light"));
    }

    @Test
    public void searchAndEnqueue() throws Exception
    {
        TunesDirector td = startSpotify("good-token");
        // Copied into a list so the result can be indexed.
        ArrayList<MusicPlayerTrack> found = new ArrayList<MusicPlayerTrack>(td.searchLibrary("third"));
        assertEquals(1, found.size());
        assertEquals("Gamma Trio", found.get(0).getArtist());
        assertEquals(240, found.get(0).getDuration());
        td.enqueue(found.get(0));
        assertEquals("[2]", this.api.getState().getJSONArray("queue").toString());
    }

    @Test
    public void aFailedPollStillWaitsBeforeTheNext() throws Exception
    {
        // A server that answers every request with 429 and, because of the -1, no body.
        HttpServer limited = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        AtomicInteger requests = new AtomicInteger();
        limited.createContext("/", exchange -> {
            requests.incrementAndGet();
            exchange.sendResponseHeaders(429, -1);
            exchange.close();
        });
        limited.start();
        try
        {
            SpotifyRemote remote = new SpotifyRemote(new JSONObject().put("spotifyAccessToken", "good-token")
                    .put("spotifyTokenExpiresAt", System.currentTimeMillis() + 3600000).put("spotifyApiScheme", "http")
                    .put("spotifyApiHost", "127.0.0.1").put("spotifyApiPort", limited.getAddress().getPort()));
            // Leaves time for the remote's first poll.
            Thread.sleep(600);
            remote.getPlayerState();
            assertEquals(1, requests.get());
            for (int i = 0; i < 3; i++)
                remote.getPlayerState();
            // Three more reads within the wait send no request, so reading the state returns the
            // kept state and does not poll.
            assertEquals(1, requests.get());
        } finally
        {
            limited.stop(0);
        }
    }

    @Test
    public void aRefusedTokenAsksForSignInAndPlayOpensTheAuthorizeUrl() throws Exception
    {
        TunesDirector td = startSpotify("wrong-token");
        // A refused token turns the title into a prompt to press play.
        waitFor("the sign-in prompt", () -> showing(td, "press play to authenticate"));
        td.play();
        // Play then opens the CopyOrGo dialog, whose text field holds the authorize URL.
        JDialog copyOrGo = dialog(CopyOrGo.class);
        String url = component(copyOrGo, JTextField.class, null).getText();
        assertTrue(url.contains("/authorize?"), url);
        assertTrue(url.contains("redirect_uri=http%3A%2F%2F127.0.0.1%3A6123%2Fapi%2Fspotify%2F"), url);
        // The Copy button is clicked on the event dispatch thread, where Swing components belong.
        SwingUtilities.invokeAndWait(() -> component(copyOrGo, JButton.class, "Copy").doClick());
    }
}
