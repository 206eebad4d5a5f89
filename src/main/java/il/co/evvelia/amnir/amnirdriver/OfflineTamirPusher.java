/*
 * Drains the queue of Tamir messages kept in MainDb one message at a time on a background thread,
 * and ends the loop once the queue is empty. Each message is posted as JSON, Base64-wrapped inside
 * an envelope JSON, to the address from Utils. The static context acts as a claim: the first
 * instance to set it does the work, and instances built while it is set cancel themselves. Every
 * pass starts a SendTamirToWS report with its outcome. A success deletes the message, while a
 * failure sleeps and retries the same head message.
 */
package il.co.evvelia.amnir.amnirdriver;

import android.content.Context;
import android.util.Base64;

import il.co.evvelia.aipmlib.AL;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.StringTokenizer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Offline Tamir records pusher.
 * Written as AsyncTask so will run as background task.
 */


public class OfflineTamirPusher extends android.os.AsyncTask{

    /**
     * Non-null means a pusher has claimed the work; onPostExecute of the claiming instance sets it
     * back to null.
     */
    static private Context context=null;
    /**
     * Guards the check-and-set in the constructor and the reset in onPostExecute, so two instances
     * built at once cannot both claim the context.
     */
    static private final Object lockObject = new Object();
    private static final int SLEEP_INTERVAL_SECONDS = 20;
    /**
     * True for an instance built while another held the context; such an instance sends nothing
     * and leaves the shared context alone.
     */
    private boolean isSecondTime=false;

    public OfflineTamirPusher (Context context) {
        super();
        synchronized(lockObject) {
            if(OfflineTamirPusher.context != null) {
                isSecondTime = true;
            }else{
                OfflineTamirPusher.context = context;
            }
        }
        AL.logInfo("Tamir-Pusher starting, secondTime="+isSecondTime);
    }



    // ============================ AsyncTask methods ===================================


    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // A duplicate cancels itself here; doInBackground also checks the flag and returns at
        // once.
        if(isSecondTime) cancel(true);
        else {
            AL.logInfo("Tamir-pusher onPreExecute");
        }
    }

    @Override
    protected Object doInBackground(Object[] params) {

        if(isSecondTime) return null;

        // Logs each host, then returns whatever the platform default verifier decides, so
        // acceptance matches the default.
        javax.net.ssl.HostnameVerifier v = new javax.net.ssl.HostnameVerifier() {
                @Override
                public boolean verify(String hostname, javax.net.ssl.SSLSession session) {
                    AL.logInfo("verify " + hostname);
                    return javax.net.ssl.HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
                }
        };

        // noinspection InfiniteLoopStatement
        while(true) {
            boolean isWorkToDo=MainDb.haveTamirMessage(context);
            AL.logInfo("Pusher loop - have Tamir messages = "+isWorkToDo);
            // Fetched before the emptiness check; when the queue is empty the loop breaks without
            // using it.
            final MainDb.TamirMessage tamirMessage=MainDb.getTamirFirstMessage(context);

            if(!isWorkToDo) {
                AL.logInfo("Tamir-Pusher ended");
                break;
            }

            // Stays false when the URL cannot be built, so the message is kept and the loop sleeps
            // before retrying.
            boolean deleteMessageAndProceed=false;

            URL url=null;
            try {
                url = new URL(Utils.getTamirAddress(context));
            }catch(Throwable t){
                AL.logWarning("Tamir-Pusher url create failed - " + t.getMessage());
            }

            // When no request is made, these defaults go to the report: an empty response, code -1
            // and length -1.
            String response="";
            int responseCode=-1;
            String tamirJsonNoPicture="";
            int tamirJsonLength=-1;


            if(url != null) {
                long startMillis=System.currentTimeMillis();
                // Provisional; the response code or any exception below overwrites it.
                deleteMessageAndProceed=true;
                HttpURLConnection urlConnection = null;
                try {
                    urlConnection = (HttpURLConnection) url.openConnection();
                    if (urlConnection instanceof javax.net.ssl.HttpsURLConnection) {
                        ((javax.net.ssl.HttpsURLConnection) urlConnection).setHostnameVerifier(v);
                    }
                    urlConnection.setRequestMethod("POST");
                    urlConnection.setDoInput(true);
                    urlConnection.setDoOutput(true);
                    urlConnection.setRequestProperty("Content-Type", "application/json");
                    OutputStreamWriter out = new OutputStreamWriter(
                            urlConnection.getOutputStream());

                    JSONObject tamirJObj = new JSONObject();
                    tamirJObj.put("ExternalId", tamirMessage.externalId);
                    tamirJObj.put("RecycleType", tamirMessage.recycleType);
                    tamirJObj.put("DeviceSerialNumber", tamirMessage.deviceSerialNumber);
                    tamirJObj.put("ContainerBarcode", tamirMessage.containerBarcode);
                    tamirJObj.put("GpsLatitude", tamirMessage.lat);
                    tamirJObj.put("GpsLongitude", tamirMessage.lng);
                    tamirJObj.put("TimeStamp", tamirMessage.timeStamp);
                    tamirJObj.put("ContainerVolume", tamirMessage.containerVolumn);
                    tamirJObj.put("Blocked", tamirMessage.isBlocked);
                    // Snapshot taken before the picture is added, so the log and the report carry
                    // the fields without the image.
                    tamirJsonNoPicture=tamirJObj.toString();
                    tamirJObj.put("ContainerPicture", tamirMessage.picture);
                    String jsonStringToSend = tamirJObj.toString();
                    byte[] byteRepresentationOfJsonStringToSend = jsonStringToSend.getBytes(StandardCharsets.UTF_8);

                    JSONObject dataJObj = new JSONObject();
                    // For example, an externalId "A7" with recordType "1" gives
                    // "A7_<millis>_BGN.json". Any other recordType, null included, gives the
                    // "_END" suffix.
                    dataJObj.put("FileName", tamirMessage.externalId + "_" + System.currentTimeMillis() + ("1".equals(tamirMessage.recordType) ? "_BGN" : "_END") + ".json");
                    // NO_WRAP keeps the Base64 text on one line with no inserted newlines.
                    dataJObj.put("Data", Base64.encodeToString(byteRepresentationOfJsonStringToSend, Base64.NO_WRAP));

                    jsonStringToSend = dataJObj.toString();
                    // Counted in UTF-16 chars of the envelope, not in bytes.
                    tamirJsonLength = jsonStringToSend.length();

                    AL.logInfo("Tamir-pusher start write, fileName=" + dataJObj.getString("FileName") + " ,chars=" + tamirJsonLength + " req-minus-pic=" + tamirJsonNoPicture);
                    out.write(jsonStringToSend);
                    out.flush();
                    // Blocks until the server answers; any write or connect failure surfaces as an
                    // IOException caught below.
                    responseCode = urlConnection.getResponseCode();

                    long endMillis=System.currentTimeMillis();
                    AL.logInfo("Tamir-Pusher request="+tamirMessage.id+" millis="+(endMillis-startMillis)+" response="+responseCode);

                    String responseMessage="";
                    try{
                        responseMessage = urlConnection.getResponseMessage();
                    }catch (Throwable t){
                        responseMessage="(no response-message because of "+ t.getMessage()+")";
                    }
                    response=responseMessage;
                    // Only 200 counts as success; every other code keeps the message for a retry.
                    if(responseCode==200){
                        AL.logInfo("Tamir-Pusher request="+tamirMessage.id+" succeeded");
                        deleteMessageAndProceed=true;
                    }else{
                        AL.logInfo("Tamir-Pusher request="+tamirMessage.id+" got response=" + responseCode+" message "+responseMessage);
                        deleteMessageAndProceed=false;
                    }

                    String contentS = "";
                    // The body is read only after a 200.
                    if(deleteMessageAndProceed) {
                        String contentType = urlConnection.getHeaderField("Content-Type");
                        String charset = null;
                        if (contentType != null) {
                            // Given the header application/json; charset="utf-8", the second token
                            // trims to charset="utf-8". It matches case-insensitively, the text
                            // after '=' is "utf-8" with quotes, and stripping the quotes leaves
                            // utf-8.
                            for (StringTokenizer parser = new StringTokenizer(contentType, ";"); parser.hasMoreElements(); ) {
                                String token = parser.nextToken();
                                token = token.trim();
                                if (token.toUpperCase().startsWith("CHARSET=")) {
                                    charset = token.substring(token.indexOf('=') + 1);
                                    charset = charset.replaceAll("\"", "");
                                    break;
                                }
                            }
                        }
                        BufferedReader in;
                        // Without a declared charset the reader uses the platform default charset.
                        if (charset == null) {
                            in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                        } else {
                            in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), charset));
                        }

                        int iCode;
                        StringBuilder sb = new StringBuilder();
                        while ((iCode = in.read()) != -1) {
                            char cCode = (char) iCode;
                            sb.append(cCode);
                        }

                        contentS = sb.toString();
                        AL.logInfo("Tamir-pusher contents: [" + contentS + "]");

                        in.close();
                        try {
                            // If Loaded is true, the report text becomes "loaded OK". Otherwise it
                            // is ErrorMessage, or "" when that is absent or null. A body that is
                            // not JSON leaves the HTTP response message in place.
                            JSONObject jObj = new JSONObject(contentS);
                            boolean success = false;
                            if (jObj.has("Loaded") && !jObj.isNull("Loaded")) {
                                success = jObj.getBoolean("Loaded");
                            }
                            response = "";
                            if (jObj.has("ErrorMessage") && !jObj.isNull("ErrorMessage")) {
                                response = jObj.getString("ErrorMessage");
                            }
                            if (success) {
                                response = "loaded OK";
                            }
                        } catch (JSONException e) {
                            //bad JSON response - keep the response message
                        }
                        // Any 200 reply ends in deletion whatever Loaded says; the parsed outcome
                        // only reaches the report.
                        deleteMessageAndProceed = true;
                    }
                } catch (IOException e) {
                    AL.logWarning("Tamir-Pusher failed IOException " + e.getMessage());
                    deleteMessageAndProceed = false;
                } catch (Throwable t) {
                    AL.logWarning("Pusher failed with Throwable", t);
                    deleteMessageAndProceed = false;
                } finally {
                    // Runs on success and failure alike; an error from disconnect is ignored so it
                    // cannot replace the outcome set above.
                    if (urlConnection != null) {
                        try {
                            urlConnection.disconnect();
                        } catch (Throwable ignored) {
                        }
                    }
                }
            }
            // Started on every pass, including passes with no URL or a failed request, which then
            // report the defaults set above.
            SendTamirToWS worker=new SendTamirToWS(tamirMessage.pointId, tamirMessage.externalId,tamirMessage.timeStamp,tamirJsonLength,"1".equals(tamirMessage.recordType),response,responseCode,tamirJsonNoPicture,context);
            Utils.executeAsyncTask(worker);

            // Without deletion, the same head message is fetched again on the next pass after the
            // 20-second sleep.
            if(deleteMessageAndProceed){
                MainDb.deleteTamirMessage(context, tamirMessage.id);
            }else{
                try{
                    AL.logInfo("Tamir-Pusher sleeping "+SLEEP_INTERVAL_SECONDS);
                    // An interrupt just shortens the wait; the loop keeps going.
                    Thread.sleep(1000 * SLEEP_INTERVAL_SECONDS);
                }catch (InterruptedException ignored){}
            }
        }

        return null;
    }

    @Override
    protected void onPostExecute(Object result) {
        super.onPostExecute(result);
        // A duplicate never claimed the context, so it must not clear the one held by the running
        // pusher.
        if(this.isSecondTime) {
            return;
        }
        synchronized(lockObject){
            // Releasing the claim lets a pusher built later do the work again.
            OfflineTamirPusher.context=null;
        }
    }

}
