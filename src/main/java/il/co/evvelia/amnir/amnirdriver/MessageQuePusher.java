/*
 * Runs one background task that drains the pending messages in MainDb, POSTing each message's JSON
 * contents to its URL and passing any reply to the caller waiting in MessagePusher. Messages are
 * taken one at a time from the head of the queue. A 200 response deletes the message and signals
 * its Line, while any other response or exception leaves it queued and sleeps 20 seconds before
 * trying again. When the queue is empty the task waits on waitObject until startOrWakeup notifies
 * it or 30 seconds pass. The static curInstance, set under lockObject, records the running task,
 * so startOrWakeup either creates a task or wakes the running one.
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

public class MessageQuePusher extends AsyncTask {
    private static final int SLEEP_INTERVAL_SECONDS = 20;

    private final Context context;
    private boolean isSecondTime = false;

    private static MessageQuePusher curInstance = null;
    private static final Object lockObject = new Object();
    private static final Object waitObject = new Object();


    public MessageQuePusher(Context context) {
        // An instance built while the recorded one is not finished marks itself and cancels in
        // onPreExecute, so only one task drains the queue.
        isSecondTime = (curInstance != null) && (!curInstance.getStatus().equals(Status.FINISHED));
        AL.logInfo("MessageQuePusher starting, secondTime=" + isSecondTime);
        this.context = context;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (isSecondTime) {
            cancel(true);
            return;
        }
        synchronized (lockObject) {
            curInstance = this;
        }
    }

    @Override
    protected Object doInBackground(Object[] params) {
        while (System.currentTimeMillis() > 1) { // external-loop
            log("External-loop",false);
            while (true) {
                MessagePusher.Message msg = MainDb.getFirstMsgInQue(context);
                if (msg == null) {
                    log("No message",false);
                    synchronized (waitObject) {
                        log("waiting ",false);
                        try {
                            // Woken early by startOrWakeup; the 30 second timeout also rechecks
                            // the queue when no wakeup comes. The queue is checked again under the
                            // lock, so a message activated before its wakeup is not slept through.
                            if (MainDb.getFirstMsgInQue(context) == null)
                                waitObject.wait(30000);
                        } catch (InterruptedException e) {
                            AL.logInfo("MessageQuePusher interrupted");
                        }
                        log("finished waiting",false);
                        break; //  leave inner loop, back to "external-loop"
                    }
                }
                // msg is not null here, because the empty case above always breaks out of the
                // inner loop.
                final Long mId = msg.messageId;
                log("treating message " + mId,false);
                // line is null when no caller has registered a Line for this id.
                MessagePusher.Line line = MessagePusher.messages.get(mId);
                // A message that may not be sent offline is dropped once its deadline passes: with
                // waitUntil 1000 and now 1500 it is deleted unsent, and its waiter, already past
                // its deadline, is not notified.
                if ((!msg.canSendOffline) && (msg.waitUntil < (System.currentTimeMillis()))) {
                    log("too late for " + mId,false);
                    deleteMessageAndSignalWaiter(msg, line, null);
                    continue;
                }
                // It is sent as offline when nobody waits for the reply or the deadline has
                // passed; e.g. a canSendOffline message with waitUntil 1000 reached at 1500 is
                // still sent, marked offline.
                final boolean sendAsOffline = (line == null) || (msg.waitUntil < (System.currentTimeMillis()));
                log("for id=" + mId + " sendAsOffline=" + sendAsOffline,false);
                String contents = msg.contents;
                if (sendAsOffline) {
                    // drop any existing "isOfflineData" entry and put it as the first field
                    int idx = contents.indexOf("\"isOfflineData\"");
                    // Text surgery on the JSON string: removes from the key up to the next comma,
                    // or, for the last field, from the comma before it up to the closing brace.
                    // A key at index 0 is not matched.
                    if (idx > 0) {
                        final int idx2 = contents.indexOf(",", idx + 1);
                        // Middle field: {"x":0,"isOfflineData":false,"a":1} loses the key up to
                        // and including its comma, giving {"x":0,"a":1}.
                        if (idx2 > 0)
                            contents = contents.substring(0, idx) + contents.substring(idx2 + 1);
                        else {
                            // Last field: {"a":1,"isOfflineData":false} is cut from the comma
                            // before the key to the brace, giving {"a":1}; a lone
                            // {"isOfflineData":false} has no earlier comma and becomes {}.
                            final int idx0 = contents.lastIndexOf(",", idx);
                            contents = contents.substring(0, idx0 > 0 ? idx0 : idx) + contents.substring(contents.indexOf("}", idx));
                        }
                    }
                    // Inserts after the first brace, e.g. {"a":1} becomes
                    // {"isOfflineData":true,"a":1} and {} becomes {"isOfflineData":true}.
                    idx = contents.indexOf("{");
                    if (idx >= 0)
                        contents = contents.substring(0, idx + 1) + "\"isOfflineData\":true" + (contents.startsWith("}", idx + 1) ? "" : ",") + contents.substring(idx + 1);
                }
                String reply = null;
                final String urlString = msg.urlString;
                final long startMillis = System.currentTimeMillis();
                log("Sending id=" + mId + " as " + urlString,true);
                boolean ok = true;
                try {
                    final HttpURLConnection conn = AL_ConnectionUtils.openUrlConnection(urlString);
                    try {
                        conn.setRequestMethod("POST");
                        conn.setDoInput(true);
                        conn.setDoOutput(true);
                        conn.setRequestProperty("Content-Type", "application/json");
                        // An OutputStreamWriter given no charset encodes with the platform
                        // default.
                        final OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
                        wr.write(contents);
                        wr.flush();
                        final int respCode = conn.getResponseCode();
                        final long endMillis = System.currentTimeMillis();
                        AL.logInfo("MsgQ-Pusher request=" + msg.messageId + " millis=" + (endMillis - startMillis) + " response=" + respCode);
                        // Only 200 counts as success; any other code, other 2xx codes included,
                        // keeps the message queued for a retry.
                        if (respCode != 200) {
                            ok = false;
                            String respMsg;
                            try {
                                respMsg = conn.getResponseMessage();
                            } catch (Throwable t1) {
                                respMsg = "(no response-message because of " + t1.getMessage() + ")";
                            }
                            AL_ConnectionUtils.treatReturnCode(urlString, respCode, respMsg);
                            AL.logInfo("MsgQ-Pusher request=" + msg.messageId + " got response=" + respCode + " message " + respMsg);
                        } else {
                            AL.logInfo("MsgQ-Pusher request=" + msg.messageId + " succeeded");
                        }
                        if (ok) { // get the received data
                            String contentType = conn.getHeaderField("Content-Type");
                            String charset = null;
                            if (contentType != null) {
                                // Takes the charset parameter of Content-Type, e.g.
                                // application/json; charset="UTF-8" yields UTF-8; with none, the
                                // reader uses the platform default encoding.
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
                            // Reads the whole body in chunks of up to 10 characters until end of
                            // stream; the text becomes the reply handed to the waiter.
                            char[] sbuf = new char[10];
                            int numRead = reader.read(sbuf, 0, 10);
                            while (numRead != -1) {
                                sb.append(sbuf,0,numRead);
                                numRead = reader.read(sbuf, 0, 10);
                            }
                            reader.close();
                            reply = sb.toString();
                            log("for id=" + mId + " got reply of size " + reply.length(),false);
                        }
                    } finally {
                        try {
                            // disconnect runs on success and on failure; its own errors are
                            // ignored, so the outcome already held in ok stands.
                            conn.disconnect();
                        } catch (Throwable t1) {
                        }
                    }
                } catch (IOException ie) {
                    // A failed connect, write or read is handled like a bad response code: ok
                    // becomes false and the message stays for a retry.
                    AL_ConnectionUtils.treatException(urlString, ie);
                    AL.logWarning("MsgQ-Pusher failed IOException " + ie.getMessage());
                    ok = false;
                } catch (Throwable t) {
                    AL_ConnectionUtils.treatException(urlString, t);
                    AL.logWarning("MsgQ-Pusher failed with Throwable",t);
                    ok = false;
                }
                // On failure the message is not deleted, so after the 20 second sleep the inner
                // loop fetches the queue head again; a notify from startOrWakeup does not cut this
                // sleep short.
                if (ok) {
                    deleteMessageAndSignalWaiter(msg, line, reply);
                } else { // wait and retry
                    try {
                        AL.logInfo("MsgQ-Pusher sleeping " + SLEEP_INTERVAL_SECONDS);
                        Thread.sleep(SLEEP_INTERVAL_SECONDS * 1000);
                    } catch (InterruptedException e) {
                    }
                }
            }
        }
        log("finishing",true);
        return null;
    }

    /**
     * Deletes the message from MainDb first, then hands over the reply only while the deadline
     * holds, so a caller that already timed out is not signalled. reply is null for a dropped
     * message, and any Line leaves the shared map either way.
     */
    private void deleteMessageAndSignalWaiter(MessagePusher.Message msg, MessagePusher.Line line, String reply) {
        MainDb.deleteMessageForPusher(context, msg.messageId);
        if ((line != null) && (msg.waitUntil >= System.currentTimeMillis())) {
            // reply is set before notifyAll, so the woken caller finds it when it checks l.reply.
            line.reply = reply;
            synchronized (line.objectForWait) {
                line.objectForWait.notifyAll();
            }
        }
        if (line != null)
            MessagePusher.messages.remove(line.messageId);
    }

    @Override
    protected void onPostExecute(Object o) {
        super.onPostExecute(o);
        nullifyInstance();
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        nullifyInstance();
    }

    /**
     * Clears curInstance only if it still points at this task, so a task ending late cannot erase
     * a newer one.
     */
    private void nullifyInstance() {
        synchronized (lockObject) {
            if (curInstance == this)
                curInstance = null;
        }
    }

    /**
     * Starts a new task when none is recorded or the recorded one has finished. Otherwise it
     * notifies waitObject to end the running task's idle wait early, so it rereads the queue.
     */
    public static void startOrWakeup(Context context) {
        if ((curInstance == null) || (curInstance.getStatus().equals(Status.FINISHED))) {
            log("creating...",false);
            AL.executeAsyncTask(new MessageQuePusher(context));
        } else {
            log("interrupting...",false);
            synchronized (waitObject) {
                waitObject.notifyAll();
            }
        }
    }
    /**
     * Routine messages are logged only when AL.isDebug() is true; important ones always are.
     */
    private static void log(String s,boolean important) {
        if (important || AL.isDebug())
            AL.logInfo("MessageQuePusher : " + s);
    }
}
