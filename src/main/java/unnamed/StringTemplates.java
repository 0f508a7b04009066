/*
 * Places a number between a prefix and a suffix, as a string template would.
 */
package unnamed;

public abstract class StringTemplates {

    public static String surround(String prefix, String suffix, int value) {
        return prefix + value + suffix;
    }
}
