/*
 * Runs a camera screen that reads a barcode or takes a photo and hands the result back to the
 * calling activity through setResult. The OPERATION intent extra, set by the nested intent
 * builders, picks the mode, and startCamera binds a preview plus a luminosity analyzer, an image
 * capture use case and/or an ML Kit barcode analyzer to match it. The luminosity analyzer averages
 * a few early frames once and, in a dark scene, turns the torch on through changeCamera. The zoom
 * buttons, pinch gestures and taps on the overlay all end in changeCamera or setFocus on the bound
 * camera. The decoded value or the saved photo path goes into the REPLY extra, which getScanResult
 * and getPictureFilename read back.
 */
package il.co.evvelia.amnir.amnirdriver.vision;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.media.AudioManager;
import android.media.Image;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.FocusMeteringAction;
import androidx.camera.core.FocusMeteringResult;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.MeteringPoint;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.mlkit.vision.barcode.Barcode;
import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.BarcodeScannerOptions;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.common.InputImage;

import il.co.evvelia.aipmlib.AL;
import il.co.evvelia.aipmlib.AL_Info;
import il.co.evvelia.aipmlib.lang.AL_Activity;
import il.co.evvelia.amnir.amnirdriver.R;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

public class BarcodeFetcherActivity extends AL_Activity<BarcodeFetcherActivity> implements View.OnTouchListener {
    private static final String TAG = "CXApp";
    private static final String FILENAME_FORMAT = "yyyy-MM-dd-HH-mm-ss-SSS";
    private File outputDirectory;

    /**
     * OPERATION is the intent extra key that selects the mode, and DO_SCAN and DO_TAKE_PICTURE are
     * its recognised values; any other value, or none, binds capture and scanning together. REPLY
     * is the result extra key in both modes.
     */
    public static final String OPERATION="operation";
    public static final String REPLY="reply";
    public static final String DO_SCAN="do_scan";
    public static final String DO_TAKE_PICTURE = "do_take_picture";



    /**
     * Assigned by startCamera once the camera provider is ready; until then takePhoto returns
     * without doing anything.
     */
    private ImageCapture imageCapture = null;

    /**
     * One background thread runs both analyzers and the zoom future listener, so frames are
     * analysed one at a time; onDestroy shuts it down.
     */
    private ExecutorService cameraExecutor;

    private final String[] REQUIRED_PERMISSIONS = new String[]{Manifest.permission.CAMERA};
    private final int REQUEST_CODE_PERMISSIONS = 10;

    PreviewOverlay pOverlay = null;
    ToggleButton fieldFlash = null;
    AppCompatImageButton fieldCameraCaptureButton = null;
    PreviewView fieldViewFinder = null;

    AppCompatImageButton fieldZoomIn = null;
    AppCompatImageButton fieldZoomOut = null;

    /**
     * isOverlayTap says whether the current touch is still a tap: the first finger sets it, and a
     * second finger or a move of more than 10 dp clears it. overlayDownPoint starts off-screen
     * until the first ACTION_DOWN.
     */
    boolean isOverlayTap = false;
    Point overlayDownPoint = new Point(-100,-100);


    /**
     * When true, the torch is on and capture flash is ON; when false, the torch is off and flash
     * is AUTO. The toggle button or the dark-scene check sets it, and it is saved across
     * recreation.
     */
    private boolean forceFlash = false;


    /**
     * maxZoom holds 2 only until the bound camera reports its real maximum. scaleFactor is the
     * zoom ratio, kept within 1 and maxZoom. Each button press multiplies or divides by
     * maxZoom^(1/SCALE_STEPS), so with maxZoom 8 the steps are 1, 2, 4, 8.
     */
    private float maxZoom = 2.0F;
    private float scaleFactor = 1;
    private final int SCALE_STEPS = 3;

    private final ScaleListener mScaleListener = new ScaleListener();
    private ScaleGestureDetector scaleDetector;

    private String requestedOperation = null;

    /**
     * Derived in onCreate from requestedOperation; both stay false when the operation is missing
     * or unrecognised.
     */
    boolean onlyPicture = false;
    boolean onlyScan = false;

    Camera camera = null;

    /**
     * Each tone plays at most once per activity instance, even if more barcodes are reported
     * before finish takes effect.
     */
    private boolean beepScanDonePlayed = false;
    private boolean pictureTakenSoundPlayed = false;

    /**
     * Future of the latest focus action; cleanupCamera cancels focusing only while this is still
     * pending.
     */
    ListenableFuture<FocusMeteringResult> futureResult = null;
    /**
     * Fraction of the preview size used both for the metering point and for the focus marker drawn
     * on the overlay.
     */
    private static final float FOCUS_SIZE = 0.2F;

    private static final int SCAN_FOCUS_INITIAL_DELAY = 1250;
    /**
     * In scan mode a tap-focus action cancels itself after 2000 ms, and the overlay marker is
     * cleared after the same delay.
     */
    private static final long SCAN_AUTO_CANCEL_DURATION = 2*1000;

    private final CameraSelector cameraSelector = CameraSelector.DEFAULT_BACK_CAMERA;

    private final BarcodeScannerOptions barcodeScanOptions = new BarcodeScannerOptions.Builder()
            .setBarcodeFormats(Barcode.FORMAT_ALL_FORMATS)
            .build();

    private Handler mainHandler = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A Handler built with no arguments uses the current thread's looper, which in onCreate is
        // the main thread, so every Runnable posted through it can touch views.
        mainHandler = new Handler();

        setContentView(R.layout.activity_barcode_fetcher);


        fieldFlash = findViewById(R.id.flash);
        fieldCameraCaptureButton = findViewById(R.id.camera_capture_button);
        fieldViewFinder = findViewById(R.id.viewFinder);
        fieldZoomIn = findViewById(R.id.zoomIn);
        fieldZoomOut = findViewById(R.id.zoomOut);
        pOverlay = findViewById(R.id.graphic_overlay);


        // Restores what onSaveInstanceState wrote. Fields that startCamera reads later, such as
        // forceFlash and scaleFactor, must be set before the camera is bound.
        if (savedInstanceState != null) {
            forceFlash = savedInstanceState.getBoolean("forceFlash", false);
            scaleFactor = savedInstanceState.getFloat("scaleFactor", 1.0F);
            requestedOperation = savedInstanceState.getString("requestedOperation");
            maxZoom = savedInstanceState.getFloat("maxZoom");
            // Restoring this keeps a recreated activity from running the dark-scene check a second
            // time.
            lumaWorkDone = savedInstanceState.getBoolean("lumaWorkDone", false);
            // Runs after findViewById so that the zoom buttons exist.
            adjustZoomButtons();
        }

        // Read after the restore, so whenever an intent is present its operation replaces the
        // saved one.
        Intent intent = getIntent();
        if (intent != null) {
            requestedOperation = intent.getStringExtra(OPERATION);
        }

        fieldFlash.setChecked(forceFlash);


        // Starts the camera now if permission is already held; otherwise
        // onRequestPermissionsResult either starts it or finishes the activity.
        if (allPermissionsGranted()) {
            startCamera();
        } else {
            ActivityCompat.requestPermissions(this, REQUIRED_PERMISSIONS, REQUEST_CODE_PERMISSIONS);
        }

        outputDirectory = getExternalFilesDir(Environment.DIRECTORY_PICTURES);

        // startCamera's listener is dispatched through the main executor, so it runs after
        // onCreate returns and sees this executor and the mode flags set below.
        cameraExecutor = Executors.newSingleThreadExecutor();

        onlyPicture = DO_TAKE_PICTURE.equals(requestedOperation);
        onlyScan = DO_SCAN.equals(requestedOperation);


        // A fresh scan starts at 2.5x zoom; startCamera then clamps it to the camera's maximum, so
        // with a maximum of 2 it becomes 2.
        if (savedInstanceState == null && onlyScan) {
            scaleFactor = 2.5F;
        }


        // The capture use case is not bound in scan mode, so its button is hidden.
        if (onlyScan) {
            fieldCameraCaptureButton.setVisibility(View.GONE);
        }

        // Touches on the overlay drive both pinch zoom and tap-to-focus through onTouch.
        scaleDetector = new ScaleGestureDetector(this, mScaleListener);
        pOverlay.setOnTouchListener(this);

    }


    /**
     * Click handler for the capture button. It writes to one fixed file, qq.jpg, in
     * outputDirectory, so each capture overwrites the previous one. On success it cancels pending
     * focus, returns the file path in REPLY with RESULT_OK and finishes; on error it only logs and
     * the screen stays open.
     */
    public void takePhoto(View view) {
        ImageCapture imageCapture = this.imageCapture;
        if (imageCapture == null) {
            return;
        }

        final File photoFile = new File(outputDirectory,"qq.jpg");

        ImageCapture.OutputFileOptions outputOptions = new ImageCapture.OutputFileOptions.Builder(photoFile).build();


        // The tone plays when the shutter is pressed, before the file is saved.
        playPictureTakenSound();


        // The callbacks run on the main executor, so setResult and finish run on the UI thread.
        imageCapture.takePicture(
                outputOptions,
                ContextCompat.getMainExecutor(this),
                new ImageCapture.OnImageSavedCallback() {
                    @Override
                    public void onImageSaved(@NonNull ImageCapture.OutputFileResults output) {
                        String msg = "Photo capture succeeded: " + Uri.fromFile(photoFile).getPath();

                        cleanupCamera();

                        final Intent replyIntent = new Intent();
                        replyIntent.putExtra(REPLY, photoFile.getPath());
                        setResult(Activity.RESULT_OK, replyIntent);
                        finish();
                    }

                    @Override
                    public void onError(@NonNull ImageCaptureException exc) {
                        AL.logError("Photo capture failed: ${exc.message}", exc);
                    }
                });
    }

    private void startCamera() {

        // The provider arrives asynchronously; all use case building and binding happens in the
        // listener once it resolves.
        final ListenableFuture<ProcessCameraProvider> cameraProviderFuture = ProcessCameraProvider.getInstance(this);


        cameraProviderFuture.addListener(new Runnable() {
            @Override
            public void run() {
                try {
                    ProcessCameraProvider cameraProvider = cameraProviderFuture.get();

                    Preview preview = new Preview.Builder()
                            .build();


                    preview.setSurfaceProvider(fieldViewFinder.getSurfaceProvider());

                    ImageCapture.Builder builder = new ImageCapture.Builder();

                    // The flash mode here follows forceFlash at bind time; changeCamera updates it
                    // later.
                    imageCapture = builder.build();
                    if (forceFlash) {
                        imageCapture.setFlashMode(ImageCapture.FLASH_MODE_ON);
                    } else {
                        imageCapture.setFlashMode(ImageCapture.FLASH_MODE_AUTO);
                    }


                    ImageAnalysis imageAnalyzer = new ImageAnalysis.Builder()
                            .build();



                    // Called on cameraExecutor once per frame. It skips frames 1 and 2, sums
                    // frames 3 to 10, and on frame 10 divides by lumaTimes-2 = 8 to get the
                    // average. An average below 65 on the 0–255 scale is treated as dark, and
                    // flash is enabled on the main thread, where the toggle view and camera
                    // control are handled.
                    LumaListener onLumaListener = new LumaListener() {
                        @Override
                        public void invoke(double luma) {
                            if (lumaWorkDone)
                                return;
                            lumaTimes ++;
                            if (lumaTimes > 2)
                                lumaCummulativeValue += luma;

                            if (lumaTimes < 10)
                                return;


                            // Set before the decision, so the average is computed only once,
                            // whether or not flash gets enabled.
                            lumaWorkDone = true;
                            double avgLuma = lumaCummulativeValue/(lumaTimes-2);

                            AL.logInfo("luma = "+avgLuma);

                            if (avgLuma < 65) {
                                mainHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        fieldFlash.setChecked(true);
                                        forceFlash = true;
                                        changeCamera();
                                    }
                                }, 50);

                            }
                        }
                    };

                    imageAnalyzer.setAnalyzer(cameraExecutor, new LuminosityAnalyzer(onLumaListener));


                    ImageAnalysis barcodeAnalyzer = new ImageAnalysis.Builder()
                            .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                            .build();


                    // Takes the display value of the first barcode only, because the loop breaks
                    // after one pass. The analyzer calls this only with a non-empty list, so
                    // result is never left as the initial empty string by an empty list.
                    BarcodeListener onBarcodeDetected = barcodes -> {
                        String result = "";
                        for(Barcode barcode: barcodes) {
                            result += barcode.getDisplayValue();
                            break;
                        }


                        // Frames decoded before finish takes effect can call this again; the sound
                        // guard keeps the beep single.
                        playScanDoneSount();
                        cleanupCamera();

                        final Intent replyIntent = new Intent();
                        replyIntent.putExtra(REPLY, result);
                        setResult(Activity.RESULT_OK, replyIntent);
                        finish();
                    };

                    barcodeAnalyzer.setAnalyzer(cameraExecutor, new BarcodeAnalyzer(onBarcodeDetected));


                    // Clears earlier bindings so that binding again, for example after the
                    // permission grant, starts from a clean state.
                    cameraProvider.unbindAll();


                    // Picture mode binds preview, luminosity and capture. Scan mode binds preview,
                    // luminosity and barcode analysis. Any other mode binds all four use cases.
                    if (onlyPicture) {
                        camera = cameraProvider.bindToLifecycle(
                                BarcodeFetcherActivity.this, cameraSelector, preview, imageAnalyzer, imageCapture);
                    } else {
                        if (onlyScan) {
                            final String aDetails = AL_Info.getAndroidDetails();
                            // When the device details string contains this model identifier, the
                            // luminosity analyzer is left out and only preview and barcode
                            // analysis are bound.
                            if (aDetails.contains("SM-A528B")) {
                                //this device model is bound without the luminosity analyzer
                                camera = cameraProvider.bindToLifecycle(
                                        BarcodeFetcherActivity.this, cameraSelector,barcodeAnalyzer, preview);
                            } else {
                                try {
                                    camera = cameraProvider.bindToLifecycle(
                                            BarcodeFetcherActivity.this, cameraSelector, preview, imageAnalyzer, barcodeAnalyzer);
                                } catch (Exception e) {
                                    //binding failed, so fall back to the barcode analyzer alone
                                    cameraProvider.unbindAll();
                                    camera = cameraProvider.bindToLifecycle(
                                            BarcodeFetcherActivity.this, cameraSelector, preview, barcodeAnalyzer);
                                }
                            }
                        } else {
                            camera = cameraProvider.bindToLifecycle(
                                    BarcodeFetcherActivity.this, cameraSelector, preview, imageAnalyzer, imageCapture, barcodeAnalyzer);
                        }
                    }

                    // Covers the case where flash was already forced, for example restored from
                    // saved state, before binding.
                    if (forceFlash) {
                        camera.getCameraControl().enableTorch(true);
                    }


                    // Replaces the default maxZoom with the camera's real limit and clamps the
                    // zoom, so a requested 2.5x on a camera whose maximum is 2 becomes 2x.
                    maxZoom = camera.getCameraInfo().getZoomState().getValue().getMaxZoomRatio();
                    if (scaleFactor > maxZoom) {
                        scaleFactor = maxZoom;
                    }
                    ListenableFuture<Void> f = camera.getCameraControl().setZoomRatio(scaleFactor);
                    f.addListener(() -> {

                    }, cameraExecutor);

                    // Buttons are updated against the real maxZoom now that it is known.
                    adjustZoomButtons();

                } catch (Exception exc) {
                    AL.logError("Use case binding failed", exc);
                }
            }
        }, ContextCompat.getMainExecutor(this));
    }

    /**
     * This applies the current torch, capture flash and zoom state to the bound camera. It does
     * nothing before startCamera has bound one.
     */
    private void changeCamera() {
        if (camera == null)
            return;
        camera.getCameraControl().enableTorch(forceFlash);
        // imageCapture is never null here, because startCamera assigns it before it assigns
        // camera.
        imageCapture.setFlashMode(forceFlash ? ImageCapture.FLASH_MODE_ON : ImageCapture.FLASH_MODE_AUTO);

        // The limit is read again so that scaleFactor never exceeds what the camera accepts.
        maxZoom = camera.getCameraInfo().getZoomState().getValue().getMaxZoomRatio();
        if (scaleFactor > maxZoom) {
            scaleFactor = maxZoom;
        }
        // setZoomRatio is also sent at exactly 1, so zooming all the way out returns to 1x.
        if (scaleFactor >= 1) {
            camera.getCameraControl().setZoomRatio(scaleFactor);
        }

        // Keeps the button states in line with the clamped scaleFactor.
        adjustZoomButtons();
    }

    /**
     * Returns true only if every permission in REQUIRED_PERMISSIONS is granted; the only entry is
     * the camera permission.
     */
    private boolean allPermissionsGranted() {
        for(String permission: REQUIRED_PERMISSIONS) {
            if (ActivityCompat.checkSelfPermission(getBaseContext(), permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    @Override
    protected  void onDestroy() {
        super.onDestroy();
        // Shutdown lets queued analysis tasks finish but refuses new ones.
        cameraExecutor.shutdown();
    }


    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        // grantResults is ignored; the permissions are checked again directly. If they are still
        // missing, the user sees a toast and the activity finishes.
        if (requestCode == REQUEST_CODE_PERMISSIONS) {
            if (allPermissionsGranted()) {
                startCamera();
            } else {
                Toast.makeText(this,
                        "Permissions not granted by the user.",
                        Toast.LENGTH_SHORT).show();
                finish();
            }
        }
    }

    /**
     * Click handler for the flash toggle; changeCamera applies the new state to the torch and the
     * capture flash.
     */
    public void setFlash(View view) {
        forceFlash = fieldFlash.isChecked();
        changeCamera();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones read in onCreate.
        outState.putBoolean("forceFlash", forceFlash);
        outState.putFloat("scaleFactor", scaleFactor);
        outState.putString("requestedOperation", requestedOperation);
        outState.putFloat("maxZoom", maxZoom);
        outState.putBoolean("lumaWorkDone", lumaWorkDone);
    }

    /**
     * Handles only touches on the overlay and consumes all of them. A touch counts as a tap only
     * if it ends with one finger and no move beyond 10 dp, and such a tap focuses at the release
     * point.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (v.getId() != pOverlay.getId())
            return false;

        // Handle touch events.
        scaleDetector.onTouchEvent(event);

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                isOverlayTap = true;
                overlayDownPoint = new Point((int)event.getX(), (int)event.getY());
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                isOverlayTap = false;
                break;

            case MotionEvent.ACTION_POINTER_UP:
                isOverlayTap = false;
                break;

            case MotionEvent.ACTION_MOVE:
                // The offsets are converted to dp and the squared distance is compared with 10²; a
                // move of 6 dp by 8 dp gives 36+64 = 100, which is not greater than 100, so it
                // still counts as a tap.
                float x = pxToDp(event.getX()-overlayDownPoint.x);
                float y = pxToDp(event.getY()-overlayDownPoint.y);
                double dist = (x*x + y*y);
                if (dist > 10*10)
                    isOverlayTap = false;
                break;


            case MotionEvent.ACTION_UP:
                break;


            default:
                break;
        }
        if (event.getActionMasked()==MotionEvent.ACTION_UP && isOverlayTap) {
            setFocus(event);
        }

        return true;
    }

    /**
     * Multiplies the zoom by maxZoom^(1/3) and caps it at maxZoom; with maxZoom 8 a press takes 2x
     * to 4x.
     */
    public void zoomIn(View view) {
        final double k = 1.0 / SCALE_STEPS;
        float mult = (float)Math.pow(maxZoom, k);
        scaleFactor = Math.min(scaleFactor * mult, maxZoom);

        adjustZoomButtons();


        changeCamera();
    }

    /**
     * Divides by the same step and floors at 1; with maxZoom 8 the presses go 8, 4, 2, 1.
     */
    public void zoomOut(View view) {
        final double k = 1.0 / SCALE_STEPS;
        float mult = (float)Math.pow(maxZoom, k);
        scaleFactor = Math.max(scaleFactor / mult, 1.0F);
        adjustZoomButtons();
        changeCamera();
    }

    /**
     * The 1% margins keep a button from staying enabled when float products land just short of
     * maxZoom or just above 1.
     */
    private void adjustZoomButtons() {
        fieldZoomIn.setEnabled(scaleFactor < maxZoom*0.99);
        fieldZoomOut.setEnabled(scaleFactor > 1.01);
    }

    /**
     * Pinch handling runs on the main thread through the detector fed by onTouch. It multiplies
     * scaleFactor by the gesture's ratio and clamps it to the range 1 to maxZoom.
     */
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            scaleFactor *= detector.getScaleFactor();

            // Don't let the object get too small or too large.
            scaleFactor = Math.max(1.0f, Math.min(scaleFactor, maxZoom));


            // updatePending reports whether a camera update is already pending. Pinch events come many per
            // second, so at most one changeCamera runs every 75 ms and folds in the latest
            // scaleFactor.
            boolean updatePending = true;
            // Reading and setting the flag in one synchronized block means only the first event in
            // a burst posts an update.
            synchronized (alreadyScheduled) {
               updatePending = alreadyScheduled[0];
               if (!alreadyScheduled[0]) {
                   alreadyScheduled[0] = true;
               }
            }
            if (!updatePending) {
                // The posted update clears the flag before applying, so the next pinch event after
                // it can schedule another update.
                mainHandler.postDelayed(() -> {
                    synchronized (alreadyScheduled) {
                        alreadyScheduled[0] = false;
                        changeCamera();
                    }
                }, 75);
            }

            return true;
        }
    }

    /**
     * A single-element array that serves both as the mutable flag and as the lock shared by
     * onScale and its posted update.
     */
    private final boolean[] alreadyScheduled = new boolean[]{false};

    /**
     * Plays a 2000 ms beep on the alarm stream at volume 50 of 100 and releases the generator
     * through mainHandler after the same 2000 ms, which frees the tone resources.
     */
    public void playScanDoneSount() {
        if (beepScanDonePlayed)
            return;
        beepScanDonePlayed = true;

        ToneGenerator toneGenerator = new ToneGenerator(AudioManager.STREAM_ALARM, 50);
        toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP2, 2000); //in ms
        mainHandler.postDelayed(toneGenerator::release, 2000);
    }

    /**
     * The same beep as the scan tone, with its own once-only flag.
     */
    private void playPictureTakenSound() {
        if (pictureTakenSoundPlayed)
            return;
        pictureTakenSoundPlayed = true;

        ToneGenerator toneGenerator = new ToneGenerator(AudioManager.STREAM_ALARM, 50);
        toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP2, 2000); //in ms
        mainHandler.postDelayed(toneGenerator::release, 2000);
    }


    /**
     * Cancels focusing only while the latest focus action is still pending. camera is not null
     * whenever futureResult is set, because setFocus returns early when there is no camera.
     */
    private void cleanupCamera() {
        if (futureResult != null && !futureResult.isDone() && !futureResult.isCancelled()) {
            camera.getCameraControl().cancelFocusAndMetering();
        }
    }

    private void setFocus(MotionEvent event) {
        setFocus(event.getX(), event.getY(), onlyScan);
    }

    /**
     * Cancels any earlier action, then maps the view coordinates to a sensor metering point
     * through PreviewView's factory and starts autofocus plus auto-exposure there. In scan mode
     * the action cancels itself after 2000 ms; otherwise it uses the builder's default. The
     * overlay marker is drawn filled while focusing, turns to an outline when the future
     * completes, and is cleared after the cancel delay if no newer tap has moved it.
     */
    private void setFocus(float x, float y, boolean autoCancel) {
        if (camera == null)
            return;

        camera.getCameraControl().cancelFocusAndMetering();

        MeteringPoint mp = fieldViewFinder.getMeteringPointFactory().createPoint(
                x,
                y, FOCUS_SIZE);


        FocusMeteringAction.Builder fib = new FocusMeteringAction.Builder(mp,
                FocusMeteringAction.FLAG_AF | FocusMeteringAction.FLAG_AE);

        if (onlyScan) {
            fib.setAutoCancelDuration(SCAN_AUTO_CANCEL_DURATION, TimeUnit.MILLISECONDS);
        }



        FocusMeteringAction fma = fib.build();

        // Read back from the built action, so the marker timeout always matches the action's
        // actual auto-cancel time.
        long cancelDelay = fma.getAutoCancelDurationInMillis();

        final ListenableFuture<FocusMeteringResult> tapResult = camera.getCameraControl().startFocusAndMetering(fma);
        futureResult = tapResult;

        tapResult.addListener(() -> {
            try {
                FocusMeteringResult result = tapResult.get();
            } catch (ExecutionException e) {
                // The cancelFocusAndMetering call made by the next tap surfaces here as an
                // ExecutionException whose message mentions cancel; only other failures are
                // logged.
                if (!e.getMessage().contains("Cancel")) {
                    AL.logError("Focus failed", e);
                }
            } catch (RejectedExecutionException e) {
                AL.logError("rejected");
            } catch (InterruptedException e) {
            }

            // Runs after success, failure or cancellation, and keeps the marker in place as an
            // outline without the fill.
            pOverlay.setFocusPoint(pOverlay.focusPoint, pOverlay.focusSize, false);

        }, ContextCompat.getMainExecutor(this));


        Point point = new Point((int)x,(int)y);
        pOverlay.setFocusPoint(point, mp.getSize(), true);


        if (cancelDelay > 0) {
            mainHandler.postDelayed(() -> {
               // Point.equals compares coordinates, so the marker is cleared only while it still
               // sits at this tap's position.
               if (point.equals(pOverlay.focusPoint)) {
                   pOverlay.setFocusPoint(null, FOCUS_SIZE, false);
               }
            }, cancelDelay);
        }
    }

    private float pxToDp(float x) {
        // Divides by the screen density, so 30 px at density 3 is 10 dp.
        return x/getResources().getDisplayMetrics().density;
    }

    /**
     * Dark-scene check state: the luma listener updates it on cameraExecutor, and both analyzers
     * read lumaWorkDone to stop early. lumaWorkDone is also saved across recreation.
     */
    boolean lumaWorkDone = false;
    int lumaTimes = 0;
    double lumaCummulativeValue = 0;

    /**
     * Transparent view over the preview, created from the layout through the AttributeSet
     * constructor. It draws the focus marker as a rounded rectangle centred on focusPoint, sized
     * as a fraction of the view's width and height separately: in a 1000×2000 view with size 0.2
     * the marker is 200×400 with a corner radius of 200/8 = 25.
     */
    public static class PreviewOverlay extends AppCompatImageView {

        Point focusPoint = null;
        float focusSize = 0.1F; //fraction of the view size [0,1]
        boolean focusing = false;
        Context context;


        public PreviewOverlay(Context context, @Nullable AttributeSet attrs) {
            super(context, attrs, 0);
            this.context = context;
        }


        /**
         * A null point hides the marker; invalidate schedules onDraw so the change shows up.
         */
        public void setFocusPoint(Point newFocusPoint, float size, boolean newFocusing) {
            focusPoint = newFocusPoint;
            focusSize = size;
            focusing = newFocusing;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            int canvasWidth = getWidth();
            int canvasHeight = getHeight();

            int canvasCX = canvasWidth/2;
            int canvasCY = canvasHeight/2;

            // The paints are rebuilt on each draw from colour resources, using a 10 px outline
            // stroke and a solid fill.
            final Paint mainPaint = new Paint();
            mainPaint.setColor(context.getColor(R.color.crossHairColor));
            mainPaint.setStrokeWidth(10);
            mainPaint.setStyle(Paint.Style.STROKE);

            final Paint fillPaint = new Paint();
            fillPaint.setColor(context.getColor(R.color.focusingColor1));
            fillPaint.setStyle(Paint.Style.FILL);


            //focus point
            if (focusPoint != null) {
                int focusRectWidth = (int)(canvasWidth*focusSize);
                int focusRectHeight = (int)(canvasHeight*focusSize);

                int cornersRadius = Math.min(focusRectHeight, focusRectWidth)/8;
                RectF focusRect = new RectF(
                        focusPoint.x - focusRectWidth/2,
                        focusPoint.y - focusRectHeight/2,
                        focusPoint.x + focusRectWidth/2,
                        focusPoint.y + focusRectHeight/2
                );
                if (focusing) {
                    canvas.drawRoundRect(focusRect, cornersRadius, cornersRadius, fillPaint);
                }

                canvas.drawRoundRect(focusRect, cornersRadius, cornersRadius, mainPaint);
            }

        }

        @Override
        public int getId() {
            return super.getId();
        }

    }

    /**
     * Measures brightness as the mean of plane 0 of the frame, which for ImageAnalysis's default
     * YUV_420_888 format is the luma (Y) plane. Each byte is masked with 0xFF to read it as 0–255
     * instead of a signed value.
     */
    private class LuminosityAnalyzer implements ImageAnalysis.Analyzer {
        private final LumaListener listener;

        public LuminosityAnalyzer(final LumaListener listener) {
            this.listener = listener;
        }

        private final byte[] toByteArray(ByteBuffer buffer) {
            // Rewinding first means the whole buffer is copied, whatever position earlier reads
            // left behind.
            buffer.rewind();
            byte[] data = new byte[buffer.remaining()];
            buffer.get(data);
            return data;
        }

        @Override
        public void analyze(ImageProxy image) {
            if (lumaWorkDone) {
                return;
            }
            if (image == null)
            {
                AL.logError("image is null");
                return;
            }

            ByteBuffer buffer = image.getPlanes()[0].getBuffer();
            byte[] data = toByteArray(buffer);

            double sum = 0;
            for(int i=0; i < data.length; i++)
                sum += (data[i] & 0xFF);

            double luma = sum / data.length;
            this.listener.invoke(luma);
            // Closing the frame returns it to CameraX so the next one can be delivered.
            image.close();
        }
    }

    private interface LumaListener {
        void invoke(double luma);
    }

    /**
     * Passes each frame, with its rotation, to ML Kit asynchronously. The ImageProxy is closed
     * only in the success or failure callback, because the frame backs the InputImage until
     * processing ends; with KEEP_ONLY_LATEST, frames that arrive in the meantime are dropped.
     */
    private class BarcodeAnalyzer implements ImageAnalysis.Analyzer {

        BarcodeListener listener;
        // One client serves every frame. It closes itself when the activity is destroyed.
        final BarcodeScanner scanner = BarcodeScanning.getClient(barcodeScanOptions);

        public BarcodeAnalyzer(BarcodeListener listener) {
            this.listener = listener;
            getLifecycle().addObserver(scanner);
        }

        @Override
        public void analyze(@NonNull ImageProxy imageProxy) {
            Image image = imageProxy.getImage();
            if (image == null)
                return;


            InputImage inputImage = InputImage.fromMediaImage(image, imageProxy.getImageInfo().getRotationDegrees());

            Task<List<Barcode>> listingTask = scanner.process(inputImage);
            listingTask
                    .addOnSuccessListener(new OnSuccessListener<List<Barcode>>() {
                        @Override
                        public void onSuccess(List<Barcode> barcodes) {
                            // An empty result does not call the listener, so scanning goes on with
                            // the next frame.
                            if (barcodes.size() > 0)
                                listener.invoke(barcodes);
                            imageProxy.close();
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            AL.logError("scan error", e);
                            imageProxy.close();
                        }
                    });

        }
    }

    private interface BarcodeListener {
        void invoke(List<Barcode> barcodes);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Cancels any pending focus action after the default back handling.
        cleanupCamera();
    }

    /**
     * Returns a builder whose intent starts this activity in scan mode, so callers never handle
     * the extra keys themselves.
     */
    public static ScanIntentBuilder scanIntentBuilder(Context context) {
        return new ScanIntentBuilder(context);
    }

    public static class ScanIntentBuilder {

        private final Context context;

        private ScanIntentBuilder(Context context) {
            this.context = context;
        }

        public Intent build() {
            Intent intent = new Intent(context, BarcodeFetcherActivity.class);
            intent.putExtra(OPERATION, DO_SCAN);
            return intent;
        }
    }

    /**
     * Returns a builder whose intent starts this activity in picture mode.
     */
    public static PictureIntentBuilder pictureIntentBuilder(Context context) {
        return new PictureIntentBuilder(context);
    }

    public static class PictureIntentBuilder {

        private final Context context;

        private PictureIntentBuilder(Context context) {
            this.context = context;
        }

        public Intent build() {
            Intent intent = new Intent(context, BarcodeFetcherActivity.class);
            intent.putExtra(OPERATION, DO_TAKE_PICTURE);
            return intent;
        }

    }

    /**
     * Reads REPLY, which holds the decoded barcode value when the activity was started in scan
     * mode; without the extra it returns null.
     */
    public static String getScanResult(Intent intent) {
        return intent.getStringExtra(REPLY);
    }

    /**
     * Reads the same REPLY key, which holds the saved file path when the activity was started in
     * picture mode.
     */
    public static String getPictureFilename(Intent intent) {
        return intent.getStringExtra(REPLY);
    }

}
