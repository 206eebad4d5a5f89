/*
 * Runs the "reportLocation" web service call on behalf of LocReportService and reports each
 * outcome back to the service's RealSender. The request body carries only the current time. The
 * reply, an offline state or an error each become a short status note through realSender.note. A
 * good reply also records the send time on realSender. When a MainActivity instance is current,
 * its parameters are refreshed after every reply.
 */
package il.co.evvelia.amnir.amnirdriver;

import android.location.Location;
import android.os.SystemClock;

import il.co.evvelia.aipmlib.AL;

import java.io.FileNotFoundException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class ReportLocToWS extends SendToWS {
    Location location = null;
    public LocReportService callerService;
    public LocReportService.RealSender realSender;

    public ReportLocToWS(LocReportService.RealSender realSender, LocReportService callerService)
    {
        super("reportLocation", callerService, true, 10000L);
        this.callerService = callerService;
        this.realSender = realSender;
    }

    @Override
    protected JSONObject getJSONToSend() throws JSONException
    {
        JSONObject objectToSend = new JSONObject();
        // Only a timestamp is sent; the location field above is not used to build the request.
        objectToSend.put("time", Utils.dateToJsonString(new Date()));
        return objectToSend;
    }

    private boolean isMainActivityRunning()
    {
        // A non-null static instance is taken to mean the main screen exists and can be refreshed.
        return MainActivity.curInstance != null;
    }

    @Override
    protected void treatJSONReply(JSONObject jsonReply, boolean replyIsOK, String callerReason) throws JSONException
    {
        String msgForUI = Utils.nowHhmmss() + " " + callerReason;
        realSender.note(msgForUI, replyIsOK, false);

        if (replyIsOK)
        {
            // elapsedRealtime counts time since boot and is not affected by changes to the wall
            // clock, so it suits measuring the interval since the last good send.
            realSender.lastSendTime = SystemClock.elapsedRealtime();
            if (isMainActivityRunning())
                MainActivity.curInstance.refreshParams(null);
        }
        else if (isMainActivityRunning())
            MainActivity.curInstance.refreshParams(callerReason);
    }

    @Override
    protected void treatOfflineState()
    {
        String msgForUI = Utils.nowHhmmss() + " " + getCallerContext().getString(R.string.report_loc_disconnected);
        realSender.note(msgForUI, isOK, false);
    }

    @Override
    protected void treatError(Throwable tr)
    {
        AL.logWarning("in ReportLocToWs", tr);

        // Once the service has stopped, errors are only logged and no note is shown.
        if(!LocReportService.isActive())
            return;

        String msgForUI;
        // A FileNotFoundException gets a fixed "cannot connect" note without a timestamp; other
        // errors show the time, a "g" marker and the exception class name.
        if(tr instanceof FileNotFoundException)
        {
            msgForUI = callerService.getString(R.string.cannot_connect_to_server);
            realSender.note(msgForUI, false, false);
        }
        else
        {
            msgForUI = Utils.nowHhmmss() + " g " + tr.getClass().getName();
            realSender.note(msgForUI, false, false);
        }
    }
}
