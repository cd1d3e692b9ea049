// Stand-in for the Umeng share SDK (not served by any registry): a share thumbnail, from a url or a resource;
// nothing is uploaded, so it keeps nothing.
package com.umeng.socialize.media;

import android.content.Context;

public class UMImage {

    public UMImage(Context context, String url) {
    }

    public UMImage(Context context, int resId) {
    }
}
