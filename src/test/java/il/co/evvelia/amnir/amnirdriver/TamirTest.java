/*
 * Sends a Tamir point's before and after pictures from the exit screen of point 102. It then
 * checks what StubServers.reports and the stub backend's tamir list received. The static context
 * field of OfflineTamirPusher is reached by reflection. It is cleared first, and its return to
 * null is taken as the end of a pusher's run.
 */
package il.co.evvelia.amnir.amnirdriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;

import java.util.List;

import org.junit.Test;

import stubs.Backend;
import stubs.StubServers;

/** A19: a Tamir site's pictures before and after go to the reports server, and their status to the backend. */
public class TamirTest extends AppTestBase {

    /**
     * Reads the static field with a null target. The checked IllegalAccessException becomes an
     * AssertionError so the call fits inside a waitFor lambda.
     */
    private static boolean ended(java.lang.reflect.Field pusher) {
        try {
            return pusher.get(null) == null;
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void picturesReachReportsServerAndStatusTheBackend() throws Exception {
        java.lang.reflect.Field pusher = OfflineTamirPusher.class.getDeclaredField("context");
        pusher.setAccessible(true);
        // Cleared so that a context left by an earlier test cannot keep ended() false.
        pusher.set(null, null);
        MainActivity main = AtPointTest.routeStarted();
        ExitSiteActivity exit = AtPointTest.enter(main, 102);
        // With 4 before and 1 after, the reports are checked below for ContainerVolume 100 and 25.
        AtPointTest.setText(exit, R.id.exit_site_quantity_value, "4");
        exit.picture(exit.findViewById(R.id.exitSite_pictureBeforeStart));
        AtPointTest.camera(exit);
        // a pusher started while another one runs sends nothing: the picture before's pusher ends first
        waitFor("the picture before", () -> StubServers.reports.size() == 1 && ended(pusher));

        AtPointTest.setText(exit, R.id.exit_site_quantity_after_value, "1");
        exit.picture(exit.findViewById(R.id.exitSite_picture));
        AtPointTest.camera(exit);
        assertEquals(1, StubServers.reports.size());   // the picture after waits for the report
        exit.submit(null);
        assertTrue(exit.isFinishing());

        List<JsonObject> tamirs = Backend.driver("1001").points.get(102).tamirs;
        // The stub appends to tamirs only for a point flagged isTamir, so two entries mean both
        // statuses reached point 102.
        waitFor("both statuses", () -> tamirs.size() == 2);
        JsonObject before = StubServers.reports.get(0), after = StubServers.reports.get(1);
        assertEquals("reports-qa.example", before.get("host").getAsString());
        assertTrue(before.get("FileName").getAsString().endsWith("_BGN.json"));
        assertTrue(after.get("FileName").getAsString().endsWith("_END.json"));
        JsonObject b = before.getAsJsonObject("Data"), a = after.getAsJsonObject("Data");
        // One ExternalId ties the before and after reports, and each status checked below must
        // carry the same value.
        assertEquals(b.get("ExternalId"), a.get("ExternalId"));
        assertEquals("100", b.get("ContainerVolume").getAsString());
        assertEquals("25", a.get("ContainerVolume").getAsString());
        assertEquals("1001", b.get("DeviceSerialNumber").getAsString());
        // Only checks that a picture of some size was sent, not its content.
        assertTrue(a.get("ContainerPicture").getAsString().length() > 100);
        for (JsonObject t : tamirs) {
            assertEquals(200, t.get("responseCode").getAsInt());
            assertEquals("loaded OK", t.get("responseMessage").getAsString());
            assertEquals(b.get("ExternalId").getAsString(), t.get("externalId").getAsString());
        }
        assertTrue(tamirs.get(0).get("beforeStart").getAsBoolean());
        assertEquals(false, tamirs.get(1).get("beforeStart").getAsBoolean());
        // After both pictures were sent, the local count must be back to 0.
        assertEquals(0, MainDb.getTamirWaitCount(main));
    }
}
