/*
 * Stand-in for the household server, written for tests and local runs: the app's API, update file
 * and web page over HTTPS on port 443 of the address that meter-sync.example resolves to (the hosts
 * file given to the JVM: stubs/hosts says 127.0.0.1), with a household (users, meters, entries) loaded from
 * stubs/household.json, dated from the day it loads. Paths are relative to the project root.
 * Key stores (in stubs/; password standin):
 *   keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 7300 -startdate -1d
 *     -dname "CN=Consos stand-in" -storetype PKCS12 -keystore standin.p12 -storepass standin -ext
 *     SAN=dns:meter-sync.example,dns:app-updates.example,dns:www.app-updates.example,dns:service.example,dns:localhost,ip:127.0.0.1
 *   keytool -exportcert -rfc -alias standin -keystore standin.p12 -storepass standin -file standin.crt
 *   keytool -importcert -noprompt -alias standin -file standin.crt -storetype PKCS12 -keystore truststore.p12 -storepass standin
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ConsosStandIn {
    public static final String PAIRING_CODE = "ABCD-2345";
    /** Published update; reset() puts the defaults back. */
    public static volatile String appVersion = "1.18.0";
    public static volatile boolean corruptApk;
    static final String APK = "https://app-updates.example/consos/mobile_consos.php?download=apk";
    static final long ME = 1;   // the phone's user
    /** JVM-wide key: each Robolectric sandbox loads its own copy of this class. */
    static final String KEY = "standin.halt";
    static final Properties P = System.getProperties();

    static HttpsServer server;
    static ExecutorService pool;
    static final Map<String, Long> tokens = new ConcurrentHashMap<>();
    static final Object L = new Object();
    static LocalDate today;
    static Map<Long, String> users;
    static List<JSONObject> meters;
    static List<E> entries;
    static long nextId;

    /** An entry; qty and cost of index entries follow reading − prev. */
    static final class E {
        long id, meter, owner;
        String title = "", date, notes = "", vis;
        double qty, price, cost, reading, prev;
        boolean index, autoPrev, autoCost = true, photo;
    }

    static final class Fail extends RuntimeException {
        final int code;
        Fail(int code, String msg) { super(msg); this.code = code; }
    }

    /** Starts the server once per JVM; a copy started by another class loader is replaced. */
    public static synchronized void start() {
        synchronized (P) {
            if (server != null) return;
            stop();
            try {
                load();
                char[] pw = "standin".toCharArray();
                KeyStore ks = KeyStore.getInstance("PKCS12");
                try (FileInputStream in = new FileInputStream("stubs/standin.p12")) { ks.load(in, pw); }
                KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                kmf.init(ks, pw);
                SSLContext ssl = SSLContext.getInstance("TLS");
                ssl.init(kmf.getKeyManagers(), null, null);
                HttpsServer s = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("meter-sync.example"), 443), 0);
                s.setHttpsConfigurator(new HttpsConfigurator(ssl));
                s.createContext("/", ConsosStandIn::handle);
                s.setExecutor(pool = Executors.newFixedThreadPool(8));
                s.start();
                server = s;
                P.put(KEY, (Runnable) ConsosStandIn::halt);
            } catch (Exception e) {
                throw new IllegalStateException("stand-in: " + e, e);
            }
        }
    }

    public static synchronized void stop() {
        synchronized (P) {
            Object other = P.remove(KEY);
            halt();
            if (other instanceof Runnable) ((Runnable) other).run();
        }
    }

    static void halt() {
        if (server == null) return;
        server.stop(0);
        pool.shutdownNow();
        server = null;
    }

    /** Starts the server if needed and reloads the household from the seed. */
    public static synchronized void reset() {
        start();
        try { load(); } catch (Exception e) { throw new IllegalStateException(e); }
        appVersion = "1.18.0";
        corruptApk = false;
    }

    public static void main(String[] args) {
        start();
        System.out.println("Consos stand-in: https://meter-sync.example (pairing code " + PAIRING_CODE + ")");
    }

    static void load() throws Exception {
        JSONObject s = new JSONObject(Files.readString(Path.of("stubs/household.json")));
        synchronized (L) {
            today = LocalDate.now();
            users = new HashMap<>();
            meters = new ArrayList<>();
            entries = new ArrayList<>();
            nextId = 1;
            JSONArray a = s.getJSONArray("users");
            for (int i = 0; i < a.length(); i++) users.put(a.getJSONObject(i).getLong("id"), a.getJSONObject(i).getString("name"));
            a = s.getJSONArray("meters");
            for (int i = 0; i < a.length(); i++) meters.add(a.getJSONObject(i));
            a = s.getJSONArray("entries");
            for (int i = 0; i < a.length(); i++) {
                JSONObject o = a.getJSONObject(i), m = meter(o.getLong("meter"));
                E e = new E();
                e.id = nextId++;
                e.meter = m.getLong("id");
                e.owner = o.optLong("user", m.getLong("owner"));
                LocalDate d = today.minusMonths(o.getInt("months_ago"));
                e.date = d.withDayOfMonth(Math.min(o.getInt("day"), Math.min(today.getDayOfMonth(), d.lengthOfMonth()))).toString();
                e.title = o.optString("title");
                e.notes = o.optString("notes");
                e.vis = o.optString("visibility", m.getString("visibility"));
                e.price = m.getDouble("unit_price");
                e.index = o.has("reading");
                e.reading = o.optDouble("reading", 0);
                e.autoPrev = !o.has("previous");
                e.prev = o.optDouble("previous", 0);
                e.qty = o.optDouble("quantity", 0);
                e.cost = r2(e.qty * e.price);
                entries.add(e);
            }
            recompute();
        }
    }

    static double r2(double v) { return Math.round(v * 100) / 100.0; }

    static String fr(double v) { return String.format(Locale.FRANCE, "%.2f", v); }

    static JSONObject meter(long id) {
        for (JSONObject m : meters) if (m.optLong("id") == id) return m;
        return null;
    }

    static boolean shared(String vis) { return !"private".equals(vis); }

    /** Sorts the entries by date and id, recomputes every index entry; returns how many changed. */
    static int recompute() {
        entries.sort(Comparator.comparing((E e) -> e.date).thenComparingLong(e -> e.id));
        Map<Long, E> last = new HashMap<>();
        int n = 0;
        for (E e : entries) {
            if (!e.index) continue;
            E p = last.put(e.meter, e);
            double prev = e.autoPrev && p != null ? p.reading : e.prev, q = r2(e.reading - prev);
            double c = e.autoCost ? r2(q * e.price) : e.cost;
            if (prev != e.prev || q != e.qty || c != e.cost) n++;
            e.prev = prev; e.qty = q; e.cost = c;
        }
        return n;
    }

    /** The index entry of the meter just before the place (date, id). */
    static E before(long meter, String date, long id) {
        E r = null;
        for (E e : entries) {
            if (!e.index || e.meter != meter || e.id == id) continue;
            int c = e.date.compareTo(date);
            if (c < 0 || c == 0 && e.id < id) r = e;
        }
        return r;
    }

    static void handle(HttpExchange x) {
        int code = 200;
        String type = "application/json; charset=utf-8";
        byte[] body;
        try {
            String path = x.getRequestURI().getPath();
            Map<String, String> q = new HashMap<>();
            String raw = x.getRequestURI().getRawQuery();
            if (raw != null) for (String kv : raw.split("&")) {
                String[] p = kv.split("=", 2);
                q.put(URLDecoder.decode(p[0], StandardCharsets.UTF_8), p.length > 1 ? URLDecoder.decode(p[1], StandardCharsets.UTF_8) : "");
            }
            if (path.endsWith("/mobile_consos.php") && "apk".equals(q.get("download"))) {
                type = "application/vnd.android.package-archive";
                body = apk();
            } else if (path.endsWith("/api_mobile_consos.php")) {
                body = api(x, q.getOrDefault("action", "")).toString().getBytes(StandardCharsets.UTF_8);
            } else {
                type = "text/html; charset=utf-8";
                body = "<!doctype html><title>Consos</title><p>Consos (stand-in for the household server)</p>"
                        .getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            code = e instanceof Fail ? ((Fail) e).code : 500;
            String msg = e instanceof Fail ? e.getMessage() : "Erreur interne : " + e;
            body = ("{\"error\":" + JSONObject.quote(msg) + "}").getBytes(StandardCharsets.UTF_8);
        }
        try {
            x.getResponseHeaders().set("Content-Type", type);
            x.sendResponseHeaders(code, body.length);
            x.getResponseBody().write(body);
        } catch (Exception ignored) {
        } finally {
            x.close();
        }
    }

    static byte[] apk() throws Exception {
        if (corruptApk) return "<html>Erreur 502</html>".getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // The download built here is a zip holding only a plain-text AndroidManifest.xml with the
        // version name, unlike a real Android APK, whose manifest is compiled binary XML and which
        // also carries code and a signature.
        try (ZipOutputStream z = new ZipOutputStream(b)) {
            z.putNextEntry(new ZipEntry("AndroidManifest.xml"));
            z.write(("<manifest package=\"fr.ixtedor.consos\" android:versionName=\"" + appVersion + "\"/>").getBytes(StandardCharsets.UTF_8));
        }
        return b.toByteArray();
    }

    static JSONObject app(boolean history) throws Exception {
        JSONObject a = new JSONObject().put("version", appVersion).put("url", APK);
        if (!history) return a;
        JSONArray h = new JSONArray();
        if (!"1.17.0".equals(appVersion))
            h.put(new JSONObject().put("version", appVersion).put("date", LocalDate.now().minusDays(3).toString())
                    .put("notes", "Corrections et améliorations."));
        h.put(new JSONObject().put("version", "1.17.0").put("date", LocalDate.now().minusMonths(4).toString())
                .put("notes", "Widgets et mise à jour automatique."));
        return a.put("history", h);
    }

    static JSONObject api(HttpExchange x, String action) throws Exception {
        boolean post = List.of("pair", "save_releve", "delete_releve").contains(action);
        if (!post && !List.of("ping", "get_consos", "version").contains(action))
            throw new Fail(400, "Action inconnue : " + action);
        if (!x.getRequestMethod().equals(post ? "POST" : "GET")) throw new Fail(405, "Méthode non autorisée.");
        JSONObject in = new JSONObject();
        if (post) try {
            in = new JSONObject(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new Fail(400, "Requête invalide.");
        }
        if (action.equals("version")) return new JSONObject().put("app", app(true));
        synchronized (L) {
            if (action.equals("pair")) {
                if (!PAIRING_CODE.equalsIgnoreCase(in.optString("code").trim()))
                    throw new Fail(403, "Code d'appairage inconnu ou expiré.");
                byte[] r = new byte[16];
                new SecureRandom().nextBytes(r);
                String t = "pbo_" + HexFormat.of().formatHex(r);
                tokens.put(t, ME);
                return new JSONObject().put("token", t).put("user", users.get(ME));
            }
            String auth = x.getRequestHeaders().getFirst("Authorization");
            Long u = auth != null && auth.startsWith("Bearer ") ? tokens.get(auth.substring(7).trim()) : null;
            if (u == null) throw new Fail(401, "Jeton invalide ou révoqué.");
            switch (action) {
                case "ping":
                    return new JSONObject().put("user", users.get(u))
                            .put("share_options", new JSONArray(List.of("private", "couple", "foyer"))).put("app", app(false));
                case "get_consos":
                    JSONArray ms = new JSONArray();
                    for (JSONObject m : meters)
                        if (m.getLong("owner") == u || shared(m.getString("visibility"))) ms.put(meterJson(m, u));
                    return new JSONObject().put("month", ym(0)).put("previous_month", ym(1))
                            .put("today", today.toString()).put("meters", ms);
                case "save_releve":
                    return save(in, u);
                default:
                    E e = own(in.optLong("id"), u);
                    entries.remove(e);
                    return new JSONObject().put("recalculated", recompute());
            }
        }
    }

    static String ym(int ago) { return today.minusMonths(ago).toString().substring(0, 7); }

    /** The user's own entry on the user's own meter. */
    static E own(long id, long u) {
        for (E e : entries)
            if (e.id == id && e.owner == u && meter(e.meter).optLong("owner") == u) return e;
        throw new Fail(403, "Relevé introuvable ou non modifiable.");
    }

    static double num(JSONObject in, String k) {
        String s = in.optString(k, "").trim().replace(',', '.');
        if (s.isEmpty()) return Double.NaN;
        try { return Double.parseDouble(s); } catch (NumberFormatException e) { throw new Fail(400, "Valeur invalide : " + k + "."); }
    }

    static JSONObject save(JSONObject in, long u) throws Exception {
        JSONObject m = meter(in.optLong("category_id"));
        if (m == null || m.getLong("owner") != u) throw new Fail(403, "Compteur inconnu ou non autorisé.");
        long mid = m.getLong("id");
        E e = in.has("id") ? own(in.optLong("id"), u) : new E();
        boolean isNew = e.date == null;
        if (isNew) { e.id = nextId; e.owner = u; }
        String date;
        try { date = LocalDate.parse(in.optString("date")).toString(); } catch (Exception ex) { throw new Fail(400, "Date invalide."); }
        double price = num(in, "unit_price"), total = num(in, "total_cost"), reading = 0, prev = 0, q;
        if (Double.isNaN(price)) price = m.optDouble("unit_price", 0);
        boolean index = "index".equals(in.optString("mode")), auto = false;
        if (index) {
            reading = num(in, "reading");
            if (Double.isNaN(reading)) throw new Fail(400, "Index manquant.");
            prev = num(in, "previous");
            if (auto = Double.isNaN(prev)) {
                E p = before(mid, date, e.id);
                if (p == null) throw new Fail(400, "Index de départ manquant.");
                prev = p.reading;
            }
            if (reading < prev)
                throw new Fail(400, "L'index " + fr(reading) + " est inférieur à l'index précédent (" + fr(prev) + ").");
            q = r2(reading - prev);
        } else {
            q = num(in, "quantity");
            if (Double.isNaN(q)) throw new Fail(400, "Quantité manquante.");
        }
        e.meter = mid; e.date = date; e.index = index; e.reading = reading; e.prev = prev; e.autoPrev = auto;
        e.qty = q; e.price = price; e.autoCost = Double.isNaN(total); e.cost = e.autoCost ? r2(q * price) : total;
        e.title = in.optString("title", e.title);
        e.notes = in.optString("notes", e.notes);
        String vis = in.optString("visibility", e.vis == null ? m.getString("visibility") : e.vis);
        e.vis = List.of("private", "couple", "foyer").contains(vis) ? vis : "private";
        if (!in.optString("photo").isEmpty()) e.photo = true;
        if (isNew) { nextId++; entries.add(e); }
        int n = recompute();
        return new JSONObject().put("entry", entryJson(e, u)).put("recalculated", n);
    }

    static JSONObject stat(List<E> es, String from, String to) throws Exception {
        double q = 0, c = 0;
        int n = 0;
        for (E e : es)
            if (e.date.compareTo(from) >= 0 && e.date.compareTo(to) <= 0) { q += e.qty; c += e.cost; n++; }
        return new JSONObject().put("quantity", r2(q)).put("cost", r2(c)).put("count", n);
    }

    static JSONObject meterJson(JSONObject m, long u) throws Exception {
        List<E> es = new ArrayList<>();
        E last = null;
        for (E e : entries)
            if (e.meter == m.getLong("id") && (e.owner == u || shared(e.vis))) {
                es.add(e);
                if (e.index) last = e;
            }
        JSONObject mo = stat(es, ym(0) + "-01", ym(0) + "-31"), pm = stat(es, ym(1) + "-01", ym(1) + "-31");
        double a = mo.getDouble("quantity"), b = pm.getDouble("quantity");
        LocalDate ly = today.minusYears(1);
        JSONObject o = new JSONObject().put("id", m.getLong("id")).put("name", m.getString("name"))
                .put("icon", m.getString("icon")).put("unit", m.getString("unit")).put("type", m.getString("type"))
                .put("visibility", m.getString("visibility")).put("mine", m.getLong("owner") == u)
                .put("owner_name", users.get(m.getLong("owner")))
                .put("stats", new JSONObject().put("month", mo).put("prev_month", pm)
                        .put("year", stat(es, today.getYear() + "-01-01", today.toString()))
                        .put("last_year", stat(es, ly.getYear() + "-01-01", ly.toString())))
                .put("trend_percent", b == 0 ? JSONObject.NULL : Math.round((a - b) / b * 1000) / 10.0)
                .put("unit_price", m.optDouble("unit_price", 0))
                .put("legacy_indexes", m.optJSONArray("legacy_indexes") == null ? new JSONArray() : m.getJSONArray("legacy_indexes"));
        JSONArray months = new JSONArray();
        for (int i = 11; i >= 0; i--) {
            JSONObject s = stat(es, ym(i) + "-01", ym(i) + "-31");
            months.put(new JSONObject().put("month", ym(i)).put("quantity", s.get("quantity")).put("cost", s.get("cost")));
        }
        o.put("months", months);
        if (last != null) o.put("last_reading", new JSONObject().put("reading", last.reading).put("date", last.date));
        JSONArray list = new JSONArray();
        for (int i = es.size() - 1; i >= 0 && list.length() < 200; i--) list.put(entryJson(es.get(i), u));
        return o.put("entries", list);
    }

    static JSONObject entryJson(E e, long u) throws Exception {
        JSONObject o = new JSONObject().put("id", e.id).put("category_id", e.meter).put("title", e.title)
                .put("date", e.date).put("quantity", e.qty).put("unit_price", e.price).put("total_cost", e.cost)
                .put("notes", e.notes).put("has_photo", e.photo).put("visibility", e.vis)
                .put("mine", e.owner == u).put("owner_name", users.get(e.owner));
        if (e.index)
            o.put("meter", new JSONObject().put("reading", e.reading).put("previous", e.prev)
                    .put("auto_previous", e.autoPrev).put("auto_cost", e.autoCost));
        return o;
    }
}
