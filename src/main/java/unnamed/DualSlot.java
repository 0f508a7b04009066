/*
 * Holds two mutable Slot references, first and second, with no behavior of its own.
 */
package unnamed;

public final class DualSlot {

  public Slot first;

  public Slot second;
}
