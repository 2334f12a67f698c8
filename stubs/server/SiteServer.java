// Replacement of the site's server, which can't be had here: a small working server on the JDK's
// own HTTP server, on a loopback address and a free port. It answers the app's API calls
// (POST /api/<name>, form fields, JSON {success, res, errors, meta}) from the data in site.json
// beside it, keeps sessions in memory under the "callenor" cookie, and serves the files the data
// names (avatar, release) from this folder. Tests and the start run it in-process.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SiteServer {

    static final String SESSION_COOKIE = "callenor";
    static final File DIR = new File("stubs/server");

    public final JSONObject data;
    /** The API calls and the debug reports received, in order. */
    public final List<String> calls = new CopyOnWriteArrayList<>();
    public final List<String> reports = new CopyOnWriteArrayList<>();
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final Map<String, String> streamKeys = new HashMap<>();
    private final HttpServer http;

    static class Session {
        String token = "";
        JSONObject user;
    }

    /** A request that the server refuses with these errors. */
    static class Refusal extends Exception {
        final boolean tokenExpire;

        Refusal(String message, boolean tokenExpire) {
            super(message);
            this.tokenExpire = tokenExpire;
        }
    }

    public SiteServer() throws IOException, JSONException {
        data = new JSONObject(new String(Files.readAllBytes(new File(DIR, "site.json").toPath()), StandardCharsets.UTF_8));
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public String uri() {
        return "http://" + http.getAddress().getAddress().getHostAddress() + ":" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/api/")) {
                api(exchange, path.substring(5));
            } else {
                file(exchange, path);
            }
        } catch (Exception e) {
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private void file(HttpExchange exchange, String path) throws IOException {
        File file = new File(DIR, new File(path).getName());
        if (!path.startsWith("/files/") || !file.isFile()) {
            send(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        send(exchange, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
    }

    private void api(HttpExchange exchange, String name) throws IOException, JSONException {
        Map<String, String> cookies = cookies(exchange);
        Map<String, String> form = form(new String(readAll(exchange), StandardCharsets.UTF_8));
        String sessionId = cookies.get(SESSION_COOKIE);
        Session session = sessionId == null ? null : sessions.get(sessionId);
        calls.add(name);

        JSONObject answer = new JSONObject();
        try {
            JSONObject res;
            if (name.equals("bootApp")) {
                if (session == null) {
                    sessionId = UUID.randomUUID().toString().replace("-", "");
                    session = new Session();
                    sessions.put(sessionId, session);
                    setCookie(exchange, sessionId, false);
                }
                session.token = UUID.randomUUID().toString();
                res = boot(session, cookies.get("mobileApp"));
            } else {
                if (session == null || !session.token.equals(form.get("_token"))) {
                    throw new Refusal("Токен устарел", true);
                }
                switch (name) {
                    case "login": res = login(session, form); break;
                    case "loginSocial": res = loginSocial(session, form); break;
                    case "logout": session.user = null; res = new JSONObject(); break;
                    case "debug": reports.add(form.get("mess")); res = new JSONObject(); break;
                    case "streamerConnection": res = streamerConnection(session, form); break;
                    default:
                        send(exchange, 404, "text/plain", new byte[0]);
                        return;
                }
                if ("1".equals(form.get("remember")) && session.user != null) {
                    setCookie(exchange, sessionId, true);
                }
            }
            answer.put("success", true).put("res", res).put("errors", new JSONArray());
        } catch (Refusal refusal) {
            answer.put("success", false).put("errors", new JSONArray().put(refusal.getMessage()))
                    .put("meta", new JSONObject().put("token_expire", refusal.tokenExpire));
        }
        send(exchange, 200, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    private JSONObject boot(Session session, String appSignature) throws JSONException {
        JSONObject release = data.getJSONObject("release");
        // The signature is "<package>/<flavour>/<version code>/<version name>".
        String[] signature = appSignature == null ? new String[0] : appSignature.split("/");
        int appCode = signature.length > 2 && signature[2].matches("\\d+") ? Integer.parseInt(signature[2]) : 0;
        JSONObject lastVersion = new JSONObject()
                .put("version_code", release.getInt("version_code"))
                .put("version_name", release.getString("version_name"))
                .put("url", uri() + release.getString("file"))
                .put("new", release.getInt("version_code") > appCode);
        JSONObject res = new JSONObject()
                .put("config", data.getJSONObject("config"))
                .put("token", session.token)
                .put("last_version", lastVersion);
        if (session.user != null) {
            res.put("user", publicUser(session.user));
        }
        return res;
    }

    private JSONObject login(Session session, Map<String, String> form) throws Refusal, JSONException {
        JSONArray users = data.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            JSONObject user = users.getJSONObject(i);
            if (user.getString("login").equalsIgnoreCase(String.valueOf(form.get("login")))
                    && user.getString("password").equals(form.get("password"))) {
                session.user = user;
                return new JSONObject().put("user", publicUser(user));
            }
        }
        throw new Refusal("Неверный e-mail или пароль", false);
    }

    /** Finds the user by the network identity or the e-mail, else registers one from the fields. */
    private JSONObject loginSocial(Session session, Map<String, String> form) throws Refusal, JSONException {
        String network = form.get("network");
        String uid = form.get("uid");
        String email = form.get("email");
        if (network == null || uid == null) {
            throw new Refusal("Нет данных соц. сети", false);
        }
        String identity = network + ":" + uid;
        JSONArray users = data.getJSONArray("users");
        JSONObject found = null;
        for (int i = 0; i < users.length() && found == null; i++) {
            JSONObject user = users.getJSONObject(i);
            if (identity.equals(user.optString("social")) || (email != null && email.equalsIgnoreCase(user.getString("login")))) {
                found = user;
            }
        }
        if (found == null) {
            String nickname = form.get("first_name");
            found = new JSONObject().put("id", users.length() + 1).put("login", email == null ? identity : email)
                    .put("nickname", nickname == null ? identity : nickname).put("alias", network + uid)
                    .put("avatar", "/files/avatar.png").put("social", identity);
            users.put(found);
        }
        session.user = found;
        return new JSONObject().put("user", publicUser(found));
    }

    private JSONObject streamerConnection(Session session, Map<String, String> form) throws Refusal, JSONException {
        if (session.user == null) {
            throw new Refusal("Нужно войти", false);
        }
        if (session.user.optJSONObject("room") == null) {
            throw new Refusal("У вас нет комнаты", false);
        }
        if (!"rtmp".equals(form.get("type"))) {
            throw new Refusal("Неизвестный тип трансляции", false);
        }
        JSONArray servers = data.getJSONArray("servers");
        JSONArray list = new JSONArray();
        if (servers.length() == 0) {
            // No server to stream to: no connection.
            return new JSONObject().put("servers", list);
        }
        JSONObject chosen = servers.getJSONObject(0);
        for (int i = 0; i < servers.length(); i++) {
            JSONObject server = servers.getJSONObject(i);
            list.put(new JSONObject().put("id", server.getInt("id")).put("name", server.getString("name")));
        }
        String serverId = form.get("server_id");
        if (serverId != null) {
            chosen = null;
            for (int i = 0; i < servers.length(); i++) {
                if (serverId.equals(servers.getJSONObject(i).optString("id"))) {
                    chosen = servers.getJSONObject(i);
                }
            }
            if (chosen == null) {
                throw new Refusal("Сервер не найден", false);
            }
        }
        String alias = session.user.getString("alias");
        synchronized (streamKeys) {
            if (!streamKeys.containsKey(alias)) {
                streamKeys.put(alias, alias + "-" + UUID.randomUUID().toString().substring(0, 8));
            }
        }
        // A server without a host gives no address.
        String host = chosen.getString("host");
        String uri = host.isEmpty() ? "" : "rtmp://" + host + "/live/" + streamKeys.get(alias);
        return new JSONObject().put("connection", new JSONObject().put("uri", uri)).put("servers", list);
    }

    private static JSONObject publicUser(JSONObject user) throws JSONException {
        JSONObject copy = new JSONObject(user.toString());
        copy.remove("password");
        copy.remove("social");
        return copy;
    }

    /** The session cookie lasts 30 days once a log-in asked to be remembered. */
    private static void setCookie(HttpExchange exchange, String sessionId, boolean remember) {
        exchange.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + "=" + sessionId + "; Path=/"
                + (remember ? "; Max-Age=2592000" : ""));
    }

    private static Map<String, String> cookies(HttpExchange exchange) {
        Map<String, String> cookies = new HashMap<>();
        for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", new ArrayList<String>())) {
            for (String pair : header.split(";")) {
                String[] kv = pair.trim().split("=", 2);
                if (kv.length == 2) {
                    cookies.put(kv[0], kv[1]);
                }
            }
        }
        return cookies;
    }

    private static Map<String, String> form(String body) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) {
                form.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
            }
        }
        return form;
    }

    private static byte[] readAll(HttpExchange exchange) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = exchange.getRequestBody().read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
