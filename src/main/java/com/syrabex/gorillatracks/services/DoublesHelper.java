/*
 * Parses numeric strings written with either '.' or ',' as the decimal mark, converts distances
 * between meters, miles and kilometers, and builds decimal formatters that always use US symbols.
 */
package com.syrabex.gorillatracks.services;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class DoublesHelper {
    /**
     * Tries the string as given, then with dots replaced by commas, then with commas replaced by
     * dots. For example, "1,5" fails the first two attempts and yields 1.5 on the third. "abc"
     * fails all three and gives null, while a null input gives 0.
     */
    public static Double parse(String s) {
        if (s == null) {
            return 0d;
        }
        try {
            return Double.parseDouble(s);
        } catch (NumberFormatException e1) {
            try {
                String doubleStr = s.replace(".", ",");
                return Double.parseDouble(doubleStr);
            } catch (NumberFormatException e2) {
                try {
                    String doubleStr = s.replace(",", ".");
                    return Double.parseDouble(doubleStr);
                } catch (NumberFormatException e3) {
                    return null;
                }
            }
        }
    }

    /**
     * Same as parse, except that an unparsable string also becomes 0, so callers never see null.
     */
    public static Double parseNotNull(String s) {
        Double result = parse(s);
        return result != null ? result : 0;
    }

    public static Double fromMetersToMiles(Double distance) {
        // Multiplies by miles per meter; for example, 1609.344 m gives about 1.0 mile. A null
        // input gives 0.
        return distance != null ? distance * 0.00062137119 : 0;
    }

    public static Double milesToKm(Double distance) {
        // Divides by miles per kilometer; for example, 1 mile gives about 1.609 km. A null input
        // gives 0.
        return distance != null ? distance / 0.62137119 : 0;
    }

    public static Double kmToMiles(Double distance) {
        return distance != null ? distance * 0.62137119 : 0;
    }

    /**
     * For example, the pattern "0.00" formats 3.14159 as "3.14" in every device locale.
     */
    public static DecimalFormat getDecimalFormatter(String pattern) {
        DecimalFormat decimalFormat = new DecimalFormat(pattern, DecimalFormatSymbols.getInstance(Locale.US));
        decimalFormat.setGroupingUsed(false);
        // The symbols passed in the constructor are replaced here by US ones. The decimal separator
        // is forced to '.', and grouping is off, so output never contains grouping separators.
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
        symbols.setDecimalSeparator('.');
        decimalFormat.setDecimalFormatSymbols(symbols);
        return decimalFormat;
    }
}
