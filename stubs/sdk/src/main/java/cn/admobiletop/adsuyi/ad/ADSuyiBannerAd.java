// Stand-in for the ADSuyi ads SDK (not served by any registry): no ad is served, so loadAd reports
// onAdFailed on the main looper and the container stays empty.
package cn.admobiletop.adsuyi.ad;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

import cn.admobiletop.adsuyi.ad.error.ADSuyiError;
import cn.admobiletop.adsuyi.ad.listener.ADSuyiBannerAdListener;

public class ADSuyiBannerAd {

    private ADSuyiBannerAdListener listener;

    public ADSuyiBannerAd(Activity activity, ViewGroup container) {
    }

    public void setAutoRefreshInterval(long seconds) {
    }

    public void setListener(ADSuyiBannerAdListener listener) {
        this.listener = listener;
    }

    public void loadAd(String posId) {
        final ADSuyiBannerAdListener l = listener;
        if (l != null) {
            new Handler(Looper.getMainLooper()).post(() -> l.onAdFailed(new ADSuyiError(-1, "no ad for " + posId)));
        }
    }
}
