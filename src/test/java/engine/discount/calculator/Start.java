package engine.discount.calculator;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * Starts the app under Robolectric as Android does, taps the views named on the command line in
 * order (an id name, or parent/child for a view inside another, such as keyboard/buttonMinus), lets
 * 5 s pass on the app's clock and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start
{
	public static void main(String[] args)
	{
		// The run below takes place in Robolectric's own class loader, so the taps go by a property.
		System.setProperty("start.taps", String.join(" ", args));
		Result result = JUnitCore.runClasses(Start.class);
		for (Failure failure : result.getFailures())
			System.err.println(failure.getTrace());
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run()
	{
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		for (String tap : System.getProperty("start.taps", "").trim().split("\\s+"))
		{
			if (tap.isEmpty())
				continue;
			View view = activity.getWindow().getDecorView();
			for (String name : tap.split("/"))
			{
				int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
				view = (id == 0 ? null : view.findViewById(id));
				if (view == null)
					throw new IllegalArgumentException("No view " + name + " in " + tap);
			}
			view.performClick();
		}
		ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);

		for (String name : new String[] { "editText", "textPrice", "textPercentHead", "textTaxHead",
				"textNewPrice", "textSave", "textPercent", "textTax" })
		{
			int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
			System.out.println(name + ": " + ((TextView) activity.findViewById(id)).getText());
		}
		Dialog prompt = ShadowDialog.getLatestDialog();
		System.out.println("rating prompt: " + (prompt != null && prompt.isShowing() ? "showing" : "not showing"));
	}
}
