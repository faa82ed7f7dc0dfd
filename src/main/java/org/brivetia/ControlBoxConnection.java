/*
 * Holds one WebSocket link to a ControlBox and two caches that cut traffic: properties, the last
 * value seen or set for each key, and displayLines, the last text sent for each display line.
 * connect starts the WebSocketClient once and blocks up to five seconds for the handshake.
 * BoxSocket's onConnect then stores the session, clears the line cache and sends the deviceId
 * greeting. Incoming messages are compared with properties in onText, and only changed keys reach
 * the listener. updateSlider and displayTextLine send through transmit, which drops packets while
 * no open session exists, and close discards both session and client.
 */
package org.brivetia;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.net.URI;
import java.util.HashMap;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketClose;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketConnect;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketError;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketMessage;
import org.eclipse.jetty.websocket.api.annotations.WebSocket;
import org.eclipse.jetty.websocket.client.WebSocketClient;
import org.json.JSONObject;

/**
 * The WebSocket link to a ControlBox: a device with a white button, a black button, a slider (0 to
 * 127) and a four-line display. Messages are JSON objects of values, both ways; each value from
 * the box that differs from the one held is fired to the listener.
 */
public class ControlBoxConnection
{
    private String deviceId;
    private String wsUri;
    private String name;
    private PropertyChangeListener listener;
    /**
     * Written both by incoming messages and by updateSlider, so if the box reports back a value
     * just set, onText finds it equal and fires nothing.
     */
    private JSONObject properties;
    /**
     * Text last sent for each line number; displayTextLine compares against it to skip unchanged
     * lines.
     */
    private HashMap<Integer,String> displayLines;
    private WebSocketClient webSocketClient;
    /**
     * Set by onConnect and cleared by onClose or close, which can run on other threads, so readers
     * copy it into a local before checking and using it.
     */
    private Session session;

    public ControlBoxConnection(String deviceId, String wsUri, String name, PropertyChangeListener listener)
    {
        this.deviceId = deviceId;
        this.wsUri = wsUri;
        this.name = name;
        this.listener = listener;
        this.properties = new JSONObject();
        this.displayLines = new HashMap<Integer,String>();
    }

    /**
     * Synchronized so that concurrent calls share one client. The get call throws if the handshake
     * fails or takes over five seconds; any exception is only printed, so callers learn the
     * outcome from isConnected.
     */
    public synchronized void connect()
    {
        try
        {
            // The client is created lazily and kept after a failed attempt, so a retry reuses it;
            // only close discards it.
            if (this.webSocketClient == null)
            {
                this.webSocketClient = new WebSocketClient();
                this.webSocketClient.start();
            }
            System.err.println("Connecting to ControlBox " + this.name + " at " + this.wsUri);
            // Waits for the link, so that a second mDNS answer for the same box finds it connected.
            this.webSocketClient.connect(new BoxSocket(), new URI(this.wsUri)).get(5, TimeUnit.SECONDS);
        } catch (Exception e)
        {
            e.printStackTrace(System.err);
        }
    }

    /**
     * Errors from either step are printed, and both references are cleared regardless, so a
     * following connect builds a fresh client.
     */
    public synchronized void close()
    {
        try
        {
            if (this.session != null)
                this.session.close();
            if (this.webSocketClient != null)
                this.webSocketClient.stop();
        } catch (Exception e)
        {
            e.printStackTrace(System.err);
        }
        this.session = null;
        this.webSocketClient = null;
    }

    /**
     * A session that has closed but whose onClose has not yet run still counts as disconnected
     * here.
     */
    public boolean isConnected()
    {
        Session current = this.session;
        return current != null && current.isOpen();
    }

    public JSONObject getProperties()
    {
        return this.properties;
    }

    /**
     * Stores the value locally before sending, so a matching value received back fires no event.
     * For example, updateSlider(1, 52) stores slider1=52 and sends {"slider1":52}. It sends even
     * when the value is unchanged.
     */
    public void updateSlider(int n, int value)
    {
        this.properties.put("slider" + n, value);
        JSONObject packet = new JSONObject();
        packet.put("slider" + n, value);
        this.transmit(packet);
    }

    /**
     * The cache is updated even when transmit drops the packet; onConnect's clear makes the next
     * call send again. Because of Objects.equals, a null text equals a line never sent, so no
     * packet goes out for it.
     */
    public void displayTextLine(int line, String text)
    {
        if (!Objects.equals(this.displayLines.get(line), text))
        {
            this.displayLines.put(line, text);
            JSONObject packet = new JSONObject();
            packet.put("line" + line, text);
            this.transmit(packet);
        }
    }

    public String getControlBoxName()
    {
        return this.name;
    }

    public String getWSUri()
    {
        return this.wsUri;
    }

    private void transmit(JSONObject packet)
    {
        // The local copy keeps a concurrent onClose from nulling the field between the check and
        // the send; the asynchronous send's outcome is not awaited.
        Session current = this.session;
        if (current != null && current.isOpen())
            current.getRemote().sendStringByFuture(packet.toString());
    }

    /**
     * A new instance is made for each connect call, and its callbacks write into the enclosing
     * connection's fields.
     */
    @WebSocket
    public class BoxSocket
    {
        @OnWebSocketConnect
        public void onConnect(Session session)
        {
            ControlBoxConnection.this.session = session;
            // A new link starts with a blank display, so every line is sent again.
            ControlBoxConnection.this.displayLines.clear();
            JSONObject hello = new JSONObject();
            hello.put("deviceId", ControlBoxConnection.this.deviceId);
            ControlBoxConnection.this.transmit(hello);
            System.err.println("ControlBox connected: " + ControlBoxConnection.this.name);
        }

        @OnWebSocketMessage
        public void onText(Session session, String message)
        {
            // A message that is not a JSON object throws here, before the loop, so none of its
            // keys are applied.
            JSONObject values = new JSONObject(message);
            for (String key : values.keySet())
            {
                Object newValue = values.get(key);
                Object oldValue = ControlBoxConnection.this.properties.opt(key);
                // This uses the parsed value's equals, and oldValue is null for a key seen for the
                // first time. For example, slider1 values 10, 10, 20 fire two events, the second
                // with old value 10 and new value 20.
                if (!newValue.equals(oldValue))
                {
                    ControlBoxConnection.this.properties.put(key, newValue);
                    ControlBoxConnection.this.listener.propertyChange(new PropertyChangeEvent(ControlBoxConnection.this, key, oldValue, newValue));
                }
            }
        }

        @OnWebSocketClose
        public void onClose(Session session, int status, String reason)
        {
            System.err.println("ControlBox disconnected: " + reason);
            // Only the session is cleared: the client is kept and no reconnect is attempted here.
            ControlBoxConnection.this.session = null;
        }

        @OnWebSocketError
        public void onError(Throwable e)
        {
            System.err.println("ControlBox error: " + e.getMessage());
        }
    }
}
