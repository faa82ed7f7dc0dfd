/*
 * Controls an MPD server over its line-based text protocol and adapts it to the player-remote
 * interface. Commands go through send, which uses one MPDConnection and retries once after
 * reopening it on a socket error; sendKv and sendSongs parse the "key: value" reply lines.
 * getPlayerState polls status and currentsong at most every 500 ms and caches the result in
 * playerState; on failure it swaps in an error state and drops the connection. Artwork is fetched
 * in paged binary chunks on a daemon thread and published through volatile fields that getArtwork
 * reads without blocking. The constructor runs mpdConnect, so playerState is set before any other
 * call.
 */
package org.brivetia.api.mpd;

import java.awt.Component;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.JOptionPane;

import org.json.JSONObject;
import org.brivetia.TunesDirector;
import org.brivetia.api.MusicPlayerRemote;
import org.brivetia.api.MusicPlayerTrack;

public class MPDRemote implements MusicPlayerRemote
{
    /**
     * Last state snapshot handed to callers; this class always replaces it whole rather than
     * editing it, and its lastStateFetch stamp drives the 500 ms poll throttle.
     */
    public JSONObject playerState;
    private JSONObject settings;
    /**
     * Null whenever no connection is held; closeQuietly sets it null, and the next due poll in
     * getPlayerState reconnects.
     */
    private MPDConnection conn;

    // Artwork cache. Loaded off-thread so getArtwork() never blocks on
    // MPD's binary fetch.
    private volatile String artworkCacheUri;
    /**
     * Image for artworkCacheUri, or the default disk icon when neither readpicture nor albumart
     * gave a decodable image.
     */
    private volatile BufferedImage artworkCacheImage;
    /**
     * URI whose fetch thread is running, checked so a second thread is not started for the same
     * file.
     */
    private volatile String artworkLoadingUri;

    /**
     * Connects at once; on failure playerState holds an error snapshot and conn stays null.
     */
    public MPDRemote(JSONObject settings)
    {
        this.settings = settings;
        this.mpdConnect();
    }

    @Override
    public void play()
    {
        // Failures are only logged; the next getPlayerState poll reports whatever state MPD is
        // really in.
        try
        {
            send("play");
        }
        catch (Exception e)
        {
            e.printStackTrace(System.err);
        }
    }

    @Override
    public void pause()
    {
        try
        {
            // The argument 1 always pauses rather than toggling, so repeated calls keep playback
            // paused.
            send("pause \"1\"");
        }
        catch (Exception e)
        {
            e.printStackTrace(System.err);
        }
    }

    @Override
    public void next()
    {
        try
        {
            send("next");
        }
        catch (Exception e)
        {
            e.printStackTrace(System.err);
        }
    }

    @Override
    public void previous()
    {
        try
        {
            send("previous");
        }
        catch (Exception e)
        {
            e.printStackTrace(System.err);
        }
    }

    @Override
    public JSONObject getPlayerState()
    {
        // Throttle: a call 300 ms after the last fetch returns the cached snapshot, while one at
        // 600 ms queries MPD again; a missing stamp counts as 0 and forces a fetch.
        if ((System.currentTimeMillis() - this.playerState.optLong("lastStateFetch", 0L)) > 500L)
        {
            // Reconnects on each due poll; if that fails, mpdConnect has already stored an error
            // snapshot with a fresh stamp, so the next attempt waits another 500 ms.
            if (this.conn == null)
            {
                mpdConnect();
                if (this.conn == null)
                    return this.playerState; // caller will see error state
            }
            try
            {
                // Both queries use the same connection in turn; either one failing lands in the
                // catch below.
                Map<String, String> status = sendKv("status");
                Map<String, String> song = sendKv("currentsong");

                JSONObject stateObj = new JSONObject();
                stateObj.put("artist", song.getOrDefault("Artist", ""));
                stateObj.put("title", song.getOrDefault("Title", ""));
                // Only "play" maps to 1; "pause" and "stop" both become 0.
                String state = status.getOrDefault("state", "stop");
                stateObj.put("playerState", "play".equals(state) ? 1 : 0);
                // Candidates are tried in order (status duration, status Time, song Time, song
                // duration); the first numeric one wins, rounded, or 0 if none parses.
                stateObj.put("duration", parseSeconds(status.get("duration"), status.get("Time"), song.get("Time"), song.get("duration")));
                // Prefers elapsed, so "83.6" rounds to 84; otherwise it takes the part of time
                // before the colon, so "83:240" gives 83.
                stateObj.put("position", parseSeconds(status.get("elapsed"), splitColon(status.get("time"), 0)));
                // A missing or non-numeric volume is reported as 0.
                stateObj.put("volume", parseInt(status.get("volume"), 0));
                stateObj.put("repeat", "1".equals(status.getOrDefault("repeat", "0")));
                stateObj.put("shuffle", "1".equals(status.getOrDefault("random", "0")));
                stateObj.put("lastStateFetch", System.currentTimeMillis());
                this.playerState = stateObj;

                // Refresh cached artwork only when the file URI changes.
                maybeRefreshArtwork(song.get("file"));
            }
            catch (Exception e)
            {
                // Any failure, an ACK included, replaces the snapshot with an error state carrying
                // the message and drops the connection, so the next due poll reconnects.
                this.playerState = errorState(e.getMessage());
                closeQuietly();
            }
        }
        return this.playerState;
    }

    /**
     * Uses the same keys as a normal snapshot so readers need no special case, plus error=true; a
     * null message falls back to the generic text.
     */
    private JSONObject errorState(String message)
    {
        JSONObject stateObj = new JSONObject();
        stateObj.put("artist", "ERROR");
        stateObj.put("title", message == null ? "No MPD Connection" : message);
        stateObj.put("playerState", 0);
        stateObj.put("duration", 0);
        stateObj.put("position", 0);
        stateObj.put("volume", 0);
        stateObj.put("repeat", false);
        stateObj.put("shuffle", false);
        stateObj.put("lastStateFetch", System.currentTimeMillis());
        stateObj.put("error", true);
        return stateObj;
    }

    @Override
    public void setVolume(int volume)
    {
        try
        {
            // Clamps to 0..100: 130 becomes 100 and -5 becomes 0.
            if (volume > 100) volume = 100;
            if (volume < 0) volume = 0;
            // The command is skipped when the value equals the last polled volume, which may be up
            // to 500 ms old; with no connection the request is dropped without a message.
            if (volume != this.playerState.optInt("volume", 0))
            {
                if (this.conn != null)
                    send("setvol \"" + volume + "\"");
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void configure(Component parent)
    {
        // Each dialog is prefilled with the current setting, and Cancel returns null, which keeps
        // that setting.
        String mpdServer = JOptionPane.showInputDialog(parent,
                "Enter Hostname or IP of MPD Server",
                this.settings.optString("mpdServer", "127.0.0.1"));
        if (mpdServer != null)
            this.settings.put("mpdServer", mpdServer);

        String mpdPort = JOptionPane.showInputDialog(parent,
                "Enter port of MPD Server (leave default if unsure)",
                this.settings.optString("mpdPort", "6600"));
        // Non-numeric input leaves the port unchanged, and the password prompt and reconnect follow.
        if (mpdPort != null)
            try { this.settings.put("mpdPort", Integer.valueOf(mpdPort).intValue()); } catch (NumberFormatException e) { }

        String mpdPassword = JOptionPane.showInputDialog(parent,
                "Enter Password for MPD Server",
                this.settings.optString("mpdPassword", ""));
        // A cancelled dialog returns null and keeps the stored password.
        if (mpdPassword != null)
            this.settings.put("mpdPassword", mpdPassword);

        // Reconnects with the stored settings even when every dialog was cancelled.
        mpdConnect();
    }

    /**
     * Drops any old connection and artwork cache, opens a new connection, and reads status only to
     * learn repeat and random.
     */
    public void mpdConnect()
    {
        closeQuietly();
        // Resetting all three artwork fields makes the first poll on the new connection fetch art
        // for the current song.
        this.artworkCacheUri = null;
        this.artworkCacheImage = null;
        this.artworkLoadingUri = null;

        // The snapshot starts as an error; on success only repeat and shuffle take real values,
        // and because lastStateFetch is set to now, a poll at least 500 ms later replaces it with
        // real status.
        JSONObject stateObj = new JSONObject();
        stateObj.put("artist", "ERROR");
        stateObj.put("title", "No MPD Connection");
        boolean repeat = false;
        boolean shuffle = false;
        try
        {
            this.conn = new MPDConnection(
                    this.settings.optString("mpdServer", "127.0.0.1"),
                    this.settings.optInt("mpdPort", 6600),
                    this.settings.optString("mpdPassword", ""));
            this.conn.open();

            Map<String, String> status = sendKv("status");
            repeat = "1".equals(status.getOrDefault("repeat", "0"));
            shuffle = "1".equals(status.getOrDefault("random", "0"));
        }
        catch (MPDProtocolException mpde)
        {
            // MPDProtocolException extends IOException, so this catch must stay above the
            // IOException one or Java rejects it as unreachable.
            stateObj.put("title", stripPrefix(mpde.getMessage()));
            closeQuietly();
            System.err.println("MPD Protocol Exception: " + mpde.getMessage());
        }
        catch (IOException ioe)
        {
            stateObj.put("title", stripPrefix(ioe.getMessage()));
            closeQuietly();
            System.err.println("MPD Connection Exception: " + ioe.getMessage());
        }
        catch (Exception e)
        {
            stateObj.put("title", stripPrefix(e.getMessage()));
            closeQuietly();
            System.err.println("MPD Exception: " + e.getMessage());
        }

        stateObj.put("playerState", 0);
        stateObj.put("duration", 0);
        stateObj.put("position", 0);
        stateObj.put("repeat", repeat);
        stateObj.put("shuffle", shuffle);
        stateObj.put("volume", 0);
        stateObj.put("lastStateFetch", System.currentTimeMillis());
        this.playerState = stateObj;
    }

    @Override
    public void setRepeat(boolean value)
    {
        try
        {
            // MPD takes repeat as "1" or "0".
            send("repeat \"" + (value ? 1 : 0) + "\"");
        }
        catch (Exception e)
        {
            e.printStackTrace(System.err);
        }
    }

    @Override
    public void setShuffle(boolean value)
    {
        try
        {
            // MPD names shuffle playback "random"; this sets that mode and does not reorder the
            // queue.
            send("random \"" + (value ? 1 : 0) + "\"");
        }
        catch (Exception e)
        {
            e.printStackTrace(System.err);
        }
    }

    @Override
    public Collection<MusicPlayerTrack> searchLibrary(String text)
    {
        try
        {
            // Matches only the title tag; quote escapes the text so spaces and quotes reach MPD
            // intact.
            List<Map<String, String>> songs = sendSongs("search title " + quote(text));
            List<MusicPlayerTrack> out = new ArrayList<>(songs.size());
            for (Map<String, String> s : songs)
            {
                // Track duration prefers the fractional duration key over the integer Time key.
                out.add(new MPDMusicTrack(
                        s.getOrDefault("Artist", ""),
                        s.getOrDefault("Title", ""),
                        parseSeconds(s.get("duration"), s.get("Time")),
                        s.getOrDefault("file", "")));
            }
            return out;
        }
        catch (Exception e)
        {
            e.printStackTrace(System.err);
            // Any failure yields an empty collection rather than null.
            return Collections.emptyList();
        }
    }

    @Override
    public Collection<MusicPlayerTrack> getPlaylist()
    {
        return null;
    }

    @Override
    public void enqueue(MusicPlayerTrack track)
    {
        // Only MPDMusicTrack carries a file path, so other track types are ignored.
        if (track instanceof MPDMusicTrack)
        {
            try
            {
                // add appends the file to the end of MPD's queue.
                send("add " + quote(((MPDMusicTrack) track).getFile()));
            }
            catch (Exception e)
            {
                e.printStackTrace(System.err);
            }
        }
    }

    @Override
    public void jump(MusicPlayerTrack track)
    {
    }

    @Override
    public BufferedImage getArtwork()
    {
        // Return whatever is cached; the I/O happens on a background thread
        // started from getPlayerState(). Until an image is loaded, fall
        // through to the default disk icon.
        BufferedImage img = this.artworkCacheImage;
        if (img != null) return img;
        return TunesDirector.getCachedImage("/disk2.png", "256x256");
    }

    /** Kick off a background artwork fetch for {@code file} if it differs from
     *  the cache. No-op if a fetch for this URI is already in flight or the
     *  cache already holds it. Called from {@link #getPlayerState()}. */
    private void maybeRefreshArtwork(String file)
    {
        // With no current song, the cache is cleared so getArtwork falls back to the default icon.
        if (file == null || file.isEmpty())
        {
            if (this.artworkCacheUri != null || this.artworkCacheImage != null)
            {
                this.artworkCacheUri = null;
                this.artworkCacheImage = null;
            }
            return;
        }
        // Polling the same song every 500 ms hits this return and starts no thread.
        if (file.equals(this.artworkCacheUri)) return;
        if (file.equals(this.artworkLoadingUri)) return;
        // Marked before the thread starts, so a poll that arrives during the fetch hits the check
        // above.
        this.artworkLoadingUri = file;
        Thread t = new Thread(() -> loadArtworkBlocking(file), "MPD-Artwork-Loader");
        // A daemon thread cannot keep the JVM running at exit, even if a fetch hangs.
        t.setDaemon(true);
        t.start();
    }

    /** Synchronous fetch + decode. Always run off the EDT. */
    private void loadArtworkBlocking(String file)
    {
        // Tries readpicture first, then albumart when it gives nothing; bytes ImageIO cannot
        // decode also end in the default icon, which is cached under this URI so the file is not
        // fetched again.
        try
        {
            BufferedImage img = null;
            byte[] bytes = fetchBinary("readpicture", file);
            if (bytes == null || bytes.length == 0)
            {
                bytes = fetchBinary("albumart", file);
            }
            if (bytes != null && bytes.length > 0)
            {
                BufferedImage decoded = ImageIO.read(new ByteArrayInputStream(bytes));
                if (decoded != null)
                    img = TunesDirector.resizeImage("256x256", decoded, true);
            }
            if (img == null)
                img = TunesDirector.getCachedImage("/disk2.png", "256x256");
            this.artworkCacheUri = file;
            this.artworkCacheImage = img;
        }
        catch (Exception e)
        {
            // On failure the cache is left unchanged and the loading mark is cleared below, so the
            // next poll for the same file tries again.
            e.printStackTrace(System.err);
        }
        finally
        {
            // Clears the mark only if it still names this file, since a newer song's fetch may
            // have replaced it in the meantime.
            if (file.equals(this.artworkLoadingUri))
                this.artworkLoadingUri = null;
        }
    }

    // ------------------------------------------------------------------
    // MPD protocol
    // ------------------------------------------------------------------

    /**
     * Issue a binary command with offset paging. Reconnects once if the socket
     * fell over. Returns the raw bytes, or {@code null} if MPD has no
     * artwork (ACK response). Throws on actual I/O failures.
     */
    private synchronized byte[] fetchBinary(String baseCmd, String uri) throws IOException
    {
        // Synchronized on MPDRemote like send, so the artwork thread and UI commands never
        // interleave on the socket.
        if (conn == null)
            throw new IOException("Not connected to MPD");
        try
        {
            return conn.binaryCommand(baseCmd, uri);
        }
        catch (MPDProtocolException ack)
        {
            // MPD ACKed: no artwork for this file. Bubble up via null so the
            // caller falls through to the default icon.
            return null;
        }
        catch (IOException ioe)
        {
            // Socket-level error. Try once to reconnect, then give up and
            // rethrow the original IOException.
            try
            {
                // Reopens the same connection object; open closes the old socket first and sends
                // the password again.
                conn.open();
                return conn.binaryCommand(baseCmd, uri);
            }
            catch (MPDProtocolException ack)
            {
                return null;
            }
            catch (Exception e2)
            {
                // When the retry also fails, the first error is rethrown, not the retry's.
                throw ioe;
            }
        }
    }

    private boolean isConnected()
    {
        return conn != null && conn.isOpen();
    }

    /**
     * Send a text command and return all response lines before "OK".
     * Reconnects once on a socket-level failure.
     */
    private synchronized List<String> send(String command) throws IOException
    {
        // conn is null after any failed connect or poll; every caller catches this and logs it.
        if (conn == null)
            throw new IOException("Not connected to MPD");
        try
        {
            // An ACK arrives as MPDProtocolException, which is also an IOException, so it too
            // causes one reopen and a resend before the first ACK is rethrown.
            return conn.command(command);
        }
        catch (IOException ioe)
        {
            try
            {
                conn.open();
                return conn.command(command);
            }
            catch (Exception e2)
            {
                throw ioe;
            }
        }
    }

    /**
     * Later duplicate keys overwrite earlier ones, and lines with no colon or a leading colon are
     * skipped; "volume: 45" maps volume to "45".
     */
    private Map<String, String> sendKv(String command) throws IOException
    {
        List<String> lines = send(command);
        Map<String, String> map = new LinkedHashMap<>();
        for (String line : lines)
        {
            int idx = line.indexOf(':');
            if (idx <= 0) continue;
            String key = line.substring(0, idx).trim();
            String val = line.substring(idx + 1).trim();
            map.put(key, val);
        }
        return map;
    }

    /**
     * Each "file" key, matched in any case, starts a new song map, and lines before the first one
     * are dropped; "file: a.mp3", "Title: A", "file: b.mp3" give two maps, the first holding file
     * and Title.
     */
    private List<Map<String, String>> sendSongs(String command) throws IOException
    {
        List<String> lines = send(command);
        List<Map<String, String>> songs = new ArrayList<>();
        Map<String, String> current = null;
        for (String line : lines)
        {
            int idx = line.indexOf(':');
            if (idx <= 0) continue;
            String key = line.substring(0, idx).trim();
            String val = line.substring(idx + 1).trim();
            if ("file".equalsIgnoreCase(key))
            {
                current = new LinkedHashMap<>();
                songs.add(current);
            }
            if (current != null)
                current.put(key, val);
        }
        return songs;
    }

    /**
     * Wraps the text in double quotes and backslash-escapes every backslash and quote, so a"b
     * becomes "a\"b"; null is treated as empty.
     */
    private static String quote(String s)
    {
        if (s == null) s = "";
        StringBuilder sb = new StringBuilder(s.length() + 2);
        sb.append('"');
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            if (c == '\\' || c == '"')
                sb.append('\\');
            sb.append(c);
        }
        sb.append('"');
        return sb.toString();
    }

    /**
     * Returns the first candidate that parses as a number, rounded half up; null, empty and
     * non-numeric values are skipped, so (null, "x", "212.5") gives 213, and if none parses the
     * result is 0.
     */
    private static int parseSeconds(String... candidates)
    {
        for (String s : candidates)
        {
            if (s == null || s.isEmpty()) continue;
            try
            {
                return (int) Math.round(Double.parseDouble(s));
            }
            catch (NumberFormatException e)
            {
                // try next
            }
        }
        return 0;
    }

    /**
     * Trims before parsing, so " 45 " gives 45; null or non-numeric input gives the fallback.
     */
    private static int parseInt(String s, int fallback)
    {
        if (s == null) return fallback;
        try
        {
            return Integer.parseInt(s.trim());
        }
        catch (NumberFormatException e)
        {
            return fallback;
        }
    }

    /**
     * ("83:240", 0) gives "83" and index 1 gives "240"; an index past the last part gives null.
     */
    private static String splitColon(String s, int index)
    {
        if (s == null) return null;
        String[] parts = s.split(":");
        return index < parts.length ? parts[index] : null;
    }

    /**
     * Keeps the text after the first colon, so "Invalid MPD greeting: X" becomes "X"; text without
     * a colon is kept whole, and null becomes "MPD error".
     */
    private static String stripPrefix(String message)
    {
        if (message == null) return "MPD error";
        int idx = message.indexOf(':');
        return idx >= 0 ? message.substring(idx + 1).trim() : message;
    }

    /**
     * Leaves conn null, which getPlayerState takes as the cue to reconnect and which makes send
     * report that it is not connected.
     */
    private void closeQuietly()
    {
        if (this.conn != null)
        {
            try { this.conn.close(); } catch (Exception e) { /* ignore */ }
            this.conn = null;
        }
    }

    /**
     * Signals an ACK reply, with the full ACK line as its message; since it extends IOException,
     * every I/O catch also sees it.
     */
    private static final class MPDProtocolException extends IOException
    {
        private static final long serialVersionUID = 1L;

        MPDProtocolException(String ack)
        {
            super(ack);
        }
    }

    /**
     * Wraps one socket and its buffered streams; the synchronized methods lock on this object, and
     * because host, port and password are kept, a closed instance can be reopened.
     */
    private static final class MPDConnection
    {
        private final String host;
        private final int port;
        private final String password;
        private Socket socket;
        private BufferedInputStream in;
        private BufferedOutputStream out;

        MPDConnection(String host, int port, String password)
        {
            this.host = host;
            this.port = port;
            this.password = password;
        }

        /**
         * Closes first, so it also serves as a reconnect; the 5 s read timeout makes any stalled
         * read throw a SocketTimeoutException, which is an IOException.
         */
        synchronized void open() throws IOException
        {
            close();
            this.socket = new Socket(this.host, this.port);
            this.socket.setSoTimeout(5000);
            this.in = new BufferedInputStream(this.socket.getInputStream());
            this.out = new BufferedOutputStream(this.socket.getOutputStream());
            // MPD's greeting is a line beginning "OK MPD" followed by its protocol version.
            String greeting = readLine();
            if (greeting == null || !greeting.startsWith("OK MPD"))
            {
                close();
                throw new IOException("Invalid MPD greeting: " + greeting);
            }
            if (this.password != null && !this.password.isEmpty())
            {
                // A wrong password comes back as an ACK and is thrown as MPDProtocolException,
                // which mpdConnect turns into the error title.
                command("password " + quote(this.password));
            }
        }

        synchronized boolean isOpen()
        {
            // isConnected stays true after a socket is closed, so isClosed is checked as well.
            return this.socket != null && this.socket.isConnected() && !this.socket.isClosed();
        }

        /**
         * Collects lines until "OK"; an ACK line is thrown at once, and end of stream before "OK"
         * becomes an IOException naming the command.
         */
        synchronized List<String> command(String cmd) throws IOException
        {
            writeCommand(cmd);
            List<String> lines = new ArrayList<>();
            String line;
            while ((line = readLine()) != null)
            {
                if (line.equals("OK"))
                    return lines;
                if (line.startsWith("ACK"))
                    throw new MPDProtocolException(line);
                lines.add(line);
            }
            throw new IOException("MPD connection closed during command: " + cmd);
        }

        /**
         * Pages by offset: each reply gives size (total bytes) and binary (this chunk's length,
         * followed by that many raw bytes and a newline), then OK. With size 20000 and 8192-byte
         * chunks it requests offsets 0, 8192 and 16384, then stops at 20000; a zero-length chunk
         * also stops it, and a reply without size returns null.
         */
        synchronized byte[] binaryCommand(String baseCmd, String uri) throws IOException
        {
            if (!isOpen()) throw new IOException("MPD socket not open");
            ByteArrayOutputStream collected = new ByteArrayOutputStream();
            int offset = 0;
            int total = -1;
            Integer chunk;
            do
            {
                writeCommand(baseCmd + " " + quote(uri) + " \"" + offset + "\"");
                Integer size = null;
                chunk = null;
                String line;
                while ((line = readLine()) != null)
                {
                    if (line.equals("OK"))
                        break;
                    if (line.startsWith("ACK"))
                        throw new MPDProtocolException(line);
                    int idx = line.indexOf(':');
                    if (idx <= 0) continue;
                    String key = line.substring(0, idx).trim();
                    String val = line.substring(idx + 1).trim();
                    if ("size".equalsIgnoreCase(key))
                    {
                        try { size = Integer.parseInt(val); } catch (NumberFormatException e) { /* ignore */ }
                    }
                    else if ("binary".equalsIgnoreCase(key))
                    {
                        try { chunk = Integer.parseInt(val); } catch (NumberFormatException e) { /* ignore */ }
                        // A missing or negative length leaves the payload length unknown, so the
                        // stream cannot be resynchronised and the call fails instead.
                        if (chunk == null || chunk < 0) throw new IOException("Bad binary length: " + val);
                        readFully(collected, chunk);
                        // Trailing newline after binary block
                        int nl = in.read();
                        if (nl == '\r') { in.read(); } // skip the \n after a \r
                    }
                }
                if (size == null) return null; // no such artwork
                total = size;
                // offset counts all bytes collected so far, not just the last chunk.
                offset = collected.size();
            }
            while (offset < total && chunk != null && chunk != 0);
            return collected.toByteArray();
        }

        /**
         * Each close is tried separately and all three fields are nulled, so a second call, or a
         * call on a never-opened connection, does nothing.
         */
        synchronized void close()
        {
            try { if (in != null) in.close(); } catch (IOException e) { /* ignore */ }
            try { if (out != null) out.close(); } catch (IOException e) { /* ignore */ }
            try { if (socket != null) socket.close(); } catch (IOException e) { /* ignore */ }
            in = null;
            out = null;
            socket = null;
        }

        /**
         * Sends one UTF-8 line per command and flushes at once, because the reply is read right
         * after.
         */
        private void writeCommand(String cmd) throws IOException
        {
            if (!isOpen()) throw new IOException("MPD socket not open");
            out.write(cmd.getBytes(StandardCharsets.UTF_8));
            out.write('\n');
            out.flush();
        }

        /**
         * Reads byte by byte through the buffered stream, so raw binary data after a header line
         * stays unread for readFully. Stops at LF, drops any CR, decodes as UTF-8, and returns
         * null only when end of stream comes before any byte.
         */
        private String readLine() throws IOException
        {
            ByteArrayOutputStream buf = new ByteArrayOutputStream(64);
            int b;
            while ((b = in.read()) != -1)
            {
                if (b == '\n')
                    break;
                if (b == '\r')
                    continue;
                buf.write(b);
            }
            if (b == -1 && buf.size() == 0)
                return null;
            return buf.toString(StandardCharsets.UTF_8);
        }

        private void readFully(OutputStream sink, int n) throws IOException
        {
            // Loops because read may return fewer bytes than asked, with a buffer of at most 8 KB;
            // n=20000 takes reads of up to 8192 bytes, and end of stream before n bytes throws.
            byte[] tmp = new byte[Math.min(n, 8192)];
            int remaining = n;
            while (remaining > 0)
            {
                int r = in.read(tmp, 0, Math.min(tmp.length, remaining));
                if (r < 0)
                    throw new IOException("EOF during binary read, missing " + remaining + " bytes");
                sink.write(tmp, 0, r);
                remaining -= r;
            }
        }

        /**
         * Applies the same escaping as the outer quote; open uses it for the password.
         */
        private static String quote(String s)
        {
            if (s == null) s = "";
            StringBuilder sb = new StringBuilder(s.length() + 2);
            sb.append('"');
            for (int i = 0; i < s.length(); i++)
            {
                char c = s.charAt(i);
                if (c == '\\' || c == '"')
                    sb.append('\\');
                sb.append(c);
            }
            sb.append('"');
            return sb.toString();
        }
    }
}
