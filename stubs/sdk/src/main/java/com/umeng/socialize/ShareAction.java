// Stand-in for the Umeng share SDK (not served by any registry): share() records what was shared in a
// static list (read by tests through shared()) and reports the share as done.
package com.umeng.socialize;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMWeb;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ShareAction {

    /** One share: the platform, the text and the web page's url, title and description (null when absent). */
    public static final class Shared {
        public final SHARE_MEDIA platform;
        public final String text;
        public final String url;
        public final String title;
        public final String description;

        Shared(SHARE_MEDIA platform, String text, UMWeb web) {
            this.platform = platform;
            this.text = text;
            this.url = web == null ? null : web.toUrl();
            this.title = web == null ? null : web.getTitle();
            this.description = web == null ? null : web.getDescription();
        }

        @Override
        public String toString() {
            return platform + " text=" + text + " url=" + url + " title=" + title + " description=" + description;
        }
    }

    private static final List<Shared> SHARED = Collections.synchronizedList(new ArrayList<Shared>());

    /** Every share so far, oldest first; a test may clear it. */
    public static List<Shared> shared() {
        return SHARED;
    }

    private SHARE_MEDIA platform;
    private UMShareListener listener;
    private String text;
    private UMWeb web;

    public ShareAction(Activity activity) {
    }

    public ShareAction setPlatform(SHARE_MEDIA platform) {
        this.platform = platform;
        return this;
    }

    public ShareAction setCallback(UMShareListener listener) {
        this.listener = listener;
        return this;
    }

    public ShareAction withText(String text) {
        this.text = text;
        return this;
    }

    public ShareAction withMedia(UMWeb web) {
        this.web = web;
        return this;
    }

    /** Records the share, calls onStart now and onResult on the main looper. */
    public void share() {
        SHARED.add(new Shared(platform, text, web));
        final UMShareListener l = listener;
        final SHARE_MEDIA p = platform;
        if (l != null) {
            l.onStart(p);
            new Handler(Looper.getMainLooper()).post(() -> l.onResult(p));
        }
    }
}
