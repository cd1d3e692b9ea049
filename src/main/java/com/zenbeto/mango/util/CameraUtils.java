package com.zenbeto.mango.util;

import android.app.Activity;
import android.content.pm.PackageManager;

/**
 * 相机辅助：设备是否带闪光灯
 */
public class CameraUtils {
    private final Activity activity;

    public CameraUtils(Activity activity) {
        this.activity = activity;
    }

    public boolean hasFlash() {
        return activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
    }
}
