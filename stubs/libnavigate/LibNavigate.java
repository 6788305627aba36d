// Stands in for the native library libnavigate (the JNI side of com.obtebex.naviginesdk.NativeUtils).
package stubs.libnavigate;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.*;

import javax.net.ssl.SSLException;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The Java side of the native stand-in: libnavigate.c forwards every native of NativeUtils to the
 * static method of the same name and descriptor here. No method throws.
 */
public class LibNavigate
{
    private static final int WINDOW_MS = 10000;
    private static final int TIMEOUT_MS = 10000;
    private static final double EARTH_RADIUS = 6378137.0;
    private static final String BOUNDARY = "iuJiWoa6hiGud8hiih8duGih6aoWiJui";

    // Loader error states (a non-200 answer gives -status)
    private static final int E_CANCELLED = -1000, E_PARAMS = -1010, E_RESPONSE = -1020, E_URL = -1030, E_ARCHIVE = -1035,
        E_HOST = -1040, E_LOCATION = -1050, E_TIMEOUT = -1060, E_SSL = -1070, E_IO = -1080, E_OTHER = -1199;

    // Values given to jniInitialize (read by the message sender)
    private static volatile String sHomeDir, sUserHash, sServer, sDeviceId, sDeviceModel, sBuildVersion, sBuildDate;

    // Engine state, guarded by ENGINE
    private static final Object ENGINE = new Object();
    private static Archive sArchive;
    private static final List<double[]> sTargets = new ArrayList<double[]>();
    private static double[] sPdr;
    private static String sTag = "default";
    private static double sAzimuth;
    private static final Map<String, List<double[]>> sWindow = new HashMap<String, List<double[]>>();

    private static final Object ZIP = new Object();

    private static final AtomicInteger sNextId = new AtomicInteger(1);
    private static final Map<Integer, Loader> sLoaders = new ConcurrentHashMap<Integer, Loader>();

    private static final ArrayDeque<String> sQueue = new ArrayDeque<String>();
    private static Thread sSender;

    /** Forgets loaders, queued messages, archive, targets, PDR anchor and graph tag. */
    public static void reset()
    {
        synchronized (ENGINE)
        {
            clearEngine();
        }
        for (Integer id : new ArrayList<Integer>(sLoaders.keySet()))
            jniStopLoader(id);
        synchronized (sQueue)
        {
            sQueue.clear();
            if (sSender != null)
                sSender.interrupt();
            sSender = null;
        }
    }

    private static void clearEngine()
    {
        sArchive = null;
        sTargets.clear();
        sPdr = null;
        sTag = "default";
        sAzimuth = 0;
        sWindow.clear();
    }

    // ---------------------------------------------------------------------------------------------
    // Setup and clock

    /** Called as (home dir, user hash, server URL, device id, device model, build version, build date, log level). */
    public static void jniInitialize(String homeDir, String userHash, String server, String deviceId,
                                     String deviceModel, String buildVersion, String buildDate, int logLevel)
    {
        sHomeDir = homeDir;
        sUserHash = userHash;
        sServer = server;
        sDeviceId = deviceId;
        sDeviceModel = deviceModel;
        sBuildVersion = buildVersion;
        sBuildDate = buildDate;
        if (homeDir != null)
            new File(homeDir).mkdirs();
    }

    public static int[] jniGetCurrentTimeMillis()
    {
        long t = System.currentTimeMillis();
        return new int[] { (int)(t / 1000), (int)(t % 1000) };
    }

    // ---------------------------------------------------------------------------------------------
    // Zip access

    public static byte[] jniZipReadFile(String zip, String name)
    {
        if (zip == null || name == null || name.length() == 0)
            return null;
        try (ZipFile file = new ZipFile(zip))
        {
            ZipEntry entry = file.getEntry(name);
            if (entry == null || entry.isDirectory())
                return null;
            try (InputStream in = file.getInputStream(entry))
            {
                return in.readAllBytes();
            }
        }
        catch (Throwable e)
        {
            return null;
        }
    }

    /** Replaces or adds the entry and keeps the others: a temporary zip renamed over the old one; 0 ok, -1 failed. */
    public static int jniZipWriteFile(String zip, String name, byte[] data)
    {
        if (zip == null || name == null || name.length() == 0 || data == null)
            return -1;
        synchronized (ZIP)
        {
            File target = new File(zip);
            File temp = new File(zip + ".tmp");
            try
            {
                Map<String, byte[]> entries = new LinkedHashMap<String, byte[]>();
                if (target.exists())
                {
                    try (ZipFile in = new ZipFile(target))
                    {
                        for (ZipEntry entry : Collections.list(in.entries()))
                            entries.put(entry.getName(), in.getInputStream(entry).readAllBytes());
                    }
                }
                entries.put(name, data);
                try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(temp)))
                {
                    for (Map.Entry<String, byte[]> entry : entries.entrySet())
                    {
                        out.putNextEntry(new ZipEntry(entry.getKey()));
                        out.write(entry.getValue());
                        out.closeEntry();
                    }
                }
                Files.move(temp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                return 0;
            }
            catch (Throwable e)
            {
                temp.delete();
                return -1;
            }
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Archive

    private static class Sub
    {
        int id;
        double width, height;
    }

    private static class Beacon
    {
        int sub;
        double x, y, power;
    }

    private static class Zone
    {
        int id, sub;
        double[] xs, ys;
    }

    private static class Vertex
    {
        int sub;
        double x, y;
        List<Vertex> edges = new ArrayList<Vertex>();
    }

    private static class Graph
    {
        String description;
        Map<Integer, Vertex> vertices = new LinkedHashMap<Integer, Vertex>();
    }

    private static class Archive
    {
        int id;
        Map<Integer, Sub> subs = new HashMap<Integer, Sub>();
        Map<String, Beacon> beacons = new HashMap<String, Beacon>();
        List<Zone> zones = new ArrayList<Zone>();
        Map<String, Graph> graphs = new LinkedHashMap<String, Graph>();
    }

    /** Reads config.xml (required), beacons.xml, zones.xml and graph.xml: 0, or -1 / -2 for a missing / bad config.xml. */
    public static int jniLoadArchive(String path, String deviceId, String deviceModel)
    {
        try
        {
            synchronized (ENGINE)
            {
                clearEngine();
                byte[] config = jniZipReadFile(path, "config.xml");
                if (config == null)
                    return -1;
                Element root = parseXml(config);
                if (root == null || !root.getTagName().equals("Location"))
                    return -2;
                Archive a = new Archive();
                a.id = toInt(root.getAttribute("id"), 0);
                for (Element s : children(root, "Sublocation"))
                {
                    Sub sub = new Sub();
                    sub.id = toInt(s.getAttribute("id"), 0);
                    for (Element m : children(s, "Metrics"))
                    {
                        sub.width = toDouble(m.getAttribute("width_meters"), 0);
                        sub.height = toDouble(m.getAttribute("height_meters"), 0);
                    }
                    if (sub.id > 0)
                        a.subs.put(sub.id, sub);
                }
                readBeacons(a, parseXml(jniZipReadFile(path, "beacons.xml")));
                readZones(a, parseXml(jniZipReadFile(path, "zones.xml")));
                readGraphs(a, parseXml(jniZipReadFile(path, "graph.xml")));
                sArchive = a;
                return 0;
            }
        }
        catch (Throwable e)
        {
            return -2;
        }
    }

    private static void readBeacons(Archive a, Element root)
    {
        for (Element s : children(root, "Sublocation"))
        {
            Sub sub = a.subs.get(toInt(s.getAttribute("id"), 0));
            for (Element e : children(s, "beacon"))
            {
                if (sub == null || e.getAttribute("status").equals("del"))
                    continue;
                Beacon b = new Beacon();
                b.sub = sub.id;
                b.x = toDouble(e.getAttribute("kx"), 0) * sub.width;
                b.y = toDouble(e.getAttribute("ky"), 0) * sub.height;
                b.power = toDouble(e.getAttribute("power"), 0);
                a.beacons.put(beaconKey(toInt(e.getAttribute("major"), -1), toInt(e.getAttribute("minor"), -1),
                                        e.getAttribute("uuid")), b);
            }
        }
    }

    private static void readZones(Archive a, Element root)
    {
        for (Element s : children(root, "Sublocation"))
        {
            Sub sub = a.subs.get(toInt(s.getAttribute("id"), 0));
            NodeList list = s.getElementsByTagName("Zone");
            for (int i = 0; sub != null && i < list.getLength(); i++)
            {
                Element e = (Element)list.item(i);
                NodeList vertices = e.getElementsByTagName("Vertex");
                Zone z = new Zone();
                z.id = toInt(e.getAttribute("id"), 0);
                z.sub = sub.id;
                z.xs = new double[vertices.getLength()];
                z.ys = new double[vertices.getLength()];
                for (int k = 0; k < vertices.getLength(); k++)
                {
                    z.xs[k] = toDouble(((Element)vertices.item(k)).getAttribute("kx"), 0) * sub.width;
                    z.ys[k] = toDouble(((Element)vertices.item(k)).getAttribute("ky"), 0) * sub.height;
                }
                if (z.id > 0)
                    a.zones.add(z);
            }
        }
    }

    // graph.xml: <Graphs><Graph tag description><Vertex id sublocation kx ky/><Edge src dst/></Graph></Graphs>
    private static void readGraphs(Archive a, Element root)
    {
        for (Element g : children(root, "Graph"))
        {
            Graph graph = new Graph();
            graph.description = g.getAttribute("description");
            for (Element v : children(g, "Vertex"))
            {
                Sub sub = a.subs.get(toInt(v.getAttribute("sublocation"), 0));
                if (sub == null)
                    continue;
                Vertex vertex = new Vertex();
                vertex.sub = sub.id;
                vertex.x = toDouble(v.getAttribute("kx"), 0) * sub.width;
                vertex.y = toDouble(v.getAttribute("ky"), 0) * sub.height;
                graph.vertices.put(toInt(v.getAttribute("id"), 0), vertex);
            }
            for (Element e : children(g, "Edge"))
            {
                Vertex p = graph.vertices.get(toInt(e.getAttribute("src"), 0));
                Vertex q = graph.vertices.get(toInt(e.getAttribute("dst"), 0));
                if (p != null && q != null && p != q)
                {
                    p.edges.add(q);
                    q.edges.add(p);
                }
            }
            a.graphs.put(g.getAttribute("tag"), graph);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Navigation

    /** Answers a navigate request; error codes: 1 no archive, 2 bad input, 3 no known signal. */
    public static String jniNavigate(String xml)
    {
        String id = "";
        try
        {
            Element root = xml == null ? null : parseXml(xml.trim().getBytes(StandardCharsets.UTF_8)); // replayed logs lead with a newline
            List<Element> devices = children(root, "device");
            if (root == null || !root.getTagName().equals("message") || !root.getAttribute("request").equals("navigate")
                || devices.isEmpty())
                return answer(id, 2, null);
            Element device = devices.get(0);
            id = device.getAttribute("id");
            long time = parseTime(device.getAttribute("time"));

            synchronized (ENGINE)
            {
                Archive a = sArchive;
                if (a == null)
                    return answer(id, 1, null);

                for (Element entries : children(root, "entries"))
                {
                    for (Element e : children(entries, "entry"))
                        addReading(a, e, time);
                }
                long newest = Long.MAX_VALUE;
                for (Element sensors : children(root, "sensors"))
                {
                    for (Element s : children(sensors, "sensor"))
                    {
                        long offset = toInt(s.getAttribute("offset"), 0);
                        if (s.getAttribute("type").equals("ORIENTATION") && offset < newest)
                        {
                            newest = offset;
                            sAzimuth = toDouble(s.getAttribute("value").replaceAll("^\\(|,.*$", "").trim(), sAzimuth);
                        }
                    }
                }

                // Mean distance per beacon in the window, w = 1/max(d,0.5)^2, summed per sublocation
                Map<Beacon, Double> weights = new HashMap<Beacon, Double>();
                Map<Integer, Double> totals = new HashMap<Integer, Double>();
                for (Map.Entry<String, List<double[]>> w : sWindow.entrySet())
                {
                    List<double[]> readings = w.getValue();
                    readings.removeIf(r -> Math.abs(time - r[0]) > WINDOW_MS);
                    if (readings.isEmpty())
                        continue;
                    double d = 0;
                    for (double[] r : readings)
                        d += r[1] / readings.size();
                    Beacon b = a.beacons.get(w.getKey());
                    weights.put(b, 1.0 / Math.pow(Math.max(d, 0.5), 2));
                    totals.merge(b.sub, weights.get(b), Double::sum);
                }
                sWindow.values().removeIf(List::isEmpty);

                // The sublocation with the largest sum; weighted centroid and spread of its beacons
                int sub = 0;
                for (Map.Entry<Integer, Double> t : totals.entrySet())
                {
                    if (sub == 0 || t.getValue() > totals.get(sub))
                        sub = t.getKey();
                }
                double x = 0, y = 0, r = 1;
                if (sub != 0)
                {
                    double total = totals.get(sub), spread = 0;
                    for (Map.Entry<Beacon, Double> w : weights.entrySet())
                    {
                        if (w.getKey().sub == sub)
                        {
                            x += w.getValue() * w.getKey().x / total;
                            y += w.getValue() * w.getKey().y / total;
                        }
                    }
                    for (Map.Entry<Beacon, Double> w : weights.entrySet())
                    {
                        if (w.getKey().sub == sub)
                            spread += w.getValue() * (Math.pow(w.getKey().x - x, 2) + Math.pow(w.getKey().y - y, 2));
                    }
                    r = Math.max(1, Math.sqrt(spread / total));
                }
                else if (sPdr != null)
                {
                    sub = (int)sPdr[0];
                    x = sPdr[1];
                    y = sPdr[2];
                }
                else
                {
                    return answer(id, 3, null);
                }

                StringBuilder body = new StringBuilder();
                body.append(String.format(Locale.ENGLISH,
                    "<coordinates location=\"%d\" sublocation=\"%d\" x=\"%.2f\" y=\"%.2f\" r=\"%.2f\"/><orientation azimuth=\"%.2f\"/>",
                    a.id, sub, x, y, r, sAzimuth));
                if (!sTargets.isEmpty())
                {
                    double[] t = sTargets.get(0);
                    String path = route(a, sub, x, y, (int)t[0], t[1], t[2], sTag);
                    if (path != null)
                        body.append(path);
                }
                for (Zone z : a.zones)
                {
                    if (z.sub == sub && inside(z, x, y))
                        body.append("<zone id=\"").append(z.id).append("\"/>");
                }
                return answer(id, 0, body.toString());
            }
        }
        catch (Throwable e)
        {
            return answer(id, 2, null);
        }
    }

    private static void addReading(Archive a, Element e, long time)
    {
        try
        {
            if (!e.getAttribute("type").equals("BEACON"))
                return;
            String[] parts = e.getAttribute("bssid").replace("(", "").replace(")", "").split(",", 3);
            String key = beaconKey(Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim()), parts[2]);
            Beacon b = a.beacons.get(key);
            if (b == null)
                return;
            double rssi = Double.parseDouble(e.getAttribute("rssi"));
            double power = b.power != 0 ? b.power : toDouble(e.getAttribute("power"), 0);
            double d = toDouble(e.getAttribute("distance"), 0);
            if (d <= 0)
                d = Math.pow(10, ((power != 0 ? power : -59) - rssi) / 20);
            long t = time - toInt(e.getAttribute("offset"), 0);
            sWindow.computeIfAbsent(key, k -> new ArrayList<double[]>()).add(new double[] { t, d });
        }
        catch (Throwable ignored)
        {
        }
    }

    private static String answer(String id, int errorCode, String body)
    {
        return "<message response=\"navigate\"><device id=\"" + escape(id) + "\"><errorCode value=\"" + errorCode + "\"/>"
               + (body == null ? "" : body) + "</device></message>";
    }

    // Even-odd test; points on the border count as inside (as Zone.contains)
    private static boolean inside(Zone z, double x, double y)
    {
        boolean in = false;
        for (int i = 0, j = z.xs.length - 1; i < z.xs.length; j = i++)
        {
            double ax = z.xs[j], ay = z.ys[j], bx = z.xs[i], by = z.ys[i];
            double cross = (ax - x) * (by - y) - (ay - y) * (bx - x);
            if (Math.abs(cross) < 1e-8 && (ax - x) * (bx - x) + (ay - y) * (by - y) < 1e-8)
                return true;
            if ((ay > y) != (by > y) && x < ax + (y - ay) * (bx - ax) / (by - ay))
                in = !in;
        }
        return in;
    }

    public static void jniAddTarget(int sub, float x, float y)
    {
        synchronized (ENGINE)
        {
            sTargets.add(new double[] { sub, x, y });
        }
    }

    public static void jniCancelTargets()
    {
        synchronized (ENGINE)
        {
            sTargets.clear();
        }
    }

    /** Called as (sublocation, x, y): the anchor used when no beacon is known. */
    public static void jniNavigateEnablePdr(int sub, float x, float y)
    {
        synchronized (ENGINE)
        {
            sPdr = new double[] { sub, x, y };
        }
    }

    public static void jniNavigateDisablePdr()
    {
        synchronized (ENGINE)
        {
            sPdr = null;
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Routes and graphs

    public static String jniMakeRoute(int sub1, float x1, float y1, int sub2, float x2, float y2, String tag)
    {
        try
        {
            synchronized (ENGINE)
            {
                return route(sArchive, sub1, x1, y1, sub2, x2, y2, tag == null || tag.length() == 0 ? sTag : tag);
            }
        }
        catch (Throwable e)
        {
            return null;
        }
    }

    // <path length> with points and events; null if there is no archive, an unknown sublocation or no way
    private static String route(Archive a, int sub1, double x1, double y1, int sub2, double x2, double y2, String tag)
    {
        if (a == null || !a.subs.containsKey(sub1) || !a.subs.containsKey(sub2))
            return null;
        List<double[]> points = new ArrayList<double[]>();
        points.add(new double[] { sub1, x1, y1 });
        Graph g = a.graphs.get(tag);
        if (g != null)
        {
            List<Vertex> way = shortestPath(g, nearest(g, sub1, x1, y1), nearest(g, sub2, x2, y2));
            if (way == null)
                return null;
            for (Vertex v : way)
                addPoint(points, v.sub, v.x, v.y);
        }
        addPoint(points, sub2, x2, y2);
        if (points.size() == 1)
            points.add(points.get(0));

        StringBuilder pts = new StringBuilder();
        StringBuilder events = new StringBuilder();
        double length = 0;
        for (int i = 0; i < points.size(); i++)
        {
            double[] p = points.get(i);
            pts.append(String.format(Locale.ENGLISH, "<point sublocation=\"%d\" x=\"%.2f\" y=\"%.2f\"/>", (int)p[0], p[1], p[2]));
            if (i + 1 == points.size())
                break;
            double[] q = points.get(i + 1);
            if (p[0] != q[0])
            {
                events.append(String.format(Locale.ENGLISH, "<event type=\"Transition\" value=\"%d\" distance=\"%.2f\"/>", (int)q[0], length));
            }
            else if (i > 0 && points.get(i - 1)[0] == p[0])
            {
                double[] o = points.get(i - 1);
                double angle = Math.toDegrees(Math.atan2((p[1] - o[1]) * (q[2] - p[2]) - (p[2] - o[2]) * (q[1] - p[1]),
                                                         (p[1] - o[1]) * (q[1] - p[1]) + (p[2] - o[2]) * (q[2] - p[2])));
                if (Math.abs(angle) > 30) // y grows downwards: a positive cross product turns right
                    events.append(String.format(Locale.ENGLISH, "<event type=\"%s\" value=\"%d\" distance=\"%.2f\"/>",
                                  angle > 0 ? "TurnRight" : "TurnLeft", Math.round(Math.abs(angle)), length));
            }
            length += Math.hypot(q[1] - p[1], q[2] - p[2]);
        }
        return String.format(Locale.ENGLISH, "<path length=\"%.2f\">", length) + pts + events + "</path>";
    }

    private static void addPoint(List<double[]> points, int sub, double x, double y)
    {
        double[] last = points.get(points.size() - 1);
        if (last[0] != sub || Math.hypot(last[1] - x, last[2] - y) > 1e-6)
            points.add(new double[] { sub, x, y });
    }

    private static Vertex nearest(Graph g, int sub, double x, double y)
    {
        Vertex best = null;
        for (Vertex v : g.vertices.values())
        {
            if (v.sub == sub && (best == null || Math.hypot(v.x - x, v.y - y) < Math.hypot(best.x - x, best.y - y)))
                best = v;
        }
        return best;
    }

    // Dijkstra; edge cost = distance in the plane
    private static List<Vertex> shortestPath(Graph g, Vertex from, Vertex to)
    {
        if (from == null || to == null)
            return null;
        Map<Vertex, Double> dist = new HashMap<Vertex, Double>();
        Map<Vertex, Vertex> prev = new HashMap<Vertex, Vertex>();
        Set<Vertex> done = new HashSet<Vertex>();
        dist.put(from, 0.0);
        while (true)
        {
            Vertex u = null;
            for (Map.Entry<Vertex, Double> e : dist.entrySet())
            {
                if (!done.contains(e.getKey()) && (u == null || e.getValue() < dist.get(u)))
                    u = e.getKey();
            }
            if (u == null)
                return null;
            if (u == to)
                break;
            done.add(u);
            for (Vertex v : u.edges)
            {
                double d = dist.get(u) + Math.hypot(v.x - u.x, v.y - u.y);
                if (d < dist.getOrDefault(v, Double.MAX_VALUE))
                {
                    dist.put(v, d);
                    prev.put(v, u);
                }
            }
        }
        LinkedList<Vertex> path = new LinkedList<Vertex>();
        for (Vertex v = to; v != null; v = prev.get(v))
            path.addFirst(v);
        return path;
    }

    public static void jniSetGraphTag(String tag)
    {
        synchronized (ENGINE)
        {
            sTag = tag == null || tag.length() == 0 ? "default" : tag;
        }
    }

    public static String jniGetGraphTag()
    {
        synchronized (ENGINE)
        {
            return sTag;
        }
    }

    public static String jniGetGraphDescription(String tag)
    {
        synchronized (ENGINE)
        {
            Graph g = sArchive == null ? null : sArchive.graphs.get(tag);
            return g == null ? "" : g.description;
        }
    }

    public static String[] jniGetGraphTags()
    {
        synchronized (ENGINE)
        {
            List<String> tags = new ArrayList<String>();
            tags.add("default");
            if (sArchive != null)
            {
                for (String tag : sArchive.graphs.keySet())
                {
                    if (!tags.contains(tag))
                        tags.add(tag);
                }
            }
            return tags.toArray(new String[0]);
        }
    }

    // north = -y cos a - x sin a, east = x cos a - y sin a (a = map up axis, clockwise from north)
    public static double[] jniGpsCoordinates(float x, float y, float azimuth, double latitude, double longitude)
    {
        double a = Math.toRadians(azimuth);
        double north = -y * Math.cos(a) - x * Math.sin(a);
        double east = x * Math.cos(a) - y * Math.sin(a);
        return new double[] { latitude + Math.toDegrees(north / EARTH_RADIUS),
                              longitude + Math.toDegrees(east / (EARTH_RADIUS * Math.cos(Math.toRadians(latitude)))) };
    }

    // ---------------------------------------------------------------------------------------------
    // Loaders: states 0..99 running, 100 done, < 0 error; unknown or stopped ids give -1

    private static class Failure extends Exception
    {
        final int code;

        Failure(int code)
        {
            this.code = code;
        }
    }

    /** The work of one loader; a file it downloads goes to 'part', which is then renamed over the loader's path. */
    private interface Job
    {
        void run(Loader loader, File part) throws Exception;
    }

    private static class Loader extends Thread
    {
        final long start = System.currentTimeMillis();
        int id;
        String path;
        Job job;
        volatile long stateTime = start;
        volatile int state;
        volatile byte[] response;
        volatile HttpURLConnection connection;
        volatile boolean cancelled;

        void setState(int s)
        {
            if (s != state)
            {
                state = s;
                stateTime = System.currentTimeMillis();
            }
        }

        @Override
        public void run()
        {
            File part = path == null || path.length() == 0 ? null : new File(path + "." + id + ".part");
            try
            {
                if (part != null && part.getAbsoluteFile().getParentFile() != null)
                    part.getAbsoluteFile().getParentFile().mkdirs();
                job.run(this, part);
                if (cancelled)
                    throw new Failure(E_CANCELLED);
                if (part != null && part.exists())
                    Files.move(part.toPath(), new File(path).toPath(), StandardCopyOption.REPLACE_EXISTING);
                setState(100);
            }
            catch (Throwable e)
            {
                setState(errorCode(this, e));
            }
            finally
            {
                if (part != null)
                    part.delete();
            }
        }
    }

    // Returns a fresh id > 0 at once; every problem shows in the state
    private static int start(String path, Job job)
    {
        int id = sNextId.getAndIncrement();
        Loader loader = new Loader();
        loader.id = id;
        loader.path = path;
        loader.job = job;
        loader.setName("libnavigate-loader-" + id);
        loader.setDaemon(true);
        sLoaders.put(id, loader);
        loader.start();
        return id;
    }

    /** GET url; the body goes to path, or to memory if path is null or empty. */
    public static int jniStartUrlLoader(String url, String path)
    {
        return start(path, (loader, part) -> loader.response = http(loader, "GET", url, null, null, part, 0));
    }

    /** Called as (url, complete HTTP/1.1 request text, output file or null): POSTs the body with its Content-Type. */
    public static int jniStartUrlPoster(String url, String request, String path)
    {
        return start(path, (loader, part) ->
        {
            if (request == null)
                throw new Failure(E_PARAMS);
            int split = request.indexOf("\r\n\r\n");
            String type = null;
            for (String line : request.substring(0, Math.max(split, 0)).split("\r\n"))
            {
                if (line.toLowerCase(Locale.ENGLISH).startsWith("content-type:"))
                    type = line.substring(13).trim();
            }
            byte[] body = request.substring(split < 0 ? 0 : split + 4).getBytes(StandardCharsets.UTF_8);
            loader.response = http(loader, "POST", url, type, body, part, 0);
        });
    }

    /** Called as (server, user hash, "<name>" or "#<id>", archive file, forced): the location list (names only), then the archive by id. */
    public static int jniStartLocationLoader(String url, String hash, String location, String path, boolean forced)
    {
        return start(path, (loader, part) ->
        {
            String server = server(url);
            if (part == null)
                throw new Failure(E_PARAMS);
            int[] listed = resolve(loader, server, hash, location);
            loader.setState(5);
            int localVersion = archiveVersion(path);
            if (!forced && localVersion > 0 && localVersion == listed[1])
                return;
            loader.setState(10);
            http(loader, "GET", server + "/locations?userHash=" + encode(hash) + "&locationId=" + listed[0]
                 + "&localVersion=" + (localVersion > 0 ? localVersion : -1), null, null, part, 10);
            Element config = parseXml(jniZipReadFile(part.getPath(), "config.xml"));
            if (config == null || !config.getTagName().equals("Location") || toInt(config.getAttribute("id"), 0) != listed[0])
                throw new Failure(E_ARCHIVE);
        });
    }

    /** Called as (server, user hash, "<name>" or "#<id>", archive file, forced): POST /locations with the archive as part 'file'. */
    public static int jniStartLocationUploader(String url, String hash, String location, String path, boolean forced)
    {
        return start(null, (loader, part) ->
        {
            String server = server(url);
            int[] listed = resolve(loader, server, hash, location);
            if (path == null || !new File(path).isFile())
                throw new Failure(E_ARCHIVE);
            loader.setState(10);
            byte[] file = Files.readAllBytes(new File(path).toPath());
            http(loader, "POST", server + "/locations?userHash=" + encode(hash) + "&locationId=" + listed[0],
                 "multipart/form-data; boundary=" + BOUNDARY, multipart(new String[0], "file", file), null, 10);
        });
    }

    // "#<id>" gives the id directly, else the first item of the location list titled as the location: {id, listed version or -1}
    private static int[] resolve(Loader loader, String server, String hash, String location) throws Exception
    {
        if (location == null || location.length() == 0)
            throw new Failure(E_PARAMS);
        if (location.matches("#\\d{1,9}"))
            return new int[] { Integer.parseInt(location.substring(1)), -1 };
        Element root = parseXml(http(loader, "GET", server + "/locations?userHash=" + encode(hash) + "&format=xml",
                                     null, null, null, -1));
        if (root == null || !root.getTagName().equals("data"))
            throw new Failure(E_RESPONSE);
        NodeList items = root.getElementsByTagName("item");
        for (int i = 0; i < items.getLength(); i++)
        {
            Element item = (Element)items.item(i);
            int id = toInt(childText(item, "id"), 0);
            if (location.equals(childText(item, "title")) || location.equals("#" + id))
                return new int[] { id, toInt(childText(item, "version"), -1) };
        }
        throw new Failure(E_LOCATION);
    }

    public static int jniCheckLoader(int id)
    {
        Loader loader = sLoaders.get(id);
        return loader == null ? -1 : loader.state;
    }

    public static void jniStopLoader(int id)
    {
        try
        {
            Loader loader = sLoaders.remove(id);
            if (loader == null)
                return;
            loader.cancelled = true;
            HttpURLConnection connection = loader.connection;
            if (connection != null)
                connection.disconnect();
            loader.interrupt();
        }
        catch (Throwable e)
        {
        }
    }

    public static String jniGetLoaderFile(int id)
    {
        Loader loader = sLoaders.get(id);
        return loader == null ? null : loader.path;
    }

    public static int jniGetLoaderTime(int id)
    {
        Loader loader = sLoaders.get(id);
        return loader == null ? 0 : (int)(System.currentTimeMillis() - loader.start);
    }

    public static int jniGetLoaderStateTime(int id)
    {
        Loader loader = sLoaders.get(id);
        return loader == null ? 0 : (int)(System.currentTimeMillis() - loader.stateTime);
    }

    public static byte[] jniGetLoaderResponse(int id)
    {
        Loader loader = sLoaders.get(id);
        return loader == null ? null : loader.response;
    }

    // One request with ~10 s timeouts; non-200 fails with -status. Returns the body, or null when it went to 'out'.
    // The loader's state follows the bytes from 'from' to 99 (none if 'from' < 0).
    private static byte[] http(Loader loader, String method, String url, String type, byte[] body, File out, int from)
        throws Exception
    {
        if (url == null)
            throw new Failure(E_PARAMS);
        if (!url.startsWith("http://") && !url.startsWith("https://"))
            throw new Failure(E_URL);
        HttpURLConnection c = (HttpURLConnection)new URL(url).openConnection();
        if (loader != null)
        {
            loader.connection = c;
            if (loader.cancelled)
                throw new Failure(E_CANCELLED);
        }
        try
        {
            c.setConnectTimeout(TIMEOUT_MS);
            c.setReadTimeout(TIMEOUT_MS);
            c.setUseCaches(false);
            c.setRequestMethod(method);
            if (body != null)
            {
                c.setDoOutput(true);
                if (type != null)
                    c.setRequestProperty("Content-Type", type);
                c.setFixedLengthStreamingMode(body.length);
                try (OutputStream os = c.getOutputStream())
                {
                    os.write(body);
                }
            }
            int status = c.getResponseCode();
            if (status != 200)
                throw new Failure(-status);
            long total = c.getContentLengthLong();
            ByteArrayOutputStream memory = new ByteArrayOutputStream();
            try (InputStream in = c.getInputStream(); OutputStream os = out != null ? new FileOutputStream(out) : memory)
            {
                byte[] buffer = new byte[8192];
                long read = 0;
                for (int n; (n = in.read(buffer)) > 0; )
                {
                    os.write(buffer, 0, n);
                    read += n;
                    if (loader != null && from >= 0)
                        loader.setState((int)Math.min(99, total > 0 ? from + (99 - from) * read / total : from + read / 65536));
                }
            }
            return out != null ? null : memory.toByteArray();
        }
        finally
        {
            c.disconnect();
        }
    }

    private static int errorCode(Loader loader, Throwable e)
    {
        if (loader.cancelled)
            return E_CANCELLED;
        if (e instanceof Failure)
            return ((Failure)e).code;
        if (e instanceof MalformedURLException || e instanceof IllegalArgumentException)
            return E_URL;
        if (e instanceof UnknownHostException)
            return E_HOST;
        if (e instanceof SocketTimeoutException)
            return E_TIMEOUT;
        if (e instanceof SSLException)
            return E_SSL;
        if (e instanceof IOException)
            return E_IO;
        return E_OTHER;
    }

    // A server without a scheme gets https://; no trailing '/'
    private static String server(String url) throws Failure
    {
        if (url == null || url.length() == 0)
            throw new Failure(E_PARAMS);
        String s = url.contains("://") ? url : "https://" + url;
        return s.endsWith("/") ? s.substring(0, s.length() - 1) : s;
    }

    // Multipart body: pairs of (name, value) parts, then an optional file part named fileName ("map.zip")
    private static byte[] multipart(String[] fields, String fileField, byte[] file) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i + 1 < fields.length; i += 2)
        {
            out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + fields[i] + "\"\r\n\r\n"
                       + (fields[i + 1] == null ? "" : fields[i + 1]) + "\r\n").getBytes(StandardCharsets.UTF_8));
        }
        if (fileField != null)
        {
            out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + fileField
                       + "\"; filename=\"map.zip\"\r\nContent-Type: application/zip\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            out.write(file);
            out.write("\r\n".getBytes(StandardCharsets.UTF_8));
        }
        out.write(("--" + BOUNDARY + "--\r\n").getBytes(StandardCharsets.UTF_8));
        return out.toByteArray();
    }

    // ---------------------------------------------------------------------------------------------
    // Post messages: queued, sent every ~1 s to S/xmlParserInsert by a daemon thread

    public static void jniPostMessage(String message)
    {
        synchronized (sQueue)
        {
            if (message == null)
                return;
            if (sQueue.size() >= 1000)
                sQueue.pollFirst();
            sQueue.addLast(message);
            if (sSender == null)
            {
                sSender = new Thread(LibNavigate::sendMessages, "libnavigate-sender");
                sSender.setDaemon(true);
                sSender.start();
            }
        }
    }

    private static void sendMessages()
    {
        Thread self = Thread.currentThread();
        while (true)
        {
            List<String> batch;
            try
            {
                Thread.sleep(1000);
            }
            catch (InterruptedException e)
            {
                return;
            }
            synchronized (sQueue)
            {
                if (sSender != self)
                    return;
                batch = new ArrayList<String>(sQueue);
            }
            if (batch.isEmpty() || sServer == null)
                continue;
            try
            {
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ENGLISH);
                format.setTimeZone(TimeZone.getTimeZone("UTC"));
                String[] fields = { "buildDate", sBuildDate, "buildVersion", sBuildVersion, "deviceId", sDeviceId,
                                    "deviceModel", sDeviceModel, "localTime", format.format(System.currentTimeMillis()),
                                    "userHash", sUserHash, "xml", String.join("\n", batch) };
                http(null, "POST", server(sServer) + "/xmlParserInsert", "multipart/form-data; boundary=" + BOUNDARY,
                     multipart(fields, null, null), null, 0);
                synchronized (sQueue)
                {
                    for (String s : batch)
                    {
                        if (sQueue.peekFirst() == s)
                            sQueue.pollFirst();
                    }
                }
            }
            catch (Throwable e)
            {
            }
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Helpers

    private static Element parseXml(byte[] data)
    {
        try
        {
            if (data == null || data.length == 0)
                return null;
            DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            builder.setErrorHandler(new DefaultHandler()); // fail quietly instead of printing "[Fatal Error]"
            return builder.parse(new ByteArrayInputStream(data)).getDocumentElement();
        }
        catch (Throwable e)
        {
            return null;
        }
    }

    private static List<Element> children(Element parent, String name)
    {
        List<Element> list = new ArrayList<Element>();
        NodeList nodes = parent == null ? null : parent.getChildNodes();
        for (int i = 0; nodes != null && i < nodes.getLength(); i++)
        {
            if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE && nodes.item(i).getNodeName().equals(name))
                list.add((Element)nodes.item(i));
        }
        return list;
    }

    private static String childText(Element parent, String name)
    {
        List<Element> list = children(parent, name);
        return list.isEmpty() ? null : list.get(0).getTextContent().trim();
    }

    private static int archiveVersion(String path)
    {
        byte[] data = jniZipReadFile(path, "version.txt");
        if (data == null)
            return 0;
        String text = new String(data, StandardCharsets.UTF_8);
        return text.matches("\\d{1,9}\\+?") ? toInt(text.replace("+", ""), 0) : 0; // as Parser.parseVersion
    }

    private static String beaconKey(int major, int minor, String uuid)
    {
        return major + "," + minor + "," + uuid.trim().toUpperCase(Locale.ENGLISH);
    }

    private static long parseTime(String time)
    {
        try
        {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ENGLISH);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            return format.parse(time).getTime();
        }
        catch (Throwable e)
        {
            return System.currentTimeMillis();
        }
    }

    private static int toInt(String s, int fallback)
    {
        return (int)toDouble(s, fallback);
    }

    private static double toDouble(String s, double fallback)
    {
        try
        {
            return Double.parseDouble(s.trim());
        }
        catch (Throwable e)
        {
            return fallback;
        }
    }

    private static String encode(String s) throws IOException
    {
        return URLEncoder.encode(s == null ? "" : s, "UTF-8");
    }

    private static String escape(String s)
    {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
