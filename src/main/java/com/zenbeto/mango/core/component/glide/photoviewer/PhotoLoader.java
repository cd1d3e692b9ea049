/*
 * Loads an image into a PhotoView from either a URL string or an int resource.
 */
package com.zenbeto.mango.core.component.glide.photoviewer;

import com.bm.library.PhotoView;

public interface PhotoLoader {
    void load(PhotoView img, String url);

    void load(PhotoView img, int res);
}
