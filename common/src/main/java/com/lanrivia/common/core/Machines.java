/*
 * Static access to machine codes: making one from text, listing local codes from the activation
 * registry, picking one that is not ignored, and printing them as hardware addresses. The private
 * constructor leaves the class with static members only.
 */
package com.lanrivia.common.core;

import com.lanrivia.common.license.ActivationRegistry;
import com.lanrivia.common.machinecode.MachineCodeId;

import java.io.PrintWriter;

public class Machines
{
    private Machines()
    {
    }

    public static String getTrace()
    {
        return com.lanrivia.common.machinecode.MachineCodeLoader.getCachedOutput();
    }

    public static IMachineCode newCode(String code)
    {
        return new com.lanrivia.common.machinecode.MachineCodeId(code);
    }

    public static IMachineCode [] getLocalCodes()
    {
        return ActivationRegistry.getInstance().getLocalCodes();
    }

    /**
     * Returns the first local code that MachineCodeId does not know; if every code is known it
     * returns codes[0], so an empty array throws ArrayIndexOutOfBoundsException.
     */
    public static IMachineCode getOneLocalCode()
    {
        IMachineCode [] codes = getLocalCodes();

        for(int index = 0; index < codes.length; index++){
            IMachineCode code = codes[index];
            if (!ignoreCode(code))
                return code;
        }

        // Every code is ignored; fall back to the first one
        return codes[0];
    }

    public static boolean ignoreCode(IMachineCode code) {
        return MachineCodeId.isKnown(code);
    }

    public static void printMachineInfo(PrintWriter pw)
    {
        pw.print("Hardware Addresses: ");
        IMachineCode [] codes = getLocalCodes();
        // Prints the codes comma-separated on one line, such as "Hardware Addresses: X, Y", with
        // nothing after the label when there are none.
        for(int index = 0; index < codes.length; index++){
            if (index > 0)
                pw.print(", ");
            pw.print(codes[index].getText());
        }
        pw.println();
    }
}
