package com.dalvivik.i18n.text;

import java.util.Hashtable;

/**
 * The texts of one language, by key, out of a table of languages.
 */
public class Translations {
	private final Hashtable texts;
	private final boolean keyWhenMissing;

	/**
	 * @param keyWhenMissing whether get gives the key itself for a key the language lacks
	 */
	public Translations(String language, Hashtable languages, boolean keyWhenMissing) {
		this.texts = (Hashtable) languages.get(language);
		this.keyWhenMissing = keyWhenMissing;
	}

	public String get(String key) {
		String text = (String) texts.get(key);
		return text == null && keyWhenMissing ? key : text;
	}
}
