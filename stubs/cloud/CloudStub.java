// Stand-in for the cloud service (it commands the hubs, so it is not rebuilt here) and the
// vendor's other hosts (resource upload, remote log, firmware versions, promotions): it answers
// the requests ApiClient and the app send from an in-memory store, with the api-status headers,
// the PHPSESSID cookie and the XML the app reads, and hands the remote hub requests on to the hub
// stand-in over HTTP. Used by the tests on loopback; main() starts both for a run.
package cloud;

import app.util2.StringUtils;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import hub.HubStub;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

import static hub.HubStub.attr;
import static hub.HubStub.escape;

public class CloudStub {

    /** An error the service answers with api-status-code and api-status-msg. */
    static class Failure extends Exception {
        final long code;

        Failure(long code, String token) {
            super(token);
            this.code = code;
        }
    }

    static class Account {
        long id;
        String login, password, name, attrs = "", gcmToken = "", hash = "";
        boolean active = true;
    }

    static class Stored {
        final byte[] data;
        final long date = System.currentTimeMillis() / 1000;

        Stored(byte[] data) {
            this.data = data;
        }
    }

    static class Hub {
        int id, icon = 0;
        String name, owner, gacode = "null";
        long gacodeValid = 0;
        HubStub hub;
        Element seed;
        final LinkedHashMap<String, Integer> shares = new LinkedHashMap<>();
        /** Written by the hub's backuphub.cgi under the hub's lock, so guarded on its own and not by the service's lock. */
        final Map<String, Stored> files = Collections.synchronizedMap(new LinkedHashMap<>());
        final LinkedHashMap<String, Stored> resources = new LinkedHashMap<>();
    }

    private final LinkedHashMap<String, Account> accounts = new LinkedHashMap<>();
    private final LinkedHashMap<Integer, Hub> systems = new LinkedHashMap<>();
    private final HashMap<String, String> sessions = new HashMap<>();
    /** Lines the app logged (log, remotelog.php). */
    public final List<String> logs = new ArrayList<>();
    private final Random random = new Random();
    private HttpServer http;

    /** Starts a hub from the seed and the service with one account owning it and a service account, and prints the settings. */
    public static void main(String[] args) throws Exception {
        File seed = new File(args.length > 0 ? args[0] : "stubs/hub/system.xml");
        HubStub hub = new HubStub(seed);
        hub.start();
        CloudStub cloud = new CloudStub();
        cloud.start();
        cloud.addAccount("anna@example.com", "secret1", "Anna");
        cloud.addAccount("sam@example.com", "secret2", "Sam", "test,service,firmware,log");
        cloud.addSystem(1001, "anna@example.com", hub, seed);
        System.out.println("-Dapp.url.cloud=" + cloud.apiUrl() + " -Dapp.url.resources=" + cloud.apiUrl()
                + " -Dapp.url.remotelog=" + cloud.url() + " -Dapp.url.firmware=" + cloud.url() + " -Dapp.url.promotion=" + cloud.url()
                + " -Dapp.addr.discovery=127.0.0.1 -Dapp.port.discovery=" + hub.discoveryPort() + " -Dapp.addr.hubap=" + hub.address().replace(":", " -Dapp.port.hubap="));
    }

    public void start() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public void stop() {
        http.stop(0);
    }

    /** Base address of the service, the value of the app.url.* settings of the other hosts. */
    public String url() {
        return "http://" + http.getAddress().getHostString() + ":" + http.getAddress().getPort() + "/";
    }

    /** The value of ApiClient.baseUrl (and of the resources host) for this service. */
    public String apiUrl() {
        return url() + "api/1.1/?";
    }

    public synchronized void addAccount(String login, String password, String name) {
        addAccount(login, password, name, "");
    }

    /** An account with the attributes the app gates on (test, service, firmware, log), answered at login. */
    public synchronized void addAccount(String login, String password, String name, String attrs) {
        Account a = new Account();
        a.id = accounts.size() + 1;
        a.login = login;
        a.password = password;
        a.name = name;
        a.attrs = attrs;
        accounts.put(login, a);
    }

    /** A system whose hub the service reaches; a null owner leaves it waiting for pairing. */
    public synchronized void addSystem(int id, String owner, HubStub hub, File seedFile) throws Exception {
        Hub s = new Hub();
        s.id = id;
        s.owner = owner;
        s.hub = hub;
        s.seed = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(seedFile).getDocumentElement();
        s.name = s.seed.getAttribute("name");
        hub.backupSink = data -> storeBackup(s, data);
        systems.put(id, s);
    }

    private void storeBackup(Hub s, byte[] data) {
        s.files.put("syncvalues.dat", new Stored(data));
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getRawPath();
        LinkedHashMap<String, String> q = HubStub.parseQuery(exchange.getRequestURI().getRawQuery());
        byte[] post = readAll(exchange.getRequestBody());
        byte[] body;
        try {
            Hub remote = null;
            synchronized (this) {
                if (path.equals("/remotelog.php")) {
                    logs.add(q.get("login") + "|" + URLDecoder.decode(new String(post, StandardCharsets.UTF_8), StandardCharsets.UTF_8));
                    body = new byte[0];
                } else if (path.equals("/get.php")) {
                    body = firmwareInfo(q);
                } else if (path.startsWith("/ads/")) {
                    body = "{\"active\":false,\"number\":0,\"start\":0,\"stop\":0,\"link\":\"\",\"file_date\":0,\"file_md5\":\"\",\"file_path\":\"\"}"
                            .getBytes(StandardCharsets.UTF_8);
                } else if (path.startsWith("/api/1.1/") && q.containsKey("remote")) {
                    // the hub's reply is awaited outside the lock: the service does not wait on the hub while holding it
                    remote = system(session(exchange), q.get("id"), 1);
                    body = null;
                } else if (path.startsWith("/api/1.1/")) {
                    body = api(exchange, q, post);
                } else {
                    HubStub.send(exchange, 404, "text/plain", new byte[0]);
                    return;
                }
            }
            if (remote != null) body = forward(remote, q.get("path"));
            exchange.getResponseHeaders().add("api-status", "ok");
        } catch (Failure f) {
            exchange.getResponseHeaders().add("api-status", "error");
            exchange.getResponseHeaders().add("api-status-code", Long.toString(f.code));
            exchange.getResponseHeaders().add("api-status-msg", f.getMessage());
            body = ("<error code=\"" + f.code + "\" msg=\"" + f.getMessage() + "\"/>").getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            HubStub.send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            return;
        }
        HubStub.send(exchange, 200, body.length > 0 && body[0] == '<' ? "text/xml" : "application/octet-stream", body);
    }

    private byte[] api(HttpExchange exchange, LinkedHashMap<String, String> q, byte[] post) throws Exception {
        String command = q.isEmpty() ? "" : q.keySet().iterator().next();
        switch (command) {
            case "login":
                return login(exchange, HubStub.parseQuery(new String(post, StandardCharsets.UTF_8)));
            case "createaccount": {
                if (accounts.containsKey(q.get("user"))) throw new Failure(0x8006, "CLIENT_EXISTS");
                if (q.get("pass").length() < 6) throw new Failure(0x8006, "PASSWORD_TO_SIMPLE");
                addAccount(q.get("user"), q.get("pass"), q.get("name"));
                Account a = accounts.get(q.get("user"));
                a.active = false;
                a.hash = Long.toHexString(random.nextLong());
                return ok("createaccount", "");
            }
            case "confirmaccount": {
                Account a = account(q.get("user"));
                if (a.active) throw new Failure(0x8006, "ALREADY_ACTIVATED");
                if (!a.hash.equals(q.get("hash"))) throw new Failure(0x8006, "WRONG_HASH");
                a.active = true;
                return ok("confirmaccount", "");
            }
            case "passwordreset":
                account(q.get("mail")).hash = Long.toHexString(random.nextLong());
                return ok("passwordreset", "");
            case "passwordresetconfirm": {
                Account a = account(q.get("mail"));
                if (a.hash.isEmpty() || !a.hash.equals(q.get("hash"))) throw new Failure(0x8006, "WRONG_HASH");
                a.password = q.get("pass");
                a.hash = "";
                return ok("passwordresetconfirm", "");
            }
            case "log":
                logs.add(q.get("type") + "|" + q.get("tag") + "|" + new String(post, StandardCharsets.UTF_8));
                return ok("log", "");
        }

        Account me = session(exchange);

        if (q.containsKey("res")) {
            return resource(exchange, system(me, q.get("id"), 1), q, post);
        }
        switch (command) {
            case "devicelist": {
                StringBuilder list = new StringBuilder();
                for (Hub s : systems.values()) {
                    int priv = privilege(me, s);
                    if (priv == 0) continue;
                    list.append("<device id=\"").append(s.id).append("\" name=\"").append(attr(escape(s.name)))
                            .append("\" owner=\"").append(attr(escape(accounts.get(s.owner).name))).append("\" type=\"").append(s.seed.getAttribute("type"))
                            .append("\" hw=\"").append(s.seed.getAttribute("hardwareversion"))
                            .append("\" tid=\"").append(attr(StringUtils.encodeSerial(s.hub.serial())))
                            .append("\" soft_ver=\"").append(s.hub.value(0, "device_soft_version")).append("\" privileges=\"").append(priv)
                            .append("\" gaactive=\"").append(s.gacode.equals("null") ? "f" : "t").append("\" sublevel=\"0\" maxshares=\"3\" img=\"").append(s.icon)
                            .append("\" online=\"").append(online(s) ? "t" : "f").append("\" lsv=\"").append(s.seed.getAttribute("latest")).append("\"/>");
                }
                return ok("devicelist date=\"" + System.currentTimeMillis() / 1000 + "\"", list.toString());
            }
            case "getconfig": {
                Hub s = system(me, q.get("id"), 1);
                StringBuilder config = new StringBuilder();
                for (Node n = s.seed.getFirstChild(); n != null; n = n.getNextSibling()) {
                    if (n.getNodeName().equals("device") || n.getNodeName().equals("page")) definition((Element) n, config);
                }
                return ok("config privileges=\"" + privilege(me, s) + "\"", config.toString());
            }
            case "deviceadd": {
                Hub s = null;
                for (Hub h : systems.values()) {
                    if (h.hub.serial().equals(q.get("sn"))) s = h;
                }
                if (s == null) throw new Failure(0x8006, "DEVICE_NOT_FOUND");
                if (s.owner != null) throw new Failure(0x8006, s.owner.equals(me.login) ? "DEVICE_IS_PAIRED_WITH_THIS_CLIENT" : "DEVICE_ALREADY_PAIRED");
                if (q.containsKey("hash") && !new String(forward(s, "info.cgi"), StandardCharsets.UTF_8).contains("randomhash=\"" + q.get("hash") + "\"")) {
                    throw new Failure(0x800E, "WRONG_HASH");
                }
                if (q.containsKey("uid") && !s.seed.getAttribute("uid").equals(q.get("uid"))) throw new Failure(0x800F, "WRONG_UID");
                s.owner = me.login;
                s.name = q.getOrDefault("name", s.name);
                return ok("deviceadd", "<device devid=\"" + s.id + "\" update_required=\"false\" min_soft_version=\"" + s.seed.getAttribute("softwareversion") + "\"/>");
            }
            case "devicecheck": {
                boolean isOnline = false;
                for (Hub h : systems.values()) {
                    if (h.hub.serial().equals(q.get("sn")) && online(h)) isOnline = true;
                }
                return ok("devicecheck", "<status device=\"" + (isOnline ? "online" : "offline") + "\"/>");
            }
            case "deviceremove": {
                Hub s = system(me, q.get("id"), 1);
                if (me.login.equals(s.owner)) {
                    s.owner = null;
                    s.shares.clear();
                    s.gacode = "null";
                } else {
                    s.shares.remove(me.login);
                }
                return ok("deviceremove", "");
            }
            case "setdeviceparams": {
                Hub s = system(me, q.get("id"), 4);
                s.name = q.get("name");
                s.icon = Integer.parseInt(q.getOrDefault("icon", "0"));
                return ok("setdeviceparams", "");
            }
            case "modify_account":
                if (q.containsKey("pass")) {
                    if (!me.password.equals(q.get("oldpass"))) throw new Failure(0x8006, "INCORRECT_CURRENT_PASSWORD");
                    me.password = q.get("pass");
                }
                me.name = q.getOrDefault("name", me.name);
                return ok("modify_account", "");
            case "remove_account":
                if (!me.password.equals(q.get("pass"))) throw new Failure(0x8006, "INCORRECT_CURRENT_PASSWORD");
                accounts.remove(me.login);
                sessions.values().removeIf(me.login::equals);
                for (Hub s : systems.values()) {
                    if (me.login.equals(s.owner)) s.owner = null;
                    s.shares.remove(me.login);
                }
                return ok("remove_account", "");
            case "downloaddata": {
                Stored f = system(me, q.get("id"), 1).files.get(q.get("name"));
                if (f == null) throw new Failure(0x8402, "FILE_NOT_FOUND");
                return f.data;
            }
            case "uploaddata":
                system(me, q.get("id"), 2).files.put(q.get("name"), new Stored(post));
                return ok("uploaddata", "");
            case "removedata":
                system(me, q.get("id"), 2).files.remove(q.get("name"));
                return ok("removedata", "");
            case "share": {
                Hub s = system(me, q.get("id"), 4);
                if (q.containsKey("login")) {
                    if (q.containsKey("remove")) s.shares.remove(q.get("login"));
                    else s.shares.put(account(q.get("login")).login, Integer.parseInt(q.getOrDefault("priv", "1")));
                }
                StringBuilder users = new StringBuilder();
                for (Map.Entry<String, Integer> u : s.shares.entrySet()) {
                    users.append("<user login=\"").append(attr(escape(u.getKey()))).append("\" priv=\"").append(u.getValue()).append("\"/>");
                }
                return ok("share", users.toString());
            }
            case "gamanage": {
                Hub s = system(me, q.get("id"), 4);
                if (q.get("cmd").equals("2")) {
                    s.gacode = String.format("%08d", random.nextInt(100000000));
                    s.gacodeValid = System.currentTimeMillis() + 7 * 24 * 3600 * 1000L;
                } else if (q.get("cmd").equals("1")) {
                    s.gacode = "null";
                }
                String valid = s.gacode.equals("null") ? "" : new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(s.gacodeValid));
                return ok("gamanage", "<gacode code=\"" + s.gacode + "\" valid=\"" + valid + "\"/>");
            }
            case "devicemove":
                for (Hub s : systems.values()) {
                    if (s.gacode.equals(q.get("gacode"))) {
                        if (s.gacodeValid < System.currentTimeMillis()) throw new Failure(0x8006, "GACODE_OUT_OF_DATE");
                        s.owner = me.login;
                        s.shares.clear();
                        s.gacode = "null";
                        s.name = q.getOrDefault("name", s.name);
                        return ok("devicemove", "<device id=\"" + s.id + "\"/>");
                    }
                }
                throw new Failure(0x8006, "WRONG_GACODE");
            case "restore": {
                Hub s = system(me, q.get("id"), 4);
                Stored backup = system(me, q.get("oid"), 4).files.get("syncvalues.dat");
                if (backup == null) throw new Failure(0x8402, "FILE_NOT_FOUND");
                s.files.put("syncvalues.dat", backup);
                s.hub.restore(backup.data);
                return ok("restore", "<device id=\"" + s.id + "\"/>");
            }
            case "generate_local_password":
                system(me, q.get("id"), 3);
                return Long.toHexString(random.nextLong()).getBytes(StandardCharsets.UTF_8);
            default:
                throw new Failure(0x8006, "ARGUMENT_ERROR");
        }
    }

    /** The account logged in with the request's PHPSESSID cookie. */
    private Account session(HttpExchange exchange) throws Failure {
        String cookie = exchange.getRequestHeaders().getFirst("Cookie");
        String sid = cookie != null && cookie.contains("PHPSESSID=") ? cookie.replaceAll(".*PHPSESSID=([^;]*).*", "$1") : "";
        Account me = accounts.get(sessions.getOrDefault(sid, ""));
        if (me == null) throw new Failure(0x8004, "NOT_LOGGED_IN");
        return me;
    }

    /** The hash is HMAC-SHA512 of the time with SHA-512(salt + password) as the key, as DeviceMenu builds it. */
    private byte[] login(HttpExchange exchange, LinkedHashMap<String, String> p) throws Exception {
        Account a = accounts.get(p.getOrDefault("user", ""));
        if (a == null) throw new Failure(0x8002, "LOGIN_OR_PASSWORD_ERROR");
        if (p.containsKey("hash")) {
            if (Long.parseLong(p.get("time")) < System.currentTimeMillis() / 1000) throw new Failure(0x8002, "INVALID_TIMESTAMP");
            byte[] key = MessageDigest.getInstance("SHA-512").digest(("YOUR_HASH_SALT" + a.password).getBytes(StandardCharsets.UTF_8));
            Mac mac = Mac.getInstance("HmacSHA512");
            mac.init(new SecretKeySpec(key, "HmacSHA512"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(p.get("time").getBytes(StandardCharsets.UTF_8))) hex.append(String.format("%02x", b));
            if (!hex.toString().equalsIgnoreCase(p.get("hash"))) throw new Failure(0x8002, "LOGIN_OR_PASSWORD_ERROR");
        } else if (!a.password.equals(p.get("pass"))) {
            throw new Failure(0x8002, "LOGIN_OR_PASSWORD_ERROR");
        }
        if (!a.active) throw new Failure(0x8007, "CLIENT_NOT_ACTIVE");
        if (p.containsKey("gcmtoken")) a.gcmToken = p.get("gcmtoken");
        String sid = Long.toHexString(random.nextLong());
        sessions.put(sid, a.login);
        exchange.getResponseHeaders().add("Set-Cookie", "PHPSESSID=" + sid + "; Path=/");
        return ok("login", "<client id=\"" + a.id + "\" name=\"" + attr(escape(a.name)) + "\" login=\"" + attr(escape(a.login)) + "\" attrs=\"" + attr(escape(a.attrs)) + "\"/>");
    }

    private byte[] resource(HttpExchange exchange, Hub s, LinkedHashMap<String, String> q, byte[] post) throws Failure {
        if (q.containsKey("download")) {
            Stored r = s.resources.get(q.get("file"));
            if (r == null) throw new Failure(0x8402, "FILE_NOT_FOUND");
            return r.data;
        } else if (q.containsKey("upload")) {
            // one multipart part: its file name, then the bytes up to the closing boundary
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
            String all = new String(post, StandardCharsets.ISO_8859_1);
            int head = all.indexOf("filename=\"") + 10;
            int start = all.indexOf("\r\n\r\n", head) + 4;
            s.resources.put(all.substring(head, all.indexOf('"', head)),
                    new Stored(all.substring(start, all.indexOf("\r\n" + boundary, start)).getBytes(StandardCharsets.ISO_8859_1)));
        }
        StringBuilder list = new StringBuilder();
        for (Map.Entry<String, Stored> r : s.resources.entrySet()) {
            list.append("<res name=\"").append(attr(r.getKey())).append("\" date=\"").append(r.getValue().date).append("\"/>");
        }
        return ok("resources", list.toString());
    }

    /** get.php?device_type=&hardwarever=&info[&type=boot]: the newest firmware the seeds list. */
    private byte[] firmwareInfo(LinkedHashMap<String, String> q) {
        String version = "";
        for (Hub s : systems.values()) {
            for (Node n = s.seed.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n.getNodeName().equals("firmware") && ((Element) n).getAttribute("model").equals(q.get("device_type"))
                        && ((Element) n).getAttribute("hw").equals(q.get("hardwarever"))) {
                    version = ((Element) n).getAttribute("boot".equals(q.get("type")) ? "boot" : "firmware");
                }
            }
        }
        return ("<info><update version=\"" + version + "\"/></info>").getBytes(StandardCharsets.UTF_8);
    }

    /** A seed element as definition: everything but the register values. */
    private static void definition(Element e, StringBuilder out) {
        out.append('<').append(e.getTagName());
        NamedNodeMap attrs = e.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++) {
            if (!attrs.item(i).getNodeName().equals("v")) {
                out.append(' ').append(attrs.item(i).getNodeName()).append("=\"").append(attr(attrs.item(i).getNodeValue())).append('"');
            }
        }
        out.append('>');
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) definition((Element) n, out);
        }
        out.append("</").append(e.getTagName()).append('>');
    }

    /** A hub request over the service's own line to the hub. */
    private byte[] forward(Hub s, String path) throws Failure {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL("http://" + s.hub.address() + "/" + path).openConnection();
            conn.setConnectTimeout(3000);
            conn.setReadTimeout(10000);
            conn.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(s.hub.auth().getBytes(StandardCharsets.UTF_8)));
            int code = conn.getResponseCode();
            if (code == 200) return readAll(conn.getInputStream());
            if (code == 404) throw new Failure(0x8005, "NOT_FOUND");
            throw new Failure(0x8001, "NO_PRIVILEGES");
        } catch (IOException e) {
            throw new Failure(0x8003, "DEVICE_NOT_CONNECTED");
        }
    }

    private boolean online(Hub s) {
        try {
            forward(s, "info.cgi");
            return true;
        } catch (Failure f) {
            return false;
        }
    }

    private Account account(String login) throws Failure {
        Account a = accounts.get(login);
        if (a == null) throw new Failure(0x8006, "ACCOUNT_NOT_FOUND");
        return a;
    }

    /** The system and the caller's right to it: 0x8006 for an id the service has not, 0x8001 below minLevel. */
    private Hub system(Account me, String id, int minLevel) throws Failure {
        Hub s = null;
        try {
            s = systems.get(Integer.parseInt(id));
        } catch (NumberFormatException e) {
            // no such id
        }
        if (s == null) throw new Failure(0x8006, "DEVICE_ID_DOES_NOT_EXIST");
        if (privilege(me, s) < minLevel) throw new Failure(0x8001, "NO_PRIVILEGES");
        return s;
    }

    /** 4 for the owner and for a service account, the share's level for others, 0 for no access. */
    private int privilege(Account me, Hub s) {
        return me.login.equals(s.owner) ? 4 : s.owner == null ? 0 : s.shares.getOrDefault(me.login, me.attrs.contains("service") ? 4 : 0);
    }

    private static byte[] ok(String root, String inner) {
        String name = root.split(" ")[0];
        return ("<" + root + " status=\"ok\">" + inner + "</" + name + ">").getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        in.close();
        return out.toByteArray();
    }
}
