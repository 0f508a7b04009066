/*
 * Exercises camera pipeline internals with hand-made frames, cameras and requests instead of
 * hardware. CallbackRouter, built from a number and a target, is the common entry point. It passes
 * image callbacks to the ZSL handler or the reader relay, and when wrapped by
 * FutureAdapter.getFuture it turns a runtime shutdown, a registry deinit or a job into a
 * ResultFuture. The tests check which frames the ring buffer keeps and closes, that shutdown
 * releases every registered camera before finishing, how capture results settle queued requests
 * and permits, and the value equality of camera state records.
 */
package unnamed;

import static org.junit.Assert.*;

import android.hardware.camera2.CaptureResult;
import android.view.OrientationEventListener;
import java.util.*;
import java.util.concurrent.*;
import kotlin.LazyKt;
import kotlin.Unit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class CameraInternalsTest {
    /**
     * Frame whose capture info reports the given autofocus state with exposure and white balance
     * converged. closed counts close calls, showing which frames were released.
     */
    static class Frame implements ImageFrame {
        final int af; int closed;
        Frame(int af) { this.af = af; }
        public FrameInfo getImageInfo() {
            return new CaptureResultInfo(new CaptureResultState() {
                public int getAfState() { return af; }
                public int getAeState() { return AeState.CONVERGED; }
                public int getAwbState() { return AwbState.CONVERGED; }
            }, 0);
        }
        public void close() { closed++; }
    }

    @Test public void zslKeepsThreeSettledFramesAndClosesTheRest() {
        ImageRingBuffer buffer = new ImageRingBuffer(new RemoveCallback() {});
        CallbackRouter router = new CallbackRouter(0, new ZslImageHandler(buffer));
        List<Frame> kept = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            // The first two frames are focus-locked and the last two passively focused, and all
            // four are kept as settled frames.
            Frame f = new Frame(i < 2 ? AfState.LOCKED_FOCUSED : AfState.PASSIVE_FOCUSED);
            kept.add(f);
            router.onImageAvailable(() -> f);
        }
        Frame scanning = new Frame(CaptureResult.CONTROL_AF_STATE_ACTIVE_SCAN);
        router.onImageAvailable(() -> scanning);
        Frame noState = new Frame(0) { public FrameInfo getImageInfo() { return () -> 0; } };
        router.onImageAvailable(() -> noState);
        router.onImageAvailable(() -> null);
        // The buffer keeps the newest three, newest first, and the oldest frame was closed once
        // when pushed out. The actively scanning frame and the frame without capture-result info
        // are closed at once, and a null image is ignored.
        assertEquals(Arrays.asList(kept.get(3), kept.get(2), kept.get(1)), new ArrayList<>(buffer.queue));
        assertEquals(Arrays.asList(1, 0, 0, 0, 1, 1),
                Arrays.asList(kept.get(0).closed, kept.get(1).closed, kept.get(2).closed, kept.get(3).closed,
                        scanning.closed, noState.closed));

        ShadowLog.clear();
        // An acquire that throws is logged under tag CXCP instead of propagating.
        router.onImageAvailable(() -> { throw new IllegalStateException("closed"); });
        assertEquals("Failed to acquire latest image", ShadowLog.getLogsForTag("CXCP").get(0).msg);
    }

    @Test public void relayCountsAndReadsTheFrame() {
        List<Integer> seen = new ArrayList<>();
        ImageReaderRelay[] relay = new ImageReaderRelay[1];
        // The callback records pendingCount while it runs: 1 during delivery, back to 0
        // afterwards.
        relay[0] = new ImageReaderRelay(frame -> seen.add(relay[0].pendingCount));
        new CallbackRouter(13, relay[0]).onImageAvailable(() -> new Frame(0));
        assertEquals(Arrays.asList(1), seen);
        assertEquals(0, relay[0].pendingCount);
    }

    static class Camera implements RegisteredCamera {
        /**
         * Keeps the completer passed to release's future, so the test decides when each release
         * finishes.
         */
        final FutureCompleter[] done = new FutureCompleter[1];
        public ResultFuture release() {
            return FutureAdapter.getFuture(c -> { done[0] = c; return "release"; });
        }
    }

    @Test public void shutdownReleasesEveryCameraBeforeFinishing() throws Exception {
        CameraRegistry registry = new CameraRegistry();
        Camera a = new Camera(), b = new Camera();
        registry.cameras.put("0", a);
        registry.cameras.put("1", b);
        RotationMonitor monitor = new RotationMonitor(new OrientationEventListener(RuntimeEnvironment.getApplication()) {
            public void onOrientationChanged(int o) {}
        });
        // A non-default rotation and one listener give shutdown something visible to reset.
        monitor.lastRotation = 90;
        monitor.listeners.add(r -> {});
        kotlin.Lazy<RotationMonitor> lazy = LazyKt.lazy(() -> monitor);
        // Forces the lazy monitor into existence so that shutdown has one to stop.
        lazy.getValue();
        CameraRuntime runtime = new CameraRuntime(lazy, registry, DirectExecutors.direct());
        CompletableFuture<Object> task = new CompletableFuture<>();
        runtime.pendingTasks.tasks.add(task);

        // Shutdown at once cancels pending tasks, resets the monitor and empties the registry. The
        // returned future, though, completes only after both cameras' releases are set.
        ResultFuture done = FutureAdapter.getFuture(new CallbackRouter(2, runtime));
        assertTrue(task.isCancelled());
        assertTrue(monitor.lastRotation == -1 && monitor.listeners.isEmpty() && registry.cameras.isEmpty());
        a.done[0].set(null);
        assertFalse(done.isDone());
        b.done[0].set(null);
        assertTrue(done.isDone());
        assertNull(done.get());
        // Once the last release finishes, the registry's deinit future and releasing set are
        // cleared.
        assertTrue(registry.deinitFuture == null && registry.releasingCameras.isEmpty());
    }

    @Test public void shutdownWithoutCamerasFinishesAtOnceAndCreatesNoMonitor() {
        // This lazy throws if it is ever created, so the passing test shows that a shutdown with
        // no cameras never touches the monitor.
        kotlin.Lazy<RotationMonitor> lazy = LazyKt.lazy(() -> { throw new AssertionError("created"); });
        CameraRuntime runtime = new CameraRuntime(lazy, new CameraRegistry(), DirectExecutors.direct());
        assertTrue(FutureAdapter.getFuture(new CallbackRouter(2, runtime)).isDone());
        assertFalse(lazy.isInitialized());

        CameraRegistry registry = new CameraRegistry();
        // An idle registry's deinit finishes when its stored completer is set.
        ResultFuture deinit = FutureAdapter.getFuture(new CallbackRouter(1, registry));
        registry.deinitCompleter.set(null);
        assertTrue(deinit.isDone());
    }

    @Test public void jobFutureFollowsTheJob() throws Exception {
        CallbackFunction[] handler = new CallbackFunction[1];
        JobHandle job = h -> handler[0] = h;
        // The future registers a completion handler on the job. Invoking it with null succeeds,
        // with an exception fails, and with a CancellationException cancels.
        ResultFuture ok = FutureAdapter.getFuture(new CallbackRouter(0, job));
        assertEquals(Unit.INSTANCE, handler[0].invoke(null));
        assertNull(ok.get());
        ResultFuture failed = FutureAdapter.getFuture(new CallbackRouter(0, job));
        handler[0].invoke(new RuntimeException("boom"));
        try { failed.get(); fail(); } catch (ExecutionException e) { assertEquals("boom", e.getCause().getMessage()); }
        ResultFuture cancelled = FutureAdapter.getFuture(new CallbackRouter(0, job));
        handler[0].invoke(new CancellationException());
        assertTrue(cancelled.isCancelled());
    }

    static CaptureQueue queueOf(int... numbers) {
        CaptureQueue queue = new CaptureQueue();
        for (int n : numbers) queue.pending.add(new PendingRequest(n));
        // The permit count starts equal to the number of queued requests.
        queue.permits.count = numbers.length;
        return queue;
    }

    static CaptureRequestInfo req(Integer id) {
        // Request info that answers only the request id key; a null id models a result that
        // carries no id.
        return key -> CaptureKeys.REQUEST_ID.equals(key) ? id : null;
    }

    @Test public void captureResultsSettleRequestsUpToTheirs() {
        CaptureQueue queue = queueOf(4, 5, 7);
        List<PendingRequest> all = new ArrayList<>(queue.pending);
        CaptureQueueListener listener = new CaptureQueueListener(queue);
        // A failure for request 5 settles both 4 and 5 exceptionally and leaves 7 queued. Permits
        // drop from 3 to 1, one for each settled request.
        listener.onCaptureFailed(req(5), 0, () -> 3);
        assertTrue(all.get(0).completion.isCompletedExceptionally());
        try { all.get(1).completion.join(); fail(); } catch (CompletionException e) {
            assertEquals("Failed in framework level with CaptureFailure.reason = 3", e.getCause().getMessage());
        }
        assertEquals(1, queue.permits.count);
        // A result without a request id settles nothing.
        listener.onCaptureCompleted(req(null), 0, null);
        assertFalse(all.get(2).completion.isDone());
        // Completing 7 empties the queue and takes the last permit.
        listener.onCaptureCompleted(req(7), 0, null);
        assertEquals(Unit.INSTANCE, all.get(2).completion.join());
        assertTrue(queue.pending.isEmpty());
        assertEquals(0, queue.permits.count);

        CaptureQueue idle = queueOf(1);
        // With no permits left, a matching result leaves the request queued.
        idle.permits.count = 0;
        new CaptureQueueListener(idle).onCaptureCompleted(req(1), 0, null);
        assertEquals(1, idle.pending.size());
    }

    @Test public void cameraStatesCompareByValue() {
        RuntimeException ex = new RuntimeException("x");
        CameraStateClosed a = new CameraStateClosed("0", CameraClosedReason.CAMERA2_ERROR, null, new NanoDuration(5),
                ex, null, null, null, new CameraErrorCode(3));
        CameraStateClosed same = new CameraStateClosed("0", CameraClosedReason.CAMERA2_ERROR, null, new NanoDuration(5),
                ex, null, null, null, new CameraErrorCode(3));
        // Equal field values give equal objects and equal hashes, while dropping the error code
        // breaks equality.
        assertEquals(Arrays.asList(a, a.hashCode()), Arrays.asList(same, same.hashCode()));
        assertNotEquals(a, new CameraStateClosed("0", CameraClosedReason.CAMERA2_ERROR, null, new NanoDuration(5),
                ex, null, null, null, null));
        assertTrue(a.toString().startsWith("CameraStateClosed(cameraId=CameraId-0, cameraClosedReason=CAMERA2_ERROR,"));

        assertEquals(new CameraStateClosing(new CameraErrorCode(3)), new CameraStateClosing(new CameraErrorCode(3)));
        // A closing state hashes to 3 with error code 3, and to 0 with no code.
        assertEquals(3, new CameraStateClosing(new CameraErrorCode(3)).hashCode());
        assertEquals(0, new CameraStateClosing(null).hashCode());
        assertNotEquals(new CameraStateClosing(null), new CameraStateClosing(new CameraErrorCode(3)));

        Signal s = new Signal("done");
        assertEquals(new RequestSignal(3, s), new RequestSignal(3, new Signal("done")));
        assertNotEquals(new RequestSignal(3, s), new RequestSignal(4, s));
        // Worked: the hash is 31 × 3 + the signal's hash, that is 93 + s.hashCode().
        assertEquals(93 + s.hashCode(), new RequestSignal(3, s).hashCode());
        assertEquals("RequestSignal(requestNo=3, signal=Signal(name=done))", new RequestSignal(3, s).toString());
    }
}
