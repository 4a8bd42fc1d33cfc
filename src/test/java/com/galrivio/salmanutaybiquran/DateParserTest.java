/*
 * Checks that DateParser.parse turns RFC 822 feed dates into the same instant as an ISO-8601
 * reference, and that it returns null for anything outside that format. Each accepted case goes
 * through assertParsed, which compares epoch milliseconds. Each refused string is fed in turn and
 * must yield null.
 */
package com.galrivio.salmanutaybiquran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.time.Instant;
import java.util.Date;

import org.junit.Test;

public class DateParserTest {

    /**
     * Expectations are written as ISO-8601 instants ending in Z, so they are fixed in UTC whatever
     * the JVM's default zone is.
     */
    private static long utc(String iso) {
        return Instant.parse(iso).toEpochMilli();
    }

    private static void assertParsed(String iso, String rfc822) {
        Date date = DateParser.parse(rfc822);
        // A null result maps to -1, so a refused date fails this equality with the input string as
        // the message instead of throwing a NullPointerException.
        assertEquals(rfc822, utc(iso), date == null ? -1 : date.getTime());
    }

    @Test
    public void acceptsFeedDatesWithAndWithoutWeekdayAndSeconds() {
        assertParsed("2003-06-10T04:00:00Z", "Tue, 10 Jun 2003 04:00:00 GMT");
        assertParsed("2003-06-10T04:00:00Z", "10 Jun 2003 04:00:00 UT");
        assertParsed("2003-06-10T04:00:00Z", "Tue, 10 Jun 2003 04:00 Z");
        // Leading, trailing and doubled spaces, and no space after the comma, must still parse.
        assertParsed("2003-06-10T04:00:00Z", "  Tue,10 Jun 2003 04:00  GMT ");
        assertParsed("2024-03-05T07:08:00Z", "5 Mar 2024 07:08 GMT");
    }

    @Test
    public void appliesNumericAndNamedZones() {
        assertParsed("2003-06-10T02:00:00Z", "10 Jun 2003 04:00 +0200");
        // The -0130 offset adds 1 h 30 min: 23:30:15 becomes 01:00:15 on the next day, so the
        // offset carries across the date.
        assertParsed("2024-01-02T01:00:15Z", "Mon, 1 Jan 2024 23:30:15 -0130");
        // Named zones count hours behind UTC: EST is 5, so 04:00 becomes 09:00; EDT is 4, CST 6,
        // PDT 7 and PST 8.
        assertParsed("2003-06-10T09:00:00Z", "Tue, 10 Jun 2003 04:00:00 EST");
        assertParsed("2003-06-10T08:00:00Z", "Tue, 10 Jun 2003 04:00:00 EDT");
        assertParsed("2003-06-10T10:00:00Z", "Tue, 10 Jun 2003 04:00:00 CST");
        assertParsed("2003-06-10T11:00:00Z", "Tue, 10 Jun 2003 04:00:00 PDT");
        assertParsed("2003-06-10T12:00:00Z", "Tue, 10 Jun 2003 04:00:00 PST");
    }

    @Test
    public void readsTwoDigitYearsAroundTheCentury() {
        // The two-digit year 03 is read as 2003.
        assertParsed("2003-06-10T04:00:00Z", "Tue, 10 Jun 03 04:00:00 GMT");
        // 17:00 PST on the last day of 1999 is already 2000 in UTC.
        assertParsed("2000-01-01T01:00:00Z", "Fri, 31 Dec 99 17:00:00 PST");
    }

    @Test
    public void refusesWhatIsNotAnRfc822Date() {
        String[] refused = {
                null,
                "",
                "last Tuesday",
                "2003-06-10T04:00:00Z",
                "Tue, 10 Jun 2003 04:00:00",          // no zone
                "Tue, 10 Jun 2003 04:00:00 XYZ",      // unknown zone
                "Tue, 10 Jun 2003 04:00:00 +0260",    // offset minutes past 59
                "Tue, 10 June 2003 04:00:00 GMT",     // month written out
                "Tuesday, 10 Jun 2003 04:00:00 GMT",  // weekday written out
                "Tue, 31 Feb 2003 04:00:00 GMT",      // no such day
                "Tue, 10 Jun 2003 25:00:00 GMT",      // no such hour
                "Tue, 10 Jun 2003 04:61 GMT",         // no such minute
                "Tue, 10 Jun 2003 4:00 GMT",          // one-digit hour
        };
        // Each string is its own assertion message, so a failure names the input that was wrongly
        // accepted.
        for (String text : refused)
            assertNull(text, DateParser.parse(text));
    }
}
