/*
 * An IllegalArgumentException whose message is built from the index of the unpaired surrogate and
 * the text length.
 */
package unnamed;

public final class UnpairedSurrogateException extends IllegalArgumentException {

  /**
   * Signals an unpaired surrogate found at the given index.
   */
  public UnpairedSurrogateException(int index, int length) {
    super(
        StringConcat.of(index, length, "Unpaired surrogate at index ", " of ")
    );
  }
}
