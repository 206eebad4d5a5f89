/*
 * Sends stored offline messages to the web service one at a time, starting with MainDb's first
 * message and posting each to the address Utils builds from its request name. A 200 response
 * deletes the message and moves the app status to its online form. A message whose address cannot
 * be built is dropped. Any other failure moves the status to its offline form and retries after 20
 * seconds. When no offline messages remain the task restores online status and ends. The static
 * context doubles as the running flag: the first constructor sets it, onPostExecute clears it, and
 * instances created meanwhile cancel themselves.
 */
package il.co.evvelia.amnir.amnirdriver;

import android.content.Context;
import android.os.AsyncTask;

import il.co.evvelia.aipmlib.AL;
import il.co.evvelia.aipmlib.lang.AL_ConnectionUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.util.StringTokenizer;

public class OfflineDataPusher extends AsyncTask {
    private static final int SLEEP_INTERVAL_SECONDS = 20;

    private static Context context = null;
    private boolean isSecondTime = false;
    private static final Object lockObject = new Object();

    /**
     * The check and set happen under lockObject, so of constructors racing only one sees context
     * null and becomes the running instance.
     */
    public OfflineDataPusher(Context context) {
        synchronized (lockObject) {
            if (OfflineDataPusher.context != null) {
                isSecondTime = true;
            } else {
                isSecondTime = false;
                OfflineDataPusher.context = context;
            }
        }
        AL.logInfo("Pusher starting, secondTime=" + isSecondTime);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (isSecondTime) {
            cancel(true);
            return;
        }
        // When Utils reports the device offline the status is left alone here; otherwise pending
        // offline messages switch the status to offline until they are sent.
        if (Utils.isOffline(context))
            return;
        if (MainDb.haveOfflineMessage(context))
            setOffline(context);
    }

    @Override
    protected Object doInBackground(Object[] params) {
        // A second instance does no work even if its background step runs.
        if (isSecondTime) return null;

        while (true) {
            // Each pass asks MainDb again, so messages stored while the task runs are also sent
            // before it ends.
            final boolean haveOfflineMessages = MainDb.haveOfflineMessage(context);
            AL.logInfo("Pusher loop - have offline messages = " + haveOfflineMessages);
            if (!haveOfflineMessages) {
                // Status is restored on both the application context and the stored context before
                // the task returns.
                setOnline(GlobalApplication.getAppContext());
                AL.logInfo("Pusher ended");
                setOnline(context);
                return null;
            }
            MainDb.OfflineMessage oMsg = MainDb.getFirstMessage(context);
            String url = null;
            boolean ok = true;
            try {
                url = Utils.getWsAddress(context, oMsg.requestName);
            } catch (Exception e) {
                // An address that cannot be made never will be, so the message is dropped
                // rather than holding back the ones behind it.
                AL.logWarning("Pusher url create failed - " + e.getMessage());
                MainDb.deleteOfflineMessage(context, oMsg.id);
                continue;
            }
            if (ok) {
                final HttpURLConnection conn;
                try {
                    conn = AL_ConnectionUtils.openUrlConnection(url);
                    try {
                        conn.setRequestMethod("POST");
                        conn.setDoInput(true);
                        conn.setDoOutput(true);
                        conn.setRequestProperty("Content-Type", "application/json");
                        final OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
                        wr.write(oMsg.contents);
                        wr.flush();
                        final int respCode = conn.getResponseCode();
                        AL.logInfo("Pusher request=" + oMsg.id + " response=" + respCode);
                        // Any code but 200 counts as failure and switches the app status to
                        // offline.
                        if (respCode != 200) {
                            ok = false;
                            setOffline(GlobalApplication.getAppContext());
                            String respMsg;
                            try {
                                respMsg = conn.getResponseMessage();
                            } catch (Throwable t1) {
                                respMsg = "(no response-message because of " + t1.getMessage() + ")";
                            }
                            AL_ConnectionUtils.treatReturnCode(url, respCode, respMsg);
                            AL.logInfo("Pusher request=" + oMsg.id + " got response=" + respCode + " message " + respMsg);
                        } else {
                            AL.logInfo("Pusher request=" + oMsg.id + " succeeded");
                            setOnline(GlobalApplication.getAppContext());
                        }
                        // The response body is read to the end one character at a time before
                        // disconnecting, using the charset parameter of Content-Type when present.
                        if (ok) { // get the received data
                            String contentType = conn.getHeaderField("Content-Type");
                            String charset = null;

                            if (contentType != null) {
                                StringTokenizer st = new StringTokenizer(contentType, ";");
                                while (st.hasMoreElements()) {
                                    String token = st.nextToken().trim();
                                    if (token.toUpperCase().startsWith("CHARSET=")) {
                                        charset = token.substring(token.indexOf('=') + 1).replaceAll("\"", ""); // need to remove "
                                        break;
                                    }
                                }
                            }

                            BufferedReader reader = null;
                            if (charset == null) {
                                reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                            } else {
                                reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), charset));
                            }
                            StringBuilder sb = new StringBuilder();
                            int c = reader.read();
                            while (c != -1) {
                                sb.append((char) c);
                                c = reader.read();
                            }
                            reader.close();
                        }
                    } finally {
                        try {
                            conn.disconnect();
                        } catch (Throwable t1) {
                        }
                    }
                } catch (IOException ie) {
                    // Exceptions from connecting, writing or reading are handled like a bad
                    // response: the status goes offline and the message is kept.
                    setOffline(GlobalApplication.getAppContext());
                    AL_ConnectionUtils.treatException(url, ie);
                    AL.logWarning("Pusher failed IOException " + ie.getMessage());
                    ok = false;
                } catch (Throwable t) {
                    setOffline(GlobalApplication.getAppContext());
                    AL_ConnectionUtils.treatException(url, t);
                    AL.logWarning("Pusher failed with Throwable", t);
                    ok = false;
                }
            }
            // Success deletes the message and loops at once; failure keeps it and sleeps 20
            // seconds, after which MainDb's first message is tried again.
            if (ok) {
                MainDb.deleteOfflineMessage(context, oMsg.id);
                continue;
            }
            try {
                AL.logInfo("Pusher sleeping " + SLEEP_INTERVAL_SECONDS);
                Thread.sleep(SLEEP_INTERVAL_SECONDS * 1000);
            } catch (InterruptedException e) {
            }
        }
    }

    @Override
    protected void onPostExecute(Object o) {
        super.onPostExecute(o);
        // The clearing is skipped for a second instance, so it cannot reset the flag held by the
        // running one.
        if (isSecondTime) return;
        synchronized (lockObject) {
            context = null;
        }
    }

    /**
     * Moves only the two offline statuses to their online forms, e.g. STATUS_IN_POINT_OFFLINE
     * becomes STATUS_IN_POINT; any other status is left as is and the screen is not refreshed.
     */
    private void setOnline(Context context) {
        int status = Utils.getStatus(context);
        switch (status) {
                case Utils.STATUS_BETWEEN_POINTS_OFFLINE:
                    Utils.setStatus(context,Utils.STATUS_BETWEEN_POINTS);
                    reflectStatus();
                    break;
                case Utils.STATUS_IN_POINT_OFFLINE:
                    Utils.setStatus(context,Utils.STATUS_IN_POINT);
                    reflectStatus();
                    break;
            }
    }

    /**
     * Mirrors setOnline: STATUS_BETWEEN_POINTS becomes STATUS_BETWEEN_POINTS_OFFLINE and
     * STATUS_IN_POINT becomes STATUS_IN_POINT_OFFLINE, and other statuses are unchanged. It is
     * public and static, so it can be called without a running task.
     */
    public static void setOffline(Context context) {
        int status = Utils.getStatus(context);
        switch (status) {
            case Utils.STATUS_BETWEEN_POINTS:
                Utils.setStatus(context,Utils.STATUS_BETWEEN_POINTS_OFFLINE);
                reflectStatus();
                break;
            case Utils.STATUS_IN_POINT:
                Utils.setStatus(context,Utils.STATUS_IN_POINT_OFFLINE);
                reflectStatus();
                break;
        }
    }

    /**
     * Calls statusChanged on the object returned by getCurrent(), only when a MainActivity
     * instance is recorded.
     */
    private static void reflectStatus() {
        if (MainActivity.curInstance != null) {
            MainActivity.curInstance.getCurrent().statusChanged();
        }
    }

}
