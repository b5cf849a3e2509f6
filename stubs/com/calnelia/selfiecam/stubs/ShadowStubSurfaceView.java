package com.calnelia.selfiecam.stubs;

import android.graphics.PixelFormat;
import android.media.ImageReader;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import java.util.ArrayList;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Stand-in for the window system's part of a SurfaceView: when the view is attached, its holder
 * gets a valid surface, the size of the screen, and the holder's callbacks are told of it.
 */
@Implements(SurfaceView.class)
public class ShadowStubSurfaceView extends ShadowSurfaceView {
    private final PreviewHolder holder = new PreviewHolder();

    @Implementation
    @Override
    protected void onAttachedToWindow() {
        DisplayMetrics metrics = realView.getResources().getDisplayMetrics();
        holder.surface = ImageReader.newInstance(metrics.widthPixels, metrics.heightPixels, PixelFormat.RGBA_8888, 2)
                .getSurface();
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, PixelFormat.RGBA_8888, metrics.widthPixels, metrics.heightPixels);
        }
    }

    @Implementation
    @Override
    protected SurfaceHolder getHolder() {
        return holder;
    }

    private static final class PreviewHolder extends FakeSurfaceHolder {
        private Surface surface;

        @Override
        public Surface getSurface() {
            return surface;
        }
    }
}
