/*
 * Converts numeric strings to int or short, returning -1 for null, empty or unparseable input, so
 * callers cannot tell that case from a real -1. Strings containing a dot are parsed as float and
 * rounded; all others are parsed directly as whole numbers.
 */
package com.hf.rain.parser;

import android.text.TextUtils;

public class ParserUtil {


    public static final int sToI(String string) {
        int i = -1;

        if (TextUtils.isEmpty(string)) {
            return i;
        }

        // A dot selects float parsing with rounding: "2.5" gives 3 and "-2.5" gives -2, because
        // Math.round rounds halves upward.
        if (string.contains(".")) {
            try {
                float f = Float.parseFloat(string);
                i = Math.round(f);
            } catch (NumberFormatException e) {
                return -1;
            }
        } else {
            try {
                i = Integer.parseInt(string);
            } catch (NumberFormatException e) {
                return -1;
            }
        }

        return i;
    }

    public static final short s2Short(String string) {
        short i = -1;

        if (TextUtils.isEmpty(string)) {
            return i;
        }

        if (string.contains(".")) {
            try {
                float f = Float.parseFloat(string);
                // The rounded int is cast to short, so out-of-range values wrap instead of
                // failing; "40000.0" becomes -25536. The parseShort branch instead throws for
                // "40000" and returns -1.
                i = (short) Math.round(f);
            } catch (NumberFormatException e) {
                return -1;
            }
        } else {
            try {
                i = Short.parseShort(string);
            } catch (NumberFormatException e) {
                return -1;
            }
        }

        return i;
    }
}
