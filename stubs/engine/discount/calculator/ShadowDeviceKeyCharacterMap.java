package engine.discount.calculator;

import android.view.KeyCharacterMap;
import android.view.KeyEvent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowKeyCharacterMap;

/**
 * Stand-in for a device's virtual key map under Robolectric: a device types * / , = for the numpad
 * keys that CustomKeyboard sends, which Robolectric's own key map leaves without a character. Every
 * other key goes to Robolectric's ShadowKeyCharacterMap.
 */
@Implements(KeyCharacterMap.class)
public class ShadowDeviceKeyCharacterMap extends ShadowKeyCharacterMap
{
	@Implementation
	protected static char nativeGetCharacter(long ptr, int keyCode, int metaState)
	{
		switch (keyCode)
		{
			case KeyEvent.KEYCODE_NUMPAD_MULTIPLY:
				return '*';
			case KeyEvent.KEYCODE_NUMPAD_DIVIDE:
				return '/';
			case KeyEvent.KEYCODE_NUMPAD_COMMA:
				return ',';
			case KeyEvent.KEYCODE_NUMPAD_EQUALS:
				return '=';
		}
		return ShadowKeyCharacterMap.nativeGetCharacter(ptr, keyCode, metaState);
	}
}
