package com.jalrilor.mask;

import java.util.Arrays;
import java.util.Locale;

public final class CountLabelFormatter {
    public static final CountLabelFormatter INSTANCE = new CountLabelFormatter();

    private CountLabelFormatter() {
    }

    /**
     * null text gives null, and a negative count returns text unchanged. Example: "abc", 5 gives
     * "abc (5)".
     */
    public final String formatLabel(String text, int count) {
        String result;
        if (text == null) {
            result = null;
        } else if (count < 0) {
            result = text;
        } else {
            // The English locale keeps the digits ASCII whatever the device locale.
            Locale locale = Locale.ENGLISH;
            Object[] objects = new Object[]{text, count};
            result = String.format(locale, "%s (%d)", Arrays.copyOf(objects, objects.length));
        }
        return result;
    }
}
