/*
 * Sends one request through the shared pusher queue and blocks the caller until a reply arrives or
 * untilTime passes. scheduleMessage stores the message in MainDb, registers a Line for its id in
 * messages, activates it and wakes MessageQuePusher. The pusher thread later sets Line.reply and
 * notifies objectForWait, and the method returns that reply, or null once the deadline passes.
 */
package il.co.evvelia.amnir.amnirdriver;

import android.content.Context;

import il.co.evvelia.aipmlib.AL;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

public class MessagePusher {
    public static Map<Long, Line> messages = Collections.synchronizedMap(new TreeMap<Long, Line>());

    public static String scheduleMessage(Context context, String requestName, JSONObject contents,
                                         long fromTime, long untilTime, boolean canSendOffline, String urlString) {
        log("schedule " + requestName);
        long id = MainDb.prepareMessageForPusher(context, requestName, contents, fromTime, canSendOffline, urlString);
        Line l = new Line();
        l.messageId = id;
        // The Line is put in the map before activation, so the pusher cannot take the message,
        // find no Line, send it as offline and signal no one.
        messages.put(l.messageId,l);
        log("activate id=" + id);
        MainDb.activateMessageForPusher(context, id, untilTime);
        log("start/wakeup pusher");
        MessageQuePusher.startOrWakeup(context);
        // The loop exists because a wait can end without a reply; each pass recomputes the
        // remainder, e.g. 5000 ms left and a wakeup after 2000 ms leaves 3000.
        while (System.currentTimeMillis() < untilTime) {
            long timeToWait = untilTime - System.currentTimeMillis();
            log("wait for " + id + " millis=" + timeToWait);
            synchronized (l.objectForWait) {
                try {
                    // wait(0) would block forever, so a zero or negative remainder skips the wait;
                    // a reply that came before the wait skips it too.
                    if (timeToWait > 0 && l.reply == null)
                        l.objectForWait.wait(timeToWait);
                    log("wait finished for " + id);
                } catch (InterruptedException e) {log("wait interrupted for " + id);}
                if (l.reply != null) break;
            }
        }
        log("finish schedule for " + id + " have-reply=" + (l.reply != null));
        return l.reply;
    }

    private static void log(String s) {AL.logInfo("MessagePusher : " + s);}

    /**
     * The pusher thread writes reply and then notifies objectForWait.
     */
    public static class Line {
        Long messageId;
        final Object objectForWait = new Object();
        String reply = null;
    }

    /**
     * Holds a queue row read back from MainDb; the pusher compares waitUntil with the current
     * time.
     */
    public static class Message {
        public Message(long messageId, String requestName, String contents, long whenCreated, long waitUntil, boolean canSendOffline, String urlString) {
            this.messageId = messageId;
            this.requestName = requestName;
            this.contents = contents;
            this.whenCreated = whenCreated;
            this.waitUntil = waitUntil;
            this.canSendOffline = canSendOffline;
            this.urlString = urlString;
        }

        long messageId;
        String requestName;
        String contents;
        long whenCreated;
        long waitUntil;
        boolean canSendOffline;
        String urlString;
    }
}
