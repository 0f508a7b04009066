/*
 * Builds a message in two passes. The first converts every argument to a string, and the second
 * replaces each "%s" in the template, from left to right, with the next argument and appends any
 * leftover arguments in brackets.
 */
package unnamed;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class provides static methods for creating {@code String} instances. It is similar to
 * {@link String#format String.format}, but it uses %s specifiers (instead of %d, %x, etc.) and
 * appends unrecognized arguments instead of ignoring them or throwing an exception.
 */
public abstract class LenientFormatter {
  /**
   * Lenient version of {@link String#format} that accepts {@code %s} as the only format specifier.
   *
   * <p>{@code null} arguments are accepted and converted to the string {@code "null"}.
   *
   * <p>If the format specifiers contained by the template string and the number of arguments don't
   * match, the mismatch is handled leniently as follows:
   *
   * <ul>
   *   <li>If too few arguments are passed for the given format specifiers, the format string will be
   *       returned with the unmatched format specifiers unsubstituted.
   *   <li>If too many arguments are passed for the given format specifiers, the extra arguments will
   *       be appended to the output in square braces.
   * </ul>
   *
   * <p>Note that this method does not attempt to do any pluralization or localization of the
   * resulting formatted String.
   */
  public static String format(String template, Object... args) {
    // turn every argument into a string, tolerating a failing toString()
    for (int argIndex = 0; argIndex < args.length; argIndex++) {
      // The args array is overwritten with the strings, so a caller that passes its own array sees
      // it changed.
      Object arg = args[argIndex];
      String text;
      if (arg == null) {
        text = "null";
      } else {
        try {
          text = arg.toString();
        } catch (Exception e) {
          // If toString throws, the text falls back to the class name, "@" and the hex identity
          // hash, wrapped as "<... threw ExceptionName>", and the exception is logged at WARNING
          // instead of escaping.
          String objectToString =
              arg.getClass().getName() + "@" + Integer.toHexString(System.identityHashCode(arg));
          Logger.getLogger("com.google.common.base.Strings")
              .logp(Level.WARNING, "com.google.common.base.Strings", "lenientToString",
                  "Exception during lenientFormat for ".concat(objectToString), e);
          text = "<" + objectToString + " threw " + e.getClass().getName() + ">";
        }
      }
      args[argIndex] = text;
    }

    // start substituting the arguments into the '%s' placeholders
    StringBuilder builder = new StringBuilder(template.length() + 16 * args.length);
    int templateStart = 0;
    int i = 0;
    // Each pass consumes one argument and ends when the arguments run out or no "%s" remains; e.g.
    // format("a %s b %s", 1) leaves the second placeholder as it is and gives "a 1 b %s".
    while (i < args.length) {
      int placeholderStart = template.indexOf("%s", templateStart);
      if (placeholderStart == -1) {
        break;
      }
      builder.append(template, templateStart, placeholderStart);
      builder.append(args[i++]);
      // Skips the two characters of the placeholder, so the next search starts after it.
      templateStart = placeholderStart + 2;
    }
    // Copies the rest of the template, including any placeholders that had no argument left.
    builder.append(template, templateStart, template.length());

    // if we run out of placeholders, append the extra args in square braces
    if (i < args.length) {
      // E.g. format("%s", 1, 2, 3) substitutes "1" and then appends " [2, 3]".
      builder.append(" [");
      builder.append(args[i++]);
      while (i < args.length) {
        builder.append(", ");
        builder.append(args[i++]);
      }
      builder.append(']');
    }

    return builder.toString();
  }


}
