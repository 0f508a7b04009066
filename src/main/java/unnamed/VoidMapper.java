/*
 * A function whose result carries no value (null).
 */
package unnamed;

public interface VoidMapper {
    Object applyAsVoid(Object input);
}
