/*
 * Checks the site question screen against the stub backend. ask opens the screen from an intent
 * carrying a proposed site, two other choices and an arrival time. The test clicks an answer, then
 * confirmed waits for the n-th confirmSite request recorded for driver 1001 and returns its
 * siteId. The stub adds every such request to one list per driver, including the -1 sent for none.
 */
package il.co.evvelia.amnir.amnirdriver;

import static il.co.evvelia.amnir.amnirdriver.ContSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.Backend;

/** Job A16: the driver confirms the site the question proposes, none, or another one. */
public class SiteConfirmTest extends AppTestBase {

    /** The question as its starter asks it: the proposed site, the other choices, arrival five minutes ago. */
    private static SiteConfirmActivity ask(MainActivity m) {
        // setIsDone is static, so its value outlives a screen. It is cleared before each question
        // because the first test asks three times.
        SiteConfirmActivity.setIsDone(false);
        // 300000 ms is five minutes, which the question's text is later checked to contain as "5".
        String arrived = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(System.currentTimeMillis() - 300000));
        Intent question = new Intent(m, SiteConfirmActivity.class)
                .putExtra(SiteConfirmActivity.EXTRA_LAT, 32.8191).putExtra(SiteConfirmActivity.EXTRA_LNG, 34.9983)
                .putExtra(SiteConfirmActivity.EXTRA_PROPOSED_ID, 101).putExtra(SiteConfirmActivity.EXTRA_PROPOSED_NAME, "Haifa Port")
                .putExtra(SiteConfirmActivity.EXTRA_CHOICE_NAMES, new String[]{"Kiryat Ata School", "Tirat Carmel Clinic"})
                .putExtra(SiteConfirmActivity.EXTRA_CHOICE_IDS, new int[]{102, 104})
                .putExtra(SiteConfirmActivity.EXTRA_ARRIVAL_TIME, arrived);
        return Robolectric.buildActivity(SiteConfirmActivity.class, question).setup().get();
    }

    /**
     * Reads the driver's live confirmations list, so its size rises as requests arrive. For
     * example, confirmed(3) waits for the third request of this test and returns that request's
     * siteId.
     */
    private static int confirmed(int n) {
        List<JsonObject> got = Backend.driver("1001").confirmations;
        waitFor("confirmation " + n, () -> got.size() == n);
        return got.get(n - 1).get("siteId").getAsInt();
    }

    @Test
    public void yesNoneAndAnotherSiteEachReachTheBackend() {
        MainActivity m = onRoute("1001");
        SiteConfirmActivity a = ask(m);
        String question = ((TextView) a.findViewById(R.id.conf_site_name)).getText().toString();
        assertTrue(question, question.contains("Haifa Port") && question.contains("5"));
        a.findViewById(R.id.site_conf_yes).performClick();
        assertEquals(101, confirmed(1));
        assertTrue(a.isFinishing());

        ask(m).findViewById(R.id.site_conf_none).performClick();
        // None sends -1, which the stub accepts and records without touching any point.
        assertEquals(-1, confirmed(2));

        a = ask(m);
        View yes = a.findViewById(R.id.site_conf_yes);
        ViewGroup buttons = (ViewGroup) yes.getParent();
        // The other-site button is taken as the view right after yes in the same parent, so this
        // depends on the layout's order.
        buttons.getChildAt(buttons.indexOfChild(yes) + 1).performClick();
        // Item 1 is the second choice, Tirat Carmel Clinic, which EXTRA_CHOICE_IDS pairs with id
        // 104.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals(104, confirmed(3));
        // The stub sets a point's confirmation only when the site is in the route, so this shows
        // 104 matched a route point.
        assertTrue(Backend.driver("1001").points.get(104).confirmation != null);
    }

    @Test
    public void newQuestionOnTheShownScreenNamesItsSite() {
        MainActivity m = onRoute("1001");
        SiteConfirmActivity a = ask(m);
        String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
        a.setParams(32.8090, 35.1060, 102, "Kiryat Ata School", new String[]{"Haifa Port"}, new int[]{101}, now);
        // Idles the main looper so any update posted by setParams is done before the text is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MessageFormat.format(a.getString(R.string.site_confirm_activity_message_now), "Kiryat Ata School"),
                text(a, R.id.conf_site_name));
        a.findViewById(R.id.site_conf_yes).performClick();
        // Expects the first confirmation, so the stub's list must start empty in this test.
        assertEquals(102, confirmed(1));
    }
}
