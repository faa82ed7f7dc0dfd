package org.brivetia.stubs;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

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

/**
 * STAND-IN for a ControlBox device (a device is not rebuilt): a WebSocket server on port 81 that
 * advertises itself over mDNS on 127.0.0.1 as a "_ws._tcp" service named "StandInBox". It prints
 * what it receives (the device id, the display lines, slider moves) and takes typed commands:
 * "white" and "black" press a button, "slider N" moves the slider (0 to 127).
 */
public class ControlBoxStandIn
{
    public static final int PORT = 81;

    private Server server;
    private JmDNS jmdns;
    private List<Session> sessions = new ArrayList<Session>();
    private List<String> received = new ArrayList<String>();

    public void start(boolean advertise) throws Exception
    {
        this.server = new Server(PORT);
        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(new ServletHolder(new BoxServlet()), "/*");
        this.server.setHandler(context);
        this.server.start();
        if (advertise)
        {
            this.jmdns = JmDNS.create(InetAddress.getByName("127.0.0.1"));
            this.jmdns.registerService(ServiceInfo.create("_ws._tcp.local.", "StandInBox", PORT, "path=/"));
        }
    }

    public void stop() throws Exception
    {
        if (this.jmdns != null)
            this.jmdns.close();
        this.server.stop();
    }

    /**
     * Sends a JSON object of values to every connected client, as the box does on a press.
     */
    public synchronized void sendValues(JSONObject values)
    {
        for (Session session : this.sessions)
            session.getRemote().sendStringByFuture(values.toString());
    }

    /**
     * A press is a value of 1 followed by its release, 0.
     */
    public void press(String button)
    {
        this.sendValues(new JSONObject().put(button, 1));
        this.sendValues(new JSONObject().put(button, 0));
    }

    public synchronized List<String> getReceived()
    {
        return new ArrayList<String>(this.received);
    }

    public synchronized int getConnectionCount()
    {
        return this.sessions.size();
    }

    @WebSocket
    public class BoxSocket
    {
        @OnWebSocketConnect
        public void onConnect(Session session)
        {
            synchronized (ControlBoxStandIn.this)
            {
                ControlBoxStandIn.this.sessions.add(session);
            }
            System.out.println("Connected: " + session.getRemoteAddress());
        }

        @OnWebSocketMessage
        public void onText(Session session, String message)
        {
            synchronized (ControlBoxStandIn.this)
            {
                ControlBoxStandIn.this.received.add(message);
            }
            System.out.println("Received: " + message);
        }

        @OnWebSocketClose
        public void onClose(Session session, int status, String reason)
        {
            synchronized (ControlBoxStandIn.this)
            {
                ControlBoxStandIn.this.sessions.remove(session);
            }
            System.out.println("Disconnected");
        }
    }

    @SuppressWarnings("serial")
    public class BoxServlet extends WebSocketServlet
    {
        @Override
        public void configure(WebSocketServletFactory factory)
        {
            factory.setCreator((request, response) -> new BoxSocket());
        }
    }

    public static void main(String[] args) throws Exception
    {
        ControlBoxStandIn box = new ControlBoxStandIn();
        box.start(true);
        System.out.println("ControlBox stand-in on port " + PORT + ": type white, black or slider N");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null)
        {
            String[] words = line.trim().split("\\s+");
            if ("white".equals(words[0]) || "black".equals(words[0]))
                box.press(words[0] + "Button");
            else if ("slider".equals(words[0]) && words.length > 1)
                box.sendValues(new JSONObject().put("slider1", Integer.parseInt(words[1])));
            else
                System.out.println("Commands: white, black, slider N");
        }
        box.stop();
    }
}
