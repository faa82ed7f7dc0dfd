package org.brivetia.stubs;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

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

/**
 * STAND-IN for the remote hub (a server that commands other machines is not rebuilt). It listens
 * on 127.0.0.1 at the port given on its command line, relays each message from a member of
 * /<channel>/events/ to the other members of that channel, tells every member how many others are
 * there ({"connectionCount": n}) whenever one joins or leaves, and serves the program's own
 * index.html at /<channel>/.
 */
public class RemoteHubStandIn
{
    private Server server;
    private Map<String,List<Session>> channels = new ConcurrentHashMap<String,List<Session>>();

    public void start(int port) throws Exception
    {
        this.server = new Server(new java.net.InetSocketAddress("127.0.0.1", port));
        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(new ServletHolder(new HubServlet()), "/*");
        this.server.setHandler(context);
        this.server.start();
    }

    public void stop() throws Exception
    {
        this.server.stop();
    }

    public int getMemberCount(String channel)
    {
        return this.channels.getOrDefault(channel, List.of()).size();
    }

    private void tellCounts(List<Session> members)
    {
        for (Session member : members)
            member.getRemote().sendStringByFuture(new JSONObject().put("connectionCount", members.size() - 1).toString());
    }

    @WebSocket
    public class MemberSocket
    {
        private List<Session> members;

        public MemberSocket(String channel)
        {
            this.members = RemoteHubStandIn.this.channels.computeIfAbsent(channel, c -> new CopyOnWriteArrayList<Session>());
        }

        @OnWebSocketConnect
        public void onConnect(Session session)
        {
            this.members.add(session);
            RemoteHubStandIn.this.tellCounts(this.members);
        }

        @OnWebSocketMessage
        public void onText(Session session, String message)
        {
            for (Session member : this.members)
            {
                if (member != session)
                    member.getRemote().sendStringByFuture(message);
            }
        }

        @OnWebSocketClose
        public void onClose(Session session, int status, String reason)
        {
            this.members.remove(session);
            RemoteHubStandIn.this.tellCounts(this.members);
        }
    }

    @SuppressWarnings("serial")
    public class HubServlet extends WebSocketServlet
    {
        @Override
        public void configure(WebSocketServletFactory factory)
        {
            factory.setCreator((request, response) -> {
                String[] parts = request.getRequestPath().split("/");
                if (parts.length == 3 && "events".equals(parts[2]))
                    return new MemberSocket(parts[1]);
                return null;
            });
        }

        @Override
        protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException
        {
            if (request.getRequestURI().matches("/[^/]+/(index\\.html)?"))
            {
                response.setContentType("text/html;charset=utf-8");
                try (InputStream page = RemoteHubStandIn.class.getResourceAsStream("/index.html"))
                {
                    page.transferTo(response.getOutputStream());
                }
            } else {
                response.sendError(HttpServletResponse.SC_NOT_FOUND);
            }
        }
    }

    public static void main(String[] args) throws Exception
    {
        RemoteHubStandIn hub = new RemoteHubStandIn();
        hub.start(Integer.parseInt(args[0]));
        System.out.println("Remote hub stand-in at http://127.0.0.1:" + args[0] + "/");
        hub.server.join();
    }
}
