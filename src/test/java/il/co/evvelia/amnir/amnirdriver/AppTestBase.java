package il.co.evvelia.amnir.amnirdriver;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.StubServers;

/** Job tests: the app under Robolectric against the stand-in servers of stubs/, each test from fresh state. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    @BeforeClass
    public static void startStandIns() {
        StubServers.start();
    }

    @Before
    public void freshState() throws Exception {
        StubServers.reset();
        // The queue pusher's thread outlives a test, and so does MainDb's static database: the running pusher
        // serves the next test's queue (a second one would send every message twice). Earlier tests' leftovers go.
        MainDb.deleteAllPusherMessages(RuntimeEnvironment.getApplication());
        MessagePusher.messages.clear();
        // FileProvider caches each authority's roots in a static map: drop the earlier test's (its files dir is gone).
        Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
    }

    @After
    public void forgetMainScreen() {
        MainActivity.curInstance = null;
    }

    /** The main screen of a driver whose settings are stored, as after an earlier run of the app. */
    protected static MainActivity mainScreen(String driverId, int prodType) {
        Utils.setDriverId(RuntimeEnvironment.getApplication(), driverId);
        Utils.setProdType(RuntimeEnvironment.getApplication(), prodType);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Runs the main looper until the condition holds (replies arrive on background threads). */
    protected static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            try { Thread.sleep(20); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        }
    }
}
