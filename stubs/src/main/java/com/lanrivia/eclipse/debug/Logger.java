/*
 * Stand-in for the logger of the maker's shared Eclipse plug-in, which is not part of this
 * project: it writes each message and stack trace to the standard error stream.
 */
package com.lanrivia.eclipse.debug;

public class Logger {

    private Logger() {
    }

    public static void log(String message) {
        log(message, null);
    }

    public static void log(Throwable exception) {
        log(String.valueOf(exception.getMessage()), exception);
    }

    public static void log(String message, Throwable exception) {
        System.err.println(message);
        if (exception != null)
            exception.printStackTrace();
    }
}
