/*
 * Markers of a CoroutineJob's state. PENDING is tryResume's answer when the job cannot take the
 * result yet. A result that is itself one of these markers is boxed in the job's state so that it
 * is not read as a marker; unbox turns a state back into the plain result.
 */
package unnamed;

public final class CoroutineState {
    public static final CoroutineState PENDING = new CoroutineState(null);

    private final Object boxed;

    private CoroutineState(Object boxed) {
        this.boxed = boxed;
    }

    static Object box(Object result) {
        return result instanceof CoroutineState ? new CoroutineState(result) : result;
    }

    public static Object unbox(Object state) {
        return state instanceof CoroutineState && ((CoroutineState) state).boxed != null
                ? ((CoroutineState) state).boxed : state;
    }
}
