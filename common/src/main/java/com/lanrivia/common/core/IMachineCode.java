/*
 * Machine code exposed as text, with a shared empty array for the case of no codes.
 */
package com.lanrivia.common.core;

public interface IMachineCode
{
    IMachineCode [] NO_MACHINE_CODES = new IMachineCode[0];

    String getText();
}
