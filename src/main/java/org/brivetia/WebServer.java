/*
 * Runs an embedded Jetty server that setState switches on and off, and keeps the set of open
 * /events/ sessions. updateState remembers the latest state and broadcasts it. A client that
 * connects receives the control flags from getControlState first, then that remembered state.
 * Commands from /events/ clients and, through RouteputInterface, from hub members all pass through
 * handleCommand, which checks the two remote control settings on each call. PageServlet serves the
 * page from the classpath, the current artwork with a fallback image, and the Spotify sign-in
 * callback.
 */
package org.brivetia;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketClose;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketConnect;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketMessage;
import org.eclipse.jetty.websocket.api.annotations.WebSocket;
import org.eclipse.jetty.websocket.servlet.WebSocketServlet;
import org.eclipse.jetty.websocket.servlet.WebSocketServletFactory;
import org.json.JSONObject;
import org.brivetia.api.spotify.SpotifyRemote;

/**
 * The HTTP/WebSocket server on port 6123: the web page at / and /index.html, the /events/
 * WebSocket (state out, commands in), /artwork.png and Spotify's sign-in redirect /api/spotify/.
 */
public class WebServer
{
    public static final int PORT = 6123;

    private TunesDirector tunesDirector;
    private Server server;
    /**
     * Null until the first updateState; setState does not clear it, so clients of a restarted
     * server also receive it.
     */
    private JSONObject lastState;
    /**
     * A copy-on-write set, so broadcasts can iterate while WebSocket callbacks add and remove
     * sessions.
     */
    private Set<Session> sessions;

    public WebServer(TunesDirector tunesDirector)
    {
        this.tunesDirector = tunesDirector;
        this.sessions = new CopyOnWriteArraySet<Session>();
    }

    /**
     * Does nothing when asked to start a running server or stop a stopped one. The field is set
     * only after start succeeds, so after a failed start a later call tries again. On stop the
     * field is cleared before stop is called, and sessions are cleared only if stop returns
     * normally.
     */
    public synchronized void setState(boolean value)
    {
        try
        {
            if (value && this.server == null)
            {
                Server newServer = new Server(PORT);
                ServletContextHandler context = new ServletContextHandler();
                context.setContextPath("/");
                context.addServlet(new ServletHolder(new EventsServlet()), "/events/*");
                context.addServlet(new ServletHolder(new PageServlet()), "/");
                newServer.setHandler(context);
                newServer.start();
                this.server = newServer;
                System.err.println("Web Server started on port " + PORT);
            } else if (!value && this.server != null)
            {
                Server oldServer = this.server;
                this.server = null;
                oldServer.stop();
                this.sessions.clear();
                System.err.println("Web Server stopped");
            }
        } catch (Exception e)
        {
            e.printStackTrace(System.err);
        }
    }

    public void updateState(JSONObject state)
    {
        // Stored before broadcasting, so a client connecting meanwhile gets the new state from
        // onConnect.
        this.lastState = state;
        this.broadcastJSONObject(state);
    }

    /**
     * Serializes once and sends the same text to every session; send skips sessions that are no
     * longer open.
     */
    public void broadcastJSONObject(JSONObject jo)
    {
        String text = jo.toString();
        this.sessions.forEach(session -> send(session, text));
    }

    public int getWebSocketConnectionCount()
    {
        return this.sessions.size();
    }

    /**
     * The remote controls as the settings hold them, sent first to every new client.
     */
    public JSONObject getControlState()
    {
        JSONObject controls = new JSONObject();
        // Both flags default to true when the settings lack them, the same defaults handleCommand
        // uses.
        controls.put("transportControl", this.tunesDirector.settings.optBoolean("remoteTransportControl", true));
        controls.put("volumeControl", this.tunesDirector.settings.optBoolean("remoteVolumeControl", true));
        return controls;
    }

    /**
     * Acts on a command from a remote client: {"cmd": "play" | "pause" | "next" | "previous"},
     * {"repeat": b} and {"shuffle": b} while Remote Transport Control is on, {"volume": n} while
     * Remote Volume Control is on.
     */
    public void handleCommand(JSONObject jo)
    {
        // The settings are read for each command, so toggling a control applies to the next
        // message. Keys combine: with both controls on, {"cmd":"next","volume":30} skips a track
        // and then sets the volume to 30; with transport control off, only the volume applies.
        if (this.tunesDirector.settings.optBoolean("remoteTransportControl", true))
        {
            // A missing or unknown cmd matches none of the four tests and does nothing.
            String cmd = jo.optString("cmd", "");
            if ("play".equals(cmd))
                this.tunesDirector.play();
            else if ("pause".equals(cmd))
                this.tunesDirector.pause();
            else if ("next".equals(cmd))
                this.tunesDirector.next();
            else if ("previous".equals(cmd))
                this.tunesDirector.previous();
            if (jo.has("repeat"))
                this.tunesDirector.setRepeat(jo.optBoolean("repeat", false));
            if (jo.has("shuffle"))
                this.tunesDirector.setShuffle(jo.optBoolean("shuffle", false));
        }
        if (jo.has("volume") && this.tunesDirector.settings.optBoolean("remoteVolumeControl", true))
        {
            // A volume value that cannot be read as a number becomes 0.
            this.tunesDirector.setVolume(jo.optInt("volume", 0));
        }
    }

    /**
     * Exceptions are printed rather than thrown, so one failing client does not stop a broadcast
     * to the rest.
     */
    private static void send(Session session, String text)
    {
        try
        {
            if (session.isOpen())
                session.getRemote().sendStringByFuture(text);
        } catch (Exception e)
        {
            e.printStackTrace(System.err);
        }
    }

    @WebSocket
    public class EventsWebSocket
    {
        @OnWebSocketConnect
        public void onConnect(Session session)
        {
            // Added before the greeting, so a broadcast made during this callback also reaches the
            // new client.
            WebServer.this.sessions.add(session);
            send(session, WebServer.this.getControlState().toString());
            if (WebServer.this.lastState != null)
                send(session, WebServer.this.lastState.toString());
        }

        @OnWebSocketMessage
        public void onText(Session session, String message)
        {
            try
            {
                // Malformed JSON is printed and ignored; the session stays open.
                WebServer.this.handleCommand(new JSONObject(message));
            } catch (Exception e)
            {
                e.printStackTrace(System.err);
            }
        }

        @OnWebSocketClose
        public void onClose(Session session, int status, String reason)
        {
            WebServer.this.sessions.remove(session);
        }
    }

    @SuppressWarnings("serial")
    public class EventsServlet extends WebSocketServlet
    {
        @Override
        public void configure(WebSocketServletFactory factory)
        {
            // Makes one EventsWebSocket per upgrade, each sharing the enclosing server's sessions
            // and state.
            factory.setCreator((request, response) -> new EventsWebSocket());
        }
    }

    @SuppressWarnings("serial")
    public class PageServlet extends HttpServlet
    {
        @Override
        protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException
        {
            // getRequestURI excludes the query string, so a callback to /api/spotify/ with a code
            // parameter still matches the prefix test below.
            String path = request.getRequestURI();
            if ("/".equals(path) || "/index.html".equals(path))
            {
                response.setContentType("text/html;charset=utf-8");
                // The page is read from the classpath root, and try-with-resources closes the
                // stream after copying.
                try (InputStream page = WebServer.class.getResourceAsStream("/index.html"))
                {
                    page.transferTo(response.getOutputStream());
                }
            } else if ("/artwork.png".equals(path))
            {
                BufferedImage artwork = null;
                try
                {
                    artwork = WebServer.this.tunesDirector.getArtwork();
                } catch (Exception e)
                {
                    e.printStackTrace(System.err);
                }
                // The bundled disk image is used both when the player has no artwork and when
                // fetching it threw.
                if (artwork == null)
                    artwork = TunesDirector.getCachedImage("/disk2.png", "256x256");
                response.setContentType("image/png");
                ImageIO.write(artwork, "png", response.getOutputStream());
            } else if (path.startsWith("/api/spotify"))
            {
                String code = request.getParameter("code");
                // The code is passed on only when one is present and the selected remote is
                // Spotify; if either condition fails, the second message is shown.
                boolean accepted = code != null && TunesDirector.musicPlayerRemote instanceof SpotifyRemote;
                if (accepted)
                    ((SpotifyRemote) TunesDirector.musicPlayerRemote).receiveAccessCode(code);
                response.setContentType("text/html;charset=utf-8");
                response.getWriter().print("<html><body><h1>Tunes Director</h1><p>" + (accepted ? "Spotify sign-in received, you may close this page." : "Spotify is not the selected player.") + "</p></body></html>");
            } else {
                response.sendError(HttpServletResponse.SC_NOT_FOUND);
            }
        }
    }
}
