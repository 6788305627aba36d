// Stands in for the SDK's servers: the API server, the location server and the vendor notification host.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Local HTTP(S) server answering from a data directory:
 * <pre>
 *   config.json              POST /v0/apps/config
 *   actions/N.xml            GET /actions?locationId=N
 *   locations/*.nvg          GET /locations, GET /locations?locationId=N, POST /locations?locationId=N
 *   users.xml                POST /userAuth  (&lt;users&gt;&lt;user email password id active name company_name hash/&gt;)
 *   received/SEQ-PATH.txt    every request, as received
 * </pre>
 * Run alone: {@code java stubs/server/StubServer.java <dataDir> [port] [--https <port> <p12> <pass>]}.
 * Key store for --https (built, never committed):
 * {@code keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -dname CN=direct.vendor.example
 *  -ext SAN=dns:direct.vendor.example,dns:localhost,ip:127.0.0.1 -validity 3650 -storetype PKCS12
 *  -keystore target/stub.p12 -storepass changeit -keypass changeit}
 */
public class StubServer
{
    /** One received request. Header names are lower case. */
    public static class Request
    {
        public String method;
        public String path;
        public Map<String, String> query = new LinkedHashMap<>();
        public Map<String, String> headers = new LinkedHashMap<>();
        public byte[] body;
        public Map<String, byte[]> parts = new LinkedHashMap<>();

        /** A multipart part as UTF-8 text, or null. */
        public String part(String name)
        {
            byte[] value = parts.get(name);
            return value == null ? null : new String(value, StandardCharsets.UTF_8);
        }
    }

    private static final AtomicInteger SEQ = new AtomicInteger();
    private static final Pattern PART_NAME = Pattern.compile("\\bname=\"([^\"]*)\"");
    private static final Pattern BLUETOOTH = Pattern.compile("<bluetooth\\s([^>]*?)/?>");
    private static final Pattern ATTR = Pattern.compile("(\\w+)=\"([^\"]*)\"");

    private final File mDataDir;
    private final HttpServer mServer;
    private final ExecutorService mExecutor;
    private final List<Request> mReceived = Collections.synchronizedList(new ArrayList<>());

    private StubServer(File dataDir, HttpServer server)
    {
        mDataDir = dataDir;
        mServer = server;
        mExecutor = Executors.newCachedThreadPool(r ->
        {
            Thread t = new Thread(r, "StubServer");
            t.setDaemon(true);
            return t;
        });
        new File(dataDir, "received").mkdirs();
        mServer.createContext("/", this::handle);
        mServer.setExecutor(mExecutor);
        mServer.start();
    }

    /** HTTP on 127.0.0.1:port (0 = a free port). */
    public static StubServer start(File dataDir, int port) throws IOException
    {
        return new StubServer(dataDir, HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0));
    }

    /** HTTPS on 127.0.0.1:port with the key in a PKCS12 file. */
    public static StubServer startHttps(File dataDir, int port, File p12, String pass) throws Exception
    {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(p12))
        {
            keyStore.load(in, pass.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, pass.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        return new StubServer(dataDir, server);
    }

    public int port()
    {
        return mServer.getAddress().getPort();
    }

    /** The requests so far, oldest first (a copy). */
    public List<Request> received()
    {
        synchronized (mReceived)
        {
            return new ArrayList<>(mReceived);
        }
    }

    public void stop()
    {
        mServer.stop(0);
        mExecutor.shutdownNow();
    }

    ////////////////////////////////////////////////////////////////////////////////////
    private void handle(HttpExchange ex) throws IOException
    {
        try
        {
            Request req = record(ex);
            String p = req.path;
            String locationId = req.query.get("locationId");
            if (p.equals("/v0/apps/config"))
            {
                File f = new File(mDataDir, "config.json");
                reply(ex, 200, f.isFile() ? Files.readAllBytes(f.toPath()) : "{}".getBytes(StandardCharsets.UTF_8));
            }
            else if (p.equals("/actions"))
            {
                File f = new File(mDataDir, "actions/" + number(locationId) + ".xml");
                reply(ex, f.isFile() ? 200 : 404, f.isFile() ? Files.readAllBytes(f.toPath()) : new byte[0]);
            }
            else if (p.equals("/locations") && req.method.equals("POST"))
            {
                byte[] file = req.parts.get("file");
                if (locationId == null || file == null)
                {
                    reply(ex, 400, new byte[0]);
                    return;
                }
                File dir = new File(mDataDir, "locations");
                dir.mkdirs();
                Files.write(new File(dir, number(locationId) + ".nvg").toPath(), file);
                reply(ex, 200, new byte[0]);
            }
            else if (p.equals("/locations") && locationId != null)
            {
                File f = findArchive(number(locationId));
                reply(ex, f != null ? 200 : 404, f != null ? Files.readAllBytes(f.toPath()) : new byte[0]);
            }
            else if (p.equals("/locations"))
            {
                reply(ex, 200, mapsXml().getBytes(StandardCharsets.UTF_8));
            }
            else if (p.equals("/userAuth"))
            {
                reply(ex, 200, authXml(req.part("email"), req.part("password")).getBytes(StandardCharsets.UTF_8));
            }
            else if (p.equals("/v0/locations/byBeacon"))
            {
                reply(ex, 200, byBeacon(req.part("data")).getBytes(StandardCharsets.UTF_8));
            }
            else if (p.equals("/") || p.equals("/device/cloudSetup") || p.equals("/crashes")
                     || p.equals("/xmlParserInsert"))
            {
                reply(ex, 200, new byte[0]);
            }
            else
            {
                reply(ex, 404, new byte[0]);
            }
        }
        catch (Throwable e)
        {
            e.printStackTrace();
            reply(ex, 500, new byte[0]);
        }
    }

    private Request record(HttpExchange ex) throws IOException
    {
        Request req = new Request();
        req.method = ex.getRequestMethod();
        // getPath() also strips an absolute URL in the request line
        req.path = ex.getRequestURI().getPath();
        String rawQuery = ex.getRequestURI().getRawQuery();
        if (rawQuery != null)
        {
            for (String pair : rawQuery.split("&"))
            {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                req.query.put(URLDecoder.decode(key, StandardCharsets.UTF_8),
                              URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        for (Map.Entry<String, List<String>> h : ex.getRequestHeaders().entrySet())
        {
            req.headers.put(h.getKey().toLowerCase(Locale.ENGLISH), String.join(", ", h.getValue()));
        }
        try (InputStream in = ex.getRequestBody())
        {
            req.body = in.readAllBytes();
        }
        String type = req.headers.getOrDefault("content-type", "");
        int b = type.indexOf("boundary=");
        if (b >= 0)
        {
            parseMultipart(req, type.substring(b + 9).replace("\"", "").trim());
        }
        mReceived.add(req);

        StringBuilder text = new StringBuilder();
        text.append(req.method).append(' ').append(ex.getRequestURI()).append('\n');
        for (Map.Entry<String, String> h : req.headers.entrySet())
        {
            text.append(h.getKey()).append(": ").append(h.getValue()).append('\n');
        }
        text.append('\n');
        String name = req.path.replaceAll("^/+", "").replace('/', '_');
        File out = new File(mDataDir, String.format(Locale.ENGLISH, "received/%04d-%s.txt",
                                                    SEQ.incrementAndGet(), name.isEmpty() ? "root" : name));
        try (OutputStream os = new FileOutputStream(out))
        {
            os.write(text.toString().getBytes(StandardCharsets.UTF_8));
            os.write(req.body);
        }
        return req;
    }

    /** Parts as sent by ObtebexSDK.getPostRequest: --B CRLF headers CRLF CRLF value CRLF ... --B-- */
    private static void parseMultipart(Request req, String boundary)
    {
        String s = new String(req.body, StandardCharsets.ISO_8859_1);
        String delim = "--" + boundary;
        int pos = s.indexOf(delim);
        while (pos >= 0)
        {
            int start = pos + delim.length();
            if (s.startsWith("--", start)) break;
            int headerEnd = s.indexOf("\r\n\r\n", start);
            if (headerEnd < 0) break;
            int next = s.indexOf("\r\n" + delim, headerEnd + 4);
            if (next < 0) break;
            Matcher m = PART_NAME.matcher(s.substring(start, headerEnd));
            if (m.find())
            {
                req.parts.put(m.group(1), s.substring(headerEnd + 4, next).getBytes(StandardCharsets.ISO_8859_1));
            }
            pos = next + 2;
        }
    }

    private static void reply(HttpExchange ex, int status, byte[] body) throws IOException
    {
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0)
        {
            try (OutputStream os = ex.getResponseBody())
            {
                os.write(body);
            }
        }
        ex.close();
    }

    ////////////////////////////////////////////////////////////////////////////////////
    /** An archive's Location@id, @name and version.txt, or null if it is no archive. */
    private static String[] archiveInfo(File f)
    {
        try (ZipFile zip = new ZipFile(f))
        {
            ZipEntry config = zip.getEntry("config.xml");
            if (config == null) return null;
            Element root = parse(zip.getInputStream(config).readAllBytes()).getDocumentElement();
            String version = "0";
            ZipEntry v = zip.getEntry("version.txt");
            if (v != null)
            {
                Matcher m = Pattern.compile("^\\d+").matcher(new String(zip.getInputStream(v).readAllBytes(),
                                                                        StandardCharsets.UTF_8));
                if (m.find()) version = m.group();
            }
            return new String[] { root.getAttribute("id"), root.getAttribute("name"), version };
        }
        catch (Exception e)
        {
            return null;
        }
    }

    private File[] archives()
    {
        File[] files = new File(mDataDir, "locations").listFiles((d, n) -> n.endsWith(".nvg"));
        if (files == null) return new File[0];
        Arrays.sort(files);
        return files;
    }

    private File findArchive(String id)
    {
        File named = new File(mDataDir, "locations/" + id + ".nvg");
        if (named.isFile()) return named;
        for (File f : archives())
        {
            String[] info = archiveInfo(f);
            if (info != null && info[0].equals(id)) return f;
        }
        return null;
    }

    private String mapsXml()
    {
        StringBuilder xml = new StringBuilder("<data><maps>");
        for (File f : archives())
        {
            String[] info = archiveInfo(f);
            if (info == null) continue;
            xml.append("<item><id>").append(esc(info[0])).append("</id><version>").append(info[2])
               .append("</version><title>").append(esc(info[1])).append("</title><description/></item>");
        }
        return xml.append("</maps></data>").toString();
    }

    private String authXml(String email, String password) throws Exception
    {
        File f = new File(mDataDir, "users.xml");
        if (f.isFile() && email != null && password != null)
        {
            NodeList users = parse(Files.readAllBytes(f.toPath())).getElementsByTagName("user");
            for (int i = 0; i < users.getLength(); i++)
            {
                Element u = (Element) users.item(i);
                if (!u.getAttribute("email").equals(email) || !u.getAttribute("password").equals(password)) continue;
                StringBuilder xml = new StringBuilder("<data><user>");
                for (String key : new String[] { "id", "active", "name", "company_name", "email", "hash" })
                {
                    xml.append('<').append(key).append('>').append(esc(u.getAttribute(key)))
                       .append("</").append(key).append('>');
                }
                return xml.append("</user></data>").toString();
            }
        }
        return "<data><error/></data>";
    }

    /** The archive whose beacons.xml lists one of the posted bluetooth signals, as JSON. */
    private String byBeacon(String data) throws Exception
    {
        if (data == null) return "{}";
        List<String> posted = new ArrayList<>();
        Matcher m = BLUETOOTH.matcher(data);
        while (m.find())
        {
            Map<String, String> attrs = new LinkedHashMap<>();
            Matcher a = ATTR.matcher(m.group(1));
            while (a.find()) attrs.put(a.group(1), a.group(2));
            posted.add(beaconKey(attrs.get("UUID"), attrs.get("major"), attrs.get("minor")));
        }
        for (File f : archives())
        {
            String[] info = archiveInfo(f);
            if (info == null) continue;
            try (ZipFile zip = new ZipFile(f))
            {
                ZipEntry entry = zip.getEntry("beacons.xml");
                if (entry == null) continue;
                NodeList beacons = parse(zip.getInputStream(entry).readAllBytes()).getElementsByTagName("beacon");
                for (int i = 0; i < beacons.getLength(); i++)
                {
                    Element b = (Element) beacons.item(i);
                    if (posted.contains(beaconKey(b.getAttribute("uuid"), b.getAttribute("major"), b.getAttribute("minor"))))
                    {
                        return "{\"title\":\"" + info[1].replace("\\", "\\\\").replace("\"", "\\\"")
                               + "\",\"version_id\":" + info[2] + "}";
                    }
                }
            }
        }
        return "{}";
    }

    private static String beaconKey(String uuid, String major, String minor)
    {
        return (uuid == null ? "" : uuid.toUpperCase(Locale.ENGLISH)) + ":" + number(major) + ":" + number(minor);
    }

    /** Decimal text without leading zeros (so "00100" and "100" agree); other text unchanged. */
    private static String number(String s)
    {
        try
        {
            return Long.toString(Long.parseLong(s.trim()));
        }
        catch (Exception e)
        {
            return String.valueOf(s);
        }
    }

    private static Document parse(byte[] xml) throws Exception
    {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml));
    }

    private static String esc(String s)
    {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    ////////////////////////////////////////////////////////////////////////////////////
    public static void main(String[] args) throws Exception
    {
        if (args.length < 1)
        {
            System.err.println("usage: StubServer <dataDir> [port] [--https <port> <p12> <pass>]");
            System.exit(2);
        }
        File dataDir = new File(args[0]);
        int i = 1;
        int port = 0;
        if (args.length > i && !args[i].equals("--https")) port = Integer.parseInt(args[i++]);
        StubServer http = start(dataDir, port);
        System.out.println("http " + http.port());
        if (args.length >= i + 4 && args[i].equals("--https"))
        {
            StubServer https = startHttps(dataDir, Integer.parseInt(args[i + 1]), new File(args[i + 2]), args[i + 3]);
            System.out.println("https " + https.port());
        }
    }
}
