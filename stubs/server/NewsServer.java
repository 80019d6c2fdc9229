// NewsServer: a stand-in for the app's own news API server (JikeAsyncTask.host and
// JikeAsyncTask.imgHost), which cannot be had. Written from the app's requests (the classes in
// com.norteren.jikenews.asynctask.impl): the same paths, parameters and JSON fields. It answers from
// its own data (stubs/server/data: news.txt, today.txt, meta.json, img/, apk/) and the app's
// src/main/assets/region.dat, filtering, paging, searching and looking up per request.
// JDK only; runs alone: java stubs/server/NewsServer.java [port]   (from the project root)
// Properties: jikeserver.data (data folder), jikeserver.region (region.dat file),
// jikeserver.today=MM-dd (fixes "today" for /today and /weather; see also setToday).
package jikeserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.*;
import java.nio.charset.*;
import java.nio.file.*;
import java.time.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.function.*;
import java.util.regex.*;
import java.util.stream.Collectors;

public final class NewsServer {

    /** One news item of news.txt. */
    record News(long id, String docId, int channel, String city, String time, String site,
                String author, List<String> images, String title, String text) {
        int hour() { return Integer.parseInt(time.substring(11, 13)); }
        String summary() { int i = text.indexOf('。'); return i < 0 ? text : text.substring(0, i + 1); }
    }

    /** One "this day in history" event of today.txt. */
    record Event(String id, String monthDay, int year, String score, String title, String content) {}

    /** A province (level 1) or city (level 2) of region.dat; b latitude, l longitude, both E6. */
    record Region(String code, String pcode, String weaCode, String name, String alias, int b, int l) {}

    record Reply(int status, String type, byte[] body) {}

    /** An error answer: HTTP status and a short message. */
    static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;
        Fail(int status, String msg) { super(msg); this.status = status; }
    }

    private static final Charset UTF8 = StandardCharsets.UTF_8;
    private static volatile String fixedToday;
    private static volatile boolean errorsAsOk;

    private final HttpServer http;
    private final ExecutorService pool;
    private final Path data;
    private final List<News> news = new ArrayList<>();                       // newest first
    private final Map<String, News> newsByDocId = new HashMap<>();
    private final List<Event> events = new ArrayList<>();                    // by year
    private final Map<String, Event> eventById = new HashMap<>();
    private final Map<String, Region> provinces = new LinkedHashMap<>();
    private final Map<String, List<Region>> citiesOf = new HashMap<>();      // province code -> cities
    private final Map<String, Region> cities = new LinkedHashMap<>();
    private final Map<String, Region> cityByWea = new HashMap<>();
    private final Map<String, Integer> newsPerCity = new HashMap<>();
    private final Map<String, int[]> weatherBase = new HashMap<>();
    private final Map<String, Integer> hotWords = new ConcurrentHashMap<>();
    private final List<String> feedback = Collections.synchronizedList(new ArrayList<>());
    private Map<String, Object> app;

    private NewsServer(Path data, Path region, int port) throws IOException {
        this.data = data;
        loadNews();
        loadEvents();
        loadMeta();
        loadRegions(region);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "jikeserver");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
    }

    // --- public API

    /** Starts a server on 127.0.0.1:port (0 = a free port). */
    public static NewsServer start(int port) {
        Path data = firstExisting(System.getProperty("jikeserver.data"), "stubs/server/data", "data");
        if (data == null) throw new IllegalStateException("no data folder (set -Djikeserver.data)");
        Path region = firstExisting(System.getProperty("jikeserver.region"), "src/main/assets/region.dat",
                data.resolve("../../../src/main/assets/region.dat").toString());
        try {
            return new NewsServer(data, region, port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int port() { return http.getAddress().getPort(); }

    /** The value for JikeAsyncTask.host. */
    public String host() { return "http://127.0.0.1:" + port() + "/server"; }

    /** The value for JikeAsyncTask.imgHost. */
    public String imgHost() { return "http://127.0.0.1:" + port() + "/img"; }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** Fixes "today" as MM-dd (e.g. "10-01"); null goes back to -Djikeserver.today, then the clock. */
    public static void setToday(String monthDay) {
        if (monthDay != null && parseMonthDay(monthDay) == null) throw new IllegalArgumentException("not MM-dd: " + monthDay);
        fixedToday = monthDay;
    }

    /** true: error answers go out with HTTP 200, the error only in the JSON body, as many API servers answer. */
    public static void setErrorsAsOk(boolean on) { errorsAsOk = on; }

    /** The feedback received so far, one line each. */
    public List<String> feedbackReceived() { synchronized (feedback) { return new ArrayList<>(feedback); } }

    public static void main(String[] args) {
        NewsServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("news stand-in server, data " + s.data.toAbsolutePath().normalize());
        System.out.println("host    (JikeAsyncTask.host)    = " + s.host());
        System.out.println("imgHost (JikeAsyncTask.imgHost) = " + s.imgHost());
    }

    // --- data

    private static Path firstExisting(String... candidates) {
        for (String c : candidates) if (c != null && Files.exists(Paths.get(c))) return Paths.get(c);
        return null;
    }

    private List<String[]> table(String file, int fields) throws IOException {
        List<String[]> rows = new ArrayList<>();
        int n = 0;
        for (String line : Files.readAllLines(data.resolve(file), UTF8)) {
            n++;
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] f = line.split("\\|", -1);
            if (f.length != fields) throw new IOException(file + ":" + n + ": expected " + fields + " fields");
            rows.add(f);
        }
        return rows;
    }

    private void loadNews() throws IOException {
        for (String[] f : table("news.txt", 9)) {
            long id = Long.parseLong(f[0]);
            String docId = "jk" + f[3].substring(0, 10).replace("-", "") + id;
            News n = new News(id, docId, Integer.parseInt(f[1]), f[2], f[3], f[4], f[5],
                    f[6].isEmpty() ? List.of() : List.of(f[6].split(",")), f[7], f[8]);
            news.add(n);
            newsByDocId.put(docId, n);
            if (!n.city().isEmpty()) newsPerCity.merge(n.city(), 1, Integer::sum);
        }
        news.sort(Comparator.comparing(News::time).thenComparingLong(News::id).reversed());
    }

    private void loadEvents() throws IOException {
        for (String[] f : table("today.txt", 6)) {
            Event e = new Event(f[0], f[1], Integer.parseInt(f[2]), f[3], f[4], f[5]);
            events.add(e);
            eventById.put(e.id(), e);
        }
        events.sort(Comparator.comparingInt(Event::year).thenComparing(Event::id));
    }

    @SuppressWarnings("unchecked")
    private void loadMeta() throws IOException {
        Map<String, Object> meta = (Map<String, Object>) Json.parse(Files.readString(data.resolve("meta.json"), UTF8));
        app = (Map<String, Object>) meta.get("app");
        ((Map<String, Object>) meta.get("hotWords")).forEach((w, c) -> hotWords.put(w, ((Number) c).intValue()));
        ((Map<String, Object>) meta.get("weather")).forEach((code, v) -> weatherBase.put(code,
                ((List<Object>) v).stream().mapToInt(o -> ((Number) o).intValue()).toArray()));
    }

    @SuppressWarnings("unchecked")
    private void loadRegions(Path file) throws IOException {
        if (file == null) {
            System.err.println("jikeserver: region.dat not found; no cities, hot areas or weather");
            return;
        }
        for (Object o : (List<Object>) ((Map<String, Object>) Json.parse(Files.readString(file, UTF8))).get("area")) {
            Map<String, Object> p = (Map<String, Object>) o;
            Region prov = region(p);
            provinces.put(prov.code(), prov);
            List<Region> list = new ArrayList<>();
            for (Object c : (List<Object>) p.getOrDefault("children", List.of())) list.add(region((Map<String, Object>) c));
            if (list.isEmpty()) list.add(prov);
            citiesOf.put(prov.code(), list);
            for (Region c : list) {
                cities.put(c.code(), c);
                cityByWea.putIfAbsent(c.weaCode(), c);
            }
        }
    }

    private static Region region(Map<String, Object> m) {
        return new Region(str(m.get("code")), str(m.get("pcode")), str(m.get("wea_code")), str(m.get("name")),
                str(m.get("alilas")), ((Number) m.get("b")).intValue(), ((Number) m.get("l")).intValue());
    }

    private static String str(Object o) { return o == null ? "" : o.toString(); }

    // --- HTTP

    private void handle(HttpExchange ex) throws IOException {
        Reply r;
        try {
            String method = ex.getRequestMethod();
            if (!method.equals("GET") && !method.equals("POST")) throw new Fail(405, "method not allowed");
            Map<String, String> p = new HashMap<>();
            parseForm(ex.getRequestURI().getRawQuery(), p);
            if (method.equals("POST"))
                try (InputStream in = ex.getRequestBody()) { parseForm(new String(in.readAllBytes(), UTF8), p); }
            r = route(ex.getRequestURI().getPath(), method, p);
        } catch (Fail f) {
            r = json(errorsAsOk ? 200 : f.status, map("status", f.status, "error", f.getMessage()));
        } catch (RuntimeException e) {
            e.printStackTrace();
            r = json(500, map("status", 500, "error", "server error: " + e));
        }
        ex.getResponseHeaders().set("Content-Type", r.type());
        ex.sendResponseHeaders(r.status(), r.body().length == 0 ? -1 : r.body().length);
        try (OutputStream out = ex.getResponseBody()) { out.write(r.body()); }
    }

    /** Adds the decoded name=value pairs; a name already present keeps its first value. */
    private static void parseForm(String raw, Map<String, String> into) {
        if (raw == null) return;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int i = pair.indexOf('=');
            try {
                String k = URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), UTF8);
                String v = i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), UTF8);
                if ((k + v).indexOf('\uFFFD') >= 0) throw new IllegalArgumentException();   // not UTF-8
                into.putIfAbsent(k, v);
            } catch (IllegalArgumentException e) {
                throw new Fail(400, "bad url encoding: " + pair);
            }
        }
    }

    private Reply route(String path, String method, Map<String, String> p) {
        if (path.equals("/img/get")) return image(p);
        if (!path.startsWith("/server/")) throw new Fail(404, "no such path: " + path);
        String api = path.substring(8);
        if (api.startsWith("download/")) return download(api.substring(9));
        switch (api) {
            case "focusNews": {
                String m = mode(p, "list", "bigPic", "content");
                if (m.equals("content")) return json(200, content(p));
                return json(200, newsPage(m.equals("bigPic") ? n -> !n.images().isEmpty() : channel(p), p,
                        m.equals("bigPic") ? 3 : 20));
            }
            case "realtimeNews": {
                if (mode(p, "list", "content").equals("content")) return json(200, content(p));
                int hour = num(p, "hour", null, 0, 23), maxId = num(p, "maxId", 0, 0, Integer.MAX_VALUE);
                Predicate<News> ch = channel(p);
                return json(200, newsPage(n -> n.hour() == hour && n.id() > maxId && ch.test(n), p, 20));
            }
            case "cityNews": {
                if (mode(p, "list", "content").equals("content")) return json(200, content(p));
                String code = required(p, "cityCode");
                Predicate<News> f;
                if (cities.containsKey(code) || cities.isEmpty()) f = n -> n.city().equals(code);
                else if (provinces.containsKey(code)) f = n -> cities.containsKey(n.city()) && cities.get(n.city()).pcode().equals(code);
                else throw new Fail(404, "unknown cityCode: " + code);
                return json(200, newsPage(f, p, 20));
            }
            case "search": {
                mode(p, "list");
                String q = required(p, "q").trim(), lq = q.toLowerCase(Locale.ROOT);
                if (q.isEmpty()) throw new Fail(400, "empty q");
                Map<String, Object> res = newsPage(n -> (n.title() + "\n" + n.summary() + "\n" + n.text())
                        .toLowerCase(Locale.ROOT).contains(lq), p, 20);
                if ((int) res.get("pageNo") == 1 && q.length() <= 20) hotWords.merge(q, 1, Integer::sum);  // a new search
                return json(200, res);
            }
            case "hotWords": {
                mode(p, "list");
                return json(200, map("words", hotWords.entrySet().stream()
                        .sorted((a, b) -> a.getValue().equals(b.getValue()) ? a.getKey().compareTo(b.getKey()) : b.getValue() - a.getValue())
                        .limit(num(p, "pageSize", 10, 1, 100)).map(Map.Entry::getKey).collect(Collectors.toList())));
            }
            case "today": return json(200, mode(p, "list", "content").equals("list") ? todayList(p) : todayContent(p));
            case "weather": return json(200, weather(required(p, "city")));
            case "upgrade": return json(200, upgrade(p));
            case "feedback":
                if (!method.equals("POST")) throw new Fail(405, "feedback must be POSTed");
                return json(200, feedback(p));
            case "hotArea":
                mode(p, "hot");
                return json(200, hotArea(required(p, "area").trim(), num(p, "pageSize", 10, 1, 100)));
            case "view": return view(required(p, "docId"));
            default: throw new Fail(404, "no such api: " + api);
        }
    }

    // --- parameters

    private static String required(Map<String, String> p, String name) {
        String v = p.get(name);
        if (v == null) throw new Fail(400, "missing parameter " + name);
        return v;
    }

    private static String mode(Map<String, String> p, String... allowed) {
        String m = required(p, "m");
        if (!Arrays.asList(allowed).contains(m)) throw new Fail(400, "unknown m: " + m);
        return m;
    }

    /** An int parameter in [min, max]; def null means it is required. */
    private static int num(Map<String, String> p, String name, Integer def, int min, int max) {
        String v = p.get(name);
        if (v == null || v.isEmpty()) {
            if (def == null) throw new Fail(400, "missing parameter " + name);
            return def;
        }
        int n;
        try { n = Integer.parseInt(v.trim()); } catch (NumberFormatException e) { throw new Fail(400, "bad parameter " + name + ": " + v); }
        if (n < min || n > max) throw new Fail(400, "parameter " + name + " out of range: " + v);
        return n;
    }

    /** The channel parameter: 255 (精选) is every item, 0..11 one channel. */
    private static Predicate<News> channel(Map<String, String> p) {
        int c = num(p, "channel", null, 0, 255);
        if (c == 255) return n -> true;
        if (c > 11) throw new Fail(400, "unknown channel: " + c);
        return n -> n.channel() == c;
    }

    // --- news

    /** One page (pageNo from 1, pageSize) of a list: pageNo, pageSize, pages, recordCount, result. */
    private static <T> Map<String, Object> page(List<T> all, Map<String, String> p, int defSize, Function<T, Object> f) {
        int no = num(p, "pageNo", 1, 1, 1_000_000), size = num(p, "pageSize", defSize, 1, 100);
        int from = (int) Math.min((long) (no - 1) * size, all.size()), to = Math.min(from + size, all.size());
        return map("pageNo", no, "pageSize", size, "pages", (all.size() + size - 1) / size, "recordCount", all.size(),
                "result", all.subList(from, to).stream().map(f).collect(Collectors.toList()));
    }

    private Map<String, Object> newsPage(Predicate<News> filter, Map<String, String> p, int defSize) {
        List<News> all = news.stream().filter(filter).collect(Collectors.toList());
        Map<String, Object> res = page(all, p, defSize, this::item);
        res.put("maxId", all.stream().mapToLong(News::id).max().orElse(0));
        return res;
    }

    private String viewUrl(News n) { return host() + "/view?docId=" + n.docId(); }

    /** A news item; a text-only one has no "images", and an image named "~p" has no thumbnail (mini). */
    private Object item(News n) {
        Map<String, Object> item = map("id", n.id(), "docId", n.docId(), "title", n.title(), "content", n.text(),
                "summery", n.summary(), "author", n.author(), "site", n.site(), "jkUrl", viewUrl(n), "url", viewUrl(n),
                "publishTime", n.time(), "channel", n.channel(), "cityCode", n.city());
        List<Object> imgs = new ArrayList<>();
        for (String i : n.images()) {
            String large = i.replace("~", "") + ".png";
            imgs.add(map("large", large, "mini", i.startsWith("~") ? "" : large, "title", n.title(), "url", viewUrl(n)));
        }
        if (!imgs.isEmpty()) item.put("images", imgs);
        return item;
    }

    private News lookup(String docId) {
        News n = newsByDocId.get(docId);
        if (n == null) throw new Fail(404, "no such docId: " + docId);
        return n;
    }

    private Map<String, Object> content(Map<String, String> p) {
        News n = lookup(required(p, "docId"));
        return map("docId", n.docId(), "title", n.title(), "content", n.text(), "url", viewUrl(n),
                "publishTime", n.time(), "site", n.site(), "author", n.author(), "summery", n.summary());
    }

    /** The item as a small web page: the address given as url and jkUrl. */
    private Reply view(String docId) {
        News n = lookup(docId);
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(n.title())
                + "</title></head><body><h2>" + esc(n.title()) + "</h2><p>" + esc(n.time()) + " 来源:"
                + esc(n.site()) + "</p><p>" + esc(n.text()) + "</p></body></html>";
        return new Reply(200, "text/html;charset=UTF-8", html.getBytes(UTF8));
    }

    private static String esc(String s) { return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"); }

    // --- today in history

    private static int[] parseMonthDay(String s) {
        Matcher m = Pattern.compile("(\\d\\d)-(\\d\\d)").matcher(s == null ? "" : s.trim());
        if (!m.matches()) return null;
        int mo = Integer.parseInt(m.group(1)), d = Integer.parseInt(m.group(2));
        try { LocalDate.of(2000, mo, d); } catch (DateTimeException e) { return null; }   // 2000: 02-29 passes
        return new int[] {mo, d};
    }

    /** Today, or the fixed month and day (setToday, else -Djikeserver.today) in this year. */
    static LocalDate today() {
        LocalDate now = LocalDate.now();
        int[] md = parseMonthDay(fixedToday != null ? fixedToday : System.getProperty("jikeserver.today"));
        if (md == null) return now;
        int y = now.getYear();
        while (md[0] == 2 && md[1] == 29 && !Year.isLeap(y)) y++;
        return LocalDate.of(y, md[0], md[1]);
    }

    private Map<String, Object> todayList(Map<String, String> p) {
        LocalDate t = today();
        String md = String.format("%02d-%02d", t.getMonthValue(), t.getDayOfMonth());
        Map<String, Object> res = page(events.stream().filter(e -> e.monthDay().equals(md)).collect(Collectors.toList()), p, 20,
                e -> map("docId", e.id(), "title", e.year() + "年 " + e.title(), "score", e.score()));
        int no = (int) res.get("pageNo");
        res.put("nextPage", no < (int) res.get("pages") ? String.valueOf(no + 1) : "");
        res.put("date", md);
        return res;
    }

    private Map<String, Object> todayContent(Map<String, String> p) {
        String id = required(p, "id");
        Event e = eventById.get(id);
        if (e == null) throw new Fail(404, "no such event: " + id);
        return map("docId", e.id(), "title", e.year() + "年 " + e.title(), "content", e.content(),
                "score", e.score(), "date", e.year() + "-" + e.monthDay());
    }

    // --- weather

    private static final String[] WEA = {"晴", "多云", "阴", "阵雨", "雷阵雨", "雷阵雨伴有冰雹", "雨夹雪", "小雨",
        "中雨", "大雨", "暴雨", "大暴雨", "特大暴雨", "阵雪", "小雪", "中雪", "大雪", "暴雪", "雾", "冻雨", "沙尘暴",
        "小到中雨", "中到大雨", "大到暴雨", "暴雨到大暴雨", "大暴雨到特大暴雨"};
    private static final String[] WIND = {"北风", "东北风", "东风", "东南风", "南风", "西南风", "西风", "西北风"};

    /** city: a region code (what the app sends, Region.getCode()) or a wea_code. */
    private Map<String, Object> weather(String city) {
        Region r = cities.containsKey(city) ? cities.get(city) : provinces.getOrDefault(city, cityByWea.get(city));
        String wea = r != null ? r.weaCode() : city;
        int[] base = weatherBase.get(wea);
        if (base == null && r != null) base = weatherBase.get(nearestWithClimate(r));
        if (base == null) throw new Fail(404, "no weather for city " + city);
        Region named = cityByWea.getOrDefault(wea, r);
        LocalDate day = today();
        List<Object> days = new ArrayList<>();
        for (int i = 0; i < 5; i++) days.add(forecast(wea, base, day.plusDays(i), i == 0));
        return map("city", named != null ? named.alias() : wea, "pub_time", day + " 08:00", "wea", days);
    }

    /** The wea_code of the nearest city that meta.json gives a climate for, by b/l. */
    private String nearestWithClimate(Region r) {
        double cos = Math.cos(Math.toRadians(r.b() / 1e6));
        return weatherBase.keySet().stream().filter(cityByWea::containsKey).min(Comparator.comparingDouble(w ->
                Math.hypot(cityByWea.get(w).b() - r.b(), (cityByWea.get(w).l() - r.l()) * cos))).orElse(null);
    }

    /** One day's forecast, made deterministically from the city's climate and the date. */
    private static Map<String, Object> forecast(String wea, int[] base, LocalDate d, boolean first) {
        Random rnd = new Random((wea + d).hashCode());
        double t = (1 - Math.cos(2 * Math.PI * (d.getDayOfYear() - 15) / 365.25)) / 2;   // 0 mid-January, 1 mid-July
        int lo = (int) Math.round(base[0] + (base[2] - base[0]) * t) + rnd.nextInt(5) - 2;
        int hi = Math.max(lo + 3, (int) Math.round(base[1] + (base[3] - base[1]) * t) + rnd.nextInt(5) - 2);
        int rain = (int) Math.round(base[4] + (base[5] - base[4]) * t);
        int dc = sky(rnd, rain, lo, hi), nc = sky(rnd, rain, lo, hi), level = rnd.nextInt(4);
        String wind = level == 0 ? "微风" : WIND[rnd.nextInt(8)] + (level + 1) + "-" + (level + 2) + "级";
        return map("date", d.getYear() + "年" + d.getMonthValue() + "月" + d.getDayOfMonth() + "日",
                "date2", Lunar.of(d), "week", "星期" + "一二三四五六日".charAt(d.getDayOfWeek().getValue() - 1),
                "wea", dc == nc ? WEA[dc] : WEA[dc] + "转" + WEA[nc], "wea_code", dc == nc ? "" + dc : dc + "-" + nc,
                "tem", first ? (lo + hi) / 2 + "℃" : lo + "℃~" + hi + "℃", "wind", wind,
                "uvi", dc == 0 ? (hi >= 25 ? "强" : "中等") : dc <= 2 ? "弱" : "最弱",
                "di", hi < 5 ? "寒冷" : hi < 12 ? "冷" : hi < 18 ? "较冷" : hi < 23 ? "较舒适" : hi < 28 ? "舒适" : hi < 32 ? "热" : "炎热");
    }

    private static int sky(Random rnd, int rain, int lo, int hi) {
        int x = rnd.nextInt(100);
        if (x < rain) {
            if (hi <= 1) return new int[] {14, 14, 15, 13, 16}[rnd.nextInt(5)];
            if (lo <= 0 && hi <= 6) return new int[] {6, 14, 7}[rnd.nextInt(3)];
            if (hi >= 26) return new int[] {3, 4, 4, 7, 8, 21, 9}[rnd.nextInt(7)];
            return new int[] {7, 7, 8, 3, 21}[rnd.nextInt(5)];
        }
        if (x < rain + (100 - rain) / 2) return lo <= 2 && rnd.nextInt(8) == 0 ? 18 : 1 + rnd.nextInt(2);
        return 0;
    }

    /** The Chinese lunar date, e.g. "冬月初四": new moons (Meeus ch. 49) and principal solar terms, Beijing time. */
    static final class Lunar {
        private static final String NUM = "一二三四五六七八九十", MONTH = "正二三四五六七八九十冬腊";

        private static double sin(double deg) { return Math.sin(Math.toRadians(deg)); }

        /** Julian day (UT) of the k-th new moon after that of 2000-01-06. */
        static double newMoon(double k) {
            double t = k / 1236.85, e = 1 - 0.002516 * t - 0.0000074 * t * t;
            double m = 2.5534 + 29.10535670 * k, mp = 201.5643 + 385.81693528 * k + 0.0107582 * t * t;
            double f = 160.7108 + 390.67050284 * k - 0.0016118 * t * t, o = 124.7746 - 1.56375588 * k;
            return 2451550.09766 + 29.530588861 * k + 0.00015437 * t * t - 0.40720 * sin(mp) + 0.17241 * e * sin(m)
                    + 0.01608 * sin(2 * mp) + 0.01039 * sin(2 * f) + 0.00739 * e * sin(mp - m) - 0.00514 * e * sin(mp + m)
                    + 0.00208 * e * e * sin(2 * m) - 0.00111 * sin(mp - 2 * f) - 0.00057 * sin(mp + 2 * f)
                    + 0.00056 * e * sin(2 * mp + m) - 0.00042 * sin(3 * mp) + 0.00042 * e * sin(m + 2 * f)
                    + 0.00038 * e * sin(m - 2 * f) - 0.00024 * e * sin(2 * mp - m) - 0.00017 * sin(o) - 69.0 / 86400;
        }

        /** The Beijing day (epoch day) of the k-th new moon. */
        static long start(double k) { return (long) Math.floor(newMoon(k) + 0.5 + 8.0 / 24 - 2440588); }

        /** The sun's 30-degree sector (0 from the spring equinox) at the Beijing midnight opening day d. */
        static int sector(long d) {
            double t = (d + 2440587.5 - 8.0 / 24 - 2451545) / 36525, m = 357.52911 + 35999.05029 * t;
            double l = 280.46646 + 36000.76983 * t + (1.914602 - 0.004817 * t) * sin(m) + 0.019993 * sin(2 * m)
                    + 0.000289 * sin(3 * m) - 0.00569 - 0.00478 * sin(125.04 - 1934.136 * t);
            return (int) Math.floor(((l % 360) + 360) % 360 / 30);
        }

        /** Whether lunar month k holds the winter solstice (270 degrees: sector 9 begins). */
        static boolean solstice(double k) { return sector(start(k)) < 9 && sector(start(k + 1)) >= 9; }

        static String of(LocalDate date) {
            long d = date.toEpochDay();
            double k = Math.floor((d + 2440587.5 - 2451550.1) / 29.530588861);
            while (start(k + 1) <= d) k++;
            while (start(k) > d) k--;
            double k11 = k, leap = -1;
            while (!solstice(k11)) k11--;
            if (!solstice(k11 + 12))   // 13 months to the next solstice: the first without a principal term is leap
                for (double j = k11 + 1; j < k11 + 13 && leap < 0; j++) if (sector(start(j)) == sector(start(j + 1))) leap = j;
            int month = 11, day = (int) (d - start(k)) + 1;
            for (double j = k11 + 1; j <= k; j++) if (j != leap) month = month % 12 + 1;
            return (k == leap ? "闰" : "") + MONTH.charAt(month - 1) + "月" + (day <= 10 ? "初" + NUM.charAt(day - 1)
                    : day < 20 ? "十" + NUM.charAt(day - 11) : day == 20 ? "二十" : day < 30 ? "廿" + NUM.charAt(day - 21) : "三十");
        }
    }

    // --- upgrade, download, feedback

    private static int[] version(String v) {
        if (!v.matches("\\d+(\\.\\d+)*")) throw new Fail(400, "bad version: " + v);
        return Arrays.stream(v.split("\\.")).mapToInt(Integer::parseInt).toArray();
    }

    /** isForced: 1 below the oldest supported version, 0 when a newer one exists, 2 when up to date. */
    @SuppressWarnings("unchecked")
    private Map<String, Object> upgrade(Map<String, String> p) {
        String appCode = required(p, "appCode");
        if (!appCode.equals(app.get("appCode"))) throw new Fail(404, "unknown appCode: " + appCode);
        int[] have = version(required(p, "appVerNum"));
        Map<String, Object> newest = null;
        for (Object o : (List<Object>) app.get("versions")) {
            Map<String, Object> v = (Map<String, Object>) o;
            if (newest == null || Arrays.compare(version((String) v.get("appVerNum")), version((String) newest.get("appVerNum"))) > 0)
                newest = v;
        }
        int forced = Arrays.compare(have, version((String) app.get("oldestSupported"))) < 0 ? 1
                : Arrays.compare(have, version((String) newest.get("appVerNum"))) < 0 ? 0 : 2;
        // The app appends "?uidi=..." to http, so it is a plain path without a query of its own.
        return map("appCode", appCode, "appName", app.get("appName"), "appVerNum", newest.get("appVerNum"),
                "isForced", forced, "intro", newest.get("intro"), "http", host() + "/download/" + newest.get("file"));
    }

    private Reply download(String name) {
        return new Reply(200, "application/vnd.android.package-archive", read(safeFile("apk", name)));
    }

    private Path safeFile(String dir, String name) {
        Path f = data.resolve(dir).resolve(name.matches("[A-Za-z0-9_][A-Za-z0-9_.-]*") ? name : "-");
        if (!Files.isRegularFile(f)) throw new Fail(404, "no such file: " + name);
        return f;
    }

    private static byte[] read(Path f) {
        try { return Files.readAllBytes(f); } catch (IOException e) { throw new UncheckedIOException(e); }
    }

    private Map<String, Object> feedback(Map<String, String> p) {
        String content = p.getOrDefault("content", "");
        if (content.isBlank()) return map("state", "0", "info", "反馈内容不能为空");
        String line = "mobile=" + p.getOrDefault("mobile", "") + " info=" + p.getOrDefault("info", "") + " content=" + content;
        feedback.add(line);
        System.out.println("[jikeserver feedback] " + line);
        return map("state", "1", "info", "提交成功，感谢您的反馈！");
    }

    // --- hot areas, images

    private static int coord(String corner, String key) {
        Matcher m = Pattern.compile("\"?" + key + "\"?\\s*:\\s*\"?(-?\\d+)").matcher(corner);
        if (!m.find()) throw new Fail(400, "bad area: no " + key);
        return Integer.parseInt(m.group(1));
    }

    /** area: a province code (its cities) or two map corners [{L:lngE6,B:latE6},{L:..,B:..}] (the cities inside). */
    private List<Object> hotArea(String area, int size) {
        List<Region> found;
        if (area.startsWith("[")) {
            Matcher m = Pattern.compile("\\{([^{}]*)\\}").matcher(area);
            List<int[]> c = new ArrayList<>();
            while (m.find()) c.add(new int[] {coord(m.group(1), "L"), coord(m.group(1), "B")});
            if (c.size() != 2) throw new Fail(400, "bad area: need two corners");
            int l0 = Math.min(c.get(0)[0], c.get(1)[0]), l1 = Math.max(c.get(0)[0], c.get(1)[0]);
            int b0 = Math.min(c.get(0)[1], c.get(1)[1]), b1 = Math.max(c.get(0)[1], c.get(1)[1]);
            found = cities.values().stream().filter(r -> r.l() >= l0 && r.l() <= l1 && r.b() >= b0 && r.b() <= b1)
                    .collect(Collectors.toList());
        } else if (citiesOf.containsKey(area)) {
            found = citiesOf.get(area);
        } else {
            throw area.matches("\\d+") ? new Fail(404, "unknown province code: " + area) : new Fail(400, "bad area: " + area);
        }
        // hot: the city's number of news items against the busiest city's, 0..100
        int max = newsPerCity.values().stream().mapToInt(Integer::intValue).max().orElse(1);
        return found.stream().sorted(Comparator.comparingInt((Region r) -> -newsPerCity.getOrDefault(r.code(), 0))
                .thenComparing(Region::code)).limit(size).map(r -> {
                    int n = newsPerCity.getOrDefault(r.code(), 0);
                    return map("name", r.name(), "alilas", r.alias(), "code", r.code(), "pcode", r.pcode(),
                            "b", r.b(), "l", r.l(), "hot", n == 0 ? 0 : Math.max(1, Math.round(100f * n / max)));
                }).collect(Collectors.toList());
    }

    private Reply image(Map<String, String> p) {
        Path f = safeFile("img", required(p, "name"));
        return new Reply(200, f.toString().endsWith(".png") ? "image/png" : "application/octet-stream", read(f));
    }

    // --- JSON

    private static Reply json(int status, Object o) {
        return new Reply(status, "application/json;charset=UTF-8", Json.write(o).getBytes(UTF8));
    }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    /** A small JSON reader (to Map, List, String, Long, Double, Boolean, null) and writer. */
    static final class Json {
        private final String s;
        private int i;

        private Json(String s) { this.s = s; }

        static Object parse(String s) {
            Json j = new Json(s);
            Object v = j.value();
            if (j.skip() < s.length()) throw j.err("trailing text");
            return v;
        }

        private IllegalArgumentException err(String m) { return new IllegalArgumentException("JSON: " + m + " at " + i); }

        private int skip() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; return i; }

        private char peek() {
            if (skip() >= s.length()) throw err("unexpected end");
            return s.charAt(i);
        }

        private char next() { char c = peek(); i++; return c; }

        private Object value() {
            char c = next();
            if (c == '{') {
                Map<String, Object> m = new LinkedHashMap<>();
                if (peek() == '}') { i++; return m; }
                do {
                    String k = string(next());
                    if (next() != ':') throw err("expected :");
                    m.put(k, value());
                } while ((c = next()) == ',');
                if (c != '}') throw err("expected }");
                return m;
            }
            if (c == '[') {
                List<Object> l = new ArrayList<>();
                if (peek() == ']') { i++; return l; }
                do l.add(value()); while ((c = next()) == ',');
                if (c != ']') throw err("expected ]");
                return l;
            }
            if (c == '"') return string(c);
            i--;
            for (String w : new String[] {"true", "false", "null"})
                if (s.startsWith(w, i)) { i += w.length(); return w.equals("null") ? null : Boolean.valueOf(w); }
            int st = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            String n = s.substring(st, i);
            if (n.isEmpty()) throw err("unexpected " + c);
            return n.matches("-?\\d+") ? (Object) Long.valueOf(n) : Double.valueOf(n);
        }

        private String string(char open) {
            if (open != '"') throw err("expected a string");
            StringBuilder b = new StringBuilder();
            for (char c; (c = s.charAt(i++)) != '"'; ) {
                if (c != '\\') { b.append(c); continue; }
                char e = s.charAt(i++);
                if (e == 'u') { b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; }
                else b.append(switch (e) { case 'n' -> '\n'; case 't' -> '\t'; case 'r' -> '\r'; case 'b' -> '\b'; case 'f' -> '\f'; default -> e; });
            }
            return b.toString();
        }

        static String write(Object o) {
            if (o == null || o instanceof Number || o instanceof Boolean) return String.valueOf(o);
            if (o instanceof Map<?, ?> m) return m.entrySet().stream().map(e -> quote(e.getKey().toString()) + ":"
                    + write(e.getValue())).collect(Collectors.joining(",", "{", "}"));
            if (o instanceof Collection<?> c) return c.stream().map(Json::write).collect(Collectors.joining(",", "[", "]"));
            return quote(o.toString());
        }

        private static String quote(String s) {
            StringBuilder b = new StringBuilder("\"");
            for (char c : s.toCharArray())
                b.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
            return b.append('"').toString();
        }
    }
}
