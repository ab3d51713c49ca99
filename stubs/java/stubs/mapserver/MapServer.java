/*
 * Stand-in for the app's map server: speaks unnamed.ServerLink's socket protocol (each message a 4-byte
 * tag and its fields, as ServerLink reads and writes them) and answers every request once, in order, from
 * a data folder (MapData). Usage (see README): MapServer <port> <data folder> [tile size px, 128]; 127.0.0.1
 * only, one thread per connection, stops on a signal. -Dmapserver.version=x.y sets the current version (1.32).
 */
package stubs.mapserver;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.util.*;
import java.util.concurrent.atomic.AtomicInteger;

import stubs.mapserver.MapData.Map;
import stubs.mapserver.MapData.Poi;
import stubs.mapserver.MapData.Point;
import stubs.mapserver.MapData.Route;

/** One client connection; the statics are the server. */
public final class MapServer {
    static final String VERSION = System.getProperty("mapserver.version", "1.32");
    // Reply codes the app knows.
    static final int OK = 100, NO_DATA = 105, NEW_VERSION = 112, NOT_BOUGHT = 114, BAD_POSITION = 115, NO_NEW_DATA = 117;
    static final int END = 1; // the tag that ends a record's optional fields

    static MapData data;
    static int tileSize;
    static File uploads;
    static final AtomicInteger connections = new AtomicInteger(), uploaded = new AtomicInteger();

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        ServerSocket listener = start(Integer.parseInt(args[0]), new File(args[1]), args.length > 2 ? Integer.parseInt(args[2]) : 128);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                listener.close(); // the connection threads are daemons and end with the JVM
            } catch (IOException e) {
                // stopping anyway
            }
            log(0, "stopped");
        }));
        serve(listener);
    }

    /** Listens on 127.0.0.1:port (0: any free port, see getLocalPort) with the data of dir; serve() answers. */
    public static ServerSocket start(int port, File dir, int tilePx) throws IOException {
        data = new MapData(dir);
        tileSize = tilePx;
        uploads = new File(dir, "uploads");
        ServerSocket listener = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        log(0, "listening on 127.0.0.1:" + listener.getLocalPort() + ", tiles " + tileSize + " px, version " + VERSION);
        return listener;
    }

    /** Accepts connections, one thread each, until the listener is closed. */
    public static void serve(ServerSocket listener) {
        while (true) {
            Socket s;
            try {
                s = listener.accept();
            } catch (IOException e) {
                break; // closed by the shutdown hook
            }
            Thread t = new Thread(() -> serve(s, connections.incrementAndGet()));
            t.setDaemon(true);
            t.start();
        }
    }

    static synchronized void log(int conn, String text) {
        System.out.println("[" + Instant.now() + "] #" + conn + " " + text);
    }

    static void serve(Socket s, int conn) {
        log(conn, "connected");
        try (Socket sock = s) {
            new MapServer(conn, sock).run();
            log(conn, "closed");
        } catch (IOException e) {
            log(conn, "closed: " + e);
        }
    }

    final int conn;
    final DataInputStream in;
    final DataOutputStream out;
    boolean full;       // the connection began with 30: a full-version client
    int pushedTag = -1; // a tag read ahead while looking for 42's optional marketing int

    MapServer(int conn, Socket s) throws IOException {
        this.conn = conn;
        in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
        out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
    }

    void run() throws IOException {
        while (true) {
            int tag = pushedTag;
            pushedTag = -1;
            if (tag < 0) {
                int b = in.read();
                if (b < 0) return;
                tag = b << 24 | in.readUnsignedByte() << 16 | in.readUnsignedShort();
            }
            switch (tag) {
                case 30: full = in.readBoolean(); log(conn, "30 activation, full version " + full); reply(30, OK); break;
                case 42: init(); break;
                case 39: poiTypes(); break;
                case 4: mapOverview(); break;
                case 41: mapData(); break;
                case 6: tile(); break;
                case 7: poi(); break;
                case 34: route(); break;
                case 40: search(); break;
                case 10: description(); break;
                case 32: upload(); break;
                case 31: log(conn, "31 message: " + text()); reply(31, OK); break;
                case 26: log(conn, "26 error log: " + text()); reply(26, OK); break;
                case 27: log(conn, "27 event at " + in.readDouble() + ", " + in.readDouble() + ", type " + in.readInt());
                    reply(27, OK); break;
                default: throw new IOException("unknown request tag " + tag);
            }
            out.flush(); // the whole reply goes out at once
            if (tag == 42 && full) { // then comes the marketing int (0..3) or the next tag (39)
                int v = in.readInt();
                if (v >= 0 && v <= 3) log(conn, "42 marketing " + v);
                else pushedTag = v;
            }
        }
    }

    // ---- wire: big-endian numbers (the tags too), strings as int32 length + ISO-8859-1 bytes
    String text() throws IOException {
        int n = in.readInt();
        if (n < 0 || n > 1 << 20) throw new IOException("bad string length " + n);
        byte[] b = new byte[n];
        in.readFully(b);
        return new String(b, StandardCharsets.ISO_8859_1);
    }

    void str(String... texts) throws IOException {
        for (String s : texts) {
            byte[] b = s.getBytes(StandardCharsets.ISO_8859_1);
            out.writeInt(b.length);
            out.write(b);
        }
    }

    void ints(int... values) throws IOException {
        for (int v : values) out.writeInt(v);
    }

    void doubles(double... values) throws IOException {
        for (double v : values) out.writeDouble(v);
    }

    void reply(int tag, int code) throws IOException {
        ints(tag, code);
    }

    void init() throws IOException {
        String id = text(), user = text(), device = text(), imei = text();
        int language = in.readInt();
        String version = text(), extra = "";
        if (full) {
            in.readBoolean();
            extra = ", owner " + text() + " " + text();
            if (in.readInt() == 29) extra += ", partner " + text();
        }
        if (id.trim().isEmpty()) id = UUID.randomUUID().toString();
        log(conn, "42 init: " + user + ", " + device + ", " + imei + ", language " + language + ", version " + version
                + extra + " -> id " + id);
        boolean same = VERSION.equals(version);
        reply(42, same ? OK : NEW_VERSION);
        doubles(0, 0); // fbres, wfres
        if (full) {
            str(id);
            ints(END); // no secret (T29) is ever sent
        }
        if (!same) str(VERSION);
    }

    void poiTypes() throws IOException {
        reply(39, OK);
        ints(data.maps.size() + 1, 0); // the types are search areas: 0 = all maps, else a map id
        str("All maps");
        for (Map m : data.maps) {
            ints(m.id);
            str(m.name);
        }
        ints(data.categories.size());
        for (String[] c : data.categories) {
            str(c[1], c[2], c[3]);
            ints(Integer.parseInt(c[0]));
        }
        log(conn, "39 POI types and categories");
    }

    void mapOverview() throws IOException {
        boolean byPos = in.readBoolean(), all = in.readBoolean();
        double lat = byPos ? in.readDouble() : 0, lon = byPos ? in.readDouble() : 0;
        List<Map> list = new ArrayList<>();
        boolean unbought = false;
        for (Map m : data.maps) {
            if (!byPos || all) list.add(m); // a list to choose from: an unbought map answers 114 when picked
            else if (m.holds(lat, lon)) {
                if (m.bought) list.add(m);
                else unbought = true;
            }
        }
        log(conn, "4 maps at " + lat + ", " + lon + " " + byPos + " " + all + ": " + list.size() + " (+ unbought " + unbought + ")");
        if (list.isEmpty()) {
            reply(4, unbought ? NOT_BOUGHT : NO_DATA);
            return;
        }
        reply(4, OK);
        ints(list.size());
        for (Map m : list) {
            ints(m.id);
            str(m.name, m.description);
        }
    }

    void mapData() throws IOException {
        int sel = in.readInt(), what = in.readInt();
        boolean all = in.readBoolean();
        double lat = sel == 3 || all ? in.readDouble() : 0, lon = sel == 3 || all ? in.readDouble() : 0;
        int id = sel == 1 ? in.readInt() : 0;
        String name = sel == 2 ? text() : "";
        String since = in.readInt() == 25 ? text() : "";
        Map map = null; // by id (1), name (2) or position (3), a bought one first
        for (Map m : data.maps) {
            if ((sel == 1 ? m.id == id : sel == 2 ? m.name.equalsIgnoreCase(name) : sel == 3 && m.holds(lat, lon))
                    && (map == null || !map.bought)) map = m;
        }
        log(conn, "41 map data " + sel + " " + what + " " + all + ": map " + (map == null ? "none" : map.id) + " since '" + since + "'");
        if (all) {
            mapContents(null);
        } else if (map == null) {
            reply(41, NO_DATA);
        } else if (!map.bought) {
            reply(41, NOT_BOUGHT);
            ints(map.id);
        } else if (what == 2) { // the map record alone: j = 1, no POIs, no routes
            reply(41, OK);
            ints(1, map.id);
            str(map.name, map.description);
            doubles(map.north, map.west, map.south, map.east, map.centreLat, map.centreLon);
            str("generated");
            ints(0, 0, 0); // no extra numbers, no POIs, no routes
        } else if (since.matches("\\d+") && Long.parseLong(since) >= data.stamp) {
            reply(41, NO_NEW_DATA);
        } else {
            mapContents(map);
        }
    }

    /** Reply 41 without a map record (j = 0): the POIs and routes of one map, or of all bought maps. */
    void mapContents(Map map) throws IOException {
        List<Poi> pois = new ArrayList<>();
        for (Poi p : data.pois) if (map == null ? data.visible(p.lat, p.lon) : map.holds(p.lat, p.lon)) pois.add(p);
        List<Route> routes = new ArrayList<>();
        for (Route r : data.routes) {
            Point s = r.points.get(0);
            if (map == null ? data.visible(s.lat, s.lon) : map.holds(s.lat, s.lon)) routes.add(r);
        }
        reply(41, OK);
        ints(0, pois.size());
        if (!pois.isEmpty()) out.writeLong(data.stamp); // poitime
        for (Poi p : pois) poiRecord(p);
        ints(routes.size());
        if (!routes.isEmpty()) out.writeLong(data.stamp); // routetime
        for (Route r : routes) routeRecord(r);
        log(conn, "41 -> " + pois.size() + " POIs, " + routes.size() + " routes");
    }

    /** POI: every optional field (T13 text, T14 note, T15 altitude), then T1 and the position. */
    void poiRecord(Poi p) throws IOException {
        ints(p.id);
        str(p.category, p.name);
        ints(13);
        str(p.text);
        ints(14);
        str(p.note);
        ints(15, p.altitude, END);
        doubles(p.lat, p.lon);
    }

    /** ROUTE, then its points; a point's first double is the latitude, T15 its altitude, T21 its time. */
    void routeRecord(Route r) throws IOException {
        List<Point> pts = r.points;
        Point a = pts.get(0), b = pts.get(pts.size() - 1);
        double km = MapData.length(r), hours = (b.time - a.time) / 3600000.0;
        ints(r.id);
        str(r.title);
        ints(0, 16); // lap count; subtitle
        str(r.subtitle);
        ints(END);
        str(r.description);
        doubles(hours > 0 ? km / hours : 0, km); // average speed km/h, distance km
        ints(a.altitude, 1);                     // altitude at the start (m), source: the server
        out.writeBoolean(MapData.km(a.lat, a.lon, b.lat, b.lon) < 0.1); // a loop
        ints(pts.size());
        for (Point p : pts) {
            doubles(p.lat, p.lon);
            ints(15, p.altitude, 21);
            out.writeLong(p.time);
            ints(22, 0, 23, 0, END);
        }
    }

    void tile() throws IOException {
        double lat = in.readDouble(), lon = in.readDouble();
        int group = in.readInt(), mapId = in.readInt(), zoom = in.readInt(), layer = in.readInt();
        if (in.readInt() != 24) throw new IOException("6: T24 expected");
        in.readBoolean();
        if (Math.abs(lat) > 90 || Math.abs(lon) > 180 || lat == 0 && lon == 0) {
            log(conn, "6 tile at a bad position " + lat + ", " + lon);
            reply(6, BAD_POSITION);
            return;
        }
        int z = Math.max(0, Math.min(3, zoom));
        double[] c = MapData.cell(lat, lon, z, tileSize);
        double cLat = (c[0] + c[2]) / 2, cLon = (c[1] + c[3]) / 2;
        Map map = data.map(mapId); // the asked map if bought and holding the tile, else a bought one first
        if (map == null || !map.bought || !map.holds(cLat, cLon)) {
            map = null;
            for (Map m : data.maps) if (m.holds(cLat, cLon) && (map == null || m.bought && !map.bought)) map = m;
        }
        log(conn, "6 tile z" + z + " r" + (long) c[4] + " c" + (long) c[5] + " layer " + layer + ": map "
                + (map == null ? "none" : map.id + (map.bought ? "" : " not bought")));
        if (map != null && !map.bought) {
            reply(6, NOT_BOUGHT);
            return;
        }
        reply(6, OK);
        ints(group, map == null ? -1 : map.id); // -1 with no data: MapView marks such a tile -2 itself
        out.writeBoolean(map == null); // no data
        doubles(c[0], c[1], c[2], c[3], c[0], c[3], c[2], c[1]); // N W S E, N E S W
        ints(layer, zoom); // layer before zoom, as the client reads them
        if (map != null) {
            byte[] png = data.tilePng(map, c, z, layer, tileSize);
            ints(png.length);
            out.write(png);
        }
    }

    void poi() throws IOException {
        int id = in.readInt();
        Poi p = data.poi(id);
        log(conn, "7 POI " + id + (p == null ? ": unknown" : " " + p.name));
        reply(7, p == null ? NO_DATA : OK);
        if (p != null) poiRecord(p);
    }

    void route() throws IOException {
        int mode = in.readInt();
        String which = mode == 1 ? text() : String.valueOf(in.readInt()); // a partner's name, or a route id
        Route r = null;
        for (Route x : data.routes) {
            boolean match = mode == 1 ? !which.isEmpty() && x.sharedBy.equalsIgnoreCase(which) : which.equals("" + x.id);
            if (r == null && match) r = data.route(x.id); // null unless a bought map holds it
        }
        log(conn, "34 route " + mode + " " + which + ": " + (r == null ? "none" : r.title));
        reply(34, r == null ? NO_DATA : OK);
        if (r != null) routeRecord(r);
    }

    void search() throws IOException {
        String filter = text().trim().toLowerCase();
        int mode = in.readInt();
        double lat = mode == 0 ? in.readDouble() : 0, lon = mode == 0 ? in.readDouble() : 0;
        String key = mode == 0 ? "" : text().trim().toLowerCase(), base = text();
        int type = in.readInt();
        // Searched: the bought maps of the type (0 or unknown: all maps); mode 0 only those at the position,
        // else those whose name holds the key (an empty key: all). POIs match by name, routes by title.
        List<Map> scope = new ArrayList<>();
        for (Map m : data.maps) {
            if (m.bought && (type == 0 || m.id == type || data.map(type) == null)
                    && (mode == 0 ? m.holds(lat, lon) : m.name.toLowerCase().contains(key))) scope.add(m);
        }
        LinkedHashMap<String, List<Integer>> groups = new LinkedHashMap<>(); // category -> POI ids
        for (String[] c : data.categories) groups.put(c[1], new ArrayList<Integer>());
        for (Poi p : data.pois) {
            if (p.name.toLowerCase().contains(filter) && inScope(scope, p.lat, p.lon)) {
                groups.computeIfAbsent(p.category, k -> new ArrayList<Integer>()).add(p.id);
            }
        }
        groups.values().removeIf(List::isEmpty);
        List<Integer> routes = new ArrayList<>();
        for (Route r : data.routes) {
            if (r.title.toLowerCase().contains(filter) && inScope(scope, r.points.get(0).lat, r.points.get(0).lon)) routes.add(r.id);
        }
        int total = routes.size();
        for (List<Integer> g : groups.values()) total += g.size();
        log(conn, "40 search '" + filter + "' mode " + mode + " " + lat + ", " + lon + " '" + key + "' '" + base + "' type "
                + type + ": " + total + " hits");
        reply(40, total == 0 ? NO_DATA : OK);
        if (total == 0) return;
        ints(total, 0, groups.size()); // total = the sum of all counts below; no places (a = 0)
        for (java.util.Map.Entry<String, List<Integer>> g : groups.entrySet()) group(g.getKey(), g.getValue());
        ints(routes.isEmpty() ? 0 : 1);
        if (!routes.isEmpty()) group("Routes", routes);
    }

    void group(String category, List<Integer> ids) throws IOException {
        ints(ids.size());
        str(category);
        for (int id : ids) ints(id);
    }

    static boolean inScope(List<Map> scope, double lat, double lon) {
        for (Map m : scope) if (m.holds(lat, lon)) return true;
        return false;
    }

    void description() throws IOException {
        int type = in.readInt(), id = in.readInt();
        Poi p = data.poi(id);
        log(conn, "10 description of POI " + id + " (type " + type + ")" + (p == null ? ": unknown" : ""));
        reply(10, p == null ? NO_DATA : OK);
        if (p != null) {
            ints(type, id);
            str(p.description);
        }
    }

    /** 32: the whole route is read (each point's tags until T1), kept as a routes.txt-like file, answered with 9. */
    void upload() throws IOException {
        String desc = text(), key = full ? text() : "", head = "";
        for (int i = 0; i < 5; i++) head += " " + in.readInt(); // start altitude, type, flags, source, mode
        String description = text(), id = String.valueOf(in.readInt()), title = text(), subtitle = text();
        head += ", " + Instant.ofEpochMilli(in.readLong()) + " to " + Instant.ofEpochMilli(in.readLong()) + ",";
        for (int i = 0; i < 4; i++) head += " " + in.readDouble(); // speeds and distances
        int n = in.readInt();
        if (n < 0 || n > 1000000) throw new IOException("32: bad point count " + n);
        StringBuilder t = new StringBuilder("# text '" + clean(desc) + "', licence key " + !key.isEmpty() + ";" + head
                + "\nroute|" + id + "|" + clean(title) + "|" + clean(subtitle) + "||" + clean(description) + "\n");
        for (int i = 0; i < n; i++) {
            t.append(in.readDouble() + "|" + in.readDouble());
            long[] v = new long[4]; // altitude, time, level, row: only the non-zero ones are sent
            for (int tag = in.readInt(); tag != END; tag = in.readInt()) {
                if (tag == 21) v[1] = in.readLong();
                else if (tag == 15 || tag == 22 || tag == 23) v[tag == 15 ? 0 : tag - 20] = in.readInt();
                else throw new IOException("32: unknown point tag " + tag);
            }
            t.append("|" + v[0] + "|" + Instant.ofEpochMilli(v[1]) + "|" + v[2] + "|" + v[3] + "\n");
        }
        uploads.mkdirs();
        File f = new File(uploads, "route-" + System.currentTimeMillis() + "-" + uploaded.incrementAndGet() + ".txt");
        Files.write(f.toPath(), t.toString().getBytes(StandardCharsets.UTF_8));
        log(conn, "32 route upload '" + title + "', " + n + " points, text '" + desc + "' -> " + f);
        reply(9, OK);
    }

    static String clean(String s) {
        return s.replace('|', '/').replace('\n', ' ').replace('\r', ' ');
    }
}
