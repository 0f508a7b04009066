/*
 * Routes a dozen unrelated callback interfaces through one class: each instance holds an integer
 * kind and a target object, and each interface method either switches on kind or simply casts
 * target to the one type it expects. The callbacks cover database helper creation, camera surfaces
 * and zero-shutter-lag frames, barcode scanning of camera frames, location and service-check
 * tasks, key-event replies, Flutter method calls for the gateway screen, zoom and camera shutdown.
 * Several methods build new instances of this class to chain steps, for example processImage
 * creates a kind 15 router so that the scan's success reaches deliverResult. The caller must pair
 * each kind with the matching target type, because a wrong pairing only shows up as a
 * ClassCastException when the callback fires.
 */
package unnamed;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Location;
import android.media.Image;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.util.Size;
import android.view.Surface;

import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.ZoomSuggestionOptions;
import com.google.mlkit.vision.common.InputImage;
import com.resqph.resq_gateway.GatewayRuntimeService;
import com.resqph.resq_gateway.MainActivity;

import io.flutter.view.TextureRegistry;

import java.net.HttpURLConnection;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One class serves every listener interface so that a single type can be created with a kind and
 * passed wherever any of these callbacks is needed; methods that ignore kind depend only on the
 * type of target.
 */
public final class CallbackRouter implements FutureResolver, AsyncTransform, SurfaceRequestListener, MessageReply,
        VoidMapper, CompletionListener, FailureListener,

        SuccessListener, ImageAvailableListener, MethodHandler, ZoomSuggestionOptions.ZoomCallback, OpenHelperFactory {

    // Selects which of the callback behaviours below this instance provides.
    public final int kind;
    /**
     * The object each callback acts on; its type depends on kind and on which interface method is
     * called, and nothing checks it before the cast.
     */
    public final Object target;
    /**
     * Kind and target are stored as given; validity is only tested when a callback casts target.
     */
    public CallbackRouter(int kind, Object target) { this.kind = kind; this.target = target; }

    /**
     * Stores kind 14 and keeps only the surface producer as target, which is the type bindSurface
     * casts target to.
     */
    public CallbackRouter(ScannerController scanner, TextureRegistry.SurfaceProducer producer) {
        kind = 14;
        target = producer;
    }


    /**
     * Builds a database open helper for the configured name, with the Context held in target; an
     * absent name stops the build before any helper is made.
     */
    @Override
    public DatabaseOpenHelper createConfiguration(HelperConfiguration config) {
        Context context = (Context) target;

        String name = config.name;
        OpenHelperCallback callback = config.callback;
        // Calling getClass forces a NullPointerException here if the configuration has no
        // callback, before any helper is built.
        callback.getClass();
        // A null name and an empty name are both rejected, so "" fails just like null.
        if (name == null || name.length() == 0) {
            Errors.fail("Must set a non-null database name to a configuration that uses the no backup directory.");
            // Errors.fail throws an IllegalArgumentException, so this return is never reached.
            return null;
        }
        return new FrameworkOpenHelper(context, name, callback, true, true);
    }

    /**
     * Invokes the function held in target and casts its output to ResultFuture, so the function
     * must return a future or the cast throws.
     */
    @Override
    public ResultFuture apply(Object input) {
        return (ResultFuture) ((CallbackFunction) target).invoke(input);
    }

    /**
     * Hands a producer-backed Surface to a preview request, sized to the request's resolution.
     */
    @Override
    public void bindSurface(PreviewSurfaceRequest request) {
        TextureRegistry.SurfaceProducer producer = (TextureRegistry.SurfaceProducer) target;
        request.getClass();
        // The callback is registered before the size is set and the surface fetched, so the
        // producer is already wired to the request when the surface is handed over.
        producer.setCallback(new SurfaceCallbackAdapter(request));
        Size size = request.resolution;
        // Sizing the producer from the requested resolution, for example 1280 by 720, makes the
        // surface buffers match what the camera will write.
        producer.setSize(size.getWidth(), size.getHeight());
        Surface surface = producer.getSurface();
        surface.getClass();
        // Each call creates a new single-thread executor for the release callback, and
        // SurfaceReleaser receives the same surface that was provided.
        request.provideSurface(surface, Executors.newSingleThreadExecutor(), new SurfaceReleaser(surface));
    }

    /**
     * Kind 13 forwards the reader to an ImageReaderRelay; every other kind treats target as a
     * ZslImageHandler and keeps a small buffer of frames with settled focus, exposure and white
     * balance.
     */
    @Override
    public void onImageAvailable(ImageReaderSource reader) {
        switch (this.kind) {
            case 13: {
                ImageReaderRelay relay = (ImageReaderRelay) target;
                synchronized (relay.lock) {
                    // The pending count is raised under the relay's lock before readImage runs, so
                    // the increment is done even while readImage itself runs outside the lock.
                    relay.pendingCount++;
                }
                relay.readImage(reader);
                return;
            }
            default: {
                ZslImageHandler handler = (ZslImageHandler) target;
                reader.getClass();
                try {
                    // acquireLatestImage may return null when no frame is ready, in which case
                    // nothing is buffered and nothing needs closing.
                    ImageFrame image = reader.acquireLatestImage();
                    if (image != null) {
                        ImageRingBuffer ringBuffer = handler.ringBuffer;
                        ringBuffer.getClass();
                        FrameInfo result = image.getImageInfo();
                        // Stays null unless the frame info carries capture-result state; a null
                        // state makes the frame fail the check below and be closed.
                        CaptureResultState captureState = null;
                        if (result instanceof CaptureResultInfo) {
                            captureState = ((CaptureResultInfo) result).captureResult;
                        }

                        // Only frames with settled focus, exposure and white balance are buffered.
                        if (captureState == null
                                || captureState.getAfState() != AfState.LOCKED_FOCUSED && captureState.getAfState() != AfState.PASSIVE_FOCUSED
                                || captureState.getAeState() != AeState.CONVERGED
                                || captureState.getAwbState() != AwbState.CONVERGED) {
                            // Rejected frames are closed at once so their image buffers are not
                            // held.
                            image.close();
                        } else {
                            ImageFrame imageToClose = null;
                            synchronized (ringBuffer.lock) {
                                // The buffer holds at most three frames: with three already
                                // queued, one is dequeued before the new frame is pushed to the
                                // front, so the size stays at three.
                                if (ringBuffer.queue.size() >= 3) {
                                    imageToClose = ringBuffer.dequeue();
                                }
                                ringBuffer.queue.addFirst(image);
                            }
                            // The evicted frame is closed outside the lock, and only when a remove
                            // callback is present and a frame was actually evicted.
                            if (ringBuffer.removeCallback != null && imageToClose != null) {
                                imageToClose.close();
                            }
                        }
                    }
                } catch (IllegalStateException e) {
                    if (LogGate.isErrorEnabled()) {
                        Log.e("CXCP", "Failed to acquire latest image");
                    }
                }
            }
        }
    }

    /**
     * Delivers a task's result according to kind: 4 starts location updates, 5 passes a Location
     * on, 15 hands a barcode result to its success handler, and any other kind gives it to a
     * ResultHandler.
     */
    @Override
    public void deliverResult(Object result) {
        switch (this.kind) {
            case 4: {
                FusedLocationSource source = (FusedLocationSource) target;
                // Updates are requested with the options the location source stored earlier in
                // pendingOptions.
                source.requestUpdates(source.pendingOptions);
                return;
            }
            case 5: {
                Location location = (Location) result;
                ((PositionCallbacks) target).onPosition(location);
                return;
            }
            case 15: {
                ((BarcodeSuccessHandler) target).handle(result);
                return;
            }
            default: {
                ((ResultHandler) target).handle(result);
                return;
            }
        }
    }

    /**
     * Kind 7 passes the frame to the router held in target; any other kind runs the scan pipeline
     * for the ScannerController in target, and each exit path closes or releases the frame.
     */
    public void processImage(AnalyzedImage imageProxy) {
        switch (this.kind) {
            // The target here is another CallbackRouter, so this call runs its processImage with
            // that router's own kind and target.
            case 7: {
                ((CallbackRouter) target).processImage(imageProxy);
                return;
            }
            default: {
                FrameInfo imageInfo = imageProxy.imageInfo;
                ScannerController scanner = (ScannerController) target;
                Image mediaImage = imageProxy.delegate.getImage();

                // Frames with no underlying media image are closed and skipped, because there is
                // nothing to convert.
                if (mediaImage == null) {
                    imageProxy.close();
                    return;
                }

                // In NORMAL speed, frames that arrive while scanThrottled is set are closed
                // unscanned, which limits how many frames reach the scanner.
                if (scanner.detectionSpeed == DetectionSpeed.NORMAL && scanner.scanThrottled) {
                    imageProxy.close();
                    return;
                }

                // Setting the flag and posting a runnable to the main looper after throttleDelayMs
                // ms is the only place in this method that sets the throttle.
                if (scanner.detectionSpeed == DetectionSpeed.NORMAL) {
                    scanner.scanThrottled = true;
                    new Handler(Looper.getMainLooper()).postDelayed(new RotationUpdateRunnable(18, scanner), scanner.throttleDelayMs);
                }

                // Holds the inverted bitmap when one is made, so the release paths can dispose of
                // it together with the frame.
                final ValueHolder buffer = new ValueHolder();

                InputImage inputImage;
                // One flag shared by releaseFrame and by the success, failure and completion
                // handlers, so all release paths see the same state for this frame.
                AtomicBoolean complete = new AtomicBoolean(false);
                try {
                    if (scanner.invertImage) {
                        Bitmap bitmap = ImageConversions.toBitmap(imageProxy);
                        try {
                            buffer.value = BitmapInverter.invert(bitmap);
                        } finally {
                            // The source bitmap is recycled in the finally block whether or not
                            // inversion succeeds; only the inverted copy in buffer lives on.
                            bitmap.recycle();
                        }
                        // Rotation comes from the frame info in both branches, so the scanner sees
                        // the image upright.
                        inputImage = InputImage.fromBitmap((Bitmap) buffer.value, imageInfo.getRotationDegrees());
                    } else {
                        inputImage = scanner.imageConverter.convert(mediaImage, imageInfo.getRotationDegrees());
                    }
                } catch (Exception e) {
                    // A conversion failure releases the frame and reports the localized message,
                    // or the exception's toString when that message is null.
                    ScannerController.releaseFrame(complete, buffer, imageProxy);
                    String message = e.getLocalizedMessage();
                    scanner.errorCallback.onError((message == null) ? e.toString() : message);
                    return;
                }

                inputImage.getClass();

                final BarcodeScanner barcodeScanner = scanner.barcodeScanner;

                // Without a scanner the converted frame is released at once and no task is
                // started.
                if (barcodeScanner == null) {
                    ScannerController.releaseFrame(complete, buffer, imageProxy);
                } else {
                    try {
                        PendingTask task = barcodeScanner.process(inputImage);
                        // The success handler gets the frame, the input image, the shared flag and
                        // the buffer, so it can release them after handling the result.
                        BarcodeSuccessHandler successHandler = new BarcodeSuccessHandler(scanner, imageProxy, inputImage, complete, buffer);

                        // Wrapping the handler in a kind 15 router makes the success callback
                        // arrive at deliverResult, which passes the result to this handler.
                        CallbackRouter successRouter = new CallbackRouter(15, successHandler);

                        TaskState taskState = (TaskState) task;

                        taskState.getClass();
                        TaskExecutor executor = ListenerExecutors.DEFAULT;
                        taskState.addSuccessListener(executor, successRouter);

                        taskState.addFailureListener(executor, new BarcodeFailureHandler(scanner, complete, buffer, imageProxy));

                        // The completion listener gets the same flag, buffer and frame, so release
                        // can happen whichever way the task ends.
                        taskState.addCompleteListener(executor, new FrameReleaseListener(complete, buffer, imageProxy));
                    } catch (Exception e) {
                        ScannerController.releaseFrame(complete, buffer, imageProxy);
                        String message = e.getLocalizedMessage();
                        scanner.errorCallback.onError((message == null) ? e.toString() : message);
                    }
                }
            }
        }
    }

    /**
     * Reads the framework's key-event reply and passes whether the key was handled to the
     * KeyResponseHandler two levels down: target is a router whose own target is the handler.
     */
    @Override
    public void handleKeyEventResult(Object message) {
        CallbackRouter router = (CallbackRouter) target;
        boolean handled = false;
        // A null reply counts as not handled, and so does a JSON reply without a readable boolean
        // "handled", after the error is logged.
        if (message != null) {
            try {
                handled = ((JSONObject) message).getBoolean("handled");
            } catch (JSONException e) {
                Log.e("KeyEventChannel", "Unable to unpack JSON message: " + e);
            }
        }

        KeyResponseHandler handler = (KeyResponseHandler) router.target;
        handler.onKeyEventHandled(handled);
    }

    /**
     * Kind 3 answers a location-service check through the stored method result; any other kind
     * closes the BarcodeScanner in target once the task completes, whatever its outcome.
     */
    @Override
    public void onComplete(PendingTask task) {
        switch (this.kind) {
            case 3: {
                MethodResult result = ((ServiceCheckRequest) target).result;

                // A failed settings task and a successful task with a null response both report
                // locationServicesDisabled.
                if (!task.isSuccessful()) {
                    GeolocatorError error = GeolocatorError.locationServicesDisabled;
                    result.error(error.toString(), error.toDescription(), null);
                } else {
                    LocationSettingsReply response = (LocationSettingsReply) task.getResult();
                    if (response != null) {
                        SettingsStates locationSettingsStates = response.settingsResult.states;
                        // Missing states count as unusable; the reply is true when either GPS or
                        // network location is usable, so GPS off with network on still gives true.
                        boolean isGpsUsable = locationSettingsStates != null && locationSettingsStates.gpsUsable;
                        boolean isNetworkLocationUsable = locationSettingsStates != null && locationSettingsStates.networkLocationUsable;
                        result.success(isGpsUsable || isNetworkLocationUsable);
                    } else {
                        GeolocatorError error = GeolocatorError.locationServicesDisabled;
                        result.error(error.toString(), error.toDescription(), null);
                    }
                }
                return;

            }
            default: {
                BarcodeScanner scanner = (BarcodeScanner) target;
                // getClass fails fast on a null task before the scanner is closed.
                task.getClass();
                scanner.close();
            }
        }
    }

    /**
     * Kind 6 logs and reports errorWhileAcquiringPosition to the position callbacks; any other
     * kind reports the exception's text to an ErrorReporter.
     */
    @Override
    public void onFailure(Exception exception) {
        switch (this.kind) {
            case 6: {
                PositionCallbacks geolocatorLocationService = (PositionCallbacks) target;
                Log.e("Geolocator", "Error trying to get last the last known GPS location");
                geolocatorLocationService.onError(GeolocatorError.errorWhileAcquiringPosition);
                return;
            }
            default: {
                ErrorReporter reporter = (ErrorReporter) target;
                String message = exception.getLocalizedMessage();
                // The localized message is used when present, otherwise toString, so the reported
                // text is never null.
                reporter.report((message == null) ? exception.toString() : message);
                return;
            }
        }
    }

    /**
     * Answers the gateway screen's method calls by trying groups in order: permission calls,
     * update calls, notification settings, then either the alert calls (names starting with
     * "alerts") or the remaining gateway calls; each handled case returns after answering once.
     */
    @Override
    public void handleMethodCall(MethodCall call, MethodResult result) {
        MainActivity activity = (MainActivity) target;

        call.getClass();

        // The permissions bridge and the update manager are fetched through the activity's holders
        // on every call, before any method name is matched, and the update manager is fetched even
        // for calls that end up in later groups.
        final PermissionsBridge permissions = activity.permissionsBridge.getValue();
        Activity host = permissions.activity;
        switch (call.method) {
            case "permissionsStatus": {
                result.success(permissions.status());
                return;
            }
            case "networkStatus": {
                ConnectivityManager manager = host.getSystemService(ConnectivityManager.class);
                Network network = manager.getActiveNetwork();
                NetworkCapabilities capabilities = manager.getNetworkCapabilities(network);
                // True only when the active network's capabilities exist and include
                // NET_CAPABILITY_VALIDATED; null capabilities give false.
                result.success(capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED));
                return;
            }
            case "permissionsRequest": {
                String kind = call.argument("kind");
                // Kinds not found in the permission groups get a PERMISSION error telling the user
                // to use system settings.
                String[] required = PermissionsBridge.permissionGroups().get(kind);
                if (required == null) {
                    result.error("PERMISSION", "This permission is managed in Android settings.", null);
                    return;
                }
                // Only one permission prompt may be open; a stored pendingResult means an earlier
                // request has not been answered yet.
                if (permissions.pendingResult != null) {
                    result.error("BUSY", "Finish the current permission prompt first.", null);
                    return;
                }
                boolean already = true;
                for (String permission : required) {
                    if (permissions.activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                        already = false;
                        break;
                    }
                }
                // When every permission in the group is already granted, the current status is
                // returned at once and no prompt is shown.
                if (already) {
                    result.success(permissions.status());
                    return;
                }
                // The result is kept so the reply can be sent after the user answers the prompt,
                // rather than here.
                permissions.pendingResult = result;
                SharedPreferences.Editor editor = permissions.prefs.edit();
                for (String permission : required) {
                    // Each requested permission is flagged true in the bridge's preferences; apply
                    // writes them asynchronously, before the prompt opens.
                    editor.putBoolean(permission, true);
                }
                editor.apply();
                host.requestPermissions(required, 7310);
                return;
            }
            case "permissionsSettings": {
                try {
                    Intent intent;
                    // The "location_service" kind opens the device location settings; any other
                    // kind opens this app's details page.
                    if ("location_service".equals(call.argument("kind"))) {
                        intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    } else {
                        intent = new Intent(
                                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.parse("package:" + host.getPackageName())
                        );
                    }
                    host.startActivity(intent);
                    result.success(null);
                } catch (Exception exception) {
                    result.error("SETTINGS", "Open Android Settings, Apps, ResQ, Permissions.", null);
                }
                return;
            }
        }

        final UpdateManager updates = activity.updateManager.getValue();
        // getClass throws a NullPointerException here if the update holder yields null, before any
        // update call is matched.
        updates.getClass();
        switch (call.method) {
            case "updateStatus": {
                result.success(updates.getStatus());
                return;
            }
            case "updateCheck": {
                // Milliseconds since the last check; a missing "last_checked" counts as 0, which
                // makes the gap very large, so a check runs.
                long recent = System.currentTimeMillis() - updates.prefs.getLong("last_checked", 0);
                // Grouping is busy OR (automatic AND recent in [0, 3,600,000) AND state not
                // "error"): an automatic call 30 minutes (1,800,000 ms) after the last check
                // returns the snapshot, while a negative gap, a manual call or an error state
                // starts a new check.
                if (updates.isBusy() || Boolean.TRUE.equals(call.argument("automatic")) && 0 <= recent && recent < 60L * 60 * 1000
                        && !"error".equals(updates.state)) {
                    result.success(updates.getStatus());
                    return;
                }
                // State and message are set before the worker is queued, so a snapshot taken
                // meanwhile already shows "checking"; the worker receives the result and replies
                // itself.
                updates.state = "checking";
                updates.message = "Checking for a signed release…";
                updates.executor.execute(new UpdateCheckRunnable(updates, result));
                return;
            }
            case "updateDownload": {
                JSONObject manifest = updates.release;
                // A download starts only when a manifest is present, nothing is busy, the update
                // is eligible and no finished package is "ready"; otherwise the snapshot is
                // returned unchanged.
                if (manifest == null || updates.isBusy() || !updates.hasTrustedSignature() || "ready".equals(
                        updates.state)) {
                    result.success(updates.getStatus());
                    return;
                }
                updates.state = "downloading";
                updates.message = "Downloading securely. You can pause and resume.";
                // The byte count resumes from the size of the partial file, so a paused download
                // continues from where it stopped.
                updates.downloadedBytes = updates.partFile.length();
                updates.updateCancelled = false;
                // Starting a download removes any earlier "remind later" deferral.
                updates.prefs.edit().remove("remind_after").remove("deferred_build").apply();
                updates.executor.execute(new PairRunnable(updates, manifest));
                // The reply is the snapshot taken right after state becomes "downloading";
                // progress is not awaited here.
                result.success(updates.getStatus());
                return;
            }
            case "updateInstall": {
                JSONObject manifest = updates.release;
                // Install needs a manifest, an existing package file, no busy work and an eligible
                // update; otherwise the current snapshot is returned.
                if (manifest == null || !updates.apkFile.isFile() || updates.isBusy() || !updates.hasTrustedSignature()) {
                    result.success(updates.getStatus());
                    return;
                }
                updates.state = "verifying";
                updates.message = "Verifying downloaded update…";
                // Verification runs on the update executor and the result goes with the task, so
                // the reply comes from there.
                updates.executor.execute(new TripleRunnable(updates, manifest, result));
                return;
            }
            case "updateCancel": {
                // Cancelling only acts during a download: it sets the flag and disconnects any
                // open connection, so the download worker sees the cancel.
                if ("downloading".equals(updates.state)) {
                    updates.updateCancelled = true;
                    HttpURLConnection connection = updates.connection;
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
                result.success(updates.getStatus());
                return;
            }
            case "updateRemindLater": {
                // Stores the manifest's build (0 without a manifest) and a reminder time
                // 86,400,000 ms, one day, after now.
                updates.prefs.edit().putLong(
                        "deferred_build",
                        updates.release == null ? 0 : updates.release.optLong("build")
                ).putLong(
                        "remind_after",
                        System.currentTimeMillis() + 24L * 60 * 60 * 1000
                ).apply();
                result.success(updates.getStatus());
                return;
            }
            case "updateTestEndpoint": {
                // Outside test mode this call is reported as not implemented.
                if (!updates.testMode) {
                    result.notImplemented();
                    return;
                }
                if (updates.isBusy()) {
                    result.error("BUSY", "Wait for the test operation to finish.", null);
                    return;
                }
                String endpoint = call.argument("endpoint") == null ? "" : call.argument(
                        "endpoint");
                Uri parsed = Uri.parse(endpoint);
                if (!Objects.equals(parsed.getScheme(), "http") || !Objects.equals(
                        parsed.getHost(),
                        "127.0.0.1"
                ) || parsed.getPort() < 1024) {
                    result.error(
                            "TEST",
                            "Use loopback test endpoint.",
                            null
                    );
                    return;
                }
                // clear removes every stored update preference, including the last check time and
                // any deferral, before saving the endpoint; commit writes it before the reset
                // continues.
                updates.prefs.edit().clear().putString("test_endpoint", endpoint).commit();
                updates.release = null;
                // The downloaded package, the partial file and the manifest are discarded, so the
                // next check starts from "idle" with nothing cached.
                updates.apkFile.delete();
                updates.partFile.delete();
                updates.downloadedBytes = 0;
                updates.state = "idle";
                result.success(updates.getStatus());
                return;
            }
        }
        if (call.method.equals("notificationSettings")) {
            try {
                Intent intent;
                // From API 26 the app's notification settings screen is opened with the package
                // extra; older versions get the app details page.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                            .putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
                } else {
                    intent = new Intent(
                            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.parse("package:" + activity.getPackageName())
                    );
                }
                activity.startActivity(intent);
                result.success(null);
            } catch (Exception exception) {
                result.error("SETTINGS", "Open Android Settings, Apps, ResQ, Notifications.", null);
            }
            return;
        }
        final AlertsBridge alerts = activity.alertsBridge.getValue();
        // host now refers to the alerts bridge's activity, which the alert calls below use.
        host = alerts.activity;
        if (!call.method.startsWith("alerts")) {
            switch (call.method) {
                case "simOptions": {
                    // With phone-state permission the SIM list is returned at once; otherwise a
                    // permission request opens unless another is already pending.
                    if (SimSelector.hasPhoneStatePermission(activity)) {
                        result.success(SimSelector.listSims(activity));
                    } else if (activity.pendingResult != null) {
                        result.error("BUSY", "A permission request is already open.", null);
                    } else {
                        activity.pendingResult = result;
                        activity.requestPermissions(
                                new String[]{Manifest.permission.READ_PHONE_STATE},
                                504
                        );
                    }
                    return;
                }
                case "selectSim": {
                    try {
                        SimSelector.setReplySim(
                                activity,
                                ((Number) Objects.requireNonNull(call.argument("id"))).intValue()
                        );
                        result.success(null);
                    } catch (Exception exception) {
                        result.error("SIM", "Selected SIM is unavailable.", null);
                    }
                    return;
                }
                case "queueChecks":
                case "sample":
                case "status":
                case "messages":
                case "retry":
                case "transportFixture": {
                    // These calls run on the background executor, while enrolment, replies, sync
                    // and polling run on the I/O executor; each task answers the result itself.
                    activity.backgroundExecutor.execute(new BridgeTask(activity, call, result, 1));
                    return;
                }
                case "smsJournalChecks": {
                    activity.ioExecutor.execute(new SmsOutboxTask(activity, result, 1));
                    return;
                }
                case "pollReplies": {
                    activity.ioExecutor.execute(new SmsOutboxTask(activity, result, 2));
                    return;
                }
                case "integrationIdentity": {
                    // True only for a debuggable build whose package name ends in ".integration".
                    result.success((activity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0 && activity.getPackageName()
                            .endsWith(".integration"));
                    return;
                }
                case "enroll": {
                    activity.ioExecutor.execute(new BridgeTask(activity, call, result, 0));
                    return;
                }
                case "reply": {
                    activity.ioExecutor.execute(new BridgeTask(activity, call, result, 3));
                    return;
                }
                case "inboxReply": {
                    activity.ioExecutor.execute(new BridgeTask(activity, call, result, 2));
                    return;
                }
                case "sync": {
                    activity.ioExecutor.execute(new SmsOutboxTask(activity, result, 0));
                    return;
                }
                case "enableOutgoing": {
                    Context applicationContext = activity.getApplicationContext();
                    Objects.requireNonNull(applicationContext);
                    // Outgoing SMS needs an enrolled gateway before any permission is checked.
                    if (!new EnrollmentStore(applicationContext).isEnrolled()) {
                        result.error("ENROLLMENT", "Enroll this Gateway first.", null);
                        return;
                    }
                    if (activity.checkSelfPermission(Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED) {
                        // commit writes synchronously, so the flag is stored before scheduleWork
                        // is called.
                        activity.getPrefs().edit().putBoolean("outgoing_enabled", true)
                                .commit();
                        // Work is scheduled with the application context, not the activity.
                        SmsGatewayClient.scheduleWork(applicationContext);
                        result.success(true);
                    } else if (activity.pendingResult != null) {
                        result.error("BUSY", "A permission request is already open.", null);
                    } else {
                        activity.pendingResult = result;
                        activity.requestPermissions(
                                new String[]{Manifest.permission.SEND_SMS},
                                503
                        );
                    }
                    return;
                }
                case "disableOutgoing": {
                    activity.getPrefs().edit().putBoolean("outgoing_enabled", false).commit();
                    result.success(null);
                    return;
                }
                case "disable": {
                    // Disabling also schedules work, so scheduled processing runs again with the
                    // flag now false.
                    activity.getPrefs().edit().putBoolean("enabled", false).commit();
                    Context applicationContext = activity.getApplicationContext();
                    Objects.requireNonNull(applicationContext);
                    SmsGatewayClient.scheduleWork(applicationContext);
                    result.success(null);
                    return;
                }
                case "enable": {
                    Context applicationContext = activity.getApplicationContext();
                    Objects.requireNonNull(applicationContext);
                    if (!new EnrollmentStore(applicationContext).isEnrolled()) {
                        result.error(
                                "ENROLLMENT",
                                "Connect with the private gateway code first.",
                                null
                        );
                        return;
                    }
                    // Incoming capture needs RECEIVE_SMS; with it granted the flag is saved and
                    // work scheduled, otherwise the permission prompt is opened.
                    if (activity.checkSelfPermission(Manifest.permission.RECEIVE_SMS) == PackageManager.PERMISSION_GRANTED) {
                        activity.getPrefs().edit().putBoolean("enabled", true).commit();
                        SmsGatewayClient.scheduleWork(applicationContext);
                        result.success(true);
                    } else if (activity.pendingResult != null) {
                        result.error("BUSY", "A permission request is already open.", null);
                    } else {
                        activity.pendingResult = result;
                        activity.requestPermissions(
                                new String[]{Manifest.permission.RECEIVE_SMS},
                                502
                        );
                    }
                    return;
                }
                case "captureAllSms": {
                    activity.getPrefs().edit().putBoolean(
                            "capture_all_sms",
                            Boolean.TRUE.equals(call.argument("enabled"))
                    ).commit();
                    result.success(null);
                    return;
                }
                case "backgroundDisable": {
                    // The static flag is cleared before the preferences are written and the
                    // service is stopped.
                    BackgroundMode.active = false;
                    activity.getSharedPreferences("resq_gateway", Context.MODE_PRIVATE).edit().putBoolean(
                            "background_enabled",
                            false
                    ).putBoolean("background_running", false).commit();
                    activity.stopService(new Intent(activity, GatewayRuntimeService.class));
                    result.success(null);
                    return;
                }
                case "backgroundEnable": {
                    if (!new EnrollmentStore(activity).isEnrolled()) {
                        result.error("ENROLLMENT", "Enroll this Gateway first.", null);
                        return;
                    }
                    // Background mode needs notification permission; without it a
                    // POST_NOTIFICATIONS prompt opens, unless another prompt is pending.
                    if (AlertMonitor.canNotify(activity)) {
                        try {
                            BackgroundMode.start(activity);
                            result.success(true);
                        } catch (Exception exception) {
                            result.error(
                                    "BACKGROUND",
                                    "Background mode could not start. Keep Gateway open and try again.",
                                    null
                            );
                        }
                    } else if (activity.pendingResult != null) {
                        result.error("BUSY", "A permission request is already open.", null);
                    } else {
                        activity.pendingResult = result;
                        activity.requestPermissions(
                                new String[]{Manifest.permission.POST_NOTIFICATIONS},
                                505
                        );
                    }
                    return;
                }
                case "batterySettings": {
                    try {
                        Uri uri = Uri.parse("package:" + activity.getPackageName());
                        activity.startActivity(new Intent(
                                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                uri
                        ));
                        result.success(null);
                    } catch (Exception exception) {
                        result.error(
                                "SETTINGS",
                                "Open Android Settings, Apps, ResQ Gateway, Battery.",
                                null
                        );
                    }
                    return;
                }
            }
            // Method names outside every group above reach here and are reported as not
            // implemented.
            result.notImplemented();
            return;
        }
        // Inside this block any exception, including a failed self-check or a missing argument,
        // becomes the same ALERTS error.
        try {
            switch (call.method) {
                case "alertsFixtureCheck": {
                    // The self-check runs only in debuggable builds whose package ends in
                    // ".integration"; anywhere else it throws and the caller gets the ALERTS
                    // error.
                    if ((host.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0 || !host.getPackageName()
                            .endsWith(
                                    ".integration")) {
                        throw new IllegalStateException("Check failed.");
                    }
                    // Configures a synthetic office and turns alerts on so that ingestion has an
                    // office and an enabled flag to check against.
                    AlertMonitor.configure(alerts.activity, "TEST01", 90_001, "SYNTHETIC ALERTS ONLY");
                    host.getSharedPreferences("resq_alerts", Context.MODE_PRIVATE).edit()
                            .putBoolean(
                                    "enabled",
                                    true
                            ).commit();
                    JSONObject advisory = new JSONObject().put("id", 90_001).put(
                            "revision",
                            1
                    ).put("title", "SYNTHETIC ONLY").put(
                            "body",
                            "Synthetic validation. No public broadcast or notification."
                    ).put(
                            "severity",
                            "urgent"
                    ).put("office_name", "Synthetic region").put(
                            "expires_at",
                            "2099-01-01 00:00:00"
                    );
                    // The body holds the advisory object itself, so changing the advisory later
                    // also changes what the next ingest sees.
                    JSONObject body = new JSONObject().put("office_id", 90_001).put(
                            "server_time",
                            "2026-11-03T00:00:00+00:00"
                    ).put("advisories", new JSONArray().put(advisory));
                    AlertMonitor.ingest(host, "TEST01", body, false);
                    // After the first ingest exactly one advisory must be pending.
                    if (new JSONArray((String) AlertMonitor.status(host).get(
                            "pending"
                    )).length() != 1) {
                        throw new IllegalStateException("Check failed.");
                    }
                    // Acknowledging revision 1 and ingesting the same body must leave nothing
                    // pending.
                    AlertMonitor.acknowledge(alerts.activity, 90_001, 1);
                    AlertMonitor.ingest(host, "TEST01", body, false);
                    if (new JSONArray((String) AlertMonitor.status(host).get(
                            "pending"
                    )).length() != 0) {
                        throw new IllegalStateException("Check failed.");
                    }
                    // Raising the revision to 2 must make the same advisory pending again.
                    advisory.put("revision", 2);
                    AlertMonitor.ingest(host, "TEST01", body, false);
                    if (new JSONArray((String) AlertMonitor.status(host).get(
                            "pending"
                    )).length() != 1) {
                        throw new IllegalStateException("Check failed.");
                    }
                    // After switching to another office, an ingest for the first office's code
                    // must leave nothing pending.
                    AlertMonitor.configure(alerts.activity, "TEST02", 90_002, "SYNTHETIC OTHER OFFICE");
                    AlertMonitor.ingest(host, "TEST01", body, false);
                    if (new JSONArray((String) AlertMonitor.status(host).get(
                            "pending"
                    )).length() != 0) {
                        throw new IllegalStateException("Check failed.");
                    }
                    // Alerts are disabled at the end, so a passing check leaves monitoring off.
                    AlertMonitor.disable(host);
                    result.success(true);
                    return;
                }
                case "alertsTestEndpoint": {
                    if ((host.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0 || !host.getPackageName()
                            .endsWith(
                                    ".integration")) {
                        throw new IllegalStateException("Check failed.");
                    }
                    String endpoint = call.argument("endpoint");
                    if (!(endpoint != null ? endpoint : "").startsWith(
                            "http://127.0.0.1:")) {
                        throw new IllegalArgumentException("Failed requirement.");
                    }
                    host.getSharedPreferences("resq_alerts", Context.MODE_PRIVATE).edit()
                            .putString(
                                    "test_endpoint",
                                    endpoint
                            ).commit();
                    result.success(null);
                    return;
                }
                case "alertsStatus": {
                    result.success(AlertMonitor.status(host));
                    return;
                }
                case "alertsEnable": {
                    // With notification permission alerts are enabled at once; otherwise the
                    // alerts bridge keeps the result and opens its own prompt, separate from the
                    // activity's pending result.
                    if (AlertMonitor.canNotify(host)) {
                        AlertMonitor.enable(host);
                        result.success(true);
                    } else if (alerts.pendingResult != null) {
                        result.error(
                                "BUSY",
                                "Notification permission is already open",
                                null
                        );
                    } else {
                        alerts.pendingResult = result;
                        host.requestPermissions(
                                new String[]{Manifest.permission.POST_NOTIFICATIONS},
                                701
                        );
                    }
                    return;
                }
                case "alertsDisable":
                    AlertMonitor.disable(host);
                    result.success(null);
                    return;
                case "alertsConfigure":
                    // Null code and name become empty strings; a missing office id throws and is
                    // reported as an ALERTS error.
                    AlertMonitor.configure(
                            alerts.activity,
                            call.argument("code") == null ? "" : call.argument(
                                    "code"),
                            ((Number) Objects.requireNonNull(call.argument("office"))).longValue(),
                            call.argument("name") == null ? "" : call.argument(
                                    "name")
                    );
                    result.success(null);
                    return;
                case "alertsAcknowledge": {
                    // Both id and revision are required; a missing one throws and is reported as
                    // an ALERTS error.
                    AlertMonitor.acknowledge(
                            alerts.activity,
                            ((Number) Objects.requireNonNull(call.argument("id"))).longValue(),
                            ((Number) Objects.requireNonNull(call.argument("revision"))).longValue()
                    );
                    result.success(null);
                    return;
                }
            }
            result.notImplemented();
        } catch (Exception exception) {
            result.error(
                    "ALERTS",
                    "Unable to update emergency alert monitoring. Check your office connection and notification settings.",
                    null
            );
        }
    }

    /**
     * Applies a zoom ratio to the scanner's active camera and returns false only when no camera is
     * bound.
     */
    @Override
    public boolean setZoom(float ratio) {
        ScannerHandler scannerHandler = (ScannerHandler) target;
        try {
            ScannerController scanner = scannerHandler.scanner;
            scanner.getClass();
            ActiveCamera camera = scanner.camera;
            if (camera == null) {
                throw new NoCameraException();
            }
            CameraControlHandle control = camera.getControl();
            // With a camera but no control handle, nothing changes and the call still returns
            // true.
            if (control != null) {
                ((ZoomableControl) control).setZoomRatio(ratio);
            }
            return true;
        } catch (NoCameraException noCamera) {
            return false;
        }
    }

    /**
     * Completes a shutdown future and returns a label naming it: kind 0 waits on a job, kind 1
     * stores the registry's deinit completer, and any other kind shuts down the camera runtime.
     */
    @Override
    public Object shutdown(FutureCompleter completer) {
        switch (this.kind) {
            case 0: {
                JobHandle job = (JobHandle) target;
                // The completer is handed to a callback run when the job completes; the returned
                // string is only the future's label.
                job.invokeOnCompletion(new CallbackFunction(1, completer));
                return "Job.asListenableFuture";
            }
            case 1: {
                CameraRegistry registry = (CameraRegistry) target;
                synchronized (registry.lock) {
                    // Keeping the completer under the registry lock lets the camera release path
                    // complete the deinit future later.
                    registry.deinitCompleter = completer;
                }
                return "CameraRepository-deinit";
            }
            default: {
                CameraRuntime runtime = (CameraRuntime) target;
                // Pending tasks are cancelled first so nothing new starts while cameras are
                // released.
                runtime.pendingTasks.cancelAll();
                // The rotation monitor is reset only if it was already created, so shutdown never
                // creates one; lastRotation -1 marks the rotation as unknown.
                if (runtime.rotationMonitor.isInitialized()) {
                    RotationMonitor rotationMonitor = runtime.rotationMonitor.getValue();
                    synchronized (rotationMonitor.lock) {
                        rotationMonitor.orientationListener.disable();
                        rotationMonitor.listeners.clear();
                        rotationMonitor.lastRotation = -1;
                    }
                }
                CameraRegistry registry = runtime.cameraRegistry;
                ResultFuture deinit;
                synchronized (registry.lock) {
                    // With no cameras, an earlier deinit future is reused, or an already completed
                    // null future is used, so the final step still runs.
                    if (registry.cameras.isEmpty()) {
                        deinit = registry.deinitFuture;
                        if (deinit == null) {
                            deinit = ImmediateResult.NULL_FUTURE;
                        }
                    } else {
                        deinit = registry.deinitFuture;
                        if (deinit == null) {
                            // A kind 1 router creates the future, which stores its completer in
                            // the registry; the future is kept so later shutdowns reuse it.
                            deinit = FutureAdapter.getFuture(new CallbackRouter(1, registry));
                            registry.deinitFuture = deinit;
                        }
                        // Cameras are moved to the releasing set before the map is cleared, so
                        // they stay tracked until their release finishes.
                        registry.releasingCameras.addAll(registry.cameras.values());
                        for (final RegisteredCamera camera : registry.cameras.values()) {
                            // Each camera's release listener runs directly on the thread that
                            // completes the release.
                            camera.release().addListener(new CallbackRunnable(7, registry, camera), DirectExecutors.direct());
                        }
                        registry.cameras.clear();
                    }
                }
                // The completer given to this call is finished from the runtime's executor after
                // the deinit future completes.
                deinit.addListener(new CallbackRunnable(9, runtime, completer), runtime.executor);
                return "CameraX shutdownInternal";
            }
        }
    }

    /**
     * Runs the function in target and casts its output to Void, so it must return null or the cast
     * throws.
     */
    @Override
    public Object applyAsVoid(Object input) {
        return (Void) ((VoidFunction) target).invoke(input);
    }

}
