package com.dalvivik.string;

import java.util.Vector;

/**
 * Splits a string at every occurrence of a separator (CLDC has no String.split).
 */
public class StringSplitter {
	/**
	 * Returns the pieces between the separators, empty pieces included, so that a
	 * blank line in a text stays a blank line.
	 */
	public static String[] split(String text, String separator) {
		Vector pieces = new Vector();
		int start = 0;
		int index;
		while ((index = text.indexOf(separator, start)) >= 0) {
			pieces.addElement(text.substring(start, index));
			start = index + separator.length();
		}
		pieces.addElement(text.substring(start));
		String[] result = new String[pieces.size()];
		pieces.copyInto(result);
		return result;
	}
}
