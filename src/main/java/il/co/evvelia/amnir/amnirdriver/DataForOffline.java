/*
 * Serializable snapshot for offline use: a data date string, the open sites and the plan's point
 * total, with -1 as the default. The fixed serialVersionUID keeps stored copies readable after
 * compatible class changes.
 */
package il.co.evvelia.amnir.amnirdriver;

import java.io.Serializable;

public class DataForOffline implements Serializable {
    private static final long serialVersionUID = 1;

    public String dataDate = null;
    public SiteInfo[] openSites = null;
    public int totPointsInPlan = -1;
}
