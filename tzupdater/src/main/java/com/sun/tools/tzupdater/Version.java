/*
 * Holds the tool's version string and prints it when run.
 */
package com.sun.tools.tzupdater;

class Version {

    static final String VERSION = "1.4.9-b01";

    public static void main(String[] args) {
        System.out.println(VERSION);
    }
}
