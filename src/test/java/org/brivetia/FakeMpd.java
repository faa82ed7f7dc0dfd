/*
 * Runs a small server on a free loopback port that speaks enough of the MPD line protocol for the
 * tests. The constructor binds the socket and starts an accept thread, and each connection gets
 * its own daemon thread. That thread sends the greeting, records every command line and writes
 * back what answer builds for it. The player fields are volatile, so a test can read what the
 * connection threads last wrote. Each reply ends in OK or in a single ACK error line.
 */
package org.brivetia;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A small MPD for the tests: three songs, the status and currentsong replies, the transport,
 * volume, repeat and random commands, search, add, readpicture paging in 1000-byte chunks, and a
 * password when one is set.
 */
public class FakeMpd implements Runnable
{
    /**
     * Each row is file, artist, title and seconds. Column 3 feeds both Time and duration, and
     * current indexes the rows.
     */
    public static final String[][] SONGS = {
        {"one.mp3", "Artist A", "Song One", "200"},
        {"two.mp3", "Artist B", "Song Two", "150"},
        {"three.mp3", "Artist C", "Other Tune", "90"},
    };

    /**
     * Appended to under this object's lock in serve; getCommands copies it under the same lock.
     */
    public final List<String> commands = new ArrayList<String>();
    public volatile String state = "pause";
    public volatile int volume = 40;
    /**
     * Index into SONGS; next and previous wrap it within 0..2.
     */
    public volatile int current = 0;
    public volatile boolean repeat;
    public volatile boolean random;
    /**
     * When null, readpicture is answered with a bare OK and no binary.
     */
    public volatile byte[] picture;
    /**
     * Null accepts any password command.
     */
    public volatile String password;
    /**
     * Raised when a connection starts being served and lowered only after its socket is closed.
     */
    public final AtomicInteger openConnections = new AtomicInteger();
    private ServerSocket serverSocket;

    public FakeMpd() throws Exception
    {
        // Port 0 lets the system choose a free port, the backlog is 10, and only loopback is
        // bound.
        this.serverSocket = new ServerSocket(0, 10, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(this, "FakeMpd");
        // A daemon thread, so the accept loop never keeps the test JVM alive.
        t.setDaemon(true);
        t.start();
    }

    public int getPort()
    {
        return this.serverSocket.getLocalPort();
    }

    public synchronized List<String> getCommands()
    {
        return new ArrayList<String>(this.commands);
    }

    @Override
    public void run()
    {
        try
        {
            // Loops until accept throws; the catch then ends the thread silently.
            while (true)
            {
                Socket socket = this.serverSocket.accept();
                Thread t = new Thread(() -> this.serve(socket));
                t.setDaemon(true);
                t.start();
            }
        } catch (Exception e) { }
    }

    private void serve(Socket socket)
    {
        this.openConnections.incrementAndGet();
        // try-with-resources closes the socket however the loop ends, so the count below only
        // drops once the client has been disconnected.
        try (socket)
        {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            OutputStream out = socket.getOutputStream();
            // The greeting goes out before any command is read, since a client waits for it first.
            out.write("OK MPD 0.23.5\n".getBytes(StandardCharsets.UTF_8));
            String line;
            while ((line = in.readLine()) != null)
            {
                // Several connection threads can append at once, and ArrayList has no locking of
                // its own.
                synchronized (this)
                {
                    this.commands.add(line);
                }
                out.write(this.answer(line));
                // Flushing after each reply keeps a client that blocks on the answer from
                // stalling.
                out.flush();
            }
        } catch (Exception e) { }
        this.openConnections.decrementAndGet();
    }

    /**
     * Returns the index-th double-quoted argument with backslash escapes removed, or null if there
     * are fewer; for readpicture "one.mp3" "2000", index 1 gives "2000". Unquoted words are never
     * counted.
     */
    private static String argument(String line, int index)
    {
        Matcher m = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(line);
        for (int i = 0; m.find(); i++)
        {
            if (i == index)
                return m.group(1).replaceAll("\\\\(.)", "$1");
        }
        return null;
    }

    private static String song(String[] s)
    {
        // The block sent for one song; row one gives Time: 200 and duration: 200.000.
        return "file: " + s[0] + "\nArtist: " + s[1] + "\nTitle: " + s[2] + "\nTime: " + s[3] + "\nduration: " + s[3] + ".000\n";
    }

    private byte[] answer(String line)
    {
        String reply = "";
        // Only the first space-separated word picks the case; the quoted arguments are read by
        // argument.
        String command = line.split(" ")[0];
        switch (command)
        {
            case "status":
                // elapsed is fixed, while the duration follows the current song.
                reply = "volume: " + this.volume + "\nrepeat: " + (this.repeat ? 1 : 0) + "\nrandom: " + (this.random ? 1 : 0)
                        + "\nstate: " + this.state + "\nelapsed: 61.400\nduration: " + SONGS[this.current][3] + ".000\n";
                break;
            case "currentsong":
                reply = song(SONGS[this.current]);
                break;
            case "play":
                this.state = "play";
                break;
            case "pause":
                // Only "1" pauses; "0", any other value or no argument at all sets play.
                this.state = "1".equals(argument(line, 0)) ? "pause" : "play";
                break;
            case "next":
                // Wraps forward: 2 becomes (2 + 1) % 3 = 0.
                this.current = (this.current + 1) % SONGS.length;
                break;
            case "previous":
                // Adding the length first keeps the result non-negative: 0 becomes (0 + 3 - 1) % 3
                // = 2.
                this.current = (this.current + SONGS.length - 1) % SONGS.length;
                break;
            case "setvol":
                this.volume = Integer.parseInt(argument(line, 0));
                break;
            case "repeat":
                this.repeat = "1".equals(argument(line, 0));
                break;
            case "random":
                this.random = "1".equals(argument(line, 0));
                break;
            case "password":
                // A wrong password gets an ACK in place of OK and the connection stays open; a
                // match, or no password set, gets OK.
                if (this.password != null && !this.password.equals(argument(line, 0)))
                    return "ACK [3@0] {password} incorrect password\n".getBytes(StandardCharsets.UTF_8);
                break;
            // Accepted and recorded in commands, with no effect on state.
            case "add":
                break;
            case "search":
                for (String[] s : SONGS)
                {
                    // A case-insensitive substring match on the title only, so "tune" finds "Other
                    // Tune".
                    if (s[2].toLowerCase().contains(argument(line, 0).toLowerCase()))
                        reply += song(s);
                }
                break;
            case "readpicture":
                byte[] data = this.picture;
                if (data != null)
                {
                    // Argument 1 is the byte offset; argument 0, the file, does not change which
                    // picture is sent.
                    int offset = Integer.parseInt(argument(line, 1));
                    // Pages are at most 1000 bytes; a 2500-byte picture gives 1000, 1000 and 500
                    // at offsets 0, 1000 and 2000.
                    int length = Math.min(1000, data.length - offset);
                    // size is the whole picture while binary is the length of this page only.
                    byte[] head = ("size: " + data.length + "\ntype: image/png\nbinary: " + length + "\n").getBytes(StandardCharsets.UTF_8);
                    // The extra 4 bytes hold the "\nOK\n" trailer copied in after the data.
                    byte[] all = new byte[head.length + length + 4];
                    System.arraycopy(head, 0, all, 0, head.length);
                    System.arraycopy(data, offset, all, head.length, length);
                    System.arraycopy("\nOK\n".getBytes(StandardCharsets.UTF_8), 0, all, head.length + length, 4);
                    return all;
                }
                break;
            default:
                // An unknown command gets an ACK naming it, with no OK after it.
                return ("ACK [5@0] {" + command + "} unknown command \"" + command + "\"\n").getBytes(StandardCharsets.UTF_8);
        }
        // Every case that breaks out ends here; an empty reply leaves a bare OK.
        return (reply + "OK\n").getBytes(StandardCharsets.UTF_8);
    }
}
