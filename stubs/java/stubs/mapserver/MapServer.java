/*
 * Stand-in for the app's map server: speaks the socket protocol of unnamed.ServerLink (one TCP
 * connection; every message is a 4-byte tag and then its fields, see shared/gaps/server.md) and
 * answers from a small data folder of maps, POIs and routes (MapData). Every request is answered
 * once, in the order received. Tiles are plain generated PNGs cut on one fixed grid per zoom level.
 *
 *   java -cp target/outdoor-map-1.32-stubs.jar stubs.mapserver.MapServer <port> <data folder> [tile size px, 128]
 *
 * Listens on 127.0.0.1 only, one thread per connection; stops on a signal. Uploaded routes (32) go
 * to <data folder>/uploads. -Dmapserver.version=x.y sets the current app version (default 1.32).
 */
package stubs.mapserver;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import stubs.mapserver.MapData.Category;
import stubs.mapserver.MapData.Map;
import stubs.mapserver.MapData.Poi;
import stubs.mapserver.MapData.Point;
import stubs.mapserver.MapData.Route;

public final class MapServer {
    static final String VERSION = System.getProperty("mapserver.version", "1.32");
    // Reply codes the app knows.
    static final int OK = 100, NO_DATA = 105, NEW_VERSION = 112, NOT_BOUGHT = 114, BAD_POSITION = 115, NO_NEW_DATA = 117;
    static final int END = 1; // the tag that ends a record's optional fields

    final MapData data;
    final int tileSize;
    final File uploads;
    final Set<Socket> open = Collections.synchronizedSet(new HashSet<Socket>());
    final AtomicInteger connections = new AtomicInteger(), uploaded = new AtomicInteger();

    MapServer(MapData data, int tileSize, File uploads) {
        this.data = data;
        this.tileSize = tileSize;
        this.uploads = uploads;
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: MapServer <port> <data folder> [tile size px]");
            System.exit(2);
        }
        System.setProperty("java.awt.headless", "true");
        File dir = new File(args[1]);
        MapServer server = new MapServer(new MapData(dir), args.length > 2 ? Integer.parseInt(args[2]) : 128,
                new File(dir, "uploads"));
        ServerSocket listener = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getByName("127.0.0.1"));
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                listener.close();
                synchronized (server.open) {
                    for (Socket s : server.open) s.close();
                }
            } catch (IOException e) {
                // closing anyway
            }
            log(0, "stopped");
        }));
        log(0, "map server on 127.0.0.1:" + listener.getLocalPort() + ", " + server.data.maps.size() + " maps, "
                + server.data.pois.size() + " POIs, " + server.data.routes.size() + " routes, tiles "
                + server.tileSize + " px, version " + VERSION);
        while (!listener.isClosed()) {
            Socket s;
            try {
                s = listener.accept();
            } catch (IOException e) {
                break; // closed by the shutdown hook
            }
            int n = server.connections.incrementAndGet();
            Thread t = new Thread(() -> server.serve(s, n), "conn-" + n);
            t.setDaemon(true);
            t.start();
        }
    }

    static synchronized void log(int conn, String text) {
        System.out.println("[" + Instant.now() + "] #" + conn + " " + text);
    }

    void serve(Socket s, int conn) {
        open.add(s);
        log(conn, "connected " + s.getRemoteSocketAddress());
        try (Socket sock = s) {
            new Connection(conn, sock).run();
            log(conn, "closed by the client");
        } catch (EOFException e) {
            log(conn, "closed by the client");
        } catch (IOException e) {
            log(conn, "dropped: " + e);
        } finally {
            open.remove(s);
        }
    }

    /** One client: reads a request, writes its one reply, and so on. */
    final class Connection {
        final int conn;
        final DataInputStream in;
        final DataOutputStream out;
        boolean full;          // the connection began with 30: a full-version client
        int pushedTag = -1;    // a tag read ahead while looking for 42's optional marketing int

        Connection(int conn, Socket s) throws IOException {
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
                    case 31: log(conn, "31 message: " + str()); reply(31, OK); break;
                    case 26: log(conn, "26 error log: " + str()); reply(26, OK); break;
                    case 27: log(conn, "27 event at " + in.readDouble() + ", " + in.readDouble() + ", type " + in.readInt());
                        reply(27, OK); break;
                    default: throw new IOException("unknown request tag " + tag);
                }
                out.flush(); // the whole reply goes out at once
                if (tag == 42 && full) marketing();
            }
        }

        // ---- wire helpers: big-endian numbers, strings as int32 length + ISO-8859-1 bytes
        String str() throws IOException {
            int n = in.readInt();
            if (n < 0 || n > 1 << 20) throw new IOException("bad string length " + n);
            byte[] b = new byte[n];
            in.readFully(b);
            return new String(b, StandardCharsets.ISO_8859_1);
        }

        void str(String s) throws IOException {
            byte[] b = (s == null ? "" : s).getBytes(StandardCharsets.ISO_8859_1);
            out.writeInt(b.length);
            out.write(b);
        }

        void reply(int tag, int code) throws IOException {
            out.writeInt(tag);
            out.writeInt(code);
        }

        void init() throws IOException {
            String id = str(), user = str(), device = str(), imei = str();
            int language = in.readInt();
            String version = str();
            String extra = "";
            if (full) {
                in.readBoolean();
                extra = ", owner '" + str() + "' <" + str() + ">";
                if (in.readInt() == 29) extra += ", partner '" + str() + "'";
            }
            if (id.trim().isEmpty()) id = UUID.randomUUID().toString();
            log(conn, "42 init: user '" + user + "', device '" + device + "', imei '" + imei + "', language " + language
                    + ", version " + version + extra + " -> installation id " + id);
            boolean same = VERSION.equals(version);
            reply(42, same ? OK : NEW_VERSION);
            out.writeDouble(0); // fbres
            out.writeDouble(0); // wfres
            if (full) {
                str(id);
                out.writeInt(END); // no secret (T29) is ever sent
            }
            if (!same) str(VERSION);
        }

        /** After a full client's 42 comes either its marketing int (0..3) or the next tag (39). */
        void marketing() throws IOException {
            int v = in.readInt();
            if (v >= 0 && v <= 3) log(conn, "42 marketing " + v);
            else pushedTag = v;
        }

        void poiTypes() throws IOException {
            reply(39, OK);
            out.writeInt(data.maps.size() + 1); // search areas: 0 = all maps, else a map id
            out.writeInt(0);
            str("All maps");
            for (Map m : data.maps) {
                out.writeInt(m.id);
                str(m.name);
            }
            out.writeInt(data.categories.size());
            for (Category c : data.categories) {
                str(c.name);
                str(c.region);
                str(c.district);
                out.writeInt(c.code);
            }
            log(conn, "39 POI types and categories");
        }

        void mapOverview() throws IOException {
            boolean byPos = in.readBoolean(), all = in.readBoolean();
            double lat = byPos ? in.readDouble() : 0, lon = byPos ? in.readDouble() : 0;
            List<Map> list = new ArrayList<>();
            boolean unbought = false;
            for (Map m : data.maps) {
                if (!byPos || all) list.add(m); // the list to choose from: unbought maps answer 114 when picked
                else if (m.holds(lat, lon)) {
                    if (m.bought) list.add(m);
                    else unbought = true;
                }
            }
            log(conn, "4 maps " + (byPos ? "at " + lat + ", " + lon : "all") + (all ? " (all)" : "") + ": " + list.size()
                    + (unbought ? " (+ not bought)" : ""));
            if (list.isEmpty()) {
                reply(4, unbought ? NOT_BOUGHT : NO_DATA);
                return;
            }
            reply(4, OK);
            out.writeInt(list.size());
            for (Map m : list) {
                out.writeInt(m.id);
                str(m.name);
                str(m.description);
            }
        }

        void mapData() throws IOException {
            int sel = in.readInt(), what = in.readInt();
            boolean all = in.readBoolean();
            double lat = 0, lon = 0;
            if (sel == 3 || all) {
                lat = in.readDouble();
                lon = in.readDouble();
            }
            int id = sel == 1 ? in.readInt() : 0;
            String name = sel == 2 ? str() : "";
            String since = in.readInt() == 25 ? str() : "";
            Map map = null;
            for (Map m : data.maps) {
                if (sel == 1 ? m.id == id : sel == 2 ? m.name.equalsIgnoreCase(name) : sel == 3 && m.holds(lat, lon)) {
                    if (map == null || !map.bought) map = m;
                }
            }
            log(conn, "41 map data sel " + sel + " what " + what + (all ? " all" : "") + " map "
                    + (map == null ? "none" : map.id + " " + map.name) + (since.isEmpty() ? "" : " since " + since));
            if (all) {
                mapContents(null);
                return;
            }
            if (map == null) {
                reply(41, NO_DATA);
                return;
            }
            if (!map.bought) {
                reply(41, NOT_BOUGHT);
                out.writeInt(map.id);
                return;
            }
            if (what == 2) { // the map record alone (the client saves no POI before it has a current map)
                reply(41, OK);
                out.writeInt(1);
                out.writeInt(map.id);
                str(map.name);
                str(map.description);
                out.writeDouble(map.north);
                out.writeDouble(map.west);
                out.writeDouble(map.south);
                out.writeDouble(map.east);
                out.writeDouble(map.centreLat);
                out.writeDouble(map.centreLon);
                str("generated");
                out.writeInt(0);
                out.writeInt(0); // no POIs
                out.writeInt(0); // no routes
                return;
            }
            if (!since.isEmpty() && since.matches("\\d+") && Long.parseLong(since) >= data.stamp) {
                reply(41, NO_NEW_DATA);
                return;
            }
            mapContents(map);
        }

        /** Reply 41 without a map record (j = 0): the POIs and routes of one map, or of all bought maps. */
        void mapContents(Map map) throws IOException {
            List<Poi> pois = new ArrayList<>();
            for (Poi p : data.pois) {
                if (map == null ? data.visible(p.lat, p.lon) : map.holds(p.lat, p.lon)) pois.add(p);
            }
            List<Route> routes = new ArrayList<>();
            for (Route r : data.routes) {
                Point s = MapData.start(r);
                if (map == null ? data.visible(s.lat, s.lon) : map.holds(s.lat, s.lon)) routes.add(r);
            }
            reply(41, OK);
            out.writeInt(0);
            out.writeInt(pois.size());
            if (!pois.isEmpty()) out.writeLong(data.stamp); // poitime
            for (Poi p : pois) poiRecord(p);
            out.writeInt(routes.size());
            if (!routes.isEmpty()) out.writeLong(data.stamp); // routetime
            for (Route r : routes) routeRecord(r);
            log(conn, "41 -> " + pois.size() + " POIs, " + routes.size() + " routes");
        }

        void poiRecord(Poi p) throws IOException {
            out.writeInt(p.id);
            str(p.category);
            str(p.name);
            out.writeInt(13);
            str(p.text);
            out.writeInt(14);
            str(p.note);
            out.writeInt(15);
            out.writeInt(p.altitude);
            out.writeInt(END);
            out.writeDouble(p.lat);
            out.writeDouble(p.lon);
        }

        /** ROUTE, then its points; a point's first double is the latitude (see README). */
        void routeRecord(Route r) throws IOException {
            double km = MapData.length(r);
            List<Point> pts = r.points;
            long ms = pts.size() > 1 ? pts.get(pts.size() - 1).time - pts.get(0).time : 0;
            out.writeInt(r.id);
            str(r.title);
            out.writeInt(0); // lap count
            out.writeInt(16);
            str(r.subtitle);
            out.writeInt(END);
            str(r.description);
            out.writeDouble(ms > 0 ? km / (ms / 3600000.0) : 0); // average speed, km/h
            out.writeDouble(km);                                  // distance, km
            out.writeInt(MapData.start(r).altitude);              // altitude at the start, m
            out.writeInt(1);                                      // source: from the server
            Point a = MapData.start(r), b = pts.isEmpty() ? a : pts.get(pts.size() - 1);
            out.writeBoolean(MapData.km(a.lat, a.lon, b.lat, b.lon) < 0.1); // a loop
            out.writeInt(pts.size());
            for (Point p : pts) {
                out.writeDouble(p.lat);
                out.writeDouble(p.lon);
                out.writeInt(15);
                out.writeInt(p.altitude);
                out.writeInt(21);
                out.writeLong(p.time);
                out.writeInt(22);
                out.writeInt(0);
                out.writeInt(23);
                out.writeInt(0);
                out.writeInt(END);
            }
        }

        void tile() throws IOException {
            double lat = in.readDouble(), lon = in.readDouble();
            int group = in.readInt(), mapId = in.readInt(), zoom = in.readInt(), layer = in.readInt();
            if (in.readInt() != 24) throw new IOException("6: T24 expected");
            in.readBoolean();
            if (Math.abs(lat) > 90 || Math.abs(lon) > 180 || lat == 0 && lon == 0) {
                log(conn, "6 tile at " + lat + ", " + lon + ": bad position");
                reply(6, BAD_POSITION);
                return;
            }
            int z = Math.max(0, Math.min(3, zoom));
            double[] c = MapData.cell(lat, lon, z, tileSize);
            double cLat = (c[0] + c[2]) / 2, cLon = (c[1] + c[3]) / 2;
            Map map = data.map(mapId);
            if (map == null || !map.bought || !map.holds(cLat, cLon)) {
                map = null;
                for (Map m : data.maps) {
                    if (m.holds(cLat, cLon) && (map == null || m.bought && !map.bought)) map = m;
                }
            }
            String where = "6 tile z" + z + " r" + (long) c[4] + " c" + (long) c[5] + " layer " + layer + " group " + group
                    + " asked map " + mapId + ": ";
            if (map != null && !map.bought) {
                log(conn, where + "map " + map.id + " not bought");
                reply(6, NOT_BOUGHT);
                return;
            }
            reply(6, OK);
            out.writeInt(group);
            out.writeInt(map == null ? -1 : map.id);
            out.writeBoolean(map == null);
            out.writeDouble(c[0]); out.writeDouble(c[1]); out.writeDouble(c[2]); out.writeDouble(c[3]); // N W S E
            out.writeDouble(c[0]); out.writeDouble(c[3]); out.writeDouble(c[2]); out.writeDouble(c[1]); // N E S W
            out.writeInt(layer); // layer before zoom, as the client reads them
            out.writeInt(zoom);
            if (map == null) {
                log(conn, where + "no data");
                return;
            }
            byte[] png = data.tilePng(map, c, z, layer, tileSize);
            out.writeInt(png.length);
            out.write(png);
            log(conn, where + "map " + map.id + ", " + png.length + " bytes");
        }

        void poi() throws IOException {
            int id = in.readInt();
            Poi p = data.poi(id);
            log(conn, "7 POI " + id + (p == null ? ": unknown" : " " + p.name));
            if (p == null) {
                reply(7, NO_DATA);
                return;
            }
            reply(7, OK);
            poiRecord(p);
        }

        void route() throws IOException {
            int mode = in.readInt();
            Route r = null;
            String which;
            if (mode == 1) {
                String peer = str();
                which = "shared by '" + peer + "'";
                for (Route x : data.routes) {
                    if (r == null && !peer.isEmpty() && x.sharedBy.equalsIgnoreCase(peer)) r = data.route(x.id);
                }
            } else {
                int id = in.readInt();
                which = String.valueOf(id);
                r = data.route(id);
            }
            log(conn, "34 route " + which + ": " + (r == null ? "none" : r.title));
            if (r == null) {
                reply(34, NO_DATA);
                return;
            }
            reply(34, OK);
            routeRecord(r);
        }

        void search() throws IOException {
            String filter = str().trim().toLowerCase();
            int mode = in.readInt();
            double lat = 0, lon = 0;
            String key = "";
            if (mode == 0) {
                lat = in.readDouble();
                lon = in.readDouble();
            } else {
                key = str().trim().toLowerCase();
            }
            String base = str();
            int type = in.readInt();
            // The maps searched: bought ones of the type (0 = all maps, else a map id); mode 0 only those at
            // the position, otherwise those whose name holds the key (an empty key: all of them).
            List<Map> scope = new ArrayList<>();
            for (Map m : data.maps) {
                if (m.bought && (type == 0 || m.id == type || data.map(type) == null)
                        && (mode == 0 ? m.holds(lat, lon) : m.name.toLowerCase().contains(key))) scope.add(m);
            }
            List<Map> places = new ArrayList<>();
            for (Map m : scope) if (m.name.toLowerCase().contains(filter)) places.add(m);
            LinkedHashMap<String, List<Integer>> groups = new LinkedHashMap<>();
            for (Category c : data.categories) groups.put(c.name, new ArrayList<Integer>());
            for (Poi p : data.pois) {
                if (p.name.toLowerCase().contains(filter) && inScope(scope, p.lat, p.lon)) {
                    if (!groups.containsKey(p.category)) groups.put(p.category, new ArrayList<Integer>());
                    groups.get(p.category).add(p.id);
                }
            }
            List<Integer> routes = new ArrayList<>();
            for (Route r : data.routes) {
                Point s = MapData.start(r);
                if (r.title.toLowerCase().contains(filter) && inScope(scope, s.lat, s.lon)) routes.add(r.id);
            }
            int total = places.size() + routes.size(), b = 0;
            for (List<Integer> g : groups.values()) {
                total += g.size();
                if (!g.isEmpty()) b++;
            }
            log(conn, "40 search '" + filter + "' mode " + mode + (mode == 0 ? " at " + lat + ", " + lon : " key '" + key + "'")
                    + " base '" + base + "' type " + type + ": " + total + " hits");
            if (total == 0) {
                reply(40, NO_DATA);
                return;
            }
            reply(40, OK);
            out.writeInt(total); // = a + the sum of all counts below
            out.writeInt(places.size());
            for (Map m : places) {
                str(m.name);
                str("Places");
                out.writeDouble(m.centreLat);
                out.writeDouble(m.centreLon);
            }
            out.writeInt(b);
            for (java.util.Map.Entry<String, List<Integer>> g : groups.entrySet()) {
                if (g.getValue().isEmpty()) continue;
                out.writeInt(g.getValue().size());
                str(g.getKey());
                for (int id : g.getValue()) out.writeInt(id);
            }
            out.writeInt(routes.isEmpty() ? 0 : 1);
            if (!routes.isEmpty()) {
                out.writeInt(routes.size());
                str("Routes");
                for (int id : routes) out.writeInt(id);
            }
        }

        boolean inScope(List<Map> scope, double lat, double lon) {
            for (Map m : scope) if (m.holds(lat, lon)) return true;
            return false;
        }

        void description() throws IOException {
            int type = in.readInt(), id = in.readInt();
            Poi p = data.poi(id);
            log(conn, "10 description of POI " + id + " (type " + type + ")" + (p == null ? ": unknown" : ""));
            if (p == null) {
                reply(10, NO_DATA);
                return;
            }
            reply(10, OK);
            out.writeInt(type);
            out.writeInt(id);
            str(p.description);
        }

        /** 32: the whole route (points until T1 each) is read, kept as a routes.txt-style file, answered with 9. */
        void upload() throws IOException {
            String desc = str();
            boolean key = full && !str().isEmpty();
            int startAlt = in.readInt(), typeCode = in.readInt(), flags = in.readInt(), source = in.readInt(), mode = in.readInt();
            String description = str();
            int recordId = in.readInt();
            String title = str(), subtitle = str();
            long start = in.readLong(), end = in.readLong();
            double avg = in.readDouble(), dist = in.readDouble(), total = in.readDouble(), avg2 = in.readDouble();
            int n = in.readInt();
            if (n < 0 || n > 1000000) throw new IOException("32: bad point count " + n);
            StringBuilder text = new StringBuilder();
            text.append("# uploaded ").append(Instant.now()).append(" by connection #").append(conn)
                .append("\n# text: ").append(clean(desc)).append("\n# licence key sent: ").append(key)
                .append("\n# start altitude ").append(startAlt).append(", type ").append(typeCode).append(", flags ").append(flags)
                .append(", source ").append(source).append(", mode ").append(mode)
                .append("\n# start ").append(Instant.ofEpochMilli(start)).append(", end ").append(Instant.ofEpochMilli(end))
                .append("\n# average speed ").append(avg).append(" / ").append(avg2).append(", distance ").append(dist)
                .append(" / ").append(total).append("\n# point: lat|lon|altitude|time|level|row\n")
                .append("route|").append(recordId).append('|').append(clean(title)).append('|').append(clean(subtitle))
                .append("||").append(clean(description)).append('\n');
            for (int i = 0; i < n; i++) {
                double a = in.readDouble(), b = in.readDouble();
                int alt = 0, level = 0, row = 0;
                long time = 0;
                for (int t = in.readInt(); t != END; t = in.readInt()) {
                    if (t == 15) alt = in.readInt();
                    else if (t == 21) time = in.readLong();
                    else if (t == 22) level = in.readInt();
                    else if (t == 23) row = in.readInt();
                    else throw new IOException("32: unknown point tag " + t);
                }
                text.append(a).append('|').append(b).append('|').append(alt).append('|').append(Instant.ofEpochMilli(time))
                    .append('|').append(level).append('|').append(row).append('\n');
            }
            uploads.mkdirs();
            File f = new File(uploads, "route-" + System.currentTimeMillis() + "-" + uploaded.incrementAndGet() + ".txt");
            Files.write(f.toPath(), text.toString().getBytes(StandardCharsets.UTF_8));
            log(conn, "32 route upload '" + title + "', " + n + " points, text '" + desc + "' -> " + f);
            reply(9, OK);
        }

        String clean(String s) {
            return s.replace('|', '/').replace('\n', ' ').replace('\r', ' ');
        }
    }
}
