/*
 * Raises the user-facing failures of the gateway code. showMessage and showError throw an
 * IllegalStateException whose text is shown to the user; showFailure and warn throw an
 * IllegalArgumentException for rejected input. None of them returns.
 */
package unnamed;

public abstract class Logger2 {

    public static void showMessage(String text) {
        throw new IllegalStateException(text);
    }

    public static void showError(String text) {
        throw new IllegalStateException(text);
    }

    public static void showFailure(String text) {
        throw new IllegalArgumentException(text);
    }

    public static void warn(String text) {
        throw new IllegalArgumentException(text);
    }
}
