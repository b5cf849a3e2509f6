/*
 * register gets the CameraManager service and adds both cameras through Robolectric's
 * CameraManager shadow. characteristics builds each camera's metadata on a blank
 * ShadowCameraCharacteristics and gives flash only to the back-facing lens. streamConfigurationMap
 * pairs three formats with three sizes into nine output configurations, each with a minimum frame
 * duration of 33,333,333 ns, one frame per 1/30 s, and no stall durations.
 */
package com.calnelia.selfiecam.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.params.StreamConfiguration;
import android.hardware.camera2.params.StreamConfigurationDuration;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.util.Range;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;

/**
 * Stand-in for the phone's cameras: registers a back camera ("0") and a front camera ("1") with
 * Robolectric's CameraManager shadow, with the characteristics that Camera.kt reads. The sensor is
 * 4000x3000; the preview (YUV) sizes fit Robolectric's default 320x470 screen.
 */
public final class StubCameras {
    public static final Rect SENSOR = new Rect(0, 0, 4000, 3000);

    private StubCameras() {}

    public static void register(Context context) {
        CameraManager cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        shadowOf(cameraManager).addCamera("0", characteristics(CameraCharacteristics.LENS_FACING_BACK, 90));
        shadowOf(cameraManager).addCamera("1", characteristics(CameraCharacteristics.LENS_FACING_FRONT, 270));
    }

    public static CameraCharacteristics characteristics(int lensFacing, int sensorOrientation) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = Shadow.extract(characteristics);
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, streamConfigurationMap());
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, sensorOrientation);
        shadow.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, SENSOR);
        shadow.set(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS, new float[] {4.2f});
        shadow.set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 4f);
        shadow.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AE, 1);
        shadow.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AF, 1);
        shadow.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, lensFacing == CameraCharacteristics.LENS_FACING_BACK);
        shadow.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES,
                new Range[] {new Range<>(15, 30), new Range<>(30, 30)});
        shadow.set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, new int[] {CameraMetadata.CONTROL_AF_MODE_OFF,
                CameraMetadata.CONTROL_AF_MODE_AUTO, CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE});
        shadow.set(CameraCharacteristics.LENS_FACING, lensFacing);
        shadow.set(CameraCharacteristics.CONTROL_AVAILABLE_SCENE_MODES, new int[] {
                CameraMetadata.CONTROL_SCENE_MODE_DISABLED, CameraMetadata.CONTROL_SCENE_MODE_FACE_PRIORITY});
        shadow.set(CameraCharacteristics.STATISTICS_INFO_AVAILABLE_FACE_DETECT_MODES, new int[] {
                CameraMetadata.STATISTICS_FACE_DETECT_MODE_OFF, CameraMetadata.STATISTICS_FACE_DETECT_MODE_SIMPLE});
        shadow.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED);
        return characteristics;
    }

    /** JPEG is given as the HAL's BLOB format, as a camera HAL lists it; the map wants PRIVATE too. */
    private static StreamConfigurationMap streamConfigurationMap() {
        int[][] sizes = {{640, 480}, {320, 240}, {176, 144}};
        int[] formats = {StreamConfigurationMap.HAL_PIXEL_FORMAT_BLOB, ImageFormat.PRIVATE, ImageFormat.YUV_420_888};
        StreamConfiguration[] configurations = new StreamConfiguration[formats.length * sizes.length];
        StreamConfigurationDuration[] durations = new StreamConfigurationDuration[configurations.length];
        int i = 0;
        for (int format : formats) {
            for (int[] size : sizes) {
                configurations[i] = new StreamConfiguration(format, size[0], size[1], false);
                durations[i++] = new StreamConfigurationDuration(format, size[0], size[1], 33_333_333L);
            }
        }
        return new StreamConfigurationMap(configurations, durations, new StreamConfigurationDuration[0],
                null, null, null, null, null, null, null, null, null, null, null, null, null, null, false);
    }
}
