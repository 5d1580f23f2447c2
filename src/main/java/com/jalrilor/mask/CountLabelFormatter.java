/*
 * Appends a count in parentheses to a label: null text gives null, a negative count returns the
 * text unchanged, and otherwise ("Videos", 3) gives "Videos (3)" with English digits whatever the
 * device locale.
 */
package com.jalrilor.mask;

import java.util.Locale;

public final class CountLabelFormatter {
    public static final CountLabelFormatter INSTANCE = new CountLabelFormatter();

    private CountLabelFormatter() {
    }

    public final String formatLabel(String text, int count) {
        String result;
        if (text == null) {
            result = null;
        } else if (count < 0) {
            result = text;
        } else {
            result = String.format(Locale.ENGLISH, "%s (%d)", text, count);
        }
        return result;
    }
}
