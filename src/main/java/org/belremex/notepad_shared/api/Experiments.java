/*
 * Reports whether the current time is past a cutoff parsed from a fixed string. A parse failure or
 * a null parse result yields false, so the check fails closed.
 */
package org.belremex.notepad_shared.api;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public final class Experiments {
    private Experiments() {
    }

    public static boolean isPclOverridden() {
        final Calendar maxDate;
        try {
            maxDate = Calendar.getInstance();
            final Date mDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'", Locale.ENGLISH)
                    .parse("2020-07-01T00:00:00");
            if (mDate == null) {
                return false;
            }
            maxDate.setTime(mDate);
        } catch (ParseException ignored) {
            return false;
        }

        // Calendar.after compares instants, so this is true only when now is strictly later than
        // the parsed cutoff.
        return Calendar.getInstance().after(maxDate);
    }
}
