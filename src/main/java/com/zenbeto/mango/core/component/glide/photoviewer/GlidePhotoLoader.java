package com.zenbeto.mango.core.component.glide.photoviewer;

import com.bm.library.PhotoView;
import com.bumptech.glide.Glide;

/**
 * Both overloads run the same Glide chain and then call img.a(); only the source type differs.
 */
public class GlidePhotoLoader implements PhotoLoader {

    @Override
    public void load(final PhotoView img, String url) {
        Glide.with(img.getContext()).load(url).d()
                .a(true)
                .f().a(img);
        img.a();
    }

    @Override
    public void load(final PhotoView img, int res) {
        Glide.with(img.getContext()).load(res).d()
                .a(true)
                .f().a(img);
        img.a();
    }
}
