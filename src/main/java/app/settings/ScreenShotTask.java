/*
 * Uploads one captured bitmap as a JPEG through the XMDS client. Before sending it waits on the
 * lock monitor and returns early if AppSettings.serverChanged is set. A non-zero
 * AppSettings.screenShotSize scales the image so its longer side equals that size, keeping the
 * aspect ratio. Clients reporting version 3 skip the upload, and the source bitmap is recycled at
 * the end of the normal path.
 */
package app.settings;

import android.content.Context;
import android.graphics.Bitmap;

import app.apk.LogWriter;
import app.zalsanex.XmdsBase;
import app.zalsanex.XmdsClientFactory;

import java.io.ByteArrayOutputStream;

/**
 * Screen shot
 */
public final class ScreenShotTask implements Runnable {
    public Context context;
    public Bitmap screenShot;

    /**
     * Must be assigned before run; run waits on this monitor before doing anything else.
     */
    public TaskDispatcher lock;

    public ScreenShotTask(Context context, Bitmap screenShot) {
        this.context = context;
        this.screenShot = screenShot;
    }

    @Override
    public void run() {
        try {
            Thread.currentThread();

            // Wait until the lock is free
            synchronized (lock) {
            }

            if (AppSettings.serverChanged) {
                return;
            }

            XmdsBase client = XmdsClientFactory.create(context);
            if (client.getXmdsVersion() != 3) {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();

                int screenShotSize = AppSettings.screenShotSize;

                if (screenShotSize == 0) {
                    // Compress the bitmap into bos
                    screenShot.compress(Bitmap.CompressFormat.JPEG, 90, bos);
                } else {
                    int targetHeight = screenShotSize;
                    int targetWidth = screenShotSize;

                    // For a 1920x1080 shot with size 800, the ratio is 1.777…, giving 800x450. A
                    // 1080x1920 shot gives 450x800, and a square shot takes the portrait branch
                    // and becomes 800x800.
                    if (screenShot.getWidth() > screenShot.getHeight()) {
                        // Landscape screen
                        targetHeight =
                                (int) (screenShotSize / (((float) screenShot.getWidth()) / screenShot.getHeight()));
                    } else {
                        // Portrait
                        targetWidth =
                                (int) (((float) screenShot.getWidth()) / screenShot.getHeight() * screenShotSize);
                    }

                    Bitmap scaledSlide =
                            Bitmap.createScaledBitmap(screenShot, targetWidth, targetHeight, true);

                    // Compress the bitmap into bos
                    scaledSlide.compress(Bitmap.CompressFormat.JPEG, 90, bos);
                    // The scaled copy is freed as soon as its JPEG bytes, at quality 90, are in
                    // bos.
                    scaledSlide.recycle();
                }

                // Send the bitmap bytes
                byte[] bmpdata = bos.toByteArray();
                client.submitScreenshot(bmpdata);
            }

            // Recycle the bitmap
            screenShot.recycle();
            // The field is nulled so the recycled bitmap cannot be used again through this task.
            screenShot = null;
        } catch (Exception e) {
            TaskDispatcher.report(
                    new LogWriter(context, "XFA:ScreenShotDispatch - Run", e.getMessage()), true);
        }
    }
}
