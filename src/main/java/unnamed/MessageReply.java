/*
 * Receives the Flutter framework's reply to a key event that the engine sent it (a JSON object, or
 * null).
 */
package unnamed;

public interface MessageReply {
    void handleKeyEventResult(Object message);
}
