/*
 * Builds a sender from JSON parameters and a report viewer, then runs it.
 */
package il.co.evvelia.aipmlib;

import org.json.JSONObject;

public interface ReportRequestSender {
    public ReportRequestSender createRealInstance(JSONObject jsonParams, ReportViewerActivity reportViewerActivity);
    public void doExecute();
}
