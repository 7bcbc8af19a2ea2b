/*
 * HTTP client for an XML cloud API. Every call goes through request, which always POSTs, checks
 * the HTTP code and the api-status header, and turns every failure into ApiException. requestXml
 * and getXml then parse the body into a DOM. The server session is the PHPSESSID cookie, held in
 * one static CookieManager that is installed as the process-wide default handler. login fills the
 * client fields and saveSession writes them with the cookie to SharedPreferences, and the
 * constructor reads them back. The stored api_autologin value (1 password, 2 Google, 0 or 3 off)
 * tells loginSilent how to sign in again.
 */
package app.device;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.teldevio.android.app.MyApp;
import com.teldevio.android.app.api.ApiException;
import com.wundasmart.app.R;

import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import app.util2.Logger;
import app.util2.StringUtils;
import pl.dorbezo.android.remotelog.RemoteLogger;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class ApiClient
    {

     public enum PairMode
         {
         Unknow, Hash, UTID
         }

     /**
      * Can be overridden by a system property. It ends in "?", so each call appends a command name
      * and then "&name=value" pairs.
      */
     public static String baseUrl=System.getProperty ("app.url.cloud", "https://backend.example/api/1.1/?");
     /**
      * Static, so every ApiClient shares one session; logout swaps in a new manager for all of
      * them.
      */
     private static CookieManager cookieManager=new CookieManager();
     private SharedPreferences prefs;

     private long clientId=0;
     private String clientName="", clientLogin="", clientAttrs="";
     private int smsMethod=0;
     private float smsBalance=0;

     /**
      * Weak, so the client does not keep the context alive; loginSilent does nothing once it has
      * been collected.
      */
     protected WeakReference contextRef;

     public ApiClient (Context context)
         {
         contextRef=new WeakReference<Context>(context);
         prefs=PreferenceManager.getDefaultSharedPreferences (context);
         // Installed before restoreSession so that the restored cookie is sent by every later
         // HttpURLConnection in the process.
         CookieHandler.setDefault (cookieManager);

         boolean has_session=restoreSession ();
         Logger.debug ("ApiMobile", "New API. Session z pliku: "+has_session+" : "+getSessionId ());

         if (has_session)
             {
             try
                 {
                 // Failures here are ignored so that crash reporting can never stop the client
                 // from being built.
                 FirebaseCrashlytics.getInstance ().setUserId (Long.toString(clientId));
                 }
             catch (Exception e)
                 {
                 }
             }
         }

     /**
      * Any parser or I/O failure while reading the body is logged and rethrown as one fixed
      * ApiException code, so callers only ever handle ApiException.
      */
     private Document requestXml (String url_query, byte[] post) throws ApiException
         { // Tworzenie quary i wysylanie requestu
         try
             {
             InputStream I=request (url_query, post, null);
             DocumentBuilderFactory dbFac=DocumentBuilderFactory.newInstance ();
             DocumentBuilder docBuilder=dbFac.newDocumentBuilder ();
             Document d=docBuilder.parse (I);
             Logger.debug ("ApiMobile", "XML: " + StringUtils.xmlPreview (d, 200));
             return d;
             }
         catch (ParserConfigurationException | SAXException | IOException e)
             {
             e.printStackTrace ();
             Logger.error ("ApiMobile", "Nie poprawny XML: "+e.getMessage ());
             throw new ApiException (32781L);
             }
         }

     /**
      * Writes only when a PHPSESSID cookie is present; with no such cookie nothing is stored.
      * apply() writes in the background.
      */
     private void saveSession ()
         { // Zapisywanie danych o sesji
         for (HttpCookie c : cookieManager.getCookieStore ().getCookies ())
             {
             if (c.getName ().equals ("PHPSESSID"))
                 {
                 prefs.edit ()
                     .putString ("CFG_SESSION", c.getValue ())
                     .putString ("CFG_SESSION_DOMAIN", c.getDomain ())
                     .putString ("CFG_SESSION_PATH", c.getPath ())
                     .putLong ("CFG_SESSION_CLIENT_ID", clientId)
                     .putString ("CFG_SESSION_CLIENT_NAME", clientName)
                     .putString ("CFG_SESSION_CLIENT_LOGIN", clientLogin)
                     .putString ("CFG_SESSION_CLIENT_ATTRS", clientAttrs)
                     .apply ();
                 Logger.debug ("ApiMobile", "Sesja zapisana do pliku: "+c.getValue ());
                 }
             }
         }

     /**
      * Errors are printed and swallowed, so logging never throws to the caller. The returned
      * stream is not used.
      */
     private void sendLog (int type, String tag, String msg)
         {
         try
             {
             request (baseUrl+"log&type="+type+"&tag="+StringUtils.urlEncode (tag), msg.getBytes (StandardCharsets.UTF_8), "text/plain");
             }
         catch (Exception e)
             {
             e.printStackTrace ();
             }
         }

     /**
      * An empty stored value means there is no session; the cookie and the client fields are
      * loaded only when a value exists, and the cookie is added without a URI.
      */
     private boolean restoreSession ()
         { // Wczytywanie danych o sesji
         HttpCookie c=new HttpCookie ("PHPSESSID", prefs.getString ("CFG_SESSION", ""));
         c.setDomain (prefs.getString ("CFG_SESSION_DOMAIN", ""));
         c.setPath (prefs.getString ("CFG_SESSION_PATH", ""));
         if (!c.getValue ().isEmpty ())
             {
             cookieManager.getCookieStore ().add (null, c);
             clientId=prefs.getLong ("CFG_SESSION_CLIENT_ID", 0);
             clientName=prefs.getString ("CFG_SESSION_CLIENT_NAME", "");
             clientLogin=prefs.getString ("CFG_SESSION_CLIENT_LOGIN", "");
             clientAttrs=prefs.getString ("CFG_SESSION_CLIENT_ATTRS", "");
             return true;
             }
         return false;
         }

     /**
      * p is the form body that carries the credentials, and device details go in the query string.
      * Throws ApiException unless the root status is "ok" and there is exactly one client element.
      * A missing or non-numeric id raises NumberFormatException instead.
      */
     private boolean login (String p) throws ApiException
         {
         long tp1=System.currentTimeMillis ();

         String gcmToken=prefs.getString ("gcmToken", "");
         if (!gcmToken.equals (""))
             {
             // The push token goes in the body only when one has been saved by saveGcmToken.
             p+="&gcmtoken="+gcmToken;
             }

         String q=baseUrl+"login&app=android"
             +"&ver=1.1.0.46"
             +"&build=1690890653120"
             +"&device="+StringUtils.urlEncode (Build.BRAND)
             +"&model="+StringUtils.urlEncode (Build.MODEL)
             +"&product="+StringUtils.urlEncode (Build.PRODUCT)
             +"&sdk="+Build.VERSION.SDK_INT;

         DateFormat dateFormat=new SimpleDateFormat ("dd/MM/yyyy HH:mm");
         dateFormat.setTimeZone (TimeZone.getTimeZone ("UTC"));

         p+="&info="+StringUtils.urlEncode ("Android: "+Build.MODEL
             +", SDK: "+Build.VERSION.SDK_INT
             +", Build: 302 ("+dateFormat.format (new Date (1690890653120L))+")");
         Logger.debug ("ApiMobile", "Login: post length = "+p.length ());

          String board=Build.BOARD;
          String boot=Build.BOOTLOADER;
          String hw=Build.HARDWARE;
          String man=Build.MANUFACTURER;
          String type=Build.TYPE;
          String us=Build.USER;

         // Clearing the store makes the server start a new session; the default handler records
         // the new cookie from the response, and saveSession then persists it.
         cookieManager.getCookieStore ().removeAll ();

         Document doc=requestXml (q, p.getBytes (StandardCharsets.UTF_8));

         if (!doc.getDocumentElement ().getAttribute ("status").equals ("ok")
             || doc.getElementsByTagName ("client").getLength ()!=1)
             { // Blad w dekodowaniu
             throw new ApiException (32772L);
             }

         Element e=(Element)doc.getElementsByTagName ("client").item (0);

         clientName=StringUtils.unescape (e.getAttribute ("name"));
         clientLogin=StringUtils.unescape (e.getAttribute ("login"));
         clientAttrs=StringUtils.unescape (e.getAttribute ("attrs"));
         clientId=Long.parseLong (e.getAttribute ("id"));

         // Optional attributes default to 0 when absent.
         smsMethod= e.hasAttribute ("sms_method") ? Integer.parseInt (e.getAttribute ("sms_method")) : 0;
         smsBalance= e.hasAttribute ("sms_balance") ? Float.parseFloat (e.getAttribute ("sms_balance")) : 0f;

         Logger.debug ("ApiMobile", "Zalogowano: "+clientName+" Czas: "+(System.currentTimeMillis ()-tp1)+" ms");
         try
             {
             FirebaseCrashlytics.getInstance ().setUserId (Long.toString(clientId));
             }
         catch (Exception ee)
             {
             }
         // Remote logging is on when the attrs string contains "log" anywhere in it.
         RemoteLogger.setEnabled (clientAttrs.contains ("log"));
         saveSession ();
         return true;
         }

     /**
      * addDeviceByMode passes either hash or uid, and a null value leaves out its parameter. sn is
      * sent unencoded, and the name is trimmed and encoded with a limit of 64. ok is set from the
      * status alone, so if reading the device element fails the other fields keep their defaults.
      */
     private DeviceAddResult addDevice (String sn, String hash, String uid, String devname, boolean useIothub) throws ApiException
         {
         DeviceAddResult r=new DeviceAddResult ();
         Document d=getXml (baseUrl+"deviceadd&sn="+sn
             +(hash!=null ? "&hash="+StringUtils.urlEncode (hash.trim ()) : "")
             +(uid!=null ? "&uid="+StringUtils.urlEncode (uid.trim ()) : "")
             +"&iothub="+(useIothub?"1":"0")
             +"&name="+StringUtils.urlEncodeLimited (devname.trim (), 64));

         if (d.getDocumentElement ().getAttribute ("status").equals ("ok"))
             {
             r.ok=true;
             try
                 {
                 NodeList list=d.getDocumentElement ().getElementsByTagName ("device");
                 org.w3c.dom.Element e=(org.w3c.dom.Element)list.item (0);
                 r.devId=Integer.parseInt (e.getAttribute ("devid"));
                 r.updateRequired=e.getAttribute ("update_required").equals ("true");
                 r.minSoftVersion=e.getAttribute ("min_soft_version");
                 }
             catch (Exception e)
                 {
                 e.printStackTrace ();
                 }
             }

         return r;
         }


     /**
      * True only for status "ok"; transport and API errors arrive as ApiException.
      */
     public boolean removeDevice (int devid) throws ApiException
         {
         Document d=getXml (baseUrl+"deviceremove&id="+devid);
         return d.getDocumentElement ().getAttribute ("status").equals ("ok");
         }

     /**
      * Returns an empty string on every path that comes back; failures from the server surface as
      * ApiException.
      */
     public String restoreDevice (int devid, int uid) throws ApiException
         {
         Document d=getXml (baseUrl+"restore&id="+devid+"&oid="+uid);
         if (d.getDocumentElement ().getAttribute ("status").equals ("ok"))
             {
             try
                 {
                 NodeList list=d.getDocumentElement ().getElementsByTagName ("device");
                 org.w3c.dom.Element e=(org.w3c.dom.Element)list.item (0);
                 return "";
                 }
             catch (Exception e)
                 {
                 e.printStackTrace ();
                 }
             }

         return "";
         }


     /**
      * Gives the raw body for callers that parse it themselves; closing it is up to the caller.
      */
     public InputStream openStream (String url_query) throws ApiException
         {
         return request (url_query, null, null);
         }

     /**
      * Always POST, even with no body, with a 10 s connect and 20 s read timeout. A 200 or 201
      * still needs the api-status header. "ok" returns the open body stream, which the caller
      * owns. Any other value throws with the numeric code from api-status-code; if that header is
      * missing, parseLong throws NumberFormatException.
      */
     public InputStream request (String url_query, byte[] post, String content_type) throws ApiException
         { // Wysyłanie wiadomości do serwera
         Logger.debug ("ApiMobile", "REQUEST API: "+maskQuery (url_query)+", Post: "+(post!=null?post.length:"NULL"));
         try
             {
             HttpURLConnection hcon=(HttpURLConnection)new URL (url_query).openConnection ();

             hcon.setConnectTimeout (10000);
             hcon.setReadTimeout (20000);
             hcon.setRequestProperty ("User-Agent", "");
             hcon.setRequestMethod ("POST");
             hcon.setDoInput (true);
             hcon.setUseCaches (false);

             if (post!=null)
                 {
                 hcon.setDoOutput (true);
                 // The body is fully written before connect() and the response code are read, so
                 // the length must be fixed up front.
                 hcon.setFixedLengthStreamingMode (post.length);
                 if (content_type!=null)
                     {
                     hcon.setRequestProperty ("Content-Type", content_type);
                     }
                 hcon.setRequestProperty ("Content-Length", String.valueOf (post.length));

                 OutputStream out=hcon.getOutputStream ();
                 DataOutputStream dout=new DataOutputStream (out);
                 dout.write (post);
                 dout.flush ();

                 dout.close ();
                 out.close ();
                 }

             hcon.connect ();

             if (hcon.getResponseCode ()==200 || hcon.getResponseCode ()==201)
                 { // Status 200, lub 201
                 String status=hcon.getHeaderField ("api-status");
                 if (status!=null)
                     { // Jest status
                     if (status.equals ("ok"))
                         { // Wysyłanie inputStream z polecenia
                         return hcon.getInputStream ();
                         }
                     else
                         { // Nie ok odebrane od serwera
                         long e1=Long.parseLong (hcon.getHeaderField ("api-status-code"));
                         String e2=hcon.getHeaderField ("api-status-msg");
                         String body=StringUtils.streamToString (hcon.getInputStream (), "<empty>");
                         Logger.error ("ApiMobile", "API Error code: "+Long.toHexString (e1)+", Msg: "+e2+", Body: "+body+", Request: "+maskQuery (url_query));
                         throw new ApiException (e1, e2);
                         }
                     }
                 else
                     { // Brak statusu w nagłówku
                     try
                         {
                         FirebaseCrashlytics.getInstance ().log ("No status in header. Request: "+maskQuery (url_query));
                         }
                     catch (Exception e)
                         {
                         }
                     throw new ApiException (32768L, "Wrong status");
                     }
                 }
             else if (hcon.getResponseCode ()==403)
                 { // Brak dostępu
                 Logger.error ("ApiMobile", "API Serwer return StatusCode 403");
                 throw new ApiException (33024L);
                 }
             else if (hcon.getResponseCode ()==404)
                 { // Brak strony
                 Logger.error ("ApiMobile", "API Serwer return StatusCode 404");
                 throw new ApiException (28673L, "HTTP Status Code: "+hcon.getResponseCode ());
                 }
             else if (hcon.getResponseCode ()==426)
                 { // Wymagana aktualizacja
                 Logger.error ("ApiMobile", "API Serwer return StatusCode 426");
                 throw new ApiException (33026L);
                 }
             else
                 { // Pozostałe kody HTTP
                 // For error statuses HttpURLConnection.getInputStream throws before this message
                 // is built, so the IOException handler below does the mapping, using the same
                 // code.
                 Logger.error ("ApiMobile", "HTTP Status Code: "+hcon.getResponseCode ()+" BODY: "+StringUtils.streamToString (hcon.getInputStream (), "<empty>"));
                 throw new ApiException (28673L, "HTTP Status Code: "+hcon.getResponseCode ());
                 }
             }
         catch (ProtocolException e)
             {
             Logger.error ("ApiMobile", "ProtocolException: "+e.getMessage ()+", Request: "+maskQuery (url_query));
             throw new ApiException (28673L, e.getMessage ());
             }
         catch (IOException e)
             {
             Logger.error ("ApiMobile", "IOException: "+e.getMessage ()+", Request: "+maskQuery (url_query));
             throw new ApiException (28673L, e.getMessage ());
             }
         }

     public Document getXml (String url_query) throws ApiException
         {
         return requestXml (url_query, null);
         }

     /**
      * Masks the value after every "pass=" up to the next "&", which also covers "oldpass=".
      * Example: "...&pass=x1&lang=en" becomes "...&pass=***&lang=en".
      */
     private static String maskQuery (String q)
         {
         return q==null ? null : q.replaceAll ("(pass=)[^&]*", "$1***");
         }


     /**
      * Starts a new thread on every call and never waits for it.
      */
     public void sendLogAsync (int type, String tag, String msg)
         {
         new Thread (() -> sendLog (type, tag, msg)).start ();
         }


     public Document getConfig (int devId, String version) throws ApiException
         {
         return getXml (baseUrl+"getconfig&id="+devId+"&sv="+version);
         }


     public Document share (int devId, String params) throws ApiException
         {
         String req=baseUrl+"share&id="+devId;
         // params are appended as given, so they must already be URL-encoded; an empty string adds
         // nothing.
         if (!params.isEmpty ()) req+="&"+params;
         return getXml (req);
         }


     public Document manageGa (int devId, int command) throws ApiException
         {
         return getXml (baseUrl+"gamanage&id="+devId+"&cmd="+command);
         }

     public boolean setDeviceParams (int devid, String name, int icon) throws ApiException
         {
         // The name is encoded with a limit of 32, unlike the 64 used when a device is added.
         Document d=getXml (baseUrl+"setdeviceparams&id="+devid+"&name="+ StringUtils.urlEncodeLimited (name, 32)+"&icon="+icon);
         return d.getDocumentElement().getAttribute ("status").equals ("ok");
         }


     /**
      * Read by the next login call, not sent on its own.
      */
     public void saveGcmToken (String token)
         {
         prefs.edit ()
             .putString ("gcmToken", token)
             .apply ();
         }


     /**
      * A null pass stores an empty password and turns silent login off (0); any other value stores
      * it with mode 1.
      */
     public void saveCredentials (String user, String pass)
         { // Zapisanie danych do logowania
         prefs.edit ()
             .putString ("api_email", user)
             .putString ("api_password", pass!=null ? pass : "")
             .putInt ("api_autologin", pass!=null ? 1 : 0)
             .apply ();
         }

     public boolean confirmAccount (String mail, String hash) throws ApiException
         {
         Document d=getXml (baseUrl+"confirmaccount&user="+StringUtils.urlEncode (mail)+"&hash="+StringUtils.urlEncode (hash));
         return d.getDocumentElement ().getAttribute ("status").equals ("ok");
         }

     public boolean createAccount (String mail, String pass, String name, String lang) throws ApiException
         {
         Document d=getXml (baseUrl+"createaccount&user="+StringUtils.urlEncode (mail.trim ())
             +"&pass="+StringUtils.urlEncode (pass)
             +"&name="+StringUtils.urlEncode (name.trim ())
             +"&lang="+StringUtils.urlEncode (lang));
         return d.getDocumentElement ().getAttribute ("status").equals ("ok");
         }

     public boolean modifyAccount (String mail, String passOld, String passNew, String name, String lang) throws ApiException
         {
         // oldpass and pass are sent only when passNew is non-null, and passOld is used only then.
         Document d=getXml (baseUrl+"modify_account&user="+StringUtils.urlEncode (name)
             +(passNew==null?"":"&oldpass="+StringUtils.urlEncode (passOld)+"&pass="+StringUtils.urlEncode (passNew))
             +"&name="+StringUtils.urlEncode (name.trim ())
             +"&lang="+StringUtils.urlEncode (lang));
         if (d.getDocumentElement ().getAttribute ("status").equals ("ok"))
             {
             // Only the in-memory name changes; saveSession is not called, so the stored client
             // name stays as it was until the next login. The new password is saved so that silent
             // login keeps working.
             clientName=name;
             if (passNew!=null)
                 {
                 prefs.edit ().putString ("api_password", passNew).apply ();
                 }
             return true;
             }
         else
             {
             return false;
             }
         }

     public String getClientAttrs ()
         {
         return clientAttrs;
         }

     public String getClientLogin ()
         {
         return clientLogin;
         }

     public String getClientName ()
         {
         return clientName;
         }


     public Document getDeviceList (boolean refresh) throws ApiException
         { // Pobranie listy urządzeń
         long tp1=System.currentTimeMillis ();
         // With refresh set, a bare "refresh_list" flag is added with no value.
         Document doc=getXml (baseUrl+"devicelist"+(refresh?"&refresh_list":""));
         Logger.debug ("ApiMobile", "Pobrano listę urządzeń. Czas: "+(System.currentTimeMillis ()-tp1)+" ms");
         return doc;
         }
     /**
      * The hash is trimmed and sent as uid. Returns true only when the root status is "ok" and the
      * first status element says device="online".
      */
     public boolean checkOnline (String sn, String hash, String keys) throws ApiException
         { // Sprawdzenie czy urządzenie jest online
         Document d=getXml (baseUrl+"devicecheck&sn="+sn+"&uid="+StringUtils.urlEncode (hash.trim ())
             +"&info="+StringUtils.urlEncode (keys));

         Logger.debug ("ApiMobile", "ONLINE: "+StringUtils.toXmlString (d));

         if (d.getDocumentElement ().getAttribute ("status").equals ("ok"))
             {
             Element e=(Element)d.getDocumentElement ().getElementsByTagName ("status").item (0);
             if (e.getAttribute ("device").equals ("online"))
                 {
                 return true;
                 }
             return false;
             }
         else return false;
         }



     public String getSessionId ()
         {
         for (HttpCookie c : cookieManager.getCookieStore ().getCookies ())
             {
             if (c.getName ().equals ("PHPSESSID"))
                 {
                 return c.getValue ();
                 }
             }
         // A marker for logs when no session cookie exists.
         return ("<EMPTY>");
         }



     /**
      * -1 is set only by the demo branch of loginStandard, so a demo account is never isLoggedIn,
      * and logout resets the id to 0.
      */
     public boolean isDemo ()
         { // Czy to konto demo
         return (clientId==-1);
         }

     public boolean isLoggedIn ()
         { // Czy zalogowany
         return (clientId>0);
         }

     public boolean isExpertMode ()
         { // Service accounts see the installer settings
         return (clientAttrs.contains ("service"));
         }

     public void setUpdatePending (boolean pending)
         { // A change waits to be sent to a hub
         prefs.edit ()
             .putBoolean ("CFG_UPDATE_PENDING", pending)
             .apply ();
         }

     public boolean areNotificationsEnabled ()
         { // Settings switch for device messages, on by default
         return (prefs.getBoolean ("notifications_new_message", true));
         }

     /**
      * Mode 2 is stored before the server call, so silent login will try Google again even if this
      * call fails. The token is appended as given.
      */
     public void loginGoogle (boolean skipScenario, String login_, String token) throws ApiException
         { // Zalogowanie przez Google
         Logger.debug ("ApiMobile", "Login google.");
         prefs.edit ()
             .putString ("api_email", login_)
             .putString ("api_password", "")
             .putInt ("api_autologin", 2)
             .apply ();

         login ((skipScenario ? "&skiplogin=t" : "")
             +"&token="+token
         );
         }

     /**
      * Makes blocking network and Play services calls, so it must run off the main thread. A
      * failed Google connection or sign-in returns quietly and leaves the client logged out.
      */
     public void loginSilent (boolean skipScenario) throws ApiException
         {   // Ciche logowanie
         Logger.debug ("ApiMobile", "Login silent type: "+prefs.getInt ("api_autologin", 0));

         Context ctx=(Context)contextRef.get ();

         if (ctx==null)
             {
             return;
             }

         // This reads the same default preferences file as prefs, through the live context.
         SharedPreferences sp=PreferenceManager.getDefaultSharedPreferences (ctx);

         int atype=sp.getInt ("api_autologin", 0);

         switch (atype)
             {
             case 1:
                 loginStandard (skipScenario, sp.getString ("api_email", ""), sp.getString ("api_password", ""));
                 break;

             case 2:
                 // The ID token is requested for the server client id from resources; the email
                 // becomes the stored api_email.
                 GoogleSignInOptions gso=new GoogleSignInOptions.Builder (GoogleSignInOptions.DEFAULT_SIGN_IN).requestIdToken (ctx.getString (R.string.server_client_id)).requestEmail ().build ();
                 GoogleApiClient mGoogleApiClient=new GoogleApiClient.Builder (ctx).addApi (Auth.GOOGLE_SIGN_IN_API, gso).build ();
                 if (mGoogleApiClient.blockingConnect ().isSuccess ())
                     {
                     GoogleSignInResult res=Auth.GoogleSignInApi.silentSignIn (mGoogleApiClient).await ();
                     if (res.isSuccess ())
                         {
                         String token=res.getSignInAccount ().getIdToken ();
                         loginGoogle (skipScenario, res.getSignInAccount ().getEmail (), token);
                         }
                     }
                 break;

             // Mode 0 (logout) and mode 3 (disableAutoLogin) both end here.
             default:
                 Logger.debug ("ApiMobile", "Logowanie ciche wyłączone.");
                 break;
             }
         }

     /**
      * The credentials and mode 1 are saved before any check. demo/demo, in any case, sets the
      * client fields locally and never contacts the server. An empty mail throws the same code as
      * a failed login, and the auth parameters are built by appServices.
      */
     public void loginStandard (boolean skipScenario, String mail, String pass) throws ApiException
         { // Zalogowanie do API dla podanych danych
         Logger.debug ("ApiMobile", "Login standard. Login: '"+mail+"'");

         prefs.edit ()
             .putString ("api_email", mail)
             .putString ("api_password", pass)
             .putInt ("api_autologin", 1)
             .apply ();

         if (mail.equalsIgnoreCase ("demo") && pass.equalsIgnoreCase ("demo"))
             {
             clientName="Demo";
             clientLogin="Demo";
             clientAttrs="demo";
             clientId=-1;
             }
         else
             {
             if (mail.isEmpty ())
                 {
                 throw new ApiException (32772L);
                 }
             else
                 {
                 login ((skipScenario ? "&skiplogin=t" : "")
                     +MyApp.appServices.buildAuthQuery (mail, pass)
                 );
                 }
             }
         }


     /**
      * A fresh CookieManager replaces the shared one and the default handler, which drops the
      * session cookie for every instance. saveSession then finds no cookie and writes nothing.
      * Removing CFG_SESSION makes restoreSession return false on the next start, so the stale
      * CFG_SESSION_CLIENT_* values are never read again.
      */
     public void logout (boolean removePass)
         { // Wylogowanie obiektu
         Logger.debug ("ApiMobile", "Logout");
         CookieManager cm=new CookieManager ();
         CookieHandler.setDefault (cookieManager=cm);

         clientName="";
         clientLogin="";
         clientId=0;
         clientAttrs="";

         saveSession ();

         SharedPreferences.Editor pe=prefs.edit ();
         pe.putInt ("api_autologin", 0);
         pe.remove ("CFG_SESSION");

         if (removePass)
             {
             pe.remove ("api_email");
             pe.remove ("api_password");
             }
         pe.apply ();
         }


     /**
      * Mode 3 falls to the default branch of loginSilent. clientId is left as it is, so isLoggedIn
      * does not change.
      */
     public void disableAutoLogin ()
         {
         clientName="";
         prefs.edit ()
             .putInt ("api_autologin", 3)
             .apply ();
         }

     /**
      * Hash sends the value as "hash" and UTID sends the same value as "uid"; Unknow throws.
      */
     public DeviceAddResult addDeviceByMode (PairMode mode, String sn, String hash, String name, boolean useIothub) throws ApiException
         {
         switch (mode)
             {
             case Hash: return addDevice (sn, hash, null, name, useIothub);
             case UTID: return addDevice (sn, null, hash, name, useIothub);
             }
         throw new ApiException ("Unknow pair mode");
         }

     public Document moveDevice (String gacode, String newname, int version) throws ApiException
         {
         // gacode is sent unencoded, a null name is left out, and a version of 0 leaves out "opt".
         Document d=getXml (ApiClient.baseUrl+"devicemove&gacode="+gacode
             +(newname!=null ? "&name="+StringUtils.urlEncode (newname.trim ()) : "")
             +(version!=0 ? "&opt="+version : ""));
         return d;
         }

     public boolean resetPassword (String mail) throws ApiException
         {
         Document d=getXml (baseUrl+"passwordreset&mail="+StringUtils.urlEncode (mail));
         return d.getDocumentElement ().getAttribute ("status").equals ("ok");
         }

     public boolean confirmPasswordReset (String mail, String hash, String newpass) throws ApiException
         {
         Document d=getXml (baseUrl+"passwordresetconfirm&mail="+StringUtils.urlEncode (mail)+"&hash="+StringUtils.urlEncode (hash)+"&pass="+StringUtils.urlEncode (newpass));
         return d.getDocumentElement ().getAttribute ("status").equals ("ok");
         }

     public boolean removeAccount (String pass) throws ApiException
         {
         Document d=getXml (baseUrl+"remove_account&pass="+StringUtils.urlEncode (pass));
         // On success, logout(true) also removes the stored email and password.
         if (d.getDocumentElement ().getAttribute ("status").equals ("ok"))
             {
             logout (true);
             return true;
             }
         else return false;
         }
    }
