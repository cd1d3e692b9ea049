package com.zenbeto.mango.core.component.glide.photoviewer;

import com.bm.library.PhotoView;
import com.bumptech.glide.Glide;

/**
 * Both overloads run the same Glide chain and then call img.enable(); only the source type differs.
 */
public class GlidePhotoLoader implements PhotoLoader {

    @Override
    public void load(final PhotoView img, String url) {
        Glide.with(img.getContext()).load(url).fitCenter()
                .skipMemoryCache(true)
                .dontAnimate().into(img);
        img.enable();
    }

    @Override
    public void load(final PhotoView img, int res) {
        Glide.with(img.getContext()).load(res).fitCenter()
                .skipMemoryCache(true)
                .dontAnimate().into(img);
        img.enable();
    }
}
