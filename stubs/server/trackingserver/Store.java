// Stand-in for the tracking backend: its data, read from the seed file, kept in memory, and the figures computed from the tracks.
package trackingserver;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

class Store {
    static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    static final ZoneId ZONE = ZoneId.systemDefault();

    final Map<String, List<Map<String, String>>> sections = new HashMap<>();
    final Map<String, Map<String, String>> users = new LinkedHashMap<>();
    final Map<String, Map<String, String>> devices = new LinkedHashMap<>();
    final Map<String, List<Point>> tracks = new HashMap<>();
    final Map<String, Set<String>> pushTokens = new HashMap<>();
    final List<Map<String, String>> links = new ArrayList<>();
    final Map<String, Map<String, String>> pending = new HashMap<>();

    static final class Point {
        long time;
        final double lat, lng;
        final int speed;
        final boolean ign;
        final String sensor;
        int idle;

        Point(long time, double lat, double lng, int speed, boolean ign, String sensor) {
            this.time = time;
            this.lat = lat;
            this.lng = lng;
            this.speed = speed;
            this.ign = ign;
            this.sensor = sensor;
        }
    }

    /** Reads the seed; "todayN" values become dates, the tracks get a point every 3 minutes (linear between the seed's points; ignition
     * and jcb_rig from the earlier one) and are placed relative to now. */
    Store(Path seed, long now) throws IOException {
        LocalDate today = day(now);
        String[] cols = null;
        List<Map<String, String>> rows = null;
        List<Point> track = null;
        for (String line : Files.readAllLines(seed, StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) continue;
            if (line.startsWith("@")) {
                String[] h = line.substring(1).split(" ", 2);
                rows = h[0].equals("track") ? null : new ArrayList<>();
                if (rows == null) tracks.put(h[1], track = new ArrayList<>());
                else sections.put(h[0], rows);
                cols = h[1].split("\\|");
            } else if (rows == null) {
                String[] f = line.trim().split("\\s+"), hm = f[0].split(":");
                track.add(new Point(Long.parseLong(hm[0]) * 60 + Long.parseLong(hm[1]), Double.parseDouble(f[1]),
                        Double.parseDouble(f[2]), Integer.parseInt(f[3]), f[4].equals("1"), f.length > 5 ? f[5] : ""));
            } else {
                String[] f = line.split("\\|", -1);
                Map<String, String> row = new LinkedHashMap<>();
                for (int i = 0; i < cols.length; i++)
                    row.put(cols[i], f[i].startsWith("today") ? today.plusDays(Long.parseLong(f[i].substring(5))).format(DAY) : f[i]);
                rows.add(row);
            }
        }
        for (Map<String, String> u : sections.get("users")) users.put(u.get("username"), u);
        for (Map<String, String> d : sections.get("devices")) devices.put(d.get("imei"), d);
        long midnight = start(today), minute = now - now % 60000;
        for (Map.Entry<String, List<Point>> e : tracks.entrySet()) {
            List<Point> t = e.getValue();
            boolean rig = "jcb_rig".equals(devices.get(e.getKey()).get("sensor"));
            for (int i = t.size() - 1; i > 0; i--) {
                Point a = t.get(i - 1), b = t.get(i);
                for (long m = b.time - 3; m > a.time; m -= 3) {
                    double f = (m - a.time) / (double) (b.time - a.time);
                    String sensor = rig || a.sensor.isEmpty() ? a.sensor : String.format(Locale.ROOT, "%." + new BigDecimal(a.sensor).scale() + "f",
                            lerp(Double.parseDouble(a.sensor), Double.parseDouble(b.sensor), f));
                    t.add(i, new Point(m, Math.round(lerp(a.lat, b.lat, f) * 1e5) / 1e5, Math.round(lerp(a.lng, b.lng, f) * 1e5) / 1e5,
                            (int) Math.round(lerp(a.speed, b.speed, f)), a.ign, sensor));
                }
            }
            long base = Math.max(midnight, minute - t.get(t.size() - 1).time * 60000), idleSince = -1;
            for (Point p : t) {
                p.time = base + p.time * 60000;
                idleSince = p.ign && p.speed == 0 ? (idleSince < 0 ? p.time : idleSince) : -1;
                p.idle = idleSince < 0 ? 0 : (int) ((p.time - idleSince) / 60000);
            }
        }
    }

    String value(String section, String key, String column) {
        for (Map<String, String> r : sections.get(section))
            if (r.values().iterator().next().equals(key)) return r.get(column);
        return null;
    }

    List<Point> points(String imei, long from, long to) {
        List<Point> r = new ArrayList<>();
        for (Point p : tracks.getOrDefault(imei, Collections.emptyList()))
            if (p.time >= from && p.time <= to) r.add(p);
        return r;
    }

    /** {km, running s, standing s, engine idle s, over-speed count, stop count} over consecutive points. */
    static double[] stats(List<Point> pts, int limit) {
        double[] s = new double[6];
        for (int i = 0; i < pts.size(); i++) {
            Point p = pts.get(i), o = i > 0 ? pts.get(i - 1) : null;
            if (i + 1 < pts.size()) {
                Point q = pts.get(i + 1);
                double dt = (q.time - p.time) / 1000.0;
                s[0] += km(p, q);
                s[p.speed > 0 ? 1 : 2] += dt;
                if (p.ign && p.speed == 0) s[3] += dt;
            }
            if (p.speed > limit && (o == null || o.speed <= limit)) s[4]++;
            if (o != null && o.speed > 0 && p.speed == 0) s[5]++;
        }
        return s;
    }

    static double lerp(double a, double b, double f) {
        return a + (b - a) * f;
    }

    static double km(Point a, Point b) {
        double dLat = Math.toRadians(b.lat - a.lat), dLng = Math.toRadians(b.lng - a.lng);
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(a.lat)) * Math.cos(Math.toRadians(b.lat)) * Math.pow(Math.sin(dLng / 2), 2);
        return 12742 * Math.asin(Math.sqrt(h));
    }

    static LocalDate day(long t) {
        return Instant.ofEpochMilli(t).atZone(ZONE).toLocalDate();
    }

    static long start(LocalDate day) {
        return day.atStartOfDay(ZONE).toInstant().toEpochMilli();
    }

    static String format(long t) {
        return Instant.ofEpochMilli(t).atZone(ZONE).format(TIME);
    }

    /** Millis of a "yyyy-MM-dd HH:mm:ss" text, or Long.MIN_VALUE. */
    static long parse(String s) {
        try {
            return LocalDateTime.parse(s, TIME).atZone(ZONE).toInstant().toEpochMilli();
        } catch (RuntimeException e) {
            return Long.MIN_VALUE;
        }
    }
}
