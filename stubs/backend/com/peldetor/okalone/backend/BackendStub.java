package com.peldetor.okalone.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the app's backend (https://api.vendor.example/), which can't be had here. A small
 * HTTPS server on localhost with a self-signed certificate (localhost.p12 beside this file) that
 * keeps each worker's state in memory, loaded from workers.json: login by PIN, shift statuses,
 * high risk, messages, man down, location sync and timed activities, answering the JSON the app
 * reads. The app is pointed at it by the okalone.api system property.
 */
public class BackendStub {
    static final String DIR = "stubs/backend/";

    private final HttpsServer server;
    private final List<JSONObject> workers = new ArrayList<>();

    public BackendStub() throws Exception {
        JSONArray data = new JSONArray(new String(Files.readAllBytes(Paths.get(DIR + "workers.json")), StandardCharsets.UTF_8));
        for (int i = 0; i < data.length(); i++) {
            JSONObject worker = new JSONObject().put("profile", data.getJSONObject(i));
            worker.put("working", false).put("help", false).put("last_checkin_unix", 0).put("high_risk_time", 0)
                    .put("messages", new JSONArray()).put("locations", new JSONArray()).put("activity", new JSONObject().put("active", false));
            workers.add(worker);
        }
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(DIR + "localhost.p12")) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509");
        keys.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.start();
    }

    /** The base URL to give the app as okalone.api. */
    public String url() {
        return "https://localhost:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /** The live state of the worker with this PIN (its data file entry under "profile"), or null. */
    public synchronized JSONObject worker(String pin) {
        return find("pin", pin);
    }

    private JSONObject find(String key, String value) {
        for (JSONObject worker : workers) {
            if (worker.optJSONObject("profile").optString(key).equals(value)) {
                return worker;
            }
        }
        return null;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String answer;
        try {
            Map<String, String> params = form(exchange.getRequestURI().getRawQuery());
            params.putAll(form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            synchronized (this) {
                answer = answer(exchange.getRequestURI().getPath().substring(1), params).toString();
            }
        } catch (JSONException e) {
            answer = "{\"error\": \"Bad request: " + e.getMessage().replace("\"", "'") + "\"}";
        }
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> form(String text) {
        Map<String, String> params = new HashMap<>();
        if (text != null && !text.isEmpty()) {
            for (String pair : text.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private static JSONObject error(String reason) throws JSONException {
        return new JSONObject().put("error", reason);
    }

    private static JSONObject done() throws JSONException {
        return new JSONObject().put("status", "done");
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private JSONObject answer(String path, Map<String, String> params) throws JSONException {
        if (path.equals("login")) {
            JSONObject worker = find("pin", params.getOrDefault("pin", ""));
            return worker == null ? error("Unknown PIN") : profile(worker).put("error", "");
        }
        JSONObject worker = find("token", params.getOrDefault("token", ""));
        if (worker == null) {
            return error("Unknown token");
        }
        if (path.startsWith("status/")) {
            return status(worker, path.substring(7), params);
        }
        if (path.startsWith("activity/")) {
            return activity(worker, path.substring(9), params);
        }
        if (path.equals("sync2024") || path.equals("refresh2024")) {
            return sync(worker, params);
        }
        return error("Unknown endpoint " + path);
    }

    private static JSONObject profile(JSONObject worker) throws JSONException {
        return new JSONObject(worker.getJSONObject("profile").toString());
    }

    private static JSONObject status(JSONObject worker, String action, Map<String, String> params) throws JSONException {
        boolean running = worker.getBoolean("working") || worker.getBoolean("help");
        switch (action) {
            case "start":
                if (worker.getBoolean("working")) {
                    return error("Your shift has already started");
                }
                worker.put("working", true).put("help", false);
                break;
            case "ok":
            case "helpok":
            case "end":
                if (!running) {
                    return error("You have no shift or help request running");
                }
                if (action.equals("end")) {
                    worker.put("working", false).put("activity", new JSONObject().put("active", false));
                }
                if (!action.equals("ok")) {
                    worker.put("help", false);
                }
                break;
            case "help":
                worker.put("help", true);
                break;
            case "highrisk":
                worker.put("high_risk_time", Long.parseLong(params.getOrDefault("time", "0")));
                worker.put("last_checkin_unix", now());
                return done();
            case "message":
                worker.getJSONArray("messages").put(params.getOrDefault("message", ""));
                return done();
            case "mandown":
                worker.put("man_down", new JSONObject().put("on", Boolean.parseBoolean(params.get("on")))
                        .put("secs", Integer.parseInt(params.getOrDefault("secs", "0"))));
                return done();
            default:
                return error("Unknown action " + action);
        }
        if (!action.equals("help")) {
            worker.put("high_risk_time", 0);
        }
        if (params.containsKey("shortcut_type")) {
            worker.put("last_shortcut_type", params.get("shortcut_type"));
        }
        worker.put("last_status", action).put("last_checkin_unix", now());
        return done();
    }

    private static JSONObject sync(JSONObject worker, Map<String, String> params) throws JSONException {
        JSONArray saved = new JSONArray();
        JSONObject locations = new JSONObject(params.getOrDefault("locations", "{}"));
        for (Iterator<String> keys = locations.keys(); keys.hasNext(); ) {
            JSONObject location = locations.getJSONObject(keys.next());
            worker.getJSONArray("locations").put(location);
            saved.put(location.getString("id"));
        }
        if (params.containsKey("device")) {
            worker.put("device", new JSONObject(params.get("device")));
        }
        if (params.containsKey("man_down")) {
            worker.put("man_down", new JSONObject(params.get("man_down")));
        }
        long highRiskTime = worker.getLong("high_risk_time");
        JSONObject activity = worker.getJSONObject("activity");
        long due = worker.getLong("last_checkin_unix") + worker.getJSONObject("profile").getInt("check_in_freq") * 60L;
        if (highRiskTime > 0) {
            due = highRiskTime;
        } else if (activity.getBoolean("active")) {
            due = activity.getLong("end_at_unix");
        }
        JSONObject status = new JSONObject()
                .put("last_checkin_unix", worker.getLong("last_checkin_unix"))
                .put("working", worker.getBoolean("working"))
                .put("help", worker.getBoolean("help"))
                .put("highrisk", highRiskTime > 0)
                .put("checkin_due_unix", due)
                .put("activity", activity);
        return new JSONObject()
                .put("worker", profile(worker))
                .put("saved_locations", saved)
                .put("status", status);
    }

    private static JSONObject activity(JSONObject worker, String action, Map<String, String> params) throws JSONException {
        JSONObject activity = worker.getJSONObject("activity");
        if (action.equals("create")) {
            JSONObject request = new JSONObject(params.getOrDefault("activity", "{}"));
            long start = now();
            long end;
            if (request.has("minutes")) {
                String[] length = request.getString("minutes").split(" ");
                double amount = Double.parseDouble(length[0]);
                end = start + Math.round(amount * (length[1].startsWith("hr") ? 3600 : 60));
            } else {
                Calendar endTime = Calendar.getInstance();
                try {
                    endTime.setTime(new SimpleDateFormat("h:mm a").parse(request.getString("end_time")));
                } catch (java.text.ParseException e) {
                    return error("Bad end time " + request.getString("end_time"));
                }
                Calendar today = Calendar.getInstance();
                today.set(Calendar.HOUR_OF_DAY, endTime.get(Calendar.HOUR_OF_DAY));
                today.set(Calendar.MINUTE, endTime.get(Calendar.MINUTE));
                today.set(Calendar.SECOND, 0);
                if (today.getTimeInMillis() / 1000 <= start) {
                    today.add(Calendar.DATE, 1);
                }
                end = today.getTimeInMillis() / 1000;
            }
            activity = new JSONObject().put("active", true).put("name", request.getString("name"))
                    .put("start_at_unix", start).put("end_at_unix", end);
            worker.put("working", true).put("high_risk_time", 0);
        } else if (!activity.getBoolean("active")) {
            return error("No timed activity is running");
        } else if (action.equals("extend")) {
            int extend = new JSONObject(params.getOrDefault("activity", "{}")).getInt("extend");
            activity.put("end_at_unix", activity.getLong("end_at_unix") + extend * 60L);
            worker.put("high_risk_time", 0);
        } else if (action.equals("complete") || action.equals("cancel")) {
            worker.put("activity", new JSONObject().put("active", false).put("ended", action));
            worker.put("last_checkin_unix", now());
            return done();
        } else {
            return error("Unknown activity action " + action);
        }
        SimpleDateFormat local = new SimpleDateFormat("h:mm a");
        activity.put("minutes", String.valueOf((activity.getLong("end_at_unix") - activity.getLong("start_at_unix")) / 60))
                .put("start_at_local", local.format(activity.getLong("start_at_unix") * 1000))
                .put("end_at_local", local.format(activity.getLong("end_at_unix") * 1000));
        worker.put("activity", activity).put("last_checkin_unix", now());
        return new JSONObject().put("activity", activity);
    }
}
