// Stand-in for the heating hub, the device on the home network the app talks to: it serves the
// hub's HTTP paths with Basic auth from an in-memory register table seeded from system.xml, writes
// change the table, and it answers the LAN discovery datagram with its record. Used by the tests
// on loopback (and by the cloud stand-in, which hands the remote requests on to it). After
// setregister.cgi?cmd_reset=1 it is in its boot loader: that takes one firmware image on the HTTP
// port, then the HTTP paths come back.
package hub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.function.Consumer;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class HubStub {
    private final Element seed;
    /** "vid:tid" to the value as it goes on the wire (escaped), in seed order. */
    private final LinkedHashMap<String, String> values = new LinkedHashMap<>();
    private final HashMap<String, Long> changed = new HashMap<>();
    private final HashMap<String, Element> definitions = new HashMap<>();
    /** Registered phones of location.cgi: uid to {name, rooms, dist, presence, time}. */
    private final LinkedHashMap<String, String[]> phones = new LinkedHashMap<>();
    private final String randomHash = Long.toHexString(new Random().nextLong());
    private String auth;
    private String wifiSsid;
    private int bindVid = -1;
    private int bindRoom = -1;
    private long bindEnd = 0;
    private String bindState = "idle";
    private String updateSlot = "0";
    private String updateStatus = "idle";
    private int updateProgress = 0;
    private boolean reset = false;
    /** The boot loader's listener while it runs, and the last image it took whole. */
    private ServerSocket boot;
    private byte[] image;
    private HttpServer http;
    private DatagramSocket udp;

    /** Receives the values snapshot each backuphub.cgi makes (the cloud stores it as syncvalues.dat). */
    public Consumer<byte[]> backupSink;

    public HubStub(File seedFile) throws Exception {
        seed = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(seedFile).getDocumentElement();
        auth = seed.getAttribute("auth");
        NodeList regs = seed.getElementsByTagName("reg");
        for (int i = 0; i < regs.getLength(); i++) {
            Element reg = (Element) regs.item(i);
            String key = ((Element) reg.getParentNode()).getAttribute("vid") + ":" + reg.getAttribute("tid");
            values.put(key, reg.getAttribute("v"));
            definitions.put(key, reg);
        }
        wifiSsid = ((Element) seed.getElementsByTagName("wifi").item(0)).getAttribute("ssid");
    }

    /** HTTP and the discovery datagram on free loopback ports. */
    public void start() throws IOException {
        serve(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        udp = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        Thread listener = new Thread(this::answerDiscovery);
        listener.setDaemon(true);
        listener.start();
    }

    private void serve(InetSocketAddress at) throws IOException {
        http = HttpServer.create(at, 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public void stop() {
        udp.close();
        synchronized (this) {
            try {
                if (boot != null) boot.close();
            } catch (IOException e) {
                // already closed
            }
        }
        http.stop(0);
    }

    /** Whether the hub is in its boot loader (its boot network is up). */
    public synchronized boolean inBootLoader() {
        return boot != null;
    }

    /** The last firmware image the boot loader took whole, or null. */
    public synchronized byte[] image() {
        return image;
    }

    /**
     * The reset hub's boot loader on the HTTP port: it asks for the image (">APP="), reads "<length>;" and that
     * many bytes, and answers ">STATUS=0;" when they all came, else ">STATUS=1;" with the count; then HTTP again.
     */
    private void bootLoader() {
        InetSocketAddress at = http.getAddress();
        http.stop(0);
        try (ServerSocket listener = new ServerSocket(at.getPort(), 1, at.getAddress())) {
            synchronized (this) {
                if (udp.isClosed()) return;
                boot = listener;
            }
            try (Socket s = listener.accept()) {
                s.setSoTimeout(5000);
                InputStream in = new BufferedInputStream(s.getInputStream());
                OutputStream out = s.getOutputStream();
                out.write(">APP=\n".getBytes(StandardCharsets.US_ASCII));
                StringBuilder header = new StringBuilder();
                ByteArrayOutputStream got = new ByteArrayOutputStream();
                long length = -1;
                try {
                    for (int c = in.read(); c != ';' && c != -1; c = in.read()) header.append((char) c);
                    if (header.toString().matches("\\d+")) length = Long.parseLong(header.toString());
                    for (int c; got.size() < length && (c = in.read()) != -1; ) got.write(c);
                } catch (SocketTimeoutException e) {
                    // the phone stopped sending: the image is short
                }
                if (got.size() == length) {
                    synchronized (this) {
                        image = got.toByteArray();
                    }
                }
                out.write((got.size() == length ? ">STATUS=0;\n" : ">STATUS=1;RECEIVED: " + got.size() + ";\n").getBytes(StandardCharsets.US_ASCII));
            }
        } catch (IOException e) {
            // the stand-in stopped while waiting, or the phone left
        }
        synchronized (this) {
            boot = null;
            try {
                if (!udp.isClosed()) serve(at);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** host:port the hub serves on, as its discovery record gives it. */
    public String address() {
        return http.getAddress().getHostString() + ":" + http.getAddress().getPort();
    }

    public int discoveryPort() {
        return udp.getLocalPort();
    }

    public String serial() {
        return seed.getAttribute("sn");
    }

    public String auth() {
        return auth;
    }

    /** Another "user:password" for the hub (the seed's is root:root). */
    public void setAuth(String auth) {
        this.auth = auth;
    }

    /** The home network the hub was last told to join (wifi.cgi?ssid=). */
    public synchronized String wifiSsid() {
        return wifiSsid;
    }

    /** The register value, unescaped. */
    public synchronized String value(int vid, String tid) {
        String v = values.get(vid + ":" + tid);
        return v != null ? URLDecoder.decode(v, StandardCharsets.UTF_8) : null;
    }

    /** A restored backup (syncvalues.cgi's form): its values go into the registers that can be written. */
    public synchronized void restore(byte[] backup) {
        String[] parts = new String(backup, StandardCharsets.UTF_8).split(";");
        for (int i = 2; i < parts.length; i++) {
            String key = parts[i].substring(0, parts[i].indexOf('='));
            if (definitions.containsKey(key) && definitions.get(key).getAttribute("priv").contains("w")) {
                put(key, URLDecoder.decode(parts[i].substring(key.length() + 1), StandardCharsets.UTF_8));
            }
        }
    }

    /** A change made on the hub itself (a sensor reading, a button). */
    public synchronized void setValue(int vid, String tid, String value) {
        put(vid + ":" + tid, value);
    }

    private void put(String key, String plain) {
        values.put(key, escape(plain));
        changed.put(key, now());
    }

    public static String escape(String plain) {
        return URLEncoder.encode(plain, StandardCharsets.UTF_8).replace("+", "%20");
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private void answerDiscovery() {
        byte[] buffer = new byte[512];
        while (!udp.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                udp.receive(packet);
                String message = new String(buffer, 0, packet.getLength(), StandardCharsets.UTF_8);
                if (!message.startsWith("#getdevices.cgi?port=")) continue;
                int port = Integer.parseInt(message.substring(message.indexOf('=') + 1).trim());
                byte[] record = ("<hardware sn=\"" + serial() + "\" mac=\"" + seed.getAttribute("mac") + "\" ip=\"" + address()
                        + "\" mask=\"255.0.0.0\" gate=\"" + http.getAddress().getHostString() + "\" dhcp=\"1\" type=\"" + seed.getAttribute("type")
                        + "\" softwareversion=\"" + seed.getAttribute("softwareversion") + "\" hardwareversion=\"" + seed.getAttribute("hardwareversion")
                        + "\" name=\"" + seed.getAttribute("name") + "\" rfp=\"1\"/>").getBytes(StandardCharsets.UTF_8);
                udp.send(new DatagramPacket(record, record.length, packet.getAddress(), port));
            } catch (Exception e) {
                // closed while waiting, or a datagram that is not a discovery request
            }
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getRawPath().substring(1);
        LinkedHashMap<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        String given = header != null && header.startsWith("Basic ")
                ? new String(Base64.getDecoder().decode(header.substring(6).replace('-', '+').replace('_', '/')), StandardCharsets.UTF_8) : "";
        if (!given.equals(auth)) {
            exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"hub\"");
            send(exchange, 401, "text/plain", "Unauthorized".getBytes(StandardCharsets.UTF_8));
            return;
        }
        byte[] body;
        synchronized (this) {
            body = answer(path, query);
        }
        if (body == null) {
            send(exchange, 404, "text/plain", ("Not found: " + path).getBytes(StandardCharsets.UTF_8));
        } else {
            send(exchange, 200, path.endsWith(".dat") ? "application/octet-stream" : path.equals("cmd.cgi") ? "application/json"
                    : path.equals("syncvalues.cgi") ? "text/plain" : "text/xml", body);
        }
        synchronized (this) {
            if (!reset) return;
            reset = false;
        }
        new Thread(this::bootLoader).start();
    }

    /** The answer to one hub request, or null for a path or file the hub does not have. */
    byte[] answer(String path, LinkedHashMap<String, String> q) {
        String xml;
        switch (path) {
            case "info.cgi":
                xml = "<info status=\"ok\"><hardware sn=\"" + serial() + "\" prod_sn=\"" + seed.getAttribute("prod_sn")
                        + "\" type=\"" + seed.getAttribute("type") + "\" softwareversion=\"" + URLDecoder.decode(values.get("0:device_soft_version"), StandardCharsets.UTF_8)
                        + "\" hardwareversion=\"" + seed.getAttribute("hardwareversion") + "\" mac=\"" + seed.getAttribute("mac")
                        + "\" uid=\"" + seed.getAttribute("uid") + "\" randomhash=\"" + randomHash
                        + "\" ar=\"" + escape(Base64.getEncoder().encodeToString(auth.getBytes(StandardCharsets.UTF_8)))
                        + "\" server_status=\"" + seed.getAttribute("server_status") + "\" unixtime=\"" + now() + "\"/></info>";
                break;
            case "syncvalues.cgi":
                return syncValues(q.containsKey("since") ? Long.parseLong(q.get("since")) : -1);
            case "getregister.cgi": {
                String vid = q.containsKey("device") ? q.remove("device") : "0";
                StringBuilder regs = new StringBuilder();
                for (String tid : q.keySet()) {
                    String v = values.get(vid + ":" + tid);
                    regs.append("<reg tid=\"").append(attr(tid)).append("\" v=\"").append(v != null ? attr(v) : "").append("\"/>");
                }
                xml = "<getregister status=\"ok\">" + regs + "</getregister>";
                break;
            }
            case "setregister.cgi":
                xml = setRegisters(q);
                break;
            case "cmd.cgi":
                return command(q).getBytes(StandardCharsets.UTF_8);
            case "backuphub.cgi":
                put("0:bkp_s", "99");
                put("0:bkp_l", Long.toString(now()));
                if (backupSink != null) backupSink.accept(syncValues(-1));
                xml = "<backuphub status=\"ok\"/>";
                break;
            case "location.cgi":
                xml = location(q);
                break;
            case "nodeloc.cgi":
                xml = "<nodeloc status=\"ok\"><node_loc unixtime=\"" + now() + "\" last_comm=\"0\" adr=\"0\"/></nodeloc>";
                break;
            case "getdevices.cgi": {
                StringBuilder slots = new StringBuilder();
                for (Element device : children(seed, "device")) {
                    int vid = Integer.parseInt(device.getAttribute("vid"));
                    if (vid > 0 && vid < 100 && values.containsKey(vid + ":s")) {
                        slots.append("<slot id=\"").append(vid).append("\" model=\"").append(attr(values.get(vid + ":t")))
                                .append("\" variant=\"0\" bound=\"").append(values.get(vid + ":s").equals("0") ? "0" : "1").append("\"/>");
                    }
                }
                xml = "<getdevices status=\"ok\">" + slots + "</getdevices>";
                break;
            }
            case "updatefirmware.cgi":
                if (q.containsKey("delete")) {
                    updateStatus = "idle";
                    updateProgress = 0;
                } else if (q.containsKey("update")) {
                    updateSlot = q.get("update");
                    updateStatus = "updating";
                    updateProgress = 0;
                } else if (q.containsKey("download")) {
                    updateStatus = "downloaded";
                } else if (q.containsKey("status") && updateStatus.equals("updating")) {
                    updateProgress = Math.min(100, updateProgress + 25);
                    if (updateProgress == 100) updateStatus = "done";
                }
                xml = "<updatefirmware status=\"ok\"><update slotid=\"" + updateSlot + "\" status=\"" + updateStatus
                        + "\" progress=\"" + updateProgress + "\"/></updatefirmware>";
                break;
            case "radiocmd.cgi":
                xml = "<radiocmd status=\"ok\" cmd=\"" + attr(q.getOrDefault("cmd", "")) + "\"/>";
                break;
            case "bind.cgi":
                xml = bind(q);
                break;
            case "memory.cgi":
                xml = "<memory status=\"ok\" total=\"" + Runtime.getRuntime().totalMemory() + "\" free=\"" + Runtime.getRuntime().freeMemory() + "\"/>";
                break;
            case "tasklist.cgi": {
                StringBuilder tasks = new StringBuilder();
                for (Thread t : Thread.getAllStackTraces().keySet()) {
                    tasks.append("<task name=\"").append(attr(t.getName())).append("\" state=\"").append(t.getState()).append("\"/>");
                }
                xml = "<tasklist status=\"ok\">" + tasks + "</tasklist>";
                break;
            }
            case "noisefloor.cgi": {
                Element noise = children(seed, "noisefloor").iterator().next();
                xml = "<noisefloor status=\"ok\" band=\"" + noise.getAttribute("band") + "\" level=\"" + noise.getAttribute("level") + "\"/>";
                break;
            }
            case "wifi.cgi":
                if (q.containsKey("ssid")) {
                    wifiSsid = q.get("ssid");
                    xml = "<wifi status=\"ok\"/>";
                } else {
                    StringBuilder items = new StringBuilder();
                    for (Element n : children(children(seed, "wifi").iterator().next(), "network")) {
                        items.append("<item ssid=\"").append(attr(n.getAttribute("ssid"))).append("\" rssi=\"").append(n.getAttribute("rssi")).append("\"/>");
                    }
                    xml = "<wifi status=\"ok\" ssid=\"" + attr(wifiSsid) + "\">" + items + "</wifi>";
                }
                break;
            default:
                if (path.startsWith("stats/stat-") && path.endsWith(".dat")) {
                    return statMonth(Integer.parseInt(path.substring(11, path.length() - 4)));
                } else if (path.startsWith("firmware/")) {
                    // firmware/<model>/<hardware version>/<firmware|boot>.xml
                    String[] parts = path.split("/");
                    for (Element f : children(seed, "firmware")) {
                        if (parts.length == 4 && f.getAttribute("model").equals(parts[1]) && f.getAttribute("hw").equals(parts[2])
                                && f.hasAttribute(parts[3].replace(".xml", ""))) {
                            return ("<firmware status=\"ok\"><file version=\"" + f.getAttribute(parts[3].replace(".xml", "")) + "\"/></firmware>")
                                    .getBytes(StandardCharsets.UTF_8);
                        }
                    }
                }
                return null;
        }
        return xml.getBytes(StandardCharsets.UTF_8);
    }

    /** "serial;hub time;vid:tid=value;..." with every value, or those changed at or after since. */
    private byte[] syncValues(long since) {
        put("0:datetime", Long.toString(now()));
        StringBuilder out = new StringBuilder(serial()).append(';').append(now());
        for (Map.Entry<String, String> v : values.entrySet()) {
            if (since < 0 || changed.getOrDefault(v.getKey(), 0L) >= since) {
                out.append(';').append(v.getKey()).append('=').append(v.getValue());
            }
        }
        return out.toString().getBytes(StandardCharsets.UTF_8);
    }

    /** Checks every value first (known register, inside min..max), then writes them all. */
    private String setRegisters(LinkedHashMap<String, String> q) {
        String vid = q.containsKey("device") ? q.remove("device") : "0";
        StringBuilder regs = new StringBuilder();
        for (Map.Entry<String, String> w : q.entrySet()) {
            if (w.getKey().startsWith("cmd_")) continue;
            Element def = definitions.get(vid + ":" + w.getKey());
            if (def == null) return "<setregister status=\"error\" code=\"32779\"/>";
            try {
                double v = Double.parseDouble(w.getValue());
                if ((!def.getAttribute("min").isEmpty() && v < Double.parseDouble(def.getAttribute("min")))
                        || (!def.getAttribute("max").isEmpty() && v > Double.parseDouble(def.getAttribute("max")))) {
                    return "<setregister status=\"error\" code=\"32780\"/>";
                }
            } catch (NumberFormatException e) {
                // not a number: no range to keep
            }
        }
        for (Map.Entry<String, String> w : q.entrySet()) {
            if (w.getKey().equals("cmd_update")) {
                put("0:device_soft_version", seed.getAttribute("latest"));
            } else if (w.getKey().equals("cmd_reset")) {
                reset = w.getValue().equals("1");
            } else if (!w.getKey().startsWith("cmd_")) {
                put(vid + ":" + w.getKey(), w.getValue());
                regs.append("<reg tid=\"").append(attr(w.getKey())).append("\" v=\"").append(attr(values.get(vid + ":" + w.getKey()))).append("\"/>");
            }
        }
        return "<setregister status=\"ok\">" + regs + "</setregister>";
    }

    /** cmd=3: hot water on/off for a time, or back to its schedule; else a room's setpoint, of every enabled room without roomid. */
    private String command(LinkedHashMap<String, String> q) {
        if ("3".equals(q.get("cmd"))) {
            if (q.containsKey("hw_off_time")) {
                long time = Long.parseLong(q.get("hw_off_time"));
                put("0:hw_mode", "0");
                put("0:hw_mode_state", "0");
                put("0:hw_boost_state", "1");
                put("0:hw_ntime", Long.toString(time > 0 ? now() + time : 0));
            } else {
                long time = Long.parseLong(q.getOrDefault("hw_boost_time", "0"));
                long[] prog = schedule("0:hw_prog", now());
                put("0:hw_mode", time > 0 ? "1" : "2");
                put("0:hw_mode_state", time > 0 || prog[0] > 0 ? "1" : "0");
                put("0:hw_boost_state", time > 0 ? "1" : "0");
                put("0:hw_ntime", Long.toString(time > 0 ? now() + time : prog[1]));
            }
            return "{\"hw_mode\":\"" + values.get("0:hw_mode") + "\",\"hw_mode_state\":\"" + values.get("0:hw_mode_state")
                    + "\",\"hw_boost_state\":\"" + values.get("0:hw_boost_state") + "\",\"hw_ntime\":\"" + values.get("0:hw_ntime") + "\"}";
        }
        String room = q.get("roomid");
        if (room != null && !values.containsKey(room + ":ntemp")) return "{\"status\":\"error\"}";
        for (Element device : children(seed, "device")) {
            String vid = device.getAttribute("vid");
            if (room != null ? vid.equals(room) : device.getAttribute("type").equals("bero.room") && !values.get(vid + ":enable").equals("255")) {
                hold(vid, q);
            }
        }
        return room == null ? "{\"status\":\"ok\"}"
                : "{\"status\":\"ok\",\"ntemp\":\"" + values.get(room + ":ntemp") + "\",\"ntime\":\"" + values.get(room + ":ntime") + "\"}";
    }

    /**
     * A room's setpoint: temp the one in force, temp_pre its flags (0x01 held until changed by hand, 0x04 off,
     * 0x10 set by hand, 0x40 held for a time), ntime/ntemp the next change (the hold's end or the schedule's next step).
     */
    private void hold(String room, LinkedHashMap<String, String> q) {
        int vid = Integer.parseInt(room);
        String[] presets = {value(0, "temp_no_frost"), value(vid, "t_lo"), value(vid, "t_norm"), value(vid, "t_hi")};
        long time = Long.parseLong(q.getOrDefault("time", "0"));
        boolean locked = "1".equals(q.get("locktt"));
        long[] scheduled = schedule(room + ":tbl", now());
        if (q.containsKey("prog")) {
            put(room + ":temp", presets[(int) scheduled[0]]);
            put(room + ":temp_pre", "0");
        } else {
            put(room + ":temp", q.containsKey("temp") ? q.get("temp") : presets[Integer.parseInt(q.getOrDefault("pre", "0"))]);
            put(room + ":temp_pre", Integer.toString(0x10 | (locked ? 0x01 : 0) | ("0".equals(q.get("pre")) ? 0x04 : 0) | (time > 0 ? 0x40 : 0)));
        }
        long next = locked ? 0 : time > 0 ? now() + time : scheduled[1];
        put(room + ":ntime", Long.toString(next));
        put(room + ":ntemp", next > 0 ? presets[(int) schedule(room + ":tbl", next)[0]] : "0.0");
    }

    /** A weekly table's level (a room's tbl, hw_prog: Monday first, 48 half hours of 2 bits a day) at a time in the hub's time zone, and when it next changes (0: never). */
    private long[] schedule(String table, long at) {
        byte[] tbl = HexFormat.of().parseHex(values.get(table));
        ZoneId zone = ZoneId.of(value(0, "localtimezone"));
        LocalDateTime t = LocalDateTime.ofInstant(Instant.ofEpochSecond(at), zone);
        LocalDateTime start = t.truncatedTo(ChronoUnit.HOURS).plusMinutes(t.getMinute() / 30 * 30);
        int slot = (t.getDayOfWeek().getValue() - 1) * 48 + t.getHour() * 2 + t.getMinute() / 30;
        int[] level = new int[7 * 48];
        for (int s = 0; s < level.length; s++) level[s] = (tbl[s / 48 * 12 + s % 48 / 4] >> 2 * (s % 4)) & 3;
        for (int i = 1; i < level.length; i++) {
            if (level[(slot + i) % level.length] != level[slot]) {
                return new long[] {level[slot], start.plusMinutes(30L * i).atZone(zone).toEpochSecond()};
            }
        }
        return new long[] {level[slot], 0};
    }

    private String location(LinkedHashMap<String, String> q) {
        String uid = q.getOrDefault("uid", "");
        if (q.containsKey("register")) {
            String[] old = phones.get(uid);
            phones.put(uid, new String[] {q.getOrDefault("name", ""), q.getOrDefault("rooms", "0"), q.getOrDefault("dist", "0"),
                    q.getOrDefault("presence", old != null ? old[3] : "0"), Long.toString(now())});
        } else if (q.containsKey("unregister")) {
            phones.remove(uid);
        } else if (q.containsKey("update")) {
            if (!phones.containsKey(uid)) return "<location status=\"error_uid_not_found\"/>";
            phones.get(uid)[3] = q.getOrDefault("presence", "0");
            phones.get(uid)[4] = Long.toString(now());
        }
        StringBuilder items = new StringBuilder();
        for (Map.Entry<String, String[]> p : phones.entrySet()) {
            String[] v = p.getValue();
            items.append("<item uid=\"").append(attr(p.getKey())).append("\" name=\"").append(attr(v[0])).append("\" rooms=\"").append(v[1])
                    .append("\" dist=\"").append(v[2]).append("\" presence=\"").append(v[3]).append("\" time=\"").append(v[4])
                    .append(p.getKey().equals(uid) ? "\" current=\"1\" valid=\"1\"/>" : "\"/>");
        }
        return "<location status=\"" + (phones.containsKey(uid) || !q.containsKey("update") ? "ok" : "error_uid_not_found")
                + "\" device_name=\"" + attr(escape(seed.getAttribute("name"))) + "\" device_location=\"" + attr(values.get("0:device_location"))
                + "\">" + items + "</location>";
    }

    /** Binding succeeds at the first status poll; a slot the system lacks is refused. */
    private String bind(LinkedHashMap<String, String> q) {
        if (q.containsKey("status")) {
            if (bindState.equals("wait")) {
                put(bindVid + ":s", "1");
                if (bindRoom >= 0 && values.containsKey(bindVid + ":room_id")) put(bindVid + ":room_id", Integer.toString(bindRoom));
                bindState = "success";
            }
            return "<bind status=\"ok\" state=\"" + bindState + "\" time=\"" + Math.max(0, bindEnd - now()) + "\"/>";
        } else if (q.containsKey("abort")) {
            bindState = "idle";
        } else if (q.containsKey("unbind")) {
            if (!values.containsKey(q.get("vid") + ":s")) return "<bind status=\"error\" code=\"32779\"/>";
            put(q.get("vid") + ":s", "0");
        } else {
            if (!values.containsKey(q.get("vid") + ":s")) return "<bind status=\"error\" code=\"32779\"/>";
            bindVid = Integer.parseInt(q.get("vid"));
            bindRoom = Integer.parseInt(q.getOrDefault("room", "-1"));
            bindEnd = now() + Long.parseLong(q.getOrDefault("time", "60"));
            bindState = "wait";
        }
        return "<bind status=\"ok\" state=\"" + bindState + "\"/>";
    }

    /** stats/stat-MM.dat, the last such month not in the future: 16-byte header, then 31 days of 30 rooms and the day totals, little-endian. */
    private byte[] statMonth(int month) {
        for (Element stat : children(seed, "stat")) {
            if (Integer.parseInt(stat.getAttribute("month")) != month) continue;
            ByteBuffer out = ByteBuffer.allocate(16 + 31 * (30 * 7 + 7)).order(ByteOrder.LITTLE_ENDIAN);
            LocalDateTime today = LocalDateTime.now(ZoneId.of(value(0, "localtimezone")));
            out.putShort((short) (today.getYear() - (month > today.getMonthValue() ? 1 : 0) - 1900));
            out.putShort((short) (month - 1)); // the header counts months from 0, the file name from 1
            out.putShort(Short.parseShort(stat.getAttribute("version")));
            out.position(16);
            String[] ext = stat.getAttribute("ext").split(",");
            for (int day = 0; day < 31; day++) {
                for (int r = 0; r < 30; r++) {
                    Element room = null;
                    for (Element e : children(stat, "room")) {
                        if (Integer.parseInt(e.getAttribute("id")) == r) room = e;
                    }
                    out.put(room == null ? 0 : (byte) Integer.parseInt(room.getAttribute("heat")));
                    out.put(room == null ? 0 : (byte) Integer.parseInt(room.getAttribute("not_off")));
                    out.put(room == null ? 0 : (byte) Integer.parseInt(room.getAttribute("head_open")));
                    out.put(room == null ? 0 : (byte) Integer.parseInt(room.getAttribute("windows")));
                    out.putShort(room == null ? 0 : Short.parseShort(room.getAttribute("temp")));
                    out.put(room == null ? 0 : (byte) Integer.parseInt(room.getAttribute("away")));
                }
                out.putShort(Short.parseShort(ext[0]));
                out.putShort(Short.parseShort(ext[1]));
                out.putShort(Short.parseShort(ext[2]));
                out.put((byte) Integer.parseInt(stat.getAttribute("boiler")));
            }
            return out.array();
        }
        return null;
    }

    private static java.util.List<Element> children(Element parent, String tag) {
        java.util.ArrayList<Element> list = new java.util.ArrayList<>();
        NodeList nodes = parent.getElementsByTagName(tag);
        for (int i = 0; i < nodes.getLength(); i++) {
            if (nodes.item(i).getParentNode() == parent) list.add((Element) nodes.item(i));
        }
        return list;
    }

    public static LinkedHashMap<String, String> parseQuery(String raw) {
        LinkedHashMap<String, String> q = new LinkedHashMap<>();
        if (raw == null) return q;
        for (String part : raw.split("&")) {
            if (part.isEmpty()) continue;
            int eq = part.indexOf('=');
            q.put(URLDecoder.decode(eq < 0 ? part : part.substring(0, eq), StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    public static String attr(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    public static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
