/*
 * Stand-in for the app's shop server, which can't be had: a small working replacement on the JDK's HTTP server.
 * Every action the app calls answers {"error_code", "error_message", "data"} from an in-memory store seeded from
 * seed.json. Routing is on the path only: ".../<Controller>/<action>", the controller matched without case or
 * underscores, the action without case.
 */
package com.pelnodor.franchise.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class ShopServer {

    /** One action of the API: answers the data of a successful call, or throws {@link ApiError}. */
    public interface Action {
        Object run(Req req) throws ApiError;
    }

    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    final Store store;
    private final Map<String, Action> actions = new HashMap<>();
    private final Path uploads;
    private HttpServer http;
    private String base = "";

    public ShopServer(Store store) {
        this.store = store;
        try {
            uploads = Files.createTempDirectory("shop-uploads");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        UserApi.register(this);
        HomeApi.register(this);
        GoodsApi.register(this);
        CartApi.register(this);
        OrderApi.register(this);
        AddressApi.register(this);
        CouponApi.register(this);
        CommentApi.register(this);
        ServiceApi.register(this);
        MessageApi.register(this);
        FinanceApi.register(this);
        TeamApi.register(this);
        EnjoyApi.register(this);
        FindApi.register(this);
    }

    /** Registers an action under its controller and action name, as the app spells them. */
    void on(String controller, String action, Action run) {
        actions.put(key(controller, action), run);
    }

    static String key(String controller, String action) {
        return controller.replace("_", "").toLowerCase(Locale.ROOT) + "/" + action.toLowerCase(Locale.ROOT);
    }

    /** The address of this server, e.g. http://127.0.0.1:8080, for links it hands out. */
    String base() {
        return base;
    }

    /** Starts on the port (0: a free one) and answers the port. */
    public int start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        base = "http://127.0.0.1:" + http.getAddress().getPort();
        store.pictureUrls(base);
        http.start();
        return http.getAddress().getPort();
    }

    /** The newest SMS code sent to the mobile (the console stands in for the SMS gateway), or null. */
    public String smsCode(String mobile) {
        synchronized (store) {
            String code = null;
            for (JsonObject c : store.where("sms_codes", c -> Store.str(c, "mobile").equals(mobile))) code = Store.str(c, "code");
            return code;
        }
    }

    public void stop() {
        if (http != null) http.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        try {
            if (path.startsWith("/uploads/")) {
                Path file = uploads.resolve(path.substring("/uploads/".length()).replace("/", ""));
                if (Files.isRegularFile(file)) {
                    send(ex, 200, "image/png", Files.readAllBytes(file));
                } else {
                    send(ex, 404, "text/plain", new byte[0]);
                }
                return;
            }
            if (path.startsWith("/source/")) {
                // Seeded images (e.g. the splash ad) have no art here: a plain placeholder picture.
                java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(360, 640, java.awt.image.BufferedImage.TYPE_INT_RGB);
                java.awt.Graphics g = img.getGraphics();
                g.setColor(new java.awt.Color(0x8B, 0xB3, 0x7A));
                g.fillRect(0, 0, 360, 640);
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                javax.imageio.ImageIO.write(img, "png", png);
                send(ex, 200, "image/png", png.toByteArray());
                return;
            }
            String[] parts = path.split("/");
            Action action = parts.length >= 2 ? actions.get(key(parts[parts.length - 2], parts[parts.length - 1])) : null;
            if (action == null) {
                send(ex, 404, "text/plain", ("no action " + path).getBytes(StandardCharsets.UTF_8));
                return;
            }
            Req req = new Req(this, read(ex));
            parseForm(ex.getRequestURI().getRawQuery(), req.params);
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("multipart/form-data")) {
                parseMultipart(req, type);
            } else if (type != null && type.startsWith("application/json")) {
                JsonObject o = GSON.fromJson(new String(req.body, StandardCharsets.UTF_8), JsonObject.class);
                if (o != null) o.entrySet().forEach(e -> req.params.put(e.getKey(), e.getValue().getAsString()));
            } else {
                parseForm(new String(req.body, StandardCharsets.UTF_8), req.params);
            }
            JsonObject out = new JsonObject();
            try {
                Object data;
                synchronized (store) {
                    data = action.run(req);
                }
                out.addProperty("error_code", 0);
                out.addProperty("error_message", "");
                out.add("data", GSON.toJsonTree(data));
            } catch (ApiError e) {
                out.addProperty("error_code", e.code);
                out.addProperty("error_message", e.getMessage());
                out.add("data", GSON.toJsonTree(e.data));
            }
            send(ex, 200, "application/json; charset=utf-8", GSON.toJson(out).getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static byte[] read(HttpExchange ex) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            return in.readAllBytes();
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static void parseForm(String form, Map<String, String> into) {
        if (form == null || form.isEmpty()) return;
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    /** Form fields go to the params; each file is stored and its URL put in the params under its field name. */
    private void parseMultipart(Req req, String type) throws IOException {
        String boundary = "--" + type.substring(type.indexOf("boundary=") + "boundary=".length()).replace("\"", "");
        String body = new String(req.body, StandardCharsets.ISO_8859_1);
        for (String part : body.split(java.util.regex.Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) continue;
            String head = part.substring(0, split);
            String content = part.substring(split + 4, Math.max(split + 4, part.length() - 2));
            String name = attribute(head, "name");
            String file = attribute(head, "filename");
            if (name == null) continue;
            if (file == null) {
                req.params.put(name, new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            } else {
                String stored = System.nanoTime() + "-" + file.replaceAll("[^A-Za-z0-9._-]", "_");
                Files.write(uploads.resolve(stored), content.getBytes(StandardCharsets.ISO_8859_1));
                req.params.put(name, base + "/uploads/" + stored);
                req.files.put(name, base + "/uploads/" + stored);
            }
        }
    }

    private static String attribute(String head, String name) {
        int at = head.indexOf(" " + name + "=\"");
        if (at < 0) at = head.indexOf(";" + name + "=\"");
        if (at < 0) return null;
        int start = at + name.length() + 3;
        return head.substring(start, head.indexOf('"', start));
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 && !args[0].isEmpty() ? Integer.parseInt(args[0]) : 8080;
        ShopServer server = new ShopServer(Store.seeded());
        server.start(port);
        System.out.println("shop server on " + server.base());
    }
}
