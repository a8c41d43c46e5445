package com.daltalia.util;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class StringUtils {

    public static boolean isEmpty(String s) {
        return s == null || s.trim().length() == 0;
    }

    /** A price in the form the screens show, e.g. "1,234.50". */
    public static String getPrice(double price) {
        return new DecimalFormat("###,###,##0.00").format(price);
    }

    public static String getPrice(String price) {
        if (isEmpty(price)) {
            return getPrice(0.0);
        }
        return getPrice(Double.parseDouble(price.trim()));
    }

    /** A distance given in metres, e.g. "850m" or "1.2km". */
    public static String formatDistance(String distance) {
        if (isEmpty(distance)) {
            return "";
        }
        double metres;
        try {
            metres = Double.parseDouble(distance.trim());
        } catch (NumberFormatException e) {
            return distance;
        }
        if (metres < 1000) {
            return (int) metres + "m";
        }
        return new DecimalFormat("0.0").format(metres / 1000) + "km";
    }

    /** Seconds from the time of day "HH:mm" from to the time of day to (negative when to is earlier). */
    public static long calHmDiff(String from, String to) {
        SimpleDateFormat format = new SimpleDateFormat("HH:mm", Locale.CHINA);
        try {
            return (format.parse(to).getTime() - format.parse(from).getTime()) / 1000;
        } catch (ParseException e) {
            return 0;
        }
    }

    /** Today plus dayOffset days in the given pattern. */
    public static String getDataTime(String pattern, int dayOffset) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, dayOffset);
        return new SimpleDateFormat(pattern, Locale.CHINA).format(calendar.getTime());
    }
}
