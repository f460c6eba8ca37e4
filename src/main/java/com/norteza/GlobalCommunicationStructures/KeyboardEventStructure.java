/*
 * Holds one keyboard event: an int value plus a special-key tag, with not_a_special_key for
 * ordinary keys.
 */
package com.norteza.GlobalCommunicationStructures;

public class KeyboardEventStructure {
	public int _value;
	public MSMKeyboardEventSpecialValue _specialValue;
	
	public KeyboardEventStructure (int value, MSMKeyboardEventSpecialValue specialValue) {
		_value = value;
		_specialValue = specialValue;
	}
	
	public enum MSMKeyboardEventSpecialValue {not_a_special_key, Backspace, Return, WindowList};
}
