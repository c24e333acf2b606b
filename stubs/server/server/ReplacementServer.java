// Replacement server standing in for the app's backend, which can't be had: starts every port the app's URLs name.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import static server.Http.obj;

/**
 * Runs on 127.0.0.1 only: 8801 main API ({@link MainApi}), 8009 class-work API, 8100 avatars, 8080 portal
 * pages, 1883 MQTT broker (Moquette), 8010 ChatService WebSocket ({@link ImSocket}).
 * Seed file: system property {@code server.seed}, default {@code stubs/server/seed.json}.
 */
public final class ReplacementServer {
    static final String HOST = "127.0.0.1";

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        Store store = Store.load(Path.of(System.getProperty("server.seed", "stubs/server/seed.json")));

        Properties mqtt = new Properties();
        mqtt.setProperty("host", HOST);
        mqtt.setProperty("port", "1883");
        mqtt.setProperty("allow_anonymous", "false");
        mqtt.setProperty("websocket_port", "disabled");
        mqtt.setProperty("persistence_enabled", "false");
        mqtt.setProperty("telemetry_enabled", "false");
        store.broker = new Server();
        // the SDK connects as its account with its latest session id (checkuserpwd), see Store.imConnect
        store.broker.startServer(new MemoryConfig(mqtt), java.util.Collections.emptyList(), null, (clientId, user, password) -> {
            synchronized (store) {
                return store.imConnect(clientId, user, password);
            }
        }, null);
        new ImSocket(store, 8010).start();

        http(8009, ex -> classWork(ex, store));
        http(8100, ex -> avatar(ex, store));
        http(8080, ex -> portal(ex, store));
        http(8801, new ChatApi(store, new SpaceApi(store, new MainApi(store)))); // last: TestServer waits for this port

        System.out.println("ReplacementServer ready: 8801 8009 8100 8080 1883 8010");
    }

    private static void http(int port, HttpHandler handler) throws IOException {
        HttpServer s = HttpServer.create(new InetSocketAddress(HOST, port), 0);
        s.createContext("/", handler);
        s.setExecutor(Executors.newCachedThreadPool());
        s.start();
    }

    /** Port 8009, the class-work API. GET /api/login?userid=N -> {token, user{id,name,type,classes[{clazz{id,remoteId,name}}]}}. */
    private static void classWork(HttpExchange ex, Store store) throws IOException {
        Map<String, String> p = Http.params(ex);
        switch (ex.getRequestURI().getPath()) {
            case "/api/login": {
                Map<String, Object> reply = null;
                synchronized (store) {
                    Store.Account a = store.byId(p.getOrDefault("userid", ""));
                    if (a != null) {
                        List<Object> classes = new ArrayList<>();
                        for (Store.Clazz c : store.classesOf(a)) {
                            classes.add(obj("clazz", obj("id", c.id, "remoteId", c.id, "name", c.name)));
                        }
                        // class-work user type: 1 teacher, 2 parent
                        reply = obj("token", store.issue(store.classTokens, a),
                                "user", obj("id", a.id, "name", a.name, "type", a.teacher() ? 1 : 2, "classes", classes));
                    }
                }
                if (reply == null) Http.json(ex, 401, obj("code", 401, "error", "unknown user"));
                else Http.json(ex, 200, reply);
                return;
            }
            default:
                Http.notFound(ex);
        }
    }

    private static final Pattern USER_IN_PATH = Pattern.compile("/(\\d{1,18})[^/]*$");

    /** Port 8100: /classSpace/upload/header/[small|mid|big/]<userId>[_size].jpg -> a small generated image; else 404. */
    private static void avatar(HttpExchange ex, Store store) throws IOException {
        String path = ex.getRequestURI().getPath();
        Matcher m = USER_IN_PATH.matcher(path);
        boolean known;
        synchronized (store) {
            known = m.find() && store.byId(Long.parseLong(m.group(1))) != null;
        }
        if (!known) {
            Http.notFound(ex);
            return;
        }
        long id = Long.parseLong(m.group(1));
        BufferedImage img = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.getHSBColor((id % 12) / 12f, 0.5f, 0.9f));
        g.fillRect(0, 0, 48, 48);
        g.setColor(Color.WHITE);
        g.fillOval(14, 8, 20, 20);
        g.fillOval(6, 30, 36, 30);
        g.dispose();
        boolean png = path.endsWith(".png");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, png ? "png" : "jpg", out);
        Http.send(ex, 200, png ? "image/png" : "image/jpeg", out.toByteArray());
    }

    /** Port 8080: GET /timetable?userid=N -> the timetable of each of that account's classes; a small HTML page for any other path. */
    private static void portal(HttpExchange ex, Store store) throws IOException {
        String path = ex.getRequestURI().getPath().replace("&", "&amp;").replace("<", "&lt;");
        String title = "电子校园", body = "<p>" + path + "</p>";
        if (path.equals("/timetable")) {
            Map<String, String> p = Http.params(ex);
            StringBuilder days = null;
            synchronized (store) {
                Store.Account a = store.byId(p.getOrDefault("userid", ""));
                if (a != null) {
                    days = new StringBuilder();
                    for (Store.Clazz c : store.classesOf(a)) {
                        days.append("<h2>").append(c.school).append(c.name).append("</h2>");
                        for (String day : c.timetable) days.append("<p>").append(day).append("</p>");
                    }
                }
            }
            if (days == null) {
                Http.notFound(ex);
                return;
            }
            title = "课程表";
            body = days.toString();
        }
        String html = "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + title + "</title></head>"
                + "<body><h1>" + title + "</h1>" + body + "</body></html>";
        Http.send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }
}
