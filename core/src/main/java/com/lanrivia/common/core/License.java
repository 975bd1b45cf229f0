package com.lanrivia.common.core;

/**
 * A license key: a product id, a dash, and the text that the subclass parses.
 */
public abstract class License {

	private final String _text;

	/**
	 * Null is rejected here so getProductId, parse and equals can use the text without checks.
	 */
	public License(String text) {
		if (text == null)
			throw new IllegalArgumentException();
		_text = text;
	}

	public String getText() {
		return _text;
	}

	/**
	 * @return the text before the first dash, or "" when there is none
	 */
	public String getProductId() {
		int dash = _text.indexOf('-');
		return dash == -1 ? "" : _text.substring(0, dash); //$NON-NLS-1$
	}

	/**
	 * Splits the text at the first dash and parses both parts.
	 * @return false when the text has no dash or its parts do not parse
	 */
	public boolean parse() {
		int dash = _text.indexOf('-');
		if (dash == -1)
			return false;
		// For "ABC-12-34" the id is "ABC" and the remainder is "12-34"; later dashes stay in the
		// remainder.
		return parse(_text.substring(0, dash), _text.substring(dash + 1));
	}

	abstract boolean parse(String id, String remainder);

	/**
	 * Two licenses are equal only when they have the same class and the exact same text, case
	 * included. hashCode uses the same text, so the two agree.
	 */
	public boolean equals(Object other) {
		if (this == other)
			return true;
		if (other == null || !getClass().equals(other.getClass()))
			return false;
		return _text.equals(((License) other)._text);
	}

	public int hashCode() {
		return _text.hashCode();
	}
}
