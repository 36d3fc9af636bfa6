// Stand-in for the servers the app talks to, none of which can be had here: its user server
// (/user/...), its content server (engine config, search page, file info and urls, files, favourites
// export), its video search server and the film data API (/v2/movie, /j/..., /rexxar). One local
// HttpServer answers them all by path, computing every answer from data.txt and the request.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public class StubServer {
    private static String base;
    private static String[] setting;
    private static final List<String[]> films = new ArrayList<>(), torrents = new ArrayList<>(), videos = new ArrayList<>();
    private static final Map<String, String[]> users = new LinkedHashMap<>();
    private static final Map<String, String> likes = new HashMap<>();
    private static final String VIDEO = "(?i).*\\.(avi|rmvb|mpg|mpe|wmv|mp4|mkv|vob|mpeg|divx)$";

    public static synchronized String start() {
        if (base != null) {
            return base;
        }
        try {
            BufferedReader r = new BufferedReader(new InputStreamReader(StubServer.class.getResourceAsStream("data.txt"), StandardCharsets.UTF_8));
            for (String line; (line = r.readLine()) != null; ) {
                String[] f = line.split("\\|", -1);
                if (f[0].equals("F")) films.add(f);
                else if (f[0].equals("T")) torrents.add(f);
                else if (f[0].equals("V")) videos.add(f);
                else if (f[0].equals("U")) users.put(f[1], f);
                else if (f[0].equals("S")) setting = f;
            }
            r.close();
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.setExecutor(Executors.newFixedThreadPool(8, new ThreadFactory() {
                @Override
                public Thread newThread(Runnable runnable) {
                    Thread t = new Thread(runnable, "stubserver");
                    t.setDaemon(true);
                    return t;
                }
            }));
            server.createContext("/", new HttpHandler() {
                @Override
                public void handle(HttpExchange ex) {
                    try {
                        route(ex);
                    } catch (Exception e) {
                        try {
                            send(ex, 500, "text/plain", new byte[0]);
                        } catch (Exception ignored) {
                        }
                    } finally {
                        ex.close();
                    }
                }
            });
            server.start();
            base = "http://127.0.0.1:" + server.getAddress().getPort();
            System.setProperty("stubs.server", base);
            return base;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private static void route(HttpExchange ex) throws Exception {
        String p = ex.getRequestURI().getPath();
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        if (p.equals("/user/user.php")) json(ex, user(q));
        else if (p.equals("/user/upjifen.php")) json(ex, upjifen(q));
        else if (p.equals("/yq.php")) json(ex, engines());
        else if (p.equals("/setting.php")) json(ex, settings());
        else if (p.equals("/cili")) send(ex, 200, "text/html; charset=utf-8", cili(q).getBytes(StandardCharsets.UTF_8));
        else if (p.equals("/fileinfo.php")) json(ex, fileinfo(q.get("hash")));
        else if (p.equals("/fileurl.php")) json(ex, fileurl(q.get("hash"), q.get("data"), ex.getRequestHeaders().getFirst("Host")));
        else if (p.startsWith("/files/")) file(ex, p.split("/"));
        else if (p.startsWith("/hls/")) hls(ex, p.split("/"));
        else if (p.equals("/like.php")) like(ex, q);
        else if (p.equals("/search.php")) json(ex, "2".equals(q.get("type")) ? episodes(q.get("key")) : search(q.get("key")));
        else if (p.equals("/searchbt.php")) json(ex, searchbt(q.get("q"), q.get("pubdate")));
        else if (p.startsWith("/v2/movie/subject/") && p.endsWith("/photos")) photos(ex, p.split("/")[4], num(q.get("count"), 20));
        else if (p.startsWith("/v2/movie/")) movie(ex, p.substring(10));
        else if (p.equals("/j/search_subjects")) json(ex, new JSONObject().put("subjects", films(null, null, num(q.get("page_start")), num(q.get("page_limit"), 20), false)));
        else if (p.equals("/j/new_search_subjects")) json(ex, new JSONObject().put("data", films(q.get("tags"), null, num(q.get("start")), 20, false)));
        else if (p.equals("/rexxar/api/v2/search")) json(ex, new JSONObject().put("subjects", films(null, q.get("q"), num(q.get("start")), 20, true)));
        else if (p.startsWith("/img/") && p.endsWith(".png")) send(ex, 200, "image/png", png(p.hashCode()));
        else send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
    }

    private static synchronized JSONObject user(Map<String, String> q) throws Exception {
        String type = q.get("type"), name = q.get("username");
        String[] u = users.get(q.get("userid"));
        if ("1".equals(type) || "2".equals(type) || "3".equals(type)) {
            u = null;
            for (String[] x : users.values()) if (x[2].equals(name)) u = x;
        }
        if ("1".equals(type)) {
            if (u == null || !u[3].equals(q.get("password"))) return answer("1", type, "用户名或密码错误");
            u[7] = String.valueOf(Integer.parseInt(u[7]) + 1);
            return account(u, type, "登录成功");
        } else if ("2".equals(type)) {
            if (name == null || name.isEmpty() || q.get("password") == null) return answer("1", type, "用户名或密码不能为空");
            if (u != null) return answer("1", type, "用户名已存在");
            int id = 10000;
            for (String k : users.keySet()) id = Math.max(id, Integer.parseInt(k));
            u = new String[]{"U", String.valueOf(id + 1), name, q.get("password"), "普通会员", "0", "8888888888", "1"};
            users.put(u[1], u);
            return account(u, type, "注册成功");
        } else if ("3".equals(type)) {
            return u == null ? answer("1", type, "用户不存在") : answer("0", type, "请设置新密码").put("userid", u[1]);
        } else if ("4".equals(type)) {
            if (u == null || q.get("password") == null) return answer("1", type, "用户不存在");
            u[3] = q.get("password");
            return answer("0", type, "密码修改成功，请重新登录");
        } else if ("5".equals(type)) {
            return u == null ? answer("1", type, "用户不存在") : account(u, type, "");
        }
        return answer("1", String.valueOf(type), "参数错误");
    }

    private static synchronized JSONObject upjifen(Map<String, String> q) throws Exception {
        String[] u = users.get(q.get("userid"));
        int i = num(q.get("type"));
        if (u == null || i < 0 || i > 2) return answer("1", "6", "兑换失败");
        int cost = new int[]{100, 500, 1500}[i], points = Integer.parseInt(u[5]);
        if (points < cost) return answer("1", "6", "积分不足");
        long now = System.currentTimeMillis() / 1000, time = Long.parseLong(u[6]);
        u[5] = String.valueOf(points - cost);
        u[6] = String.valueOf((time == 8888888888L || time < now ? now : time) + new int[]{1, 7, 30}[i] * 86400L);
        u[4] = "vip会员";
        return answer("0", "6", "兑换成功");
    }

    private static JSONObject answer(String cod, String type, String msg) throws Exception {
        return new JSONObject().put("cod", cod).put("type", type).put("msg", msg);
    }

    private static JSONObject account(String[] u, String type, String msg) throws Exception {
        return answer("0", type, msg).put("username", u[2]).put("vip", u[4]).put("jifen", u[5]).put("time", u[6])
                .put("login", u[7]).put("userid", u[1]).put("token", md5((u[1] + u[3] + u[7]).getBytes(StandardCharsets.UTF_8)));
    }

    private static JSONArray engines() throws Exception {
        JSONArray a = new JSONArray();
        for (int e = 0; e < 2; e++) {
            a.put(new JSONObject().put("url", base + "/cili?e=" + e + "&q=%s&sort=%s&p=%d")
                    .put("hot", e == 0 ? "hot" : "2").put("time", e == 0 ? "time" : "1")
                    .put("name_code", "<a class=\"t\"[^>]*>(.*?)</a>").put("hash_code", "btih:([0-9a-f]{40})")
                    .put("size_code", "<span class=\"s\">(.*?)</span>"));
        }
        return a;
    }

    private static JSONObject settings() throws Exception {
        String[] app = setting[3].split("/");
        return new JSONObject().put("msg", setting[1]).put("url", setting[2])
                .put("ciliapp_url", base + "/files/" + setting[3] + "/" + fileOf(app[0], app[1])[0]);
    }

    private static String cili(Map<String, String> q) {
        String word = q.get("q") == null ? "" : q.get("q");
        final boolean hot = "hot".equals(q.get("sort")) || "2".equals(q.get("sort"));
        List<String[]> hits = new ArrayList<>();
        for (String[] t : torrents) {
            if (!word.isEmpty() && t[5].contains(String.valueOf(q.get("e"))) && t[2].toLowerCase().contains(word.toLowerCase())) hits.add(t);
        }
        Collections.sort(hits, new Comparator<String[]>() {
            @Override
            public int compare(String[] a, String[] b) {
                return hot ? Integer.parseInt(b[3]) - Integer.parseInt(a[3]) : b[4].compareTo(a[4]);
            }
        });
        StringBuilder html = new StringBuilder("<html><head><meta charset=\"utf-8\"></head><body><ul>\n");
        int from = (Math.max(num(q.get("p")), 1) - 1) * 10;
        for (String[] t : hits.subList(Math.min(from, hits.size()), Math.min(from + 10, hits.size()))) {
            String name = t[2].replaceAll("(?i)" + Pattern.quote(word), "<b>$0</b>");
            html.append("<li><a class=\"t\" href=\"/t/").append(t[1]).append("\">").append(name).append("</a> <span class=\"m\">magnet:?xt=urn:btih:")
                    .append(t[1]).append("</span> <span class=\"s\">").append(size(total(t))).append("</span></li>\n");
        }
        return html.append("</ul></body></html>").toString();
    }

    private static String[] torrent(String hash) {
        for (String[] t : torrents) if (t[1].equalsIgnoreCase(String.valueOf(hash))) return t;
        return null;
    }

    private static String[] files(String[] t) {
        return t[6].split(";");
    }

    private static String[] fileOf(String hash, String data) {
        String[] t = torrent(hash);
        int i = num(data) - 1;
        return t == null || i < 0 || i >= files(t).length ? null : files(t)[i].split(":");
    }

    private static long total(String[] t) {
        long n = 0;
        for (String f : files(t)) n += Long.parseLong(f.split(":")[1]);
        return n;
    }

    private static String size(long n) {
        return n < 1024 ? n + " B" : String.format("%.1f KB", n / 1024.0);
    }

    private static JSONObject fileinfo(String hash) throws Exception {
        JSONArray list = new JSONArray();
        String[] t = torrent(hash);
        for (int i = 0; t != null && i < files(t).length; i++) {
            String[] f = files(t)[i].split(":");
            list.put(new JSONObject().put("name", f[0]).put("size", size(Long.parseLong(f[1]))).put("data", String.valueOf(i + 1)));
        }
        return new JSONObject().put("list", list).put("msg", t == null ? "暂未获取到该资源的文件信息" : "");
    }

    private static JSONObject fileurl(String hash, String data, String host) throws Exception {
        if (fileOf(hash, data) == null) return new JSONObject().put("url", "").put("cookie", "").put("msg", "该文件不存在或已失效");
        return new JSONObject().put("url", base + "/files/" + hash.toLowerCase() + "/" + data + "?host=" + URLEncoder.encode(String.valueOf(host), "UTF-8"))
                .put("cookie", md5((hash + data).getBytes(StandardCharsets.UTF_8)).substring(0, 16)).put("msg", "");
    }

    private static void file(HttpExchange ex, String[] path) throws Exception {
        String[] f = path.length < 4 ? null : fileOf(path[2], path[3]);
        if (f == null) {
            send(ex, 404, "text/plain", new byte[0]);
            return;
        }
        byte[] b = new byte[Integer.parseInt(f[1])];
        int seed = (path[2] + path[3]).hashCode() & 0xffff;
        for (int i = 0; i < b.length; i++) b[i] = (byte) (i % 64 == 63 ? '\n' : 'a' + (i + seed) % 26);
        // A name ending in .jpg or .jpeg still gets PNG bytes here, not a JPEG stream. A file
        // shorter than the generated image keeps only the image's first bytes, so it will not
        // decode as a picture.
        if (f[0].matches("(?i).*\\.(png|jpe?g)$")) {
            byte[] img = png(seed);
            System.arraycopy(img, 0, b, 0, Math.min(img.length, b.length));
        }
        int from = 0, to = b.length - 1, code = 200;
        String range = ex.getRequestHeaders().getFirst("Range");
        // Only a single range of the form bytes=N- or bytes=N-M is matched. A suffix range such as
        // bytes=-500, or a header listing several ranges, falls through, and the whole body goes
        // back with status 200. RFC 7233 defines bytes=-500 as the last 500 bytes and allows
        // several ranges in one request.
        Matcher m = Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(range == null ? "" : range);
        if (m.matches()) {
            from = Integer.parseInt(m.group(1));
            if (!m.group(2).isEmpty()) to = Math.min(to, Integer.parseInt(m.group(2)));
            if (from > to) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + b.length);
                send(ex, 416, "text/plain", new byte[0]);
                return;
            }
            code = 206;
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + b.length);
        }
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        ex.sendResponseHeaders(code, to - from + 1);
        OutputStream out = ex.getResponseBody();
        for (int i = from; i <= to; i += 1024) {
            if (i > from) Thread.sleep(100);
            out.write(b, i, Math.min(1024, to + 1 - i));
            out.flush();
        }
    }

    private static void hls(HttpExchange ex, String[] path) throws Exception {
        String data = path.length < 4 ? "" : path[3].replace(".m3u8", "");
        if (fileOf(path.length < 3 ? "" : path[2], data) == null) {
            send(ex, 404, "text/plain", new byte[0]);
            return;
        }
        String list = "#EXTM3U\n#EXT-X-TARGETDURATION:10\n#EXTINF:10,\n" + base + "/files/" + path[2] + "/" + data + "\n#EXT-X-ENDLIST\n";
        send(ex, 200, "application/vnd.apple.mpegurl", list.getBytes(StandardCharsets.UTF_8));
    }

    private static void like(HttpExchange ex, Map<String, String> q) throws Exception {
        String answer = "";
        synchronized (likes) {
            if ("POST".equals(ex.getRequestMethod())) {
                String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                if (md5(text.getBytes()).equals(q.get("md5"))) {
                    answer = String.valueOf(100001 + likes.size());
                    likes.put(answer, text);
                }
            } else if (likes.containsKey(q.get("id"))) {
                answer = likes.get(q.get("id"));
            }
        }
        send(ex, 200, "text/plain; charset=utf-8", answer.getBytes(StandardCharsets.UTF_8));
    }

    private static JSONObject search(String key) throws Exception {
        JSONArray list = new JSONArray();
        for (String[] v : videos) {
            if (key != null && !key.isEmpty() && v[2].toLowerCase().contains(key.toLowerCase())) {
                list.put(new JSONObject().put("v_pic", base + "/img/v" + v[1] + ".png").put("v_name", v[2])
                        .put("v_addtime", v[3]).put("v_note", v[4]).put("v_id", v[1]));
            }
        }
        return list.length() == 0 ? new JSONObject().put("cod", "1").put("msg", "没有找到相关视频") : new JSONObject().put("cod", "0").put("list", list).put("msg", "");
    }

    private static JSONObject episodes(String id) throws Exception {
        JSONArray list1 = new JSONArray(), list2 = new JSONArray();
        String msg = "该视频不存在";
        for (String[] v : videos) {
            if (!v[1].equals(id)) continue;
            msg = "";
            for (String e : v[5].split(";")) {
                String[] x = e.split(">", -1);
                list2.put(new JSONObject().put("name", x[0]).put("url", base + x[1]));
                if (!x[2].isEmpty()) list1.put(new JSONObject().put("name", x[0]).put("url", base + x[2]));
            }
        }
        return new JSONObject().put("list1", list1).put("list2", list2).put("msg", msg);
    }

    private static JSONObject searchbt(String q, String pubdate) throws Exception {
        JSONArray list = new JSONArray();
        for (String[] t : torrents) {
            if (q == null || q.isEmpty() || !t[2].toLowerCase().contains(q.toLowerCase())) continue;
            if (pubdate != null && !pubdate.isEmpty() && !t[2].contains(pubdate)) continue;
            for (int i = 0; i < files(t).length; i++) {
                String[] f = files(t)[i].split(":");
                if (f[0].matches(VIDEO)) {
                    list.put(new JSONObject().put("name", f[0]).put("hash", t[1]).put("size", size(Long.parseLong(f[1]))).put("data", String.valueOf(i + 1)));
                }
            }
        }
        return new JSONObject().put("list", list).put("msg", list.length() == 0 ? "没有找到相关资源" : "");
    }

    private static String[] film(String id) {
        for (String[] f : films) if (f[1].equals(id)) return f;
        return null;
    }

    private static void movie(HttpExchange ex, String id) throws Exception {
        String[] f = film(id);
        if (f == null) {
            send(ex, 404, "application/json", "{\"msg\":\"movie_not_found\"}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        JSONObject attrs = new JSONObject().put("movie_type", new JSONArray(Arrays.asList(f[3].split(","))))
                .put("country", new JSONArray(Arrays.asList(f[4].split(",")))).put("pubdate", new JSONArray().put(f[6]))
                .put("year", new JSONArray().put(f[5]));
        if (!f[8].isEmpty()) attrs.put("episodes", new JSONArray().put(f[8]));
        json(ex, new JSONObject().put("id", f[1]).put("title", f[2]).put("image", base + "/img/c" + f[1] + ".png")
                .put("attrs", attrs).put("rating", new JSONObject().put("average", f[7])).put("summary", f[10]));
    }

    private static void photos(HttpExchange ex, String id, int count) throws Exception {
        String[] f = film(id);
        JSONArray photos = new JSONArray();
        for (int i = 0; f != null && i < Math.min(Integer.parseInt(f[9]), count); i++) {
            photos.put(new JSONObject().put("image", base + "/img/p" + id + "_" + i + ".png"));
        }
        json(ex, new JSONObject().put("photos", photos));
    }

    private static JSONArray films(String tag, String q, int start, int limit, boolean pic) throws Exception {
        JSONArray a = new JSONArray();
        int n = 0;
        for (String[] f : films) {
            if (tag != null && !tag.isEmpty() && !Arrays.asList(f[3].split(",")).contains(tag) && !Arrays.asList(f[4].split(",")).contains(tag)) continue;
            if (pic && (q == null || !f[2].toLowerCase().contains(q.toLowerCase()))) continue;
            if (n++ < start || a.length() >= limit) continue;
            String cover = base + "/img/c" + f[1] + ".png";
            a.put(new JSONObject().put("title", f[2]).put("id", f[1]).put(pic ? "pic" : "cover", pic ? new JSONObject().put("large", cover) : cover));
        }
        return a;
    }

    private static Map<String, String> query(String raw) throws Exception {
        Map<String, String> q = new HashMap<>();
        for (String kv : raw == null ? new String[0] : raw.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) q.put(URLDecoder.decode(kv.substring(0, i), "UTF-8"), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
        }
        return q;
    }

    private static int num(String s) {
        return num(s, 0);
    }

    private static int num(String s, int def) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return def;
        }
    }

    private static String md5(byte[] b) throws Exception {
        StringBuilder s = new StringBuilder();
        for (byte x : MessageDigest.getInstance("MD5").digest(b)) s.append(String.format("%02x", x & 0xff));
        return s.toString();
    }

    private static void json(HttpExchange ex, Object o) throws IOException {
        send(ex, 200, "application/json; charset=utf-8", o.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] b) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        if (b.length > 0) ex.getResponseBody().write(b);
    }

    private static byte[] png(int seed) throws IOException {
        int w = 16;
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < w; y++) {
            raw.write(0);
            for (int x = 0; x < w; x++) {
                raw.write(seed >> 16);
                raw.write(seed >> 8);
                raw.write(seed + x * 8 + y * 8);
            }
        }
        ByteArrayOutputStream idat = new ByteArrayOutputStream();
        DeflaterOutputStream z = new DeflaterOutputStream(idat);
        z.write(raw.toByteArray());
        z.close();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(w).putInt(w).put((byte) 8).put((byte) 2).array());
        chunk(out, "IDAT", idat.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        DataOutputStream d = new DataOutputStream(out);
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        d.writeInt(data.length);
        d.write(t);
        d.write(data);
        d.writeInt((int) crc.getValue());
    }
}
