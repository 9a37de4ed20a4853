/*
 * Picks a plural form for a number and formats a localized message with it. The default locale's
 * language, cut to two letters, selects a NumeralFinder from finderByLanguage, which the static
 * initializer fills. The resulting Numeral chooses one of six string resource ids in
 * NumeralResources, and the string is formatted with the number when it contains %d. Unknown
 * languages fall back to ROMAN.
 */
package org.belremex.notepad_shared.tools;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class Pluralizer {

    public static final String TAG = "NotepadPluralizer";

    /**
     * 1 maps to ONE and every other value, including 0, to OTHER.
     */
    public static final NumeralFinder ROMAN = i -> {
        if (i == 1) {
            return Numeral.ONE;
        }
        return Numeral.OTHER;
    };

    enum Numeral {
        ZERO, ONE, TWO, FEW, MANY, OTHER
    }


    /**
     * Keyed by two-letter language code; it is public and mutable, so entries added later change
     * lookups for every caller.
     */
    public static Map<String, NumeralFinder> finderByLanguage = new HashMap<>();

    // otherSuffix is used as the format when the localized message fails to format
    public static String getPluralizedMessage(
            Context context, NumeralResources numeralResources, int num, String otherSuffix) {
        String language = Locale.getDefault().getLanguage().toLowerCase();
        // A three-letter code is looked up by its first two letters.
        if (language.length() > 2) {
            language = language.substring(0, 2);
        }
        Numeral numeral = getNumeral(num, language);
        String messageFormat;
        switch (numeral) {
            case ZERO:
                messageFormat = context.getString(numeralResources.zero);
                break;
            case ONE:
                messageFormat = context.getString(numeralResources.one);
                break;
            case TWO:
                messageFormat = context.getString(numeralResources.two);
                break;
            case FEW:
                messageFormat = context.getString(numeralResources.few);
                break;
            case MANY:
                messageFormat = context.getString(numeralResources.many);
                break;
            case OTHER:
            default:
                messageFormat = context.getString(numeralResources.other);
                break;
        }
        // Strings without %d are returned as they are, without calling String.format.
        if (!messageFormat.contains("%d")) {
            return messageFormat;
        }

        try {
            return String.format(messageFormat, num);
        } catch (RuntimeException e) {
            Log.e(
                    TAG,
                    "Failed to format string with message " + numeral + "(" + messageFormat + ")");
            return String.format(otherSuffix, num);
        }
    }

    /**
     * A null language goes straight to ROMAN; a code missing from the map is logged and also uses
     * ROMAN.
     */
    public static Numeral getNumeral(int i, String language) {
        if (language == null) {
            return ROMAN.getSuffix(i);
        }

        NumeralFinder finder = finderByLanguage.get(language);
        if (finder == null) {
            Log.e(TAG, "Failed to find language: " + language);
            return ROMAN.getSuffix(i);
        }

        return finder.getSuffix(i);
    }

    static {
        // 0 and 1 are both ONE here.
        NumeralFinder oneOrZero = i -> (i == 0 || i == 1) ? Numeral.ONE : Numeral.OTHER;

        // ONE for last digit 1 except 11 (1, 21, 101); FEW for last digit 2 to 4 except 12 to 14
        // (2, 23, 104); OTHER otherwise, e.g. 5, 11, 12, 20.
        NumeralFinder slavic =
                i -> {
                    int j = i % 10;
                    if (j == 1 && i % 100 != 11) {
                        return Numeral.ONE;
                    } else if (j >= 2 && j <= 4 && !(i % 100 >= 12 && i % 100 <= 14)) {
                        return Numeral.FEW;
                    }
                    return Numeral.OTHER;
                };

        // 0, 1 and 2 have their own forms; beyond that the last two digits decide: 3 to 10 is FEW
        // (103), 11 to 99 is MANY (111), and 0 to 2 is OTHER (100, 102).
        NumeralFinder arabic =
                i -> {
                    if (i == 0) {
                        return Numeral.ZERO;
                    } else if (i == 1) {
                        return Numeral.ONE;
                    } else if (i == 2) {
                        return Numeral.TWO;
                    }
                    int mod = i % 100;
                    if (mod >= 3 && mod <= 10) {
                        return Numeral.FEW;
                    } else if (mod >= 11) {
                        return Numeral.MANY;
                    }
                    return Numeral.OTHER;
                };

        // MANY for multiples of ten above ten, e.g. 20 or 110, while 10 stays OTHER.
        NumeralFinder hebrew =
                i -> {
                    if (i == 1) {
                        return Numeral.ONE;
                    }
                    if (i == 2) {
                        return Numeral.TWO;
                    }
                    if (i > 10 && i % 10 == 0) {
                        return Numeral.MANY;
                    }
                    return Numeral.OTHER;
                };

        NumeralFinder japanese = i -> Numeral.OTHER;
        NumeralFinder korean = i -> Numeral.OTHER;
        NumeralFinder chinese = i -> Numeral.OTHER;

        finderByLanguage.put("ar", arabic);
        finderByLanguage.put("de", ROMAN);
        finderByLanguage.put("en", ROMAN);
        finderByLanguage.put("es", ROMAN);
        finderByLanguage.put("fr", oneOrZero);
        finderByLanguage.put("hi", oneOrZero);
        finderByLanguage.put("it", ROMAN);
        // "iw" is Java's legacy language code for Hebrew, which Locale.getLanguage can return.
        finderByLanguage.put("iw", hebrew);
        finderByLanguage.put("ja", japanese);
        finderByLanguage.put("ko", korean);
        finderByLanguage.put("nl", ROMAN);
        finderByLanguage.put("pt", ROMAN);
        finderByLanguage.put("ru", slavic);
        finderByLanguage.put("uk", slavic);
        finderByLanguage.put("zh", chinese);
    }

    @FunctionalInterface
    public interface NumeralFinder {
        Numeral getSuffix(int i);
    }

    /**
     * Six string resource ids, one per Numeral, resolved through Context.getString.
     */
    public static class NumeralResources {
        private final int zero;
        private final int one;
        private final int two;
        private final int few;
        private final int many;
        private final int other;

        public NumeralResources(int zero, int one, int two, int few, int many, int other) {
            this.zero = zero;
            this.one = one;
            this.two = two;
            this.few = few;
            this.many = many;
            this.other = other;
        }
    }
}
