/*
 * Loads seed.json into one in-memory JSON tree when built, binds an HTTP server to the loopback
 * address, and lets each action class register handlers by name through on(); all registration
 * happens in the constructor before http.start(). Each POST path without its leading slash selects
 * a handler. The USER_ID header is looked up in the users table, and the handler runs while
 * holding the server's lock, so handlers change db one at a time. Answers are wrapped in
 * CODE/DATA/ERROR unless a handler returns RawAnswer. A Refused becomes CODE 400 inside an HTTP
 * 200 reply, every string beginning with /img/ is rewritten to a full address on this server, and
 * unchecked exceptions give HTTP 500.
 */
package mallstub;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * Replacement of the mall's server, for tests and the start: it answers the app's actions
 * (HTTP POST with a JSON body, see shared/CONVENTIONS.md) from the seed data in seed.json beside
 * it, loaded fresh at each start, and keeps its state in memory. GET /img/... serves the images
 * beside it (Images).
 */
public class MallServer {
    /** A call the server refuses: answered with CODE 400 and this text as ERROR. */
    public static class Refused extends Exception {
        public Refused(String message) {
            super(message);
        }
    }

    /** One request: its JSON body and the user named by the USER_ID header (null when none). */
    public static class Request {
        public final JSONObject body;
        public final JSONObject user;

        Request(JSONObject body, JSONObject user) {
            this.body = body;
            this.user = user;
        }

        public JSONObject needUser() throws Refused {
            if (user == null) {
                throw new Refused("请先登录");
            }
            return user;
        }
    }

    public interface Action {
        Object run(Request request) throws Refused;
    }

    public final JSONObject db;
    public final File dir;
    public final Images images;
    private final Map<String, Action> actions = new HashMap<>();
    private final HttpServer http;
    private final String base;

    public static MallServer start(int port) throws IOException {
        return new MallServer(port, new File(System.getProperty("mall.stub.dir", "stubs/server")));
    }

    private MallServer(int port, File dir) throws IOException {
        this.dir = dir;
        db = JSON.parseObject(new String(Files.readAllBytes(new File(dir, "seed.json").toPath()), StandardCharsets.UTF_8));
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        base = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
        images = new Images(new File(dir, "img"));
        http.setExecutor(Executors.newCachedThreadPool());
        http.createContext("/", this::handle);
        Users.register(this);
        Catalog.register(this);
        Notes.register(this);
        Orders.register(this);
        Groups.register(this);
        Carts.register(this);
        Shares.register(this);
        http.start();
    }

    public void on(String action, Action handler) {
        actions.put(action, handler);
    }

    public String address() {
        return base;
    }

    public void stop() {
        http.stop(0);
    }

    public JSONObject userById(String id) {
        for (Object o : db.getJSONArray("users")) {
            JSONObject user = (JSONObject) o;
            if (user.getString("USER_ID").equals(id)) {
                return user;
            }
        }
        return null;
    }

    /** The entry of a seed table whose key field has the given value, or null. */
    public JSONObject find(String table, String key, Object value) {
        for (Object o : db.getJSONArray(table)) {
            JSONObject row = (JSONObject) o;
            if (String.valueOf(row.get(key)).equals(String.valueOf(value))) {
                return row;
            }
        }
        return null;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if ("GET".equals(exchange.getRequestMethod()) && path.startsWith("/img/")) {
                byte[] body = images.serve(path.substring(5), exchange.getRequestURI().getRawQuery());
                boolean info = "imageInfo".equals(exchange.getRequestURI().getRawQuery());
                send(exchange, body == null ? 404 : 200, info ? "application/json" : "image/png",
                        body == null ? new byte[0] : body);
                return;
            }
            Action action = actions.get(path.substring(1));
            if (action == null) {
                send(exchange, 404, "text/plain", ("no action " + path).getBytes(StandardCharsets.UTF_8));
                return;
            }
            String text = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
            JSONObject body = text.trim().isEmpty() ? new JSONObject() : JSON.parseObject(text);
            String userId = exchange.getRequestHeaders().getFirst("USER_ID");
            JSONObject answer = new JSONObject(true);
            synchronized (this) {
                try {
                    Object data = action.run(new Request(body, userId == null ? null : userById(userId)));
                    if (data instanceof RawAnswer) {
                        answer = ((RawAnswer) data).answer;
                    } else {
                        answer.put("CODE", 200);
                        answer.put("DATA", data);
                        answer.put("ERROR", "");
                    }
                } catch (Refused refused) {
                    answer.put("CODE", 400);
                    answer.put("DATA", null);
                    answer.put("ERROR", refused.getMessage());
                }
                answer = (JSONObject) withAddress(answer);
            }
            send(exchange, 200, "application/json; charset=utf-8",
                    JSON.toJSONString(answer).getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** An answer sent as it is, for the actions whose answer has no CODE/DATA envelope. */
    public static class RawAnswer {
        final JSONObject answer;

        public RawAnswer(JSONObject answer) {
            this.answer = answer;
        }
    }

    /** A copy of the answer in which every image path ("/img/...") is a full address. */
    private Object withAddress(Object value) {
        if (value instanceof JSONObject) {
            JSONObject copy = new JSONObject(true);
            for (Map.Entry<String, Object> e : ((JSONObject) value).entrySet()) {
                copy.put(e.getKey(), withAddress(e.getValue()));
            }
            return copy;
        }
        if (value instanceof JSONArray) {
            JSONArray copy = new JSONArray();
            for (Object o : (JSONArray) value) {
                copy.add(withAddress(o));
            }
            return copy;
        }
        if (value instanceof String && ((String) value).startsWith("/img/")) {
            return base + ((String) value).substring(1);
        }
        return value;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        }
        exchange.close();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8900;
        MallServer server = start(port);
        System.out.println("mall stub server at " + server.address());
    }
}
