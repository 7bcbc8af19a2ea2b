/*
 * Keeps the device list shown by DeviceListActivity by combining a server list, fetched through
 * the API client, with devices found by a DeviceFinder local search. refreshList clears both
 * sources and runs fetchList on a new thread. fetchList downloads and parses the XML list, caches
 * it to a per-login file, merges the local finds and asks the activity to redraw on the UI thread.
 * The devices list is guarded by lock and handed out as sorted clones. offlineMode and
 * serverListReady are plain fields that worker threads also write. onResume rescans the local
 * network only after a fetch has completed.
 */
package com.teldevio.android.app.api;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.teldevio.android.app.DeviceListActivity;
import com.teldevio.android.app.MyApp;

import app.device.DeviceItem;
import app.device.UserPrivilege;
import app.util2.Logger;
import app.util2.StringUtils;

import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class DeviceListModel {
   /**
    * Guards every read and write of devices, including the moment downloadList swaps in a new
    * list.
    */
   private final Object lock;
   private final String logTag = "DeviceListModel";
   private final DeviceFinder repository = new DeviceFinder();
   /**
    * Holds DeviceItem entries. downloadList replaces the whole reference, so callers get clones
    * from getDevices rather than this list.
    */
   private ArrayList devices;
   // 0 = online, 1 = offline chosen by the user, 2 = offline forced by missing network
   private int offlineMode;
   /**
    * fetchList sets this only at its end. mergeIfReady and onResume check it, so local search
    * results are merged on their own only after the server pass.
    */
   private boolean serverListReady;
   /**
    * Configured for UTC and Locale.ROOT, so its output does not depend on the phone's zone or
    * language.
    */
   private final SimpleDateFormat dateFormat;
   private DeviceListActivity activity;
   private SharedPreferences preferences;

   public DeviceListModel(DeviceListActivity activity) {
      this.lock = new Object();
      this.devices = new ArrayList();
      this.offlineMode = 0;
      this.serverListReady = false;
      this.dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT);
      this.dateFormat.setTimeZone(TimeZone.getTimeZone("utc"));
      this.activity = activity;
      this.preferences = PreferenceManager.getDefaultSharedPreferences(activity);
      // Only the user's choice (1) is persisted. The forced state (2) is worked out again on each
      // refreshList.
      if (this.preferences.getBoolean("OFFLINE_MODE", false)) {
         this.offlineMode = 1;
      }

   }

   /**
    * Worker threads call this, and activity views may only be touched on the main thread.
    */
   private void notifyUi() {
      this.activity.runOnUiThread(() -> {
         this.refreshActivity();
      });
   }

   private void postError(final String message) {
      this.activity.runOnUiThread(() -> {
         this.showError(message);
      });
   }

   /**
    * Replaces all contents with one fixed entry whose id is -2. refreshList uses it when the API
    * client is in a demo session.
    */
   private void addDemoDevice() {
      synchronized(this.lock) {
         this.devices.clear();
         DeviceItem demo = new DeviceItem();
         demo.id = -2;
         demo.name = "Demo";
         demo.ownerName = "Demo";
         demo.type = "wunda";
         demo.hardVersion = "4.0";
         demo.textId = "wunda";
         demo.softVersion = "1.0.0.0";
         demo.privileges = UserPrivilege.owner;
         demo.transferCodeActive = false;
         demo.serverState = 2;
         this.devices.add(demo);
      }
   }

   /**
    * Each local find is matched to an entry by comparing its serial tag with textId. Unknown finds
    * are appended with fields copied from the find. In both cases ip and localState 1 are written,
    * so a server entry gains the local address. Example: the list holds A, the search found A and
    * B, so A is updated, B is appended and the size becomes 2.
    */
   private void mergeRepository() {
      synchronized(this.lock) {
         Iterator iterator = this.repository.getDevicesCopy().iterator();

         while(true) {
            if (!iterator.hasNext()) {
               break;
            }

            DeviceFinder.DeviceInfo info = (DeviceFinder.DeviceInfo)iterator.next();
            DeviceItem device = this.findDevice(info.getSerialTag());
            if (device == null) {
               device = new DeviceItem();
               device.type = info.type;
               device.name = info.name;
               device.textId = info.getSerialTag();
               device.softVersion = info.softwareVersion;
               device.hardVersion = info.hardwareVersion;
               device.readyForPairing = info.rfp;
               this.devices.add(device);
            }

            device.ip = info.ip;
            device.localState = 1;
         }

      }
   }

   /**
    * Walks from the end so that removing index i cannot shift entries not yet visited. Entries
    * with serverState 0 are dropped. The rest lose their local address and localState, so the next
    * merge marks again only what the new search actually sees.
    */
   private void removeStaleDevices() {
      synchronized(this.lock) {
         for(int index = this.devices.size() - 1; index >= 0; --index) {
            if (((DeviceItem)this.devices.get(index)).serverState == 0) {
               this.devices.remove(this.devices.get(index));
            } else {
               ((DeviceItem)this.devices.get(index)).ip = "";
               ((DeviceItem)this.devices.get(index)).localState = 0;
            }
         }

      }
   }

   /**
    * Linear scan returning the first entry with an equal textId, or null. mergeRepository calls it
    * while already holding lock; Java monitors are reentrant, so this does not block.
    */
   private DeviceItem findDevice(String textId) {
      synchronized(this.lock) {
         Iterator iterator = this.devices.iterator();

         DeviceItem device;
         do {
            if (!iterator.hasNext()) {
               return null;
            }

            device = (DeviceItem)iterator.next();
         } while(!device.textId.equals(textId));

         return device;
      }
   }

   /**
    * The name includes the client login, so each account reads back only its own cached list.
    */
   private String cacheFileName() {
      return MyApp.getApiClient().getClientLogin() + "-devlist.xml";
   }

   /**
    * Runs on the demo thread and redraws one second after the first redraw. An interruption is
    * only printed, and the redraw still happens.
    */
   private void delayedNotify() {
      try {
         Thread.sleep(1000L);
      } catch (InterruptedException e) {
         e.printStackTrace();
      }

      this.notifyUi();
   }

   private void mergeAndNotify() {
      this.mergeRepository();
      this.notifyUi();
   }

   /**
    * Callback of the search started alongside the download. If it fires before serverListReady is
    * set, nothing merges here, and fetchList's own mergeRepository picks up the finds instead.
    */
   private void mergeIfReady() {
      if (this.serverListReady) {
         this.mergeRepository();
         this.notifyUi();
      }

   }

   /**
    * When offline (1 or 2) there is no server call, only a search with 10 whose callback merges
    * and redraws. When online, a search with 4 runs while the list downloads. On success, the
    * finds present so far are merged and the list sorted. notifyUi is called before
    * serverListReady turns true.
    */
   private void fetchList(boolean forceRefresh) {
      if (this.offlineMode != 0) {
         this.activity.dismissWelcomeDialog();
         if (StringUtils.hasLocalNetwork(this.activity)) {
            this.repository.startBackgroundSearch2(10, () -> {
               this.mergeAndNotify();
            });
         }
      } else {
         if (StringUtils.hasLocalNetwork(this.activity)) {
            this.repository.startBackgroundSearch2(4, () -> {
               this.mergeIfReady();
            });
         }

         Logger.info("DeviceListModel", "Pobieranie listy z serwera.");
         // True also when downloadList switched to forced offline. devices then stays as
         // refreshList cleared it, and the merge adds only local finds.
         if (this.downloadList(forceRefresh, false)) {
            Logger.info("DeviceListModel", "Lista z serwera gotowa.");
            this.mergeRepository();
            Logger.info("DeviceListModel", "Listy połączone.");
            synchronized(this.lock) {
               Collections.sort(this.devices);
            }
         }

         Logger.info("DeviceListModel", "Odświeżenie.");
      }

      this.notifyUi();
      this.serverListReady = true;
   }

   /**
    * Used by onResume: drops local-only entries, clears old addresses, then merges the fresh
    * finds.
    */
   private void purgeAndMerge() {
      this.removeStaleDevices();
      this.mergeRepository();
      this.notifyUi();
   }

   private void refreshActivity() {
      this.activity.updateDeviceList();
   }

   private void showError(String message) {
      this.activity.onListUpdateError(message);
   }

   /**
    * Creates one DeviceItem for each device element anywhere in the document, sorted by
    * DeviceItem's natural order. It leaves devices alone, so the caller decides whether to install
    * or return the result.
    */
   private ArrayList parseDevices(Document document) {
      ArrayList list = new ArrayList();
      Logger.info("DeviceListModel", "Data serwera: " + document.getDocumentElement().getAttribute("date"));
      NodeList nodes = document.getElementsByTagName("device");

      for(int index = 0; index < nodes.getLength(); ++index) {
         Element element = (Element)nodes.item(index);
         DeviceItem device = new DeviceItem();
         device.readFromXml(element);
         list.add(device);
      }

      Collections.sort(list);
      return list;
   }

   /**
    * loginSilent receives !forceRefresh, so a forced refresh passes false and a retry without
    * force passes true. The fetched document is written to the cache file, where failures are only
    * logged, and then installed as devices.
    */
   private boolean downloadList(boolean forceRefresh, boolean relogin) {
      try {
         if (forceRefresh || relogin) {
            MyApp.getApiClient().loginSilent(!forceRefresh);
         }

         this.activity.dismissWelcomeDialog();
         Document document = MyApp.getApiClient().getDeviceList(false);

         try {
            DOMSource source = new DOMSource(document);
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            // Mode 0 is Context.MODE_PRIVATE, which replaces any earlier cache file.
            transformer.transform(source, new StreamResult(this.activity.openFileOutput(this.cacheFileName(), 0)));
            Logger.info("DeviceListModel", "Zapis do pliku listy urządzeń.");
         } catch (Exception e) {
            Logger.error("DeviceListModel", "Zapis do pliku z błędem: " + e.getLocalizedMessage());
            e.printStackTrace();
         }

         synchronized(this.lock) {
            this.devices = this.parseDevices(document);
            return true;
         }
      } catch (ApiException e) {
         Logger.error("DeviceListModel", "Error: " + e.localize(this.activity) + ", is Online: " + StringUtils.isOnline(this.activity));
         // 32772: not logged in, retry once after logging in; 28673: socket timeout
         if (!relogin && e.errorCode == 32772L) {
            Logger.info("DeviceListModel", "Nie zalogowano, spróbujemy sie najpierw zalogować");
            return this.downloadList(forceRefresh, true);
         } else if (e.errorCode == 28673L) {
            // Returning true lets fetchList carry on with merging the local finds while devices is
            // left unchanged.
            this.offlineMode = 2;
            Logger.error("DeviceListModel", "Timeout z socketem, trzeba przejść na stryb offline");
            return true;
         } else if (!StringUtils.isOnline(this.activity)) {
            this.offlineMode = 2;
            Logger.error("DeviceListModel", "Timeout z socketem, trzeba przejść na tryb offline");
            return true;
         } else {
            // Any other error is shown in the activity. False makes fetchList skip the merge and
            // sort.
            this.postError(e.localize(this.activity));
            return false;
         }
      } catch (Exception e) {
         e.printStackTrace();
         Logger.info("DeviceListModel", "TUTAJ");
         return false;
      }
   }

   /**
    * Choosing online stores 0 even without a network; the next refreshList then turns it into 2.
    */
   public void setOfflineMode(boolean offline) {
      this.offlineMode = offline ? 1 : 0;
      this.preferences.edit().putBoolean("OFFLINE_MODE", offline).apply();
   }

   public void cancelPending() {
      this.repository.stopBackgroundSearch();
   }

   public int getOfflineMode() {
      return this.offlineMode;
   }

   /**
    * Sorts the shared list in place under the lock and returns a shallow clone, so callers can
    * iterate while other threads change devices.
    */
   public ArrayList getDevices() {
      synchronized(this.lock) {
         Collections.sort(this.devices);
         return (ArrayList)this.devices.clone();
      }
   }

   /**
    * Reads back the file downloadList wrote for the current login. It returns an empty list when
    * the login is empty or on any failure such as a missing file or bad XML. Every entry gets
    * serverState 1, and devices is not touched.
    */
   public ArrayList loadCachedDevices() {
      try {
         if (!MyApp.getApiClient().getClientLogin().isEmpty()) {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = factory.newDocumentBuilder();
            FileInputStream input = this.activity.openFileInput(this.cacheFileName());
            Document document = builder.parse(input);
            ArrayList list = this.parseDevices(document);
            Iterator iterator = list.iterator();

            while(iterator.hasNext()) {
               DeviceItem device = (DeviceItem)iterator.next();
               device.serverState = 1;
            }

            return list;
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

      return new ArrayList();
   }

   /**
    * Demo sessions redraw at once and again after one second. Otherwise both sources are cleared,
    * offlineMode is updated, and serverListReady is reset before the fetch thread starts, so an
    * onResume in between does not rescan.
    */
   public void refreshList(final boolean forceRefresh) {
      if (MyApp.getApiClient().isDemo()) {
         this.addDemoDevice();
         this.notifyUi();
         (new Thread(() -> {
            this.delayedNotify();
         })).start();
      } else {
         boolean online = StringUtils.isOnline(this.activity);
         synchronized(this.lock) {
            this.devices.clear();
         }
         this.repository.clearDevices();
         // 0 with no network becomes 2. A stored 2 becomes 0, so fetchList tries the server again
         // and can set 2 once more on a timeout or with no connection. A user choice of 1 is left
         // as it is.
         if (this.offlineMode == 0 && !online) {
            Logger.info("DeviceListModel", "Tryb offline bo nie ma sieci.");
            this.offlineMode = 2;
         } else if (this.offlineMode == 2) {
            Logger.info("DeviceListModel", "Tryb online, sieć wróciła.");
            this.offlineMode = 0;
         }

         Logger.info("DeviceListModel", "refreshList(): offline_mode = " + this.offlineMode + ", is online: " + online + ", force_refresh: " + forceRefresh);
         this.serverListReady = false;
         (new Thread(() -> {
            this.fetchList(forceRefresh);
         })).start();
      }
   }

   /**
    * Acts only after a fetch has completed. With a local network it clears the search results and
    * rescans; without one it just drops stale entries and redraws.
    */
   public void onResume() {
      Logger.info("DeviceListModel", "onResume(), server_list_ready: " + this.serverListReady);
      if (this.serverListReady) {
         this.repository.clearDevices();
         if (StringUtils.hasLocalNetwork(this.activity)) {
            this.repository.startBackgroundSearch2(4, () -> {
               this.purgeAndMerge();
            });
         } else {
            this.removeStaleDevices();
            this.notifyUi();
         }

      }
   }
}
