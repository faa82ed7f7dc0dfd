/*
 * Controls the Audacious player by running its audtool command-line program and keeps the last
 * reported state in a JSON object. Each control method passes an audtool command to
 * executeAudtoolCommand. That method appends seven fixed status queries to the same invocation,
 * reads one answer per line and replaces playerState with a new object. getPlayerState queries
 * again only once the cached state is older than 500 ms. play, pause, setVolume, setRepeat and
 * setShuffle check the cached state before sending anything, so what they do depends on how
 * current that cache is.
 */
package org.brivetia.api.audacious;

import java.awt.Component;
import java.awt.image.BufferedImage;
import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;

import javax.swing.JOptionPane;

import org.json.JSONObject;
import org.brivetia.TunesDirector;
import org.brivetia.api.MusicPlayerRemote;
import org.brivetia.api.MusicPlayerTrack;

public class AudaciousRemote implements MusicPlayerRemote
{
    /**
     * Replaced by a new object on every query and never changed in place; it holds title, artist,
     * duration, position, playerState (1 playing, 0 otherwise), volume, repeat, shuffle and
     * lastStateFetch.
     */
    JSONObject playerState;
    JSONObject settings;
    /**
     * Read from the settings key "audToolPath", with a default of the bare name "audtool", which
     * the operating system looks up on the process search path.
     */
    String audToolPath;

    /**
     * lastStateFetch is stamped now, so getPlayerState calls within the first 500 ms return this
     * error state without running audtool.
     */
    public AudaciousRemote(JSONObject settings)
    {
        this.settings = settings;
        this.audToolPath = settings.optString("audToolPath", "audtool");
        JSONObject stateObj = new JSONObject();
        stateObj.put("artist", "ERROR");
        stateObj.put("title", "No Audacious Connection");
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
     * Runs the program directly from the argument array, with no shell. It waits for the process
     * to exit before reading its standard output, and returns null if starting, waiting or reading
     * throws.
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

    /**
     * The result takes the runtime component type of a, so {"x"} and {"y","z"} give a String[] of
     * {"x","y","z"}.
     */
    public <T> T[] concatenate(T[] a, T[] b) {
        int aLen = a.length;
        int bLen = b.length;

        @SuppressWarnings("unchecked")
        T[] c = (T[]) Array.newInstance(a.getClass().getComponentType(), aLen + bLen);
        System.arraycopy(a, 0, c, 0, aLen);
        System.arraycopy(b, 0, c, aLen, bLen);

        return c;
    }

    public void executeAudtoolCommand(String[] commands)
    {
        // The order of these queries fixes the order of the lines parsed below: song, length,
        // status, position, volume, repeat, shuffle.
        String[] args = {"current-song", "current-song-length-seconds", "playback-status", "current-song-output-length-seconds", "get-volume", "playlist-repeat-status", "playlist-shuffle-status"};
        // The given commands come ahead of the queries, so {"playback-pause"} runs as audtool
        // playback-pause current-song current-song-length-seconds and so on.
        String data = shellExec(concatenate(new String[] {this.audToolPath}, concatenate(commands, args)));
        // a failed audtool call is treated like empty output
        if (data == null)
            data = "";
        // Only the end is trimmed, so an empty first line (no current song) keeps its place.
        data = data.stripTrailing();
        if (!data.equals(""))
        {
            // Each query answers on its own line, empty lines included.
            Iterator<String> st = Arrays.asList(data.split("\n")).iterator();
            String artistTitle = st.next();
            String artist = "";
            String title = "";
            // The text before the first " - " is the artist and the text after the last one the
            // title, so "A-B - Album - C-D" gives artist "A-B" and title "C-D".
            if (artistTitle.contains(" - "))
            {
                artist = artistTitle.substring(0, artistTitle.indexOf(" - ")).trim();
                title = artistTitle.substring(artistTitle.lastIndexOf(" - ") + 3).trim();
            } else {
                title = artistTitle;
            }
            int duration = 0;
            // The seconds are read as a float and truncated, so "245.9" gives 245; a parse failure
            // leaves 0 and prints the stack trace.
            try { duration = Float.valueOf(st.next().trim()).intValue(); } catch (Exception e) { e.printStackTrace(); };
            // Unguarded: output with fewer than three lines throws here and leaves playerState
            // unchanged.
            String playbackState = st.next().trim(); // playing, stopped, paused
            int position = 0;
            try { position = Float.valueOf(st.next().trim()).intValue(); } catch (Exception e) { e.printStackTrace(); };
            int volume = 0;
            // A non-integer answer, or a missing line, silently leaves 0.
            try { volume = Integer.valueOf(st.next().trim()); } catch (Exception e) { };
            boolean repeatStatus = false;
            // Any answer other than "off" counts as on; a missing line leaves false.
            try { repeatStatus = !st.next().trim().equals("off"); } catch (Exception e) { };
            boolean shuffleStatus = false;
            try { shuffleStatus = !st.next().trim().equals("off"); } catch (Exception e) { };
            JSONObject state = new JSONObject();
            state.put("title", title);
            state.put("artist", artist);
            state.put("duration", duration);
            state.put("position", position);
            // Only "playing" maps to 1, so paused and stopped both give 0. play and pause depend
            // on this.
            state.put("playerState", "playing".equals(playbackState) ? 1 : 0);
            state.put("volume", volume);
            state.put("repeat", repeatStatus);
            state.put("shuffle", shuffleStatus);
            state.put("lastStateFetch", System.currentTimeMillis());
            // The fresh state has no "error" key, which marks a working connection.
            this.playerState = state;
        } else 
        {
            // Empty or failed audtool output takes this branch.
            JSONObject state = new JSONObject();
            state.put("artist", "ERROR");
            state.put("title", "No Audacious Connection");
            state.put("playerState", 0);
            state.put("duration", 0);
            state.put("position", 0);
            state.put("volume", 0);
            state.put("repeat", false);
            state.put("shuffle", false);
            state.put("lastStateFetch", System.currentTimeMillis());
            state.put("error",true);
            this.playerState = state;
        }
    }

    @Override
    public void play() {
        // Runs only when the cached state is not playing, which also covers paused.
        if (playerState.optInt("playerState", 0) == 0)
            executeAudtoolCommand(new String[]{"playback-play"});
    }

    @Override
    public void pause() {
        // Runs only when the cached state is playing.
        if (playerState.optInt("playerState", 0) == 1)
            executeAudtoolCommand(new String[]{"playback-pause"});
    }

    @Override
    public void next() {
        // Always runs, and the reply also refreshes the cache.
        executeAudtoolCommand(new String[]{"playlist-advance"});
    }

    @Override
    public void previous() {
        executeAudtoolCommand(new String[]{"playlist-reverse"});
    }

    @Override
    public JSONObject getPlayerState() {
        // An empty command array sends only the status queries.
        if (System.currentTimeMillis() - playerState.optLong("lastStateFetch", 0) > 500)
            executeAudtoolCommand(new String[]{});
        return this.playerState;
    }

    @Override
    public void setVolume(int volume) {
        // Clamps to 0..100, so 150 becomes 100. The command is skipped when the value matches the
        // cached volume.
        if (volume > 100) volume = 100;
        if (volume < 0) volume = 0;
        if (volume != this.playerState.optInt("volume", 0))
            executeAudtoolCommand(new String[]{"set-volume", String.valueOf(volume)});
    }

    @Override
    public void configure(Component parent) {
        JOptionPane.showMessageDialog(parent, "Nothing to configure!");
    }

    @Override
    public void setRepeat(boolean value) {
        // audtool is only given a toggle here, so it is sent only when the cached value differs
        // from the request.
        if (value != this.playerState.optBoolean("repeat", false))
            executeAudtoolCommand(new String[]{"playlist-repeat-toggle"});
    }

    @Override
    public void setShuffle(boolean value) {
        if (value != this.playerState.optBoolean("shuffle", false))
            executeAudtoolCommand(new String[]{"playlist-shuffle-toggle"});
    }

    /**
     * Search, playlist, enqueue, jump and artwork have no audtool support here. They return null
     * or do nothing.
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
