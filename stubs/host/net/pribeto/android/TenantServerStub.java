/*
 * Every request under /api/android/ goes to one handler, which picks the reply by path suffix and
 * method. A body that is not JSON, or an after value that is not a number, gives 400 with {}. Any
 * other path gives 404. Notification ids are the list size plus one, so ?after=N returns those
 * numbered above N.
 */
package net.pribeto.android;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the tenant's server, which can't be had here: an HTTP server on 127.0.0.1 serving
 * api/android/version (the version it was started with), api/android/devices (registrations kept) and
 * api/android/notifications (GET after an id; POST {"title", "message", "url"} adds one).
 */
public class TenantServerStub implements Closeable {
    public final List<JSONObject> devices = new CopyOnWriteArrayList<>();
    private final List<JSONObject> notifications = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    public TenantServerStub(int port, int versionCode) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/android/", ex -> {
            int status = 200;
            JSONObject out = new JSONObject();
            try {
                boolean post = "POST".equals(ex.getRequestMethod());
                JSONObject in = post ? new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)) : null;
                String path = ex.getRequestURI().getPath(), query = String.valueOf(ex.getRequestURI().getQuery());
                if (path.endsWith("/version")) out.put("version_code", versionCode).put("version_name", String.format("V%03d", versionCode)).put("apk_url", url() + "download/pribeto.apk");
                else if (path.endsWith("/devices") && post) devices.add(in);
                else if (path.endsWith("/notifications") && post) { notifications.add(in.put("id", notifications.size() + 1)); out.put("id", notifications.size()); }
                else if (path.endsWith("/notifications")) {
                    long after = 0;
                    for (String kv : query.split("&")) if (kv.startsWith("after=")) after = Long.parseLong(kv.substring(6));
                    JSONArray list = new JSONArray();
                    for (JSONObject n : notifications) if (n.getLong("id") > after) list.put(n);
                    out.put("notifications", list);
                } else status = 404;
            } catch (Exception e) { status = 400; }
            byte[] body = out.toString().getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(status, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
    }

    public String url() { return "http://127.0.0.1:" + server.getAddress().getPort() + "/"; }
    public void addNotification(String title, String message, String url) throws Exception { notifications.add(new JSONObject().put("id", notifications.size() + 1).put("title", title).put("message", message).put("url", url)); }
    @Override public void close() { server.stop(0); }

    /** java TenantServerStub PORT VERSION_CODE: runs until stopped. */
    public static void main(String[] args) throws Exception {
        System.out.println("Tenant server stand-in on " + new TenantServerStub(Integer.parseInt(args[0]), Integer.parseInt(args[1])).url());
    }
}
