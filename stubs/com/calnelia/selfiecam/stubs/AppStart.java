package com.calnelia.selfiecam.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.view.View;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

/**
 * The start, with Robolectric as the host: launches the app's launcher activity with the two stand-in
 * cameras, grants the permissions it asks for as a user would, runs until the preview is configured,
 * prints the open camera and saves target/selfiecam-start.png. Run: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    /**
     * Launches the launcher activity as the launcher does, grants the permissions it asks for as a
     * user would, and runs until the main looper is idle.
     */
    public static ActivityController<? extends Activity> launch() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        StubCameras.register(application);
        Intent launcher = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
        Class<? extends Activity> launcherClass = Class.forName(launcher.getComponent().getClassName())
                .asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(launcherClass, launcher).create();
        Activity activity = controller.get();

        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request != null) {
            shadowOf(application).grantPermissions(request.requestedPermissions);
            int[] results = new int[request.requestedPermissions.length];
            Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        }
        controller.start().resume().visible();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    @Test
    public void start() throws Exception {
        Activity activity = launch().get();
        String id = ShadowStubCaptureSession.cameraId();
        CameraManager cameraManager = activity.getSystemService(CameraManager.class);
        Integer facing = id == null ? null : cameraManager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING);
        System.out.println("SelfieCam: preview of camera " + id + " ("
                + (facing == null ? "none" : facing == CameraCharacteristics.LENS_FACING_FRONT ? "front" : "back") + ")");

        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/selfiecam-start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("SelfieCam: screen saved to " + png.getAbsolutePath());
    }
}
