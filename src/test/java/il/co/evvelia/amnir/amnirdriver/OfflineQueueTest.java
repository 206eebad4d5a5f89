package il.co.evvelia.amnir.amnirdriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.gson.JsonObject;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;

import stubs.Backend;
import stubs.StubServers;

/** A18: while the device is offline and the backend down, requests wait in SQLite; they are sent late when both are back. */
public class OfflineQueueTest extends AppTestBase {

    static String status(MainActivity main) {
        return text(main, R.id.main_status);
    }

    @After
    public void backendUp() {
        StubServers.startBackend();   // also when the test failed half-way
    }

    @Test
    public void queuedWhileOfflineAndSentWhenBack() throws Exception {
        // OfflineDataPusher keeps a static context; it is cleared so this test does not start with
        // one an earlier test left.
        java.lang.reflect.Field pusher = OfflineDataPusher.class.getDeclaredField("context");
        pusher.setAccessible(true);
        pusher.set(null, null);
        MainActivity main = RouteJobsTest.startedRoute("1002", "Akko Hotel");
        ShadowConnectivityManager net = shadowOf(main.getSystemService(ConnectivityManager.class));
        // Kept so the connection can be given back after the offline part.
        NetworkInfo connected = main.getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
        // A null active network is how the device shows as offline.
        net.setActiveNetworkInfo(null);
        StubServers.stopBackend();
        main.startLocSender(null);
        assertTrue(status(main).endsWith(main.getString(R.string.status_between_points_offline)));
        assertEquals(main.getString(R.string.no_network), text(main, R.id.error_message));

        // Counted now so the end can check that no list request was sent late.
        int asked = Backend.received("getPoints").size();
        main.choosePoint(null);   // the list comes from today's offline copy
        Intent chooser = started(main, PointChooserActivity.class);
        SiteInfo[] offered = (SiteInfo[]) Utils.deSerializeFromString(chooser.getStringExtra("extra_points"));
        assertEquals(201, offered[0].id);
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, new Intent().putExtra(MainActivity.BACKHINT_POINT_INFO, Utils.serializeToString(offered[0])));
        waitFor("offline entry", () -> status(main).endsWith(main.getString(R.string.status_in_point_offline)));
        // The point entry made offline is waiting in the queue.
        assertTrue(MainDb.getMsgQCount(main) > 0);   // waiting in SQLite

        net.setActiveNetworkInfo(connected);
        StubServers.startBackend();
        waitFor("late entry", () -> MainDb.getMsgQCount(main) == 0);   // the queue retries every 20 s
        Backend.Point p = Backend.driver("1002").points.get(201);
        assertEquals("current", p.state);
        // The late entry is flagged as offline data.
        assertTrue(p.enter.get("isOfflineData").getAsBoolean());
        assertEquals(asked, Backend.received("getPoints").size());   // the list request may not go late: dropped

        MainActivity back = Robolectric.buildActivity(MainActivity.class).setup().get();   // the main screen shows again
        waitFor("online status", () -> status(back).endsWith(back.getString(R.string.status_in_point)));
    }

    /** A page in place of the backend's JSON reply shows as a failed request. */
    @Test
    public void pageInsteadOfReplyShowsAsFailure() {
        MainActivity main = mainScreen("1001", Utils.PROD_TYPE_AMNIR_ECLIPSE);
        // A non-JSON body in place of the reply.
        StubServers.backendPage = "<html><body>502 Bad Gateway</body></html>";
        press(main, "Start route");
        waitFor("the failure", () -> text(main, R.id.error_message).equals("Send start-route failed"));
        assertTrue(status(main).endsWith(main.getString(R.string.status_inactive)));
    }

    /** A deleted database starts empty; a request whose caller stopped waiting goes late, flagged, wherever its flag was. */
    @Test
    public void deletedDatabaseStartsEmptyAndLateRequestGoesWhole() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        java.lang.reflect.Field db = MainDb.class.getDeclaredField("singleton");   // this test's database file, not an earlier test's
        db.setAccessible(true);
        // Dropping the singleton makes init open the database again for this test's application.
        db.set(null, null);
        MainDb.init(app);
        Utils.setProdType(app, Utils.PROD_TYPE_AMNIR_ECLIPSE);
        String url = Utils.getWsAddress(app, "reportLocation");
        // One second in the past, so the message is already due.
        long past = System.currentTimeMillis() - 1000;
        JSONObject report = new JSONObject().put("driverId", "1001").put("lat", 32.8191).put("isOfflineData", false);
        MainDb.prepareMessageForPusher(app, "reportLocation", report, past, true, url);   // prepared, not yet activated
        assertEquals(1, MainDb.getMsgQCount(app));
        // Deleting the database drops the prepared row too: the count goes from 1 to 0.
        MainDb.forceDeleteDatabase(app);
        assertEquals(0, MainDb.getMsgQCount(app));

        // With its times already past, scheduleMessage returns null and sends the report late; the
        // report said false, yet it must arrive flagged true.
        assertNull(MessagePusher.scheduleMessage(app, "reportLocation", report, past, past, true, url));
        waitFor("the late report", () -> Backend.received("reportLocation").size() == 1);
        JsonObject got = Backend.received("reportLocation").get(0);
        assertTrue(got.get("isOfflineData").getAsBoolean());
        assertEquals(32.8191, got.get("lat").getAsDouble(), 1e-9);
    }
}
