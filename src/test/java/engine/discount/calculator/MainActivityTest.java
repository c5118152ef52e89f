/*
 * Drives MainActivity under Robolectric through its views and checks what it shows: the price
 * field's input rules and expressions, the price, percent, new price and saving heads, the percent
 * set by slider, buttons or edit panel, an included tax, and the rating prompt due 5 s after
 * start. Helpers tap keys by character, read TextViews, fill in an edit panel and restart the
 * activity with a chosen last-prompt time.
 */
package engine.discount.calculator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
	/**
	 * JUnit makes a fresh instance per test, so each test starts on its own activity, run to
	 * resumed by setup(); restart later replaces activity but not controller.
	 */
	private ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
	private MainActivity activity = controller.get();

	/**
	 * Taps the keyboard's keys: digits, ',', + - x / =, D for DEL and C for AC.
	 */
	private void keys(String keys)
	{
		// Looking up inside the keyboard reaches its own + and - keys rather than the percent
		// buttons that share those ids.
		View keyboard = activity.findViewById(R.id.keyboard);
		for (char c : keys.toCharArray())
		{
			// Digits resolve to button0 to button9 by resource name; other characters index the
			// array in the order of ",+-x/=DC", so a character in neither string gives index -1
			// and throws.
			int id = "0123456789".indexOf(c) >= 0
					? activity.getResources().getIdentifier("button" + c, "id", activity.getPackageName())
					: new int[] { R.id.buttonDOT, R.id.buttonPlus, R.id.buttonMinus, R.id.buttonX, R.id.buttonSlash,
							R.id.buttonEquals, R.id.buttonDEL, R.id.buttonAC }[",+-x/=DC".indexOf(c)];
			keyboard.findViewById(id).performClick();
		}
	}

	private String text(int id)
	{
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private void assertHead(String price, String percent, String newPrice, String save)
	{
		assertEquals(price, text(R.id.textPrice));
		assertEquals(percent, text(R.id.textPercentHead));
		assertEquals(newPrice, text(R.id.textNewPrice));
		assertEquals("You save " + save, text(R.id.textSave));
	}

	private void typeOnPanel(int label, String keys)
	{
		activity.findViewById(label).performClick();
		// C first clears the panel field, which opens holding the current value, such as 20 for
		// the percent.
		keys("C" + keys);
		activity.findViewById(R.id.buttonOK).performClick();
	}

	private Dialog promptAfter5s()
	{
		ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The latest dialog may be one shown earlier and since closed, so only a showing one
		// counts.
		return dialog != null && dialog.isShowing() ? dialog : null;
	}

	/**
	 * Dialog buttons hand their clicks on through the main looper.
	 */
	private void press(Dialog dialog, int which)
	{
		((AlertDialog) dialog).getButton(which).performClick();
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Starts the app anew with the given time of the last rating prompt.
	 */
	private void restart(long lastRate)
	{
		// commit writes before the new activity reads it; 0 puts the last prompt far back, so the
		// prompt is due again.
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putLong("lastrate", lastRate).commit();
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	@Test
	public void startsAt100With20PercentOff()
	{
		assertEquals("100", text(R.id.editText));
		assertHead("100", "20%", "80", "20");
		assertEquals("-20%", text(R.id.textPercent));
		assertEquals(activity.getString(R.string.taxes), text(R.id.textTax));
		AnalyticsApplication application = (AnalyticsApplication) activity.getApplication();
		assertSame(application.getDefaultTracker(), application.getDefaultTracker());
		controller.pause().resume().pause().stop().destroy();
	}

	@Test
	public void priceTypedOnKeyboard()
	{
		keys("125,5");
		assertEquals("125,5", text(R.id.editText));
		// The field keeps the comma while the heads use a point with two decimals: 125.5 less 20%
		// is 100.40, saving 25.10; whole amounts show no decimals.
		assertHead("125.50", "20%", "100.40", "25.10");
		keys("D");
		assertHead("125", "20%", "100", "25");
		keys("C");
		assertEquals("", text(R.id.editText));
		assertHead("0", "20%", "0", "0");
	}

	@Test
	public void priceFieldInputRules()
	{
		keys("C+x/=");
		assertEquals("no leading operator", "", text(R.id.editText));
		keys(",");
		assertEquals("0,", text(R.id.editText));
		// A 0 typed into an empty field gets the separator added at once.
		keys("C0");
		assertEquals("0,", text(R.id.editText));
		keys("123,");
		assertEquals("two decimals, one separator", "0,12", text(R.id.editText));
		keys("+x-");
		assertEquals("no operator after an operator", "0,12+", text(R.id.editText));
		keys("0");
		assertEquals("0,12+0,", text(R.id.editText));
		keys("456,");
		assertEquals("each operand its own separator", "0,12+0,45", text(R.id.editText));
		keys("C123456789012,3");
		// Integer digits past the tenth are dropped, here the 1 and 2.
		assertEquals("ten integer digits", "1234567890,3", text(R.id.editText));
		keys("C5-9=");
		assertEquals("a leading minus is wiped", "", text(R.id.editText));
	}

	@Test
	public void priceAsExpression()
	{
		keys("12+3x2=");
		assertEquals("18", text(R.id.editText));
		// = replaces the field with the value, 12+3*2 = 18, and 18 less 20% is 14.40.
		assertHead("18", "20%", "14.40", "3.60");
	}

	@Test
	public void percentBySliderAndButtons()
	{
		SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekBarPercent);
		seekBar.setProgress(35);
		assertHead("100", "35%", "65", "35");
		assertEquals("-35%", text(R.id.textPercent));
		// The percent buttons stand before the keyboard's - and + keys.
		activity.findViewById(R.id.buttonPlus).performClick();
		// A tap of + raises the percent by one and leaves the price field as it was.
		assertHead("100", "36%", "64", "36");
		assertEquals("100", text(R.id.editText));

		seekBar.setProgress(0);
		activity.findViewById(R.id.buttonMinus).performClick();
		assertHead("100", "0%", "100", "0");
		// At 0 the minus tap keeps 0, and the label loses its minus sign.
		assertEquals("0%", text(R.id.textPercent));

		seekBar.setProgress(100);
		activity.findViewById(R.id.buttonPlus).performClick();
		assertHead("100", "100%", "0", "100");
	}

	@Test
	public void percentTypedOnPanel()
	{
		activity.findViewById(R.id.textPercent).performClick();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.viewEdit).getVisibility());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.viewMain).getVisibility());
		assertEquals("20", text(R.id.editValue));
		keys("35");
		activity.findViewById(R.id.buttonOK).performClick();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.viewMain).getVisibility());
		assertEquals(35, ((SeekBar) activity.findViewById(R.id.seekBarPercent)).getProgress());
		assertHead("100", "35%", "65", "35");

		typeOnPanel(R.id.textPercent, "150");
		// A typed percent over 100 is held at 100, a fraction is cut to its whole part and an
		// empty entry gives 0.
		assertHead("100", "100%", "0", "100");
		typeOnPanel(R.id.textPercent, "12,7");
		assertHead("100", "12%", "88", "12");
		typeOnPanel(R.id.textPercent, "");
		assertHead("100", "0%", "100", "0");

		// Back on the price field, the keys type there again.
		keys("C9");
		assertEquals("9", text(R.id.editText));
	}

	@Test
	public void taxTypedOnPanel()
	{
		typeOnPanel(R.id.textTax, "7,5");
		assertEquals("+7.5%\nincl.", text(R.id.textTaxHead));
		assertEquals("7.5%", text(R.id.textTax));
		// Tax is added after the discount while the saving stays the discount: 80 plus 7.5% is 86,
		// and at 100% it is 160.
		assertHead("100", "20%", "86", "20");

		typeOnPanel(R.id.textTax, "150");
		assertEquals("+100%\nincl.", text(R.id.textTaxHead));
		assertHead("100", "20%", "160", "20");

		typeOnPanel(R.id.textTax, "");
		assertEquals(activity.getString(R.string.taxes), text(R.id.textTax));
		assertEquals("", text(R.id.textTaxHead));
		assertHead("100", "20%", "80", "20");
	}

	@Test
	public void ratingPromptNeverAndClose()
	{
		Dialog dialog = promptAfter5s();
		assertNotNull(dialog);
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
		// Showing the prompt stores its time under lastrate.
		assertTrue(sp.getLong("lastrate", 0) > 0);

		press(dialog, AlertDialog.BUTTON_NEGATIVE);
		assertFalse(dialog.isShowing());
		// The negative button only closes the prompt; neverrate stays unset.
		assertFalse(sp.getBoolean("neverrate", false));

		// Even a week on, Never keeps the prompt away.
		restart(0);
		dialog = promptAfter5s();
		press(dialog, AlertDialog.BUTTON_NEUTRAL);
		assertTrue(sp.getBoolean("neverrate", false));
		restart(0);
		assertNull(promptAfter5s());
	}

	@Test
	public void ratingPromptOpensStore()
	{
		press(promptAfter5s(), AlertDialog.BUTTON_POSITIVE);
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		// The positive button opens the store page for the app's package with ACTION_VIEW.
		assertEquals("market://details?id=engine.discount.calculator", started.getDataString());

		restart(0);
		Dialog dialog = promptAfter5s();
		// Tapping the stars view in the dialog also closes it and opens the same page.
		dialog.findViewById(R.id.stars).performClick();
		assertFalse(dialog.isShowing());
		assertEquals("market://details?id=engine.discount.calculator",
				shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void ratingPromptDroppedWhenLeftWithin5s()
	{
		controller.pause().stop().destroy();
		assertNull(promptAfter5s());
	}

	@Test
	public void ratingPromptAtMostOnceAWeek()
	{
		// Clearing earlier dialogs lets only those shown from here on be counted.
		ShadowDialog.reset();
		// Six days since the last prompt is under a week, so the restarted activity shows none.
		restart(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(6));
		ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
		// Only the first start's prompt, posted before lastrate was set, may show.
		assertEquals(1, ShadowDialog.getShownDialogs().size());
	}
}
