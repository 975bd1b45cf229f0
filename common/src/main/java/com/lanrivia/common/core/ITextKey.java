/*
 * Key exposing its raw text and a case-insensitive prefix test.
 */
package com.lanrivia.common.core;

public interface ITextKey
{
    String getText();
    boolean startsWithIgnoreCase(String text);
}
