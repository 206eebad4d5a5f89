package il.co.evvelia.amnir.amnirdriver;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "il.co.evvelia.amnir.amnirdriver";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.151";
  public static final int VERSION_CODE = 151;
}
