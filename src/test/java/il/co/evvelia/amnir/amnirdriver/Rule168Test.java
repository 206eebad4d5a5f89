/*
 * Runs rule 168's break for driver 1001 against the stub backend, moving the main looper's clock
 * instead of waiting in real time.
 */
package il.co.evvelia.amnir.amnirdriver;

import static il.co.evvelia.amnir.amnirdriver.ContSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;

import stubs.Backend;

/** Job A14: the mandatory 30-minute break of rule 168. */
public class Rule168Test extends AppTestBase {

    @Test
    public void dueBreakStartsCountsDownEndsAndClearsTheFlag() {
        MainActivity m = onRoute("1001");
        assertTrue(Utils.getIsRule168(m));
        m.rule168(null);
        Rule168Activity r = Robolectric.buildActivity(Rule168Activity.class, started(m, Rule168Activity.class)).setup().get();

        r.findViewById(R.id.button_start_pause).performClick();
        // The stub stores rule168Start only while a break is due, so a non-null value shows that
        // the start was accepted.
        waitFor("break start", () -> Backend.driver("1001").rule168Start != null);
        assertEquals("End break", ((TextView) r.findViewById(R.id.button_start_pause)).getText().toString());   // it ends the break
        // Ten minutes off 30:00 gives 20:00, and the check also accepts any 19:5x value.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
        String left = ((TextView) r.findViewById(R.id.text_view_countdown)).getText().toString();
        assertTrue(left, left.equals("20:00") || left.startsWith("19:5"));

        // Twenty-one more minutes make 31 in all, past the 30-minute break, so the screen must be
        // finishing and the stub must reach rule168Done.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(21));
        assertTrue(r.isFinishing());
        assertFalse(Utils.getIsRule168(m));
        waitFor("break end", () -> Backend.driver("1001").rule168Done);
    }
}
