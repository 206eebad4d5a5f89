package il.co.evvelia.amnir.amnirdriver;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The build's manifest and resources: a screen that needs no server opens with its layout and texts. */
@RunWith(RobolectricTestRunner.class)
public class Rule168ScreenTest {
    @Test
    public void opensWithFullBreakOnTheClock() {
        // setupActivity runs create, start and resume, so the countdown shows what the layout and
        // onCreate leave: the full 30 minutes.
        Rule168Activity activity = Robolectric.setupActivity(Rule168Activity.class);
        assertEquals("30:00", ((TextView) activity.findViewById(R.id.text_view_countdown)).getText().toString());
    }
}
