/*
 * Computes a discounted price from a price expression, a percentage from 0 to 100 and an optional
 * tax percentage, and shows the price, new price and saving. The price field takes digits and
 * operators from CustomKeyboard, filtered by DecimalDigitsInputFilter, and each text change calls
 * calculate, which evaluates the expression and refreshes the labels. Tapping the percent or tax
 * label swaps in an edit panel that shares one value field; OK writes the value back according to
 * mPercentEdit. The seek bar and plus/minus buttons also change the percent and recalculate. On
 * start, the activity loads an ad and may schedule a rating prompt that runs at most once per
 * week.
 */
package engine.discount.calculator;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Date;
import java.util.Locale;

public class MainActivity extends AppCompatActivity
{
	private static final String TAG = "MainActivity";

	private Tracker mTracker;
	
	/**
	 * True while the edit panel's value is a percent, false while it is a tax; OK and the percent
	 * controls read it to decide where the value goes.
	 */
	private boolean mPercentEdit = true;
	/**
	 * Held in the range 0 to 100 by the plus/minus bounds and the clamp on OK.
	 */
	private int mPercent;
	private Double mPrice;
	private Double mTax;
	private Double mNewPrice;
	private Double mSave;

	private TextView textTax;
	private TextView textPercent;
	private TextView textPercentHead;
	private TextView textTaxHead;
	private TextView textPrice;
	private TextView textNewPrice;
	private TextView textSave;
	
	private View viewMain;
	private View viewEdit;
	
	private Button buttonMinus;
	private Button buttonPlus;
	private Button buttonOK;
	
	private SeekBar seekBarPercent;
	private CustomKeyboard keyboard;
	
	private EditText editText;
	private EditText editValue;

	private AdView mAdView;
	
	private Handler mHandler = new Handler();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		mPercent = 20;
		mPrice = 100d;
		mTax = 0d;
		
		editText = ((EditText) findViewById(R.id.editText));
		editText.setText("100");
		// Selecting the whole default text lets the first keypress replace it.
		editText.setSelection(0, editText.getText().length());
		
		keyboard = new CustomKeyboard(this, findViewById(R.id.keyboard));
		keyboard.registerEditText(editText);
		keyboard.focus(editText);
		
		viewMain = findViewById(R.id.viewMain);
		viewEdit = findViewById(R.id.viewEdit);
		
		viewMain.setVisibility(View.VISIBLE);
		viewEdit.setVisibility(View.INVISIBLE);
		
		editValue = (EditText)findViewById(R.id.editValue);
		keyboard.registerEditText(editValue);
		
		buttonOK = (Button)findViewById(R.id.buttonOK);
		buttonOK.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				viewMain.setVisibility(View.VISIBLE);
				viewEdit.setVisibility(View.INVISIBLE);
				editValue.requestFocus();
				if (mPercentEdit)
				{
					mPercent = toDouble(editValue.getText().toString().trim().replace(",", ".")).intValue();
					if (mPercent > 100)
						mPercent = 100;
					// setProgress also fires onProgressChanged, which calls calculate and rewrites
					// the value field, as long as the progress actually changes.
					seekBarPercent.setProgress(mPercent);
					parsePercent();
				}
				else 
				{
					mTax = toDouble(editValue.getText().toString().trim().replace(",", "."));
					if (mTax > 100)
						mTax = 100d;
					parseTax();
				}
				// Resets the mode so the plus/minus and seek bar handlers go back to mirroring the
				// percent into the value field.
				mPercentEdit = true;
				
				keyboard.focus(editText);
				editText.requestFocus();
				
				calculate();
			}
		});
		
		buttonMinus = (Button)findViewById(R.id.buttonMinus);
		buttonPlus = (Button)findViewById(R.id.buttonPlus);
		buttonMinus.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (mPercent > 0)
				{
					mPercent--;
					seekBarPercent.setProgress(mPercent);
					parsePercent();
					if (mPercentEdit)
					{
						editValue.setText(String.format("%d", mPercent));
						editValue.setSelection(editValue.getText().length());
					}
					
					calculate();
				}
			}
		});
		
		buttonPlus.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (mPercent < 100)
				{
					mPercent++;
					seekBarPercent.setProgress(mPercent);
					parsePercent();
					if (mPercentEdit)
					{
						editValue.setText(String.format("%d", mPercent));
						editValue.setSelection(editValue.getText().length());
					}
					
					calculate();
				}
			}
		});
		
		textTax = (TextView)findViewById(R.id.textTax);
		textTax.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				viewMain.setVisibility(View.INVISIBLE);
				viewEdit.setVisibility(View.VISIBLE);
				editValue.requestFocus();
				// A zero tax shows an empty field instead of "0.0".
				editValue.setText("" + (mTax > 0 ? mTax : ""));
				editValue.setSelection(0, editValue.getText().length());

				keyboard.focus(editValue);

				mPercentEdit = false;
			}
		});
		
		textPercent = (TextView)findViewById(R.id.textPercent);
		textPercent.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				viewMain.setVisibility(View.INVISIBLE);
				viewEdit.setVisibility(View.VISIBLE);
				editValue.requestFocus();
				editValue.setText("" + (mPercent > 0 ? mPercent : ""));
				editValue.setSelection(0, editValue.getText().length());
				
				keyboard.focus(editValue);
				
				mPercentEdit = true;
			}
		});
		
		textPercentHead = (TextView)findViewById(R.id.textPercentHead);
		textTaxHead = (TextView)findViewById(R.id.textTaxHead);
		textPrice = (TextView)findViewById(R.id.textPrice);
		textNewPrice = (TextView)findViewById(R.id.textNewPrice);
		textSave = (TextView)findViewById(R.id.textSave);
		
		seekBarPercent = (SeekBar)findViewById(R.id.seekBarPercent);
		seekBarPercent.setProgress(mPercent);
		seekBarPercent.setOnSeekBarChangeListener(new OnSeekBarChangeListener()
		{
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				mPercent = progress;
				parsePercent();
				if (mPercentEdit)
				{
					editValue.setText(String.format("%d", progress));
					editValue.setSelection(editValue.getText().length());
				}
				
				calculate();
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}
		});
		
		editValue = (EditText)findViewById(R.id.editValue);
		
		// The filter limits the price to 2 decimal places and a fixed length for each operand.
		editText.setFilters(new InputFilter[] { new DecimalDigitsInputFilter(2) } );
		
		editText.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}

			@Override
			public void afterTextChanged(Editable s) 
			{
				Log.d(TAG, "afterTextChanged: " + s.toString());
				if (s.length() > 0)
				{
					// A leading operator cannot be evaluated, so the text is cleared; clear()
					// fires this watcher again on the empty text.
					if((s.toString().charAt(0) == '+') || (s.toString().charAt(0) == '-') || (s.toString().charAt(0) == '*') || ( s.toString().charAt(0) == '/') || ((s.toString().charAt(0) == '=')))
					{  
						s.clear();
					}
				}
				calculate();
			}
		});
		
		mAdView = (AdView) findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		mAdView.loadAd(adRequest);

		// Obtain the shared Tracker instance.
	    AnalyticsApplication application = (AnalyticsApplication) getApplication();
	    mTracker = application.getDefaultTracker();
	    
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
		
		// The first render runs only after all views are bound, because these methods write to the
		// text views.
		parsePercent();
		parseTax();
		calculate();

	    // Ask for a rating at most once a week unless the user declined for good
	    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
	    long lastRate = sp.getLong("lastrate", 0);
	    boolean neverRate = sp.getBoolean("neverrate", false);
	    Date cur = new Date();
	    
	    Log.d(TAG, "lastRate: " + lastRate + " neverRate: " + neverRate);
	    
	    // The interval is one week in milliseconds, 604,800,000, which still fits in an int. The
	    // prompt is delayed by 5 seconds, and onDestroy removes it if the activity ends first.
	    if (!neverRate && cur.getTime() - lastRate > 1000 * 60 * 60 * 24 * 7)
	    {
	    	Log.d(TAG, "rateUs");
	    	mHandler.postDelayed(new Runnable()
			{
				@Override
				public void run() {
					rateUs();
					
				}
			}, 5 * 1000);
	    }
	}

	/**
	 * Returns 0 for any text that cannot be parsed, including empty text, so callers never get
	 * null.
	 */
	private Double toDouble(String s)
	{
		Double ret = 0d;
		try
		{
			ret = Double.parseDouble(s);
		}
		catch (Exception e) {}
		return ret;
	}
	
	@SuppressWarnings("unused")
	private int toInt(String s)
	{
		int ret = 0;
		try
		{
			ret = Integer.parseInt(s);
		}
		catch (Exception e) {}
		return ret;
	}

	private void calculate()
	{
		String priceText = editText.getText().toString().trim().replace(",", ".");

		// A trailing '=' means the user asked for the result. The expression before it is
		// evaluated and the field is replaced with the result, formatted to at most two decimals;
		// that setText fires the text watcher, which calls calculate again on text that no longer
		// ends in '='.
		if (priceText.length() > 0  && priceText.charAt(priceText.length() - 1) == '=')
		{
			mPrice = CalculatingString.getAnswer(priceText.substring(0, priceText.length() - 1));
			
			DecimalFormat df = new DecimalFormat("##################0.##");
			
			editText.setText(df.format(mPrice));
			editText.setSelection(editText.getText().toString().length());
		}
		else
		{
			mPrice = CalculatingString.getAnswer(priceText);
		}
		
		// The discount is applied before tax and the saving is taken from the untaxed price.
		// Example: price 100, 20% and tax 10 give 100 - 20 = 80 and a saving of 20, then 80 + 8 =
		// 88.
		mNewPrice = mPrice - mPrice * mPercent * 0.01;
		mSave = mPrice - mNewPrice;
		if (mTax > 0)
		{
			mNewPrice = mNewPrice + mNewPrice * mTax * 0.01;
		}
		parseHead();
	}

	private void parseHead()
	{
		Locale currenLocale = Locale.getDefault();
		@SuppressWarnings("unused")
		NumberFormat formatter = NumberFormat.getCurrencyInstance(currenLocale); 

		
		DecimalFormat di = new DecimalFormat("##");
		DecimalFormat df = new DecimalFormat("#######0.00");
		// Whole values print without decimals and other values with exactly two, so 80 shows as
		// "80" and 80.5 as "80.50".
		textPrice.setText((mPrice % 1) == 0 ? di.format(mPrice) : df.format(mPrice));
		textNewPrice.setText((mNewPrice % 1) == 0 ? di.format(mNewPrice) : df.format(mNewPrice));
		textSave.setText(getString(R.string.you_save) + " " + ((mSave % 1) == 0 ? di.format(mSave) : df.format(mSave)));

		Log.d(TAG, "price: " + mPrice + " parsed: " + di.format(mPrice));
	}

	private void parsePercent()
	{
		// The percent label gets a minus sign only when above zero, so 20 shows "-20%" and 0 shows
		// "0%".
		textPercent.setText((mPercent > 0 ? "-" : "") + String.format("%d", mPercent) + "%");
		textPercentHead.setText(String.format("%d", mPercent) + "%");
	}
	
	private void parseTax()
	{
		DecimalFormat df = new DecimalFormat("0.##");
		// With tax above zero, 7.5 shows "7.5%" on the label and "+7.5%" with an "incl." line in
		// the header; with zero tax the label shows the taxes string and the header is empty.
		textTax.setText(mTax > 0 ? df.format(mTax) + "%" : getString(R.string.taxes));
		textTaxHead.setText(mTax > 0 ? ("+" + df.format(mTax) + "%\nincl.") : "");
	}

	@Override
	protected void onResume() 
	{
		super.onResume();
		if (mAdView != null)
		{
			mAdView.resume();
		}
	}
	
	
	@Override
	protected void onPause() {
		if (mAdView != null)
		{
			mAdView.pause();
		}
		super.onPause();
	}
	
	@Override
	protected void onDestroy() 
	{
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
		// Drops the pending rating prompt so it cannot show after the activity is destroyed.
		mHandler.removeCallbacksAndMessages(null);

		if (mAdView != null)
		{
			mAdView.destroy();
		}
		super.onDestroy();
	}	


	/**
	 * Rejects keystrokes that would break the price expression: a leading operator, two operators
	 * in a row, a second decimal separator in one operand, a third decimal digit, or an eleventh
	 * integer digit. Its checks look at the end of dest and do not use dstart.
	 */
	public class DecimalDigitsInputFilter implements InputFilter
	{
		private final int decimalDigits;

		public DecimalDigitsInputFilter(int decimalDigits)
		{
			this.decimalDigits = decimalDigits;
		}

		@Override
		public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
		{
			Log.d(TAG, String.format("source: %s | start: %d, end: %d, dstart: %d, dend: %d, dest len: %d", source, start, end, dstart, dend, dest.length()));
			
			String last = dest.toString();
			boolean isSymbol = (source.equals("+") || source.equals("-") || source.equals("/") || source.equals("*") || source.equals("="));
			
			// On an empty field, a separator or "0" becomes "0,", so the number starts as a
			// decimal.
			if (dest.length() == 0)
			{
				if (source.equals(".") || source.equals(",") || source.equals("0"))
					return "0,";
				if (isSymbol)
					return "";
			}
			else 
			{
				char ch = dest.charAt(dest.length() - 1);
				// After an operator, a separator or "0" again starts a "0," decimal, a second
				// operator is rejected, and anything else is accepted.
				if (ch == '+' || ch == '-' || ch == '/' || ch == '*' || ch == '=')
				{
					if (source.equals(".") || source.equals(",") || source.equals("0"))
						return "0,";
					return (isSymbol ? "" : null);
				}
				else if (isSymbol)
					return null;
				else
					last = "";
			}
			
			// Only the operand after the last + - * or / is checked; '=' is not a split point. An
			// empty dest splits to a single empty operand.
			String[] operands = dest.toString().split("-|\\+|\\*|\\/");
			int lenop = operands.length;
			if (lenop > 0 && !isSymbol)
				last = operands[lenop - 1];

			Log.d(TAG, "operands size: "  + operands.length);
			for (int i = 0; i < operands.length; i++)
				Log.d(TAG, "op: " + operands[i]);
			Log.d(TAG, "Last: " + last);

			// Find out decimal position
			int dotPos = -1;
			int len = last.length();
			for (int i = 0; i < len; i++)
			{
				char c = last.charAt(i);
				if (c == '.' || c == ',')
				{
					dotPos = i;
					break;
				}
			}
			Log.d(TAG, "dotPos: " + dotPos);
			if (dotPos >= 0)
			{
				if (source.equals(".") || source.equals(","))
					return "";
				
				if (len <= dotPos)
					return null;
				
				// Counts the characters after the separator. Example: "12,34" has length 5 and
				// separator index 2, so 5 - 2 = 3 > 2 and another digit is rejected, while "12,3"
				// gives 2 and is accepted.
				if (len - dotPos > decimalDigits)
					return "";
			}
			else
			{
				// An operand with no separator and already 10 characters long takes no more
				// digits, though a separator is still allowed.
				if (len > 9 && !source.equals(".") && !source.equals(","))
					return "";
			}
			return null;
		}
	}
	
	private void rateUs()
	{
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
	    SharedPreferences.Editor edit = sp.edit();
	    // The time is stored when the dialog is shown, so dismissing it still postpones the next
	    // prompt by a week.
	    edit.putLong("lastrate", (new Date()).getTime());
	    edit.commit();
	    
	    LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    View formView = inflater.inflate(R.layout.rate_app, null, false);

	    AlertDialog.Builder builder = new AlertDialog.Builder(this)
	    .setView(formView)
	    .setNeutralButton(R.string.rateapp_never, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				SharedPreferences.Editor edit = sp.edit();
				// Setting this flag disables the prompt for good, because onCreate checks it
				// before scheduling.
				edit.putBoolean("neverrate", true);
				edit.commit();
			}
		})
	    .setNegativeButton(R.string.rateapp_close, null)
	    .setPositiveButton(R.string.rateapp_ok, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
	    		openPlay();
			}
		});
	    final AlertDialog dialog = builder.create();
	    View stars = formView.findViewById(R.id.stars);
	    stars.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Tapping the stars dismisses the dialog and opens the store page, like the
				// positive button.
				dialog.dismiss();
				openPlay();
			}
		});
	    
	    dialog.show();
	}

	private void openPlay()
	{
		try
		{
			// The market URI is tried first, then the web page; if no activity handles either one,
			// nothing happens.
			startActivity(new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
		}
		catch (ActivityNotFoundException e)
		{
			try
			{
				startActivity(new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
			}
			catch (ActivityNotFoundException e1)
			{
			}
		}
	}
}
