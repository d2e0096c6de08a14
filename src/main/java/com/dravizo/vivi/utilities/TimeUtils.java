/*
 * Two static helpers: one turns a server timestamp into epoch milliseconds, the other turns
 * milliseconds into a phrase relative to now.
 */
package com.dravizo.vivi.utilities;

import android.content.Context;
import android.text.format.DateUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Reads the server's "yyyy-MM-dd HH:mm:ss" times and shows them relative to now.
 */
public class TimeUtils {

    public static long parseToMillis(String createdAt, Context context) {
        try {
            // Parsed in the device's default time zone with US formatting. A null or unparseable
            // string yields the current time, so such an item reads as just now.
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(createdAt).getTime();
        } catch (ParseException | NullPointerException e) {
            return System.currentTimeMillis();
        }
    }

    public static String formatTimeAgo(long millis, Context context) {
        // Uses minute resolution, so differences under a minute are reported in whole minutes.
        return DateUtils.getRelativeTimeSpanString(millis, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS).toString();
    }
}
