package engine.discount.calculator;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

/**
 * The app's Application: it holds the one Analytics Tracker that the screens share.
 */
public class AnalyticsApplication extends Application
{
	private Tracker mTracker;

	/**
	 * Makes the Tracker on the first call and hands the same one back after.
	 */
	synchronized public Tracker getDefaultTracker()
	{
		if (mTracker == null)
		{
			mTracker = GoogleAnalytics.getInstance(this).newTracker(getString(R.string.ga_tracking_id));
		}
		return mTracker;
	}
}
