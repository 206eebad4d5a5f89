package il.co.evvelia.amnir.amnirdriver;

import static org.junit.Assert.assertTrue;


import org.junit.Test;

/** The main screen opens and shows the stored status, product type and driver. */
public class MainScreenTest extends AppTestBase {

    @Test
    public void showsStoredSettings() {
        MainActivity main = mainScreen("1003", Utils.PROD_TYPE_AMNIR_ECLIPSE);
        assertTrue(text(main, R.id.main_driver).contains("1003"));
        // Entry 2 of prod_types_array is the name shown for PROD_TYPE_AMNIR_ECLIPSE.
        assertTrue(text(main, R.id.main_prod_type).contains(main.getResources().getStringArray(R.array.prod_types_array)[2]));
        assertTrue(text(main, R.id.main_status).endsWith(Utils.getStatusName(main)));
    }
}
