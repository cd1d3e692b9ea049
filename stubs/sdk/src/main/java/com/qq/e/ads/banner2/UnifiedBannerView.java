// Stand-in for the Tencent GDT ads SDK (not served by any registry): an empty banner; no ad is ever served.
package com.qq.e.ads.banner2;

import android.app.Activity;
import android.widget.FrameLayout;

public class UnifiedBannerView extends FrameLayout {

    public UnifiedBannerView(Activity activity, String appId, String posId, UnifiedBannerADListener listener) {
        super(activity);
    }

    public void setRefresh(int seconds) {
    }
}
