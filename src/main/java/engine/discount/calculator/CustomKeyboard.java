/*
 * Drives an in-app keypad of digits and operators that types into whichever registered EditText is
 * the current target. The constructor hides the system soft keyboard for the host window and
 * routes every keypad button to this class. registerEditText stops a field from opening the system
 * keyboard on touch and records it in mEdit while it has focus, and focus sets mEdit directly.
 * onClick maps the pressed button to a key code and sends it to mEdit, so clicks do nothing until
 * one of those two paths has set a target.
 */
package engine.discount.calculator;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.widget.EditText;

public class CustomKeyboard implements OnClickListener
{
	private static final String TAG = "CustomKeyboard";

	private View mKeyboardView;
	private Activity mHostActivity;
	/**
	 * Field that receives keypad presses; null when no registered field has focus, and then every
	 * click is ignored.
	 */
	private EditText mEdit;

	public CustomKeyboard(Activity host, View keyboardView)
	{
		mKeyboardView = keyboardView;
		mHostActivity = host;
		// Keeps the system keyboard hidden when the window gains focus, so input comes only from
		// this keypad.
		mHostActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// Each button wired here needs a matching case in onClick, or its clicks arrive but
		// produce no key.
		mKeyboardView.findViewById(R.id.button0).setOnClickListener(this);
		mKeyboardView.findViewById(R.id.button1).setOnClickListener(this);
		mKeyboardView.findViewById(R.id.button2).setOnClickListener(this);
		mKeyboardView.findViewById(R.id.button3).setOnClickListener(this);
		mKeyboardView.findViewById(R.id.button4).setOnClickListener(this);
		mKeyboardView.findViewById(R.id.button5).setOnClickListener(this);
		mKeyboardView.findViewById(R.id.button6).setOnClickListener(this);
		mKeyboardView.findViewById(R.id.button7).setOnClickListener(this);
		mKeyboardView.findViewById(R.id.button8).setOnClickListener(this);
		mKeyboardView.findViewById(R.id.button9).setOnClickListener(this);
		mKeyboardView.findViewById(R.id.buttonDOT).setOnClickListener(this);
		mKeyboardView.findViewById(R.id.buttonDEL).setOnClickListener(this);
		mKeyboardView.findViewById(R.id.buttonAC).setOnClickListener(this);
		mKeyboardView.findViewById(R.id.buttonEquals).setOnClickListener(this);
		mKeyboardView.findViewById(R.id.buttonMinus).setOnClickListener(this);
		mKeyboardView.findViewById(R.id.buttonPlus).setOnClickListener(this);
		mKeyboardView.findViewById(R.id.buttonX).setOnClickListener(this);
		mKeyboardView.findViewById(R.id.buttonSlash).setOnClickListener(this);
	}

	public void registerEditText(final EditText edittext)
	{
		edittext.setOnTouchListener(new OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				// Switching to TYPE_NULL while the touch is handled lets the field take focus and
				// move its cursor without opening the system soft keyboard. The original type is
				// restored right after, so the field keeps its input settings, and returning true
				// stops the default touch handling from running a second time.
				EditText edittext = (EditText)v;
				int inType = edittext.getInputType();
				edittext.setInputType(InputType.TYPE_NULL);
				edittext.onTouchEvent(event);
				edittext.setInputType(inType);
				return true;
			}
		});
		edittext.setOnFocusChangeListener(new OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				// Losing focus clears the target, so later clicks are dropped until focus() is
				// called or another registered field gains focus.
				mEdit = hasFocus ? edittext : null;
			}
		});
		// Turning off suggestions keeps text typed through key events free of autocorrect changes.
		edittext.setInputType(edittext.getInputType() | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
	}

	public void focus(EditText editText)
	{
		mEdit = editText;
	}

	@SuppressLint("NewApi")
	@Override
	public void onClick(View view)
	{
		if (mEdit != null)
		{
			// Stays 0 for the clear button and for any id without a case, and the check after the
			// switch uses that to skip dispatch.
			int key = 0;

			switch (view.getId())
			{
				case R.id.buttonDEL:
					key = KeyEvent.KEYCODE_DEL;
					break;

				case R.id.buttonAC:
					// Clear empties the text directly rather than sending a key, so nothing is
					// dispatched for it.
					mEdit.getText().clear();
					break;

				case R.id.buttonPlus:
					key = KeyEvent.KEYCODE_PLUS;
					break;
					
				case R.id.buttonMinus:
					key = KeyEvent.KEYCODE_MINUS;
					break;

				case R.id.buttonX:
					key = KeyEvent.KEYCODE_NUMPAD_MULTIPLY;
					break;

				case R.id.buttonSlash:
					key = KeyEvent.KEYCODE_NUMPAD_DIVIDE;
					break;
					
				case R.id.buttonEquals:
					key = KeyEvent.KEYCODE_NUMPAD_EQUALS;
					break;

				case R.id.button0:
					key = KeyEvent.KEYCODE_0;
					break;
					
				case R.id.button1:
					key = KeyEvent.KEYCODE_1;
					break;
				case R.id.button2:
					key = KeyEvent.KEYCODE_2;
					break;
				case R.id.button3:
					key = KeyEvent.KEYCODE_3;
					break;
				case R.id.button4:
					key = KeyEvent.KEYCODE_4;
					break;
				case R.id.button5:
					key = KeyEvent.KEYCODE_5;
					break;
				case R.id.button6:
					key = KeyEvent.KEYCODE_6;
					break;
				case R.id.button7:
					key = KeyEvent.KEYCODE_7;
					break;
				case R.id.button8:
					key = KeyEvent.KEYCODE_8;
					break;
				case R.id.button9:
					key = KeyEvent.KEYCODE_9;
					break;

				case R.id.buttonDOT:
					// The decimal button sends the numpad comma key code; the price filter in the
					// activity accepts either ',' or '.' as the separator.
					key = KeyEvent.KEYCODE_NUMPAD_COMMA;
					break;
			}
			// Only a key-down event is sent; no matching key-up follows.
			if (key > 0)
				mEdit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
		}
	}

}
