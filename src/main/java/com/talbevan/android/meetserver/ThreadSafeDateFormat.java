/*
 * Wraps one SimpleDateFormat and synchronizes each overridden call on this object.
 * SimpleDateFormat keeps mutable state during formatting and parsing, and the lock makes calls
 * from several threads run one at a time.
 */
package com.talbevan.android.meetserver;

import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ThreadSafeDateFormat extends DateFormat {

    private final SimpleDateFormat formatter;

    /**
     * Only the pattern is passed, so the default locale and time zone apply.
     */
    public ThreadSafeDateFormat(String format) {
        formatter = new SimpleDateFormat(format);
    }

    @Override
    public synchronized StringBuffer format(final Date date,
                                            final StringBuffer toAppendTo,
                                            final FieldPosition fieldPosition) {
        return formatter.format(date, toAppendTo, fieldPosition);
    }

    @Override
    public synchronized Date parse(final String text) throws ParseException {
        return formatter.parse(text);
    }

    @Override
    public synchronized Date parse(final String text, final ParsePosition pos) {
        return formatter.parse(text, pos);
    }
}
