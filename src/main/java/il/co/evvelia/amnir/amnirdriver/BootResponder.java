package il.co.evvelia.amnir.amnirdriver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import il.co.evvelia.aipmlib.AL;

/**
 * Restarts the location sender after the device boots, when it was on. LocReportService enables
 * this receiver in startLocSender and disables it in stopLocSender.
 */
public class BootResponder extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Other broadcasts are ignored. The stored active flag decides, so a sender that was
        // stopped before the reboot stays stopped.
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()) && Utils.getIsLocSenderActive(context)) {
            AL.logInfo("BootResponder starting the location sender");
            LocReportService.startLocSender(context);
        }
    }
}
