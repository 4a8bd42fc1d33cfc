package com.galrivio.salmanutaybiquran;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the RFC 822 dates of podcast feeds (pubDate), such as "Tue, 10 Jun 2003 04:00:00 GMT",
 * "10 Jun 2003 04:00 +0200" or "Tue, 10 Jun 03 04:00:00 EST". The weekday and the seconds may
 * be left out; the zone is a name (UT, GMT, Z, EST ... PDT) or a numeric offset (+hhmm/-hhmm).
 */
public final class DateParser {
    private static final String MONTHS = "JanFebMarAprMayJunJulAugSepOctNovDec";

    private static final Pattern RFC_822 = Pattern.compile(
            "(?:(?:Mon|Tue|Wed|Thu|Fri|Sat|Sun)\\s*,\\s*)?"
            + "(\\d{1,2})\\s+(Jan|Feb|Mar|Apr|May|Jun|Jul|Aug|Sep|Oct|Nov|Dec)\\s+(\\d{4}|\\d{2})\\s+"
            + "(\\d{2}):(\\d{2})(?::(\\d{2}))?\\s+"
            + "(UT|GMT|Z|EST|EDT|CST|CDT|MST|MDT|PST|PDT|[+-]\\d{2}[0-5]\\d)");

    private DateParser() {
    }

    /**
     * @return the moment the text names, or null when it is not an RFC 822 date
     */
    public static Date parse(String text) {
        if (text == null)
            return null;

        Matcher matcher = RFC_822.matcher(text.trim());
        if (!matcher.matches())
            return null;

        int year = Integer.parseInt(matcher.group(3));
        // Two-digit years as RFC 2822 reads them: 00-49 are 2000-2049, 50-99 are 1950-1999.
        if (matcher.group(3).length() == 2)
            year += year < 50 ? 2000 : 1900;

        Calendar calendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        calendar.clear();
        // Not lenient, so 31 Feb or 25:00 is refused instead of rolling over.
        calendar.setLenient(false);
        calendar.set(year, MONTHS.indexOf(matcher.group(2)) / 3, Integer.parseInt(matcher.group(1)),
                Integer.parseInt(matcher.group(4)), Integer.parseInt(matcher.group(5)),
                matcher.group(6) != null ? Integer.parseInt(matcher.group(6)) : 0);
        long utcMillis;
        try {
            utcMillis = calendar.getTimeInMillis();
        } catch (IllegalArgumentException e) {
            return null;
        }
        return new Date(utcMillis - zoneOffsetMinutes(matcher.group(7)) * 60000L);
    }

    /** Minutes east of UTC for the zones RFC 822 names. */
    private static int zoneOffsetMinutes(String zone) {
        char sign = zone.charAt(0);
        if (sign == '+' || sign == '-') {
            int hours = Integer.parseInt(zone.substring(1, 3));
            int minutes = Integer.parseInt(zone.substring(3, 5));
            int offset = hours * 60 + minutes;
            return sign == '-' ? -offset : offset;
        }
        switch (zone) {
            case "EDT": return -4 * 60;
            case "EST":
            case "CDT": return -5 * 60;
            case "CST":
            case "MDT": return -6 * 60;
            case "MST":
            case "PDT": return -7 * 60;
            case "PST": return -8 * 60;
            default: return 0;
        }
    }
}
