/*
 * Keeps one outbound WebSocket to a relay hub and bridges it both ways with WebServer. The
 * constructor builds the channel URL from settings and hostname, starts a TLS-capable client and
 * makes a first, non-blocking attempt. Later attempts come only from updateState, at most one per
 * ten seconds while no session is held. A message carrying connectionCount records the count and
 * triggers a resend of the control state; any other message goes to WebServer.handleCommand.
 * Outgoing messages are dropped while no open session exists.
 */
package org.brivetia;

import java.net.URI;

import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketClose;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketConnect;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketError;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketMessage;
import org.eclipse.jetty.websocket.api.annotations.WebSocket;
import org.eclipse.jetty.websocket.client.WebSocketClient;
import org.json.JSONObject;

/**
 * The link to the remote hub, which relays JSON messages among the members of a channel named
 * after this host, so that users away from this network reach the program through the page that
 * the hub serves at <routeputUrl><channel>/. The hub tells each member how many others are there
 * with {"connectionCount": n}.
 */
public class RouteputInterface
{
    /**
     * The minimum gap between connection attempts, measured from the start of the previous
     * attempt.
     */
    private static final long RECONNECT_MILLIS = 10000;

    private String urlString;
    private WebSocketClient webSocketClient;
    private Session session;
    private int connectionCount;
    private long lastConnectAttempt;

    public RouteputInterface()
    {
        // Reads TunesDirector.instance, so the program's instance, with its settings and hostname,
        // must exist before this object is built.
        String routeputUrl = TunesDirector.instance.settings.optString("routeputUrl", "https://remote-hub.example/");
        // Adding a missing slash makes the host name its own path segment instead of being joined
        // onto the hub's last segment.
        if (!routeputUrl.endsWith("/"))
            routeputUrl += "/";
        this.urlString = routeputUrl + TunesDirector.instance.hostname + "/";
        try
        {
            // SslContextFactory.Client lets the same client open wss connections, which an https
            // hub URL becomes. If start fails, the exception is only printed.
            this.webSocketClient = new WebSocketClient(new SslContextFactory.Client());
            this.webSocketClient.start();
        } catch (Exception e)
        {
            e.printStackTrace(System.err);
        }
        this.connect();
    }

    /**
     * The time is stamped before connecting, so even an attempt that throws holds off the next one
     * for RECONNECT_MILLIS. The connect future is not awaited; success shows only when onConnect
     * sets the session.
     */
    private synchronized void connect()
    {
        this.lastConnectAttempt = System.currentTimeMillis();
        try
        {
            // Rewrites the scheme so https becomes wss and http becomes ws, then appends events/;
            // a channel URL <hub>/studio/ gives the socket path <hub>/studio/events/.
            String eventsUrl = this.urlString.replaceFirst("^http", "ws") + "events/";
            System.err.println("Joining remote hub at " + eventsUrl);
            this.webSocketClient.connect(new HubSocket(), new URI(eventsUrl));
        } catch (Exception e)
        {
            e.printStackTrace(System.err);
        }
    }

    public void updateState(JSONObject state)
    {
        // Reconnection rides on state updates. With an attempt at t=0 s and updates at t=4 s and
        // t=11 s, only the second update reconnects. The state passed in that same call is dropped
        // unless onConnect has already run, since connecting is asynchronous.
        if (this.session == null && System.currentTimeMillis() - this.lastConnectAttempt > RECONNECT_MILLIS)
            this.connect();
        this.send(state);
    }

    public void send(JSONObject jo)
    {
        Session current = this.session;
        if (current != null && current.isOpen())
            current.getRemote().sendStringByFuture(jo.toString());
    }

    public int getConnectionCount()
    {
        return this.connectionCount;
    }

    public String getURLString()
    {
        return this.urlString;
    }

    /**
     * Clears the session and the count even if closing or stopping throws.
     */
    public void shutdown()
    {
        try
        {
            if (this.session != null)
                this.session.close();
            this.webSocketClient.stop();
        } catch (Exception e)
        {
            e.printStackTrace(System.err);
        }
        this.session = null;
        this.connectionCount = 0;
    }

    @WebSocket
    public class HubSocket
    {
        @OnWebSocketConnect
        public void onConnect(Session session)
        {
            RouteputInterface.this.session = session;
            System.err.println("Joined remote hub channel " + RouteputInterface.this.urlString);
        }

        @OnWebSocketMessage
        public void onText(Session session, String message)
        {
            try
            {
                JSONObject jo = new JSONObject(message);
                // A message carrying connectionCount is never treated as a command, even if it has
                // other keys.
                if (jo.has("connectionCount"))
                {
                    RouteputInterface.this.connectionCount = jo.optInt("connectionCount", 0);
                    // Members that just joined learn which controls they may use.
                    RouteputInterface.this.send(TunesDirector.instance.webServer.getControlState());
                } else {
                    // Commands from hub members go through the same handleCommand as local
                    // WebSocket clients, so the same settings gates apply.
                    TunesDirector.instance.webServer.handleCommand(jo);
                }
            } catch (Exception e)
            {
                e.printStackTrace(System.err);
            }
        }

        @OnWebSocketClose
        public void onClose(Session session, int status, String reason)
        {
            // No reconnect happens here; the next updateState after RECONNECT_MILLIS makes one.
            RouteputInterface.this.session = null;
            RouteputInterface.this.connectionCount = 0;
        }

        @OnWebSocketError
        public void onError(Throwable e)
        {
            System.err.println("Remote hub error: " + e.getMessage());
        }
    }
}
