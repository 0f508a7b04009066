/*
 * A one-argument function that returns null, wrapped by CallbackRouter.applyAsVoid.
 */
package unnamed;

public interface VoidFunction {
    Object invoke(Object input);
}
