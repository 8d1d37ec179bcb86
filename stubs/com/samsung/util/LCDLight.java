package com.samsung.util;

/**
 * Stand-in for the phone maker's LCDLight device API, which no registry serves. It has no light to
 * switch: each call prints one line.
 */
public class LCDLight {
    public static boolean isSupported() {
        return true;
    }

    public static void on(int millis) {
        System.out.println("LCDLight on " + millis);
    }

    public static void off() {
        System.out.println("LCDLight off");
    }
}
