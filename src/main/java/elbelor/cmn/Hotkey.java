/*
 * Holds a key combination as a JavaFX key code plus Control, Alt and Shift flags, built from key
 * events or parsed from text. toString writes any set modifiers in the fixed order Control, Alt,
 * Shift, puts the key name last, and joins them with "+". fromString reads that form back by
 * taking the last part as the key and scanning the rest for modifier words. equals and hashCode
 * cover all four fields, and equals also accepts a bare KeyCode.
 */
package elbelor.cmn;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.StringJoiner;

import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

public class Hotkey {
	KeyCode key;
	boolean isControl = false;
	boolean isAlt = false;
	boolean isShift = false;
	
	public Hotkey(KeyCode key) {
		init();
		this.key = key;
	}
	
	public Hotkey(KeyCode key, boolean isControl, boolean isAlt, boolean isShift)
	{
		init();
		this.key = key;
		this.isAlt = isAlt;
		this.isShift = isShift;
		this.isControl = isControl;		
	}

	protected void init() {
		key = KeyCode.UNDEFINED;
		isAlt = false;
		isShift = false;
		isControl = false;
	}
	
	public KeyCode getKey() {
		return key;
	}

	public boolean isAlt() {
		return isAlt;
	}

	public boolean isShift() {
		return isShift;
	}

	public boolean isControl() {
		return isControl;
	}
	
	@Override
	public String toString()
	{
		StringJoiner sj = new StringJoiner("+");
		
		if(isControl) sj.add("Control");
		if(isAlt) sj.add("Alt");
		if(isShift) sj.add("Shift");
		sj.add(key.toString());
		
		return sj.toString();
	}
	
	public static Hotkey fromKeyEvent(KeyEvent ke)
	{
		return new Hotkey(ke.getCode(), ke.isControlDown(), ke.isAltDown(), ke.isShiftDown());
	}

	public static Hotkey fromString(String s)
	{
		try {
			// For example, "Control+Shift+A" splits into Control, Shift and A, giving key A with
			// Control and Shift set.
			String ss[] = s.split("\\+");
			if (ss.length < 1)
				return null;
	
			List<String> slist = Arrays.asList(ss);
			KeyCode key = KeyCode.valueOf(slist.get(slist.size() - 1));
			slist = slist.subList(0, slist.size() - 1);
	
			// Modifier words are matched exactly and in any order; unknown words are ignored.
			boolean isControl = slist.contains("Control");
			boolean isAlt = slist.contains("Alt");
			boolean isShift = slist.contains("Shift");
	
			return new Hotkey(key, isControl, isAlt, isShift);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}	
	}
	
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof Hotkey) {
			Hotkey lo = (Hotkey) obj;
			if (lo.getKey() != this.getKey())
				return false;
			if (lo.isControl() != this.isControl())
				return false;
			if (lo.isAlt() != this.isAlt())
				return false;
			if (lo.isShift() != this.isShift())
				return false;

			return true;
		} else if (obj instanceof KeyCode) {
			// A bare KeyCode matches only a hotkey with no modifiers and the same key.
			if (this.isControl() || this.isAlt() || this.isShift())
				return false;

			KeyCode otherKey = (KeyCode) obj;
			if (otherKey == this.getKey())
				return true;
		}

		return false;
	}

	@Override
	public int hashCode() {
		return Objects.hash(key, isControl, isAlt, isShift);
	}
}
