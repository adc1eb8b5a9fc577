/*
 * Stand-in for the campus network's auth server, which cannot be had here: one Java program on this
 * machine, run as `java stubs/server/AuthServer.java [settings.properties]`. It answers the app on
 * port 80 (config, images, gateway login), 69 (portal login and info), 8001 (client update), UDP
 * 3335/3338 (keeplive), and on a proxy port standing in for the captive gateway. Accounts come from
 * accounts.txt and the network's settings from settings.properties beside this file. The settings
 * are the stand-in's own switches: GET /admin/set?key=value on port 80 changes one for a test, and
 * /admin/reset reloads the files and drops every session.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;

public class AuthServer {
    static final String KEY_117 = "srun-117";
    static final String KEY_120 = "srun-120";
    static final String VERSION_SEED = "{C8D3E0BD-41A0-4262-B6C6-C7F539D8C575}";

    static class Account {
        String name, password;
        long remainBytes, remainSeconds, balance, nextBalanceDay;
        int maxOnline;
    }

    static class Session {
        Account account;
        long uid, loginTime, lastAlive;
        String ip, mac;
    }

    static File dir;
    static File settingsFile;
    static final Properties settings = new Properties();
    static final Map<String, Account> accounts = new LinkedHashMap<>();
    static final Map<String, Session> sessionsByIp = new LinkedHashMap<>();
    static final Map<String, String> challenges = new HashMap<>();
    static long nextUid = 1000;

    public static void main(String[] args) throws Exception {
        settingsFile = new File(args.length > 0 ? args[0] : "stubs/server/settings.properties").getAbsoluteFile();
        dir = settingsFile.getParentFile();
        load();
        String host = setting("host");
        http(host, intSetting("http_port"), AuthServer::port80);
        http(host, intSetting("portal_port"), AuthServer::port69);
        http(host, intSetting("update_port"), AuthServer::port8001);
        http(host, intSetting("proxy_port"), AuthServer::gateway);
        udp(host, intSetting("gateway_keeplive_port"), false);
        udp(host, intSetting("portal_keeplive_port"), true);
        System.out.println("auth server stand-in on " + host + ", auth type " + setting("auth_type"));
    }

    static synchronized void load() throws IOException {
        settings.clear();
        try (Reader r = new InputStreamReader(Files.newInputStream(settingsFile.toPath()), StandardCharsets.UTF_8)) {
            settings.load(r);
        }
        accounts.clear();
        for (String line : Files.readAllLines(new File(dir, "accounts.txt").toPath(), StandardCharsets.UTF_8)) {
            String[] f = line.trim().split("\\s+");
            if (line.trim().isEmpty() || line.trim().startsWith("#") || f.length < 7) continue;
            Account a = new Account();
            a.name = f[0];
            a.password = f[1];
            a.remainBytes = Long.parseLong(f[2]);
            a.remainSeconds = Long.parseLong(f[3]);
            a.balance = Long.parseLong(f[4]);
            a.nextBalanceDay = Long.parseLong(f[5]);
            a.maxOnline = Integer.parseInt(f[6]);
            accounts.put(a.name, a);
        }
        sessionsByIp.clear();
        challenges.clear();
    }

    static String setting(String key) {
        return settings.getProperty(key, "").trim();
    }

    static int intSetting(String key) {
        return Integer.parseInt(setting(key));
    }

    interface Handler {
        void handle(HttpExchange ex, Map<String, String> q, String caller) throws Exception;
    }

    static void http(String host, int port, Handler h) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(host, port), 16);
        server.createContext("/", ex -> {
            try {
                String caller = ex.getRemoteAddress().getAddress().getHostAddress();
                synchronized (AuthServer.class) {
                    h.handle(ex, query(ex.getRequestURI().getRawQuery()), caller);
                }
            } catch (Exception e) {
                e.printStackTrace();
                send(ex, 500, "text/plain", "server_error".getBytes());
            } finally {
                ex.close();
            }
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            q.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return q;
    }

    static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(body);
            }
        }
    }

    static void text(HttpExchange ex, String body) throws IOException {
        send(ex, 200, "text/plain; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    /** a file, honouring a Range header of the form bytes=start-end */
    static void file(HttpExchange ex, String name, String type) throws IOException {
        File f = new File(dir, name);
        if (name.isEmpty() || !f.isFile()) {
            send(ex, 404, "text/plain", "not found".getBytes());
            return;
        }
        byte[] all = Files.readAllBytes(f.toPath());
        String range = ex.getRequestHeaders().getFirst("Range");
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        ex.getResponseHeaders().set("Last-Modified", java.time.format.DateTimeFormatter.RFC_1123_DATE_TIME
                .format(java.time.ZonedDateTime.ofInstant(java.time.Instant.ofEpochMilli(f.lastModified()), java.time.ZoneOffset.UTC)));
        if (range != null && range.startsWith("bytes=")) {
            String[] se = range.substring(6).split("-", 2);
            int start = Integer.parseInt(se[0].trim());
            int end = se.length > 1 && !se[1].trim().isEmpty() ? Math.min(Integer.parseInt(se[1].trim()), all.length - 1) : all.length - 1;
            if (start > end || start >= all.length) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + all.length);
                send(ex, 416, type, new byte[0]);
                return;
            }
            byte[] part = new byte[end - start + 1];
            System.arraycopy(all, start, part, 0, part.length);
            ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + all.length);
            send(ex, 206, type, part);
            return;
        }
        send(ex, 200, type, all);
    }

    static String md5(byte[] data) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(data)) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    static String json(Map<String, Object> m) {
        StringBuilder sb = new StringBuilder("{");
        for (Map.Entry<String, Object> e : m.entrySet()) {
            if (sb.length() > 1) sb.append(',');
            sb.append('"').append(e.getKey()).append("\":");
            Object v = e.getValue();
            if (v instanceof Integer) {
                sb.append(v);
            } else {
                sb.append('"').append(v.toString().replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
            }
        }
        return sb.append('}').toString();
    }

    // ---- sessions ----

    /** the session online at ip, dropping it when its keeplive has lapsed */
    static Session online(String ip) {
        Session s = sessionsByIp.get(ip);
        if (s != null && System.currentTimeMillis() / 1000 - s.lastAlive > intSetting("session_timeout")) {
            sessionsByIp.remove(ip);
            return null;
        }
        return s;
    }

    static List<Session> sessionsOf(String account) {
        List<Session> list = new ArrayList<>();
        for (String ip : new ArrayList<>(sessionsByIp.keySet())) {
            Session s = online(ip);
            if (s != null && s.account.name.equals(account)) list.add(s);
        }
        return list;
    }

    static String ipOf(Map<String, String> q, String caller) {
        String ip = q.getOrDefault("ip", "");
        return ip.isEmpty() || ip.equals("0.0.0.0") ? caller : ip;
    }

    static long ipLong(String ip) {
        String[] p = ip.split("\\.");
        return Long.parseLong(p[0]) | Long.parseLong(p[1]) << 8 | Long.parseLong(p[2]) << 16 | Long.parseLong(p[3]) << 24;
    }

    static String xorHex(String s, String key, boolean reverse) {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < b.length; i++) {
            sb.append(String.format("%02x", (b[reverse ? b.length - 1 - i : i] ^ key.charAt(i % key.length())) & 0xff));
        }
        return sb.toString();
    }

    /** whether the password sent matches the account's, as the client type and protocol encode it */
    static boolean passwordOk(Account a, Map<String, String> q) throws Exception {
        String sent = q.getOrDefault("password", "");
        if ("1".equals(q.get("chap"))) {
            String challenge = challenges.remove(a.name);
            return challenge != null && sent.equals(md5((challenge + a.password).getBytes(StandardCharsets.UTF_8)));
        }
        if ("1".equals(q.get("type"))) return sent.equals(a.password);
        if ("120".equals(q.get("n"))) return sent.equals(xorHex(a.password, KEY_120, true));
        return sent.equals(xorHex(a.password, KEY_117, false));
    }

    /** checks and opens a session; returns it, or the error key */
    static Object login(Map<String, String> q, String caller, boolean portal) throws Exception {
        Account a = accounts.get(q.getOrDefault("username", ""));
        if (a == null) return portal ? "login_error#E2531: User not found." : "username_error";
        if (!passwordOk(a, q)) return portal ? "login_error#E2553: Password is error." : "password_error";
        if (portal && !setting("ac_id").equals(q.getOrDefault("ac_id", ""))) return "login_error#Nas type not found.";
        String ip = ipOf(q, caller);
        if (ip.startsWith("192.168.") && !ip.equals(caller)) {
            // a home router's LAN address, seen from the campus side as another: a small router
            return portal ? "login_error#login_err_found_router" : "login_err_found_router";
        }
        if (online(ip) != null) return "ip_exist_error";
        if (sessionsOf(a.name).size() >= a.maxOnline) return "online_num_error";
        Session s = new Session();
        s.account = a;
        s.uid = nextUid++;
        s.ip = ip;
        s.mac = q.getOrDefault("mac", "");
        s.loginTime = s.lastAlive = System.currentTimeMillis() / 1000;
        sessionsByIp.put(ip, s);
        return s;
    }

    static String info(Session s) {
        return s.account.name + "," + s.loginTime + "," + System.currentTimeMillis() / 1000 + "," + s.account.remainBytes
                + "," + s.account.remainSeconds + "," + s.ip;
    }

    /** drops the account's sessions when the password is right; otherwise the caller's own session */
    static String forceLogout(Map<String, String> q, String caller) throws Exception {
        Account a = accounts.get(q.getOrDefault("username", ""));
        if (a != null) {
            if (!passwordOk(a, q)) return "password_error";
            for (Session s : sessionsOf(a.name)) sessionsByIp.remove(s.ip);
            return "logout_ok";
        }
        return sessionsByIp.remove(ipOf(q, caller)) != null ? "logout_ok" : "not_online_error";
    }

    // ---- port 80: config, images, gateway auth, the stand-in's switches ----

    static void port80(HttpExchange ex, Map<String, String> q, String caller) throws Exception {
        String path = ex.getRequestURI().getPath();
        String base = "http://" + setting("host");
        boolean gateway = "1".equals(setting("auth_type"));
        switch (path) {
            case "/app/getconfig.php": {
                Map<String, Object> c = new LinkedHashMap<>();
                c.put("AuthType", intSetting("auth_type"));
                c.put("IPoEAuthServer", gateway ? "" : setting("host"));
                c.put("DefaultACID", intSetting("ac_id"));
                c.put("DefaultSSID", setting("default_ssid"));
                c.put("AuthWithLDAP", intSetting("auth_with_ldap"));
                c.put("AuthExtraParams", setting("extra_params"));
                c.put("EncryptPassword", intSetting("encrypt_password"));
                c.put("ForceOfflineOther", intSetting("force_offline_other"));
                c.put("MobileNetType", intSetting("mobile_net_type"));
                c.put("LogLevel", intSetting("log_level"));
                c.put("AndriodBgImage", base + "/app/" + setting("splash_image"));
                c.put("AndriodBgImageHash", md5(Files.readAllBytes(new File(dir, setting("splash_image")).toPath())));
                c.put("AndriodLogoImage", base + "/app/" + setting("logo_image"));
                c.put("AndriodLogoImageHash", md5(Files.readAllBytes(new File(dir, setting("logo_image")).toPath())));
                c.put("OAuthURL", setting("oauth_url"));
                c.put("OAuthURLName", setting("oauth_url_name"));
                c.put("OAuthURL2", setting("oauth_url2"));
                c.put("OAuthURLName2", setting("oauth_url_name2"));
                send(ex, 200, "application/json; charset=utf-8", json(c).getBytes(StandardCharsets.UTF_8));
                return;
            }
            case "/cgi-bin/do_login": {
                Object r = gateway ? login(q, caller, false) : "user_tab_error";
                if (r instanceof Session) {
                    Session s = (Session) r;
                    text(ex, s.uid + "," + s.ip + "," + s.account.remainBytes + "," + s.account.remainSeconds + ","
                            + s.account.nextBalanceDay);
                } else {
                    text(ex, (String) r);
                }
                return;
            }
            case "/cgi-bin/do_logout": {
                for (Session s : new ArrayList<>(sessionsByIp.values())) {
                    if (String.valueOf(s.uid).equals(q.get("uid"))) {
                        sessionsByIp.remove(s.ip);
                        text(ex, "logout_ok");
                        return;
                    }
                }
                text(ex, "logout_error");
                return;
            }
            case "/cgi-bin/force_logout":
                text(ex, forceLogout(q, caller));
                return;
            case "/cgi-bin/keeplive": {
                Session s = online(caller);
                text(ex, s == null ? "not_online" : s.uid + "," + info(s));
                return;
            }
            case "/admin/set":
                for (Map.Entry<String, String> e : q.entrySet()) settings.setProperty(e.getKey(), e.getValue());
                text(ex, "ok");
                return;
            case "/admin/reset":
                load();
                text(ex, "ok");
                return;
            default:
                if (path.startsWith("/app/")) {
                    file(ex, path.substring(5).replace("/", ""), "image/png");
                } else {
                    send(ex, 404, "text/plain", "not found".getBytes());
                }
        }
    }

    // ---- port 69: the portal ----

    static void port69(HttpExchange ex, Map<String, String> q, String caller) throws Exception {
        if ("1".equals(setting("auth_type"))) {
            send(ex, 404, "text/plain", "not found".getBytes());
            return;
        }
        String path = ex.getRequestURI().getPath();
        if (path.equals("/cgi-bin/auth_config")) {
            Map<String, Object> c = new LinkedHashMap<>();
            c.put("AuthExtraParams", setting("extra_params"));
            c.put("EncryptPassword", intSetting("encrypt_password"));
            c.put("LogLevel", intSetting("log_level"));
            c.put("DefaultACID", intSetting("ac_id"));
            send(ex, 200, "application/json", json(c).getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/cgi-bin/rad_user_info")) {
            Session s = online(ipOf(q, caller));
            text(ex, s == null ? "not_online_error" : info(s));
        } else if (path.equals("/cgi-bin/srun_portal")) {
            String action = q.getOrDefault("action", "");
            switch (action) {
                case "login": {
                    Object r = login(q, caller, true);
                    if (r instanceof Session) {
                        Session s = (Session) r;
                        Account a = s.account;
                        text(ex, "login_ok," + ipLong(s.ip) + "," + a.remainSeconds + "," + a.remainBytes + "," + a.balance
                                + "," + s.uid + "," + a.nextBalanceDay);
                    } else {
                        text(ex, (String) r);
                    }
                    break;
                }
                case "get_challenge": {
                    if (!accounts.containsKey(q.getOrDefault("username", ""))) {
                        text(ex, "");
                        break;
                    }
                    byte[] b = new byte[8];
                    new SecureRandom().nextBytes(b);
                    String challenge = md5(b).substring(0, 16);
                    challenges.put(q.get("username"), challenge);
                    text(ex, challenge);
                    break;
                }
                case "logout": {
                    Session s = online(ipOf(q, caller));
                    if (s != null && s.account.name.equals(q.get("username"))) {
                        sessionsByIp.remove(s.ip);
                        text(ex, "logout_ok");
                    } else {
                        text(ex, "logout_error#You are not online.");
                    }
                    break;
                }
                case "force_logout":
                    text(ex, forceLogout(q, caller));
                    break;
                default:
                    text(ex, sessionsByIp.remove(ipOf(q, caller)) != null ? "logout_ok" : "not_online_error");
            }
        } else {
            send(ex, 404, "text/plain", "not found".getBytes());
        }
    }

    // ---- port 8001: client update ----

    static void port8001(HttpExchange ex, Map<String, String> q, String caller) throws Exception {
        String path = ex.getRequestURI().getPath();
        String apk = setting("newest_apk");
        if (path.startsWith("/update/version/" + apk + "/")) {
            String asked = path.substring(("/update/version/" + apk + "/").length());
            String v = setting("newest_version");
            String newest = md5((v + VERSION_SEED + v).getBytes(StandardCharsets.UTF_8));
            text(ex, newest.equalsIgnoreCase(asked) ? "" : v);
        } else if (path.equals("/update/newverfile/" + apk)) {
            file(ex, apk, "application/vnd.android.package-archive");
        } else {
            send(ex, 404, "text/plain", "not found".getBytes());
        }
    }

    // ---- the captive gateway: an http_proxy for outside hosts ----

    static void gateway(HttpExchange ex, Map<String, String> q, String caller) throws Exception {
        if (online(caller) != null) {
            // online: the resource itself; this machine has no outside network, so a placeholder of it
            send(ex, 200, "image/x-icon", new byte[] {0, 0, 1, 0});
            return;
        }
        String asked = URLEncoder.encode(ex.getRequestURI().toString(), StandardCharsets.UTF_8);
        String host = setting("host");
        String location = "1".equals(setting("auth_type"))
                ? "http://" + host + "/gw.html?url=" + asked
                : "http://" + host + "/srun_portal_pc.php?ac_id=" + setting("ac_id") + "&url=" + asked;
        if ("1".equals(setting("redirect_page"))) {
            // the redirect as a page whose script holds a single-quoted link, ac_id last
            location = "http://" + host + "/srun_portal_pc.php?url=" + asked + "&ac_id=" + setting("ac_id");
            send(ex, 200, "text/html", ("<script>top.self.location.href='" + location + "'</script>").getBytes());
            return;
        }
        ex.getResponseHeaders().set("Location", location);
        send(ex, 302, "text/html", new byte[0]);
    }

    // ---- keeplive ----

    static void udp(String host, int port, boolean portal) throws IOException {
        DatagramSocket socket = new DatagramSocket(new InetSocketAddress(InetAddress.getByName(host), port));
        Thread t = new Thread(() -> {
            byte[] buf = new byte[1024];
            while (true) {
                try {
                    DatagramPacket p = new DatagramPacket(buf, buf.length);
                    socket.receive(p);
                    String answer = keeplive(buf, p.getLength(), portal);
                    byte[] out = answer.getBytes(StandardCharsets.UTF_8);
                    socket.send(new DatagramPacket(out, out.length, p.getSocketAddress()));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        t.setDaemon(false);
        t.start();
    }

    static synchronized String keeplive(byte[] buf, int len, boolean portal) {
        long now = System.currentTimeMillis() / 1000;
        if (portal) {
            if (len < 56) return "error";
            String account = new String(buf, 0, 32, StandardCharsets.UTF_8).replace("\0", "");
            if (account.equals("CHECK_VERSION")) return "version_ok";
            List<Session> list = sessionsOf(account);
            for (Session s : list) s.lastAlive = now;
            return list.isEmpty() ? "not_online" : "keeplive_ok";
        }
        if (len < 8) return "error";
        long uid = 0;
        for (int i = 0; i < 8; i++) uid = uid << 8 | (buf[i] & 0xff);
        for (Session s : sessionsByIp.values()) {
            if (s.uid == uid) {
                s.lastAlive = now;
                return "keeplive_ok";
            }
        }
        return "not_online";
    }
}
