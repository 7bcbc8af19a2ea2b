/*
 * Abstract base that owns an ApiClient built from the given context and a cached WundaDevice that
 * subclasses fill in and clearDevices drops. needsUpdate looks at a DeviceApi snapshot to decide
 * whether fresh data must be fetched. The three list hooks are empty here, so subclasses override
 * only the device list screen events they care about.
 */
package app.device;

import android.content.Context;

import com.teldevio.android.app.DeviceListActivity;
import com.teldevio.android.app.api.DeviceApi;
import com.teldevio.android.app.api.DeviceInfo;
import com.teldevio.android.app.api.WundaDevice;

import java.text.SimpleDateFormat;
import java.util.Date;

abstract public class ApiBase
    {
    protected ApiClient api;
    protected WundaDevice devices;
    protected Context context;


    public ApiBase (Context context)
        {
        this.context = context;
        api = new ApiClient(context);
        }


    public String getVersion ()
        {
        SimpleDateFormat dateFormat=new SimpleDateFormat ("yyMMddHH");
        // The fixed millisecond timestamp is formatted with the device's default time zone, so the
        // hour part can differ between phones; the build suffix is appended unchanged.
        return dateFormat.format (new Date (1690890653120L))+"-1.1.0.46 (302)";
        }

    public WundaDevice getDevices ()
        {
        return devices;
        }

    /**
     * Returns true when there is no snapshot or when any device looks stale. Component ids run
     * from getRoomStartVid() for getRoomsSize() entries, and plain devices use ids 1 up to
     * getRoomStartVid()-1. Example: with a room start of 10 and a size of 3, ids 10, 11 and 12 are
     * checked against "enable" and then ids 1 to 9 against "s". Missing ids are skipped, and the
     * first match returns at once.
     */
    public boolean needsUpdate (DeviceApi deviceApi)
        { // Sprawdzenie czy wymagana jest aktualizacja
        if (deviceApi == null)
            { // Brak danych, od razu aktualizacja
            return true;
            }

        //////////////////////////////////////////
        // Komponenty

        for (int vi=deviceApi.getRoomStartVid();vi<deviceApi.getRoomStartVid()+deviceApi.getRoomsSize();vi++)
            { // Sprawdzanie wartości "enable" wszystkich komponentów
            DeviceInfo dd=deviceApi.findDevice(vi);
            // 255 is passed as the fallback, so only a value parsed below 255 counts as needing an
            // update.
            if (dd!=null && dd.findEntry("enable").parseIntValue(255)<255)
                {
                return true;
                }
            }

        //////////////////////////////////////////
        // Urzadzenia

        for (int vi=1;vi<deviceApi.getRoomStartVid();vi++)
            { // Sprawdzanie urządzeń
            DeviceInfo dd=deviceApi.findDevice(vi);

            // The fallback is 0 here, so any parsed non-zero "s" value triggers an update.
            if (dd!=null && dd.findEntry("s").parseIntValue(0)!=0)
                {
                return true;
                }
            }

        return(false);
        }

    /**
     * Empty by default; ApiBase never calls these itself.
     */
    public void onListStart (DeviceListActivity deviceListActivity)
        {

        }

    public void onListRefresh (DeviceListActivity deviceListActivity)
        {

        }

    public void onListEnd (DeviceListActivity deviceListActivity)
        {

        }

    public void clearDevices ()
        {
        devices=null;
        }
}
