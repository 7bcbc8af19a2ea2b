package com.teldevio.android.app.api;

import android.content.Context;
import android.util.Base64;

import com.teldevio.android.app.MyApp;

import app.config.ItemLoader;
import app.device.ApiClient;
import app.device.DeviceItem;
import app.device.RoomTree;
import app.device.UserPrivilege;
import app.util2.Logger;
import app.util2.StringUtils;
import app.version.FirmwareVersion;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * One heating system: its devices (DeviceInfo, one per vid) and their registers, read and written
 * over HTTP on the home network (http://ip/path, Basic auth) or, without a LAN address, through
 * the cloud service (ApiClient "remote" request). Definitions come from the cloud's getconfig,
 * values from the hub's syncvalues.cgi. The demo system (id -2) is loaded from the bundled demo
 * data and never talks to a hub.
 */
public abstract class DeviceApi {

    private static final String TAG = "DeviceApi";

    /**
     * Credentials the hubs answer to on the home network.
     */
    private static final String LOCAL_AUTH = "root:root";

    protected ApiClient transport;
    /**
     * Start vids stay -1 and sizes 0 until loadConfig finds devices of that type, and keep these
     * values when there are none.
     */
    protected int roomStartVid = -1;
    protected int headStartVid = -1;
    protected int headsSize = 0;

    public UserPrivilege accessLevel = UserPrivilege.none;
    public boolean ownerFlag = false;

    private int deviceId;
    private String deviceName = "";
    private String localIp = null;
    private boolean offline = false;
    private FirmwareVersion hardVersion = null;
    private FirmwareVersion softVersion = null;

    /**
     * Hub time of the last values read, sent back so the next read brings only what changed.
     */
    private String syncTime = "";

    private int roomsSize = 0;
    private int relayStartVid = -1;
    private int relaysSize = 0;
    private int wirecentreStartVid = -1;
    private int wirecentresSize = 0;
    private int extSensorVid = -1;

    private ArrayList<DeviceInfo> devices = new ArrayList<>();
    private ArrayList<ItemLoader> itemLoaders = new ArrayList<>();
    private RoomTree cacheStore = null;

    /**
     * Register writes collected for one setRegisters call.
     */
    public static class RegisterBatch {
        /**
         * The three lists always grow together; entry i of each makes one write.
         */
        private ArrayList<Integer> vids = new ArrayList<>();
        private ArrayList<String> tids = new ArrayList<>();
        private ArrayList<String> values = new ArrayList<>();

        public void add(int vid, String tid, String value) {
            vids.add(vid);
            tids.add(tid);
            values.add(value);
        }
    }

    /**
     * State of a running RF binding; time is the number of seconds left.
     */
    public static class BindResult {
        public enum BindStatus {
            Wait, Success, Error
        }

        public BindStatus status = BindStatus.Wait;
        public int time = 0;
        public String message = "";

        public int getTime() {
            return time;
        }
    }

    protected DeviceApi(Context context, ApiClient transport, int deviceId) {
        this.transport = transport;
        this.deviceId = deviceId;
    }

    protected DeviceApi(Context context, ApiClient transport, DeviceItem info) {
        this(context, transport, info.id);
        this.deviceName = info.name;
        this.accessLevel = info.privileges;
        // loadConfig may later replace accessLevel and ownerFlag with the privileges in the
        // definitions.
        this.ownerFlag = info.privileges == UserPrivilege.owner;
        // A version missing from the item stays null until connectAuto2 reads it from the hub.
        if (info.hardVersion != null) hardVersion = new FirmwareVersion(info.hardVersion);
        if (info.softVersion != null) softVersion = new FirmwareVersion(info.softVersion);
    }

    //////////////////////////////////////////////////////////////////////////
    // Connection
    //////////////////////////////////////////////////////////////////////////

    /**
     * Reads the hub's versions (info.cgi), loads the definitions for its software version from the
     * cloud and then all values. The demo system loads the bundled demo data of the day instead.
     */
    public void connectAuto2(Context context) throws ApiException {
        if (isDemo()) {
            // The bundled data stands in for the hub, its versions too.
            Document demo = parseXml(MyApp.appServices.loadScheduleForDay(context, Calendar.getInstance()));
            hardVersion = new FirmwareVersion(demo.getDocumentElement().getAttribute("hardwareversion"));
            softVersion = new FirmwareVersion(demo.getDocumentElement().getAttribute("softwareversion"));
            loadConfig(demo);
            return;
        }
        // A reply with no hardware element gets the same code as XML that does not parse.
        Element hardware = (Element) fetchXml("info.cgi").getElementsByTagName("hardware").item(0);
        if (hardware == null) {
            throw new ApiException(32781L);
        }
        hardVersion = new FirmwareVersion(hardware.getAttribute("hardwareversion"));
        softVersion = new FirmwareVersion(hardware.getAttribute("softwareversion"));
        Logger.info(TAG, "Hub " + deviceId + ": hw " + hardVersion + ", sw " + softVersion + ", local: " + isLocalConnection());
        // The definitions depend on the software version, so the versions must be read first.
        loadConfig(transport.getConfig(deviceId, softVersion.toString()));
        // A full read, so the hub time for later partial reads comes from this connection.
        syncValues(true);
    }

    /**
     * A null or empty address sends the requests through the cloud service.
     */
    public void switchToLocal(String ip) {
        localIp = (ip == null || ip.isEmpty()) ? null : ip;
    }

    public boolean isLocalConnection() {
        return localIp != null;
    }

    /**
     * Asks the hub to archive its data in the cloud (backuphub.cgi); progress shows in bkp_s.
     */
    public void connect() throws ApiException {
        if (isDemo()) return;
        checkStatus(fetchXml("backuphub.cgi").getDocumentElement());
    }

    public boolean isDemo() {
        return deviceId == -2;
    }

    /**
     * Reads all values, or with full false only those changed since the last read.
     */
    public void syncValues(boolean full) throws ApiException {
        if (isDemo()) return;
        // Without a stored hub time there is nothing to compare against, so a partial read falls
        // back to a full one.
        applyValues(fetchText((full || syncTime.isEmpty()) ? "syncvalues.cgi" : "syncvalues.cgi?since=" + syncTime));
    }

    public void initStore(Context context) {
        getCacheStore().load(context);
    }

    //////////////////////////////////////////////////////////////////////////
    // Model
    //////////////////////////////////////////////////////////////////////////

    public List<DeviceInfo> getDevices() {
        return devices;
    }

    public DeviceInfo findDevice(int vid) {
        for (DeviceInfo device : devices) {
            // The first device with this vid wins; null when none has it.
            if (device.number == vid) return device;
        }
        return null;
    }

    public Register getRegister(int vid, String tid) {
        DeviceInfo device = findDevice(vid);
        return device != null ? device.findEntry(tid) : null;
    }

    public RoomTree getCacheStore() {
        // Created on first use. loadConfig does not replace it, so the same tree is kept after the
        // devices are reloaded.
        if (cacheStore == null) cacheStore = new RoomTree(this);
        return cacheStore;
    }

    public ThermostatZone getCacheEntry(int roomId) {
        return getCacheStore().findRoomById(roomId);
    }

    public int getDeviceId() {
        return deviceId;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public UserPrivilege getAccessLevel() {
        return accessLevel;
    }

    public boolean isOwnerLevel() {
        return accessLevel == UserPrivilege.owner;
    }

    public boolean isRoot() {
        // Privileges compare by level, so a higher level passes every lower check.
        return accessLevel.getLevel() >= UserPrivilege.root.getLevel();
    }

    public boolean isAdmin() {
        return accessLevel.getLevel() >= UserPrivilege.admin.getLevel();
    }

    /**
     * The demo system is read-only.
     */
    public boolean isEditable() {
        return isAdmin() && !isDemo();
    }

    /**
     * True after the last request found the hub unreachable.
     */
    public boolean isOffline() {
        return offline;
    }

    public FirmwareVersion getHardVersion() {
        return hardVersion;
    }

    public FirmwareVersion getSoftVersion() {
        return softVersion;
    }

    /**
     * Hubs before hardware 4.0 run the older firmware line.
     */
    public boolean isLegacyFirmware() {
        // An unknown hardware version does not count as legacy.
        return hardVersion != null && hardVersion.compareTo(new FirmwareVersion("4.0")) < 0;
    }

    public boolean hasGeofencing() {
        return getRegister(0, "device_location") != null;
    }

    /**
     * Phone presence drives the rooms' enter/leave actions.
     */
    public boolean hasPhoneGeofencing() {
        // Only the first room is checked. With no rooms roomStartVid is -1, no device matches, and
        // the result is false.
        return hasGeofencing() && getRegister(roomStartVid, "loc_in") != null;
    }

    /**
     * True when any enabled device reports alarm bit 15, the RF update.
     */
    public boolean hasAlarm() {
        for (DeviceInfo device : devices) {
            Register alarm = device.findEntry("alarm");
            // Only enabled devices count; the alarm bit on a disabled device is ignored.
            if (alarm != null && (alarm.parseLongValue(0) & 0x8000L) != 0 && device.isEnabled()) return true;
        }
        return false;
    }

    public boolean hasActiveRelay() {
        return hasEnabled(relayStartVid, relaysSize);
    }

    public boolean hasActiveWirecentre() {
        return hasEnabled(wirecentreStartVid, wirecentresSize);
    }

    public List<ItemLoader> getItemLoaders() {
        return itemLoaders;
    }

    public int getRoomStartVid() {
        return roomStartVid;
    }

    public int getRoomsSize() {
        return roomsSize;
    }

    public int getHeadStartVid() {
        return headStartVid;
    }

    public int getHeadsSize() {
        return headsSize;
    }

    public int getMaxDevices() {
        return headsSize;
    }

    public int getRelayStartVid() {
        return relayStartVid;
    }

    public int getRelaysSize() {
        return relaysSize;
    }

    public int getWirecentreStartVid() {
        return wirecentreStartVid;
    }

    public int getWirecentresSize() {
        return wirecentresSize;
    }

    public int getExtSensorVid() {
        return extSensorVid;
    }

    /**
     * The devices a room's "relays" mask chooses from, bit i being device getDeviceBaseId() + i.
     */
    public int getDeviceBaseId() {
        // For example, with relays from vid 40, mask 0b101 picks vids 40 and 42.
        return relayStartVid;
    }

    public int getDeviceCount() {
        return relaysSize;
    }

    /**
     * Heating bars are the wire centres, two to each of the room's hb0/hb1 registers.
     */
    public int getHeatingBarBaseId() {
        return wirecentreStartVid;
    }

    public int getHeatingBarCount() {
        return wirecentresSize;
    }

    public String getDeviceDescription(DeviceInfo device) {
        return device.getDisplayName();
    }

    //////////////////////////////////////////////////////////////////////////
    // Writes
    //////////////////////////////////////////////////////////////////////////

    public void setRegisterValue(int vid, String tid, String value) throws ApiException {
        RegisterBatch batch = new RegisterBatch();
        batch.add(vid, tid, value);
        setRegisters(batch);
    }

    /**
     * One setregister.cgi request per device, in the order the batch first names them; the values
     * the hub answers with are applied to the registers.
     */
    public void setRegisters(RegisterBatch batch) throws ApiException {
        // Keyed by vid, so all writes to one device share one query, in first-seen order. For
        // example add(5,a,1), add(6,c,3), add(5,b,2) give device=5&a=1&b=2, then device=6&c=3.
        LinkedHashMap<Integer, String> requests = new LinkedHashMap<>();
        for (int i = 0; i < batch.vids.size(); i++) {
            int vid = batch.vids.get(i);
            // The demo system changes only the local registers. The value is escaped the same way
            // the hub sends it back.
            if (isDemo()) {
                Register register = getRegister(vid, batch.tids.get(i));
                if (register != null) register.applyValue(this, StringUtils.urlEncode(batch.values.get(i)));
                continue;
            }
            String request = requests.containsKey(vid) ? requests.get(vid) : "setregister.cgi?device=" + vid;
            requests.put(vid, request + "&" + batch.tids.get(i) + "=" + StringUtils.urlEncode(batch.values.get(i)));
        }
        for (Map.Entry<Integer, String> request : requests.entrySet()) {
            // A refusal stops the remaining requests; the devices written before it keep their new
            // values.
            Element reply = fetchXml(request.getValue()).getDocumentElement();
            checkStatus(reply);
            NodeList regs = reply.getElementsByTagName("reg");
            for (int i = 0; i < regs.getLength(); i++) {
                Element reg = (Element) regs.item(i);
                // The reply's reg elements carry only a tid, so the device comes from the
                // request's key.
                Register register = getRegister(request.getKey(), reg.getAttribute("tid"));
                if (register != null) register.applyValue(this, reg.getAttribute("v"));
            }
        }
    }

    /**
     * op "toggle" flips the mask bits, "set" sets them, anything else clears them.
     */
    public void changeBit(int vid, String tid, int mask, String op) throws ApiException {
        Register register = getRegister(vid, tid);
        // A missing register counts as 0, so the write carries only the mask bits.
        long value = register != null ? register.parseLongValue(0) : 0;
        // Masking to 32 bits stops a negative int from sign-extending: mask -1 becomes 0xffffffff,
        // not 64 set bits.
        long bits = mask & 0xffffffffL;
        if (op.equals("toggle")) value ^= bits;
        else if (op.equals("set")) value |= bits;
        else value &= ~bits;
        // The whole value is written back. It is based on the last value read, so bits the hub
        // changed since then are overwritten.
        setRegisterValue(vid, tid, Long.toString(value));
    }

    /**
     * Takes the first free room slot (enable 255), names it and puts it after the other rooms.
     * Returns the room's number, counted from 1, or -1 when every slot is taken.
     */
    public int addRoom(String name) throws ApiException {
        int free = -1;
        int order = 0;
        // enable 255 marks a free slot; any other enable value is the room's place in the order.
        // For example, enables 0, 255, 2 give free slot 1, order 3, and a return of room 2.
        for (int i = 0; i < roomsSize; i++) {
            int enable = getRegister(roomStartVid + i, "enable").parseIntValue(255);
            if (enable == 255) {
                if (free < 0) free = i;
            } else if (enable >= order) {
                order = enable + 1;
            }
        }
        if (free < 0) return -1;
        RegisterBatch batch = new RegisterBatch();
        batch.add(roomStartVid + free, "name", name);
        // Name and enable go to the same device, so they share one request.
        batch.add(roomStartVid + free, "enable", Integer.toString(order));
        setRegisters(batch);
        return free + 1;
    }

    /**
     * The room's number is counted from 1, as addRoom returns it.
     */
    public void deleteRoom(int number) throws ApiException {
        // Setting enable back to 255 frees the slot for addRoom; room 1 is vid roomStartVid.
        setRegisterValue(roomStartVid + number - 1, "enable", "255");
    }

    /**
     * Sends a room command (cmd.cgi) and reads back what it changed. The hub answers in JSON; a
     * status other than "ok" is its refusal.
     */
    public void applyCommand(String params) throws ApiException {
        if (isDemo()) return;
        try {
            JSONObject reply = new JSONObject(fetchText("cmd.cgi?" + params));
            // A refusal without a code gets 0x8000, as checkStatus does for XML replies.
            if (!reply.optString("status").equals("ok")) throw new ApiException(reply.optLong("code", 0x8000L), reply.optString("status"));
        } catch (JSONException e) {
            // A reply that is not JSON gets the same code as an unreadable XML reply.
            throw new ApiException(32781L);
        }
        // Runs only after an accepted command, and fetches only what changed since the last read.
        syncValues(false);
    }

    //////////////////////////////////////////////////////////////////////////
    // Raw requests
    //////////////////////////////////////////////////////////////////////////

    public Document fetchXml(String path) throws ApiException {
        return parseXml(request(path));
    }

    public String fetchText(String path) throws ApiException {
        return new String(request(path), StandardCharsets.UTF_8);
    }

    /**
     * A file the hub does not have gives ApiException 0x8005.
     */
    public byte[] readFile(String name) throws ApiException {
        return request(name);
    }

    //////////////////////////////////////////////////////////////////////////
    // RF devices
    //////////////////////////////////////////////////////////////////////////

    public void checkBinding(int slot) throws ApiException {
        checkStatus(fetchXml("bind.cgi?vid=" + slot + "&time=60").getDocumentElement());
    }

    public void checkBindingStatus(int vid, int timeout, int roomId) throws ApiException {
        checkStatus(fetchXml("bind.cgi?vid=" + vid + "&time=" + timeout + "&room=" + roomId).getDocumentElement());
    }

    public BindResult getBindingStatus(Context context) throws ApiException {
        Element reply = fetchXml("bind.cgi?status").getDocumentElement();
        checkStatus(reply);
        BindResult result = new BindResult();
        String state = reply.getAttribute("state");
        // Any state other than wait or success, including a missing one, counts as Error.
        result.status = state.equals("wait") ? BindResult.BindStatus.Wait
                : state.equals("success") ? BindResult.BindStatus.Success : BindResult.BindStatus.Error;
        // A missing time reads as 0 seconds left.
        result.time = reply.hasAttribute("time") ? Integer.parseInt(reply.getAttribute("time")) : 0;
        result.message = reply.getAttribute("msg");
        return result;
    }

    public void abortBinding() throws ApiException {
        checkStatus(fetchXml("bind.cgi?abort").getDocumentElement());
    }

    public void unbindSlot(int slot) throws ApiException {
        checkStatus(fetchXml("bind.cgi?unbind&vid=" + slot).getDocumentElement());
    }

    /**
     * Clears the slot's calibration date.
     */
    public void resetSlot(int slot) throws ApiException {
        setRegisterValue(slot, "cvd", "0");
    }

    /**
     * The calibration command the RF page sends to all heads, for one slot.
     */
    public void activateSlot(int slot) throws ApiException {
        checkStatus(fetchXml("radiocmd.cgi?slot_begin=" + slot + "&slot_end=" + slot + "&cmd=4&data_0=1&data_1=0&time=300").getDocumentElement());
    }

    public void updateFirmware(String model, String version, int slotId, String target, boolean recovery, int mode) throws ApiException {
        // type and recovery are added only when given; the other parameters are always sent.
        checkStatus(fetchXml("updatefirmware.cgi?app_name=" + model + "&hardwarever=" + version + "&update=" + slotId
                + (target != null ? "&type=" + target : "") + (recovery ? "&recovery" : "") + "&mode=" + mode).getDocumentElement());
    }

    public void setDayValue(int slot, Calendar day) throws ApiException {
        // cvd holds whole seconds, so milliseconds are divided down: 86400000 ms becomes 86400.
        setRegisterValue(slot, "cvd", Long.toString(day.getTimeInMillis() / 1000));
    }

    /**
     * Sets the date on every device from..to that has one.
     */
    public void setDayStart(int from, int to, Calendar day) throws ApiException {
        RegisterBatch batch = new RegisterBatch();
        // Both ends are inclusive. Vids without cvd are skipped, and an empty batch sends no
        // request.
        for (int vid = from; vid <= to; vid++) {
            if (getRegister(vid, "cvd") != null) batch.add(vid, "cvd", Long.toString(day.getTimeInMillis() / 1000));
        }
        setRegisters(batch);
    }

    //////////////////////////////////////////////////////////////////////////
    // Transport and parsing
    //////////////////////////////////////////////////////////////////////////

    private byte[] request(String path) throws ApiException {
        if (isDemo()) {
            // Calls that reach the hub on the demo system without checking isDemo first end here.
            throw new ApiException(0x7002L);
        }
        try {
            byte[] data = readAll(localIp != null ? openLocal(path)
                    : transport.request(ApiClient.baseUrl + "remote&id=" + deviceId + "&path=" + StringUtils.urlEncode(path), null, null));
            offline = false;
            return data;
        } catch (ApiException e) {
            // Only these two codes mark the hub offline. Any other error, such as 401 or 404,
            // means the hub answered, so offline becomes false.
            offline = e.errorCode == 0x8003L || e.errorCode == 28673L;
            throw e;
        }
    }

    private InputStream openLocal(String path) throws ApiException {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL("http://" + localIp + "/" + path).openConnection();
            // An unreachable LAN address fails after at most 5 s, and a stalled read after 10 s.
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(10000);
            conn.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(LOCAL_AUTH.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP));
            conn.setRequestMethod("GET");
            // This sends the request; an IOException here becomes the offline code 28673.
            int code = conn.getResponseCode();
            if (code == 200) {
                return conn.getInputStream();
            } else if (code == 401) {
                throw new ApiException(0x8001L, "access_denied_to_local_device");
            } else if (code == 404) {
                throw new ApiException(0x8005L, "Not found: " + path);
            }
            // Every other status also gets 28673, so request() marks the hub offline.
            throw new ApiException(28673L, "HTTP Status Code: " + code);
        } catch (IOException e) {
            Logger.error(TAG, "IOException: " + e.getMessage() + ", Request: " + path);
            throw new ApiException(28673L, e.getMessage());
        }
    }

    private static byte[] readAll(InputStream in) throws ApiException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // read returns -1 at the end of the stream; with a 4096-byte buffer it never returns
            // 0, so > 0 ends the loop only there.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (IOException e) {
            throw new ApiException(28673L, e.getMessage());
        }
    }

    private static Document parseXml(byte[] data) throws ApiException {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(data));
        } catch (Exception e) {
            Logger.error(TAG, "Not valid XML", e);
            throw new ApiException(32781L);
        }
    }

    /**
     * A hub reply other than status="ok" carries the error code in "code".
     */
    private static void checkStatus(Element reply) throws ApiException {
        if (!reply.getAttribute("status").equals("ok")) {
            throw new ApiException(reply.hasAttribute("code") ? Long.parseLong(reply.getAttribute("code")) : 0x8000L, reply.getAttribute("status"));
        }
    }

    /**
     * "serial;hub time;vid:tid=value;..." with the values escaped.
     */
    private void applyValues(String text) {
        // For example "S1;12345;3:temp=215;3:name=Room%201" stores hub time 12345 and sets temp
        // and name on device 3.
        String[] fields = text.trim().split(";");
        // A reply holding only the serial keeps the previous hub time.
        if (fields.length > 1) syncTime = fields[1];
        for (int i = 2; i < fields.length; i++) {
            int colon = fields[i].indexOf(':');
            // The first '=' after the colon ends the tid, so a value may itself contain '='.
            int equals = fields[i].indexOf('=', colon + 1);
            if (colon < 0 || equals < 0) continue;
            Register register = getRegister(Integer.parseInt(fields[i].substring(0, colon)), fields[i].substring(colon + 1, equals));
            if (register != null) register.applyValue(this, fields[i].substring(equals + 1));
        }
    }

    /**
     * The definitions: device elements with their reg elements, and the settings pages; a v
     * attribute (demo data) is a value. The vid layout follows the device types.
     */
    private void loadConfig(Document doc) {
        Element root = doc.getDocumentElement();
        // Privileges in the definitions replace those from the DeviceItem; without the attribute
        // the earlier level stays.
        if (root.hasAttribute("privileges")) {
            accessLevel = UserPrivilege.fromLevel(Integer.parseInt(root.getAttribute("privileges")));
            ownerFlag = accessLevel == UserPrivilege.owner;
        }
        ArrayList<DeviceInfo> list = new ArrayList<>();
        ArrayList<ItemLoader> pages = new ArrayList<>();
        LinkedHashMap<Register, String> values = new LinkedHashMap<>();
        // Only direct children of the root count; elements with other tags are skipped.
        for (Node node = root.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (!(node instanceof Element)) continue;
            Element element = (Element) node;
            if (element.getTagName().equals("device")) {
                list.add(readDevice(element, values));
            } else if (element.getTagName().equals("page")) {
                pages.add(new ItemLoader(element));
            }
        }
        // The lists are replaced, not cleared, so a list taken from getDevices or getItemLoaders
        // earlier keeps the old entries.
        devices = list;
        itemLoaders = pages;

        // firstOf and countOf read the new devices, so they must run after the swap. Code
        // elsewhere addresses device i of a type as start + i, which holds when that type's vids
        // are consecutive.
        roomStartVid = firstOf("bero.room");
        roomsSize = countOf("bero.room");
        headStartVid = firstOf("bero.th");
        headsSize = countOf("bero.th");
        relayStartVid = firstOf("bero.pk.ch");
        relaysSize = countOf("bero.pk.ch");
        wirecentreStartVid = firstOf("bero.hb");
        wirecentresSize = countOf("bero.hb");
        // -1 when there is no external sensor.
        extSensorVid = firstOf("bero.pk.hw");

        // Values go in once every register exists, as enum labels may name other registers.
        for (Map.Entry<Register, String> value : values.entrySet()) {
            value.getKey().applyValue(this, value.getValue());
        }
    }

    private DeviceInfo readDevice(Element element, Map<Register, String> values) {
        DeviceInfo device = new DeviceInfo();
        device.number = Integer.parseInt(element.getAttribute("vid"));
        device.type = element.getAttribute("type");
        // This searches all descendants, so reg elements nested deeper also become registers of
        // this device.
        NodeList regs = element.getElementsByTagName("reg");
        for (int i = 0; i < regs.getLength(); i++) {
            Element reg = (Element) regs.item(i);
            Register register = new Register();
            register.tid = reg.getAttribute("tid");
            register.label = reg.getAttribute("label");
            register.description = reg.getAttribute("description");
            register.unit = reg.getAttribute("unit");
            if (reg.hasAttribute("type")) register.type = reg.getAttribute("type");
            if (reg.hasAttribute("priv")) register.priv = reg.getAttribute("priv");
            register.valueMin = reg.getAttribute("min");
            register.valueMax = reg.getAttribute("max");
            register.valueStep = reg.getAttribute("step");
            register.extra = reg.getAttribute("extra");
            register.pattern = reg.getAttribute("pattern");
            NodeList options = reg.getElementsByTagName("option");
            for (int j = 0; j < options.getLength(); j++) {
                Element option = (Element) options.item(j);
                register.addOption(option.getAttribute("key"), option.getAttribute("order"), option.getAttribute("label"), option.getAttribute("ref"));
            }
            NodeList flags = reg.getElementsByTagName("flag");
            for (int j = 0; j < flags.getLength(); j++) {
                Element flag = (Element) flags.item(j);
                register.addFlag(Integer.parseInt(flag.getAttribute("bit")), flag.getAttribute("label"), flag.getAttribute("on"), flag.getAttribute("off"));
            }
            register.parent = device;
            device.addEntry(register);
            // Values are only collected here; loadConfig applies them once all devices exist.
            if (reg.hasAttribute("v")) values.put(register, reg.getAttribute("v"));
        }
        return device;
    }

    private int firstOf(String type) {
        int first = -1;
        for (DeviceInfo device : devices) {
            // The lowest vid of the type, not the first one in document order.
            if (device.type.equals(type) && (first < 0 || device.number < first)) first = device.number;
        }
        return first;
    }

    private int countOf(String type) {
        int count = 0;
        for (DeviceInfo device : devices) {
            if (device.type.equals(type)) count++;
        }
        return count;
    }

    private boolean hasEnabled(int start, int size) {
        // With start -1 and size 0 the loop does not run, so a missing type gives false.
        for (int vid = start; vid < start + size; vid++) {
            DeviceInfo device = findDevice(vid);
            if (device != null && device.isEnabled()) return true;
        }
        return false;
    }
}
