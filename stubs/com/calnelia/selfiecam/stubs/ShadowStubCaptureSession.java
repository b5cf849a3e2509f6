package com.calnelia.selfiecam.stubs;

import android.graphics.Rect;
import android.hardware.camera2.CameraCaptureSession.CaptureCallback;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.hardware.camera2.params.Face;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowCaptureResult;
import org.robolectric.shadows.ShadowTotalCaptureResult;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for a camera capture session: every capture and every repeating request is answered
 * with one frame (onCaptureStarted, a JPEG for an ImageReader that the request targets, then
 * onCaptureCompleted with AF locked and AE converged), on the handler given, else on the calling
 * thread's looper. Frames of requests that ask for face detection report the faces that
 * {@link #showFaces} set, as a camera that sees them does.
 */
@Implements(value = CameraCaptureSessionImpl.class, isInAndroidSdk = false)
public class ShadowStubCaptureSession extends ShadowCameraCaptureSessionImpl {
    private static final List<CaptureRequest> requests = new ArrayList<>();
    private static Face[] faces = new Face[0];
    private static Runnable repeating;
    private static String cameraId;
    private static long frameNumber;

    @RealObject private CameraCaptureSessionImpl session;

    /** The next preview frames see faces with these bounds (sensor coordinates); one comes at once. */
    public static void showFaces(Rect... bounds) {
        faces = new Face[bounds.length];
        for (int i = 0; i < bounds.length; i++) {
            faces[i] = new Face(bounds[i], 100);
        }
        if (repeating != null) {
            repeating.run();
        }
    }

    /** Every request that the sessions were given, oldest first. */
    public static List<CaptureRequest> requests() {
        return requests;
    }

    /** The id of the camera whose session last got a repeating request. */
    public static String cameraId() {
        return cameraId;
    }

    @Resetter
    public static void reset() {
        requests.clear();
        faces = new Face[0];
        repeating = null;
        cameraId = null;
        frameNumber = 0;
    }

    @Implementation
    @Override
    protected int setRepeatingRequest(CaptureRequest request, CaptureCallback callback, Handler handler) {
        Handler frameHandler = handler != null ? handler : new Handler(Looper.myLooper());
        cameraId = ReflectionHelpers.<CameraDevice>getField(session, "mDeviceImpl").getId();
        repeating = () -> frame(request, callback, frameHandler);
        repeating.run();
        return requests.size();
    }

    @Implementation
    @Override
    protected int capture(CaptureRequest request, CaptureCallback callback, Handler handler) {
        frame(request, callback, handler != null ? handler : new Handler(Looper.myLooper()));
        return requests.size();
    }

    @Implementation
    protected void stopRepeating() {
        repeating = null;
    }

    @Implementation
    protected void abortCaptures() {
    }

    @Implementation
    @Override
    protected void close() {
        repeating = null;
        super.close();
    }

    private void frame(CaptureRequest request, CaptureCallback callback, Handler handler) {
        requests.add(request);
        long number = frameNumber++;
        Integer faceDetectMode = request.get(CaptureRequest.STATISTICS_FACE_DETECT_MODE);
        Face[] seen = faceDetectMode == null || faceDetectMode == CameraMetadata.STATISTICS_FACE_DETECT_MODE_OFF
                ? new Face[0] : faces;
        handler.post(() -> {
            callback.onCaptureStarted(session, request, SystemClock.elapsedRealtimeNanos(), number);
            for (Surface target : request.getTargets()) {
                ShadowStubImageReader.deliverJpeg(target);
            }
            TotalCaptureResult result = ShadowTotalCaptureResult.newTotalCaptureResult();
            ShadowCaptureResult shadow = Shadow.extract(result);
            shadow.set(CaptureResult.CONTROL_AF_STATE, CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED);
            shadow.set(CaptureResult.CONTROL_AE_STATE, CaptureResult.CONTROL_AE_STATE_CONVERGED);
            shadow.set(CaptureResult.STATISTICS_FACES, seen);
            callback.onCaptureCompleted(session, request, result);
        });
    }
}
