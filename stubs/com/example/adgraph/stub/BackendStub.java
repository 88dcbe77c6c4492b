/*
 * Stand-in for the app's backend server, which can't be had here. It listens on this machine and
 * keeps what is submitted in memory. The licence check (validate_activation,
 * get_activation_details_by_contactNumber) always refuses. The mini website endpoints store and
 * answer in the JSON shapes that MiniWebsiteActivity writes and reads.
 * Run on its own: mvn -q test-compile exec:java (port 8765, or the first argument).
 */
package com.example.adgraph.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Serves one JDK HttpServer context on the loopback address only, and passes every request to a
 * synchronized dispatcher that chooses its reply by path and never by HTTP method. Any exception
 * while handling, such as a malformed JSON body or a missing contact_number, becomes a 400 JSON
 * error carrying the exception text. A submission replaces the whole stored site for its contact
 * number and keeps only the old theme colour. It turns the user name into a lowercase hyphenated
 * URL, so "My Shop!" becomes "my-shop-". Products without an id get a running number that restarts
 * at 1 for each new instance.
 */
public class BackendStub {
    public static final int PORT = 8765;

    private final HttpServer server;
    /** Stored mini websites by contact number. */
    private final Map<String, JSONObject> sites = new LinkedHashMap<>();
    private int nextProductId = 1;

    private BackendStub(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (Exception e) {
                send(exchange, 400, "application/json", "{\"status\":\"error\",\"message\":" + JSONObject.quote(String.valueOf(e)) + "}");
            }
        });
        server.start();
    }

    public static BackendStub start(int port) throws IOException {
        return new BackendStub(port);
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
        start(port);
        System.out.println("Backend stand-in listening on http://localhost:" + port + "/");
    }

    private synchronized void handle(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (path.equals("/validate_activation") || path.equals("/get_activation_details_by_contactNumber")) {
            sendJson(exchange, 403, new JSONObject().put("status", "error").put("message", "Activation refused"));
        } else if (path.startsWith("/get_business_details_by_contact_number/")) {
            JSONObject site = sites.get(lastSegment(path));
            if (site == null) {
                sendJson(exchange, 404, new JSONObject().put("status", "error").put("message", "No details found"));
            } else {
                sendJson(exchange, 200, new JSONObject().put("status", "success").put("data", site));
            }
        } else if (path.equals("/submit_mini_website")) {
            sendJson(exchange, 200, new JSONObject().put("status", "success").put("data", submit(new JSONObject(body))));
        } else if (path.equals("/update_theme_color")) {
            JSONObject request = new JSONObject(body);
            JSONObject site = siteByUrl(request.optString("mini_website_url"));
            if (site == null) {
                sendJson(exchange, 404, new JSONObject().put("status", "error").put("message", "Unknown mini website"));
            } else {
                site.put("theme_color", request.getString("theme_color"));
                sendJson(exchange, 200, new JSONObject().put("status", "success"));
            }
        } else if (path.startsWith("/username_validation/")) {
            String name = lastSegment(path);
            boolean exists = false;
            for (JSONObject site : sites.values()) exists |= site.optString("user_name").equalsIgnoreCase(name);
            sendJson(exchange, 200, new JSONObject().put("exists", exists));
        } else if (path.startsWith("/site/") && siteByUrl(lastSegment(path)) != null) {
            send(exchange, 200, "text/html; charset=utf-8", page(siteByUrl(lastSegment(path))));
        } else {
            sendJson(exchange, 404, new JSONObject().put("status", "error").put("message", "Not found"));
        }
    }

    /** Stores the submitted site under its contact number and returns its mini website URL. */
    private String submit(JSONObject request) throws Exception {
        String contact = request.getString("contact_number");
        String url = request.getString("user_name").trim().toLowerCase().replaceAll("[^a-z0-9]+", "-");
        JSONObject old = sites.get(contact);
        JSONObject site = new JSONObject(request.toString());
        site.remove("isUpdate");
        site.put("mini_website_url", url);
        site.put("theme_color", old == null ? "#ec3835" : old.optString("theme_color"));
        site.put("logo_path", dataUri(site.remove("logo")));
        site.put("qrCode_path", dataUri(site.remove("qrCode")));
        JSONArray products = site.optJSONArray("products");
        for (int i = 0; products != null && i < products.length(); i++) {
            JSONObject product = products.getJSONObject(i);
            if (!product.has("id")) product.put("id", String.valueOf(nextProductId++));
        }
        sites.put(contact, site);
        return url;
    }

    private static String dataUri(Object base64) {
        return base64 == null || base64.toString().isEmpty() ? "" : "data:image/jpeg;base64," + base64;
    }

    private JSONObject siteByUrl(String url) {
        for (JSONObject site : sites.values()) {
            if (site.optString("mini_website_url").equals(url)) return site;
        }
        return null;
    }

    private static String page(JSONObject site) {
        StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>")
                .append(escape(site.optString("business_name"))).append("</title></head><body style=\"border-top:12px solid ")
                .append(escape(site.optString("theme_color"))).append("\"><h1>").append(escape(site.optString("business_name"))).append("</h1>");
        for (String key : new String[]{"owner_name", "natureOfBusiness", "about", "ourSpecialities", "address", "contact_number", "email"}) {
            if (!site.optString(key).isEmpty()) html.append("<p>").append(escape(site.optString(key))).append("</p>");
        }
        return html.append("</body></html>").toString();
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String lastSegment(String path) {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    private static void sendJson(HttpExchange exchange, int status, JSONObject json) throws IOException {
        send(exchange, status, "application/json", json.toString());
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
