/*
 * Stand-in for the game's hub server and its statistics/crash upload endpoints, which are not
 * rebuilt here. A small HTTP server (plus the same handler over HTTPS, for the profile-picture
 * upload that casts to HttpsURLConnection) on 127.0.0.1 that answers the paths the hub SDK
 * (com.evraren) calls with HTTP 200 and {"error":<code>,"result":...}, keeping in memory what one
 * call writes and a later one reads. No persistence, no real security.
 *
 * In-process: HubServer hub = HubServer.start(0); ... hub.url(); hub.requests(); hub.stop();
 * Standalone: java -cp target/classes hubstandin.HubServer <port>  (https on port+1; the XMPP
 * port that /images/chat_domain.html gives is the system property hub.xmppPort, default 5222).
 */
package hubstandin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class HubServer {
    /** Password of the generated PKCS12 key store (see trustStore()). */
    public static final String STORE_PASSWORD = "hubstandin";
    private static final String IDP = "/account/idp/v1";
    private static Path sKeyStore;

    /** One received request: method, path, raw query (or null), headers (any case), body. */
    public record Request(String method, String path, String query, Map<String, List<String>> headers, String body) {
        public String header(String name) {
            List<String> v = headers.get(name);
            return v == null || v.isEmpty() ? null : v.get(0);
        }
    }

    /** A hub account, as the stand-in keeps it. */
    public static final class User {
        public final String id, udid, recommendCode;
        public String androidId, nick = "", gender = "", country = "", profileImage = "", phoneHash,
                invitedBy, channel, pushId, activationCode;
        public int age = -1, level = 1, shard, logins, cash = 10000;
        public final Set<String> friends = new LinkedHashSet<>(), requests = new LinkedHashSet<>(),
                contacts = new LinkedHashSet<>();
        public final Map<String, String> socials = new LinkedHashMap<>();
        public final List<String> items = new ArrayList<>();

        User(String id, String udid) {
            this.id = id;
            this.udid = udid;
            this.recommendCode = "RC" + id;
        }
    }

    /** A hub error answer: HTTP 200 with {"error":code,"result":result}. */
    private static final class Fail extends RuntimeException {
        final int code;
        final Object result;

        Fail(int code, Object result) {
            super(String.valueOf(result));
            this.code = code;
            this.result = result;
        }
    }

    /** An answer written as it is, without the error/result wrapper. */
    private record Raw(String type, byte[] body) { }

    private interface Route {
        Object answer(Call c) throws Exception;
    }

    private final HttpServer http;
    private final HttpsServer https;
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "hubstandin");
        t.setDaemon(true);
        return t;
    });
    private final int xmppPort;
    private final List<Request> requests = Collections.synchronizedList(new ArrayList<>());
    private final List<Request> uploads = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, Route> routes = new HashMap<>();
    private final Set<String> open = new java.util.HashSet<>();

    // What one call writes and a later call reads.
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, String> devices = new HashMap<>(), externals = new HashMap<>(),
            tokens = new HashMap<>(), refreshTokens = new HashMap<>();
    private final Map<String, Long> leftAt = new HashMap<>(), boardTimes = new HashMap<>();
    private final Map<String, String[]> smsCodes = new HashMap<>();
    private final Map<String, Integer> categories = new HashMap<>();
    private final Map<Integer, Long> boardCategories = new TreeMap<>();
    private final Map<Integer, List<Map<String, Object>>> articles = new HashMap<>();
    private final Map<String, Map<String, Object>> transactions = new LinkedHashMap<>();
    private final Map<String, byte[]> images = new HashMap<>();
    private final Random random = new Random();
    private int nextUser = 10001, nextArticle = 1;

    /** Virtual-store catalogue (product_id, price, title, description); tests may change it. */
    public final List<Map<String, Object>> products = Collections.synchronizedList(new ArrayList<>(List.of(
            product("gem_100", 1000, "100 gems"), product("gem_500", 4500, "500 gems"))));
    /** Digest (crc) of each app file the hub knows, by file_name; a client that sends another or none fails the check. */
    public final Map<String, String> crcFiles = Collections.synchronizedMap(new HashMap<>());
    /** Newest app version: the version check answers an update pop-up to an older client. */
    public volatile String latestVersion = "1.0.0";
    /** Pop-ups shown at login. */
    public final List<Map<String, Object>> loginPopups = Collections.synchronizedList(new ArrayList<>());
    /** Event banners; a banner_url starting with "/" is served by this stand-in. */
    public final List<Map<String, Object>> banners = Collections.synchronizedList(new ArrayList<>(List.of(
            new LinkedHashMap<>(Map.of("banner_id", 1, "banner_url", "/web/banner/1.html",
                    "banner_type_name", "popup", "priority", 1)))));

    private HubServer(int port, int xmppPort) throws IOException {
        this.xmppPort = xmppPort;
        routes();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::exchange);
        http.setExecutor(pool);
        http.start();
        HttpsServer s = null;
        try {
            SSLContext ssl = SSLContext.getInstance("TLS");
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (FileInputStream in = new FileInputStream(trustStore().toFile())) {
                ks.load(in, STORE_PASSWORD.toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, STORE_PASSWORD.toCharArray());
            ssl.init(kmf.getKeyManagers(), null, null);
            s = HttpsServer.create(new InetSocketAddress("127.0.0.1", port == 0 ? 0 : port + 1), 0);
            s.setHttpsConfigurator(new HttpsConfigurator(ssl));
            s.createContext("/", this::exchange);
            s.setExecutor(pool);
            s.start();
        } catch (Exception e) {
            System.err.println("hubstandin: no https (" + e + ")");
            s = null;
        }
        https = s;
    }

    /** Starts on the given port (0 = any free one); the XMPP port is hub.xmppPort or 5222. */
    public static HubServer start(int port) throws IOException {
        return start(port, Integer.getInteger("hub.xmppPort", 5222));
    }

    public static HubServer start(int port, int xmppPort) throws IOException {
        return new HubServer(port, xmppPort);
    }

    public static void main(String[] args) throws IOException {
        HubServer hub = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("hub stand-in: " + hub.url() + " and " + hub.httpsUrl());
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    /** The same server over TLS, or null when no key store could be made. */
    public String httpsUrl() {
        return https == null ? null : "https://127.0.0.1:" + https.getAddress().getPort();
    }

    /** Every request received so far, oldest first. */
    public List<Request> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    /** Every statistics (…/logs/client) and crash (…/logs/crash) upload received so far. */
    public List<Request> uploads() {
        synchronized (uploads) {
            return new ArrayList<>(uploads);
        }
    }

    public synchronized User user(String userId) {
        return users.get(userId);
    }

    /** The code last "sent by SMS" to this phone number, or null. */
    public synchronized String smsCode(String phone) {
        for (String[] v : smsCodes.values()) if (v[0].equals(phone)) return v[1];
        return null;
    }

    public void stop() {
        http.stop(0);
        if (https != null) https.stop(0);
        pool.shutdownNow();
    }

    /**
     * The PKCS12 key store (key and self-signed certificate for 127.0.0.1 and localhost) that the
     * https side uses; made once per JVM with the JDK's keytool into a temporary folder.
     */
    public static synchronized Path trustStore() throws Exception {
        if (sKeyStore == null) {
            // The certificate is self-signed and generated locally rather than issued by a
            // certificate authority. Clients therefore reach httpsUrl() only after
            // trustCertificate(). If keytool fails, the constructor catches the exception and runs
            // over http alone.
            Path ks = Files.createTempDirectory("hubstandin").resolve("hub.p12");
            Process p = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                    "-genkeypair", "-alias", "hub", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=localhost", "-ext", "SAN=ip:127.0.0.1,dns:localhost", "-storetype", "PKCS12",
                    "-keystore", ks.toString(), "-storepass", STORE_PASSWORD, "-keypass", STORE_PASSWORD)
                    .redirectErrorStream(true).start();
            String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (p.waitFor() != 0) throw new IOException("keytool failed: " + out);
            sKeyStore = ks;
        }
        return sKeyStore;
    }

    /**
     * Makes this JVM's default trust store the stand-in's certificate. The client opens https
     * with the platform's default trust managers and host-name check, so a test or launcher that
     * uses httpsUrl() calls this first.
     */
    public static void trustCertificate() throws Exception {
        System.setProperty("javax.net.ssl.trustStore", trustStore().toString());
        System.setProperty("javax.net.ssl.trustStorePassword", STORE_PASSWORD);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    }

    // ------------------------------------------------------------------------------------------

    /** One request being answered: its arguments (query, then JSON or form body) and its user. */
    private final class Call {
        final Request req;
        final String base;
        final Map<String, Object> args = new LinkedHashMap<>();
        byte[] file;
        User user;

        Call(Request req, String base) {
            this.req = req;
            this.base = base;
        }

        String str(String k) {
            Object v = args.get(k);
            return v == null ? "" : String.valueOf(v);
        }

        long num(String k, long def) {
            Object v = args.get(k);
            if (v instanceof Number) return ((Number) v).longValue();
            try {
                return Long.parseLong(String.valueOf(v));
            } catch (NumberFormatException e) {
                return def;
            }
        }

        @SuppressWarnings("unchecked")
        Map<String, Object> map(String k) {
            return args.get(k) instanceof Map ? (Map<String, Object>) args.get(k) : new LinkedHashMap<>();
        }

        List<?> list(String k) {
            return args.get(k) instanceof List ? (List<?>) args.get(k) : new ArrayList<>();
        }

        String need(String k) {
            String v = str(k);
            if (v.isEmpty()) throw new Fail(902, k + " is required");
            return v;
        }
    }

    private void on(boolean token, Route r, String... paths) {
        for (String p : paths) {
            routes.put(p, r);
            if (!token) open.add(p);
        }
    }

    private void routes() {
        // Without an access token (the client sets isAttachToken false, or the token is not
        // checked, as for refresh, which sends the old one).
        on(false, c -> System.currentTimeMillis(), IDP + "/api/timecheck");
        on(false, c -> {
            Map<String, String> sent = new HashMap<>();
            for (Object f : c.list("crc_files")) {
                if (f instanceof Map) sent.put(String.valueOf(((Map<?, ?>) f).get("file_name")), String.valueOf(((Map<?, ?>) f).get("crc")));
            }
            synchronized (crcFiles) {
                for (Map.Entry<String, String> e : crcFiles.entrySet()) if (!e.getValue().equals(sent.get(e.getKey()))) return false;
            }
            return true;
        }, IDP + "/m/auth/crc/checkEx");
        on(false, this::refresh, IDP + "/auth/refresh");
        on(false, this::guestCheck, IDP + "/m/auth2/check", IDP + "/m/auth2/check/update");
        on(false, this::login, IDP + "/m/auth2/loginEx", IDP + "/m/auth2/loginEx/acode",
                IDP + "/m/auth/login", IDP + "/m/auth/loginEx");
        // Registration creates nothing and always answers "ok". An account comes into being only
        // in login, on the first login of an unknown device or external id.
        on(false, c -> "ok", IDP + "/m/auth/regist");
        on(false, this::country, IDP + "/api/country");
        on(false, c -> {
            String dev = devices.get(c.str("udid")), type = c.str("external_type_name") + ":";
            return Map.of("exist", externals.entrySet().stream()
                    .anyMatch(e -> e.getKey().startsWith(type) && e.getValue().equals(dev)));
        }, IDP + "/m/auth/external/check");
        on(false, c -> {
            List<Object> l = new ArrayList<>();
            synchronized (banners) {
                for (Map<String, Object> b : banners) {
                    Map<String, Object> m = new LinkedHashMap<>(b);
                    if (String.valueOf(m.get("banner_url")).startsWith("/")) m.put("banner_url", c.base + m.get("banner_url"));
                    l.add(m);
                }
            }
            return l;
        }, IDP + "/event/banner/list3");
        on(false, c -> Map.of("activation", false, "popup_list", new ArrayList<>(loginPopups)),
                IDP + "/popup/system/login", IDP + "/popup/system2/login");
        on(false, c -> Map.of("activation", false, "popup_list", older(c.str("app_version"), latestVersion)
                ? List.of(Map.of("popup_type", "update", "app_version", latestVersion)) : List.of()),
                IDP + "/popup/system/version", IDP + "/popup/system2/version");
        on(false, c -> Map.of("activation", false, "system_popup_id", 0,
                "system_popup_title", "", "system_popup_content", ""), IDP + "/popup/system");
        on(false, c -> {
            String push = c.need("push_id");
            User u = users.get(c.str("user_id"));
            if (u == null) u = users.get(devices.get(c.str("udid")));
            if (u != null) u.pushId = push;
            return Map.of("push_id", push);
        }, IDP + "/push/regist");
        // Only the address is handed out. This class starts no XMPP server on xmppPort, so a
        // client that connects needs something else listening there.
        on(false, c -> new Raw("application/json", Json.write(Map.of("domain", "localhost", "port", xmppPort))
                .getBytes(StandardCharsets.UTF_8)), "/images/chat_domain.html");

        // Account.
        on(true, c -> info(c.user), IDP + "/modify/userinfo");
        on(true, c -> Map.of("user_id", c.user.id), IDP + "/m/auth2/verify");
        on(true, c -> {
            tokens.remove(c.str("access_token"));
            refreshTokens.values().remove(c.str("access_token"));
            return "logout";
        }, IDP + "/auth/logout");
        on(true, c -> {
            User u = c.user;
            users.remove(u.id);
            devices.values().removeIf(u.id::equals);
            externals.values().removeIf(u.id::equals);
            tokens.values().removeIf(u.id::equals);
            leftAt.put(u.udid, System.currentTimeMillis());
            return "leave";
        }, IDP + "/leave");
        on(true, c -> leftAt.getOrDefault(c.user.udid, 0L), IDP + "/leave/limitdate");
        on(true, c -> Map.of("old_user", c.user.logins > 1), IDP + "/m/auth/olduser");
        on(true, c -> {
            String phone = c.need("send_phone_number");
            // No text message goes out. The six-digit code (e.g. "004217" from nextInt 4217) is
            // only stored with the phone number under the caller's udid, where verifycode and
            // smsCode() read it back. A second request from the same udid replaces the earlier
            // code.
            smsCodes.put(c.str("udid"), new String[] {phone, String.format("%06d", random.nextInt(1000000))});
            return Map.of("send_phone_number", phone);
        }, IDP + "/message/sendcode");
        on(true, c -> {
            String[] sent = smsCodes.get(c.str("udid"));
            if (sent == null || !sent[1].equals(c.str("code"))) throw new Fail(5201, "wrong code");
            smsCodes.remove(c.str("udid"));
            c.user.phoneHash = md5(sent[0]);
            return Map.of("phone_number", sent[0]);
        }, IDP + "/message/verifycode");
        on(true, c -> {
            if (c.args.containsKey("shard_id")) {
                c.user.shard = (int) c.num("shard_id", 0);
                return Map.of("shard_id", c.user.shard);
            }
            c.user.nick = c.need("nick_name");
            c.user.level = (int) c.num("level", c.user.level);
            if (c.args.containsKey("channel")) c.user.channel = c.str("channel");
            return Map.of("nick_name", c.user.nick);
        }, IDP + "/modify/nickname", IDP + "/modify/nicknameCh");
        on(true, c -> {
            String owner = externals.get(c.str("external_type_name") + ":" + c.need("external_id"));
            return Map.of("is_registered", owner != null, "user_id", owner == null ? "" : owner);
        }, IDP + "/m/auth/external/status_ex");
        on(true, this::linkExternal, IDP + "/m/auth/external/regist2");
        on(true, c -> {
            // The social id is stored as sent, without asking the social network whether it exists
            // or belongs to this user.
            c.user.socials.put(c.need("social_type_name"), c.need("social_user_id"));
            return c.user.socials;
        }, IDP + "/friend/social");
        on(true, this::picture, IDP + "/modify/userinfo/picture", IDP + "/modify/userinfo/picture/remove");
        on(true, c -> {
            c.user.activationCode = c.need("code");
            return Map.of("code", c.user.activationCode);
        }, IDP + "/popup/activation/check2");
        // No recovery mail is sent; the answer only echoes the email argument, which is empty when
        // none was given.
        on(true, c -> Map.of("email", c.str("email")), "/account/email/v1/sendRecoveryMail");

        // Recommend codes and invitations.
        on(true, this::reward, IDP + "/reward/code");
        on(true, c -> c.user.invitedBy != null, IDP + "/reward/check");
        on(true, this::invitation, IDP + "/reward/url/invitation");
        on(true, c -> new Raw("application/json", Json.write(Map.of("error", 1000, "rule",
                List.of(Map.of("token", "code:")), "start_char", "[", "end_char", "]"))
                .getBytes(StandardCharsets.UTF_8)), "/get_sms_code_rule");

        // Friends.
        on(true, c -> {
            if (c.req.method().equals("GET")) return entries(c.user.friends);
            return contactIds(c, true);
        }, IDP + "/friend");
        on(true, c -> contactIds(c, false), IDP + "/friend/user");
        on(true, c -> {
            List<String> ids = new ArrayList<>();
            for (User u : users.values()) if (u != c.user && c.user.contacts.contains(u.phoneHash)) ids.add(u.id);
            return entries(ids);
        }, IDP + "/friend/app");
        on(true, c -> {
            List<String> ids = new ArrayList<>();
            for (User u : users.values()) if (c.user.id.equals(u.invitedBy)) ids.add(u.id);
            return entries(ids);
        }, IDP + "/friendEx/phone");
        on(true, c -> {
            List<Object> found = new ArrayList<>();
            for (Object h : c.list("hash_phone_number")) {
                for (User u : users.values()) {
                    if (u != c.user && String.valueOf(h).equals(u.phoneHash)) {
                        found.add(Map.of("hash_phone_number", h));
                        break;
                    }
                }
            }
            return found;
        }, IDP + "/friendEx/phone/search");
        on(true, this::friendRequest, IDP + "/friend/invite/list", IDP + "/friend/invite",
                IDP + "/friend/accept", IDP + "/friend/refuse");
        on(true, c -> {
            List<String> ids = new ArrayList<>(users.keySet());
            ids.remove(c.user.id);
            return Map.of("users", entries(ids));
        }, IDP + "/m/test/userlist");

        // Boards and clan timeline.
        on(true, c -> boardTimes.getOrDefault(c.str("game_clan_id"), 0L),
                IDP + "/board/article/lasttime", IDP + "/clan/board/article/lasttime");
        on(true, c -> {
            long now = System.currentTimeMillis();
            boardTimes.put(c.str("game_clan_id"), now);
            if (c.args.containsKey("category_id")) boardCategories.put((int) c.num("category_id", 0), now);
            return Map.of("create_time", now);
        }, IDP + "/board/article/regist", IDP + "/clan/board/article/regist");
        on(true, c -> {
            // The board's categories with their newest article time; category 0 is all of them.
            List<Object> l = new ArrayList<>(List.of(Map.of("category_id", 0, "last_time",
                    boardCategories.values().stream().max(Long::compare).orElse(0L))));
            boardCategories.forEach((id, time) -> l.add(Map.of("category_id", id, "last_time", time)));
            return l;
        }, IDP + "/board/category");
        on(true, c -> List.of(Map.of("category_id", categories.computeIfAbsent(c.need("game_clan_id"),
                k -> categories.size() + 1), "game_clan_id", c.str("game_clan_id"))), IDP + "/clan/timeline/category");
        on(true, this::timeline, IDP + "/clan/timeline/article/list", IDP + "/clan/timeline/article/regist",
                IDP + "/clan/timeline/article/lasttime");

        // Purchases: transactions and the virtual store of test mode.
        on(true, c -> {
            String id = "T" + (transactions.size() + 1);
            Map<String, Object> t = new LinkedHashMap<>(c.args);
            t.remove("access_token");
            t.put("user_id", c.user.id);
            t.put("finished", false);
            transactions.put(id, t);
            return id;
        }, "/account/iap/v1/transaction");
        on(true, c -> {
            List<Object> done = new ArrayList<>();
            for (Object id : c.list("transaction_ids")) {
                Map<String, Object> t = transactions.get(String.valueOf(id));
                if (t != null && c.user.id.equals(t.get("user_id"))) {
                    t.put("finished", true);
                    done.add(id);
                }
            }
            return Map.of("transaction_ids", done);
        }, "/account/iap/v1/transaction/finish");
        on(true, c -> Map.of("productslist", products), "/vstore/v1/products");
        // Charging adds nothing: it only reports the user's cash, which starts at 10000 and only
        // purchases lower.
        on(true, c -> Map.of("cash", c.user.cash), "/vstore/v1/charge");
        on(true, c -> {
            String id = c.need("productId");
            Map<String, Object> p = null;
            synchronized (products) {
                for (Map<String, Object> m : products) if (id.equals(m.get("product_id"))) p = m;
            }
            if (p == null) throw new Fail(6002, "unknown product " + id);
            int price = ((Number) p.get("price")).intValue();
            if (c.user.cash < price) throw new Fail(6001, "not enough cash");
            c.user.cash -= price;
            c.user.items.add(id);
            return Map.of("cash", c.user.cash, "product_id", id);
        }, "/vstore/v1/purchase");
    }

    // ------------------------------------------------------------------------------------------

    private Object login(Call c) {
        // AccountV2 nests deviceInfo/loginInfo; AccountV1 sends udid and external_* flat.
        Map<String, Object> device = c.args.containsKey("deviceInfo") ? c.map("deviceInfo") : c.args;
        Map<String, Object> login = c.args.containsKey("external_id")
                ? Map.of("type", c.str("external_type_name"), "id", c.str("external_id")) : c.map("loginInfo");
        String udid = String.valueOf(device.getOrDefault("udid", ""));
        if (udid.isEmpty()) throw new Fail(902, "deviceInfo.udid is required");
        if (c.req.path().endsWith("/acode") && c.str("activation_code").isEmpty()) throw new Fail(902, "activation_code is required");
        String external = login.isEmpty() ? null : login.get("type") + ":" + login.get("id");
        // No password, external token or signature is checked. The type:id pair, or the udid when
        // no external login is sent, alone picks the account. An unknown one gets a new account
        // numbered from 10001 upward.
        User u = users.get(external != null ? externals.get(external) : devices.get(udid));
        boolean created = u == null;
        if (created) {
            u = new User(String.valueOf(nextUser++), udid);
            u.androidId = String.valueOf(device.getOrDefault("android_id", ""));
            u.country = String.valueOf(device.getOrDefault("country", ""));
            users.put(u.id, u);
            if (external != null) externals.put(external, u.id);
            else devices.put(udid, u.id);
        }
        if (!c.str("activation_code").isEmpty()) u.activationCode = c.str("activation_code");
        u.logins++;
        Map<String, Object> r = info(u);
        r.putAll(issueTokens(u.id));
        r.put("access", false);
        r.put("creation", created);
        return r;
    }

    private Map<String, Object> issueTokens(String userId) {
        String access = UUID.randomUUID().toString(), refresh = UUID.randomUUID().toString();
        tokens.put(access, userId);
        refreshTokens.put(refresh, access);
        return new LinkedHashMap<>(Map.of("access_token", access, "refresh_token", refresh));
    }

    private Object refresh(Call c) {
        String old = refreshTokens.remove(c.str("refresh_token"));
        String userId = old == null ? null : tokens.remove(old);
        if (userId == null || !users.containsKey(userId)) throw new Fail(3402, "invalid refresh token");
        return issueTokens(userId);
    }

    /** check: 5101 when this device has no account but an older one of the same android id exists. */
    private Object guestCheck(Call c) {
        String udid = c.need("udid"), androidId = c.str("android_id");
        if (devices.containsKey(udid) || androidId.isEmpty()) return "ok";
        for (User u : users.values()) {
            if (!androidId.equals(u.androidId)) continue;
            if (!c.req.path().endsWith("/update")) throw new Fail(5101, "previous guest account");
            if (Boolean.parseBoolean(c.str("reset"))) u.androidId = null;
            else devices.put(udid, u.id);
            return "ok";
        }
        return "ok";
    }

    private Object country(Call c) {
        String lang = c.req.header("accept-language"), ip = "";
        if (lang != null && lang.matches("[a-zA-Z]+-[a-zA-Z]{2}")) ip = lang.substring(lang.indexOf('-') + 1).toUpperCase();
        String mcc = Map.of("450", "KR", "440", "JP", "460", "CN", "310", "US", "234", "GB")
                .getOrDefault(c.str("mcc_code"), "");
        return Map.of("ip_country", ip, "mcc_country", mcc);
    }

    private Object linkExternal(Call c) {
        String key = c.str("external_type_name") + ":" + c.need("external_id"), owner = externals.get(key);
        if (Boolean.parseBoolean(c.str("leave"))) {
            if (!c.user.id.equals(owner)) throw new Fail(5411, "not linked to this account");
            externals.remove(key);
            return Map.of("user_id", c.user.id, "linked", false);
        }
        if (c.user.id.equals(owner)) throw new Fail(5410, Map.of("user_id", owner, "linked", true));
        if (owner != null) throw new Fail(5409, "linked to another account");
        externals.put(key, c.user.id);
        return Map.of("user_id", c.user.id, "linked", true);
    }

    private Object picture(Call c) {
        if (c.req.path().endsWith("/remove")) {
            c.user.profileImage = "";
        } else {
            if (c.file == null || c.file.length == 0) throw new Fail(902, "fileData is required");
            String path = "/images/profile/" + c.user.id + "-" + (images.size() + 1) + ".jpg";
            images.put(path, c.file);
            c.user.profileImage = c.base + path;
        }
        return Map.of("profile_image", c.user.profileImage);
    }

    private Object reward(Call c) {
        String code = c.need("recommend_code");
        User from = null;
        for (User u : users.values()) if (u.recommendCode.equals(code)) from = u;
        if (c.user.invitedBy != null) throw new Fail(5502, Map.of("fr_user_id", c.user.invitedBy));
        if (from == null || from == c.user) throw new Fail(5500, "unknown recommend code");
        c.user.invitedBy = from.id;
        c.user.channel = c.str("channel");
        return Map.of("fr_user_id", from.id);
    }

    /**
     * No invitation is delivered and no short link is made. The answer only builds links from this
     * server's base, e.g. base + "/web/invite/RC10001.html" when code is "true" for user 10001, or
     * ".../10001.html" otherwise.
     */
    private Object invitation(Call c) throws Exception {
        String hash = c.str("hash_phone_number");
        for (User u : users.values()) {
            if (!hash.isEmpty() && hash.equals(u.phoneHash)) throw new Fail(5101, "already installed");
        }
        boolean withCode = "true".equals(c.str("code"));
        String referrer = c.str("referrer"), code = c.user.recommendCode;
        String original = c.base + "/web/invite/" + (withCode ? code : c.user.id) + ".html";
        String down = "market://details?id=" + c.str("package_name")
                + (referrer.isEmpty() ? "" : "&referrer=" + URLEncoder.encode(referrer, "UTF-8"));
        Map<String, Object> message = new LinkedHashMap<>();
        message.put("body_message", "Come and play with me! " + (withCode ? "code:[" + code + "] " : "") + original);
        message.put("button_message", "Install");
        message.put("message_image", (https != null ? httpsUrl() : c.base) + "/images/invite.png");
        Map<String, Object> r = new LinkedHashMap<>();
        if (withCode) r.put("recommend_code", code);
        r.put("original_url", original);
        r.put("down_url", down);
        r.put("message", message);
        return r;
    }

    /** SET (store=true) and QUERY contacts: answers the local ids whose hashed number has an account. */
    private Object contactIds(Call c, boolean store) {
        List<Object> ids = new ArrayList<>();
        for (Object info : c.list("social_info")) {
            Object us = info instanceof Map ? ((Map<?, ?>) info).get("user") : null;
            if (!(us instanceof List)) continue;
            for (Object o : (List<?>) us) {
                if (!(o instanceof Map)) continue;
                String hash = String.valueOf(((Map<?, ?>) o).get("user_id"));
                if (store) c.user.contacts.add(hash);
                for (User u : users.values()) {
                    if (u != c.user && hash.equals(u.phoneHash)) {
                        ids.add(((Map<?, ?>) o).get("local_id"));
                        break;
                    }
                }
            }
        }
        return Map.of("local_id", ids);
    }

    private Object friendRequest(Call c) {
        String p = c.req.path();
        if (p.endsWith("/list")) return entries(c.user.requests);
        String id = c.need("user_id");
        User other = users.get(id);
        if (other == null || other == c.user) throw new Fail(5300, "no such user " + id);
        if (p.endsWith("/invite")) {
            if (c.user.friends.contains(id)) throw new Fail(5301, "already friends");
            other.requests.add(c.user.id);
        } else if (!c.user.requests.remove(id)) {
            throw new Fail(5302, "no friend request from " + id);
        } else if (p.endsWith("/accept")) {
            c.user.friends.add(id);
            other.friends.add(c.user.id);
        }
        return Map.of("user_id", id);
    }

    private Object timeline(Call c) {
        String p = c.req.path();
        if (p.endsWith("/lasttime")) {
            List<Map<String, Object>> l = articles.get(categories.get(c.need("game_clan_id")));
            return l == null || l.isEmpty() ? 0L : l.get(l.size() - 1).get("create_time");
        }
        int category = (int) c.num("category_id", -1);
        if (!categories.containsValue(category)) throw new Fail(902, "unknown category_id");
        List<Map<String, Object>> l = articles.computeIfAbsent(category, k -> new ArrayList<>());
        if (p.endsWith("/regist")) {
            Map<String, Object> a = new LinkedHashMap<>();
            a.put("article_id", nextArticle++);
            a.put("create_time", System.currentTimeMillis());
            a.put("nick_name", c.user.nick);
            a.put("title", c.need("title"));
            a.put("user_id", c.user.id);
            l.add(a);
            return Map.of("article_id", a.get("article_id"));
        }
        List<Object> newest = new ArrayList<>();
        long limit = c.num("limit_count", 100), skip = c.num("count", 0);
        for (int i = l.size() - 1 - (int) skip; i >= 0 && newest.size() < limit; i--) newest.add(l.get(i));
        return newest;
    }

    private Map<String, Object> info(User u) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("user_id", u.id);
        m.put("nick_name", u.nick);
        m.put("gender", u.gender);
        m.put("age", u.age);
        m.put("country", u.country);
        m.put("level", u.level);
        m.put("shard_id", u.shard);
        m.put("profile_image", u.profileImage);
        m.put("recommend_code", u.recommendCode);
        return m;
    }

    private List<Object> entries(Iterable<String> ids) {
        List<Object> l = new ArrayList<>();
        for (String id : ids) {
            User u = users.get(id);
            if (u != null) l.add(Map.of("user_id", u.id, "nick_name", u.nick, "profile_image", u.profileImage));
        }
        return l;
    }

    /** True when dotted version a is lower than b (missing or non-numeric parts count as 0). */
    private static boolean older(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Integer.compare(part(x, i), part(y, i));
            if (d != 0) return d < 0;
        }
        return false;
    }

    private static int part(String[] v, int i) {
        try {
            return i < v.length ? Integer.parseInt(v[i].trim()) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static Map<String, Object> product(String id, int price, String title) {
        return new LinkedHashMap<>(Map.of("product_id", id, "price", price, "title", title, "description", title));
    }

    private static String md5(String s) throws Exception {
        StringBuilder b = new StringBuilder();
        for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) b.append(String.format("%02x", x & 0xff));
        return b.toString();
    }

    // ------------------------------------------------------------------------------------------

    private void exchange(HttpExchange ex) throws IOException {
        try {
            byte[] raw = ex.getRequestBody().readAllBytes();
            Map<String, List<String>> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            headers.putAll(ex.getRequestHeaders());
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            boolean multipart = type != null && type.startsWith("multipart/");
            String path = ex.getRequestURI().getRawPath();
            Request req = new Request(ex.getRequestMethod(), path, ex.getRequestURI().getRawQuery(), headers,
                    new String(raw, multipart ? StandardCharsets.ISO_8859_1 : StandardCharsets.UTF_8));
            requests.add(req);
            String base = (ex instanceof com.sun.net.httpserver.HttpsExchange ? "https://" : "http://")
                    + ex.getRequestHeaders().getFirst("Host");
            Object answer;
            int status = 200;
            if (path.endsWith("/statistics/v1/3/logs/client") || path.endsWith("/statistics/v1/3/logs/crash")) {
                uploads.add(req);
                // Uploads are kept in memory and counted, nothing more. The answer's count is the
                // length of the logs array, 0 when logs is missing. A JSON body that is not an
                // object fails the cast and ends in a 500.
                Object logs = ((Map<?, ?>) Json.parse(req.body())).get("logs");
                answer = Map.of("error", 1000, "result", Map.of("count", logs instanceof List ? ((List<?>) logs).size() : 0));
            } else if (routes.containsKey(path)) {
                answer = answer(req, base, multipart);
            } else if (req.method().equals("GET") && path.matches(".*\\.(png|jpe?g)")) {
                byte[] img;
                synchronized (this) {
                    img = images.get(path);
                }
                // An image that was never uploaded is still answered, with the generated 32x32 PNG
                // instead of a 404, even when the path ends in .jpg and the content type says
                // image/jpeg.
                answer = new Raw(path.endsWith("png") ? "image/png" : "image/jpeg", img != null ? img : png());
            } else if (req.method().equals("GET") && (path.startsWith("/web/") || path.endsWith(".html")
                    || path.equals(IDP + "/modify") || path.equals(IDP + "/m/auth/agree"))) {
                // Every such page is the same placeholder from page(), showing only the escaped
                // path and a Close button that calls the hubBridge JavaScript object when one
                // exists.
                answer = new Raw("text/html; charset=utf-8", page(path).getBytes(StandardCharsets.UTF_8));
            } else {
                status = 404;
                answer = Map.of("error", 404, "result", "no such path " + path);
            }
            Raw out = answer instanceof Raw ? (Raw) answer
                    : new Raw("application/json; charset=utf-8", Json.write(answer).getBytes(StandardCharsets.UTF_8));
            ex.getResponseHeaders().set("Content-Type", out.type());
            ex.sendResponseHeaders(status, out.body().length);
            ex.getResponseBody().write(out.body());
        } catch (Exception e) {
            e.printStackTrace();
            ex.sendResponseHeaders(500, -1);
        } finally {
            ex.close();
        }
    }

    private synchronized Object answer(Request req, String base, boolean multipart) throws Exception {
        Call c = new Call(req, base);
        try {
            if (req.query() != null) {
                for (String kv : req.query().split("&")) {
                    int eq = kv.indexOf('=');
                    if (eq > 0) c.args.put(URLDecoder.decode(kv.substring(0, eq), "UTF-8"), URLDecoder.decode(kv.substring(eq + 1), "UTF-8"));
                }
            }
            if (multipart) {
                form(req, c);
            } else if (!req.body().isBlank()) {
                Object body = Json.parse(req.body());
                if (!(body instanceof Map)) throw new Fail(902, "a JSON object is expected");
                @SuppressWarnings("unchecked") Map<String, Object> m = (Map<String, Object>) body;
                c.args.putAll(m);
            }
            if (!open.contains(req.path())) {
                // An access token is only looked up in tokens and never expires by time. It stays
                // valid until logout, refresh or leave removes it, even after a later login issues
                // new tokens for the same user.
                c.user = users.get(tokens.get(c.str("access_token")));
                if (c.user == null) throw new Fail(3401, "invalid access token");
            }
            Object result = routes.get(req.path()).answer(c);
            if (result instanceof Raw) return result;
            Map<String, Object> r = new LinkedHashMap<>();
            r.put("error", 1000);
            r.put("result", result);
            return r;
        } catch (Fail f) {
            Map<String, Object> r = new LinkedHashMap<>();
            r.put("error", f.code);
            r.put("result", f.result);
            return r;
        } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
            return Map.of("error", 902, "result", "bad request: " + e.getMessage());
        }
    }

    /** multipart/form-data: text parts become arguments, the part with a filename the file. */
    private static void form(Request req, Call c) {
        String type = req.header("Content-Type"), boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
        for (String part : req.body().split(java.util.regex.Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) continue;
            String head = part.substring(0, split), data = part.substring(split + 4);
            if (data.endsWith("\r\n")) data = data.substring(0, data.length() - 2);
            java.util.regex.Matcher name = java.util.regex.Pattern.compile("name=\"([^\"]*)\"").matcher(head);
            if (!name.find()) continue;
            if (head.contains("filename=")) c.file = data.getBytes(StandardCharsets.ISO_8859_1);
            else c.args.put(name.group(1), new String(data.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
        }
    }

    private static String page(String path) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Hub</title></head><body>"
                + "<h3>Hub stand-in page</h3><p>" + path.replace("<", "&lt;") + "</p><p id=\"page\"></p>"
                + "<button onclick=\"window.hubBridge&&hubBridge.invoke('{&quot;function&quot;:&quot;close&quot;}','')\">Close</button>"
                + "<script>try{var b=JSON.parse(hubBridge.invoke('{\"function\":\"boot\"}',''));"
                + "document.getElementById('page').textContent=b.page||'';}catch(e){}</script></body></html>";
    }

    /** A 32x32 solid blue PNG, made by hand (no image library needed). */
    private static byte[] png() throws IOException {
        int w = 32;
        ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(pixels)) {
            for (int y = 0; y < w; y++) {
                z.write(0);
                for (int x = 0; x < w; x++) z.write(new byte[] {0x20, 0x60, (byte) 0xd0});
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(out, "IHDR", new byte[] {0, 0, 0, (byte) w, 0, 0, 0, (byte) w, 8, 2, 0, 0, 0});
        chunk(out, "IDAT", pixels.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        out.write(java.nio.ByteBuffer.allocate(4).putInt(data.length).array());
        out.write(t);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        out.write(java.nio.ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }
}
