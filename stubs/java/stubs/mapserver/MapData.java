/*
 * Stand-in for the app's map server (see MapServer): its data folder and its tiles.
 * The folder holds four small text files, one record a line, fields split by '|'; blank lines
 * and lines starting with '#' are skipped:
 *   maps.txt       id|name|bought (yes/no)|lat1 (north)|long1 (west)|lat2 (south)|long2 (east)|centre lat|centre lon|description
 *   categories.txt code|category|region|district         (the search categories of reply 39)
 *   pois.txt       id|category|name|text|note|lat|lon|altitude m|description
 *   routes.txt     route|id|title|subtitle|shared by (a peer name or empty)|description
 *                  followed by its points: lat|lon|altitude m|time (UTC, e.g. 2024-06-01T08:00:00Z)
 * A POI or route belongs to every map whose bounds hold it (a route: its first point).
 */
package stubs.mapserver;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.util.*;
import javax.imageio.ImageIO;

final class MapData {
    static final class Map {
        int id; String name, description; boolean bought;
        double north, west, south, east, centreLat, centreLon;
        boolean holds(double lat, double lon) {
            return lat <= north && lat >= south && lon >= west && lon <= east;
        }
    }
    static final class Poi {
        int id, altitude; String category, name, text, note, description; double lat, lon;
    }
    static final class Point {
        double lat, lon; int altitude; long time;
    }
    static final class Route {
        int id; String title, subtitle, sharedBy, description; List<Point> points = new ArrayList<>();
    }

    final List<Map> maps = new ArrayList<>();
    final List<String[]> categories; // code, category, region, district
    final List<Poi> pois = new ArrayList<>();
    final List<Route> routes = new ArrayList<>();
    /** The data's time stamp (newest file, ms): the poitime/routetime of reply 41. */
    long stamp;

    MapData(File dir) throws IOException {
        for (String[] f : lines(dir, "maps.txt", 10)) {
            Map m = new Map();
            m.id = Integer.parseInt(f[0]); m.name = f[1]; m.bought = f[2].equalsIgnoreCase("yes");
            double a = num(f[3]), b = num(f[4]), c = num(f[5]), d = num(f[6]);
            m.north = Math.max(a, c); m.south = Math.min(a, c); m.west = Math.min(b, d); m.east = Math.max(b, d);
            m.centreLat = num(f[7]); m.centreLon = num(f[8]); m.description = f[9];
            maps.add(m);
        }
        categories = lines(dir, "categories.txt", 4);
        for (String[] f : lines(dir, "pois.txt", 9)) {
            Poi p = new Poi();
            p.id = Integer.parseInt(f[0]); p.category = f[1]; p.name = f[2]; p.text = f[3]; p.note = f[4];
            p.lat = num(f[5]); p.lon = num(f[6]); p.altitude = (int) num(f[7]); p.description = f[8];
            pois.add(p);
        }
        Route r = null;
        for (String[] f : lines(dir, "routes.txt", 4)) {
            if (f[0].equals("route")) {
                r = new Route();
                r.id = Integer.parseInt(f[1]); r.title = f[2]; r.subtitle = f[3]; r.sharedBy = f[4]; r.description = f[5];
                routes.add(r);
            } else {
                Point p = new Point();
                p.lat = num(f[0]); p.lon = num(f[1]); p.altitude = (int) num(f[2]); p.time = Instant.parse(f[3]).toEpochMilli();
                r.points.add(p);
            }
        }
        routes.removeIf(x -> x.points.isEmpty());
        for (String n : new String[] {"maps.txt", "categories.txt", "pois.txt", "routes.txt"}) {
            stamp = Math.max(stamp, new File(dir, n).lastModified());
        }
    }

    private static double num(String s) {
        return Double.parseDouble(s);
    }

    private static List<String[]> lines(File dir, String name, int fields) throws IOException {
        List<String[]> out = new ArrayList<>();
        for (String line : Files.readAllLines(new File(dir, name).toPath(), StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty() || line.startsWith("#")) continue;
            String[] f = line.split("\\|", -1);
            if (f.length < (f[0].equals("route") ? 6 : fields)) throw new IOException(name + ": too few fields: " + line);
            for (int i = 0; i < f.length; i++) f[i] = f[i].trim();
            out.add(f);
        }
        return out;
    }

    Map map(int id) {
        for (Map m : maps) if (m.id == id) return m;
        return null;
    }

    /** A POI or route is served only when a bought map holds it. */
    boolean visible(double lat, double lon) {
        for (Map m : maps) if (m.bought && m.holds(lat, lon)) return true;
        return false;
    }

    Poi poi(int id) {
        for (Poi p : pois) if (p.id == id && visible(p.lat, p.lon)) return p;
        return null;
    }

    Route route(int id) {
        for (Route r : routes) if (r.id == id && visible(r.points.get(0).lat, r.points.get(0).lon)) return r;
        return null;
    }

    /** Distance in km (flat-earth approximation, fine for a route's short legs). */
    static double km(double lat1, double lon1, double lat2, double lon2) {
        double x = (lon2 - lon1) * Math.cos(Math.toRadians((lat1 + lat2) / 2)), y = lat2 - lat1;
        return 111.2 * Math.sqrt(x * x + y * y);
    }

    static double length(Route r) {
        double d = 0;
        for (int i = 1; i < r.points.size(); i++) {
            Point a = r.points.get(i - 1), b = r.points.get(i);
            d += km(a.lat, a.lon, b.lat, b.lon);
        }
        return d;
    }

    // ---- tiles: one fixed grid per zoom level; zoom 0 is the closest, each level doubles the span.
    // At zoom 0 a pixel spans the app's built-in default (MapView.setCenter), about 8 m.
    static final double LAT_PER_PX = 7.137761931929277E-5, LON_PER_PX = 1.0562059181427941E-4;

    /** The tile holding (lat, lon): {north, west, south, east, row, col}. */
    static double[] cell(double lat, double lon, int zoom, int size) {
        double h = LAT_PER_PX * size * (1 << zoom), w = LON_PER_PX * size * (1 << zoom);
        double row = Math.floor(lat / h), col = Math.floor(lon / w);
        return new double[] {(row + 1) * h, col * w, row * h, (col + 1) * w, row, col};
    }

    private static final Color[] COLOURS = {
        new Color(0xD8E8C0), new Color(0xE8DCC0), new Color(0xC8DCE8), new Color(0xE0C8D8), new Color(0xD0D0E8)};

    /** A plain PNG: the map's colour inside its bounds, grey outside, grid lines, served POIs and routes, zoom/row/col. */
    byte[] tilePng(Map m, double[] c, int zoom, int layer, int size) throws IOException {
        BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(0xB0B0B0));
        g.fillRect(0, 0, size, size);
        Color bg = COLOURS[Math.abs(m.id) % COLOURS.length];
        g.setColor(layer == 1 ? bg.brighter() : bg);
        int x1 = x(m.west, c, size), x2 = x(m.east, c, size), y1 = y(m.north, c, size), y2 = y(m.south, c, size);
        g.fillRect(x1, y1, x2 - x1, y2 - y1);
        g.setColor(bg.darker());
        for (int i = size / 4; i < size; i += size / 4) {
            g.drawLine(i, 0, i, size); g.drawLine(0, i, size, i);
        }
        g.setColor(Color.DARK_GRAY);
        g.drawRect(0, 0, size - 1, size - 1);
        g.setColor(new Color(0xC03020));
        for (Route r : routes) {
            if (!visible(r.points.get(0).lat, r.points.get(0).lon)) continue;
            for (int i = 1; i < r.points.size(); i++) {
                Point a = r.points.get(i - 1), b = r.points.get(i);
                g.drawLine(x(a.lon, c, size), y(a.lat, c, size), x(b.lon, c, size), y(b.lat, c, size));
            }
        }
        g.setColor(new Color(0x2040A0));
        for (Poi p : pois) if (visible(p.lat, p.lon)) g.fillRect(x(p.lon, c, size) - 2, y(p.lat, c, size) - 2, 5, 5);
        g.setColor(Color.BLACK);
        text(g, "Z" + zoom, 4, 4);
        text(g, "R" + (long) c[4], 4, 18);
        text(g, "C" + (long) c[5], 4, 32);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    private static int x(double lon, double[] c, int size) {
        return (int) Math.round(Math.max(-1, Math.min(2, (lon - c[1]) / (c[3] - c[1]))) * size);
    }

    private static int y(double lat, double[] c, int size) {
        return (int) Math.round(Math.max(-1, Math.min(2, (c[0] - lat) / (c[0] - c[2]))) * size);
    }

    // A 3x5 pixel font drawn at scale 2, so no system font is needed: digits, '-', 'C', 'R', 'Z'.
    private static final String GLYPHS = "0123456789-CRZ";
    private static final int[] BITS = {
        0x7B6F, 0x2C97, 0x73E7, 0x73CF, 0x5BC9, 0x79CF, 0x79EF, 0x7249, 0x7BEF, 0x7BCF, 0x01C0, 0x7927, 0x7BF5, 0x72A7};

    private static void text(Graphics2D g, String s, int x, int y) {
        for (int i = 0; i < s.length(); i++, x += 8) {
            int k = GLYPHS.indexOf(s.charAt(i));
            if (k < 0) continue;
            for (int b = 0; b < 15; b++) {
                if ((BITS[k] >> (14 - b) & 1) != 0) g.fillRect(x + b % 3 * 2, y + b / 3 * 2, 2, 2);
            }
        }
    }
}
