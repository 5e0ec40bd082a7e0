/*
 * Stand-in for the ad service, which can't be had here. It serves the ads of ads.tsv beside it
 * over HTTP on a loopback address: the ad requests that AdConfig posts, the ads' click URLs,
 * their impression and click trackers (counted), their pictures and the files in this folder.
 * Tests and the example start it in-process; alone it runs as `java stubs/StubAdServer.java [port]`
 * from the project's root.
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Loads each non-blank, non-# row of ads.tsv as an Ad, then binds an HttpServer with a single
 * handler for every path, which counts hits by path and dispatches on it. An /ad post is decoded
 * field by field and recorded in lastRequest, and the server rotates through the ads of the
 * requested kind (banner for kind 0, full-screen otherwise), skipping excluded priorities and
 * keeping a separate cursor per kind in next. A malformed request, an empty pid or no eligible ad
 * each get a one-byte status instead. reset clears the hits, both cursors and lastRequest, so
 * tests that share one instance start again from the first ad.
 */
public final class StubAdServer {

    /** One row of ads.tsv. */
    static final class Ad {
        boolean banner;
        int priority;
        byte type;
        String title;
        String picture;
        String destination;
    }

    private final File dir;
    private final HttpServer server;
    private final List<Ad> ads = new ArrayList<>();
    private final Map<String, AtomicInteger> hits = new ConcurrentHashMap<>();
    private final int[] next = new int[2];
    private final AtomicInteger sessions = new AtomicInteger();
    /** What the last ad request carried: pid, test, kind, excluded. */
    public volatile Map<String, String> lastRequest = new HashMap<>();

    public StubAdServer(File dir, int port) throws IOException {
        this.dir = dir;
        for (String line : Files.readAllLines(new File(dir, "ads.tsv").toPath(), StandardCharsets.UTF_8)) {
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] f = line.split("\t");
            Ad ad = new Ad();
            ad.banner = f[0].equals("banner");
            ad.priority = Integer.parseInt(f[1]);
            ad.type = Byte.parseByte(f[2]);
            ad.title = f[3].equals("-") ? null : f[3];
            ad.picture = f[4].equals("-") ? null : f[4];
            ad.destination = f[5];
            ads.add(ad);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The address the library's server setting points at. */
    public String adUrl() {
        return base() + "/ad";
    }

    public String base() {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
    }

    /** How often a path (without its query) was asked for. */
    public int hits(String path) {
        AtomicInteger n = hits.get(path);
        return n == null ? 0 : n.get();
    }

    /** Starts the ads from the top again and forgets the hits. */
    public synchronized void reset() {
        hits.clear();
        next[0] = 0;
        next[1] = 0;
        lastRequest = new HashMap<>();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        hits.computeIfAbsent(path, p -> new AtomicInteger()).incrementAndGet();
        Map<String, String> query = query(ex.getRequestURI().getRawQuery());
        byte[] body;
        String type = "text/plain; charset=utf-8";
        if (path.equals("/ad")) {
            body = answerAd(query, ex.getRequestBody().readAllBytes());
            type = "application/octet-stream";
            if (ex.getRequestHeaders().getFirst("Cookie") == null) {
                ex.getResponseHeaders().add("Set-Cookie", "adsession=" + sessions.incrementAndGet() + "; Path=/");
            }
        } else if (path.equals("/clk")) {
            Ad ad = find(query.get("p0"));
            body = ad == null ? null : ad.destination.replace("{base}", base()).getBytes(StandardCharsets.UTF_8);
        } else if (path.startsWith("/track/")) {
            body = new byte[0];
        } else if (path.startsWith("/img/ad")) {
            Ad ad = find(path.substring(7, path.lastIndexOf('.')));
            body = ad == null || ad.picture == null ? null : Files.readAllBytes(new File(dir, ad.picture).toPath());
            type = path.endsWith(".gif") ? "image/gif" : "image/png";
        } else if (path.startsWith("/files/") && new File(dir, path.substring(7)).isFile()) {
            body = Files.readAllBytes(new File(dir, path.substring(7)).toPath());
            type = path.endsWith(".html") ? "text/html; charset=utf-8" : "application/vnd.android.package-archive";
        } else {
            body = null;
        }
        if (body == null) {
            ex.sendResponseHeaders(404, -1);
        } else {
            ex.getResponseHeaders().add("Content-Type", type);
            ex.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(body);
            }
        }
        ex.close();
    }

    private Ad find(String priority) {
        for (Ad ad : ads) {
            if (String.valueOf(ad.priority).equals(priority)) {
                return ad;
            }
        }
        return null;
    }

    /**
     * Reads the request that AdResponseParser.buildRequest wrote and answers the next ad of its
     * kind that it does not exclude, or a one-byte status.
     */
    private synchronized byte[] answerAd(Map<String, String> query, byte[] request) throws IOException {
        byte kind;
        Set<Integer> excluded = new TreeSet<>();
        try {
            ByteBuffer in = ByteBuffer.wrap(request);
            if (in.getShort() != request.length - 2) {
                return new byte[] { -27 };
            }
            in.get(); // protocol version
            kind = in.get();
            in.position(in.position() + 5); // platform, OS and SDK versions, carrier, UDID flag
            if (request[8] == 0) {
                return new byte[] { -27 }; // the library sends no UDID
            }
            in.position(in.position() + 3); // UDID type, ad position
            skipField(in, 73); // IMEI
            in.position(in.position() + 4); // screen width and height
            skipField(in, 77); // MAC address
            skipField(in, 66); // Android id
            in.position(in.position() + 4); // dpi, orientation, network
            skipField(in, 78); // keywords
            skipField(in, 80); // locale
            skipField(in, 76); // location
            for (int n = in.getShort(); n > 0; n--) {
                excluded.add(in.getInt());
            }
            in.getShort(); // width
            if (in.hasRemaining()) {
                return new byte[] { -27 };
            }
        } catch (RuntimeException e) {
            return new byte[] { -27 };
        }
        Map<String, String> seen = new HashMap<>();
        seen.put("pid", query.get("pid"));
        seen.put("test", query.get("test"));
        seen.put("kind", String.valueOf(kind));
        seen.put("excluded", excluded.toString());
        lastRequest = seen;
        if (query.get("pid") == null || query.get("pid").isEmpty()) {
            return new byte[] { -29 };
        }
        boolean banner = kind == 0;
        List<Ad> ofKind = new ArrayList<>();
        for (Ad ad : ads) {
            if (ad.banner == banner) {
                ofKind.add(ad);
            }
        }
        int slot = banner ? 0 : 1;
        for (int i = 0; i < ofKind.size(); i++) {
            Ad ad = ofKind.get((next[slot] + i) % ofKind.size());
            if (!excluded.contains(ad.priority)) {
                next[slot] = (next[slot] + i + 1) % ofKind.size();
                return banner ? encodeBanner(ad) : encodeFullScreen(ad);
            }
        }
        return new byte[] { -25 };
    }

    private static void skipField(ByteBuffer in, int tag) {
        if (in.get() != tag) {
            throw new IllegalArgumentException("tag " + tag);
        }
        int len = in.get() & 0xFF;
        in.position(in.position() + len);
    }

    /** The layout of AdResponseParser.readAdData. */
    private byte[] encodeBanner(Ad ad) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = head(bytes, ad);
        out.writeByte(-93);
        writeString(out, "key-" + ad.priority);
        out.writeByte(-92); // the click tracker, then the count of further ones
        writeString(out, base() + "/track/click/" + ad.priority);
        out.writeShort(0);
        out.writeByte(-91); // the impression trackers
        out.writeShort(1);
        writeString(out, base() + "/track/imp/" + ad.priority);
        return bytes.toByteArray();
    }

    /** The layout of AdResponseParser.readAd, ending with the landing URL or HTML. */
    private byte[] encodeFullScreen(Ad ad) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = head(bytes, ad);
        out.writeByte(-93);
        writeString(out, "content-" + ad.priority);
        out.writeByte(0); // no picture list
        out.writeByte(-91);
        out.writeShort(1);
        writeString(out, base() + "/track/imp/" + ad.priority);
        out.writeByte(-86);
        byte[] landing = ad.destination.replace("{base}", base()).getBytes(StandardCharsets.UTF_8);
        out.writeInt(landing.length);
        out.write(landing);
        return bytes.toByteArray();
    }

    /** Priority or id, three header bytes, click URL, type, title and picture URL. */
    private DataOutputStream head(ByteArrayOutputStream bytes, Ad ad) throws IOException {
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(ad.priority);
        out.write(new byte[3]);
        writeString(out, base() + "/clk?p0=" + ad.priority);
        out.writeByte(ad.type);
        if (ad.title != null) {
            byte[] title = ad.title.getBytes(StandardCharsets.UTF_8);
            out.writeByte(-95);
            out.writeByte(title.length);
            out.write(title);
        } else {
            out.writeByte(0);
        }
        if (ad.picture != null) {
            out.writeByte(-94);
            writeString(out, base() + "/img/ad" + ad.priority + ad.picture.substring(ad.picture.lastIndexOf('.')));
        } else {
            out.writeByte(0);
        }
        return out;
    }

    private static void writeString(DataOutputStream out, String s) throws IOException {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        out.writeShort(b.length);
        out.write(b);
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return q;
    }

    public static void main(String[] args) throws IOException {
        StubAdServer s = new StubAdServer(new File("stubs"), args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Stand-in ad server at " + s.adUrl());
    }
}
