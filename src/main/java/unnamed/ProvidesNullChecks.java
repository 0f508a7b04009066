/*
 * Turns a null return from a provider method into a report through ErrorReporter; non-null values
 * pass silently.
 */
package unnamed;

public abstract class ProvidesNullChecks {

  /**
   * Reports an error when a non-@Nullable @Provides method returned null.
   */
  public static void checkNotNullReturn(Object object) {
    if (object == null) {
      ErrorReporter.report("Cannot return null from a non-@Nullable @Provides method");
    }
  }
}
