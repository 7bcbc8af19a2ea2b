/*
 * Holds one entry of a device list: identity, owner, type and versions, privilege level, online
 * state and subscription data. readFromXml fills it from an XML element, writeToParcel and the
 * Parcel constructor move it between Android components, and compareTo orders items by privilege
 * and then name. Extra constructors create special rows: a header that carries only a name, or an
 * add-system placeholder.
 */
package app.device;

import android.os.Parcel;
import android.os.Parcelable;

import app.util2.StringUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.w3c.dom.Element;

public class DeviceItem implements Parcelable, Comparable {

    /**
     * 1 marks a heading row made by the String constructor; 0 for ordinary devices.
     */
    public int header = 0;
    public boolean addSystem = false;
    public String name = "";
    public String ownerName = "";
    public String type = "";
    public String textId;
    public String softVersion;
    public String hardVersion;
    public String ip = "";
    public int id = -1;
    /**
     * Kept as the text read from XML; getImageNumber turns it into a number.
     */
    String image = "0";
    public UserPrivilege privileges = UserPrivilege.none;
    public boolean readyForPairing = false;
    public boolean hidden = false;
    /**
     * 0 until readFromXml runs; then 1 when the XML had no online attribute, 2 when it was "t",
     * and 3 otherwise.
     */
    public int serverState = 0;
    public int localState = 0;
    /**
     * Only readFromXml sets this; it is not written to the parcel, so a parcelled copy has null.
     */
    public Date lastOnline = null;
    public String latestSoftwareVersion;
    public boolean transferCodeActive = false;
    public int subLevel = 0;
    public long subValidDate = 0;
    public int subMaxShares = 0;

    public int compareTo(Object o) {
        return compareByPrivilegeAndName((DeviceItem) o);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Higher privilege levels sort first, then names compare ignoring case. Example: an item at
     * level 3 compared with one at level 1 returns -1, so the level-3 item comes first.
     */
    public int compareByPrivilegeAndName(DeviceItem dp) {
        if (dp.privileges.getLevel() > privileges.getLevel()) return 1;
        else if (dp.privileges.getLevel() < privileges.getLevel()) return -1;
        else return name.toLowerCase().compareTo(dp.name.toLowerCase());
    }

    /**
     * Any non-numeric image value, including null, gives 0 instead of throwing.
     */
    public int getImageNumber() {
        try {
            return Integer.parseInt(this.image);
        }
        catch (Exception ex) {
            return 0;
        }
    }

    /**
     * Maps known type codes to display names, and some of them also depend on the hardware
     * version. Unknown types fall back to the raw type string. Those checks call equals on
     * hardVersion, so it must be set whenever type matches such a code.
     */
    public String getTypeName() {
        if (type.equals("bero")) {
            return "Acme";
        }
        else if (type.equals("bero_lts")) {
            return "Globex Multi Room";
        }
        else if (type.equals("fusionelite")) {
            return "Globex Solar";
        }
        else if (type.equals("wunda") && hardVersion.equals("4.0")) {
            return "Smart LormeDex";
        }
        else if (type.equals("wunda") && hardVersion.equals("5.0")) {
            return "Smart LormeDex";
        }
        else if (type.equals("wunda")) {
            return "Initech Hub" + " (" + hardVersion + ")";
        }
        else {
            return type;
        }
    }

    /**
     * Parses last_online as UTC with a fixed pattern; Locale.ROOT keeps parsing independent of the
     * device's locale.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT);
    static {
        dateFormat.setTimeZone(TimeZone.getTimeZone("utc"));
    }

    /**
     * id and privileges are parsed before the try block, so a missing or non-numeric value there
     * throws out of the method. Everything from sublevel on is optional: a failure inside the try
     * is printed and skips the remaining attributes, while fields set before it keep their new
     * values.
     */
    public void readFromXml(Element dev) {
        this.id = Integer.parseInt(dev.getAttribute("id"));
        this.name = StringUtils.unescape(dev.getAttribute("name"));
        this.ownerName = dev.hasAttribute("owner") ? StringUtils.unescape(dev.getAttribute("owner")) : "";
        this.type = StringUtils.unescape(dev.getAttribute("type"));
        this.hardVersion = dev.getAttribute("hw");
        this.textId = dev.getAttribute("tid");
        this.softVersion = dev.getAttribute("soft_ver");
        this.privileges = UserPrivilege.fromLevel(Integer.parseInt(dev.getAttribute("privileges")));
        // Only the exact value "t" turns the flag on; an absent attribute leaves it false.
        this.transferCodeActive = dev.hasAttribute("gaactive") && dev.getAttribute("gaactive").equals("t");
        try {
            if (dev.hasAttribute("sublevel")) {
                this.subLevel = StringUtils.parseIntOr(dev.getAttribute("sublevel"), 0);
            }
            if (dev.hasAttribute("subvaliddate")) {
                this.subValidDate = StringUtils.parseDate("yyyy-MM-dd HH:mm:ss", dev.getAttribute("subvaliddate"));
            }
            if (dev.hasAttribute("maxshares")) {
                // An unparseable maxshares falls back to 3, while an absent attribute keeps the
                // current value, which is 0 by default.
                this.subMaxShares = StringUtils.parseIntOr(dev.getAttribute("maxshares"), 3);
            }
            if (dev.hasAttribute("img")) {
                this.image = dev.getAttribute("img");
            }
            if (dev.hasAttribute("online")) {
                this.serverState = dev.getAttribute("online").equals("t") ? 2 : 3;
            }
            else {
                this.serverState = 1;
            }

            if (dev.hasAttribute("last_online")) {
                this.lastOnline = dateFormat.parse(dev.getAttribute("last_online"));
            }
            if (dev.hasAttribute("lsv")) {
                this.latestSoftwareVersion = dev.getAttribute("lsv");
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public String toString() {
        return "DeviceListItem{" +
                "id=" + id +
                ", Header=" + header +
                ", AddSystem=" + addSystem +
                ", Name='" + name + '\'' +
                ", OwnerName='" + ownerName + '\'' +
                ", Type='" + type + '\'' +
                ", TextId='" + textId + '\'' +
                ", SoftVersion='" + softVersion + '\'' +
                ", Ip='" + ip + '\'' +
                ", Image='" + image + '\'' +
                ", Privileges=" + privileges +
                ", ReadyForPairing=" + readyForPairing +
                ", SERVER_STATE=" + serverState +
                ", LOCAL_STATE=" + localState +
                ", LastOnline=" + lastOnline +
                ", HardVersion='" + hardVersion + '\'' +
                ", LatestSoftwareVersion='" + latestSoftwareVersion + '\'' +
                ", TransferCodeActive=" + transferCodeActive +
                ", SubLevel=" + subLevel +
                ", SubValidDate=" + subValidDate +
                ", SubMaxShares=" + subMaxShares +
                '}';
    }

    /**
     * The write order here must match the read order in the Parcel constructor field for field, so
     * a new field goes at the same place in both. Privileges travel as their numeric level.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(header);
        parcel.writeInt(addSystem ? 1 : 0);
        parcel.writeString(name);
        parcel.writeString(ownerName);
        parcel.writeString(type);
        parcel.writeString(textId);
        parcel.writeInt(serverState);
        parcel.writeInt(localState);
        parcel.writeInt(id);
        parcel.writeString(softVersion);
        parcel.writeString(hardVersion);
        parcel.writeString(ip);
        parcel.writeInt(privileges.getLevel());
        parcel.writeString(image);
        parcel.writeInt(readyForPairing ? 1 : 0);
        parcel.writeString(latestSoftwareVersion);
        parcel.writeInt(transferCodeActive ? 1 : 0);
        parcel.writeInt(subLevel);
        parcel.writeLong(subValidDate);
        parcel.writeInt(subMaxShares);
    }

    public static final Creator<DeviceItem> CREATOR = new Creator<DeviceItem>() {
        @Override
        public DeviceItem createFromParcel(Parcel in) {
            return new DeviceItem(in);
        }

        @Override
        public DeviceItem[] newArray(int size) {
            return new DeviceItem[size];
        }
    };

    public DeviceItem() {
    }

    public DeviceItem(boolean addSystem) {
        this.addSystem = addSystem;
    }

    /**
     * A header row: header is set to 1 and only the name is filled.
     */
    public DeviceItem(String name) {
        header = 1;
        this.name = name;
    }

    /**
     * Reads values in exactly the order writeToParcel wrote them. Booleans come back true only for
     * ints equal to 1, and privileges are restored through UserPrivilege.fromLevel.
     */
    protected DeviceItem(Parcel in) {
        this.header = in.readInt();
        this.addSystem = in.readInt() == 1;
        this.name = in.readString();
        this.ownerName = in.readString();
        this.type = in.readString();
        this.textId = in.readString();
        this.serverState = in.readInt();
        this.localState = in.readInt();
        this.id = in.readInt();
        this.softVersion = in.readString();
        this.hardVersion = in.readString();
        this.ip = in.readString();
        this.privileges = UserPrivilege.fromLevel(in.readInt());
        this.image = in.readString();
        this.readyForPairing = in.readInt() == 1;
        this.latestSoftwareVersion = in.readString();
        this.transferCodeActive = in.readInt() == 1;
        this.subLevel = in.readInt();
        this.subValidDate = in.readLong();
        this.subMaxShares = in.readInt();
    }
}
