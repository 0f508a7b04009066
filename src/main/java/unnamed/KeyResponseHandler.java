/*
 * Told whether the Flutter framework handled a key event, so the engine can pass unhandled keys
 * back to Android.
 */
package unnamed;

public interface KeyResponseHandler {
    void onKeyEventHandled(boolean handled);
}
