package il.co.evvelia.aipmlib.lang;

import android.location.Location;

/**
 * שימוש בשירותי מיקום
 */

public class AL_LocationUtils
{
	/**
	 * Last location handed to setKnownLocation, shared by the whole process.
	 */
	public static Location knownLocation;
	/**
	 * Time given with that location, in milliseconds as passed by the caller.
	 */
	public static long knownLocationTime;

	/**
	 * שומר את המיקום הידוע ואת זמנו
	 */

	public static void setKnownLocation(Location location, long millis)
	{
		knownLocation = location;
		knownLocationTime = millis;
	}
}
