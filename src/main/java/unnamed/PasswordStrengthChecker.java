/*
 * Counts the digits, letters and CharClassifier-recognised characters of a lowercased password,
 * once, from the constructor. The result is stored in counts as three boxed Integers in that
 * order. For null or empty input, analyze does nothing and counts stays null.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import java.util.Locale;

/**
 * toLowerCase uses Locale.ROOT, so that uppercase letters map to a to z whatever the device's locale.
 */
@SuppressLint({"DefaultLocale"})
public final class PasswordStrengthChecker {
    // Example: "Ab1!" lowercases to "ab1!" and gives {1, 2, 1} if CharClassifier.indexOf finds
    // '!'.
    public Object[] counts;
    public final String input;
    public final boolean strict;

    public PasswordStrengthChecker(String input) {
        this(input, false);
    }

    public PasswordStrengthChecker(String input, boolean strict) {
        if (!TextUtils.isEmpty(input)) {
            input = input.toLowerCase(Locale.ROOT);
        }
        this.input = input;
        this.strict = strict;
        analyze();
    }

    public final void analyze() {
        if (!TextUtils.isEmpty(this.input)) {
            char ch;
            int numberCount = 0;
            int lowerCount = 0;
            int specialCount = 0;
            for (int i = 0; i < this.input.length(); i++) {
                ch = this.input.charAt(i);
                // Lowercasing in the constructor is why only a to z is tested. Other characters
                // fall through to CharClassifier, and any it returns -1 for are not counted at
                // all.
                if ('0' <= ch && ch <= '9') {
                    numberCount++;
                } else if ('a' <= ch && ch <= 'z') {
                    lowerCount++;
                } else if (CharClassifier.indexOf(ch) != -1) {
                    specialCount++;
                }
            }
            this.counts = new Object[]{numberCount, lowerCount, specialCount};
        }
    }
}
