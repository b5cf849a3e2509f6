package com.calnelia.selfiecam.stubs;

import android.os.Environment;
import java.io.File;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Stand-in for the phone's shared storage: as on Android, the public folders (DCIM, ...) lie inside
 * the external storage directory, and they exist.
 */
@Implements(Environment.class)
public class ShadowStubEnvironment extends ShadowEnvironment {
    @Implementation
    protected static File getExternalStoragePublicDirectory(String type) {
        File folder = new File(Environment.getExternalStorageDirectory(), type);
        folder.mkdirs();
        return folder;
    }
}
