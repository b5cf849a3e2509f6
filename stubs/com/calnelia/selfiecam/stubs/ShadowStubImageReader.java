/*
 * getSurface maps each surface to its reader. deliverJpeg looks a target up in that map, ignores
 * unknown or non-JPEG readers, queues one solid-colour JPEG in that reader's deque and posts the
 * native event.
 */
package com.calnelia.selfiecam.stubs;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.media.Image;
import android.media.ImageReader;
import android.view.Surface;
import java.io.ByteArrayOutputStream;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNativeImageReader;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stand-in for the camera's side of a JPEG ImageReader: a frame that targets the reader's surface
 * hands it one JPEG image (a plain bitmap, encoded), which acquireNextImage returns, and the
 * reader's listener is told as the native code tells it.
 */
@Implements(value = ImageReader.class, isInAndroidSdk = false, callNativeMethodsByDefault = true)
public class ShadowStubImageReader extends ShadowNativeImageReader {
    private static final Map<Surface, ImageReader> readers = new HashMap<>();
    private final ArrayDeque<Image> images = new ArrayDeque<>();

    @RealObject private ImageReader reader;

    @Resetter
    public static void reset() {
        readers.clear();
    }

    static void deliverJpeg(Surface target) {
        ImageReader reader = readers.get(target);
        if (reader == null || reader.getImageFormat() != ImageFormat.JPEG) {
            return;
        }
        ShadowStubImageReader shadow = Shadow.extract(reader);
        shadow.images.add(new JpegImage(reader.getWidth(), reader.getHeight()));
        ReflectionHelpers.callStaticMethod(ImageReader.class, "postEventFromNative",
                ClassParameter.from(Object.class, new WeakReference<>(reader)));
    }

    @Implementation
    @Override
    protected Surface getSurface() {
        Surface surface = super.getSurface();
        readers.put(surface, reader);
        return surface;
    }

    @Implementation
    protected Image acquireNextImage() {
        // Android's acquireNextImage returns null when nothing is queued; this stub throws
        // IllegalStateException instead.
        if (images.isEmpty()) {
            throw new IllegalStateException("no image available");
        }
        return images.poll();
    }

    private static final class JpegImage extends Image {
        private final int width;
        private final int height;
        private final byte[] jpeg;

        JpegImage(int width, int height) {
            this.width = width;
            this.height = height;
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.rgb(90, 140, 200));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            jpeg = out.toByteArray();
        }

        @Override
        public int getFormat() {
            return ImageFormat.JPEG;
        }

        @Override
        public int getWidth() {
            return width;
        }

        @Override
        public int getHeight() {
            return height;
        }

        @Override
        public long getTimestamp() {
            return 0;
        }

        @Override
        public int getTransform() {
            return 0;
        }

        @Override
        public int getScalingMode() {
            return 0;
        }

        @Override
        public Plane[] getPlanes() {
            return new Plane[] {new Plane() {
                @Override
                public int getRowStride() {
                    return 0;
                }

                @Override
                public int getPixelStride() {
                    return 0;
                }

                @Override
                public ByteBuffer getBuffer() {
                    return ByteBuffer.wrap(jpeg);
                }
            }};
        }

        /**
         * Does nothing, unlike Android, where later calls on a closed Image such as getPlanes
         * throw IllegalStateException.
         */
        @Override
        public void close() {
        }
    }
}
