package il.co.evvelia.amnir.amnirdriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.JsonObject;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

import stubs.Backend;
import stubs.StubServers;

/** A19: a Tamir site's pictures before and after go to the reports server, and their status to the backend. */
public class TamirTest extends AppTestBase {

    @Test
    public void picturesReachReportsServerAndStatusTheBackend() throws Exception {
        java.lang.reflect.Field pusher = OfflineTamirPusher.class.getDeclaredField("context");
        pusher.setAccessible(true);
        pusher.set(null, null);
        MainActivity main = AtPointTest.routeStarted();
        ExitSiteActivity exit = AtPointTest.enter(main, 102);
        AtPointTest.setText(exit, R.id.exit_site_quantity_value, "4");
        exit.picture(exit.findViewById(R.id.exitSite_pictureBeforeStart));
        AtPointTest.camera(exit);
        waitFor("the picture before", () -> StubServers.reports.size() == 1);

        AtPointTest.setText(exit, R.id.exit_site_quantity_after_value, "1");
        exit.picture(exit.findViewById(R.id.exitSite_picture));
        AtPointTest.camera(exit);
        exit.containersRep(null);
        Intent contIntent = started(exit, ContainersSiteActivity.class);
        ContainersSiteActivity cont = Robolectric.buildActivity(ContainersSiteActivity.class, contIntent).setup().get();
        ListView rows = cont.findViewById(R.id.containers_lines);
        ((EditText) rows.getChildAt(0).findViewById(R.id.containerRow_loadQty)).setText("2");
        cont.submit(null);
        shadowOf(exit).receiveResult(contIntent, shadowOf(cont).getResultCode(), shadowOf(cont).getResultIntent());
        assertEquals(1, StubServers.reports.size());   // the picture after waits for the report
        exit.submit(null);
        assertTrue(exit.isFinishing());

        List<JsonObject> tamirs = Backend.driver("1001").points.get(102).tamirs;
        waitFor("both statuses", () -> tamirs.size() == 2);
        JsonObject before = StubServers.reports.get(0), after = StubServers.reports.get(1);
        assertEquals("reports-qa.example", before.get("host").getAsString());
        assertTrue(before.get("FileName").getAsString().endsWith("_BGN.json"));
        assertTrue(after.get("FileName").getAsString().endsWith("_END.json"));
        JsonObject b = before.getAsJsonObject("Data"), a = after.getAsJsonObject("Data");
        assertEquals(b.get("ExternalId"), a.get("ExternalId"));
        assertEquals("100", b.get("ContainerVolume").getAsString());
        assertEquals("25", a.get("ContainerVolume").getAsString());
        assertEquals("1001", b.get("DeviceSerialNumber").getAsString());
        assertTrue(a.get("ContainerPicture").getAsString().length() > 100);
        for (JsonObject t : tamirs) {
            assertEquals(200, t.get("responseCode").getAsInt());
            assertEquals("loaded OK", t.get("responseMessage").getAsString());
            assertEquals(b.get("ExternalId").getAsString(), t.get("externalId").getAsString());
        }
        assertTrue(tamirs.get(0).get("beforeStart").getAsBoolean());
        assertEquals(false, tamirs.get(1).get("beforeStart").getAsBoolean());
        assertEquals(0, MainDb.getTamirWaitCount(main));
    }
}
