/*
 * String concatenation of two ints and the texts that come before each of them.
 */
package unnamed;

public final class StringConcat {

    private StringConcat() {
    }

    // of(3, 9, "Unpaired surrogate at index ", " of ") is "Unpaired surrogate at index 3 of 9".
    public static String of(int first, int second, String beforeFirst, String beforeSecond) {
        return beforeFirst + first + beforeSecond + second;
    }
}
