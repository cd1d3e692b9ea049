/*
 * Receives the cumulative bytes read, the total length, and whether the body is exhausted.
 */
package com.zenbeto.mango.core.component.glide.photoviewer.progress;

interface ProgressListener {
    void onProgress(long progress, long total, boolean done);
}
