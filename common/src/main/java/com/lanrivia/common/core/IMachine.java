/*
 * Named machine with a remark and a machine code, plus a loadCode step.
 */
package com.lanrivia.common.core;

public interface IMachine
{
    String getName();
    String getRemark();
    IMachineCode getCode();

    void loadCode();
}
