/*
 * The data an update works on (one store instance); NestedUpdateGuard compares it by reference.
 */
package unnamed;

public interface Data {
}
