// Replacement for the servers the app calls, which can't be had here, all over https: the sign-in API
// (auth.example), the profile API (profiles.example:8081), the images host (images.host.example) and the chat
// socket (ChatServer, chat.host.example). It keeps users, tokens, profiles, favorites, notifications, feedback and
// photos in memory and computes each answer from them. stubs/hosts points the host names at this machine.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import org.java_websocket.server.DefaultSSLWebSocketServerFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class Servers {

    public static final int PAGE = 10;
    static final String IMAGES = "https://images.host.example/apps/simple_asian/images/";
    // the profile keys that profile_update stores
    static final String[] PROFILE_KEYS = {"bio", "gender", "looking_for_male", "looking_for_female", "place",
            "looking_for_age_start", "looking_for_age_end", "birth_date", "gcm_reg_id"};

    public static class User {
        public final String name, password, email;
        public final String melonToken = UUID.randomUUID().toString(), simpleToken = UUID.randomUUID().toString();
        public final Map<String, String> profile = new HashMap<>();
        public final Set<String> favorites = new LinkedHashSet<>();
        public final List<JSONObject> notifications = new ArrayList<>();
        public final Map<String, String> gcmIds = new HashMap<>();
        public byte[] photo;
        public long lastSeen;

        User(String name, String password, String email) {
            this.name = name;
            this.password = password;
            this.email = email;
        }

        String get(String key) {
            return profile.getOrDefault(key, "");
        }
    }

    interface Api {
        Object answer(String path, Map<String, String> params) throws Exception;
    }

    private static Servers instance;

    public final Map<String, User> users = new LinkedHashMap<>();
    public final List<String[]> feedback = new ArrayList<>();
    public ChatServer chat;
    private final JSONArray places;

    private Servers() throws IOException, JSONException {
        places = new JSONArray(new String(Files.readAllBytes(Paths.get("stubs/places.json")), UTF_8));
    }

    public static synchronized Servers start() throws Exception {
        if (instance == null) {
            instance = new Servers();
            instance.listen();
        }
        return instance;
    }

    private void listen() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("stubs.keystore"))) {
            keyStore.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        HttpsServer auth = HttpsServer.create(new InetSocketAddress("auth.example", 443), 0);
        auth.setHttpsConfigurator(new HttpsConfigurator(ssl));
        auth.createContext("/api/1/", exchange -> serve(exchange, this::auth));
        HttpsServer profiles = HttpsServer.create(new InetSocketAddress("profiles.example", 8081), 0);
        profiles.setHttpsConfigurator(new HttpsConfigurator(ssl));
        profiles.createContext("/api/1/simple_asian/", exchange -> serve(exchange, this::profiles));
        HttpsServer images = HttpsServer.create(new InetSocketAddress("images.host.example", 443), 0);
        images.setHttpsConfigurator(new HttpsConfigurator(ssl));
        images.createContext("/apps/simple_asian/images/", this::image);

        auth.start();
        profiles.start();
        images.start();
        chat = new ChatServer(this, new InetSocketAddress("chat.host.example", 443));
        chat.setWebSocketFactory(new DefaultSSLWebSocketServerFactory(ssl));
        chat.start();
    }

    public synchronized User createUser(String name, String password, String email) {
        User user = new User(name, password, email);
        users.put(name, user);
        return user;
    }

    synchronized User byToken(String token, boolean melon) {
        for (User user : users.values()) {
            if ((melon ? user.melonToken : user.simpleToken).equals(token)) {
                return user;
            }
        }
        return null;
    }

    private static JSONObject error(String error) throws JSONException {
        return new JSONObject().put("error", error);
    }

    private static JSONObject success(boolean success) throws JSONException {
        return new JSONObject().put("success", success);
    }

    private synchronized Object auth(String path, Map<String, String> p) throws JSONException {
        String username = p.getOrDefault("username", "");
        User user = users.get(username);
        switch (path) {
            case "/api/1/create_user":
                if (username.isEmpty() || p.getOrDefault("password", "").isEmpty()) {
                    return error("missing_fields");
                }
                if (user != null) {
                    return error("username_not_available");
                }
                return new JSONObject().put("token", createUser(username, p.get("password"), p.get("email")).melonToken);
            case "/api/1/get_user_token":
                if (user == null || !user.password.equals(p.get("password"))) {
                    return error("wrong_username_or_password");
                }
                return new JSONObject().put("token", user.melonToken);
            case "/api/1/update_gcm_id_with_namespace":
                user = byToken(p.get("token"), true);
                if (user == null) {
                    return error("invalid_token");
                }
                user.gcmIds.put(p.get("namespace"), p.get("gcm_reg_id"));
                return success(true);
        }
        return null;
    }

    private synchronized Object profiles(String path, Map<String, String> p) throws JSONException {
        String call = path.substring("/api/1/simple_asian/".length());
        if (call.startsWith("get_profile_info/")) {
            User user = users.get(call.substring("get_profile_info/".length()));
            return user == null ? error("not_found") : profile(user, true);
        }
        List<User> all = new ArrayList<>(users.values());
        switch (call) {
            case "get_places":
                return places;
            case "latest_profiles":
                Collections.reverse(all);
                return profiles(all, p);
            case "search_profiles":
                all.removeIf(user -> !matches(user, p));
                return profiles(all, p);
            case "search_profile_with_username":
                String part = p.getOrDefault("username", "").toLowerCase();
                all.removeIf(user -> !user.name.toLowerCase().contains(part));
                return profiles(all, p);
            case "melon_signin":
                User user = byToken(p.get("melon_token"), true);
                return user == null ? error("invalid_token") : new JSONObject().put("token", user.simpleToken);
        }

        User me = byToken(p.get("token"), false);
        if (me == null) {
            return error("invalid_token");
        }
        User other = users.get(p.getOrDefault("favorited_username", ""));
        switch (call) {
            case "update_last_seen":
                me.lastSeen = System.currentTimeMillis();
                if (p.containsKey("gcm_reg_id")) {
                    me.profile.put("gcm_reg_id", p.get("gcm_reg_id"));
                }
                return success(true);
            case "profile_update":
                for (String key : PROFILE_KEYS) {
                    if (p.containsKey(key)) {
                        me.profile.put(key, p.get(key));
                    }
                }
                return success(true);
            case "profile_photo_update":
                if (!p.containsKey("photo")) {
                    return error("no_photo");
                }
                me.photo = p.get("photo").getBytes(ISO_8859_1);
                return success(true);
            case "favorite_add":
                if (other == null) {
                    return error("not_found");
                }
                if (me.favorites.add(other.name)) {
                    other.notifications.add(new JSONObject().put("text", me.name + " added you to favorites")
                            .put("click_type", "profile").put("click_value", me.name)
                            .put("created_at", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())));
                }
                return success(true);
            case "favorite_delete":
                return success(me.favorites.remove(p.getOrDefault("favorited_username", "")));
            case "is_favorited":
                return new JSONObject().put("is_favorited", me.favorites.contains(p.getOrDefault("favorited_username", "")));
            case "favorite_list":
                all.removeIf(user -> !me.favorites.contains(user.name));
                return profiles(all, p);
            case "favorited_me_list":
                all.removeIf(user -> !user.favorites.contains(me.name));
                return profiles(all, p);
            case "notification_list":
                List<JSONObject> notifications = new ArrayList<>(me.notifications);
                Collections.reverse(notifications);
                return new JSONArray(notifications);
            case "feedback_add":
                feedback.add(new String[]{me.name, p.get("text")});
                return success(true);
        }
        return null;
    }

    private static boolean matches(User user, Map<String, String> p) {
        for (String key : new String[]{"gender", "place"}) {
            if (p.containsKey(key) && !p.get(key).equals(user.get(key))) {
                return false;
            }
        }
        for (String key : new String[]{"looking_for_male", "looking_for_female"}) {
            if ("1".equals(p.get(key)) && !"1".equals(user.get(key))) {
                return false;
            }
        }
        String birthDate = user.get("birth_date");
        if (p.containsKey("birth_date_start") && birthDate.compareTo(p.get("birth_date_start")) < 0
                || p.containsKey("birth_date_end") && (birthDate.isEmpty() || birthDate.compareTo(p.get("birth_date_end")) > 0)) {
            return false;
        }
        if (p.containsKey("looking_for_age")) {
            int age = Integer.parseInt(p.get("looking_for_age"));
            String start = user.get("looking_for_age_start"), end = user.get("looking_for_age_end");
            return (start.isEmpty() || Integer.parseInt(start) <= age) && (end.isEmpty() || age <= Integer.parseInt(end));
        }
        return true;
    }

    // one page of profiles, from the offset given
    private JSONArray profiles(List<User> list, Map<String, String> p) throws JSONException {
        int offset = Math.min(Integer.parseInt(p.getOrDefault("offset", "0")), list.size());
        JSONArray page = new JSONArray();
        for (User user : list.subList(offset, Math.min(offset + PAGE, list.size()))) {
            page.put(profile(user, false));
        }
        return page;
    }

    private JSONObject profile(User user, boolean full) throws JSONException {
        String place = "";
        for (int i = 0; i < places.length(); i++) {
            if (places.getJSONObject(i).getString("Code").equals(user.get("place"))) {
                place = places.getJSONObject(i).getString("Name");
            }
        }
        JSONObject profile = new JSONObject().put("username", user.name).put("bio", user.get("bio"))
                .put("birth_date", user.get("birth_date")).put("place", place)
                .put("photo", user.photo == null ? "" : IMAGES + (full ? "profile/" : "profile_50/") + user.name + ".jpg");
        return full ? profile.put("gender", user.get("gender")) : profile;
    }

    private void image(HttpExchange exchange) throws IOException {
        Matcher m = Pattern.compile("/apps/simple_asian/images/profile(_50)?/(.+)\\.jpg").matcher(exchange.getRequestURI().getPath());
        byte[] photo = null;
        synchronized (this) {
            if (m.matches() && users.containsKey(m.group(2))) {
                photo = users.get(m.group(2)).photo;
            }
        }
        exchange.getResponseHeaders().set("Content-Type", "image/jpeg");
        send(exchange, photo == null ? 404 : 200, photo == null ? new byte[0] : photo);
    }

    private static void serve(HttpExchange exchange, Api api) throws IOException {
        try {
            Object answer = api.answer(exchange.getRequestURI().getPath(), params(exchange));
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            send(exchange, answer == null ? 404 : 200, String.valueOf(answer == null ? error("unknown_call") : answer).getBytes(UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, new byte[0]);
        }
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Cache-Control", "no-store");
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    // the query's and the body's parameters: url-encoded, or multipart with files kept byte for byte in ISO-8859-1
    static Map<String, String> params(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        form(exchange.getRequestURI().getRawQuery(), params);
        String body = new String(exchange.getRequestBody().readAllBytes(), ISO_8859_1);
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        if (!type.startsWith("multipart/form-data")) {
            form(body, params);
            return params;
        }
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
        for (String part : body.split(Pattern.quote(boundary))) {
            int headersEnd = part.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(part);
            if (headersEnd < 0 || !name.find() || name.start() > headersEnd) {
                continue;
            }
            String value = part.substring(headersEnd + 4, part.length() - 2);
            boolean file = part.substring(0, headersEnd).contains("filename=");
            params.put(name.group(1), file ? value : new String(value.getBytes(ISO_8859_1), UTF_8));
        }
        return params;
    }

    static void form(String encoded, Map<String, String> params) {
        if (encoded == null || encoded.isEmpty()) {
            return;
        }
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            params.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), UTF_8));
        }
    }
}
