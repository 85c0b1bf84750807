/*
 * Integer division drops the partial second and minutes are not capped, so 3600000 gives "60:00".
 */
package com.mivorio.dev624199.app677722;

/** Formats a time in milliseconds as m:ss, e.g. 0 as "0:00" and 75000 as "1:15". */
public final class TimeFormat {

    private TimeFormat() {
    }

    public static String format(int ms) {
        int seconds = ms / 1000;
        int s = seconds % 60;
        return (seconds / 60) + (s < 10 ? ":0" : ":") + s;
    }
}
