/*
 * Application subclass that, at process start, keeps the application context in a static field for
 * getAppContext and registers the application with AL before creating an AL instance.
 */
package il.co.evvelia.amnir.amnirdriver;

import android.app.Application;
import android.content.Context;

import il.co.evvelia.aipmlib.AL;

public class GlobalApplication extends Application {
    private static Context appContext;
    private static AL al;

    public static long lastSendToWsReportedError;
    /**
     * Ten minutes in milliseconds: 10 × 60 × 1000 = 600000.
     */
    public static final long SEND_TO_WS_ERROR_INTERVAL = 10*60*1000;

    @Override
    public void onCreate() {
        super.onCreate();
        GlobalApplication.appContext = getApplicationContext();
        AL.setApplication(this);
        al = new AL();
    }

    public static Context getAppContext() {
        return appContext;
    }

}
