package org.brivetia.stubs;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * STAND-IN for the Spotify Web API (a service that commands the listener's own players and needs a
 * sign-in is not rebuilt). It listens on 127.0.0.1 at the port given on its command line and
 * answers, for the bearer token given as its second argument, the calls that SpotifyRemote makes:
 * the current playback, a track by id, play, pause, next, previous, volume, repeat, shuffle, add
 * to queue and track search, over a small in-memory catalogue whose album images it serves as PNG.
 * Any other token gets 401.
 */
public class SpotifyWebApiStandIn
{
    private static final String[][] CATALOGUE = {
        {"t1", "Alpha Band", "First Light", "200000", "a1"},
        {"t2", "Beta Quartet", "Second Wind", "180000", "a2"},
        {"t3", "Gamma Trio", "Third Time", "240000", "a3"},
    };

    private HttpServer server;
    private String token;
    private int current;
    private boolean playing;
    private long progressMs;
    private long progressSince;
    private int volume = 50;
    private String repeat = "off";
    private boolean shuffle;
    private List<Integer> queue = new ArrayList<Integer>();

    public SpotifyWebApiStandIn(String token)
    {
        this.token = token;
    }

    public void start(int port) throws IOException
    {
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        this.server.createContext("/", exchange -> {
            try
            {
                this.handle(exchange);
            } catch (Exception e)
            {
                e.printStackTrace(System.err);
                this.respond(exchange, 500, "application/json", "{}".getBytes(StandardCharsets.UTF_8));
            }
        });
        this.server.start();
    }

    public void stop()
    {
        this.server.stop(0);
    }

    public int getPort()
    {
        return this.server.getAddress().getPort();
    }

    public synchronized JSONObject getState()
    {
        return new JSONObject().put("track", CATALOGUE[this.current][0]).put("playing", this.playing).put("volume", this.volume)
                .put("repeat", this.repeat).put("shuffle", this.shuffle).put("queue", new JSONArray(this.queue));
    }

    private synchronized long progress()
    {
        return this.progressMs + (this.playing ? System.currentTimeMillis() - this.progressSince : 0);
    }

    private synchronized void setPlaying(boolean value)
    {
        this.progressMs = this.progress();
        this.progressSince = System.currentTimeMillis();
        this.playing = value;
    }

    private synchronized void skip(int step)
    {
        this.current = (step > 0 && !this.queue.isEmpty()) ? this.queue.remove(0) : Math.floorMod(this.current + step, CATALOGUE.length);
        this.progressMs = 0;
        this.progressSince = System.currentTimeMillis();
    }

    private JSONObject track(int index)
    {
        String[] entry = CATALOGUE[index];
        String base = "http://127.0.0.1:" + this.getPort();
        JSONObject artist = new JSONObject().put("id", "ar" + index).put("name", entry[1]).put("type", "artist").put("uri", "spotify:artist:ar" + index);
        JSONObject image = new JSONObject().put("url", base + "/images/" + entry[4] + ".png").put("height", 64).put("width", 64);
        JSONObject album = new JSONObject().put("id", entry[4]).put("name", entry[2] + " Album").put("type", "album").put("album_type", "album")
                .put("uri", "spotify:album:" + entry[4]).put("artists", new JSONArray().put(artist)).put("images", new JSONArray().put(image));
        return new JSONObject().put("id", entry[0]).put("name", entry[2]).put("type", "track").put("uri", "spotify:track:" + entry[0])
                .put("duration_ms", Integer.parseInt(entry[3])).put("artists", new JSONArray().put(artist)).put("album", album);
    }

    private static int indexOf(String id)
    {
        for (int i = 0; i < CATALOGUE.length; i++)
        {
            if (CATALOGUE[i][0].equals(id))
                return i;
        }
        return -1;
    }

    private static Map<String,String> query(HttpExchange exchange)
    {
        Map<String,String> values = new HashMap<String,String>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null)
        {
            for (String pair : raw.split("&"))
            {
                String[] kv = pair.split("=", 2);
                values.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return values;
    }

    private void handle(HttpExchange exchange) throws IOException
    {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        Map<String,String> query = query(exchange);
        // The body is read and discarded, so a play request naming tracks, a context or a start
        // position only resumes the current track here, unlike the real Spotify endpoint, which
        // starts what the body names.
        exchange.getRequestBody().readAllBytes();
        System.out.println(method + " " + exchange.getRequestURI());
        if (path.startsWith("/images/"))
        {
            int hue = path.hashCode();
            BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
            java.awt.Graphics2D g = image.createGraphics();
            g.setColor(new Color(hue & 0xffffff));
            g.fillRect(0, 0, 64, 64);
            g.dispose();
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            this.respond(exchange, 200, "image/png", png.toByteArray());
            return;
        }
        // This fixed token never expires, unlike real Spotify access tokens, which expire after an
        // hour and then draw 401 until refreshed; this stub also never answers 429 for rate
        // limiting as the real service can.
        if (!("Bearer " + this.token).equals(exchange.getRequestHeaders().getFirst("Authorization")))
        {
            this.json(exchange, 401, new JSONObject().put("error", new JSONObject().put("status", 401).put("message", "Invalid access token")));
            return;
        }
        JSONObject answer = null;
        synchronized (this)
        {
            if ("GET".equals(method) && "/v1/me/player".equals(path))
            {
                // A single device is always reported as active and any device_id parameter is
                // ignored, whereas the real endpoint answers 204 with no body when no device is
                // active.
                JSONObject device = new JSONObject().put("id", "d1").put("is_active", true).put("name", "Stand-in Device").put("type", "Computer").put("volume_percent", this.volume);
                answer = new JSONObject().put("device", device).put("repeat_state", this.repeat).put("shuffle_state", this.shuffle)
                        .put("timestamp", System.currentTimeMillis()).put("progress_ms", this.progress()).put("is_playing", this.playing)
                        .put("item", this.track(this.current)).put("currently_playing_type", "track");
            } else if ("GET".equals(method) && path.startsWith("/v1/tracks/") && indexOf(path.substring(11)) >= 0)
            {
                answer = this.track(indexOf(path.substring(11)));
            } else if ("GET".equals(method) && "/v1/search".equals(path))
            {
                JSONArray items = new JSONArray();
                // Search ignores the type, limit and offset parameters the real service takes,
                // matches the text as a plain substring of artist and title instead of Spotify's
                // query syntax, and always reports limit 20 and offset 0.
                String text = query.getOrDefault("q", "").toLowerCase();
                for (int i = 0; i < CATALOGUE.length; i++)
                {
                    if ((CATALOGUE[i][1] + " " + CATALOGUE[i][2]).toLowerCase().contains(text))
                        items.put(this.track(i));
                }
                answer = new JSONObject().put("tracks", new JSONObject().put("items", items).put("total", items.length()).put("limit", 20).put("offset", 0));
            } else if ("PUT".equals(method) && "/v1/me/player/play".equals(path))
            {
                this.setPlaying(true);
            } else if ("PUT".equals(method) && "/v1/me/player/pause".equals(path))
            {
                this.setPlaying(false);
            } else if ("POST".equals(method) && "/v1/me/player/next".equals(path))
            {
                this.skip(1);
            } else if ("POST".equals(method) && "/v1/me/player/previous".equals(path))
            {
                this.skip(-1);
            } else if ("PUT".equals(method) && "/v1/me/player/volume".equals(path))
            {
                this.volume = Integer.parseInt(query.get("volume_percent"));
            } else if ("PUT".equals(method) && "/v1/me/player/repeat".equals(path))
            {
                this.repeat = query.get("state");
            } else if ("PUT".equals(method) && "/v1/me/player/shuffle".equals(path))
            {
                this.shuffle = Boolean.parseBoolean(query.get("state"));
            } else if ("POST".equals(method) && "/v1/me/player/queue".equals(path) && indexOf(query.getOrDefault("uri", "").replace("spotify:track:", "")) >= 0)
            {
                this.queue.add(indexOf(query.get("uri").replace("spotify:track:", "")));
            } else {
                this.json(exchange, 404, new JSONObject().put("error", new JSONObject().put("status", 404).put("message", "Not found")));
                return;
            }
        }
        if (answer == null)
            this.respond(exchange, 204, null, null);
        else
            this.json(exchange, 200, answer);
    }

    private void json(HttpExchange exchange, int status, JSONObject body) throws IOException
    {
        this.respond(exchange, status, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void respond(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException
    {
        if (contentType != null)
            exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body == null ? -1 : body.length);
        if (body != null)
        {
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(body);
            }
        }
        exchange.close();
    }

    public static void main(String[] args) throws IOException
    {
        SpotifyWebApiStandIn api = new SpotifyWebApiStandIn(args[1]);
        api.start(Integer.parseInt(args[0]));
        System.out.println("Spotify Web API stand-in at http://127.0.0.1:" + api.getPort() + "/ for token " + args[1]);
    }
}
