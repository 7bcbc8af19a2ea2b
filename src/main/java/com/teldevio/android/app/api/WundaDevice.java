/*
 * Extends DeviceApi with hot-water mode and boost handling, a room-name lookup, a version gate and
 * a connectivity probe. mode, boostState and expiryTime are seeded only by the DeviceItem
 * constructor; the int constructor leaves them at zero. setMode sends a cmd.cgi request and writes
 * hw_mode, hw_mode_state, hw_boost_state and hw_ntime from the JSON reply into the registers at
 * index 0. In demo mode, setMode and isConnected return true without any network call.
 */
package com.teldevio.android.app.api;

import android.content.Context;

import java.io.InputStream;

import org.json.JSONObject;
import org.w3c.dom.Element;

import app.device.ApiClient;
import app.device.DeviceItem;
import app.util2.Logger;
import app.util2.StringUtils;
import app.version.FirmwareVersion;

public class WundaDevice extends DeviceApi {

private int mode = 0;
private int boostState = 0;
private long expiryTime = 0;

WundaDevice(Context context, ApiClient transport, int deviceId) {
    super(context, transport, deviceId);
}

/**
 * Numbers below headStartVid map straight to a room register, with number 1 at roomStartVid.
 * Numbers in the heads range use their room_id register as an offset from roomStartVid. Anything
 * above falls back to the device's display name.
 */
public String getRoomName(DeviceInfo dev) {
    if (dev.number < headStartVid) {
        return getRegister(roomStartVid + dev.number - 1, "name").getDisplayValue();

    } else if (dev.number < headStartVid + headsSize) {
        int roomId = dev.findEntry("room_id").parseIntValue(0);
        return getRegister(roomStartVid + roomId, "name").getDisplayValue();

    } else {
        return dev.getDisplayName();
    }
}

public int getMode() {
    // Clamps the stored mode to 0..2, so 5 reads as 2 and -1 as 0.
    return (mode < 0) ? 0 : (mode > 2) ? 2 : mode;
}

public int getBoostState() {
    return boostState;
}

public long getExpiryTime() {
    // An expiry at or before the current time reads as 0, the same as unset.
    long current = System.currentTimeMillis();
    return (expiryTime > current) ? expiryTime : 0;
}

/**
 * Hardware 4.0 passes only if its firmware is at least condition; hardware 5.0 always passes.
 * Other hardware, or any exception such as an unparsable condition, gives false.
 */
public boolean matchesVersion(String condition) {
    try {
        if (getHardVersion().getMajorMinor().equals("4.0")) {
            return getSoftVersion().compareTo(new FirmwareVersion(condition)) >= 0;
        }
        return getHardVersion().getMajorMinor().equals("5.0");
    } catch (Exception ex) {
        ex.printStackTrace();
    }
    return false;
}

public boolean isModeActive() {
    return mode > 0;
}

public boolean isConnected() {
    if (isDemo()) {
        return true;
    } else try {
        // Any ApiException from the backuphub.cgi fetch counts as disconnected, and so does a
        // status attribute other than "ok".
        Element config = fetchXml("backuphub.cgi").getDocumentElement();
        return config.getAttribute("status").equals("ok");
    } catch (ApiException e) {
        return false;
    }
}

public InputStream downloadData(String name) throws ApiException {
    // The name is URL-encoded so that it can carry characters that are not allowed in a query.
    return transport.openStream(ApiClient.baseUrl + "downloaddata&id=" + getDeviceId() + "&name=" + StringUtils.urlEncode(name));
}

public boolean setMode(int value, int minutes) throws ApiException {
    if (isDemo()) {
        return true;
    }
    String cmd = "";
    switch (value) {
        case 0:
            // Minutes are sent as seconds, so 30 becomes 1800.
            cmd = "cmd.cgi?cmd=3&hw_off_time=" + Integer.toString(minutes * 60);
            break;
        case 1:
            cmd = "cmd.cgi?cmd=3&hw_boost_time=" + Integer.toString(minutes * 60);
            break;
        case 2:
            cmd = "cmd.cgi?cmd=3&hw_boost_time=0";
            break;
    }

    String statusTxt = fetchText(cmd);
    Logger.info("WundaDeviceClass", "Answer TEXT: " + statusTxt);

    // Parse failures are only logged; once fetchText returns, the method still reports true.
    try {
        JSONObject jsonStatus = new JSONObject(statusTxt);
        getRegister(0, "hw_mode").applyValue(this, jsonStatus.getString("hw_mode"));
        getRegister(0, "hw_mode_state").applyValue(this, jsonStatus.getString("hw_mode_state"));
        getRegister(0, "hw_boost_state").applyValue(this, jsonStatus.getString("hw_boost_state"));
        getRegister(0, "hw_ntime").applyValue(this, jsonStatus.getString("hw_ntime"));

        Logger.info("WundaDeviceClass", "Odpowiedź sparsowana poprawnie.");
    } catch (Exception ex) {
        ex.printStackTrace();
        Logger.error("WundaDeviceClass", "Błąd parsowania odpowiedzi.", ex);
    }
    return true;
}

WundaDevice(Context context, ApiClient transport, DeviceItem info) {
    super(context, transport, info);
    // The mode, boost state and expiry are taken from the DeviceItem's sub fields.
    this.mode = info.subLevel;
    this.boostState = info.subMaxShares;
    this.expiryTime = info.subValidDate;
}
}
