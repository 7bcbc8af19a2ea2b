/*
 * Discovers devices on the local network by broadcasting a UDP query and collecting the XML
 * replies into a shared device list, and fetches a per-device hash over HTTP. Both search and
 * backgroundSearch call openSockets, which binds an ephemeral socket and one on port 15001 and
 * starts a receiver thread for each; every query carries the ephemeral port so devices can answer
 * there. Both receiver threads pass replies to handleResponse, which adds or updates DeviceInfo
 * entries, with list changes made under devicesLock. closeSockets ends the receiver loops, and
 * callers read results through getDevicesCopy or the find methods.
 */
package com.teldevio.android.app.api;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Base64;

import app.util2.Logger;
import app.util2.StringUtils;

import com.wundasmart.app.R;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Klasa odpowiedzialna za komunikację z urządzeniami po protokole UDP/IP w trybie rozgłaszania.
 */
public class DeviceFinder
{
    /**
     * Called once per broadcast round of a background search, while devicesLock is held, so no
     * device is added to the list during the call.
     */
    public interface SearchCallback
    {
        void onSearchTick();
    }

    /**
     * Holds the attributes of the single hardware element returned by fetchDeviceHash; an
     * attribute absent from the element yields an empty string, per the DOM getAttribute contract.
     */
    public static class DeviceHash implements Parcelable
    {
        public String serverStatus;
        public String serialNumber;
        public String randomHash;
        public String uid;

        protected DeviceHash(Element hardwareElement)
        {
            serverStatus = hardwareElement.getAttribute("server_status");
            serialNumber = hardwareElement.getAttribute("sn");
            randomHash = hardwareElement.getAttribute("randomhash");
            uid = hardwareElement.getAttribute("uid");
        }

        @Override
        public int describeContents()
        {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags)
        {
            dest.writeString(this.serverStatus);
            dest.writeString(this.serialNumber);
            dest.writeString(this.randomHash);
            dest.writeString(this.uid);
        }

        /**
         * Reads fields in exactly the order writeToParcel writes them; changing one order without
         * the other would shift every value.
         */
        protected DeviceHash(Parcel in)
        {
            this.serverStatus = in.readString();
            this.serialNumber = in.readString();
            this.randomHash = in.readString();
            this.uid = in.readString();
        }

        /**
         * Lets Android rebuild a DeviceHash from a Parcel through the Parcel constructor.
         */
        public static final Creator<DeviceHash> CREATOR = new Creator<DeviceHash>()
        {
            @Override
            public DeviceHash createFromParcel(Parcel source)
            {
                return new DeviceHash(source);
            }

            @Override
            public DeviceHash[] newArray(int size)
            {
                return new DeviceHash[size];
            }
        };
    }

    /**
     * Klasa przechowująca informacje o urządzeniach dostępnych na lokalnej sieci.
     */
    public static class DeviceInfo implements Parcelable, Cloneable
    {
        public String serialNumber = ""; // To jest klucz wykorzystywany do identyfikacji urządzeń.
        public boolean dhcp = false;
        public String mac;
        public String ip = null;
        public String host; // ip hosta, z którego odpowiedź została przyjęta.
        public String mask;
        public String gateway;
        public String type = null;
        public String softwareVersion;
        public String hardwareVersion;
        /**
         * Replaced by handleResponse with a placeholder when a reply carries an empty name.
         */
        public String name = "no name";
        public String error = "";
        public boolean rfp = false;

        /**
         * Used by handleResponse, which fills the fields from the reply, and by clone.
         */
        protected DeviceInfo()
        {
        }

        /**
         * Field-by-field copy used by getDevicesCopy, so callers can read results without holding
         * devicesLock; the copied strings are immutable.
         */
        @Override
        protected DeviceInfo clone()
        {
            DeviceInfo n = new DeviceInfo();
            n.serialNumber = this.serialNumber;
            n.dhcp = this.dhcp;
            n.mac = this.mac;
            n.ip = this.ip;
            n.host = this.host;
            n.mask = this.mask;
            n.gateway = this.gateway;
            n.type = this.type;
            n.softwareVersion = this.softwareVersion;
            n.hardwareVersion = this.hardwareVersion;
            n.name = this.name;
            n.rfp = this.rfp;

            return n;
        }

        /**
         * Uses the same StringUtils.encodeSerial encoding that findDeviceByKey compares against.
         */
        public String getSerialTag()
        {
            return StringUtils.encodeSerial(serialNumber);
        }

        /**
         * Joins username and password with a colon into the Basic auth string and queries this
         * device's ip; any exception from fetchDeviceHash propagates to the caller.
         */
        public String fetchRandomHash(Context context, String username, String password) throws Exception
        {
            return DeviceFinder.fetchDeviceHash(context, ip, username + ":" + password).randomHash;
        }

        /**
         * Takes a prebuilt auth string and never throws: on any failure it sets error to empty and
         * returns an empty string.
         */
        public String fetchRandomHashSafe(Context context, String authString)
        {
            try
            {
                return DeviceFinder.fetchDeviceHash(context, ip, authString).randomHash;
            }
            catch(Exception e)
            {
                error = "";
                return "";
            }
        }


        @Override
        public int describeContents()
        {
            return 0;
        }

        /**
         * Booleans are written as bytes 1 or 0; the order here must match the Parcel constructor.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags)
        {
            dest.writeString(this.serialNumber);
            dest.writeByte(this.dhcp ? (byte)1 : (byte)0);
            dest.writeString(this.mac);
            dest.writeString(this.ip);
            dest.writeString(this.host);
            dest.writeString(this.mask);
            dest.writeString(this.gateway);
            dest.writeString(this.type);
            dest.writeString(this.softwareVersion);
            dest.writeString(this.hardwareVersion);
            dest.writeString(this.name);
            dest.writeByte(this.rfp ? (byte)1 : (byte)0);
        }

        protected DeviceInfo(Parcel in)
        {
            this.serialNumber = in.readString();
            this.dhcp = in.readByte() != 0;
            this.mac = in.readString();
            this.ip = in.readString();
            this.host = in.readString();
            this.mask = in.readString();
            this.gateway = in.readString();
            this.type = in.readString();
            this.softwareVersion = in.readString();
            this.hardwareVersion = in.readString();
            this.name = in.readString();
            this.rfp = in.readByte() != 0;
        }

        public static final Creator<DeviceInfo> CREATOR = new Creator<DeviceInfo>()
        {
            @Override
            public DeviceInfo createFromParcel(Parcel source)
            {
                return new DeviceInfo(source);
            }

            @Override
            public DeviceInfo[] newArray(int size)
            {
                return new DeviceInfo[size];
            }
        };
    }

    /**
     * Local port of broadcastSocket, sent in each query so replies come back to it; reassigned on
     * every openSockets call.
     */
    private int port;
    private DatagramSocket broadcastSocket;
    private DatagramSocket listenSocket;
    /**
     * Serialises sendDatagram so concurrent callers do not interleave socket creation and sending.
     */
    private final Object sendLock = new Object();
    /**
     * Guards adds, clears and reads of devices across the receiver threads, the search thread and
     * callers.
     */
    private final Object devicesLock = new Object();
    /**
     * Raw list holding DeviceInfo entries, iterated elsewhere through unchecked casts.
     */
    private ArrayList devices = new ArrayList<DeviceInfo>();
    /**
     * Rounds completed by the synchronous search; reset to zero at each start.
     */
    private int searchCount = 0;
    /**
     * True while a background search runs; stopBackgroundSearch clears it to end the loop, and
     * backgroundSearch clears it on exit.
     */
    private boolean searching = false;
    private Thread searchThread = null;
    /**
     * Reply types that handleResponse adds to the list; with null, every type is accepted.
     */
    private String[] acceptedTypes = new String[] { "wunda" };

    /**
     * Pobiera adres rozsyłania.
     * @return Adres rozsyłania.
     * @throws UnknownHostException
     */
    private InetAddress broadcastAddress() throws UnknownHostException
    {
        // The system property app.addr.discovery overrides the default limited-broadcast address
        // 255.255.255.255.
        return InetAddress.getByName(System.getProperty("app.addr.discovery", "255.255.255.255"));
    }

    /**
     * Wywoływana w tle po uruchomieniu wyszukiwania.
     */
    private void backgroundSearch(int minTicks, SearchCallback callback)
    {

        // If opening fails no query is sent, but the sockets are still closed and searching
        // cleared below.
        if (openSockets())
        {
            int count = minTicks;

            // Runs at most minTicks rounds of about 500 ms each, so minTicks 6 lasts roughly three
            // seconds; clearing searching ends it sooner.
            while(count > 0 && searching)
            {
                count--;
                sendDatagram("#getdevices.cgi?port=" + port);

                try
                {
                    // Gives devices time to reply before the tick callback; an interrupt only
                    // shortens this wait.
                    Thread.sleep(500);
                }
                catch(InterruptedException e)
                {
                }

                // Holding devicesLock keeps the receiver threads from adding devices while the
                // callback runs.
                synchronized (devicesLock)
                {
                    if (callback != null)
                        callback.onSearchTick();
                }
            }
        }

        // Closing the sockets is what makes both receiver threads return.
        closeSockets();
        searching = false;
    }

    /**
     * Metoda obsługująca przychodzące datagramy.
     */
    private void receiveBroadcast()
    {
        // One buffer is reused for every packet; replies longer than 2048 bytes are truncated by
        // DatagramSocket.receive.
        byte[] message = new byte[2048];

        while(true)
        {
            // The loop ends once closeSockets has closed the socket or set the field to null.
            DatagramSocket socket = broadcastSocket;

            if (socket == null || socket.isClosed())
                return;

            try
            {
                DatagramPacket packet = new DatagramPacket(message, message.length);

                if (!broadcastSocket.isClosed())
                {
                    // Blocks until a packet arrives; closing the socket makes receive throw, the
                    // exception is swallowed, and the next pass sees the closed socket and
                    // returns.
                    broadcastSocket.receive(packet);
                    // Decodes only the received length with the platform charset; the sender port
                    // passed on is this finder's own port.
                    handleResponse(new String(message, 0, packet.getLength()), packet.getAddress().getHostAddress(), port);
                }
            }
            catch(Exception e)
            {
            }
        }
    }

    /**
     * Odbiera datagramy przychodzące na port 15001.
     */
    private void receiveOnPort()
    {
        // Same loop as receiveBroadcast, bound to listenSocket on the fixed port 15001.
        byte[] message = new byte[2048];

        while(true)
        {
            DatagramSocket socket = listenSocket;

            if (socket == null || socket.isClosed())
                return;

            try
            {
                DatagramPacket packet = new DatagramPacket(message, message.length);

                if (!listenSocket.isClosed())
                {
                    listenSocket.receive(packet);
                    // Passes 15001 as the port, which handleResponse does not use.
                    handleResponse(new String(message, 0, packet.getLength()), packet.getAddress().getHostAddress(), 15001);
                }
            }
            catch(Exception e)
            {
            }
        }
    }

    /**
     * Parses one reply as XML and acts only when it holds exactly one hardware element: the entry
     * with that sn is updated, or a new one is created. A second reply with the same sn overwrites
     * the same entry's fields rather than adding another. Parse and I/O errors are printed and the
     * reply is dropped.
     */
    private void handleResponse(String message, String from, int senderPort)
    {
        try
        {
            DocumentBuilder b = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            ByteArrayInputStream is = new ByteArrayInputStream(message.getBytes());
            Document doc = b.parse(is);
            NodeList nl = doc.getElementsByTagName("hardware");

            if (nl.getLength() == 1) // Obsługiwany jest tylko pojedynczy element.
            {
                Element hardware = (Element) nl.item(0);
                // Szukam urządzenia po S/N.
                String sn = hardware.getAttribute("sn");
                // Serial number is the identity key of the list; an absent sn attribute matches
                // entries whose serialNumber is empty.
                DeviceInfo device = findBySerial(sn);

                if (device == null)
                {
                    device = new DeviceInfo();

                    // A new entry is stored only when its type attribute equals one of
                    // acceptedTypes; otherwise it is filled below but never added to the list.
                    if (this.acceptedTypes != null)
                    {
                        for (String type : acceptedTypes)
                        {
                            if (type.equals(hardware.getAttribute("type")))
                            {
                                synchronized (devicesLock)
                                {
                                    devices.add(device);
                                }
                            }
                        }
                    }
                    else
                    {
                        synchronized (devicesLock)
                        {
                            devices.add(device);
                        }
                    }
                }

                // Ustawiam stan urządzenia. Dotyczy to zarówno nowoznalezionych jak i istniejących.
                device.serialNumber = hardware.getAttribute("sn");
                device.mac = hardware.getAttribute("mac");
                device.ip = hardware.getAttribute("ip");
                device.host = from;
                device.mask = hardware.getAttribute("mask");
                device.gateway = hardware.getAttribute("gate");
                // dhcp and rfp are true only for the exact value "1"; a missing rfp attribute
                // gives false.
                device.dhcp = hardware.getAttribute("dhcp").equals("1");
                device.type = hardware.getAttribute("type");
                device.softwareVersion = hardware.getAttribute("softwareversion");
                device.hardwareVersion = hardware.getAttribute("hardwareversion");
                device.name = StringUtils.unescape(hardware.getAttribute("name"));
                device.rfp = hardware.hasAttribute("rfp") ? hardware.getAttribute("rfp").equals("1") : false;

                // An empty name, after unescaping, is shown with a placeholder.
                if (device.name == null || device.name.equals(""))
                    device.name = "< brak nazwy >";
            }
        }
        catch(ParserConfigurationException e)
        {
            e.printStackTrace();
        }
        catch(IOException e)
        {
            e.printStackTrace();
        }
        catch(SAXException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Sends an HTTP GET to /info.cgi on the device with Basic authorization from authString and 5
     * s connect and read timeouts. A 200 reply must hold exactly one hardware element with a
     * randomhash attribute to yield a DeviceHash; 401 and all other codes throw. Messages come
     * from string resources when context is given, otherwise plain keys, so tryFetchDeviceHash can
     * pass null.
     */
    public static DeviceHash fetchDeviceHash(Context context, String ip, String authString) throws Exception
    {
        Logger.debug("DeviceFinder", "Get hash(***): http://" + ip + "/info.cgi");
        URL url = new URL("http://" + ip + "/info.cgi");
        HttpURLConnection conn = (HttpURLConnection)url.openConnection();
        conn.setRequestProperty("Connection", "close");
        conn.setConnectTimeout(5000);
        conn.setReadTimeout(5000);
        // Uses the URL-safe Base64 alphabet without line wrapping; for authString "a:b" the header
        // is Basic YTpi.
        conn.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(authString.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP));
        conn.setRequestMethod("GET");
        conn.setDoInput(true);
        conn.connect();

        if (conn.getResponseCode() == 200)
        {
            DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            Document doc = builder.parse(conn.getInputStream());
            Logger.debug("DeviceFinder", "Request hash: " + url);

            NodeList nl = doc.getDocumentElement().getElementsByTagName("hardware");

            if (nl.getLength() == 1 && ((Element)nl.item(0)).hasAttribute("randomhash"))
            {
                Logger.debug("DeviceFinder", "Hash: " + ((Element)nl.item(0)));
                return new DeviceHash((Element)nl.item(0));
            }
            else if (context != null)
                throw new Exception(context.getString(R.string.unable_to_get_device_key));
            else
                throw new Exception("unable_to_get_device_key");
        }
        else if (conn.getResponseCode() == 401)
        {
            if (context != null)
                throw new Exception(context.getString(R.string.access_denied_to_local_device));
            else
                throw new Exception("access_denied_to_local_device");
        }

        // Any other status ends here, so a 500 reply gives the message Error: 500.
        throw new Exception("Error: " + conn.getResponseCode());
    }


    /**
     * Returns null on every failure, including 401, so callers cannot tell the causes apart.
     */
    public static DeviceHash tryFetchDeviceHash(String ip, String authString)
    {
        try
        {
            return fetchDeviceHash(null, ip, authString);
        }
        catch(Exception e)
        {
            return null;
        }
    }


    /**
     * Otwiera gniazdo nadawcze.
     * @return Zwraca wartość true, jeżeli udało się otworzyć gniazdo.
     */
    private boolean openSockets()
    {
        // Binds broadcastSocket to an ephemeral port and starts receiveBroadcast, then tries port
        // 15001 for receiveOnPort. Failing to bind 15001 is only printed and still returns true;
        // false comes only from the ephemeral socket failing.
        try
        {
            broadcastSocket = new DatagramSocket();
            port = broadcastSocket.getLocalPort();
            new Thread(() -> receiveBroadcast()).start();

            try
            {
                listenSocket = new DatagramSocket(15001);
                new Thread(() -> receiveOnPort()).start();
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }

            return true;
        }
        catch(Exception e)
        {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Each close has its own try so a null or failing socket does not leave the other open;
     * nulling the fields afterwards lets the receiver loops exit.
     */
    private void closeSockets()
    {
        try
        {
            listenSocket.close();
        }
        catch(Exception e)
        {
        }

        try
        {
            broadcastSocket.close();
        }
        catch(Exception e)
        {
        }


        listenSocket = null;
        broadcastSocket = null;
    }

    /**
     * Czyści listę urządzeń.
     */
    public void clearDevices()
    {
        synchronized (devicesLock)
        {
            devices.clear();
        }
    }

    /**
     * Szuka urządzenia po numerze seryjnym (fabrycznym).
     * @param serial Numer fabryczny (S/N) urządzenia.
     * @return Zwraca informacje o wyszukanym urządzeniu, jeżeli takie zostało znalezione lub null, jeżeli nie zosało znalezione.
     */
    public DeviceInfo findBySerial(String serial)
    {
        synchronized (devicesLock)
        {
            for(DeviceInfo i : (ArrayList<DeviceInfo>)devices)
            {
                // Returns the first match; entries built here always have a non-null serialNumber,
                // since getAttribute returns a string.
                if (i.serialNumber.equals(serial))
                    return i;
            }

            return null;
        }
    }

    /**
     * Matches by the encoded serial, the value getSerialTag produces; returns null when nothing
     * matches.
     */
    public DeviceInfo findDeviceByKey(String staticKey)
    {
        for(DeviceInfo i : (ArrayList<DeviceInfo>)devices)
        {
            if (StringUtils.encodeSerial(i.serialNumber).equals(staticKey))
                return i;
        }

        return null;
    }

    /**
     * Kopiuje aktualą listę wykrytych w sieci urządzeń.
     * @return Tablica nowych obiektów  opisujących urządzenia. Zmiany w obiektach tablicy i wewnątrz elementów nie mają odzwierciedlenia w oryginalnym zbiorze wewnątrz klasy DeviceFinder.
     */
    public ArrayList getDevicesCopy()
    {
        // Copies under devicesLock so the snapshot is consistent with adds from the receiver
        // threads.
        synchronized (devicesLock)
        {
            ArrayList out = new ArrayList<DeviceInfo>();

            for(DeviceInfo d : (ArrayList<DeviceInfo>)devices)
            {
                out.add(d.clone());
            }

            return out;
        }
    }

    /**
     * Metoda do komunikacji synchronicznej z wyszukiwarką.
     * @param count Ilość stuknięć.
     * @param time Ilość milisekund między stuknięciami.
     */
    public void search(int count, int time)
    {
        // Blocks the caller's thread for count rounds, each a broadcast then a sleep of time ms,
        // so count 4 with time 250 takes about one second; replies arrive on the receiver threads
        // meanwhile.
        searchCount = 0;

        if (openSockets())
        {
            while(searchCount < count)
            {

                searchCount++;
                sendDatagram("#getdevices.cgi?port=" + port);

                try
                {
                    Thread.sleep(time);
                }
                catch(InterruptedException e)
                {
                    e.printStackTrace();
                }
            }
        }

        closeSockets();
    }

    /**
     * Wysyła datagram do wszystkich dostępnych w sieci urządzeń jako UDP/IP broadcast.
     * @param msg Treść datagramu.
     */
    public void sendDatagram(String msg)
    {
        try
        {
            synchronized (sendLock)
            {
                byte[] data = msg.getBytes();
                // A fresh broadcast-enabled socket per call, so sending works even without
                // openSockets; replies go to the port named in the message, not to this socket.
                DatagramSocket socket = new DatagramSocket();
                socket.setBroadcast(true);
                // Destination port comes from app.port.discovery, default 15000; a non-numeric
                // value throws and the send is silently skipped.
                socket.send(new DatagramPacket(data, data.length, broadcastAddress(), Integer.parseInt(System.getProperty("app.port.discovery", "15000"))));
                socket.close();
            }
        }
        catch(Exception e)
        {
        }
    }

    /**
     * Uruchamia wyszukiwanie w tle.
     */
    public void startBackgroundSearch2(int minTicks, SearchCallback callback)
    {
        Logger.debug("DeviceFinder", "startBackgroundSearch(): background_search = " + searching);

        // Only one background search runs at a time; a call made while searching is ignored,
        // callback included.
        if (!searching)
        {
            searching = true;
            searchThread = new Thread(() -> backgroundSearch(minTicks, callback));
            searchThread.start();
        }
    }

    /**
     * Zatrzymuje wyszukiwanie w tle.
     */
    public void stopBackgroundSearch()
    {
        // Only flags the loop, which ends after its current sleep and then closes the sockets.
        searching = false;
    }
}
