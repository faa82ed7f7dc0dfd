/*
 * A Jetty WebSocket client for the tests, acting as the web page or a hub member would. The
 * constructor starts the client and connects this annotated object as the endpoint. Incoming text
 * is parsed and queued on Jetty's thread, and the test thread takes it with next or sends with
 * send. close stops the client.
 */
package org.brivetia;

import java.net.URI;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketMessage;
import org.eclipse.jetty.websocket.api.annotations.WebSocket;
import org.eclipse.jetty.websocket.client.WebSocketClient;
import org.json.JSONObject;

/**
 * A WebSocket client for the tests, as the web page or a hub member would be.
 */
@WebSocket
public class TestClient implements AutoCloseable
{
    private WebSocketClient client;
    private Session session;
    /**
     * Filled on Jetty's thread and drained by the test thread; the blocking queue hands messages
     * between them.
     */
    private LinkedBlockingQueue<JSONObject> messages = new LinkedBlockingQueue<JSONObject>();

    public TestClient(String url) throws Exception
    {
        this.client = new WebSocketClient();
        this.client.start();
        // Waits up to 10 seconds for the handshake, and throws if it has not finished.
        this.session = this.client.connect(this, new URI(url)).get(10, TimeUnit.SECONDS);
    }

    @OnWebSocketMessage
    public void onText(Session session, String message)
    {
        // Each message must be a JSON object; other text makes the JSONObject constructor throw.
        this.messages.add(new JSONObject(message));
    }

    public JSONObject next() throws Exception
    {
        // Blocks for up to 10 seconds for one message.
        JSONObject message = this.messages.poll(10, TimeUnit.SECONDS);
        if (message == null)
            throw new AssertionError("No message");
        return message;
    }

    /**
     * The first message that matches within 15 seconds, skipping the others.
     */
    public JSONObject next(Predicate<JSONObject> matching) throws Exception
    {
        // The deadline is checked only between messages, so with a 10-second wait per message a
        // call can run to about 25 seconds before failing.
        long until = System.currentTimeMillis() + 15000;
        JSONObject message = this.next();
        while (!matching.test(message))
        {
            if (System.currentTimeMillis() > until)
                throw new AssertionError("No matching message");
            message = this.next();
        }
        return message;
    }

    public void send(JSONObject jo) throws Exception
    {
        // Sent through the session's remote endpoint as the JSON text.
        this.session.getRemote().sendString(jo.toString());
    }

    @Override
    public void close() throws Exception
    {
        // Stopping the client also ends its session.
        this.client.stop();
    }
}
