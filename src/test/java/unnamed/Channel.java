/*
 * Provides the calling side of the activity's method channel handler for tests. send turns name,
 * value pairs into a MethodCall, records whatever the handler answers in the returned object's
 * fields, and drains the main looper once. call also waits for that reply. The fields keep their
 * defaults until a reply arrives, and replies counts how many arrived.
 */
package unnamed;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.resqph.resq_gateway.MainActivity;

import devicekeystore.DeviceKeyStoreProvider;

import java.util.LinkedHashMap;
import java.util.Map;

import org.robolectric.Robolectric;

/** Plays the screens' side of the method channel in tests: sends a call, waits for its one reply. */
final class Channel {
    Object value;
    String code;
    String message;
    boolean notImplemented;
    int replies;

    static MainActivity start() {
        // The key store provider is installed before the activity is built and set up.
        DeviceKeyStoreProvider.install();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Sends method with arguments given as name, value pairs; waits up to 20 s for the reply. */
    static Channel call(MainActivity activity, String method, Object... arguments) {
        Channel reply = send(activity, method, arguments);
        reply.await();
        return reply;
    }

    static Channel send(MainActivity activity, String method, Object... arguments) {
        Map<String, Object> map = new LinkedHashMap<>();
        // Arguments alternate name and value, so an odd count throws
        // ArrayIndexOutOfBoundsException. A repeated name keeps the later value at the first
        // name's position.
        for (int i = 0; i < arguments.length; i += 2) map.put((String) arguments[i], arguments[i + 1]);
        Channel reply = new Channel();
        activity.channelHandler.handleMethodCall(new MethodCall(method, map), new MethodResult() {
            public void success(Object result) { reply.value = result; reply.replies++; }
            public void error(String c, String m, Object d) { reply.code = c; reply.message = m; reply.replies++; }
            public void notImplemented() { reply.notImplemented = true; reply.replies++; }
        });
        // This single drain runs whatever the handler posted to the main thread. Replies that come
        // from other threads are left to await.
        idle();
        return reply;
    }

    void await() {
        long end = System.currentTimeMillis() + 20_000;
        // Drains the looper between 5 ms sleeps so replies posted from background threads get
        // delivered. After 20 s with no reply it fails with an AssertionError.
        while (replies == 0 && System.currentTimeMillis() < end) {
            idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as a test failure.
                throw new AssertionError(e);
            }
        }
        if (replies == 0) throw new AssertionError("no reply");
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
