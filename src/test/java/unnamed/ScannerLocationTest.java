/*
 * Covers the scanner, location, surface, key event, database and future adapters, each reached
 * through a CallbackRouter built from an int and a target. Scanner tests feed synthetic
 * YUV_420_888 frames of a QR code through processImage and check the decoded values, how often
 * each frame is closed, throttling, inversion and the error callback. got and errors are filled by
 * the callbacks across the steps of one test. Main looper idling is needed before reading them
 * wherever results are posted back to it.
 */
package unnamed;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.location.Location;
import android.location.LocationManager;
import android.media.Image;
import android.util.Size;
import android.view.Surface;

import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import io.flutter.view.TextureRegistry;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.Executor;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScannerLocationTest {
    /**
     * Collects scanner results, flattened by addAll, as well as location fixes and location
     * errors.
     */
    final List<Object> got = new ArrayList<>();
    final List<String> errors = new ArrayList<>();
    final ScannerController sc = new ScannerController(got::addAll, errors::add);
    /**
     * processImage calls enter through this outer router, which wraps an inner router around the
     * scanner controller.
     */
    final CallbackRouter router = new CallbackRouter(7, new CallbackRouter(0, sc));

    /** A camera frame in YUV_420_888 showing the code (or its negative); closes are counted. */
    static class Frame extends Image implements AnalyzedImage.Source {
        /**
         * Side length in pixels; the frame is square.
         */
        final int n;
        final byte[] luma;
        final boolean media;
        int closes;

        Frame(BitMatrix code, boolean negative, boolean media) {
            n = code.getWidth();
            luma = new byte[n * n];
            // Pixel i sits at column i % n, row i / n. A set module gives true != false, so black
            // 0; with negative it gives true != true, so white 255.
            for (int i = 0; i < luma.length; i++) luma[i] = (byte) (code.get(i % n, i / n) != negative ? 0 : 255);
            this.media = media;
        }

        /**
         * Returns null when media is false, to exercise the path where no media image is
         * available.
         */
        public Image getImage() { return media ? this : null; }
        public void close() { closes++; }
        public int getFormat() { return ImageFormat.YUV_420_888; }
        public int getWidth() { return n; }
        public int getHeight() { return n; }
        public long getTimestamp() { return 0; }
        public int getTransform() { return 0; }
        public int getScalingMode() { return 0; }

        /**
         * Both chroma planes share one quarter-size array of neutral 128, so the frame is pure
         * grayscale. For n = 120 each plane is 60 × 60, or 3600 bytes.
         */
        public Plane[] getPlanes() {
            byte[] chroma = new byte[n * n / 4];
            Arrays.fill(chroma, (byte) 128);
            return new Plane[]{plane(luma, n), plane(chroma, n / 2), plane(chroma, n / 2)};
        }

        static Plane plane(byte[] bytes, int row) {
            return new Plane() {
                public int getRowStride() { return row; }
                public int getPixelStride() { return 1; }
                // Each call wraps the bytes afresh, so the buffer position starts at 0 however
                // often a plane is read.
                public ByteBuffer getBuffer() { return ByteBuffer.wrap(bytes); }
            };
        }
    }

    Frame scan(boolean negative, boolean media) throws Exception {
        // The 120 × 120 matrix makes n = 120. Rotation is supplied as 90, and idling the main
        // looper lets the scan's results arrive before the frame is returned.
        Frame f = new Frame(new QRCodeWriter().encode("RESQ-42", BarcodeFormat.QR_CODE, 120, 120), negative, media);
        router.processImage(new AnalyzedImage(() -> 90, f));
        shadowOf(getMainLooper()).idle();
        return f;
    }

    @Test
    public void processImageDecodesReleasesOnceAndThrottles() throws Exception {
        sc.barcodeScanner = new BarcodeScanner();
        // Each frame is closed exactly once, whether it was decoded or skipped.
        assertEquals(1, scan(false, true).closes);
        assertEquals(List.of("RESQ-42"), got);
        assertEquals(1, scan(false, true).closes); // inside the throttle delay: closed unscanned
        assertEquals(1, got.size());
        // Only after the main looper advances 300 ms does scanThrottled clear, so the next frame
        // decodes.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(300));
        assertFalse(sc.scanThrottled);
        scan(false, true);
        assertEquals(2, got.size());
        assertEquals(1, scan(false, false).closes); // no media image
        assertEquals(2, got.size());
        assertEquals(List.of(), errors);
    }

    @Test
    public void invertImageScansNegativeCodes() throws Exception {
        sc.barcodeScanner = new BarcodeScanner();
        // UNRESTRICTED stops the throttle from skipping the second scan. A negative code is not
        // found until invertImage is set.
        sc.detectionSpeed = DetectionSpeed.UNRESTRICTED;
        assertEquals(1, scan(true, true).closes);
        assertTrue(got.isEmpty());
        sc.invertImage = true;
        assertEquals(1, scan(true, true).closes);
        assertEquals(List.of("RESQ-42"), got);
    }

    @Test
    public void conversionAndScannerFailuresReachErrorCallback() throws Exception {
        sc.detectionSpeed = DetectionSpeed.UNRESTRICTED;
        sc.barcodeScanner = new BarcodeScanner();
        // The converter throws, yet the frame is still closed once and its message reaches errors.
        sc.imageConverter = (image, rotation) -> { throw new IllegalStateException("bad frame"); };
        assertEquals(1, scan(false, true).closes);
        sc.imageConverter = com.google.mlkit.vision.common.InputImage::fromMediaImage;
        // onComplete's default kind closes the scanner; a closed scanner's task fails.
        new CallbackRouter(0, sc.barcodeScanner).onComplete(new TaskState());
        assertEquals(1, scan(false, true).closes);
        assertEquals(List.of("bad frame", "This detector is already closed!"), errors);
        List<String> reports = new ArrayList<>();
        // The reporter receives the exception's message, or the class name when the message is
        // null.
        new CallbackRouter(0, (ErrorReporter) reports::add).onFailure(new RuntimeException("boom"));
        new CallbackRouter(0, (ErrorReporter) reports::add).onFailure(new RuntimeException());
        assertEquals(List.of("boom", "java.lang.RuntimeException"), reports);
    }

    @Test
    public void bindSurfaceSizesProducerAndProvidesSurface() {
        Surface surface = new Surface(new SurfaceTexture(0));
        int[] size = new int[2];
        List<Object> provided = new ArrayList<>();
        TextureRegistry.SurfaceProducer.Callback[] cb = new TextureRegistry.SurfaceProducer.Callback[1];
        PreviewSurfaceRequest request = new PreviewSurfaceRequest(new Size(1280, 720)) {
            // The releaser runs at once, which is why the surface is no longer valid afterwards.
            public void provideSurface(Surface s, Executor e, Consumer<Object> releaser) { provided.add(s); releaser.accept(null); }
            public void invalidate() { provided.add("invalidated"); }
        };
        new CallbackRouter(sc, new TextureRegistry.SurfaceProducer() {
            public void setCallback(Callback c) { cb[0] = c; }
            public void setSize(int w, int h) { size[0] = w; size[1] = h; }
            public Surface getSurface() { return surface; }
        }).bindSurface(request);
        assertArrayEquals(new int[]{1280, 720}, size);
        assertSame(surface, provided.get(0));
        assertFalse(surface.isValid());
        cb[0].onSurfaceCleanup();
        assertEquals("invalidated", provided.get(1));
    }

    @Test
    public void setZoomAppliesRatioOrFailsWithoutCamera() {
        ScannerHandler handler = new ScannerHandler();
        handler.scanner = sc;
        // setZoom returns false while the scanner has no camera; with one, the ratio reaches the
        // zoom control.
        assertFalse(new CallbackRouter(0, handler).setZoom(2f));
        float[] ratio = new float[1];
        sc.camera = () -> (ZoomableControl) r -> ratio[0] = r;
        assertTrue(new CallbackRouter(0, handler).setZoom(2.5f));
        assertEquals(2.5f, ratio[0], 0);
    }

    @Test
    public void locationUpdatesErrorsAndServiceCheck() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        PositionCallbacks callbacks = new PositionCallbacks() {
            public void onPosition(Location l) { got.add(l.getLatitude()); }
            public void onError(GeolocatorError e) { got.add(e); }
        };
        FusedLocationSource source = new FusedLocationSource(app, callbacks);
        // The options must be pending before the settings reply arrives, so that the reply can
        // start updates with them.
        source.pendingOptions = new FusedLocationSource.Options(1000, 0);
        new CallbackRouter(4, source).deliverResult(new LocationSettingsReply(new SettingsStates(true, true)));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(14.6);
        // The simulated GPS fix reaches onPosition only after the main looper idles.
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
        shadowOf(getMainLooper()).idle();
        // The same Location is reused; 14.6 was already recorded as a separate Double.
        fix.setLatitude(10.3);
        new CallbackRouter(5, callbacks).deliverResult(fix);
        new CallbackRouter(6, callbacks).onFailure(new Exception());
        // Kind 5 delivers a fix straight to the callbacks, and kind 6 turns a failure into
        // errorWhileAcquiringPosition.
        assertEquals(List.of(14.6, 10.3, GeolocatorError.errorWhileAcquiringPosition), got);

        List<Object> replies = new ArrayList<>();
        CallbackRouter check = new CallbackRouter(3, new ServiceCheckRequest(new MethodResult() {
            public void success(Object r) { replies.add(r); }
            public void error(String code, String message, Object details) { replies.add(code); }
            public void notImplemented() {}
        }));
        // With the first flag false the reply follows the second flag. Null states give false,
        // while a null reply or a failed task gives LOCATION_SERVICES_DISABLED.
        for (Object reply : new Object[]{new LocationSettingsReply(new SettingsStates(false, true)),
                new LocationSettingsReply(new SettingsStates(false, false)), new LocationSettingsReply(null), null}) {
            TaskState task = new TaskState();
            task.setResult(reply);
            check.onComplete(task);
        }
        TaskState failed = new TaskState();
        failed.setException(new Exception());
        check.onComplete(failed);
        assertEquals(Arrays.asList(true, false, false, "LOCATION_SERVICES_DISABLED", "LOCATION_SERVICES_DISABLED"), replies);
    }

    @Test
    public void keyEventReplies() throws Exception {
        List<Boolean> handled = new ArrayList<>();
        CallbackRouter reply = new CallbackRouter(0, new CallbackRouter(0, (KeyResponseHandler) handled::add));
        reply.handleKeyEventResult(new JSONObject("{\"handled\":true}"));
        reply.handleKeyEventResult(new JSONObject("{\"handled\":false}"));
        reply.handleKeyEventResult(null);
        reply.handleKeyEventResult(new JSONObject("{\"handled\":\"maybe\"}"));
        // Only a JSON boolean true counts as handled; false, a null object and the string "maybe"
        // all give false.
        assertEquals(List.of(true, false, false, false), handled);
    }

    @Test
    public void createConfigurationUsesNoBackupDirectory() {
        Application app = RuntimeEnvironment.getApplication();
        OpenHelperCallback callback = new OpenHelperCallback(1) {
            public void create(android.database.sqlite.SQLiteDatabase db) { db.execSQL("CREATE TABLE t (x)"); }
            public void upgrade(android.database.sqlite.SQLiteDatabase db, int o, int n) {}
        };
        CallbackRouter factory = new CallbackRouter(0, app);
        // The file is placed in the app's no-backup directory, and the insert proves the
        // callback's create ran.
        DatabaseOpenHelper helper = factory.createConfiguration(new HelperConfiguration("cache.db", callback));
        android.database.sqlite.SQLiteDatabase db = helper.getWritableDatabase();
        assertEquals(new java.io.File(app.getNoBackupFilesDir(), "cache.db").getPath(), db.getPath());
        db.execSQL("INSERT INTO t VALUES (1)"); // the table that create made
        helper.close();
        // An empty database name is refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> factory.createConfiguration(new HelperConfiguration("", callback)));
    }

    @Test
    public void applyAndApplyAsVoidHandOn() throws Exception {
        // applyAsVoid hands its input on and returns null.
        assertNull(new CallbackRouter(0, (VoidFunction) in -> { got.add(in); return null; }).applyAsVoid("x"));
        assertEquals(List.of("x"), got);
        FutureCompleter[] completer = new FutureCompleter[1];
        // getFuture hands its completer to the lambda, which saves it so the test can complete the
        // future later.
        ResultFuture next = FutureAdapter.getFuture(c -> { completer[0] = c; return "next"; });
        CallbackRouter apply = new CallbackRouter(0, new CallbackFunction(0, null) {
            public Object invoke(Object input) { got.add(input); return next; }
        });
        // apply returns the very future that invoke returned, after recording the input.
        assertSame(next, apply.apply("y"));
        completer[0].set("value");
        assertEquals(List.of("x", "y"), got);
        assertEquals("value", next.get());
    }
}
