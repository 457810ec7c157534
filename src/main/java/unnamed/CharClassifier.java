/*
 * Maps a character to its index among the 32 ASCII punctuation marks.
 */
package unnamed;

public final class CharClassifier {
    /** The ASCII punctuation characters. */
    public static final String PUNCTUATION = "!\"#$%&'()*+,-./:;<=>?@[\\]^_`{|}~";

    /**
     * The character's place in PUNCTUATION, or -1 when it is not one of them.
     */
    public static int indexOf(char ch) {
        // '!' gives 0, '~' gives 31 and a letter gives -1.
        return PUNCTUATION.indexOf(ch);
    }
}
