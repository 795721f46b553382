// Stand-in for Google Maps' BitmapDescriptor: the image of a marker, a drawable resource or a bitmap.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {

	private final int resourceId;
	private final Bitmap bitmap;

	BitmapDescriptor(int resourceId, Bitmap bitmap) {
		this.resourceId = resourceId;
		this.bitmap = bitmap;
	}

	/** The drawable resource id, or 0 for a bitmap. */
	public int getResourceId() {
		return resourceId;
	}

	/** The bitmap, or null for a resource. */
	public Bitmap getBitmap() {
		return bitmap;
	}
}
