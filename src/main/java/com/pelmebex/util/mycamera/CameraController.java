/*
 * Drives one shared legacy Camera for the masked photo page. getInstance returns the single
 * controller, and setMaskSurfaceView supplies the mask size and a Context. startPreview,
 * setFlashOn and takePicture each open the camera on demand. takePicture passes the JPEG bytes to
 * save, which crops the centre to the mask size, writes a file into the cache, reports the path
 * and restarts the preview. closeCamera releases the device, and the next call opens it again.
 */
package com.pelmebex.util.mycamera;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.view.SurfaceHolder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 遮罩拍照的相机控制：后置摄像头预览，拍照后按遮罩大小裁剪并保存为 jpg
 */
@SuppressWarnings("deprecation")
public class CameraController {
    private static CameraController instance;

    private Camera camera;
    private MaskSurfaceView maskSurfaceView;

    private CameraController() {
    }

    public static synchronized CameraController getInstance() {
        if (instance == null) {
            instance = new CameraController();
        }
        return instance;
    }

    public void setMaskSurfaceView(MaskSurfaceView view) {
        maskSurfaceView = view;
    }

    /**
     * Camera.open throws when the device is busy or absent. The field then stays null:
     * startPreview and setFlashOn return, and takePicture goes to save with no data.
     */
    private Camera openCamera() {
        if (camera == null) {
            try {
                camera = Camera.open();
            } catch (RuntimeException e) {
                camera = null;
            }
        }
        return camera;
    }

    public void startPreview(SurfaceHolder holder, int format, int width, int height, int screenWidth, int screenHeight) {
        Camera c = openCamera();
        if (c == null) {
            return;
        }
        try {
            c.setPreviewDisplay(holder);
            // This turns the on-screen preview by 90 degrees but does not rotate the JPEG bytes
            // handed to save.
            c.setDisplayOrientation(90);
            c.startPreview();
        } catch (IOException | RuntimeException e) {
            // A failed start releases the camera, so the next call tries a fresh open.
            closeCamera();
        }
    }

    public void closeCamera() {
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    public void setFlashOn(boolean on) {
        Camera c = openCamera();
        if (c == null) {
            return;
        }
        try {
            Camera.Parameters parameters = c.getParameters();
            parameters.setFlashMode(on ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
            c.setParameters(parameters);
        } catch (RuntimeException ignored) {
            // 设备不支持闪光灯
        }
    }

    public void takePicture(final CameraCallback callback) {
        Camera c = openCamera();
        if (c == null) {
            save(null, callback);
            return;
        }
        // The third callback receives the JPEG data, and save runs inside it.
        c.takePicture(null, null, (data, cam) -> save(data, callback));
    }

    /**
     * 按遮罩区域裁剪后保存；相机没有给出画面时，以遮罩大小的纯色帧代替
     */
    private void save(byte[] data, CameraCallback callback) {
        int[] mask = maskSurfaceView == null ? new int[]{0, 0, 0, 0} : maskSurfaceView.getMaskSize();
        // With no mask view, or a size of zero or less, the crop falls back to 700 by 1000.
        int width = mask[0] > 0 ? mask[0] : 700;
        int height = mask[1] > 0 ? mask[1] : 1000;
        Bitmap picture = data == null || data.length == 0 ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
        Bitmap cropped;
        if (picture == null) {
            cropped = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            cropped.eraseColor(Color.GRAY);
        } else {
            int w = Math.min(width, picture.getWidth());
            int h = Math.min(height, picture.getHeight());
            // The crop is centred and clamped to the picture. A 1920x1080 picture with a 700x1000
            // mask gives x = 610, y = 40 and a 700x1000 crop. A mask wider than the picture takes
            // the picture's full width.
            cropped = Bitmap.createBitmap(picture, (picture.getWidth() - w) / 2, (picture.getHeight() - h) / 2, w, h);
        }
        File dir = maskSurfaceView == null ? null : maskSurfaceView.getContext().getExternalCacheDir();
        if (dir == null && maskSurfaceView != null) {
            dir = maskSurfaceView.getContext().getCacheDir();
        }
        if (dir == null) {
            callback.onResult(false, "");
            return;
        }
        File file = new File(dir, "photo_" + System.currentTimeMillis() + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
            callback.onResult(true, file.getAbsolutePath());
        } catch (IOException e) {
            callback.onResult(false, "");
        }
        // The preview stops once a picture is taken, so it is started again for the next shot.
        if (camera != null) {
            camera.startPreview();
        }
    }
}
