// The app's backend stand-in: one local HTTP server answering for the app's hosts under .example from data.json.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Reached as the JVM's HTTP proxy (http.proxyHost/http.proxyPort), so the app's URLs stay as they
 * are: each request line holds the full URL and the Host header names the server. Answers are
 * computed from the request and stubs/backend/data.json (read from the working directory, the
 * project root).
 */
public class BackendServer {
    private static final String JSON = "application/json; charset=utf-8", HTML = "text/html; charset=utf-8";
    private static HttpServer server;
    private static JSONObject data;
    private static final Map<String, String> pages = new HashMap<>();
    private static final Set<String> words = new LinkedHashSet<>();
    private static final List<String[]> feedback = Collections.synchronizedList(new ArrayList<String[]>());
    private static final Map<Integer, Integer> plays = new ConcurrentHashMap<>();
    private static int hotNext;

    /** Starts the server once (per class loader), points http.proxyHost/http.proxyPort at it and returns its port. */
    public static synchronized int start() throws Exception {
        if (server == null) {
            data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/backend/data.json")), StandardCharsets.UTF_8));
            index();
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/", BackendServer::handle);
            server.setExecutor(Executors.newFixedThreadPool(4, r -> {
                Thread t = new Thread(r, "backend");
                t.setDaemon(true);
                return t;
            }));
            server.start();
        }
        int port = server.getAddress().getPort();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
        return port;
    }

    /** The feedback received so far, each {uu, text}. */
    public static List<String[]> feedback() {
        synchronized (feedback) {
            return new ArrayList<>(feedback);
        }
    }

    /** How many plays of the track were counted (fn=un) since the server started. */
    public static int plays(int trackId) {
        return plays.getOrDefault(trackId, 0);
    }

    private static void handle(HttpExchange ex) throws IOException {
        try {
            String host = ex.getRequestHeaders().getFirst("Host"), path = ex.getRequestURI().getPath();
            Map<String, String> q = params(ex.getRequestURI().getRawQuery());
            q.putAll(params(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8)));
            Object json = answer(host + path + "?" + q.get("fn"), q);
            String page = pages.get("http://" + host + path);
            if (json != null) send(ex, 200, JSON, json.toString().getBytes(StandardCharsets.UTF_8));
            else if (page != null) send(ex, 200, HTML, page.getBytes(StandardCharsets.UTF_8));
            else if (path.endsWith(".png")) send(ex, 200, "image/png", png(0x404040 + (path.hashCode() & 0x7f7f7f)));
            else if (path.endsWith(".wav")) send(ex, 200, "audio/wav", wav(300 + (path.hashCode() & 0x1ff)));
            else send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static Object answer(String fn, Map<String, String> q) throws JSONException {
        switch (fn) {
            case "api.example/Home?feedback":
                feedback.add(new String[]{q.get("uu"), q.get("c")});
                System.out.println("feedback uu=" + q.get("uu") + " c=" + q.get("c"));
                return new JSONObject();
            case "api.splash.example/Home?getSI1":
                JSONArray ad = data.getJSONObject("ads").optJSONArray(String.valueOf(q.get("t")));
                return new JSONObject().put("ad", ad == null ? new JSONArray() : ad);
            case "mobileapi.search.example/Search?getKWTS":
                JSONArray l = new JSONArray();
                for (String w : words) if (l.length() < 10 && !q.get("w").isEmpty() && w.contains(q.get("w"))) l.put(w);
                return new JSONObject().put("l", l);
            case "mobileapi.search.example/Search?getS":
                return search(q.get("w"), num(q, "p", 1));
            case "api.portal.example/Share?getSD":
                return share(q.get("s"), !"0".equals(q.get("i")));
            case "mobileapi.babyguide.example/Baike?null":
                JSONArray r = new JSONArray(), stages = data.getJSONArray("stages");
                for (int k = 0; k < stages.length(); k++) {
                    JSONObject st = stages.getJSONObject(k);
                    JSONArray b = new JSONArray();
                    for (int n = 0; n < st.getJSONArray("b").length(); n++) b.put(pick(st.getJSONArray("b").getJSONObject(n), "n", "u"));
                    r.put(new JSONObject().put("j", new JSONObject().put("b", b).put("d", st.get("d")).put("q", st.get("q"))));
                }
                return new JSONObject().put("r", r);
            case "api.foodguide.example/Food?getI":
                JSONObject all = new JSONObject();
                for (int t = 0; t < 10; t++) all.put("t" + t, foods(t, 1, num(q, "l", 10)));
                return all;
            case "api.foodguide.example/Food?getL":
                return foods(num(q, "t", 0), num(q, "p", 1), num(q, "l", 10));
            case "api.babysearch.example/Home?getIWT":
                return hot(num(q, "l", 10), q.containsKey("h"));
            case "api.app.example/Ting?getAL":
                JSONArray albums = new JSONArray(), al = data.getJSONArray("albums");
                for (int k = 0; k < al.length(); k++) {
                    JSONObject a = al.getJSONObject(k);
                    int p = 0;
                    for (int n = 0; n < a.getJSONArray("l").length(); n++) p += playCount(a.getJSONArray("l").getJSONObject(n));
                    albums.put(pick(a, "id", "n", "d", "i").put("c", a.getJSONArray("l").length()).put("p", p));
                }
                return new JSONObject().put("l", albums);
            case "api.app.example/Ting?getSL":
                return tracks(num(q, "s", -1));
            case "api.app.example/Ting?un":
                return new JSONObject().put("p", plays.merge(num(q, "i", -1), 1, Integer::sum));
            case "mobileapi.example/update/android.json?null":
                return data.getJSONObject("update");
            default:
                return null;
        }
    }

    private static JSONObject search(String w, int p) throws JSONException {
        JSONArray docs = data.getJSONArray("docs"), l = new JSONArray();
        int c = 0;
        for (int k = 0; k < docs.length() && !w.isEmpty(); k++) {
            JSONObject d = docs.getJSONObject(k);
            String t = d.getString("t"), snippet = null;
            for (String para : d.getString("c").split("\n")) if (snippet == null && para.contains(w)) snippet = para;
            if (snippet == null && !t.contains(w)) continue;
            if (c++ / 5 + 1 != p) continue;
            if (snippet == null) snippet = d.getString("c").split("\n")[0];
            l.put(pick(d, "s", "f", "v", "i").put("t", em(t, w)).put("c", em(snippet, w)));
        }
        JSONObject res = new JSONObject().put("c", c).put("l", l);
        JSONArray wiki = data.getJSONArray("wiki");
        for (int k = 0; k < wiki.length() && p == 1; k++) {
            JSONObject e = wiki.getJSONObject(k);
            if (!e.getString("n").equals(w)) continue;
            JSONArray h = new JSONArray();
            for (int n = 0; n < e.getJSONArray("h").length(); n++) h.put(pick(e.getJSONArray("h").getJSONObject(n), "name", "id"));
            res.put("b", pick(e, "n", "d", "u", "l").put("h", h));
        }
        return res;
    }

    private static String em(String text, String w) {
        return text.replace(w, "<em>" + w + "</em>");
    }

    private static JSONObject share(String s, boolean pictures) throws JSONException {
        JSONObject d = doc(s);
        if (d == null) return new JSONObject();
        String[] paras = d.getString("c").split("\n");
        JSONArray img = d.getJSONArray("i");
        StringBuilder html = new StringBuilder("<h1>" + d.getString("t") + "</h1>");
        for (int k = 0; k < paras.length; k++) {
            html.append("<p>").append(paras[k]).append("</p>");
            for (int n = 0; k == 0 && pictures && n < img.length(); n++) {
                html.append(img(n, "http://api.portal.example/BLYViewImg?i=", img.getString(n)));
            }
        }
        html.append("<p>来源：<a href=\"http://api.portal.example/BLYViewSource?u=").append(d.getString("u"))
                .append("\">").append(d.getString("f")).append("</a></p>");
        JSONObject share = pick(d, "s", "t", "v", "f").put("cc", paras[0]).put("c", html.toString())
                .put("h", "http://api.portal.example/Share?fn=view&s=" + s);
        if (pictures) share.put("i", img);
        return new JSONObject().put("share", share);
    }

    private static JSONObject doc(String s) throws JSONException {
        JSONArray docs = data.getJSONArray("docs");
        for (int k = 0; k < docs.length(); k++) if (docs.getJSONObject(k).getString("s").equals(s)) return docs.getJSONObject(k);
        return null;
    }

    /** Category t (0: the recommended foods), page p of l foods, and the category's count. */
    private static JSONObject foods(int t, int p, int l) throws JSONException {
        JSONArray all = data.getJSONArray("foods"), page = new JSONArray();
        int c = 0;
        for (int k = 0; k < all.length(); k++) {
            JSONObject f = all.getJSONObject(k);
            if (t == 0 ? f.getInt("r") != 1 : f.getInt("k") != t) continue;
            if (c++ / l + 1 == p) page.put(pick(f, "i", "s", "t", "u", "t0", "t1", "t2", "t3", "t4"));
        }
        return new JSONObject().put("c", c).put("l", page);
    }

    /** n hot keywords from the first (or, with h, after the last ones given, wrapping round), and the reports unless h. */
    private static synchronized JSONObject hot(int n, boolean h) throws JSONException {
        JSONArray hot = data.getJSONArray("hot"), r = new JSONArray();
        int from = h ? hotNext : 0;
        n = Math.min(n, hot.length());
        for (int k = 0; k < n; k++) r.put(hot.getString((from + k) % hot.length()));
        hotNext = (from + n) % hot.length();
        return h ? new JSONObject().put("r", r) : new JSONObject().put("r", r).put("h", data.getJSONArray("reports"));
    }

    private static JSONObject tracks(int album) throws JSONException {
        JSONArray albums = data.getJSONArray("albums");
        for (int k = 0; k < albums.length(); k++) {
            if (albums.getJSONObject(k).getInt("id") != album) continue;
            JSONArray src = albums.getJSONObject(k).getJSONArray("l"), l = new JSONArray();
            String size = Math.round(wav(440).length / 102.4) / 10.0 + "K";
            for (int n = 0; n < src.length(); n++) {
                JSONObject t = src.getJSONObject(n);
                l.put(pick(t, "id", "n").put("p", playCount(t)).put("s", size).put("u", t.getInt("id") + ".wav"));
            }
            return new JSONObject().put("a", "http://api.app.example/ting/" + album + "/").put("l", l);
        }
        return new JSONObject();
    }

    private static int playCount(JSONObject track) throws JSONException {
        return track.getInt("p") + plays(track.getInt("id"));
    }

    /** The pages the data links to, and the keywords getKWTS suggests from. */
    private static void index() throws JSONException {
        JSONArray hot = data.getJSONArray("hot"), wiki = data.getJSONArray("wiki"), stages = data.getJSONArray("stages");
        for (int k = 0; k < hot.length(); k++) words.add(hot.getString(k));
        for (int k = 0; k < wiki.length(); k++) {
            JSONObject e = wiki.getJSONObject(k);
            words.add(e.getString("n"));
            JSONArray h = e.getJSONArray("h"), img = e.getJSONArray("l");
            StringBuilder nav = new StringBuilder(), body = new StringBuilder();
            for (int n = 0; n < h.length(); n++) {
                JSONObject sec = h.getJSONObject(n);
                nav.append(n > 0 ? "#" : "").append(sec.getInt("id")).append(',').append(sec.getString("name"));
                body.append("<div id=\"").append(sec.getInt("id")).append("\"><h2>").append(sec.getString("name"))
                        .append("</h2><p>").append(sec.getString("text")).append("</p>");
                for (int i = 0; n == 0 && i < img.length(); i++) body.append(img(i, "http://mobileapi.example/wiki/BLYViewImg?i=", img.getString(i)));
                body.append("</div>");
            }
            pages.put(e.getString("u"), html(e.getString("n"), "<input type=\"hidden\" id=\"navinfo\" value=\"" + nav
                    + "\"><script>function gotoHash(id){location.hash=id;}</script><h1>" + e.getString("n") + "</h1><p>"
                    + e.getString("d") + "</p>" + body));
        }
        for (int k = 0; k < stages.length(); k++) {
            JSONArray b = stages.getJSONObject(k).getJSONArray("b"), d = stages.getJSONObject(k).getJSONArray("d");
            for (int n = 0; n < d.length(); n++) words.add(d.getString(n));
            String related = d.join("、").replace("\"", "");
            for (int n = 0; n < b.length(); n++) {
                JSONObject g = b.getJSONObject(n);
                pages.put(g.getString("u"), html(g.getString("n"), "<input type=\"hidden\" id=\"navinfo\" value=\"desc," + g.getString("n")
                        + "#more,相关关键词\"><script>function gotoHash(id){location.hash=id;}</script><h1>" + g.getString("n")
                        + "</h1><div id=\"desc\">" + g.getString("s") + "</div><div id=\"more\"><h2>相关关键词</h2><p>" + related + "</p></div>"));
            }
        }
        JSONArray foods = data.getJSONArray("foods"), docs = data.getJSONArray("docs");
        for (int k = 0; k < foods.length(); k++) {
            JSONObject f = foods.getJSONObject(k);
            pages.put(f.getString("u"), html(f.getString("t"), "<h1>" + f.getString("t") + "</h1><img src=\"" + f.getString("i")
                    + "\"><div id=\"desc\">" + f.getString("s") + "</div>"));
        }
        for (int k = 0; k < docs.length(); k++) {
            JSONObject d = docs.getJSONObject(k);
            pages.put(d.getString("u"), html(d.getString("t"), "<h1>" + d.getString("t") + "</h1><p>" + d.getString("f") + "</p><p>"
                    + d.getString("c").replace("\n", "</p><p>") + "</p>"));
        }
    }

    private static String html(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body>" + body + "</body></html>";
    }

    private static String img(int i, String link, String src) {
        return "<p><a href=\"" + link + i + "\"><img src=\"" + src + "\"></a></p>";
    }

    private static JSONObject pick(JSONObject o, String... keys) throws JSONException {
        JSONObject r = new JSONObject();
        for (String k : keys) r.put(k, o.get(k));
        return r;
    }

    private static int num(Map<String, String> q, String key, int def) {
        return q.containsKey(key) ? Integer.parseInt(q.get(key)) : def;
    }

    private static Map<String, String> params(String s) throws IOException {
        Map<String, String> q = new HashMap<>();
        for (String kv : s == null || s.isEmpty() ? new String[0] : s.split("&")) {
            int eq = kv.indexOf('=');
            q.put(URLDecoder.decode(eq < 0 ? kv : kv.substring(0, eq), "UTF-8"), eq < 0 ? "" : URLDecoder.decode(kv.substring(eq + 1), "UTF-8"));
        }
        return q;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) != -1; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    /** A 96x64 PNG of one colour. */
    private static byte[] png(int rgb) throws IOException {
        int w = 96, h = 64;
        byte[] raw = new byte[h * (1 + 3 * w)];
        for (int i = 0; i < raw.length; i++) {
            int x = i % (1 + 3 * w);
            if (x > 0) raw[i] = (byte) (rgb >> (16 - 8 * ((x - 1) % 3)));
        }
        ByteArrayOutputStream z = new ByteArrayOutputStream(), out = new ByteArrayOutputStream();
        try (DeflaterOutputStream d = new DeflaterOutputStream(z)) {
            d.write(raw);
        }
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put(new byte[]{8, 2, 0, 0, 0}).array());
        chunk(out, "IDAT", z.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] body) throws IOException {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes(StandardCharsets.US_ASCII));
        crc.update(body);
        out.write(ByteBuffer.allocate(8).putInt(body.length).put(type.getBytes(StandardCharsets.US_ASCII)).array());
        out.write(body);
        out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }

    /** One second of a sine tone: 8 kHz, 8-bit mono WAV. */
    private static byte[] wav(int hz) {
        int n = 8000;
        ByteBuffer b = ByteBuffer.allocate(44 + n).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + n).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII))
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(n);
        for (int i = 0; i < n; i++) b.put((byte) (128 + 100 * Math.sin(2 * Math.PI * hz * i / 8000)));
        return b.array();
    }
}
