/*
 * Drives iTunes through the macOS osascript tool. Each call builds a short AppleScript tell block
 * and parses the fetched values into a JSON state cache. Every control method passes one
 * AppleScript statement to executeiTunesScript. That method wraps the statement in the tell block
 * and follows it with a fixed get of eight properties, so each call both acts and refreshes
 * playerState. getPlayerState runs an empty statement only when the cache is older than 500 ms.
 * Repeat and shuffle are set to absolute values, so unlike volume they don't check the cache
 * first.
 */
package org.brivetia.api.itunes;

import java.awt.Component;
import java.awt.image.BufferedImage;
import java.util.Collection;
import java.util.Iterator;

import javax.swing.JOptionPane;

import org.json.JSONArray;
import org.json.JSONObject;
import org.brivetia.TunesDirector;
import org.brivetia.api.MusicPlayerRemote;
import org.brivetia.api.MusicPlayerTrack;

public class OSAScriptRemote implements MusicPlayerRemote
{
    /**
     * Replaced by a new object after each successful fetch and left unchanged when parsing throws.
     */
    JSONObject playerState;

    /**
     * Starts in an error state stamped now, so getPlayerState does not fetch until 500 ms have
     * passed.
     */
    public OSAScriptRemote()
    {
        JSONObject stateObj = new JSONObject();
        stateObj.put("artist", "ERROR");
        stateObj.put("title", "No iTunes Connection");
        stateObj.put("playerState", 0);
        stateObj.put("duration", 0);
        stateObj.put("position", 0);
        stateObj.put("volume", 0);
        stateObj.put("repeat", false);
        stateObj.put("shuffle", false);
        stateObj.put("lastStateFetch", System.currentTimeMillis());
        stateObj.put("error",true);
        this.playerState = stateObj;
    }

    /**
     * Runs osascript directly from the argument array, waits for it to exit and returns its
     * standard output, or null if any step throws.
     */
    public static String shellExec(String[] cmd)
    {
        try
        {
            Process cmdProc = Runtime.getRuntime().exec(cmd);
            cmdProc.waitFor();
            return TunesDirector.readStreamToString(cmdProc.getInputStream());
        } catch (Exception e) {
            return null;
        }
    }

    public void executeiTunesScript(String text)
    {
        // Opens the block that the final "end tell" argument closes; osascript joins each -e
        // argument as one script line.
        String stub = "tell app \"iTunes\"";
        // The order of fields in this list fixes the order of the reply parsed below.
        String fetch = "get {artist of current track, name of current track, duration of current track, player state, player position, sound volume, shuffle enabled, song repeat}";
        // The caller's statement runs before the fetch, so the reply shows the state after the
        // action; an empty statement makes a pure status query.
        String[] args = {"osascript", "-ss", "-e", stub, "-e", text, "-e", fetch, "-e", "end tell"};
        String data = shellExec(args);
        // The raw reply goes to standard error on every call, including each refresh.
        System.err.println("DATA: " + data);
        // -ss prints the reply as AppleScript source, {"artist", "title", 245.0, playing, ...}, with
        // its strings quoted, so a comma inside the artist or title stays in its own field.
        String list = data.trim();
        // Dropping the outer braces and wrapping the rest in brackets lets the JSON parser read it
        // as an array. Each element is then turned back into a string.
        Iterator<String> st = new JSONArray("[" + list.substring(1, list.length() - 1) + "]").toList().stream().map(String::valueOf).iterator();
        String artist = "";
        try { artist = st.next().trim(); } catch (Exception e) { e.printStackTrace();};
        String title = "";
        try { title = st.next().trim(); } catch (Exception e) { e.printStackTrace();};
        int duration = 0;
        // Numbers are truncated, so 245.0 gives 245 here and a position of 12.5 gives 12 below.
        try { duration = Float.valueOf(st.next().trim()).intValue(); } catch (Exception e) { e.printStackTrace(); };
        // Unguarded: short output throws here, as null or empty output does above, and leaves
        // playerState as it was.
        String playbackState = st.next().trim(); // playing, stopped, paused
        int position = 0;
        try { position = Float.valueOf(st.next().trim()).intValue(); } catch (Exception e) { e.printStackTrace(); };
        int volume = 0;
        try { volume = Integer.valueOf(st.next().trim()); } catch (Exception e) { };
        boolean shuffleState = false;
        // Only the exact text "true" counts as enabled.
        try { shuffleState = st.next().trim().equals("true"); } catch (Exception e) { };
        boolean repeatState = false;
        // Anything but "off" counts as on, so the "all" written by setRepeat reads back as true.
        try { repeatState = !st.next().trim().equals("off"); } catch (Exception e) { };
        JSONObject state = new JSONObject();
        state.put("title", title);
        state.put("artist", artist);    
        state.put("duration", duration);
        state.put("position", position);
        // Only "playing" maps to 1, and paused and stopped both give 0.
        state.put("playerState", "playing".equals(playbackState) ? 1 : 0);
        state.put("volume", volume);
        state.put("repeat", repeatState);
        state.put("shuffle", shuffleState);
        state.put("lastStateFetch", System.currentTimeMillis());
        this.playerState = state;
    }

    @Override
    public void play() {
        // Sent whatever the cached state is, unlike the audtool remote.
        executeiTunesScript("play");
    }

    @Override
    public void pause() {
        executeiTunesScript("pause");
    }

    @Override
    public void next() {
        executeiTunesScript("play next track");
    }

    @Override
    public void previous() {
        executeiTunesScript("play previous track");
    }

    @Override
    public JSONObject getPlayerState() {
        // An empty statement only fetches. If the fetch throws, lastStateFetch stays old and the
        // next call tries again.
        if (System.currentTimeMillis() - playerState.optLong("lastStateFetch", 0) > 500)
            executeiTunesScript("");
        return this.playerState;
    }

    @Override
    public void setVolume(int volume) {
        // Clamps to 0..100 and skips the script when the value matches the cached volume.
        if (volume > 100) volume = 100;
        if (volume < 0) volume = 0;
        if (volume != this.playerState.optInt("volume", 0))
            executeiTunesScript("set sound volume to " + String.valueOf(volume));
    }

    @Override
    public void configure(Component parent) {
        JOptionPane.showMessageDialog(parent, "Nothing to configure!");
    }

    @Override
    public void setRepeat(boolean value) {
        // Sets repeat to "all" for on and "off" for off.
        if (value)
            executeiTunesScript("set song repeat to all");
        else
            executeiTunesScript("set song repeat to off");
    }

    @Override
    public void setShuffle(boolean value) {
        if (value)
            executeiTunesScript("set shuffle enabled to true");
        else
            executeiTunesScript("set shuffle enabled to false");
    }

    /**
     * Search, playlist, enqueue, jump and artwork are not supported here. They return null or do
     * nothing.
     */
    @Override
    public Collection<MusicPlayerTrack> searchLibrary(String text) {
        return null;
    }

    @Override
    public Collection<MusicPlayerTrack> getPlaylist() {
        return null;
    }

    @Override
    public void enqueue(MusicPlayerTrack track) {
    }

    @Override
    public void jump(MusicPlayerTrack track) {
    }

    @Override
    public BufferedImage getArtwork() {
        return null;
    }
    
}
