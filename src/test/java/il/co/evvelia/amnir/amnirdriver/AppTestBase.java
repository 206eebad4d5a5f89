package il.co.evvelia.amnir.amnirdriver;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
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
        // The static reference would otherwise still point at the previous test's destroyed
        // screen.
        MainActivity.curInstance = null;
    }

    /** The main screen of a driver whose settings are stored, as after an earlier run of the app. */
    protected static MainActivity mainScreen(String driverId, int prodType) {
        // The settings are stored before the activity is built, so they are already in place when
        // setup() creates and resumes it.
        Utils.setDriverId(RuntimeEnvironment.getApplication(), driverId);
        Utils.setProdType(RuntimeEnvironment.getApplication(), prodType);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** The text a screen shows in one of its TextViews. */
    protected static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Presses the shown view that carries that label, as a user would. */
    protected static void press(Activity screen, String label) {
        ArrayList<View> found = new ArrayList<>();
        screen.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        // Exactly one shown match is required. A label found in two views, or only on a hidden
        // one, fails the test instead of clicking the wrong view.
        assertTrue(label + " shown", found.size() == 1 && found.get(0).isShown());
        found.get(0).performClick();
    }

    /** The next screen the activity starts that is `what` (class name or intent action), waiting for it; others are passed over. */
    protected static Intent started(Activity from, String what) {
        // This is a one-slot array so the lambda can hand back the intent it found.
        Intent[] got = new Intent[1];
        waitFor(what, () -> {
            // Started intents are consumed as they are read. Ones that do not match are dropped
            // and cannot be found by a later call. The assignment inside the return always yields
            // true, because i is non-null there.
            for (Intent i; (i = shadowOf(from).getNextStartedActivity()) != null; )
                if (what.equals(i.getAction()) || i.getComponent() != null && what.equals(i.getComponent().getClassName()))
                    return (got[0] = i) != null;
            return false;
        });
        return got[0];
    }

    /** The next started screen of that class; Activity.class takes whatever is started next. */
    protected static Intent started(Activity from, Class<?> screen) {
        if (screen != Activity.class)
            return started(from, screen.getName());
        // The wait only peeks, so the intent is still queued for the get below.
        waitFor("any screen", () -> shadowOf(from).peekNextStartedActivity() != null);
        return shadowOf(from).getNextStartedActivity();
    }

    /** Runs the main looper until the condition holds (replies arrive on background threads). */
    protected static void waitFor(String what, BooleanSupplier condition) {
        // The deadline is 30 s of real time, checked once per round.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            // Each round advances the main looper by 50 ms so that posted and delayed work runs.
            // The short sleep gives background threads time to deliver their replies.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            // The interrupt flag is restored rather than swallowed.
            try { Thread.sleep(20); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        }
    }
}
