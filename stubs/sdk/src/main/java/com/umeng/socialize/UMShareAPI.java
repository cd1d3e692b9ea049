// Stand-in for the Umeng share SDK (not served by any registry): a sign-in service that answers every
// platform sign-in with a profile whose uid is derived from the platform and the app's package.
package com.umeng.socialize;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.umeng.socialize.bean.SHARE_MEDIA;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class UMShareAPI {

    /** The action reported to UMAuthListener for a profile request. */
    private static final int ACTION_GET_PROFILE = 2;

    private static UMShareAPI instance;

    public static synchronized UMShareAPI get(Context context) {
        if (instance == null) {
            instance = new UMShareAPI();
        }
        return instance;
    }

    /** Calls onStart now and onComplete on the main looper with uid, iconurl and gender. */
    public void getPlatformInfo(Activity activity, final SHARE_MEDIA platform, final UMAuthListener listener) {
        String id = UUID.nameUUIDFromBytes((activity.getPackageName() + ":" + platform.name())
                .getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
        final Map<String, String> data = new HashMap<>();
        data.put("uid", id);
        data.put("iconurl", "");
        data.put("gender", "");
        listener.onStart(platform);
        new Handler(Looper.getMainLooper()).post(() -> listener.onComplete(platform, ACTION_GET_PROFILE, data));
    }

    /** The settings change nothing here. */
    public void setShareConfig(UMShareConfig config) {
    }

    /** No platform app is ever started, so there is no result to take. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
