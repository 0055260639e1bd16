// Stand-in for PhotoView's OnViewDragListener, written from this app's calls.
package com.github.chrisbanes.photoview;

/** Hears one-finger drags on a PhotoView: the movement since the last event, in pixels. */
public interface OnViewDragListener {
    void onDrag(float dx, float dy);
}
