// Stand-in for the Google Maps SDK's BitmapDescriptor: a marker image, kept as what it was made from
// (a drawable resource id, a Bitmap, or the hue of the default marker) so a run can tell icons apart.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {

    private final int resourceId;
    private final Bitmap bitmap;
    private final float hue;

    BitmapDescriptor(int resourceId, Bitmap bitmap, float hue) {
        this.resourceId = resourceId;
        this.bitmap = bitmap;
        this.hue = hue;
    }

    /** The drawable resource id it was made from, or 0. */
    public int getResourceId() {
        return resourceId;
    }

    /** The Bitmap it was made from, or null. */
    public Bitmap getBitmap() {
        return bitmap;
    }

    /** The hue of a default marker, or NaN when made from a resource or a Bitmap. */
    public float getHue() {
        return hue;
    }
}
