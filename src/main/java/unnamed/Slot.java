/*
 * An entry that DualSlot points at; it is used only by reference.
 */
package unnamed;

public final class Slot {
}
