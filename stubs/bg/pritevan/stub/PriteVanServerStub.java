// Stand-in for the PriteVan server, which can't be had here: a small HTTP server on 127.0.0.1
// (a free port) that logs a user in, holds the tasks added to it and answers the app's poll
// GET /api/notifications/tasks?since_id=N to a logged-in session cookie alone (401 otherwise).
package bg.pritevan.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PriteVanServerStub {
    private static final Pattern SINCE_ID = Pattern.compile("(?:^|&)since_id=(-?\\d+)");

    private final HttpServer http;
    private final Set<String> sessions = new HashSet<>();
    private final List<JSONObject> tasks = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();

    public PriteVanServerStub() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/api/notifications/tasks", this::answerTasks);
        http.start();
    }

    public String base() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** Logs a user in and returns the session cookie the server sets: pritevan_session=... */
    public synchronized String login() {
        String cookie = "pritevan_session=" + Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
        sessions.add(cookie);
        return cookie;
    }

    /** Adds a task, open or done; null fields are left out of its notification. Returns its id. */
    public synchronized long addTask(String title, String body, String clientName, String location,
                                     String assignedEmployees, String targetTab, boolean open) throws JSONException {
        long id = tasks.size() + 1;
        tasks.add(new JSONObject().put("id", id).put("title", title).put("body", body)
                .put("client_name", clientName).put("location", location)
                .put("assigned_employees", assignedEmployees).put("target_tab", targetTab)
                .put("open", open));
        return id;
    }

    private void answerTasks(HttpExchange exchange) throws IOException {
        int code = 401;
        String answer = "{\"error\":\"unauthorized\"}";
        synchronized (this) {
            if (loggedIn(exchange.getRequestHeaders().getFirst("Cookie"))) {
                String query = exchange.getRequestURI().getRawQuery();
                Matcher since = SINCE_ID.matcher(query == null ? "" : query);
                long sinceId = since.find() ? Long.parseLong(since.group(1)) : 0;
                JSONArray items = new JSONArray();
                int open = 0;
                for (JSONObject task : tasks) {
                    if (task.optBoolean("open")) open++;
                    if (task.optLong("id") > sinceId) items.put(task);
                }
                try {
                    answer = new JSONObject().put("latest_id", tasks.size()).put("badge_count", open)
                            .put("notifications", items).toString();
                    code = 200;
                } catch (JSONException e) {
                    throw new IOException(e);
                }
            }
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private boolean loggedIn(String cookieHeader) {
        if (cookieHeader == null) return false;
        for (String cookie : cookieHeader.split(";")) {
            if (sessions.contains(cookie.trim())) return true;
        }
        return false;
    }
}
