package sollerix.lib.utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Captures what a GL view (the map) shows. The pixels are read on the GL thread and handed to
 * the callback on the activity's main thread.
 */
public class GlScreenshot {

    public interface ScreenshotCallback {
        void onCaptured(Bitmap bitmap);
    }

    public static void captureScreenshot(final Activity activity, final GLSurfaceView view, final ScreenshotCallback callback) {
        final int width = view.getWidth();
        final int height = view.getHeight();
        view.queueEvent(new Runnable() {
            @Override
            public void run() {
                ByteBuffer buffer = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.nativeOrder());
                GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buffer);
                int[] pixels = new int[width * height];
                buffer.asIntBuffer().get(pixels);
                // GL rows run bottom-up and hold RGBA bytes; a Bitmap wants top-down ARGB ints.
                int[] flipped = new int[width * height];
                for (int y = 0; y < height; y++) {
                    for (int x = 0; x < width; x++) {
                        int p = pixels[y * width + x];
                        int argb = ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN
                                ? (p & 0xFF00FF00) | ((p & 0xFF) << 16) | ((p >> 16) & 0xFF)
                                : (p >>> 8) | (p << 24);
                        flipped[(height - 1 - y) * width + x] = argb;
                    }
                }
                final Bitmap bitmap = Bitmap.createBitmap(flipped, width, height, Bitmap.Config.ARGB_8888);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onCaptured(bitmap);
                    }
                });
            }
        });
    }
}
