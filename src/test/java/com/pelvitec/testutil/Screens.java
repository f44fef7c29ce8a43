/*
 * Searches a view tree depth-first for a shown TextView whose text equals the given string, and
 * returns the first match in child order, or null.
 */
package com.pelvitec.testutil;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Looks for what a screen shows.
 */
public final class Screens {

	private Screens() {
	}

	/** The shown view under root whose text is the given one, or null. */
	public static TextView find(View root, String text) {
		// isShown needs the view and all its ancestors to be visible, so text in a hidden branch
		// never matches; a null text throws here.
		if (root instanceof TextView && root.isShown() && text.equals(((TextView) root).getText().toString())) {
			return (TextView) root;
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				TextView found = find(((ViewGroup) root).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
