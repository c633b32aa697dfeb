// Stand-in for the tracking backend: a plain JDK https server answering the app's requests from the data in Store.
package trackingserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Runs an HTTPS server, one per JVM, whose single handler takes every path, merges query and
 * form-body parameters, and routes each request under a lock on the instance to a reply built from
 * the in-memory Store, with the Store and the pending-code map shared by all handlers. Replies are
 * plain text or JSON strings; a reply beginning with "<" is sent as HTML, an unknown path gives
 * 404 and a RuntimeException gives 500. Most routes check a username and password against
 * Store.users and only touch devices whose owner field matches. Sign-up and add-device first
 * validate the request, then keep it under a random Base64 token and pass a six-digit code to
 * SmsGateway.send. verify_otp.php accepts that token and code, drops the request after three wrong
 * codes, and on success assigns an unowned device matched by QR id and serial. start() must run
 * first; reset() calls it, then reloads the seed under the same lock and clears SmsGateway.
 */
public class TrackingServer {
    private static final String[] LIST_KEYS = {"vehicle", "imei", "reg_number", "vehicle_type", "sim_number",
            "sim_operator", "driver_name", "driver_mobile", "dev_hw", "dev_sw", "activation_date", "expiry_date",
            "recharge_date", "sim_bill_cycle", "maint_date", "fc_date", "insur_date", "battery_warn", "initail_odo", "km_alert"};
    // In the order of Store.stats' figures.
    private static final List<String> SUMMARIES = Arrays.asList("/kms_summary.php", "/v_run_hours_summary.php",
            "/v_idle_hours_summary.php", "/engine_idle_hours_summary.php", "/overspeed_count_summary.php", "/stop_count_summary.php");
    private static final String USERNAME = "[A-Za-z0-9_.]{4,30}";
    private static TrackingServer instance;

    private final List<HttpServer> servers = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private Store store;

    /** Starts the server once per JVM on 127.0.0.1, https only (the app sends its credentials), port from trackingserver.https.port. */
    public static synchronized TrackingServer start() {
        if (instance == null) {
            TrackingServer s = new TrackingServer();
            try {
                s.store = load();
                String host = System.getProperty("trackingserver.host", "127.0.0.1");
                HttpsServer https = HttpsServer.create(new InetSocketAddress(host, Integer.getInteger("trackingserver.https.port", 443)), 0);
                char[] password = "changeit".toCharArray();
                KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                keys.init(KeyStore.getInstance(new File(System.getProperty("trackingserver.keystore", "target/stub.jks")), password), password);
                SSLContext ssl = SSLContext.getInstance("TLS");
                ssl.init(keys.getKeyManagers(), null, null);
                https.setHttpsConfigurator(new HttpsConfigurator(ssl));
                s.serve(https);
            } catch (Exception e) {
                s.servers.forEach(h -> h.stop(0));
                throw new IllegalStateException("The tracking server did not start", e);
            }
            instance = s;
        }
        return instance;
    }

    public static synchronized void stop() {
        if (instance != null) instance.servers.forEach(h -> h.stop(0));
        instance = null;
    }

    /** Puts the data back to the seed (tracks placed relative to now) and forgets the codes sent. */
    public static void reset() {
        TrackingServer s = start();
        synchronized (s) {
            s.store = load();
        }
        SmsGateway.clear();
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("Tracking server listening on 127.0.0.1 (https)");
        Thread.currentThread().join();
    }

    private static Store load() {
        try {
            return new Store(Paths.get(System.getProperty("trackingserver.seed", "stubs/server/seed.txt")), System.currentTimeMillis());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private void serve(HttpServer server) {
        server.createContext("/", this::handle);
        server.start();
        servers.add(server);
    }

    private void handle(HttpExchange ex) throws IOException {
        Map<String, String> p = form(ex.getRequestURI().getRawQuery());
        p.putAll(form(new String(ex.getRequestBody().readAllBytes(), UTF_8)));
        String reply;
        int code = 200;
        try {
            synchronized (this) {
                reply = route(ex.getRequestURI().getPath(), p);
            }
        } catch (RuntimeException e) {
            code = 500;
            reply = "Server error: " + e;
        }
        if (reply == null) {
            code = 404;
            reply = "Not found";
        }
        byte[] body = reply.getBytes(UTF_8);
        ex.getResponseHeaders().set("Content-Type", (reply.startsWith("<") ? "text/html" : "text/plain") + "; charset=utf-8");
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private String route(String path, Map<String, String> p) {
        switch (path) {
            case "/app_list_new.php": return listNew(p);
            case "/app_list_back.php": return user(p, "u_name", "pass") == null ? "Invalid Credentials" : json(listRows(arg(p, "u_name")));
            case "/app_live.php": return live(p);
            case "/add_to_fcm.php": return addToFcm(p);
            case "/get_fuel_data.php": return fuelData(p);
            case "/app_play.php": return play(p, false);
            case "/app_play_jcb.php": return play(p, true);
            case "/mobile_session.php": return travelReport(p);
            case "/tools/api/login.php": return insertLink(p);
            case "/trackboss_user/check_available.php": {
                String name = arg(p, "username");
                return !name.matches(USERNAME) ? "invalid data" : store.users.containsKey(name) ? "no" : "yes";
            }
            case "/trackboss_user/app_sign_up.php": return signUp(p);
            case "/trackboss_user/app_add_device.php": return addDevice(p);
            case "/trackboss_user/verify_otp.php": return verifyOtp(p);
            default: return SUMMARIES.contains(path) ? summary(arg(p, "username"), SUMMARIES.indexOf(path)) : null;
        }
    }

    private String listNew(Map<String, String> p) {
        Map<String, String> u = user(p, "u_name", "pass");
        if (u == null) return "Invalid Credentials";
        if (!arg(p, "version").matches("\\d{1,9}") || Integer.parseInt(arg(p, "version")) < Integer.parseInt(store.value("settings", "min_version", "value")))
            return "update";
        List<Object> rows = listRows(u.get("username"));
        if (rows.isEmpty()) return "nodata";
        return json(map("data", rows, "payment", map("pay_enforce", u.get("pay_enforce"), "pay_from", u.get("pay_from"))));
    }

    private List<Object> listRows(String username) {
        List<Object> rows = new ArrayList<>();
        for (Map<String, String> d : devicesOf(username)) {
            Map<String, String> row = new LinkedHashMap<>();
            for (String k : LIST_KEYS) row.put(k, d.get(k));
            rows.add(row);
        }
        return rows;
    }

    private String live(Map<String, String> p) {
        Map<String, String> u = user(p, "u_name", "pass");
        if (u == null) return "Invalid Credentials";
        List<Object> out = new ArrayList<>();
        for (Map<String, String> d : devicesOf(u.get("username"))) {
            if (!arg(p, "imei").equals("ALL") && !arg(p, "imei").equals(d.get("imei"))) continue;
            List<Store.Point> t = store.points(d.get("imei"), Long.MIN_VALUE, Long.MAX_VALUE);
            long now = System.currentTimeMillis();
            Store.Point last = t.isEmpty() ? new Store.Point(now, 0, 0, 0, false, "") : t.get(t.size() - 1);
            int still = t.size() - 1;
            while (still > 0 && t.get(still - 1).lat == last.lat && t.get(still - 1).lng == last.lng) still--;
            Map<String, Object> r = sensors(d, last);
            r.putAll(map("imei", d.get("imei"), "vehicle", d.get("vehicle"), "lat", last.lat, "lng", last.lng,
                    "status", last.ign ? "1" : "0", "idle_flag", last.ign ? "Y" : "N", "speed", last.speed,
                    "time", Store.format(still < 0 ? last.time : t.get(still).time), "idle_time", last.idle, "s_lites", "",
                    "ex_date", d.get("expiry_date"), "rtc_date", Store.format(Math.max(now, last.time)),
                    "f_s", "fuel_level".equals(d.get("sensor")) ? "Y" : "N", "f_s_file", d.get("f_s_file")));
            out.add(r);
        }
        return out.isEmpty() ? "nodata" : json(out);
    }

    /** The sensor keys of a point: the device's own sensor carries the value, the others are empty. */
    private static Map<String, Object> sensors(Map<String, String> d, Store.Point p) {
        Map<String, Object> r = map("c_volt", d.get("c_volt"), "t_height", d.get("t_height"));
        for (String k : new String[]{"temp", "fuel_level", "jcb_rig"}) r.put(k, k.equals(d.get("sensor")) ? p.sensor : "");
        return r;
    }

    private String addToFcm(Map<String, String> p) {
        String token = arg(p, "reg_id");
        if (!store.users.containsKey(arg(p, "username")) || token.isEmpty()) return "invalid data";
        Set<String> tokens = store.pushTokens.computeIfAbsent(arg(p, "username"), k -> new LinkedHashSet<>());
        if (arg(p, "notify").equals("1")) tokens.add(token);
        else tokens.remove(token);
        return "done";
    }

    private String fuelData(Map<String, String> p) {
        Map<String, String> u = user(p, "u_name", "pass");
        if (u == null) return "Invalid Credentials";
        String table = store.value("fuel_tables", arg(p, "f_s_file"), "table");
        if (owned(u, arg(p, "imei")) == null || table == null) return "nodata";
        Map<String, Object> m = new LinkedHashMap<>();
        for (String pair : table.split(",")) m.put(pair.split(":")[0], pair.split(":")[1]);
        return json(List.of(m));
    }

    private String play(Map<String, String> p, boolean sensors) {
        Map<String, String> u = user(p, "u_name", "pass");
        if (u == null) return "Invalid credentials";
        Map<String, String> d = owned(u, arg(p, "imei"));
        if (d == null) return "nodata";
        List<Object> out = new ArrayList<>();
        for (Store.Point pt : store.points(d.get("imei"), Store.parse(arg(p, "s_d")), Store.parse(arg(p, "e_d")))) {
            Map<String, Object> r = sensors(d, pt);
            if (!sensors) r = map("speed", pt.speed, "idle_time", pt.idle, "temp", r.get("temp"));
            r.putAll(map("datetime", Store.format(pt.time), "lat", pt.lat, "lng", pt.lng));
            out.add(r);
        }
        return out.isEmpty() ? "nodata" : json(out);
    }

    /** ReportPage's table: a header row of the month's days, then per vehicle each day's figure so far and the total. */
    private String summary(String username, int figure) {
        if (!store.users.containsKey(username)) return "nodata";
        LocalDate today = Store.day(System.currentTimeMillis());
        List<Object> rows = new ArrayList<>();
        Map<String, Object> head = map("c1", "Vehicle No.");
        for (int d = 1; d <= today.lengthOfMonth(); d++) head.put("c" + (d + 1), d);
        head.put("c33", "Total");
        rows.add(head);
        for (Map<String, String> dev : devicesOf(username)) {
            Map<String, Object> row = map("c1", dev.get("vehicle"));
            double total = 0;
            for (int d = 1; d <= today.getDayOfMonth(); d++) {
                double v = dayStats(dev, today.withDayOfMonth(d))[figure];
                row.put("c" + (d + 1), figure(figure, v));
                total += v;
            }
            row.put("c33", figure(figure, total));
            rows.add(row);
        }
        return json(rows);
    }

    private double[] dayStats(Map<String, String> d, LocalDate day) {
        return Store.stats(store.points(d.get("imei"), Store.start(day), Store.start(day.plusDays(1)) - 1), Integer.parseInt(d.get("speed_limit")));
    }

    private static String figure(int figure, double v) {
        if (figure == 0) return String.format(Locale.ROOT, "%.1f", v);
        long s = (long) v;
        return figure > 3 ? String.valueOf(s) : String.format(Locale.ROOT, "%02d:%02d:%02d", s / 3600, s / 60 % 60, s % 60);
    }

    private String travelReport(Map<String, String> p) {
        Map<String, String> u = user(p, "username", "password");
        if (u == null) return "<html><body><h3>Login failed</h3><p>Invalid username or password.</p></body></html>";
        LocalDate today = Store.day(System.currentTimeMillis());
        StringBuilder b = new StringBuilder("<html><head><meta name=\"viewport\" content=\"width=device-width\"></head><body><h3>Travel Report ")
                .append(today.format(Store.DAY)).append("</h3><table border=\"1\" cellpadding=\"4\"><tr><th>Vehicle</th><th>Distance (km)</th>"
                        + "<th>Start</th><th>End</th><th>Running</th><th>Stops</th></tr>");
        for (Map<String, String> d : devicesOf(u.get("username"))) {
            List<Store.Point> pts = store.points(d.get("imei"), Store.start(today), Store.start(today.plusDays(1)) - 1);
            String start = "-", end = "-";
            for (int i = 0; i < pts.size(); i++) {
                if (pts.get(i).speed == 0) continue;
                if (start.equals("-")) start = Store.format(pts.get(i).time).substring(11);
                end = Store.format(pts.get(Math.min(i + 1, pts.size() - 1)).time).substring(11);
            }
            double[] s = dayStats(d, today);
            b.append("<tr><td>").append(d.get("vehicle").replace("&", "&amp;").replace("<", "&lt;")).append("</td><td>").append(figure(0, s[0]))
                    .append("</td><td>").append(start).append("</td><td>").append(end).append("</td><td>").append(figure(1, s[1]))
                    .append("</td><td>").append(figure(5, s[5])).append("</td></tr>");
        }
        return b.append("</table></body></html>").toString();
    }

    private String insertLink(Map<String, String> p) {
        if (!arg(p, "action").equals("insert_link")) return "invalid action";
        if (arg(p, "u_name").isEmpty() || arg(p, "imei").isEmpty() || arg(p, "exp_date").isEmpty()) return "incomplete data";
        if (!store.devices.containsKey(arg(p, "imei"))) return "invalid device";
        if (Store.parse(arg(p, "exp_date")) == Long.MIN_VALUE) return "invalid date";
        store.links.add(map("code", arg(p, "u_name"), "imei", arg(p, "imei"), "exp_date", arg(p, "exp_date")));
        return "link is gentrated";
    }

    private String signUp(Map<String, String> p) {
        if (anyEmpty(p, "username", "num1", "numx", "qrc", "slno", "vname")) return "incomplete data";
        if (!arg(p, "username").matches(USERNAME) || !arg(p, "num1").matches("\\d{10}") || !arg(p, "num1").equals(arg(p, "numx")))
            return "insufficient data";
        if (store.users.containsKey(arg(p, "username"))) return "username already exist";
        return stock(p) == null ? "invalid device" : sendCode("add_user", p, arg(p, "numx"));
    }

    private String addDevice(Map<String, String> p) {
        if (anyEmpty(p, "username", "pass", "num", "qrc", "slno", "vname")) return "incomplete data";
        if (!arg(p, "num").matches("\\d{10}")) return "insufficient data";
        boolean noUser = user(p, "username", "pass") == null, noDevice = stock(p) == null;
        if (noUser && noDevice) return "username not exist and invalid device";
        return noUser ? "username not exist" : noDevice ? "invalid device" : sendCode("add_device", p, arg(p, "num"));
    }

    /** Keeps the request under a fresh opaque token and texts a 6-digit code for verify_otp.php. */
    private String sendCode(String kind, Map<String, String> p, String number) {
        byte[] bytes = new byte[18];
        random.nextBytes(bytes);
        String token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        String code = String.format(Locale.ROOT, "%06d", random.nextInt(1000000));
        Map<String, String> request = new HashMap<>(p);
        request.putAll(map("kind", kind, "otp", code, "tries", "0"));
        store.pending.put(token, request);
        SmsGateway.send(number, code);
        return token;
    }

    private String verifyOtp(Map<String, String> p) {
        Map<String, String> r = store.pending.get(arg(p, "encoded_string"));
        if (r == null) return "invalid request";
        if (!r.get("otp").equals(arg(p, "otp"))) {
            int tries = Integer.parseInt(r.get("tries")) + 1;
            r.put("tries", String.valueOf(tries));
            if (tries < 3) return "invalid otp";
            store.pending.remove(arg(p, "encoded_string"));
            return "Too many attempts";
        }
        store.pending.remove(arg(p, "encoded_string"));
        Map<String, String> device = stock(r);
        String name = r.get("username");
        if (r.get("kind").equals("add_user")) {
            if (store.users.containsKey(name)) return "username already exist";
            if (device == null) return "invalid device";
            store.users.put(name, map("username", name, "password", r.get("num1"), "mobile", r.get("num1"), "pay_enforce", "0", "pay_from", "null"));
        } else if (device == null) return "invalid device";
        LocalDate today = Store.day(System.currentTimeMillis());
        device.putAll(map("owner", name, "vehicle", r.get("vname"), "activation_date", today.format(Store.DAY),
                "expiry_date", today.plusYears(1).format(Store.DAY)));
        return "success";
    }

    /** An unsold device whose QR id (without dashes) and serial match the request. */
    private Map<String, String> stock(Map<String, String> p) {
        for (Map<String, String> d : store.devices.values())
            if (d.get("owner").isEmpty() && d.get("qr").replace("-", "").equalsIgnoreCase(arg(p, "qrc")) && d.get("serial").equalsIgnoreCase(arg(p, "slno")))
                return d;
        return null;
    }

    private Map<String, String> user(Map<String, String> p, String nameKey, String passKey) {
        Map<String, String> u = store.users.get(arg(p, nameKey));
        return u != null && u.get("password").equals(arg(p, passKey)) ? u : null;
    }

    private Map<String, String> owned(Map<String, String> user, String imei) {
        Map<String, String> d = store.devices.get(imei);
        return d != null && d.get("owner").equals(user.get("username")) ? d : null;
    }

    private List<Map<String, String>> devicesOf(String username) {
        List<Map<String, String>> r = new ArrayList<>();
        for (Map<String, String> d : store.devices.values()) if (d.get("owner").equals(username)) r.add(d);
        return r;
    }

    private static boolean anyEmpty(Map<String, String> p, String... keys) {
        for (String k : keys) if (arg(p, k).trim().isEmpty()) return true;
        return false;
    }

    private static String arg(Map<String, String> p, String key) {
        return p.getOrDefault(key, "");
    }

    @SuppressWarnings("unchecked")
    private static <V> Map<String, V> map(Object... kv) {
        Map<String, V> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], (V) kv[i + 1]);
        return m;
    }

    private static Map<String, String> form(String s) {
        Map<String, String> m = new HashMap<>();
        if (s != null) for (String pair : s.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) m.put(decode(pair.substring(0, i)), decode(pair.substring(i + 1)));
        }
        return m;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    /** Maps, lists and scalars (written as strings, which the app reads with getString). */
    static String json(Object o) {
        StringBuilder b = new StringBuilder();
        if (o instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet())
                b.append(b.length() == 0 ? "{" : ",").append(json(e.getKey())).append(':').append(json(e.getValue()));
            return (b.length() == 0 ? "{" : b) + "}";
        }
        if (o instanceof Collection) {
            for (Object e : (Collection<?>) o) b.append(b.length() == 0 ? "[" : ",").append(json(e));
            return (b.length() == 0 ? "[" : b) + "]";
        }
        b.append('"');
        for (char c : String.valueOf(o).toCharArray())
            b.append(c == '"' || c == '\\' ? "\\" + c : c < ' ' ? String.format("\\u%04x", (int) c) : String.valueOf(c));
        return b.append('"').toString();
    }
}
