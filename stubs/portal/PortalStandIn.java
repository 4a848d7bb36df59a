/*
 * Stand-in for the fleet portal, which can't be had here: a server that commands other machines.
 * It is NOT part of the app and is not compiled into it. It serves, on this machine:
 *
 *  - the TCP gateway that TcpCommunication/BaseCommunication talk to: it reads the app's
 *    "&YFA..&YFE" frames and "&YFR00028" keep-alives, acknowledges each as the app's send gate waits
 *    for ("&YFM<counter5>", "&YFR00028<id5>"), sends "&YFC" commands (com 705 carrying
 *    "PNA|..|*" payloads, or com 101/204/400) that a run hands it, and takes the app's "&YFI" acks;
 *  - the REST API of FleetCommands/BelmeZaAPIData/InvCoreImpl over HTTPS: /auth/login (token with
 *    expiry), the virtual IMEI, /devices/gateway_entry (PNA over the API), settings and the other
 *    endpoints, answered from the request and the portal data that the run gives (--data);
 *  - an HTTP CONNECT proxy (--proxy-port) that tunnels only to the portal's host names, so an app
 *    JVM reaches the fixed https URLs without privileges (https.proxyHost/https.proxyPort).
 *
 * It records what the app sent (frames, PNA number and fields, REST calls) as JSON lines (--record)
 * and at GET /standin/record. Run from the project root, it names the fields of each PNA by the
 * app's own column descriptions (src/main/res/raw/reporter_pna_description.xml, --pna-descriptions).
 *
 * Start: java stubs/portal/PortalStandIn.java --tcp-port 4501 --https-port 8443 --proxy-port 8080
 *            --record target/portal-record.jsonl [--pna-file pnas.txt] [--data portal-data.json]
 *            [--dir target/portal-standin] [--host 127.0.0.1] [--token-ttl 3600] [--open]
 *            [--files DIR] [--fragment N] [--page-size N] [--pna-descriptions F] [--exit-with-stdin]
 * A port of 0 takes a free one; the ports in use are printed ("PORTAL-STANDIN READY ...") and
 * written to <dir>/ports.properties. <dir> also gets a fresh self-signed certificate (keytool), a
 * trust store holding it (truststore.p12, password "changeit") and a hosts file for
 * -Djdk.net.hosts.file.
 *
 * Handing it commands: each line of --pna-file that is appended while it runs, or the body lines
 * of POST /standin/pna[?imei=I]: "PNA|...|*" (sent as com 705), "YFC <com> <payload>", or either
 * prefixed by "@<imei> " for one device. Lines starting with '#' are skipped. Commands for a
 * device that is not connected wait until it connects; unacknowledged ones are sent again on the
 * device's next connection and when it asks for a resend (PNA 17). With --fragment N, PNAs longer
 * than N characters go out in fragments, as PortalMsgIn reassembles them.
 *
 * Portal data (--data, JSON; GET/PUT /standin/data; PUT /standin/resource?path=P):
 *   {"devices":{"<imei>":{"name":..,"licensePlate":..,"properties":[{"name","value"}],
 *                         "settings":{"companySettings":{"toll":{"active":true}},"deviceSettings":{..}},
 *                         "states":{"<path below /devices/<imei>>":<json>}}},
 *    "pins":{"<pin>":{..}},  (the data of the device that the pin registers, e.g. its "settings", "states")
 *    "portalUsers":[{"usertoken","companytoken"}],
 *    "subcontractors":[{"companyId","username","password","imei","valid_from","valid_to",
 *                       "preferences":[..],"configuration":{..}}],
 *    "persons":{"<masterkey>":{"name","keys":[..],"checkInterval":days,"settings":{driverSettings}}},
 *    "vehicles":{"<box imei>":{"name","license_plate","box":{"type"},"hash"}},
 *    "costcenters":[{"id","name","activities":[..]}], "activities":[{"id","name","sort","color"}],
 *    "inventory":{"inventories":[{"uuid","title","dbversion",..}],"beacons":[..],"profiles":[{"uuid",..}]},
 *    "resources":{"<path without /api/vN and without the hash>": <json>}}
 * e.g. "resources":{"/persons/<key>/drivertimes":{..}, "/translations/languages":{..}}.
 * Every call but the logins and the virtual IMEI needs the bearer token of /auth/login (else 401),
 * and a device's token addresses only that device (else 403); a device's own /devices/<imei>/..
 * paths also take its basic authorisation "Basic base64(<imei>:)", as the app's state requests send
 * it (StateManager.requestYTI), and answer from the device's "states", e.g. "/toll",
 * "/toll/personal/<driver key>", "/driverbehaviour/personal/<driver key>". Hashed answers carry "hash"; the
 * same hash in the request gives 204 (unchanged). The virtual IMEI: POST /devices/virtual-imei
 * {"pin"[, "licensePlate"]} -> {"vimei"} for a pin of the data, then POST
 * /devices/virtual-imei/confirm {"vimei"} makes it a device that can log in.
 *
 * Control calls (HTTPS, any host name): POST /standin/pna, GET /standin/record[?since=N],
 * GET /standin/sessions, GET /standin/pending, GET|PUT /standin/data, PUT /standin/resource?path=P,
 * POST /standin/acks?on=false|true (withhold the gateway's ACKs, as a gateway that is down).
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class PortalStandIn
{
    /** The host names of the app's fixed base URLs. */
    static final List<String> HOSTS = List.of("api.fleetservice.example", "api.fleetportal.example",
                                              "api.inventory-service.example", "map.company.example");
    static final String BASE62 = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";

    final Map<String, String> opts;
    final Object lock = new Object();
    final List<Map<String, Object>> records = new ArrayList<>();
    final Path recordFile;
    Map<String, Object> data;
    final Map<String, Session> sessions = new ConcurrentHashMap<>();
    /** Commands by IMEI ("" for any device) in the order handed; removed once acknowledged. */
    final Map<String, List<Command>> pending = new LinkedHashMap<>();
    final AtomicLong commandSeq = new AtomicLong(0);
    final AtomicLong fragmentSeq = new AtomicLong(0);
    final Map<String, Token> tokens = new ConcurrentHashMap<>();
    final Map<String, String> pendingVimei = new ConcurrentHashMap<>();
    /** The pin that each pending virtual IMEI was obtained with. */
    final Map<String, String> pendingPin = new ConcurrentHashMap<>();
    /** Column names and escape flags of the app's outgoing PNAs by number (--pna-descriptions). */
    final Map<String, List<String[]>> pnaColumns = new HashMap<>();
    final AtomicLong idSeq = new AtomicLong(1000);
    final SecureRandom random = new SecureRandom();
    final byte[] jwtKey = new byte[32];
    final long tokenTtl;
    int tcpPort, httpsPort, proxyPort;
    /** Off (POST /standin/acks?on=false): the gateway takes frames but acknowledges none. */
    volatile boolean acking = true;

    record Token(String subject, String kind, long expiresAt) {}

    static final class Command
    {
        final String id, imei; final int com; final String payload;
        Command(String id, String imei, int com, String payload) { this.id = id; this.imei = imei; this.com = com; this.payload = payload; }
        String frame() { return "&YFC" + String.format(Locale.ROOT, "%05d", com) + id + payload + "&YFE\r\n"; }
    }

    public static void main(String[] args) throws Exception
    {
        final Map<String, String> opts = new HashMap<>();
        for (int i = 0; i < args.length; i++)
        {
            if (!args[i].startsWith("--")) throw new IllegalArgumentException("unknown argument " + args[i]);
            final String key = args[i].substring(2);
            if (key.equals("open") || key.equals("exit-with-stdin")) opts.put(key, "true");
            else if (i + 1 < args.length) opts.put(key, args[++i]);
            else throw new IllegalArgumentException("missing value of " + args[i]);
        }
        new PortalStandIn(opts).start();
    }

    PortalStandIn(Map<String, String> opts) throws IOException
    {
        this.opts = opts;
        recordFile = opts.containsKey("record") ? Path.of(opts.get("record")) : null;
        if (recordFile != null)
        {
            if (recordFile.getParent() != null) Files.createDirectories(recordFile.getParent());
            Files.writeString(recordFile, "");
        }
        data = opts.containsKey("data") ? Json.obj(Json.parse(Files.readString(Path.of(opts.get("data"))))) : new LinkedHashMap<>();
        tokenTtl = Long.parseLong(opts.getOrDefault("token-ttl", "3600"));
        final Path descriptions = Path.of(opts.getOrDefault("pna-descriptions", "src/main/res/raw/reporter_pna_description.xml"));
        if (Files.isRegularFile(descriptions)) loadPnaColumns(descriptions);
        random.nextBytes(jwtKey);
    }

    void start() throws Exception
    {
        final String host = opts.getOrDefault("host", "127.0.0.1");
        final Path dir = Path.of(opts.getOrDefault("dir", "target/portal-standin"));
        Files.createDirectories(dir);
        final InetAddress bind = InetAddress.getByName(host);

        final ServerSocket gateway = new ServerSocket(Integer.parseInt(opts.getOrDefault("tcp-port", "4501")), 50, bind);
        tcpPort = gateway.getLocalPort();
        thread("gateway-accept", () -> { while (true) { final Socket s = gateway.accept(); thread("gateway-session", () -> new Session(s).run()); } });

        final SSLContext ssl = makeTls(dir, host);
        final HttpsServer https = HttpsServer.create(new InetSocketAddress(bind, Integer.parseInt(opts.getOrDefault("https-port", "8443"))), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", this::handleHttp);
        https.setExecutor(Executors.newCachedThreadPool());
        https.start();
        httpsPort = https.getAddress().getPort();

        if (opts.containsKey("proxy-port"))
        {
            final ServerSocket proxy = new ServerSocket(Integer.parseInt(opts.get("proxy-port")), 50, bind);
            proxyPort = proxy.getLocalPort();
            thread("proxy-accept", () -> { while (true) { final Socket s = proxy.accept(); thread("proxy", () -> tunnel(s, bind)); } });
        }
        Files.writeString(dir.resolve("hosts"), host + " " + String.join(" ", HOSTS) + "\n");
        Files.writeString(dir.resolve("ports.properties"), "tcp=" + tcpPort + "\nhttps=" + httpsPort + "\nproxy=" + proxyPort + "\n");
        if (opts.containsKey("pna-file")) thread("pna-file", () -> followPnaFile(Path.of(opts.get("pna-file"))));
        // A process started by a test ends with it: its stdin closes when the test's JVM ends.
        if (opts.containsKey("exit-with-stdin")) thread("stdin", () -> { while (System.in.read() >= 0) { } System.exit(0); });

        System.out.println("PORTAL-STANDIN READY tcp=" + tcpPort + " https=" + httpsPort + " proxy=" + proxyPort
                           + " truststore=" + dir.resolve("truststore.p12").toAbsolutePath()
                           + " hosts=" + dir.resolve("hosts").toAbsolutePath());
        System.out.flush();
    }

    interface Body { void run() throws Exception; }

    static void thread(String name, Body body)
    {
        final Thread t = new Thread(() -> { try { body.run(); } catch (Throwable e) { log(name + ": " + e); } }, name);
        t.setDaemon(false);
        t.start();
    }

    static void log(String s) { System.err.println("[portal-standin] " + s); }

    /* ============================ TLS material (keytool at start) ============================ */

    SSLContext makeTls(Path dir, String host) throws Exception
    {
        final Path ks = dir.resolve("standin-key.p12"), cert = dir.resolve("standin.crt"), ts = dir.resolve("truststore.p12");
        Files.deleteIfExists(ks); Files.deleteIfExists(cert); Files.deleteIfExists(ts);
        final char[] pass = new char[24];
        for (int i = 0; i < pass.length; i++) pass[i] = BASE62.charAt(random.nextInt(BASE62.length()));
        final String pw = new String(pass);
        final String keytool = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
        final StringBuilder san = new StringBuilder("SAN=ip:" + InetAddress.getByName(host).getHostAddress() + ",dns:localhost");
        for (String h : HOSTS) san.append(",dns:").append(h);
        run(keytool, "-genkeypair", "-alias", "portal", "-keyalg", "RSA", "-keysize", "2048", "-validity", "7",
            "-dname", "CN=" + HOSTS.get(0), "-ext", san.toString(), "-storetype", "PKCS12",
            "-keystore", ks.toString(), "-storepass", pw, "-keypass", pw);
        run(keytool, "-exportcert", "-rfc", "-alias", "portal", "-keystore", ks.toString(), "-storepass", pw, "-file", cert.toString());
        run(keytool, "-importcert", "-noprompt", "-alias", "portal-standin", "-file", cert.toString(), "-storetype", "PKCS12",
            "-keystore", ts.toString(), "-storepass", "changeit");
        final KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(ks.toFile())) { store.load(in, pass); }
        final KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, pass);
        final SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, random);
        return ctx;
    }

    static void run(String... cmd) throws Exception
    {
        final Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        final String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) throw new IOException(cmd[1] + " failed: " + out);
    }

    /** CONNECT proxy: tunnels to the HTTPS server for the portal's host names only. */
    void tunnel(Socket client, InetAddress bind) throws IOException
    {
        try (client)
        {
            final InputStream in = client.getInputStream();
            final String head = readHead(in);
            final String[] first = head.split("\r\n", 2)[0].split(" ");
            final OutputStream out = client.getOutputStream();
            final String target = first.length > 1 ? first[1] : "";
            final String targetHost = target.contains(":") ? target.substring(0, target.lastIndexOf(':')) : target;
            if (!first[0].equals("CONNECT") || !HOSTS.contains(targetHost.toLowerCase(Locale.ROOT)))
            {
                out.write("HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            try (Socket server = new Socket(bind, httpsPort))
            {
                out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                out.flush();
                final Thread up = new Thread(() -> pipe(in, server));
                up.start();
                pipe(server.getInputStream(), client);
            }
        }
    }

    static String readHead(InputStream in) throws IOException
    {
        final ByteArrayOutputStream b = new ByteArrayOutputStream();
        int c, n = 0;
        while ((c = in.read()) >= 0)
        {
            b.write(c);
            n = (c == '\r' || c == '\n') ? n + 1 : 0;
            if (n == 4) break;
        }
        return b.toString(StandardCharsets.ISO_8859_1);
    }

    static void pipe(InputStream in, Socket to)
    {
        try
        {
            final OutputStream out = to.getOutputStream();
            final byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) >= 0) { out.write(buf, 0, n); out.flush(); }
            to.shutdownOutput();
        }
        catch (IOException ignored) { }
    }

    /* ==================================== record ==================================== */

    void record(Map<String, Object> rec)
    {
        rec.put("time", iso(System.currentTimeMillis()));
        synchronized (records)
        {
            rec.put("seq", records.size());
            records.add(rec);
            if (recordFile != null)
                try { Files.writeString(recordFile, Json.write(rec) + "\n", StandardOpenOption.APPEND); }
                catch (IOException e) { log("record: " + e); }
        }
    }

    static String iso(long ms)
    {
        final SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(ms));
    }

    /**
     * A PNA as the app sends it: "PNA|f1|f2|<number>|...|*" with "§DD:" / "§DGPS:" possibly
     * appended. The number is field 3, where the app's ParsePNA reads it.
     */
    Map<String, Object> parsePna(String text)
    {
        final Map<String, Object> pna = new LinkedHashMap<>();
        final int star = text.lastIndexOf("|*");
        final String body = star >= 0 ? text.substring(0, star) : text;
        final List<Object> fields = new ArrayList<>(List.of(body.split("\\|", -1)));
        if (!fields.isEmpty() && "PNA".equals(fields.get(0))) fields.remove(0);
        pna.put("number", fields.size() > 2 ? fields.get(2) : null);
        pna.put("fields", fields);
        final List<String[]> cols = pnaColumns.get(String.valueOf(pna.get("number")));
        if (cols != null)
        {
            final Map<String, Object> values = new LinkedHashMap<>();
            for (int i = 0; i < cols.size() && i < fields.size(); i++)
                values.put(cols.get(i)[0], cols.get(i)[1] != null ? unescapeHtml((String) fields.get(i)) : fields.get(i));
            pna.put("values", values);
        }
        if (star >= 0 && text.length() > star + 2)
        {
            final Map<String, Object> extra = new LinkedHashMap<>();
            for (String part : text.substring(star + 2).split("§"))
                if (part.contains(":")) extra.put(part.substring(0, part.indexOf(':')), part.substring(part.indexOf(':') + 1));
            pna.put("extra", extra);
        }
        pna.put("text", text);
        return pna;
    }

    /**
     * Reads the app's column descriptions of its outgoing PNAs (res/raw/reporter_pna_description:
     * <pna number="N"><cols><col name=".." [escape="true"]/>..), to name the fields recorded.
     */
    void loadPnaColumns(Path file)
    {
        try
        {
            final org.w3c.dom.Document doc = javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file.toFile());
            final org.w3c.dom.NodeList pnas = doc.getElementsByTagName("pna");
            for (int i = 0; i < pnas.getLength(); i++)
            {
                final org.w3c.dom.Element pna = (org.w3c.dom.Element) pnas.item(i);
                final org.w3c.dom.NodeList cols = pna.getElementsByTagName("col");
                final List<String[]> list = new ArrayList<>();
                for (int c = 0; c < cols.getLength(); c++)
                {
                    final org.w3c.dom.Element col = (org.w3c.dom.Element) cols.item(c);
                    list.add(new String[] {col.getAttribute("name"), "true".equals(col.getAttribute("escape")) ? "escaped" : null});
                }
                pnaColumns.put(pna.getAttribute("number"), list);
            }
        }
        catch (Exception e) { log("pna descriptions " + file + ": " + e); }
    }

    /** The inverse of the app's CompressibleJSONObject.escape (HTML entities, &#124; &#47; &#39;). */
    static String unescapeHtml(String s)
    {
        final Matcher m = Pattern.compile("&(#x[0-9a-fA-F]+|#\\d+|lt|gt|amp|quot|nbsp|apos);").matcher(s);
        final StringBuilder out = new StringBuilder();
        while (m.find())
        {
            final String e = m.group(1);
            final String r;
            switch (e)
            {
                case "lt": r = "<"; break;
                case "gt": r = ">"; break;
                case "amp": r = "&"; break;
                case "quot": r = "\""; break;
                case "nbsp": r = " "; break;
                case "apos": r = "'"; break;
                default: r = new String(Character.toChars(e.startsWith("#x") ? Integer.parseInt(e.substring(2), 16) : Integer.parseInt(e.substring(1))));
            }
            m.appendReplacement(out, Matcher.quoteReplacement(r));
        }
        m.appendTail(out);
        return out.toString();
    }

    /* ================================== TCP gateway ================================== */

    final class Session implements Runnable
    {
        final Socket socket;
        volatile String imei = null;
        Session(Socket s) { socket = s; }

        synchronized void send(String frame) throws IOException
        {
            // The app writes and reads its frames in the platform charset, UTF-8 on Android.
            socket.getOutputStream().write(frame.getBytes(StandardCharsets.UTF_8));
            socket.getOutputStream().flush();
        }

        @Override public void run()
        {
            final String peer = socket.getRemoteSocketAddress().toString();
            record(Json.map("channel", "tcp", "event", "connected", "peer", peer));
            final StringBuilder buf = new StringBuilder();
            try (socket)
            {
                final InputStream in = socket.getInputStream();
                final byte[] b = new byte[4096];
                int n;
                while ((n = in.read(b)) >= 0)
                {
                    buf.append(new String(b, 0, n, StandardCharsets.ISO_8859_1));
                    String frame;
                    while ((frame = nextFrame(buf)) != null) onFrame(new String(frame.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
                }
            }
            catch (Exception e) { log("session " + peer + ": " + e); }
            finally
            {
                if (imei != null) sessions.remove(imei, this);
                record(Json.map("channel", "tcp", "event", "closed", "peer", peer, "imei", imei));
            }
        }

        /**
         * Cuts the next "&YF?...&YFE" frame off the buffer (bytes as ISO-8859-1 chars); CR/LF
         * between frames are skipped. The length of a "&YFA" counts characters, so a frame with
         * non-ASCII text is found by its end marker instead.
         */
        String nextFrame(StringBuilder buf)
        {
            final int start = buf.indexOf("&YF");
            if (start < 0) { buf.setLength(0); return null; }
            if (start > 0) buf.delete(0, start);
            if (buf.length() < 8) return null;
            int end = -1;
            if (buf.charAt(3) == 'A')
            {
                try
                {
                    final int len = Integer.parseInt(buf.substring(4, 8));
                    if (len < 9999) { if (buf.length() < len) return null; if (buf.substring(len - 4, len).equals("&YFE")) end = len; }
                }
                catch (NumberFormatException ignored) { }
            }
            if (end < 0)
            {
                final int e = buf.indexOf("&YFE", 4);
                if (e < 0) return null;
                end = e + 4;
            }
            final String frame = buf.substring(0, end);
            buf.delete(0, end);
            return frame;
        }

        void onFrame(String frame) throws IOException
        {
            try
            {
                switch (frame.charAt(3))
                {
                    case 'A': onYfa(frame); break;
                    case 'R': onKeepAlive(frame); break;
                    case 'I': onYfi(frame); break;
                    default: record(Json.map("channel", "tcp", "event", "unknown-frame", "imei", imei, "frame", frame));
                }
            }
            catch (RuntimeException e)
            {
                // Not acknowledged: the app's send gate then times out as with a real gateway.
                record(Json.map("channel", "tcp", "event", "malformed-frame", "imei", imei, "frame", frame, "error", String.valueOf(e)));
            }
        }

        void ack(String frame) throws IOException
        {
            if (acking) send(frame);
            else record(Json.map("channel", "tcp", "event", "ack-withheld", "imei", imei, "ack", frame.trim()));
        }

        void onYfa(String frame) throws IOException
        {
            // &YFA<len4><com5><cryptedIMEI 9, or the 15-char demo IMEI><counter5>/D:../GPS:..[/D1:..]&YFE
            final int com = Integer.parseInt(frame.substring(8, 13));
            final int cryptLen = frame.startsWith("999999999999GGL", 13) ? 15 : 9;
            final String crypt = frame.substring(13, 13 + cryptLen);
            final String counter = frame.substring(13 + cryptLen, 18 + cryptLen);
            final Map<String, Object> fields = new LinkedHashMap<>();
            final String body = frame.substring(18 + cryptLen, frame.length() - 4);
            for (String part : body.split("/"))
            {
                if (part.isEmpty()) continue;
                final int colon = part.indexOf(':');
                final String key = colon < 0 ? part : part.substring(0, colon);
                final String value = colon < 0 ? "" : part.substring(colon + 1).replace("&#47;", "/").replace("&#39;", "'");
                fields.put(key, value);
            }
            final String frameImei = fields.containsKey("IMEI") ? (String) fields.get("IMEI") : decrypt(crypt);
            if (imei == null || com == 0) attach(frameImei);

            final Map<String, Object> rec = Json.map("channel", "tcp", "event", "yfa", "imei", imei, "com", com,
                                                     "counter", Integer.parseInt(counter), "fields", fields, "frame", frame);
            final Object d1 = fields.get("D1");
            Map<String, Object> pna = null;
            if (d1 instanceof String s && s.startsWith("PNA|")) rec.put("pna", pna = parsePna(s));
            record(rec);
            ack("&YFM" + counter + String.format(Locale.ROOT, "%05d", com) + "&YFE\r\n");

            if (com == 0) flushPending(imei, false);
            else if (pna != null && "17".equals(pna.get("number"))) flushPending(imei, true);
        }

        void attach(String newImei)
        {
            imei = newImei;
            final Session old = sessions.put(newImei, this);
            if (old != null && old != this) try { old.socket.close(); } catch (IOException ignored) { }
        }

        void onKeepAlive(String frame) throws IOException
        {
            // &YFR00028<cryptedIMEI9><id5>&YFE -> the app reads the acknowledged id at 9..13.
            final String id = frame.substring(frame.length() - 9, frame.length() - 4);
            if (imei == null && frame.length() >= 22) attach(decrypt(frame.substring(9, frame.length() - 9)));
            record(Json.map("channel", "tcp", "event", "keep-alive", "imei", imei, "id", Integer.parseInt(id)));
            ack("&YFR" + frame.substring(4, 9) + id + "&YFE\r\n");
        }

        void onYfi(String frame)
        {
            // &YFI<characters 9..18 of the YFC, i.e. its id>&YFE
            final String id = frame.substring(4, frame.length() - 4);
            boolean known = false;
            synchronized (pending)
            {
                for (List<Command> list : pending.values())
                    known |= list.removeIf(c -> c.id.equals(id));
            }
            record(Json.map("channel", "tcp", "event", "yfi", "imei", imei, "command", id, "known", known));
        }
    }

    /** IMEI from the base-62 crypted form the app sends (the inverse of its Crypt). */
    static String decrypt(String crypt)
    {
        if (crypt.equals("999999999999GGL")) return crypt;
        long v = 0;
        for (char c : crypt.toCharArray())
        {
            final int d = BASE62.indexOf(c);
            if (d < 0) return crypt;
            v = v * 62 + d;
        }
        return String.valueOf(v);
    }

    /** Queues the command lines a run hands over; returns the commands made. */
    List<Command> hand(String text, String imeiParam)
    {
        final List<Command> made = new ArrayList<>();
        for (String raw : text.split("\r?\n"))
        {
            String line = raw.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String imei = imeiParam == null ? "" : imeiParam;
            if (line.startsWith("@"))
            {
                final int sp = line.indexOf(' ');
                if (sp < 0) throw new IllegalArgumentException("no command after " + line);
                imei = line.substring(1, sp);
                line = line.substring(sp + 1).trim();
            }
            final int com;
            final String payload;
            if (line.startsWith("PNA|"))
            {
                if (!line.endsWith("|*")) throw new IllegalArgumentException("a PNA ends with |*: " + line);
                com = 705; payload = line;
            }
            else if (line.startsWith("YFC "))
            {
                final String[] parts = line.split(" ", 3);
                com = Integer.parseInt(parts[1]); payload = parts.length > 2 ? parts[2] : "";
            }
            else throw new IllegalArgumentException("neither PNA|..|* nor YFC <com> <payload>: " + line);
            for (String part : com == 705 ? fragment(payload) : List.of(payload))
                made.add(new Command(String.format(Locale.ROOT, "%010d", commandSeq.incrementAndGet()), imei, com, part));
        }
        synchronized (pending)
        {
            for (Command c : made) pending.computeIfAbsent(c.imei, k -> new ArrayList<>()).add(c);
        }
        for (Command c : made)
        {
            record(Json.map("channel", "tcp", "event", "handed", "imei", c.imei, "command", c.id, "com", c.com,
                            "payload", c.payload, "pna", c.payload.startsWith("PNA|") ? parseIncoming(c.payload) : null));
            if (c.imei.isEmpty()) sessions.values().forEach(s -> sendTo(s, c));
            else { final Session s = sessions.get(c.imei); if (s != null) sendTo(s, c); }
        }
        return made;
    }

    /**
     * With --fragment N, a PNA whose "<number>|values.." part is longer than N characters goes out
     * in pieces "PNA|<id>|<no>|<count>|<piece>|*" that PortalMsgIn's FragmentManager joins again.
     */
    List<String> fragment(String pna)
    {
        final int size = Integer.parseInt(opts.getOrDefault("fragment", "0"));
        final String[] head = pna.split("\\|", 5);
        if (size <= 0 || head.length < 5) return List.of(pna);
        final String body = head[4].substring(0, head[4].length() - 2);
        if (body.length() <= size) return List.of(pna);
        final String id = head[1].isEmpty() || head[1].equals("0") ? String.valueOf(fragmentSeq.incrementAndGet()) : head[1];
        final int count = (body.length() + size - 1) / size;
        final List<String> parts = new ArrayList<>();
        for (int i = 0; i < count; i++)
            parts.add("PNA|" + id + "|" + (i + 1) + "|" + count + "|" + body.substring(i * size, Math.min(body.length(), (i + 1) * size)) + "|*");
        return parts;
    }

    /** A PNA to the app: "PNA|<fragId>|<fragNo>|<fragCount>|<number>|values..|*" (PortalMsgIn). */
    static Map<String, Object> parseIncoming(String text)
    {
        final String[] parts = text.split("\\|", -1);
        if (parts.length < 6) return null;
        final String number = parts[2].equals("1") ? parts[4].split("\\|")[0] : null;
        return Json.map("number", number, "fragment", parts[2] + "/" + parts[3]);
    }

    void sendTo(Session s, Command c)
    {
        try { s.send(c.frame()); record(Json.map("channel", "tcp", "event", "yfc", "imei", s.imei, "command", c.id, "com", c.com)); }
        catch (IOException e) { log("send " + c.id + ": " + e); }
    }

    /** Sends what waits for this device (and for any device) and is not acknowledged. */
    void flushPending(String imei, boolean resendRequested)
    {
        final Session s = sessions.get(imei);
        if (s == null) return;
        final List<Command> todo = new ArrayList<>();
        synchronized (pending)
        {
            todo.addAll(pending.getOrDefault(imei, List.of()));
            todo.addAll(pending.getOrDefault("", List.of()));
        }
        if (resendRequested) record(Json.map("channel", "tcp", "event", "resend-requested", "imei", imei, "count", todo.size()));
        for (Command c : todo) sendTo(s, c);
    }

    void followPnaFile(Path file) throws Exception
    {
        long pos = 0;
        final StringBuilder partial = new StringBuilder();
        while (true)
        {
            if (Files.exists(file))
                try (RandomAccessFile f = new RandomAccessFile(file.toFile(), "r"))
                {
                    if (f.length() < pos) pos = 0;
                    if (f.length() > pos)
                    {
                        final byte[] b = new byte[(int) (f.length() - pos)];
                        f.seek(pos); f.readFully(b); pos += b.length;
                        partial.append(new String(b, StandardCharsets.UTF_8));
                        final int nl = partial.lastIndexOf("\n");
                        if (nl >= 0)
                        {
                            final String lines = partial.substring(0, nl);
                            partial.delete(0, nl + 1);
                            try { hand(lines, null); } catch (IllegalArgumentException e) { log("pna-file: " + e.getMessage()); }
                        }
                    }
                }
            Thread.sleep(200);
        }
    }

    /* ==================================== REST ==================================== */

    static final class HttpError extends Exception
    {
        final int status;
        HttpError(int status, String message) { super(message); this.status = status; }
    }

    static final class Reply
    {
        final int status; final Object json; final byte[] binary; final String name;
        Reply(int status, Object json) { this(status, json, null, null); }
        Reply(int status, Object json, byte[] binary, String name) { this.status = status; this.json = json; this.binary = binary; this.name = name; }
    }

    void handleHttp(HttpExchange ex) throws IOException
    {
        final String method = ex.getRequestMethod();
        final String rawPath = ex.getRequestURI().getRawPath();
        final Map<String, List<String>> query = query(ex.getRequestURI().getRawQuery());
        final byte[] body = ex.getRequestBody().readAllBytes();
        final String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "");
        Reply reply;
        Object jsonBody = null;
        try
        {
            if (rawPath.startsWith("/standin/")) reply = control(method, rawPath, query, body);
            else
            {
                final String ct = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
                if (body.length > 0 && ct.startsWith("application/json"))
                    try { jsonBody = Json.parse(new String(body, StandardCharsets.UTF_8)); }
                    catch (RuntimeException e) { throw new HttpError(400, "malformed JSON: " + e.getMessage()); }
                reply = api(method, host, rawPath, query, jsonBody, body, ex.getRequestHeaders().getFirst("Authorization"),
                            ex.getRequestHeaders().getFirst("X-CHECKSUM"));
            }
        }
        catch (HttpError e) { reply = new Reply(e.status, Json.map("error", e.getMessage())); }
        catch (IllegalArgumentException | ClassCastException e) { reply = new Reply(400, Json.map("error", String.valueOf(e.getMessage()))); }
        catch (Exception e) { reply = new Reply(500, Json.map("error", String.valueOf(e))); }

        if (!rawPath.startsWith("/standin/"))
            record(Json.map("channel", "rest", "method", method, "host", host, "path", rawPath,
                            "query", ex.getRequestURI().getRawQuery(), "status", reply.status,
                            "body", jsonBody != null ? jsonBody : (body.length > 0 ? body.length + " bytes" : null)));
        if (reply.status == 204)
        {
            ex.sendResponseHeaders(204, -1);
        }
        else
        {
            final byte[] out;
            if (reply.binary != null)
            {
                out = reply.binary;
                ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
                ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + reply.name + "\"");
            }
            else
            {
                out = Json.write(reply.json).getBytes(StandardCharsets.UTF_8);
                ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            }
            ex.sendResponseHeaders(reply.status, out.length);
            ex.getResponseBody().write(out);
        }
        ex.close();
    }

    static Map<String, List<String>> query(String raw)
    {
        final Map<String, List<String>> q = new LinkedHashMap<>();
        if (raw == null) return q;
        for (String kv : raw.split("&"))
        {
            if (kv.isEmpty()) continue;
            final int eq = kv.indexOf('=');
            final String k = URLDecoder.decode(eq < 0 ? kv : kv.substring(0, eq), StandardCharsets.UTF_8);
            q.computeIfAbsent(k, x -> new ArrayList<>()).add(eq < 0 ? "" : URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    static String first(Map<String, List<String>> q, String k) { final List<String> v = q.get(k); return v == null || v.isEmpty() ? null : v.get(0); }

    Reply control(String method, String path, Map<String, List<String>> q, byte[] body) throws Exception
    {
        final String text = new String(body, StandardCharsets.UTF_8);
        switch (method + " " + path)
        {
            case "POST /standin/pna":
            {
                final List<Object> out = new ArrayList<>();
                for (Command c : hand(text, first(q, "imei")))
                    out.add(Json.map("command", c.id, "imei", c.imei, "com", c.com, "connected", c.imei.isEmpty() ? !sessions.isEmpty() : sessions.containsKey(c.imei)));
                return new Reply(200, Json.map("queued", out));
            }
            case "GET /standin/record":
            {
                final int since = first(q, "since") == null ? 0 : Integer.parseInt(first(q, "since"));
                synchronized (records) { return new Reply(200, new ArrayList<Object>(records.subList(Math.min(since, records.size()), records.size()))); }
            }
            case "POST /standin/acks":
                acking = !"false".equals(first(q, "on"));
                return new Reply(200, Json.map("acking", acking));
            case "GET /standin/sessions": return new Reply(200, new ArrayList<Object>(sessions.keySet()));
            case "GET /standin/pending":
            {
                final List<Object> out = new ArrayList<>();
                synchronized (pending) { pending.values().forEach(l -> l.forEach(c -> out.add(Json.map("command", c.id, "imei", c.imei, "com", c.com, "payload", c.payload)))); }
                return new Reply(200, out);
            }
            case "GET /standin/data": synchronized (lock) { return new Reply(200, data); }
            case "PUT /standin/data": synchronized (lock) { data = Json.obj(Json.parse(text)); return new Reply(200, data); }
            case "PUT /standin/resource":
            {
                final String p = first(q, "path");
                if (p == null) throw new HttpError(400, "path is missing");
                synchronized (lock) { Json.obj(data.computeIfAbsent("resources", k -> new LinkedHashMap<>())).put(p, Json.parse(text)); }
                return new Reply(200, Json.map("path", p));
            }
            default: throw new HttpError(404, "no control call " + method + " " + path);
        }
    }

    /* --------------------------------- portal API --------------------------------- */

    static final Pattern VERSIONED = Pattern.compile("^/api/v(\\d+)(/.*)$");
    static final Set<String> HASHED_IN_PATH = Set.of("keys", "costcenters", "activities", "settings");

    Reply api(String method, String host, String rawPath, Map<String, List<String>> q, Object json, byte[] raw,
              String authorization, String checksum) throws Exception
    {
        if (host.equals("map.company.example") && rawPath.equals("/is_alive.php")) return new Reply(204, null);
        final Matcher vm = VERSIONED.matcher(rawPath);
        if (!vm.matches()) throw new HttpError(404, "not an API path: " + rawPath);
        final List<String> seg = new ArrayList<>();
        for (String s : vm.group(2).substring(1).split("/")) seg.add(URLDecoder.decode(s, StandardCharsets.UTF_8));
        final String path = "/" + String.join("/", seg);

        // Calls without a token
        switch (method + " " + path)
        {
            case "POST /auth/login": return login(Json.obj(json));
            case "POST /auth/login/portaluser": return loginPortalUser(Json.obj(json));
            case "POST /subcontractors/auth/login": return loginSubcontractor(Json.obj(json), q.getOrDefault("embed[]", List.of()));
            case "POST /devices/virtual-imei": return obtainVimei(Json.obj(json));
            case "POST /devices/virtual-imei/confirm": return confirmVimei(Json.obj(json));
            default: break;
        }

        final Token token = authorize(authorization, seg);
        final String me = token.subject();

        // The hash of a cached answer: in the path before keys/costcenters/activities/settings, or
        // as the argument hash=. The resource key leaves it out.
        String hash = first(q, "hash");
        final String last = seg.get(seg.size() - 1);
        if (HASHED_IN_PATH.contains(last) && method.equals("GET") && seg.size() >= 3 && isHashedTemplate(seg))
        {
            hash = seg.get(seg.size() - 2);
            seg.remove(seg.size() - 2);
        }
        final String key = "/" + String.join("/", seg);

        // A device may address only itself under /devices/<imei> and /device-management/devices/<imei>.
        if ((seg.size() >= 2 && seg.get(0).equals("devices") && seg.get(1).matches("\\d{6,}|999999999999GGL")
             || seg.size() >= 3 && seg.get(0).equals("device-management") && seg.get(1).equals("devices"))
            && token.kind().equals("device"))
        {
            final String addressed = seg.get(0).equals("devices") ? seg.get(1) : seg.get(2);
            if (!addressed.equals(me)) throw new HttpError(403, "token of " + me + " may not address device " + addressed);
        }

        Matcher m;
        if (method.equals("POST") && key.equals("/devices/gateway_entry")) return gatewayEntry(me, Json.obj(json));
        if ((m = Pattern.compile("^/device-management/devices/([^/]+)/license-plate$").matcher(key)).matches()
            && (method.equals("POST") || method.equals("PUT")))
            return setLicensePlate(m.group(1), Json.obj(json));
        if ((m = Pattern.compile("^/devices/([^/]+)$").matcher(key)).matches() && method.equals("GET")) return deviceInfo(m.group(1));
        if ((m = Pattern.compile("^/devices/([^/]+)/connections$").matcher(key)).matches()) return connections(method, m.group(1), json);
        if (key.equals("/devices/tomtom/jwt")) return tomtomJwt(me);
        if ((m = Pattern.compile("^/persons/([^/]+)/keys$").matcher(key)).matches()) return hashed(personKeys(m.group(1)), hash);
        if (method.equals("POST") && key.equals("/timerecording/costcenters")) return createCostCenter(Json.obj(json));
        if ((m = Pattern.compile("^/timerecording/persons/([^/]+)/costcenters$").matcher(key)).matches()) return hashed(costCenters(key), hash);
        if (key.equals("/timerecording/activities") && method.equals("GET")) return hashed(activities(key), hash);
        if (method.equals("POST") && key.equals("/timerecording/bookings")) return store("bookings", me, Json.obj(json));
        if ((m = Pattern.compile("^/timerecording/persons/([^/]+)/bookings/last$").matcher(key)).matches()) return lastBooking(m.group(1));
        if (method.equals("POST") && (key.equals("/driverlicences/check") || key.matches("^/driverlicences/[^/]+/check$")))
            return store("driverlicencechecks", me, Json.obj(json));
        if ((m = Pattern.compile("^/persons/([^/]+)/driverlicence/check$").matcher(key)).matches()) return licenceInfo(m.group(1));
        if ((m = Pattern.compile("^/driverlicences/([^/]+)/check$").matcher(key)).matches() && method.equals("GET")) return licenceInfo(m.group(1));
        if (method.equals("POST") && key.equals("/translations/translate")) return translate(Json.obj(json));
        if (method.equals("POST") && key.equals("/routing/calcRoute")) return calcRoute(Json.obj(json));
        if ((m = Pattern.compile("^/file-management/files/([^/]+)/download$").matcher(key)).matches()) return download(m.group(1));
        if ((m = Pattern.compile("^/forms/file/upload/([^/]+)/([^/]+)/([^/]+)$").matcher(key)).matches() && method.equals("POST"))
            return upload(me, m.group(1), m.group(2), m.group(3), raw, checksum);
        if (method.equals("GET") && key.equals("/device-management/devices"))
            return new Reply(200, deviceList(token, q.getOrDefault("embed", List.of()).contains("properties")));
        if (method.equals("GET") && (key.equals("/inventory/inventories") || key.equals("/inventory/beacons")))
            return inventoryPage(host, rawPath, key.substring("/inventory/".length()), q);
        if (method.equals("GET") && key.equals("/inventory/profiles")) return hashed(profiles(first(q, "uuid")), hash);
        if ((m = Pattern.compile("^/device-management/devices/([^/]+)(?:/([^/]+))?/settings$").matcher(key)).matches() && method.equals("GET"))
            return hashed(settings(key, m.group(1), m.group(2)), hash);
        if (method.equals("GET"))
        {
            final Object res;
            synchronized (lock) { final Object state = deviceState(me, seg); res = state != null ? state : Json.obj(data.getOrDefault("resources", Map.of())).get(key); }
            if (res == null) throw new HttpError(404, "the portal holds nothing at " + key);
            return hashed(res, hash);
        }
        throw new HttpError(404, "no endpoint " + method + " " + key);
    }

    static boolean isHashedTemplate(List<String> seg)
    {
        final String last = seg.get(seg.size() - 1);
        final int n = seg.size();
        switch (last)
        {
            case "keys": return n == 4 && seg.get(0).equals("persons");
            case "costcenters": return n == 5 && seg.get(0).equals("timerecording") && seg.get(1).equals("persons");
            case "activities": return n == 3 && seg.get(0).equals("timerecording");
            case "settings": return seg.get(0).equals("device-management") && (n == 5 || n == 6);
            default: return false;
        }
    }

    Token authorize(String authorization, List<String> seg) throws HttpError
    {
        if (authorization != null && authorization.startsWith("Basic "))
        {
            final String user = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
            final String imei = user.endsWith(":") ? user.substring(0, user.length() - 1) : user;
            if (seg.size() >= 3 && seg.get(0).equals("devices") && seg.get(1).equals(imei) && knownDevice(imei))
                return new Token(imei, "device", Long.MAX_VALUE);
            throw new HttpError(401, "basic authorisation only for a known device on its own /devices/<imei>/ paths");
        }
        if (authorization == null || !authorization.startsWith("Bearer ")) throw new HttpError(401, "no bearer token");
        final Token t = tokens.get(authorization.substring(7).trim());
        if (t == null) throw new HttpError(401, "unknown token");
        if (t.expiresAt() <= System.currentTimeMillis()) { tokens.values().remove(t); throw new HttpError(401, "token expired"); }
        return t;
    }

    Reply issue(String subject, String kind, Map<String, Object> extra)
    {
        final byte[] b = new byte[24];
        random.nextBytes(b);
        final String token = Base64.getUrlEncoder().withoutPadding().encodeToString(b);
        tokens.put(token, new Token(subject, kind, System.currentTimeMillis() + tokenTtl * 1000));
        final Map<String, Object> out = Json.map("token", token, "expires", tokenTtl);
        out.putAll(extra);
        return new Reply(200, out);
    }

    boolean knownDevice(String imei)
    {
        synchronized (lock)
        {
            if (Json.obj(data.getOrDefault("devices", Map.of())).containsKey(imei)) return true;
            if (opts.containsKey("open") && imei.matches("\\d{15}|999999999999GGL"))
            {
                Json.obj(data.computeIfAbsent("devices", k -> new LinkedHashMap<>())).put(imei, new LinkedHashMap<>());
                return true;
            }
            return false;
        }
    }

    Reply login(Map<String, Object> body) throws HttpError
    {
        if (!"vimei".equals(body.get("type"))) throw new HttpError(400, "unsupported login type " + body.get("type"));
        final Object vimei = Json.obj(body.get("credentials")).get("vimei");
        if (!(vimei instanceof String s) || s.isEmpty()) throw new HttpError(400, "credentials.vimei is missing");
        if (!knownDevice(s)) throw new HttpError(401, "device " + s + " is not registered");
        return issue(s, "device", Map.of());
    }

    Reply loginPortalUser(Map<String, Object> body) throws HttpError
    {
        final Map<String, Object> c = Json.obj(body.get("credentials"));
        synchronized (lock)
        {
            for (Object u : Json.list(data.getOrDefault("portalUsers", List.of())))
            {
                final Map<String, Object> user = Json.obj(u);
                if (user.get("usertoken") != null && user.get("usertoken").equals(c.get("usertoken"))
                    && user.get("companytoken") != null && user.get("companytoken").equals(c.get("companytoken")))
                    return issue("user:" + c.get("usertoken"), "user", Map.of());
            }
        }
        throw new HttpError(401, "unknown portal user");
    }

    Reply loginSubcontractor(Map<String, Object> body, List<String> embed) throws HttpError
    {
        final Map<String, Object> c = Json.obj(body.get("credentials"));
        synchronized (lock)
        {
            for (Object o : Json.list(data.getOrDefault("subcontractors", List.of())))
            {
                final Map<String, Object> sc = Json.obj(o);
                if (String.valueOf(sc.get("companyId")).equals(String.valueOf(c.get("companyId")))
                    && String.valueOf(sc.get("username")).equals(c.get("username"))
                    && String.valueOf(sc.get("password")).equals(c.get("password")))
                {
                    final Map<String, Object> out = new LinkedHashMap<>();
                    for (String k : List.of("companyId", "username", "imei", "valid_from", "valid_to")) out.put(k, sc.get(k));
                    for (String e : embed) if (sc.containsKey(e)) out.put(e, sc.get(e));
                    final String imei = String.valueOf(sc.get("imei"));
                    Json.obj(data.computeIfAbsent("devices", k -> new LinkedHashMap<>())).putIfAbsent(imei, new LinkedHashMap<>());
                    return issue(imei, "device", out);
                }
            }
        }
        throw new HttpError(401, "wrong company, user or password");
    }

    /** Issues a virtual IMEI for a known PIN; it becomes a device once confirmed. */
    Reply obtainVimei(Map<String, Object> body) throws HttpError
    {
        final Object pin = body.containsKey("pin") ? body.get("pin") : body.get("code");
        if (!(pin instanceof String p) || p.isEmpty()) throw new HttpError(400, "pin is missing");
        synchronized (lock)
        {
            if (!Json.obj(data.getOrDefault("pins", Map.of())).containsKey(p)) throw new HttpError(403, "unknown pin");
        }
        final String vimei = String.format(Locale.ROOT, "99%013d", idSeq.incrementAndGet());
        final Object plate = body.containsKey("licensePlate") ? body.get("licensePlate") : body.get("license_plate");
        pendingVimei.put(vimei, plate == null ? "" : String.valueOf(plate));
        pendingPin.put(vimei, p);
        return new Reply(200, Json.map("vimei", vimei, "imei", vimei));
    }

    Reply confirmVimei(Map<String, Object> body) throws HttpError
    {
        final Object v = body.containsKey("vimei") ? body.get("vimei") : body.get("imei");
        final String plate = v == null ? null : pendingVimei.remove(String.valueOf(v));
        if (plate == null) throw new HttpError(404, "no virtual IMEI " + v + " waits for confirmation");
        synchronized (lock)
        {
            final Map<String, Object> dev = new LinkedHashMap<>(Json.obj(Json.obj(data.getOrDefault("pins", Map.of())).getOrDefault(pendingPin.remove(String.valueOf(v)), Map.of())));
            if (!plate.isEmpty()) dev.put("licensePlate", plate);
            Json.obj(data.computeIfAbsent("devices", k -> new LinkedHashMap<>())).put(String.valueOf(v), dev);
        }
        return new Reply(200, Json.map("vimei", v, "imei", v, "confirmed", true));
    }

    Reply gatewayEntry(String me, Map<String, Object> body) throws HttpError
    {
        final Map<String, Object> entry = Json.obj(body.get("entry"));
        if (!"posmsg".equals(entry.get("type"))) throw new HttpError(400, "entry.type must be posmsg");
        final Map<String, Object> payload = Json.obj(entry.get("payload"));
        final Object block = payload.get("dataBlock");
        final String prefix = "/A:M/M:EAN ";
        if (!(block instanceof String s) || !s.startsWith(prefix)) throw new HttpError(400, "dataBlock must start with " + prefix);
        if (!me.equals(payload.get("deviceIdent"))) throw new HttpError(403, "deviceIdent " + payload.get("deviceIdent") + " is not the token's device");
        final long id = idSeq.incrementAndGet();
        record(Json.map("channel", "api", "event", "gateway_entry", "imei", me, "id", id,
                        "pna", parsePna(s.substring(prefix.length())), "payload", payload));
        return new Reply(201, Json.map("id", id));
    }

    Reply setLicensePlate(String imei, Map<String, Object> body) throws HttpError
    {
        Object plate = body.containsKey("licensePlate") ? body.get("licensePlate") : body.get("license_plate");
        if (!(plate instanceof String)) throw new HttpError(400, "licensePlate is missing");
        synchronized (lock)
        {
            final Map<String, Object> dev = Json.obj(Json.obj(data.computeIfAbsent("devices", k -> new LinkedHashMap<>())).computeIfAbsent(imei, k -> new LinkedHashMap<>()));
            dev.put("licensePlate", plate);
            return new Reply(200, Json.map("imei", imei, "licensePlate", plate));
        }
    }

    /** The caller holds the lock. A state of the device's own path: its "states" by the path below /devices/<imei>, or null. */
    Object deviceState(String me, List<String> seg)
    {
        if (seg.size() < 3 || !seg.get(0).equals("devices") || !seg.get(1).equals(me)) return null;
        final Object dev = Json.obj(data.getOrDefault("devices", Map.of())).get(me);
        return dev == null ? null : Json.obj(Json.obj(dev).getOrDefault("states", Map.of())).get("/" + String.join("/", seg.subList(2, seg.size())));
    }

    Reply deviceInfo(String imei) throws HttpError
    {
        synchronized (lock)
        {
            final Object dev = Json.obj(data.getOrDefault("devices", Map.of())).get(imei);
            if (dev == null) throw new HttpError(404, "no device " + imei);
            final Map<String, Object> out = new LinkedHashMap<>(Json.obj(dev));
            out.put("imei", imei);
            out.put("connected", sessions.containsKey(imei));
            return new Reply(200, out);
        }
    }

    /**
     * {"items":[{"imei","name","license_plate"[,"_embedded":{"properties":[{"name","value"}]}]}]}:
     * the token's own device, or every device for a portal user; properties with ?embed=properties.
     */
    Object deviceList(Token token, boolean embed)
    {
        final List<Object> items = new ArrayList<>();
        synchronized (lock)
        {
            for (Map.Entry<String, Object> e : Json.obj(data.getOrDefault("devices", Map.of())).entrySet())
            {
                if (token.kind().equals("device") && !e.getKey().equals(token.subject())) continue;
                final Map<String, Object> dev = Json.obj(e.getValue());
                final Map<String, Object> item = Json.map("imei", e.getKey(), "name", dev.getOrDefault("name", e.getKey()),
                                                          "license_plate", dev.getOrDefault("licensePlate", ""));
                if (embed) item.put("_embedded", Json.map("properties", dev.getOrDefault("properties", new ArrayList<>())));
                items.add(item);
            }
        }
        return Json.map("items", items);
    }

    /** The virtual car: POST {imei, hash} pairs with a vehicle whose pairing hash matches. */
    Reply connections(String method, String imei, Object json) throws HttpError
    {
        synchronized (lock)
        {
            final Map<String, Object> links = Json.obj(data.computeIfAbsent("connections", k -> new LinkedHashMap<>()));
            final Map<String, Object> vehicles = Json.obj(data.getOrDefault("vehicles", Map.of()));
            final Object current = links.get(imei);
            switch (method)
            {
                case "GET":
                {
                    final List<Object> list = new ArrayList<>();
                    if (current != null && vehicles.get(current) != null) list.add(vehicle(String.valueOf(current), Json.obj(vehicles.get(current))));
                    return new Reply(200, Json.map("connected_devices_count", list.size(), "connected_devices", list));
                }
                case "POST":
                {
                    final Map<String, Object> body = Json.obj(json);
                    final String car = String.valueOf(body.get("imei"));
                    final Object v = vehicles.get(car);
                    if (v == null) throw new HttpError(404, "no vehicle " + car);
                    final Object need = Json.obj(v).get("hash");
                    if (need != null && !need.equals(body.get("hash"))) throw new HttpError(403, "wrong pairing hash for " + car);
                    final boolean already = car.equals(current);
                    links.put(imei, car);
                    return new Reply(200, Json.map("status", already ? "ALREADY_CONNECTED" : "CONNECTED", "connected_device", vehicle(car, Json.obj(v))));
                }
                case "DELETE":
                {
                    if (current == null) throw new HttpError(404, "device " + imei + " is connected to no vehicle");
                    links.remove(imei);
                    return new Reply(200, Json.map("status", "DISCONNECTED", "imei", current));
                }
                default: throw new HttpError(405, method);
            }
        }
    }

    static Map<String, Object> vehicle(String imei, Map<String, Object> v)
    {
        final Map<String, Object> out = new LinkedHashMap<>(v);
        out.remove("hash");
        out.put("imei", imei);
        out.putIfAbsent("box", Json.map("type", "N/A"));
        return out;
    }

    Reply tomtomJwt(String me) throws Exception
    {
        final long now = System.currentTimeMillis() / 1000;
        final String head = b64url("{\"alg\":\"HS256\",\"typ\":\"JWT\"}");
        final String claims = b64url(Json.write(Json.map("sub", me, "iat", now, "exp", now + tokenTtl)));
        final Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(jwtKey, "HmacSHA256"));
        final String sig = Base64.getUrlEncoder().withoutPadding().encodeToString(mac.doFinal((head + "." + claims).getBytes(StandardCharsets.US_ASCII)));
        return new Reply(200, Json.map("token", head + "." + claims + "." + sig, "expires", tokenTtl));
    }

    static String b64url(String s) { return Base64.getUrlEncoder().withoutPadding().encodeToString(s.getBytes(StandardCharsets.UTF_8)); }

    /** The person (master key, data) that holds the key as master or other key, or null. */
    Map.Entry<String, Object> person(String key)
    {
        synchronized (lock)
        {
            for (Map.Entry<String, Object> e : Json.obj(data.getOrDefault("persons", Map.of())).entrySet())
                if (e.getKey().equals(key) || Json.list(Json.obj(e.getValue()).getOrDefault("keys", List.of())).contains(key))
                    return e;
        }
        return null;
    }

    /** The person holding the key (master or other): {"person":{"name","masterkey","keys"}}. */
    Object personKeys(String key) throws HttpError
    {
        final Map.Entry<String, Object> e = person(key);
        if (e == null) throw new HttpError(404, "no person holds key " + key);
        final Map<String, Object> p = Json.obj(e.getValue());
        final List<Object> all = new ArrayList<>(List.of(e.getKey()));
        for (Object k : Json.list(p.getOrDefault("keys", List.of()))) if (!all.contains(k)) all.add(k);
        return Json.map("person", Json.map("name", p.get("name"), "masterkey", e.getKey(), "keys", all));
    }

    /**
     * Firm properties: the resource at the path if the data has one, else the device's "settings"
     * ({companySettings, deviceSettings}); for a driver also driverSettings from the person's
     * "settings".
     */
    Object settings(String key, String imei, String driver) throws HttpError
    {
        synchronized (lock)
        {
            final Object own = Json.obj(data.getOrDefault("resources", Map.of())).get(key);
            if (own != null) return own;
            final Object dev = Json.obj(data.getOrDefault("devices", Map.of())).get(imei);
            if (dev == null) throw new HttpError(404, "no device " + imei);
            final Map<String, Object> out = new LinkedHashMap<>(Json.obj(Json.obj(dev).getOrDefault("settings", Map.of())));
            if (driver != null)
            {
                final Map.Entry<String, Object> p = person(driver);
                if (p == null) throw new HttpError(404, "no person holds key " + driver);
                out.put("driverSettings", Json.obj(p.getValue()).getOrDefault("settings", new LinkedHashMap<>()));
            }
            return out;
        }
    }

    /**
     * Inventories newer than ?dbversion= (all beacons), ordered by dbversion, a page at a time
     * (--page-size, 50); "_links.next.href" names the next page, as SyncManagerDetails follows it.
     */
    Reply inventoryPage(String host, String rawPath, String kind, Map<String, List<String>> q)
    {
        final long since = first(q, "dbversion") == null ? -1 : Long.parseLong(first(q, "dbversion"));
        final int page = first(q, "page") == null ? 1 : Integer.parseInt(first(q, "page"));
        final int size = Integer.parseInt(opts.getOrDefault("page-size", "50"));
        final List<Map<String, Object>> items = new ArrayList<>();
        synchronized (lock)
        {
            for (Object o : Json.list(Json.obj(data.getOrDefault("inventory", Map.of())).getOrDefault(kind, List.of())))
            {
                final Map<String, Object> item = Json.obj(o);
                if (since < 0 || Long.parseLong(String.valueOf(item.get("dbversion"))) > since) items.add(item);
            }
        }
        if (since >= 0) items.sort((a, b) -> Long.compare(Long.parseLong(String.valueOf(a.get("dbversion"))), Long.parseLong(String.valueOf(b.get("dbversion")))));
        final int from = Math.min(items.size(), (page - 1) * size), to = Math.min(items.size(), page * size);
        final Map<String, Object> out = Json.map(kind, new ArrayList<Object>(items.subList(from, to)));
        if (to < items.size())
            out.put("_links", Json.map("next", Json.map("href", "https://" + host + rawPath + "?"
                                                        + (since >= 0 ? "dbversion=" + since + "&" : "") + "page=" + (page + 1))));
        return new Reply(200, out);
    }

    /** {"profiles":[..]}: the one with ?uuid=, or all. */
    Object profiles(String uuid)
    {
        final List<Object> out = new ArrayList<>();
        synchronized (lock)
        {
            for (Object o : Json.list(Json.obj(data.getOrDefault("inventory", Map.of())).getOrDefault("profiles", List.of())))
                if (uuid == null || uuid.equals(Json.obj(o).get("uuid"))) out.add(o);
        }
        return Json.map("profiles", out);
    }

    Reply createCostCenter(Map<String, Object> body) throws HttpError
    {
        final Object name = body.get("name");
        if (!(name instanceof String n) || n.isBlank()) throw new HttpError(400, "name is missing");
        synchronized (lock)
        {
            final List<Object> list = Json.list(data.computeIfAbsent("costcenters", k -> new ArrayList<>()));
            for (Object o : list) if (n.equalsIgnoreCase(String.valueOf(Json.obj(o).get("name")))) throw new HttpError(409, "cost centre " + n + " exists");
            final Map<String, Object> cc = Json.map("id", UUID.randomUUID().toString(), "name", n, "activities", new ArrayList<>());
            list.add(cc);
            return new Reply(201, cc);
        }
    }

    Object costCenters(String key)
    {
        synchronized (lock)
        {
            final Object own = Json.obj(data.getOrDefault("resources", Map.of())).get(key);
            if (own != null) return own;
            return Json.map("costcenters", data.getOrDefault("costcenters", List.of()), "without", data.getOrDefault("activities", List.of()));
        }
    }

    Object activities(String key)
    {
        synchronized (lock)
        {
            final Object own = Json.obj(data.getOrDefault("resources", Map.of())).get(key);
            return own != null ? own : Json.map("activities", data.getOrDefault("activities", List.of()));
        }
    }

    Reply store(String kind, String me, Map<String, Object> body)
    {
        final long id = idSeq.incrementAndGet();
        final Map<String, Object> item = new LinkedHashMap<>(body);
        item.put("id", id);
        item.put("device", me);
        item.put("received", iso(System.currentTimeMillis()));
        synchronized (lock) { Json.list(data.computeIfAbsent(kind, k -> new ArrayList<>())).add(item); }
        return new Reply(201, Json.map("id", id));
    }

    /** The newest booking that names the person (any field) or was made by the device. */
    Reply lastBooking(String who) throws HttpError
    {
        synchronized (lock)
        {
            final List<Object> all = Json.list(data.getOrDefault("bookings", List.of()));
            for (int i = all.size() - 1; i >= 0; i--)
            {
                final Map<String, Object> b = Json.obj(all.get(i));
                if (b.containsValue(who)) return new Reply(200, b);
            }
        }
        throw new HttpError(404, "no booking of " + who);
    }

    /** Latest check of the person (or of the licence card) from the checks posted; next = latest + checkInterval days. */
    Reply licenceInfo(String key) throws HttpError
    {
        synchronized (lock)
        {
            final Map.Entry<String, Object> holder = person(key);
            final Map<String, Object> person = holder == null ? Map.of() : Json.obj(holder.getValue());
            final long interval = person.get("checkInterval") instanceof Number n ? n.longValue() : 180L;
            final List<Object> checks = Json.list(data.getOrDefault("driverlicencechecks", List.of()));
            for (int i = checks.size() - 1; i >= 0; i--)
            {
                final Map<String, Object> c = Json.obj(checks.get(i));
                if (c.containsValue(key) || holder != null && (c.containsValue(holder.getKey())
                                                               || Json.list(person.getOrDefault("keys", List.of())).stream().anyMatch(c::containsValue)))
                {
                    final long at = parseIso(String.valueOf(c.get("received")));
                    return new Reply(200, Json.map("latestDriverLicenceCheck", iso(at), "nextDriverLicenceCheck",
                                                   iso(at + interval * 86_400_000L), "checkInterval", interval));
                }
            }
        }
        throw new HttpError(404, "no licence check of " + key);
    }

    static long parseIso(String s)
    {
        try
        {
            final SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT);
            f.setTimeZone(TimeZone.getTimeZone("UTC"));
            return f.parse(s).getTime();
        }
        catch (Exception e) { throw new IllegalArgumentException("bad time " + s); }
    }

    /** No translation engine here: each text comes back unchanged, marked with the languages. */
    Reply translate(Map<String, Object> body) throws HttpError
    {
        final Object target = body.get("target_lang");
        if (!(target instanceof String) || ((String) target).isEmpty()) throw new HttpError(400, "target_lang is missing");
        final List<Object> out = new ArrayList<>();
        for (Object t : Json.list(body.get("texts")))
            out.add(Json.map("text", t, "detected_source_language", body.getOrDefault("source_lang", "und"), "target_lang", target));
        return new Reply(200, Json.map("texts", out));
    }

    /** A great-circle line through the waypoints, a point every km (every waypoint only, simplified). */
    Reply calcRoute(Map<String, Object> body) throws HttpError
    {
        final List<Object> wps = Json.list(body.get("waypoints"));
        if (wps.size() < 2) throw new HttpError(400, "at least two waypoints");
        final boolean simple = Boolean.TRUE.equals(body.get("simplifiedRouteRequest"));
        final List<Object> line = new ArrayList<>();
        double dist = 0;
        for (int i = 0; i < wps.size(); i++)
        {
            final Map<String, Object> p = Json.obj(wps.get(i));
            final double lat = Json.num(p.get("lat")), lon = Json.num(p.get("lon"));
            if (i > 0 && !simple)
            {
                final Map<String, Object> q = Json.obj(wps.get(i - 1));
                final double lat0 = Json.num(q.get("lat")), lon0 = Json.num(q.get("lon"));
                final double d = haversine(lat0, lon0, lat, lon);
                final int steps = (int) Math.min(1000, Math.floor(d / 1000));
                for (int s = 1; s < steps; s++)
                    line.add(Json.map("lat", lat0 + (lat - lat0) * s / steps, "lon", lon0 + (lon - lon0) * s / steps));
            }
            if (i > 0) { final Map<String, Object> q = Json.obj(wps.get(i - 1)); dist += haversine(Json.num(q.get("lat")), Json.num(q.get("lon")), lat, lon); }
            line.add(Json.map("lat", lat, "lon", lon));
        }
        return new Reply(200, Json.map("polyline", line, "distance", Math.round(dist), "duration", Math.round(dist / (60 / 3.6))));
    }

    static double haversine(double lat1, double lon1, double lat2, double lon2)
    {
        final double r = 6_371_000, p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
        final double a = Math.pow(Math.sin((p2 - p1) / 2), 2) + Math.cos(p1) * Math.cos(p2) * Math.pow(Math.sin(Math.toRadians(lon2 - lon1) / 2), 2);
        return 2 * r * Math.asin(Math.sqrt(a));
    }

    Reply download(String id) throws Exception
    {
        final String dir = opts.get("files");
        if (dir == null || id.contains("/") || id.contains("..")) throw new HttpError(404, "no file " + id);
        final File f = new File(dir, id);
        if (!f.isFile()) throw new HttpError(404, "no file " + id);
        return new Reply(200, null, Files.readAllBytes(f.toPath()), f.getName());
    }

    /** Keeps the upload (under <dir>/uploads); a given X-CHECKSUM (SHA-256, hex) must match. */
    Reply upload(String me, String fileId, String pnfId, String pos, byte[] raw, String checksum) throws Exception
    {
        final String sha = hex(MessageDigest.getInstance("SHA-256").digest(raw));
        if (checksum != null && !checksum.equalsIgnoreCase(sha)) throw new HttpError(400, "checksum mismatch");
        final Path dir = Path.of(opts.getOrDefault("dir", "target/portal-standin"), "uploads");
        Files.createDirectories(dir);
        final String name = (fileId + "_" + pnfId + "_" + pos).replaceAll("[^A-Za-z0-9_.-]", "_");
        Files.write(dir.resolve(name), raw);
        record(Json.map("channel", "api", "event", "upload", "imei", me, "file", fileId, "pnf", pnfId, "position", pos, "size", raw.length, "sha256", sha));
        return new Reply(201, Json.map("id", fileId, "size", raw.length, "sha256", sha));
    }

    static String hex(byte[] b)
    {
        final StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format(Locale.ROOT, "%02X", x & 0xff));
        return sb.toString();
    }

    /** Adds the content's hash; the same hash in the request means unchanged (204). */
    Reply hashed(Object content, String requestHash) throws Exception
    {
        if (!(content instanceof Map)) return new Reply(200, content);
        final Map<String, Object> out = new LinkedHashMap<>(Json.obj(content));
        out.remove("hash");
        final String hash = hex(MessageDigest.getInstance("SHA-1").digest(Json.write(out).getBytes(StandardCharsets.UTF_8))).substring(0, 16).toLowerCase(Locale.ROOT);
        if (hash.equals(requestHash)) return new Reply(204, null);
        out.put("hash", hash);
        return new Reply(200, out);
    }

    /* ==================================== JSON ==================================== */

    static final class Json
    {
        static final Object NULL = new Object() { @Override public String toString() { return "null"; } };

        static Map<String, Object> map(Object... kv)
        {
            final Map<String, Object> m = new LinkedHashMap<>();
            for (int i = 0; i < kv.length; i += 2) if (kv[i + 1] != null) m.put((String) kv[i], kv[i + 1]);
            return m;
        }

        @SuppressWarnings("unchecked")
        static Map<String, Object> obj(Object o)
        {
            if (o instanceof Map) return (Map<String, Object>) o;
            throw new IllegalArgumentException("a JSON object was expected, got " + (o == null || o == NULL ? "nothing" : o));
        }

        @SuppressWarnings("unchecked")
        static List<Object> list(Object o)
        {
            if (o instanceof List) return (List<Object>) o;
            throw new IllegalArgumentException("a JSON array was expected");
        }

        static double num(Object o)
        {
            if (o instanceof Number n) return n.doubleValue();
            throw new IllegalArgumentException("a number was expected, got " + o);
        }

        static Object parse(String s) { final int[] at = {0}; final Object v = value(s, at); skip(s, at); if (at[0] != s.length()) throw new IllegalArgumentException("trailing text at " + at[0]); return v; }

        static void skip(String s, int[] at) { while (at[0] < s.length() && Character.isWhitespace(s.charAt(at[0]))) at[0]++; }

        static Object value(String s, int[] at)
        {
            skip(s, at);
            if (at[0] >= s.length()) throw new IllegalArgumentException("unexpected end");
            final char c = s.charAt(at[0]);
            if (c == '{')
            {
                final Map<String, Object> m = new LinkedHashMap<>();
                at[0]++; skip(s, at);
                if (s.charAt(at[0]) == '}') { at[0]++; return m; }
                while (true)
                {
                    skip(s, at);
                    final String k = string(s, at);
                    skip(s, at);
                    if (s.charAt(at[0]++) != ':') throw new IllegalArgumentException("':' expected at " + (at[0] - 1));
                    m.put(k, value(s, at));
                    skip(s, at);
                    final char n = s.charAt(at[0]++);
                    if (n == '}') return m;
                    if (n != ',') throw new IllegalArgumentException("',' expected at " + (at[0] - 1));
                }
            }
            if (c == '[')
            {
                final List<Object> l = new ArrayList<>();
                at[0]++; skip(s, at);
                if (s.charAt(at[0]) == ']') { at[0]++; return l; }
                while (true)
                {
                    l.add(value(s, at));
                    skip(s, at);
                    final char n = s.charAt(at[0]++);
                    if (n == ']') return l;
                    if (n != ',') throw new IllegalArgumentException("',' expected at " + (at[0] - 1));
                }
            }
            if (c == '"') return string(s, at);
            for (String w : new String[] {"true", "false", "null"})
                if (s.startsWith(w, at[0])) { at[0] += w.length(); return w.equals("null") ? NULL : Boolean.valueOf(w); }
            final int start = at[0];
            while (at[0] < s.length() && "+-0123456789.eE".indexOf(s.charAt(at[0])) >= 0) at[0]++;
            final String num = s.substring(start, at[0]);
            if (num.isEmpty()) throw new IllegalArgumentException("unexpected '" + c + "' at " + start);
            if (num.matches("-?\\d+")) { try { return Long.parseLong(num); } catch (NumberFormatException ignored) { } }
            return Double.parseDouble(num);
        }

        static String string(String s, int[] at)
        {
            if (s.charAt(at[0]) != '"') throw new IllegalArgumentException("'\"' expected at " + at[0]);
            final StringBuilder b = new StringBuilder();
            at[0]++;
            while (true)
            {
                final char c = s.charAt(at[0]++);
                if (c == '"') return b.toString();
                if (c != '\\') { b.append(c); continue; }
                final char e = s.charAt(at[0]++);
                switch (e)
                {
                    case 'n': b.append('\n'); break;
                    case 't': b.append('\t'); break;
                    case 'r': b.append('\r'); break;
                    case 'b': b.append('\b'); break;
                    case 'f': b.append('\f'); break;
                    case 'u': b.append((char) Integer.parseInt(s.substring(at[0], at[0] + 4), 16)); at[0] += 4; break;
                    default: b.append(e);
                }
            }
        }

        static String write(Object o)
        {
            final StringBuilder b = new StringBuilder();
            write(o, b);
            return b.toString();
        }

        static void write(Object o, StringBuilder b)
        {
            if (o == null || o == NULL) b.append("null");
            else if (o instanceof Map<?, ?> m)
            {
                b.append('{');
                final Iterator<? extends Map.Entry<?, ?>> it = m.entrySet().iterator();
                while (it.hasNext())
                {
                    final Map.Entry<?, ?> e = it.next();
                    quote(String.valueOf(e.getKey()), b); b.append(':'); write(e.getValue(), b);
                    if (it.hasNext()) b.append(',');
                }
                b.append('}');
            }
            else if (o instanceof List<?> l)
            {
                b.append('[');
                for (int i = 0; i < l.size(); i++) { if (i > 0) b.append(','); write(l.get(i), b); }
                b.append(']');
            }
            else if (o instanceof Number || o instanceof Boolean) b.append(o);
            else quote(String.valueOf(o), b);
        }

        static void quote(String s, StringBuilder b)
        {
            b.append('"');
            for (char c : s.toCharArray())
            {
                switch (c)
                {
                    case '"': b.append("\\\""); break;
                    case '\\': b.append("\\\\"); break;
                    case '\n': b.append("\\n"); break;
                    case '\r': b.append("\\r"); break;
                    case '\t': b.append("\\t"); break;
                    default: if (c < 0x20) b.append(String.format(Locale.ROOT, "\\u%04x", (int) c)); else b.append(c);
                }
            }
            b.append('"');
        }
    }
}
