/*
 * Checks the library's shared services with direct calls under Robolectric. It covers number and
 * text conversions, typed preferences, version and distance helpers, error toasts, the GPS
 * permission request, JPEG shrinking and the DNS cache of the connection utilities. The last test
 * loads a cache entry through preferences and a reset static field. It then connects to a local
 * HTTP server that listens on only one of the entry's two loopback addresses, so the switch to the
 * other address after a failure can be seen.
 */
package il.co.evvelia.aipmlib.lang;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import il.co.evvelia.aipmlib.AL;
import il.co.evvelia.aipmlib.AL_Conversions;
import il.co.evvelia.aipmlib.AL_Images;
import il.co.evvelia.aipmlib.AL_Info;
import il.co.evvelia.aipmlib.AL_Pref;
import il.co.evvelia.aipmlib.ValidityException;
import il.co.evvelia.aipmlib.google.AL_GoogleUtils;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Random;
import java.util.TreeMap;

/** L6 conversions, preferences, device info, images and the DNS-cached connections. */
@RunWith(RobolectricTestRunner.class)
public class LibServicesTest {

    @Test
    public void conversionsPreferencesAndDeviceInfo() throws Exception {
        // Surrounding spaces are ignored, and an empty string gives 0 rather than an error.
        assertEquals(12, AL_Conversions.stringToInt(" 12 "));
        assertEquals(0, AL_Conversions.stringToInt(""));
        try {
            AL_Conversions.stringToInt("12a");
            fail();
        } catch (ValidityException e) {
            // The message repeats the rejected text.
            assertEquals("Not a whole number: 12a", e.getMessage());
        }
        try {
            AL_Conversions.stringToDouble("1.5.0");
            fail();
        } catch (ValidityException e) {
            assertEquals("Not a number: 1.5.0", e.getMessage());
        }
        // Width 8 holds "1,234.50" exactly; -5 padded to width 4 becomes "-005", the minus sign
        // taking one place.
        assertEquals("1,234.50", AL_Conversions.numberToString(1234.5, 8, 2, true, true));
        assertEquals("-005", AL_Conversions.numberToString(-5, 4, 0, true, false));
        // 1.005 to two places gives 1.01, not the 1.00 that rounding the double's exact binary
        // value would give.
        assertEquals("1.01", AL_Conversions.adjustNumber(1.005, 2).toString());
        // A negative byte survives the round trip through hex text and back.
        assertArrayEquals(new byte[] {-1, 63}, AL_Conversions.stringToByteArray(AL_Conversions.byteArrayToHexString(new byte[] {-1, 63}, true)));

        // Each type is stored under its own key and read back by the getter of that type.
        AL_Pref.put("route", 7);
        AL_Pref.put("km", 12.5f);
        AL_Pref.put("on", true);
        AL_Pref.put("since", 1700000000000L);
        AL_Pref.put("driver", "Dana");
        AL_Pref.put("sites", new AL_Set<>("10", "20"));
        assertEquals(7, AL_Pref.getInt("route", 0));
        assertEquals(12.5f, AL_Pref.getFloat("km", 0), 0);
        assertTrue(AL_Pref.getBoolean("on", false));
        assertEquals(1700000000000L, AL_Pref.getLong("since", 0));
        assertEquals("Dana", AL_Pref.getString("driver", null));
        // The set is stored serialized and comes back as an equal set.
        assertEquals("Set<10,20>", AL_Pref.getSerializable("sites").toString());
        // After a null string is stored, getString returns null.
        AL_Pref.put("driver", (String) null);
        assertNull(AL_Pref.getString("driver", null));

        assertEquals("1.151", AL_Info.getApplicationVersionName());
        // 600 m north and 800 m east at latitude 32 make a 600-800-1000 right triangle, so the air
        // distance is 1000 m within 0.5.
        assertEquals(1000, AL_GoogleUtils.airDistanceMeters(32, 34.8, 32 + AL_GoogleUtils.metersToLatDiff(600, 32),
                34.8 + AL_GoogleUtils.metersToLngDiff(800, 32)), 0.5);
    }

    @Test
    public void sendFailureFromTheApplicationIsToldInAToast() {
        Application app = RuntimeEnvironment.getApplication();
        AL.setApplication(app);
        // With this check on, startActivity throws ActivityNotFoundException when no activity
        // resolves the intent; the library shows that exception's text in a toast.
        shadowOf(app).checkActivities(true);          // no app takes the send
        AL.sendConsoleLog(app, "Amnir");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("android.content.ActivityNotFoundException"));
    }

    @Test
    public void gpsWaitStartsTrackingTheLocation() {
        AL_Activity<?> screen = Robolectric.buildActivity(AL_Activity.class).setup().get();
        screen.waitForGps(12, 25);
        // The wait begins by asking for fine location permission.
        PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked.requestedPermissions[0]);
        // Ends the wait, so no location tracking is left running after the test.
        screen.stopWaitForGps();
    }

    @Test
    public void jpegIsShrunkUnderTheAskedLength() {
        int w = 1600, h = 1200;
        int[] pixels = new int[w * h];
        // A fixed seed gives the same random pixels each run; noise compresses poorly, so the
        // starting JPEG is large.
        Random random = new Random(7);
        for (int i = 0; i < pixels.length; i++)
            pixels[i] = 0xff000000 | random.nextInt(0x1000000);
        ByteArrayOutputStream big = new ByteArrayOutputStream();
        Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 100, big);

        // The limits are a width of 800 pixels and fewer than 60000 bytes.
        byte[] small = AL_Images.compressJpegToSize(big.toByteArray(), 800, 60000);
        // The result must start with the JPEG start-of-image marker, FF D8.
        assertTrue(small.length + " bytes", small.length < 60000 && small[0] == (byte) 0xFF && small[1] == (byte) 0xD8);
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(small, 0, small.length, o);
        assertEquals(800, o.outWidth);
        // 1600x1200 cut to width 800 keeps the 4:3 ratio, giving a height of 600.
        assertEquals(600, o.outHeight);
    }

    @Test
    public void cachedNameSwitchesToItsNextAddressAfterAFailure() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.3", 0), 0);
        server.createContext("/", x -> {
            x.sendResponseHeaders(200, -1);
            x.close();
        });
        server.start();
        // The static cache is reached by reflection so the test can reset it.
        Field loaded = AL_ConnectionUtils.class.getDeclaredField("dnsCache");
        loaded.setAccessible(true);
        try {
            AL_ConnectionUtils.NodenameInfo twin = new AL_ConnectionUtils.NodenameInfo();
            twin.nodeName = "twin.test";
            twin.addresses = new InetAddress[] {InetAddress.getByAddress("twin.test", new byte[] {127, 0, 0, 2}),
                    InetAddress.getByAddress("twin.test", new byte[] {127, 0, 0, 3})};
            // The fetch time is now, as if the name had just been resolved.
            twin.lastFetchTime = System.currentTimeMillis();
            TreeMap<String, AL_ConnectionUtils.NodenameInfo> cache = new TreeMap<>();
            cache.put("twin.test", twin);
            AL_Pref.put("AL_ConnectionUtils_node_cache_key", cache);     // the cache an earlier run saved
            loaded.set(null, null);                                      // as at a fresh start
            String spec = "http://twin.test:" + server.getAddress().getPort() + "/status";
            // Both cached addresses count for the name in the URL.
            assertEquals(2, AL_ConnectionUtils.getNodenameAddressesCount(spec));

            HttpURLConnection c = AL_ConnectionUtils.openUrlConnection(spec);
            // The first connection goes to the first address, put in place of the host name.
            assertEquals("127.0.0.2", c.getURL().getHost());
            try {
                c.getResponseCode();
                fail("nothing listens on 127.0.0.2");
            } catch (IOException e) {
                // Reporting the failure for this URL moves the name on to its next address.
                AL_ConnectionUtils.treatException(spec, e);
            }
            c = AL_ConnectionUtils.openUrlConnection(spec);
            assertEquals(200, c.getResponseCode());
            // Reporting success keeps the working address in use for later connections.
            AL_ConnectionUtils.treatReturnCode(spec, 200, "OK");
            assertEquals("127.0.0.3", AL_ConnectionUtils.openUrlConnection(spec).getURL().getHost());
        } finally {
            // Resets the static cache so later tests do not see this entry.
            loaded.set(null, null);
            server.stop(0);
        }
    }
}
