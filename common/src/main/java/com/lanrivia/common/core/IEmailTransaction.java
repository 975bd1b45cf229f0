/*
 * Email message of address, subject and body, which can be rendered as clipboard text or a URL
 * spec.
 */
package com.lanrivia.common.core;

public interface IEmailTransaction
{
    String getAddress();
    String getSubject();
    String getBody();

    String asClipboardText();
    String asUrlSpec();
}
