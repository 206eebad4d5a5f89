package il.co.evvelia.amnir.amnirdriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import stubs.Backend;
import stubs.StubServers;

/** A17: the location service started from the main screen; Play services' part (fixes, onConnected) is played by the test. */
public class LocServiceTest extends AppTestBase {

    /**
     * The sender is found among the live threads, not through the service; null when none is
     * running.
     */
    static LocReportService.RealSender sender() {
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t instanceof LocReportService.RealSender && t.isAlive()) return (LocReportService.RealSender) t;
        return null;
    }

    /** Half an hour passes for the sender's offline-copy and upgrade timers (the app reads the real clock); it is woken from its wait. */
    static void halfAnHourPasses() throws Exception {
        // Both are static fields, hence the null receiver in get and set.
        for (String timer : new String[]{"lastOfflineDataRequestTime", "lastUpgradeCheckTime"}) {
            java.lang.reflect.Field f = LocReportService.class.getDeclaredField(timer);
            f.setAccessible(true);
            // Moves each stored time back 31 minutes (1,860,000 ms), just past the half hour.
            f.setLong(null, f.getLong(null) - 31 * 60 * 1000);
        }
        // Without the interrupt the new times would only be seen after the sender's current wait
        // ends.
        sender().interrupt();
    }

    /** The next start of the service that matches (the sender also starts it to update its notification). */
    static Intent serviceStart(Application app, String what, java.util.function.Predicate<Intent> which) {
        // A one-element array, because the lambda cannot assign a local variable.
        Intent[] found = new Intent[1];
        waitFor(what, () -> {
            // Each call takes a start off the recorded list, so starts that do not match are
            // dropped here and not seen by later calls.
            for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; )
                if (which.test(i)) return (found[0] = i) != null;
            return false;
        });
        assertEquals(LocReportService.class.getName(), found[0].getComponent().getClassName());
        return found[0];
    }

    @Test
    public void reportsChecksAndComesBackOnBoot() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The upgrade warning is expected to show with 1.152 in the store and to go once the store
        // has 1.150.
        StubServers.setStoreVersion("1.152");
        MainActivity main = mainScreen("1001", Utils.PROD_TYPE_AMNIR_ECLIPSE);
        main.startLocSender(null);
        assertEquals(main.getString(R.string.main_loc_sender_on), text(main, R.id.main_loc_sender));
        // Robolectric only records the start, so the service is built from the recorded intent and
        // its start command is run by the test.
        ServiceController<LocReportService> svc = Robolectric.buildService(LocReportService.class, serviceStart(app, "the service start", i -> true)).create().startCommand(0, 1);
        try {
            assertNotNull(shadowOf(svc.get()).getLastForegroundNotification());
            waitFor("the first report", () -> Backend.driver("1001").locations.size() == 1);
            // the server's reply shows on the notification
            svc.withIntent(serviceStart(app, "the reply on the notification", i -> String.valueOf(i.getStringExtra("EXTRA_MESSAGE")).endsWith("Location received"))).startCommand(0, 2);
            // 7 is the id the service's notification is posted under.
            Notification shown = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(7);
            assertTrue(shown.extras.getString(Notification.EXTRA_TEXT).endsWith("Location received"));
            Location fix = new Location("fused");   // Play services delivers a fix
            fix.setLatitude(32.0853219);
            fix.setLongitude(34.7818);
            // 12.6 is sent rounded as 13.
            fix.setAccuracy(12.6f);
            sender().onLocationChanged(fix);
            halfAnHourPasses();
            waitFor("today's offline copy", () -> Backend.received("getPoints").stream().anyMatch(r -> r.get("forOffline").getAsBoolean()));
            waitFor("the upgrade warning", () -> main.findViewById(R.id.main_upgrade_warning).getVisibility() == View.VISIBLE);
            StubServers.setStoreVersion("1.150");
            halfAnHourPasses();
            waitFor("no upgrade warning", () -> main.findViewById(R.id.main_upgrade_warning).getVisibility() == View.GONE);
            // Once connected, Play services calls onConnected, which asks for fixes (not possible here) and checks the GPS.
            shadowOf((LocationManager) app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
            // The GPS check is run directly because onConnected is never reached here.
            Utils.executeAsyncTask(new GpsNeededChecker(svc.get()));
            waitFor("the GPS warning", () -> main.findViewById(R.id.main_gps_warning).getVisibility() == View.VISIBLE);
            waitFor("the report with the fix", () -> Backend.driver("1001").locations.size() == 2);   // one interval (30 s) later
            // The fix's 32.0853219 is expected at the backend as 32.085322, six decimals.
            assertEquals(32.085322, Backend.driver("1001").locations.get(1).get("lat").getAsDouble(), 1e-9);
            assertEquals(13, Backend.driver("1001").locations.get(1).get("accuracy").getAsInt());

            // The device restarts while the sender is on: the boot receiver is enabled and starts it again.
            ComponentName boot = new ComponentName(app, BootResponder.class);
            assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.getPackageManager().getComponentEnabledSetting(boot));
            new BootResponder().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
            // The boot start is told apart from notification updates by having no action.
            serviceStart(app, "the start on boot", i -> i.getAction() == null);

            main.stopLocSender(null);
            assertNotNull(shadowOf(app).getNextStoppedService());
            assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app.getPackageManager().getComponentEnabledSetting(boot));
            assertFalse(Utils.getIsLocSenderActive(app));
            svc.destroy();   // as the system does on stopService
            assertFalse(LocReportService.isActive());
            assertEquals(0, shadowOf(app.getSystemService(NotificationManager.class)).size());
            assertEquals(main.getString(R.string.main_loc_sender_off), text(main, R.id.main_loc_sender));
        } finally {
            // Destroyed only if a failed step left it running, so it does not keep working during
            // later tests.
            if (LocReportService.isActive()) svc.destroy();
            LocReportService.RealSender s = sender();
            if (s != null) s.interrupt();   // ends its wait at once
            Utils.knownLocation = null;   // the fix would age into other tests' GPS checks
            // The library keeps its own copy of the known location, cleared here as well.
            il.co.evvelia.aipmlib.lang.AL_LocationUtils.setKnownLocation(null, 0);
        }
    }
}
