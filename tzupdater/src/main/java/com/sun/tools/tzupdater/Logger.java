package com.sun.tools.tzupdater;

import java.io.PrintStream;

/**
 * Progress goes to the chosen stream only when verbose; errors always go to System.err, also
 * before init.
 */
class Logger {

    private static boolean verbose;
    private static PrintStream out = System.out;

    static void init(boolean verbose, PrintStream out) {
        Logger.verbose = verbose;
        Logger.out = out == null ? System.out : out;
    }

    static void print(String msg) {
        if (verbose) {
            out.print(msg);
            out.flush();
        }
    }

    static void println(String msg) {
        if (verbose) {
            out.println(msg);
        }
    }

    static void println() {
        println("");
    }

    static void error(String msg) {
        System.err.println(msg);
    }
}
