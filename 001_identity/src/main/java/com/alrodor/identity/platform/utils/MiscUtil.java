package com.alrodor.identity.platform.utils;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class MiscUtil {

    /**
     * True when the whole of date is a real date in the pattern.
     */
    public static boolean isValidDate(String date, String pattern) {
        if (date == null) {
            return false;
        }
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        // Strict: 30 February fails instead of rolling into March.
        format.setLenient(false);
        ParsePosition position = new ParsePosition(0);
        // parse may stop early without error; the index check rejects trailing text such as the
        // seventh digit of 7408120.
        return format.parse(date, position) != null && position.getIndex() == date.length();
    }

    /**
     * A yyyy-MM-dd date as the MRZ's yyMMdd; any other form throws.
     */
    public static String convertToMrzDate(String date) throws ParseException {
        // The regex fixes every field's width, which the substrings below rely on.
        if (date == null || !date.matches("\\d{4}-\\d{2}-\\d{2}") || !isValidDate(date, "yyyy-MM-dd")) {
            throw new ParseException("not a yyyy-MM-dd date: " + date, 0);
        }
        // 1974-08-12 gives 740812; the century is dropped.
        return date.substring(2, 4) + date.substring(5, 7) + date.substring(8, 10);
    }
}
