/*
 * Serializable per-site record of the site id (-1 until set) and flags for whether scanning,
 * signing and a picture have been done.
 */
package il.co.evvelia.amnir.amnirdriver;

import java.io.Serializable;

public class CurSiteOperations implements Serializable {
    int siteId = -1;
    public boolean scanned = false;
    public boolean signed = false;
    public boolean pictured = false;
}
