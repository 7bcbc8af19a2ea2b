/*
 * Handles resource intents one at a time on the IntentService worker thread. A synchronize intent
 * lists a device's resources from the API, downloads each one whose local copy is missing or older
 * than the server date, stores it as a scaled PNG in a per-id cache directory, and broadcasts an
 * update when anything changed. An upload intent posts a local file as multipart form data and
 * reads back the server date for that name. The api field is set in synchronize and used by
 * downloadResource, so downloads happen only within a synchronize run.
 */
package com.teldevio.android.app.api;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import app.device.ApiClient;
import app.util2.Logger;
import app.util2.StringUtils;

import com.teldevio.android.app.MyApp;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ResourceIntentService extends IntentService
{
    /**
     * Assigned from MyApp at the start of each synchronize run.
     */
    private ApiClient api;

    public ResourceIntentService()
    {
        super("ResourceIntentService");
    }

    /**
     * Streams the file to name.tmp in 1 MiB chunks, decodes only its bounds to choose a
     * power-of-two sample size, decodes it, scales it to fit maxx by maxy with
     * StringUtils.scaleBitmap, writes a PNG under the plain name and deletes the temporary file.
     */
    private void downloadResource(int id, String name, int maxx, int maxy) throws ApiException, IOException
    {
        String path = resourceDir(this, id);
        File saveFile = fileInDir(path, name + ".tmp");
        Logger.debug("ResourceIntentService", "Pobieranie pliku: " + name + " urządznienia " + id + " i zapis w " + saveFile.getAbsolutePath());
        OutputStream fos = new FileOutputStream(saveFile);
        InputStream fis = api.openStream(ApiClient.baseUrl + "id=" + id + "&res&download&file=" + StringUtils.urlEncode(name));
        int downloadChunkSize = 1024 * 1024;
        byte[] buf = new byte[downloadChunkSize];
        int bytes;

        while((bytes = fis.read(buf)) != -1)
            fos.write(buf, 0, bytes);

        fos.flush();
        fos.close();
        Logger.debug("ResourceIntentService", "Zmiana rozmiaru obrazka na max: " + maxx + "x" + maxy);
        InputStream io = new FileInputStream(saveFile);
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(io, null, o);
        io.close();
        boolean isBitmapTooBig = true;
        int scale = 0;

        // Halves until both sides are at most 4000 px: for 9000 by 3000, 9000 and 4500 are too
        // wide, 2250 fits, so scale is 2 and inSampleSize 4. If bounds decoding fails, outWidth is
        // -1 and scale stays 0.
        while(isBitmapTooBig)
        {
            if (o.outWidth / Math.pow(2, scale) > 4000 || o.outHeight / Math.pow(2, scale) > 4000)
                scale++;
            else
                isBitmapTooBig = false;
        }

        FileInputStream fis2 = new FileInputStream(saveFile);
        o = new BitmapFactory.Options();
        o.inSampleSize = (int) Math.pow(2, scale);
        Bitmap b = BitmapFactory.decodeStream(fis2, null, o);
        Bitmap b2 = StringUtils.scaleBitmap(b, maxx, maxy);
        File scaled2 = fileInDir(path, name);
        fos = new FileOutputStream(scaled2);
        // PNG is lossless, so the quality value 100 has no effect.
        b2.compress(Bitmap.CompressFormat.PNG, 100, fos);
        fos.close();
        Logger.debug("ResourceIntentService", "Plik tymczasowy usunięty: " + saveFile.delete());
        Logger.debug("ResourceIntentService", "Plik pobrany. Rozmiar: " + scaled2.length());
    }

    /**
     * Resolves both paths canonically and rejects any name whose result is not strictly inside
     * dir: a name such as ../x escapes and throws, and an empty name resolves to dir itself and
     * also throws.
     */
    private static File fileInDir(String dir, String name) throws IOException
    {
        File base = new File(dir).getCanonicalFile();
        File f = new File(base, name).getCanonicalFile();

        if (!f.getPath().startsWith(base.getPath() + File.separator))
            throw new IOException("Invalid resource name: " + name);

        return f;
    }

    /**
     * Creates the cache subdirectory resource plus id on first use; the path is returned whether
     * or not mkdirs succeeded.
     */
    public static String resourceDir(Context c, int id)
    {
        File dir = new File(c.getCacheDir().getAbsolutePath() + "/resource" + id + "/");

        if (!dir.exists())
            dir.mkdirs();

        return dir.getAbsolutePath();
    }

    /**
     * Path of a resource as stored by downloadResource, for code that reads the cache.
     */
    public static File resourceFile(Context c, int id, String name)
    {
        return new File(resourceDir(c, id) + "/" + name);
    }

    private void synchronize(int id, int maxx, int maxy)
    {
        try
        {
            String dir = resourceDir(this, id);
            Logger.debug("ResourceIntentService", "Synchronizowanie urządzenia id:" + id + ", ścieżka lokalna: " + dir + ", Max rozmiar: " + maxx + "x" + maxy);
            api = MyApp.getApiClient();
            // Expects res elements, each with a name and a date in seconds.
            Document doc = api.getXml(MyApp.getApiClient().baseUrl + "id=" + id + "&res&list");
            NodeList list = doc.getElementsByTagName("res");
            boolean changed = false;

            for(int i = 0; i < list.getLength(); i++)
            {
                Element elem = (Element)list.item(i);
                Logger.debug("ResourceIntentService", "Plik na serwerze " + elem.getAttribute("name"));
                File f = fileInDir(dir, elem.getAttribute("name"));
                // The server date is in seconds and lastModified in milliseconds, hence the
                // division: a file at 5000 ms (5 s) is downloaded again for server date 6 and kept
                // for date 5.
                if (!f.exists() || f.lastModified() / 1000 < Long.parseLong(elem.getAttribute("date")))
                {
                    downloadResource(id, elem.getAttribute("name"), maxx, maxy);
                    // Stamps the file with the server time so the next run treats it as current.
                    f.setLastModified(Long.parseLong(elem.getAttribute("date")) * 1000);
                    changed = true;
                }
            }

            // Listeners are told only when at least one file was downloaded.
            if (changed)
                sendBroadcast(new Intent("com.wundasmart.app.resource.update"));
        }
        catch(Exception e)
        {
            // Any error, such as a rejected name or a non-numeric date, stops the remaining files
            // from being processed.
            e.printStackTrace();
            Logger.error("ResourceIntentService", e.getMessage());
        }
    }

    /**
     * Posts the file at path as one multipart part named file with filename name, to the base URL
     * from app.url.resources plus the id. When the api-status header is ok it returns the date of
     * the res element named name; otherwise, or on any error, it returns an empty string.
     */
    private String uploadResource(int id, String path, String name)
    {
        Logger.debug("ResourceIntentService", "Upload pliku: " + name + " urządznienia " + id + " z " + path);
        String out = "";

        try
        {
            File uploadFile = new File(path);

            if (uploadFile.isFile())
            {
                try
                {
                    String shortFileName = name;
                    String urlString = System.getProperty("app.url.resources", "https://resources.example/api/1.1/?") + "id=" + id + "&res&upload";
                    String lineEnd = "\r\n";
                    String twoHyphens = "--";
                    String boundary =  "*****";
                    FileInputStream fileInputStream = new FileInputStream(uploadFile);
                    URL url = new URL(urlString);
                    HttpURLConnection conn = (HttpURLConnection)url.openConnection();
                    conn.setDoInput(true);
                    conn.setDoOutput(true);
                    conn.setUseCaches(false);
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Connection", "Keep-Alive");
                    conn.setRequestProperty("ENCTYPE", "multipart/form-data");
                    conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);

                    DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
                    dos.writeBytes(twoHyphens + boundary + lineEnd);
                    dos.writeBytes("Content-Disposition: form-data; name=\"file\";filename=\"" + shortFileName + "\"" + lineEnd);
                    dos.writeBytes(lineEnd);
                    int maxBufferSize = 1024 * 1024;
                    // Chunk size is what available() reports, capped at 1 MiB.
                    int bufferSize = Math.min(fileInputStream.available(), maxBufferSize);
                    byte[] buffer = new byte[bufferSize];
                    int bytesRead = fileInputStream.read(buffer, 0, bufferSize);

                    while (bytesRead > 0)
                    {
                        dos.write(buffer, 0, bufferSize);
                        bufferSize = Math.min(fileInputStream.available(), maxBufferSize);
                        bytesRead = fileInputStream.read(buffer, 0, bufferSize);
                    }

                    dos.writeBytes(lineEnd);
                    dos.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);

                    // Reading a response header sends the request and waits for the reply.
                    String api_status = conn.getHeaderField("api-status");

                    if (api_status.equals("ok"))
                    {
                        Logger.debug("ResourceIntentService", "Plik wgrany poprawnie !");
                        DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
                        Document doc = builder.parse(conn.getInputStream());
                        NodeList list = doc.getElementsByTagName("res");

                        for(int i = 0; i < list.getLength(); i++)
                        {
                            Element elem = (Element)list.item(i);
                            String fileN = elem.getAttribute("name");

                            if (fileN.equals(name))
                            {
                                String date = elem.getAttribute("date");
                                out = date;
                                Logger.debug("ResourceIntentService", "Plik wgrany poprawnie ! Data: " + date);
                            }
                        }
                    }
                    else
                    {
                        Logger.debug("ResourceIntentService", "Błąd wgrywania plików: " + api_status);
                    }

                    fileInputStream.close();
                    dos.flush();
                    dos.close();
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        return out;
    }

    /**
     * Dispatches on the action; missing extras default to id 0 and bounds of 1000 by 1000, and
     * unknown or null actions are ignored.
     */
    @Override
    protected void onHandleIntent(Intent i)
    {
        if (i.getAction() != null)
        {
            if (i.getAction().equals("com.wundasmart.app.resource.synchronize"))
            {
                int id = i.getIntExtra("com.wundasmart.app.resource.id", 0);
                synchronize(id, i.getIntExtra("com.wundasmart.app.resource.maxx", 1000), i.getIntExtra("com.wundasmart.app.resource.maxy", 1000));
            }
            else if (i.getAction().equals("com.wundasmart.app.resource.upload"))
            {
                int id = i.getIntExtra("com.wundasmart.app.resource.id", 0);
                String pa = i.getStringExtra("com.wundasmart.app.resource.path");
                String na = i.getStringExtra("com.wundasmart.app.resource.name");
                uploadResource(id, pa, na);
            }
        }
    }
}
