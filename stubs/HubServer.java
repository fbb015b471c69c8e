/*
 * Stand-in for the hub's cloud server (webapp_control.php and the logo) and for the hub's own
 * setup network (/save), for runs and tests on this machine; not the real server. It keeps each
 * known hub's state in memory and answers the app's calls from it. The hub's side is played
 * through /hub: ?id=ID&zone=N&open=1|0 opens or closes zone N (opening one while armed raises the
 * alarm), ?id=ID&duplicate=1 makes the next pairing report "already paired".
 *
 * Run: java stubs/HubServer.java PORT HUB_ID [HUB_ID ...]   (listens on 127.0.0.1)
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.imageio.ImageIO;

public class HubServer {

    /** One hub as the cloud knows it. */
    private static class Hub {
        int state;              // 0 disarmed, 1 armed, 2 alarm
        int remotes, sensors;
        int pairStatus;         // 0 none, 1 paired, 2 already paired
        boolean nextDuplicate;
        final boolean[] zones = new boolean[4];
        String names = "";
        String gsm = "";
        final Deque<String> history = new ArrayDeque<>();

        void log(String event) {
            history.addFirst(LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")) + "  " + event);
        }

        String read() {
            StringBuilder sb = new StringBuilder(state + "," + remotes + "," + sensors + "," + pairStatus + ",0");
            for (boolean open : zones) sb.append(open ? ",1" : ",0");
            return sb.append("|ONLINE").toString();
        }
    }

    private final Map<String, Hub> hubs = new ConcurrentHashMap<>();
    private final HttpServer server;

    public HubServer(int port, String... ids) throws IOException {
        for (String id : ids) hubs.put(id, new Hub());
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/webapp_control.php", ex -> answer(ex, control(query(ex))));
        server.createContext("/hub", ex -> answer(ex, hubSide(query(ex))));
        server.createContext("/save", ex -> answer(ex, save(query(ex))));
        server.createContext("/wp-content/uploads/logo.png", this::logo);
    }

    public HubServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** A reply: HTTP status and body. */
    private record Reply(int status, String body) {
        static Reply ok(String body) {
            return new Reply(200, body);
        }
    }

    private synchronized Reply control(Map<String, String> q) {
        Hub hub = hubs.get(q.getOrDefault("id", ""));
        if (hub == null) return new Reply(404, "Unknown device");
        if ("read".equals(q.get("device"))) return Reply.ok(hub.read());
        if (q.containsKey("get_names")) return Reply.ok(hub.names);
        if (q.containsKey("get_history")) return Reply.ok(String.join("\n", hub.history));
        if (q.containsKey("set_names")) {
            hub.names = q.get("set_names");
            hub.log("Names updated");
            return Reply.ok("OK");
        }
        if (q.containsKey("set_gsm")) {
            hub.gsm = q.get("set_gsm");
            hub.log("GSM numbers set: " + hub.gsm);
            return Reply.ok("OK");
        }
        String action = q.getOrDefault("action", "");
        switch (action) {
            case "on" -> { hub.state = 1; hub.log("Armed"); }
            case "off" -> { hub.state = 0; hub.log("Disarmed"); }
            case "PAIR_R", "PAIR_S" -> {
                boolean remote = action.equals("PAIR_R");
                if (hub.nextDuplicate) {
                    hub.nextDuplicate = false;
                    hub.pairStatus = 2;
                    hub.log((remote ? "Remote" : "Sensor") + " already paired");
                } else {
                    hub.pairStatus = 1;
                    int n = remote ? ++hub.remotes : ++hub.sensors;
                    hub.log((remote ? "Remote " : "Sensor ") + n + " paired");
                }
            }
            case "EXIT_PAIR" -> { hub.pairStatus = 0; hub.log("Pairing ended"); }
            case "CLEAR_R" -> { hub.remotes = 0; hub.log("All remotes removed"); }
            case "CLEAR_S" -> { hub.sensors = 0; hub.log("All sensors removed"); }
            case "SYNC_GSM" -> hub.log("GSM numbers sent to hub: " + hub.gsm);
            case "RESET_WIFI" -> hub.log("Wi-Fi settings reset");
            default -> { return new Reply(400, "Unknown request"); }
        }
        return Reply.ok("OK");
    }

    private synchronized Reply hubSide(Map<String, String> q) {
        Hub hub = hubs.get(q.getOrDefault("id", ""));
        if (hub == null) return new Reply(404, "Unknown device");
        if (q.containsKey("duplicate")) hub.nextDuplicate = true;
        if (q.containsKey("zone")) {
            int n = Integer.parseInt(q.get("zone"));
            boolean open = "1".equals(q.get("open"));
            if (n < 1 || n > 4) return new Reply(400, "Zones are 1 to 4");
            hub.zones[n - 1] = open;
            hub.log("Zone " + n + (open ? " opened" : " closed"));
            if (open && hub.state == 1) {
                hub.state = 2;
                hub.log("ALARM: zone " + n);
            }
        }
        return Reply.ok(hub.read());
    }

    /** The hub's setup network takes the home Wi-Fi's name and password. */
    private static Reply save(Map<String, String> q) {
        String ssid = q.getOrDefault("ssid", "");
        if (ssid.isEmpty()) return new Reply(400, "No SSID");
        return Reply.ok("Saved " + ssid + ", rebooting");
    }

    private void logo(HttpExchange ex) throws IOException {
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(0x2563EB));
        g.fillRect(0, 0, 64, 64);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        ex.getResponseHeaders().set("Content-Type", "image/png");
        send(ex, 200, png.toByteArray());
    }

    private static Map<String, String> query(HttpExchange ex) {
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            q.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return q;
    }

    private static void answer(HttpExchange ex, Reply reply) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        send(ex, reply.status(), reply.body().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, byte[] body) throws IOException {
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("usage: java stubs/HubServer.java PORT HUB_ID [HUB_ID ...]");
            System.exit(2);
        }
        String[] ids = java.util.Arrays.copyOfRange(args, 1, args.length);
        HubServer hub = new HubServer(Integer.parseInt(args[0]), ids).start();
        System.out.println("Stand-in hub server on http://127.0.0.1:" + hub.port() + " for " + String.join(", ", ids));
    }
}
