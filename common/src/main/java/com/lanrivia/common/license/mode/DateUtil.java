package com.lanrivia.common.license.mode;

import java.time.temporal.ChronoUnit;
import java.util.GregorianCalendar;

public class DateUtil
{
    private DateUtil()
    {
    }

    /**
     * Whole calendar days from the second date to the first; negative when the first comes before.
     */
    public static int daysBetween(GregorianCalendar a, GregorianCalendar b)
    {
        // Each date becomes its own zone's local date before counting, so 23:00 to 01:00 on the
        // next day counts as one day.
        return (int) ChronoUnit.DAYS.between(b.toZonedDateTime().toLocalDate(), a.toZonedDateTime().toLocalDate());
    }
}
