/*
 * Turns a null return from a provider method into a NullPointerException, since it is a
 * programming error; non-null values pass silently.
 */
package unnamed;

public abstract class ProvidesNullChecks {

  /**
   * Throws a NullPointerException when a non-@Nullable @Provides method returned null.
   */
  public static void checkNotNullReturn(Object object) {
    if (object == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
  }
}
