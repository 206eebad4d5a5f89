/*
 * Checks in the background whether a newer app version is published, by fetching the app's store
 * listing page and reading the text after "Current Version ". onPostExecute compares that
 * major.minor string with the installed version name, stores the result through
 * Utils.setUpgradeNeeded and asks MainActivity to refresh its upgrade display. A failed fetch or
 * an unexpected page gives null, which stores false.
 */
package il.co.evvelia.amnir.amnirdriver;

import android.content.Context;
import android.os.AsyncTask;

import il.co.evvelia.aipmlib.AL;
import il.co.evvelia.aipmlib.AL_Conversions;
import il.co.evvelia.aipmlib.AL_Info;
import il.co.evvelia.aipmlib.ValidityException;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class UpgradeChecker extends AsyncTask
{
	/**
	 * Context used when storing the upgrade flag.
	 */
	Context ctx;
	public UpgradeChecker(Context ctx)
	{
		this.ctx = ctx;
	}

	@Override
	protected void onPreExecute()
	{
		super.onPreExecute();
	}

	@Override
	protected Object doInBackground(Object[] params)
	{
		try
		{
			final String appUrl = "https://play.google.com/store/apps/details?id=il.co.evvelia.amnir.amnirdriver&hl=en";
			// The page is fetched with a 30000 ms timeout and fixed user-agent and referrer
			// headers.
			Document doc = Jsoup.connect(appUrl)
				.timeout(30000)
				.userAgent("Mozilla/5.0 (Windows; U; WindowsNT 5.1; en-US; rv1.8.1.6) Gecko/20070725 Firefox/2.0.0.6")
				.referrer("http://www.google.com")
				.get();
			String versionOnline = doc.text();

			// For page text "... Current Version 3.12 Requires ...", adding 16, the length of the
			// marker, points at "3", and the next space ends the result "3.12".
			int index = versionOnline.indexOf("Current Version ");

			if (index >= 0)
			{
				index += 16;
				// If no space follows the version, index2 is -1, so substring throws and the catch
				// below returns null.
				int index2 = versionOnline.indexOf(' ', index);
				versionOnline = versionOnline.substring(index, index2);
				return versionOnline;
			}
			else
				return null;
		}
		catch (Throwable t)
		{
			// The stack trace is printed into a buffer so the whole trace fits in one warning log
			// entry.
			ByteArrayOutputStream baos = new ByteArrayOutputStream(1000);
			try
			{
				t.printStackTrace(new PrintStream(baos, true, "UTF8"));
				AL.logWarning("Upgrade checker failed " + baos.toString("UTF8"));
			} catch (UnsupportedEncodingException e)
			{
				AL.logWarning("Upgrade checker failed " + baos.toString());
			}

			return null;
		}
	}

	@Override
	protected void onPostExecute(Object versionOnlineA)
	{
		super.onPostExecute(versionOnlineA);
		String versionOnline = (String) versionOnlineA;
		String version = AL_Info.getApplicationVersionName();

		if (versionOnline == null || version == null)
		{
			Utils.setUpgradeNeeded(ctx, false);
		}
		else
		{
			boolean upgradeNeeded = false;
			String []arOnline = versionOnline.split("\\.");
			String []arCur = version.split("\\.");
			// Only two-part versions are compared; "3.12.1" on either side leaves the flag false.
			if (arOnline.length == 2 && arCur.length == 2)
			{
				try
				{
					// Each version is weighted as major times 1000 plus minor: "3.12" gives 3012
					// and "3.9" gives 3009, so 3012 > 3009 and an upgrade is needed.
					int versionCodeOnline = 1000 * AL_Conversions.stringToInt(arOnline[0]) + AL_Conversions.stringToInt(arOnline[1]);
					int versionCodeCur = 1000 * AL_Conversions.stringToInt(arCur[0]) + AL_Conversions.stringToInt(arCur[1]);
					upgradeNeeded = versionCodeOnline > versionCodeCur;
					Utils.setUpgradeNeeded(ctx, upgradeNeeded);
					
				}
				catch(ValidityException e)
				{
					AL.logWarning(e);
					Utils.setUpgradeNeeded(ctx, false);
				}
				catch(Exception e)
				{
					AL.logWarning(e);
					Utils.setUpgradeNeeded(ctx, false);
				}
				catch(Throwable t)
				{
					// Unlike the two catches above, this one only logs and leaves the stored flag
					// as it was.
					AL.logError("Upgrade checker", t);
				}
			}
			else
			{
				Utils.setUpgradeNeeded(ctx, false);
			}
		}
		// MainActivity is refreshed on every outcome, including failures.
		if(MainActivity.curInstance!=null)
			MainActivity.curInstance.forceRefreshUpgrade();
	}
}
