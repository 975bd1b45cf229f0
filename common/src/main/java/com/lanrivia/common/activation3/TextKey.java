/*
 * Immutable holder of a key's raw text, with null rejected at construction. Equality and hashing
 * go by that exact text, and only between objects of the very same class, so keys of different
 * subclasses with equal text are not equal.
 */
package com.lanrivia.common.activation3;

import com.lanrivia.common.core.ITextKey;
import com.lanrivia.common.codec.Base32Util;

public abstract class TextKey implements ITextKey
{
    private final String text;

    protected TextKey(String text)
    {
        if (text == null)
            throw new IllegalArgumentException();

        this.text = text;
    }

    public String getText()
    {
        return text;
    }

    public boolean startsWithIgnoreCase(String prefix)
    {
        return Base32Util.startsWithIgnoreCase(getText(), prefix);
    }

    public boolean equals(Object other)
    {
        if (this == other)
            return true;
        if (other == null || !getClass().equals(other.getClass()))
            return false;

        // Comparison is case-sensitive, unlike startsWithIgnoreCase; the cast holds because the
        // exact class matched above.
        return getText().equals(((ITextKey)other).getText());
    }

    public int hashCode()
    {
        return getText().hashCode();
    }
}
