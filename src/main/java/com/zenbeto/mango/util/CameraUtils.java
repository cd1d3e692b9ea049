/*
 * Takes an activity in its constructor and keeps no state.
 */
package com.zenbeto.mango.util;

import android.app.Activity;

/**
 * 相机辅助
 */
public class CameraUtils {

    public CameraUtils(Activity activity) {
    }
}
