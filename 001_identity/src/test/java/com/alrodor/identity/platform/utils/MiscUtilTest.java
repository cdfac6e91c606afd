/*
 * Checks that isValidDate rejects impossible dates, other layouts, extra characters and null, and
 * that convertToMrzDate accepts only real yyyy-MM-dd dates.
 */
package com.alrodor.identity.platform.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.text.ParseException;

public class MiscUtilTest {

    @Test
    public void isValidDateIsStrict() {
        assertTrue(MiscUtil.isValidDate("740812", "yyMMdd"));
        // February 30 fails because the format is not lenient.
        assertFalse(MiscUtil.isValidDate("740230", "yyMMdd"));
        assertFalse(MiscUtil.isValidDate("1974-08-12", "yyMMdd"));
        // One extra character fails because the whole string must be consumed.
        assertFalse(MiscUtil.isValidDate("7408120", "yyMMdd"));
        assertFalse(MiscUtil.isValidDate(null, "yyMMdd"));
    }

    @Test
    public void convertToMrzDateTakesOnlyRealYearMonthDayDates() throws ParseException {
        assertEquals("740812", MiscUtil.convertToMrzDate("1974-08-12"));
        assertThrows(ParseException.class, () -> MiscUtil.convertToMrzDate("12/08/1974"));
        // Has the right shape but is no real date, so the isValidDate check makes it throw.
        assertThrows(ParseException.class, () -> MiscUtil.convertToMrzDate("1974-02-30"));
        assertThrows(ParseException.class, () -> MiscUtil.convertToMrzDate(null));
    }
}
