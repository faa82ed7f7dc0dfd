package org.brivetia.api.remote;

import java.awt.Component;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.Collection;

import javax.swing.JOptionPane;

import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketClose;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketConnect;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketError;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketMessage;
import org.eclipse.jetty.websocket.api.annotations.WebSocket;
import org.eclipse.jetty.websocket.client.ClientUpgradeRequest;
import org.eclipse.jetty.websocket.client.WebSocketClient;
import org.eclipse.jetty.websocket.common.WebSocketSession;
import org.json.JSONObject;
import org.brivetia.TunesDirector;
import org.brivetia.WebServer;
import org.brivetia.api.MusicPlayerRemote;
import org.brivetia.api.MusicPlayerTrack;

public class TunesDirectorRemote implements MusicPlayerRemote, Runnable
{
    /**
     * Holds the latest state object, replaced whole by each server message or by an ERROR object;
     * it is null until one of these arrives.
     */
    private JSONObject playerState;
    private JSONObject settings;
    private WebSocketClient webSocketClient;
    /**
     * Set only by onConnect of the current socket, and set to null again after a close, an error
     * or a keep-alive reset; transmit and isConnected read it.
     */
    private WebSocketSession session;
    /**
     * The newest EventsWebSocket; callbacks from any earlier instance see a mismatch here and
     * leave the shared state alone.
     */
    private EventsWebSocket socket;
    private Thread keepAliveThread;
    /**
     * Stays null when no host is known, and then connect only publishes a "Configure Target Host"
     * state.
     */
    private String wsUrl;

    public TunesDirectorRemote(JSONObject settings)
    {
        this.settings = settings;
        // Without this key wsUrl remains null, so the first connect reports the missing host
        // instead of opening a link.
        if (settings.has("tunesDirectorRemoteServer"))
        {
            this.wsUrl = "ws://" + settings.optString("tunesDirectorRemoteServer", "127.0.0.1") + ":" + WebServer.PORT + "/events/";
        }
        // The client is started and connected off the caller's thread, one second after start, so
        // construction returns at once.
        Thread startConnect = new Thread(()->{
            try 
            {
                this.webSocketClient = new WebSocketClient();
                this.webSocketClient.start();
                Thread.sleep(1000L);
                this.connect();
            } catch (Exception e) {
            }
        });
        startConnect.start();
    }

    public TunesDirectorRemote(String host)
    {
        // Storing the host in a fresh settings object lets configure and getArtwork find it under
        // the same key as the other constructor.
        this.settings = new JSONObject();
        this.settings.put("tunesDirectorRemoteServer", host);
        this.wsUrl = "ws://" + host + ":" + WebServer.PORT + "/events/";
        Thread startConnect = new Thread(()->{
            try 
            {
                this.webSocketClient = new WebSocketClient();
                this.webSocketClient.start();
                Thread.sleep(1000L);
                this.connect();
            } catch (Exception e) {
               
            }
        });
        startConnect.start();
    }

    /**
     * The Jetty connect call only begins the handshake; the session is set later by onConnect, so
     * a true return from isConnected comes after that callback.
     */
    public void connect()
    {
        if (this.wsUrl != null)
        {
            try
            {
                URI eventsUri = new URI(this.wsUrl);
                ClientUpgradeRequest request = new ClientUpgradeRequest();
                // A new socket instance marks every earlier link as stale for the callback checks.
                this.socket = new EventsWebSocket();
                // The keep-alive thread starts before the connect attempt, so a handshake that
                // never completes is still retried.
                this.launchKeepAliveThread();
                this.webSocketClient.connect(socket, eventsUri, request);
                System.out.printf("Connecting to : %s%n", eventsUri);
            } catch (Exception e) {
                e.printStackTrace(System.err);
                // A failed attempt publishes a zeroed state whose title carries the exception
                // message and whose error flag is true.
                JSONObject stateObj = new JSONObject();
                stateObj.put("artist", "ERROR");
                stateObj.put("title", e.getMessage());
                stateObj.put("playerState", 0);
                stateObj.put("duration", 0);
                stateObj.put("position", 0);
                stateObj.put("repeat", false);
                stateObj.put("shuffle", false);
                stateObj.put("volume", 0);
                stateObj.put("lastStateFetch", System.currentTimeMillis());
                stateObj.put("error", true);
                this.playerState = stateObj;
            }
        } else {
            // The no-host state uses the same shape as the error states but sets no error flag.
            JSONObject stateObj = new JSONObject();
            stateObj.put("artist", "ERROR");
            stateObj.put("title", "Configure Target Host");
            stateObj.put("playerState", 0);
            stateObj.put("duration", 0);
            stateObj.put("position", 0);
            stateObj.put("repeat", false);
            stateObj.put("shuffle", false);
            stateObj.put("volume", 0);
            stateObj.put("lastStateFetch", System.currentTimeMillis());
            this.playerState = stateObj;
            // The keep-alive thread also stops the client once this remote is replaced.
            this.launchKeepAliveThread();
        }
    }

    /**
     * With no session the packet is dropped silently, so commands issued while disconnected are
     * lost; sendStringByFuture returns without waiting for delivery.
     */
    public void transmit(JSONObject data)
    {
        if (this.session != null)
        {
            try
            {
               String textData = data.toString();
                System.err.println("Transmit: " + textData);
                this.session.getRemote().sendStringByFuture(textData);
            } catch (Exception e) {
                e.printStackTrace(System.err);
            }
        }
    }

    public void transmitCommand(String cmd)
    {
        // For example, play sends {"cmd":"play"}.
        JSONObject packet = new JSONObject();
        packet.put("cmd", cmd);
        this.transmit(packet);
    }

    @Override
    public void play() 
    {
        this.transmitCommand("play");
    }

    @Override
    public void pause() 
    {
        this.transmitCommand("pause");
    }

    @Override
    public void next() 
    {
        this.transmitCommand("next");
    }

    @Override
    public void previous() 
    {
        this.transmitCommand("previous");
    }

    @Override
    public JSONObject getPlayerState() {
        return this.playerState;
    }

    /**
     * The volume is clamped to 0–100 before sending, so 150 becomes 100 and -5 becomes 0.
     */
    @Override
    public void setVolume(int volume)
    {
        try
        {
            if (volume > 100)
            {
                volume = 100;
            }
            if (volume < 0)
            {
                volume = 0;
            }
            // Sends only when the value differs from the last volume the server reported; with a
            // reported 40, a request for 40 sends nothing.
            if (volume != this.playerState.optInt("volume", 0))
            {
                JSONObject packet = new JSONObject();
                packet.put("volume", volume);
                this.transmit(packet);
            }
        } catch (Exception e){ e.printStackTrace(); }
    }

    @Override
    public void configure(Component parent) 
    {
        // Cancelling the dialog returns null, which keeps the old host, but the link is still
        // closed and reopened below.
        String tdServer =  JOptionPane.showInputDialog(parent, "Enter Hostname or IP of Tunes Director Server", this.settings.optString("tunesDirectorRemoteServer", "127.0.0.1"));
        if (tdServer != null)
        {
            this.settings.put("tunesDirectorRemoteServer", tdServer);
            this.wsUrl = "ws://" + tdServer + ":" + WebServer.PORT + "/events/";
        }
        try {
            // The old link is closed and the code waits a second before connecting, so the new
            // socket replaces the field after the old one's close callback has had time to run.
            this.close();
            Thread.sleep(1000L);
            this.connect();
        } catch (Exception e){e.printStackTrace(System.err);}
    }

    /**
     * Only closes the session; it does not clear the field, so callers that need isConnected to
     * report false set it to null themselves.
     */
    public void close()
    {
        if (this.session != null)
        {
            try
            {
                this.session.close();
            } catch (Exception e) {}
        }
    }

    public boolean isConnected()
    {
        if (this.session != null)
        {
            return this.session.isOpen();
        } else {
            return false;
        }
    }

    /**
     * Keeps at most one live keep-alive thread per instance and starts a fresh one when the
     * previous thread has ended.
     */
    public void launchKeepAliveThread()
    {
        if (this.keepAliveThread == null)
        {
            System.err.println("TunesDirectorRemote - Keep alive thread is null, launching now");
            this.keepAliveThread = new Thread(this);
            this.keepAliveThread.start();
        } else if (!this.keepAliveThread.isAlive()) {
            System.err.println("TunesDirectorRemote - Keep alive thread is dead, but exists, launching new one");
            this.keepAliveThread = new Thread(this);
            this.keepAliveThread.start();
        } else {
            System.err.println("TunesDirectorRemote - Keep alive thread already active, no need to launch another");
        }
    }

    /**
     * Inner class bound to its outer remote, so each callback reads and writes that remote's
     * fields.
     */
    @WebSocket
	public class EventsWebSocket {

        /**
         * Each message must be a complete JSON object and replaces the whole state; text that
         * fails to parse leaves the previous state in place.
         */
        @OnWebSocketMessage
        public void onText(Session session, String message) throws IOException
        {
            try {
                JSONObject jo = new JSONObject(message);
                TunesDirectorRemote.this.playerState = jo;
            } catch (Exception e) {
                e.printStackTrace(System.err);
            }
        }
    
        @OnWebSocketConnect
        public void onConnect(Session session) throws IOException 
        {
            // A link that opens after a newer attempt has begun is closed, so only the newest stays.
            if (TunesDirectorRemote.this.socket != this)
                session.close();
            else if (session instanceof WebSocketSession)
            {
                // Jetty hands over a Session interface; the field is set only when it is a
                // WebSocketSession.
                TunesDirectorRemote.this.session = (WebSocketSession) session;
            }
        }
    
        @OnWebSocketClose
        public void onClose(Session session, int status, String reason) 
        {
            // The close of an older link leaves the current one alone.
            if (TunesDirectorRemote.this.socket != this)
                return;
            // Clearing the session makes isConnected return false, so the keep-alive loop
            // reconnects on its next pass.
            TunesDirectorRemote.this.close();
            TunesDirectorRemote.this.session = null;
            // The log line only records whether this remote is still the active one, which decides
            // whether the keep-alive loop will go on.
            if (TunesDirector.musicPlayerRemote == TunesDirectorRemote.this)
            {
                System.err.println("Connection Closed - TunesDirectorRemote (Auto Reconnect)");
            } else {
                System.err.println("Connection Closed - TunesDirectorRemote (kill)");
            }
            // no reconnect attempt here, the keep alive thread handles it
            JSONObject stateObj = new JSONObject();
            stateObj.put("artist", "ERROR");
            // The close reason becomes the displayed title, next to the "ERROR" artist.
            stateObj.put("title", reason);
            stateObj.put("playerState", 0);
            stateObj.put("duration", 0);
            stateObj.put("position", 0);
            stateObj.put("volume", 0);
            stateObj.put("repeat", false);
            stateObj.put("shuffle", false);
            stateObj.put("lastStateFetch", System.currentTimeMillis());
            TunesDirectorRemote.this.playerState = stateObj;
        }

        /**
         * Errors reset the link and publish an ERROR state in the same way as onClose, with the
         * exception message as the title.
         */
        @OnWebSocketError
        public void onError(Throwable e)
        {
            e.printStackTrace(System.err);
            // The error of an older link leaves the current one alone.
            if (TunesDirectorRemote.this.socket != this)
                return;
            TunesDirectorRemote.this.close();
            TunesDirectorRemote.this.session = null;
            if (TunesDirector.musicPlayerRemote == TunesDirectorRemote.this)
            {
                System.err.println("Connection Error - TunesDirectorRemote (Auto Reconnect)");
            } else {
                System.err.println("Connection Error - TunesDirectorRemote (Kill)");
            }
            
            // no reconnect attempt here, the keep alive thread handles it
            JSONObject stateObj = new JSONObject();
            stateObj.put("artist", "ERROR");
            stateObj.put("title", e.getMessage());
            stateObj.put("playerState", 0);
            stateObj.put("duration", 0);
            stateObj.put("position", 0);
            stateObj.put("volume", 0);
            stateObj.put("repeat", false);
            stateObj.put("shuffle", false);
            stateObj.put("lastStateFetch", System.currentTimeMillis());
            TunesDirectorRemote.this.playerState = stateObj;
        } 
    }

    @Override
    public void run()
    {
        // The condition is checked before each ten-second sleep, so after this remote is replaced
        // or shutdown is requested the loop can still finish one more sleep and check before it
        // exits.
        while(TunesDirector.musicPlayerRemote == this && TunesDirector.instance.keepRunning)
        {
            try 
            {
                Thread.sleep(10000L);
                // A reconnect closes any half-open session, clears the field and calls connect,
                // which makes a new socket and returns at once because this thread is still alive.
                if (!this.isConnected())
                {
                    System.err.println("TunesDirectorRemote - No connection detected by keep alive reconnecting...");
                    this.close();
                    this.session = null;
                    this.connect();
                }
            } catch (Exception e){ e.printStackTrace(); }
        }
        try
        {
            System.err.print("TunesDirectorRemote - Stopping websocketClient....");
            // Stopping the client ends this instance's transport; connect is not called again from
            // this thread after this point.
            this.webSocketClient.stop();
            System.err.println("DONE");
        } catch (Exception e) {
           e.printStackTrace(System.err);
        }
        System.err.println("TunesDirectorRemote - Exiting Keep Alive Thread!");

    }

    @Override
    public void setRepeat(boolean value)
    {
        // Sends a packet such as {"repeat":true}, with no comparison against the current state.
        JSONObject packet = new JSONObject();
        packet.put("repeat", value);
        this.transmit(packet);
    }

    @Override
    public void setShuffle(boolean value)
    {
        // Sends a packet such as {"shuffle":false}; like the other commands it is dropped when no
        // session exists.
        JSONObject packet = new JSONObject();
        packet.put("shuffle", value);
        this.transmit(packet);
    }

    @Override
    public Collection<MusicPlayerTrack> searchLibrary(String text)
    {
        //TODO: implementation of remote search of library
        return null;
    }

    @Override
    public Collection<MusicPlayerTrack> getPlaylist()
    {
        //TODO: implementation of remote playlist
        return null;
    }

    @Override
    public void enqueue(MusicPlayerTrack track)
    {
        // TODO: implement enqueue
    }

    @Override
    public void jump(MusicPlayerTrack track)
    {
        // TODO: implement jump
    }

    @Override
    public BufferedImage getArtwork()
    {
        // With no state yet, the query value stays empty.
        String rnd = "";
        if (this.playerState != null)
        {
            // Artist and title form the query value, so the artwork URL changes with each track
            // and the cache key changes with it.
            rnd = this.playerState.optString("artist", "unknown") + " " + this.playerState.optString("title", "unknown");
        }
        String rnd_encoded = rnd;
        try
        {
            // URLEncoder turns spaces into '+', so artist "A" and title "B" give rnd=A+B; if
            // encoding fails, the raw text is used.
            rnd_encoded = URLEncoder.encode(rnd, "utf-8");
        } catch (Exception e) {}
        // The image comes over HTTP from the same host and port as the WebSocket link.
        String artUrl = "http://" + this.settings.optString("tunesDirectorRemoteServer", "127.0.0.1") + ":" + WebServer.PORT + "/artwork.png?rnd=" + rnd_encoded;
        System.err.println("Fetching Art: " + artUrl);
        return TunesDirector.getCachedImage(artUrl, "256x256");
    }
}
