/*
 * Records which route points, keyed by site pkey, the driver visited or skipped, tied to the
 * driver, route and product type read from Utils at creation. It is Serializable, so the record
 * can be stored. isResetNeeded tells callers when to discard it. setSkippedRemaining turns every
 * point into a skipped one.
 */
package il.co.evvelia.amnir.amnirdriver;

import android.content.Context;
import android.text.format.DateUtils;

import java.io.Serializable;
import java.util.TreeSet;

public class VisitedAndSkipped implements Serializable{
    private static final long serialVersionUID = 1L;
    
    TreeSet<Integer> visitedPoints = new TreeSet<Integer>();
    TreeSet<Integer> skippedPoints = new TreeSet<Integer>();
    boolean skippedRemaining = false;
    int driverId;
    String route;
    int prodType;
    long creationTime;
    
    private VisitedAndSkipped(){}
    
    public VisitedAndSkipped(Context ctx){
        driverId = Utils.getDriverIdAsInt(ctx);
        route = Utils.getRouteId(ctx);
        prodType = Utils.getProdType(ctx);
        creationTime = System.currentTimeMillis();
    }
    
    public boolean isResetNeeded(Context ctx){
        if (Utils.getDriverIdAsInt(ctx) != driverId) return true;
        if (!route.equals(Utils.getRouteId(ctx))) return true;
        if (Utils.getProdType(ctx) != prodType) return true;
        // 48 × 60 minutes is two days: with matching driver, route and product type, a 47-hour-old
        // record is kept and a 49-hour-old one needs a reset.
        if (System.currentTimeMillis() - creationTime < 48 * 60 * DateUtils.MINUTE_IN_MILLIS) return false;
        // older than two days
        return true; 
    }
    
    public void addVisited(int sitePkey){
        visitedPoints.add(sitePkey);
    }
    
    public void addSkipped(int sitePkey){
        skippedPoints.add(sitePkey);
    }
    
    public void setSkippedRemaining(){
        skippedRemaining = true;
    }
    
    public boolean isVisited(int sitePkey){
        return visitedPoints.contains(sitePkey);
    }
    
    public boolean isSkipped(int sitePkey){
        boolean skipped = skippedPoints.contains(sitePkey);
        // Once the remaining points were skipped, every pkey counts as skipped, even visited ones.
        if (skippedRemaining)
            skipped = true;
        return skipped;
    }
    
    /**
     * True for any pkey once skippedRemaining is set; otherwise only for pkeys found in either
     * set.
     */
    public boolean contains(int sitePkey){
        return skippedRemaining || visitedPoints.contains(sitePkey) || skippedPoints.contains(sitePkey);
    }
}
