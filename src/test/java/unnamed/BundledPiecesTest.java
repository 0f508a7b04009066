/*
 * Unit checks for assorted helpers: coroutine call-and-resume on a job, cancellation handling, a
 * guard against nested data updates, preference writes from continuations, a glyph span that
 * measures and draws, parcel reading of six booleans, and small formatting and null-check
 * utilities. The static helpers capture a thrown Throwable, unwrap a job's failure from its
 * future, and rethrow a checked exception without declaring it. Each test builds its own objects,
 * and only the preference test uses the Robolectric application.
 */
package unnamed;

import static org.junit.Assert.*;

import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Parcel;
import com.google.common.util.concurrent.Futures;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BundledPiecesTest {
    /**
     * The marker a block returns to say it has suspended; tests compare it by identity.
     */
    static final Object SUSPENDED = CoroutineIntrinsics.getCOROUTINE_SUSPENDED();

    static Object call(CoroutineJob job, boolean rethrow, DirectBlock block) {
        // rethrow decides whether a job's own cancellation is thrown to the caller, as
        // ownCancellationGivesWayUnlessRethrown shows.
        return CoroutineCalls.callAndResume(job, rethrow, null, block);
    }

    static Throwable thrown(Runnable run) {
        try { run.run(); } catch (Throwable t) { return t; }
        // Reached only when run returns normally, so a test that expects a throw fails instead of
        // passing silently.
        throw new AssertionError("nothing thrown");
    }

    static Throwable failure(CoroutineJob job) {
        // Futures.getUnchecked wraps the failure, so getCause yields the exception the job
        // actually failed with.
        return thrown(() -> Futures.getUnchecked(job.outcome)).getCause();
    }

    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException sneaky(Throwable t) throws T {
        throw (T) t;
    }

    @Test
    public void callAndResumeCompletesTheJob() throws Exception {
        CoroutineJob done = new CoroutineJob();
        assertEquals(5, call(done, true, (r, c) -> 5));
        assertEquals(5, done.outcome.get());

        CoroutineJob threw = new CoroutineJob();
        IllegalStateException e = new IllegalStateException("x");
        assertSame(e, thrown(() -> call(threw, true, (r, c) -> { throw e; })));
        assertSame(e, failure(threw));

        CoroutineJob aborted = new CoroutineJob();
        IOException io = new IOException("io");
        // An AbortException is unwrapped: both the caller and the job see the IOException inside
        // it, never the wrapper.
        assertSame(io, thrown(() -> call(aborted, true, (r, c) -> { throw sneaky(new AbortException(io)); })));
        assertSame(io, failure(aborted));

        CoroutineJob later = new CoroutineJob();
        // Returning SUSPENDED leaves the job open, and resume supplies its value later.
        assertSame(SUSPENDED, call(later, true, (r, c) -> SUSPENDED));
        assertFalse(later.outcome.isDone());
        later.resume(7);
        assertEquals(7, later.outcome.get());

        CoroutineJob waiting = new CoroutineJob();
        waiting.waitFor();
        // After waitFor the job waits on a child, so even a block that returns 8 at once yields
        // SUSPENDED. The job completes with 8 only after childDone.
        assertSame(SUSPENDED, call(waiting, true, (r, c) -> 8));
        assertFalse(waiting.outcome.isDone());
        waiting.childDone();
        assertEquals(8, waiting.outcome.get());

        // Other blocks get a Continuation that completes the job.
        Continuation<?>[] cont = new Continuation<?>[1];
        CoroutineJob wrapped = new CoroutineJob();
        assertSame(SUSPENDED, CoroutineCalls.callAndResume(wrapped, true, null, (r, c) -> {
            cont[0] = (Continuation<?>) c;
            return SUSPENDED;
        }));
        // Resuming that continuation with a failure fails the job with exactly the same exception
        // object.
        cont[0].resumeWith(ResultKt.createFailure(e));
        assertSame(e, failure(wrapped));
    }

    @Test
    public void ownCancellationGivesWayUnlessRethrown() {
        CoroutineJob job = new CoroutineJob(), threw = new CoroutineJob(), strict = new CoroutineJob();
        // Each of these three jobs is cancelled with a cancellation naming itself, while foreign
        // receives one that names a different job.
        for (CoroutineJob j : new CoroutineJob[] {job, threw, strict}) j.cancel(new JobCancellation(j));
        CoroutineJob foreign = new CoroutineJob();
        JobCancellation other = new JobCancellation(job);
        foreign.cancel(other);
        IllegalStateException e = new IllegalStateException();
        // With rethrow false, a job's own cancellation gives way and the block's value or
        // exception comes through. With rethrow true the cancellation itself is thrown. A
        // cancellation naming another job is thrown either way.
        assertEquals(5, call(job, false, (r, c) -> 5));
        assertSame(e, thrown(() -> call(threw, false, (r, c) -> { throw e; })));
        assertSame(strict, ((JobCancellation) thrown(() -> call(strict, true, (r, c) -> 5))).job);
        assertSame(other, thrown(() -> call(foreign, false, (r, c) -> 5)));
    }

    @Test
    public void nestedUpdateGuardRefusesSameData() {
        Data a = new Data() {}, b = new Data() {};
        NestedUpdateGuard outer = new NestedUpdateGuard(null, a);
        NestedUpdateGuard inner = new NestedUpdateGuard(outer, b);
        // Fresh data is accepted, but a and b, the data each guard was built with, are both
        // refused when passed to the inner guard.
        inner.updateData(new Data() {});
        outer.updateData(b);
        assertTrue(thrown(() -> inner.updateData(a)) instanceof IllegalStateException);
        assertTrue(thrown(() -> inner.updateData(b)).getMessage().startsWith("Calling updateData inside"));

        // The guard is also a context element. get finds only the guard itself by its own key, and
        // removing that key leaves EMPTY. Folding from "x" applies the function once with the
        // guard. Adding the guard to outer, or EMPTY to the guard, yields the guard.
        ContextKey key = inner.getKey(), other = new ContextKey() {};
        assertSame(inner, inner.get(key));
        assertNull(inner.get(other));
        assertSame(inner, inner.minusKey(other));
        assertSame(ContextElementDefaults.EMPTY, inner.minusKey(key));
        assertEquals("x" + inner, inner.fold("x", (acc, el) -> "" + acc + el));
        assertSame(inner, outer.plus(inner));
        assertSame(inner, inner.plus(ContextElementDefaults.EMPTY));
    }

    @Test
    public void saveBooleanWritesThroughTheStoreOrTheUpdater() {
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("t", 0);
        // This form writes through the supplied preferences and returns true. The key-based form
        // below hands key and value to the given updater and returns Unit.
        assertEquals(true, new SaveBooleanContinuation(() -> prefs, "on", true, null).apply(null, null));
        assertTrue(prefs.getBoolean("on", false));

        PrefKey key = new PrefKey("k");
        Object[] seen = new Object[2];
        PreferenceUpdater updater = (k, v) -> { seen[0] = k; seen[1] = v; };
        assertSame(Unit.INSTANCE, new SaveBooleanContinuation(key, true, null).apply(updater, null));
        assertArrayEquals(new Object[] {key, true}, seen);
    }

    @Test
    public void glyphSpanScalesAndDraws() {
        // vtable of 6 fields at 0 (width at table+4, height at table+6), table at 16.
        ByteBuffer buf = ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN);
        buf.putShort(0, (short) 16).putShort(12, (short) 4).putShort(14, (short) 6);
        buf.putInt(16, 16).putShort(20, (short) 25).putShort(22, (short) 19);
        MetadataTable table = new MetadataTable(buf, 16);
        // Slot 16 sits just past the 16-byte vtable, so it reads as an absent field, 0.
        assertEquals(0, table.offset(16));
        GlyphSpan span = new GlyphSpan(new GlyphMetadata(new GlyphInfo(Typeface.MONOSPACE, "abcdef".toCharArray()), 1, table));
        Paint paint = new Paint() {
            @Override public int getFontMetricsInt(FontMetricsInt f) {
                f.ascent = -30; f.descent = 8; f.bottom = 9;
                return 38;
            }
        };
        Paint.FontMetricsInt fm = new Paint.FontMetricsInt();
        // The buffer gives width 25 and height 19, and the paint height is 8 − (−30) = 38. The
        // expected 50 equals 25 scaled by 38/19, and the paint's ascent and bottom are copied into
        // fm.
        assertEquals(50, span.getSize(paint, "x", 0, 1, fm));
        assertEquals(-30, fm.ascent);
        assertEquals(9, fm.bottom);

        paint.setTypeface(Typeface.SERIF);
        StringBuilder drawn = new StringBuilder();
        Canvas canvas = new Canvas() {
            @Override public void drawText(char[] t, int i, int n, float x, float y, Paint p) {
                drawn.append(t, i, n).append(p.getTypeface() == Typeface.MONOSPACE).append(x + y);
            }
        };
        // Drawn at x 3 with baseline y 20: the span draws the two characters "cd" with MONOSPACE
        // and x + y = 23.0. Afterwards the paint's own SERIF typeface is back in place.
        span.draw(canvas, "x", 0, 1, 3f, 0, 20, 40, paint);
        assertEquals("cdtrue23.0", drawn.toString());
        assertSame(Typeface.SERIF, paint.getTypeface());
    }

    @Test
    public void booleanFlagsReadBackFromAParcel() {
        Parcel p = Parcel.obtain();
        new BooleanFlags(true, false, true, true, false, true).writeToParcel(p, 0);
        // An int written after the object lets the test confirm that reading stops exactly at the
        // object's end.
        p.writeInt(99);
        p.setDataPosition(0);
        BooleanFlags f = BooleanFlags.CREATOR.createFromParcel(p);
        assertArrayEquals(new boolean[] {true, false, true, true, false, true},
                new boolean[] {f.flagOne, f.flagTwo, f.flagThree, f.flagFour, f.flagFive, f.flagSix});
        assertEquals(99, p.readInt());

        // Unknown fields are skipped by their size.
        Parcel q = Parcel.obtain();
        // Hand-builds an object with an unknown 8-byte field 9 before field 3. Reading must skip
        // field 9 by its size, set flagThree, and leave unset flags false.
        int start = ParcelWriter.beginObjectHeader(20293, q);
        ParcelWriter.writeFieldHeader(q, 9, 8);
        q.writeLong(-1);
        ParcelWriter.writeFieldHeader(q, 3, 4);
        q.writeInt(1);
        ParcelWriter.endObjectHeader(start, q);
        q.setDataPosition(0);
        BooleanFlags g = BooleanFlags.CREATOR.createFromParcel(q);
        assertTrue(g.flagThree);
        assertFalse(g.flagOne);
    }

    @Test
    public void smallHelpers() {
        Throwable npe = thrown(() -> ProvidesNullChecks.checkNotNullReturn(null));
        // The full exception text, class and message, must match.
        assertEquals(new NullPointerException("Cannot return null from a non-@Nullable @Provides method").toString(), npe.toString());
        ProvidesNullChecks.checkNotNullReturn("x");

        // A missing argument leaves the later %s in place. Extra arguments are appended in
        // brackets, with null shown as null.
        assertEquals("a 1 b %s", LenientFormatter.format("a %s b %s", 1));
        assertEquals("1 [2, null]", LenientFormatter.format("%s", 1, 2, null));
        Object bad = new Object() { public String toString() { throw new IllegalStateException(); } };
        // A toString that throws does not propagate: the object is rendered as its class and
        // identity followed by the exception class.
        String s = LenientFormatter.format("%s!", bad);
        assertTrue(s, s.startsWith("<" + bad.getClass().getName() + "@"));
        assertTrue(s, s.endsWith(" threw java.lang.IllegalStateException>!"));

        assertEquals("Unpaired surrogate at index 3 of 9", new UnpairedSurrogateException(3, 9).getMessage());
    }
}
