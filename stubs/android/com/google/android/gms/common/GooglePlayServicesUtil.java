// Stand-in for Google Play services' GooglePlayServicesUtil: the Play services app is taken as present on the phone (the host).
package com.google.android.gms.common;

import android.content.Context;

public final class GooglePlayServicesUtil {

	public static int isGooglePlayServicesAvailable(Context context) {
		return ConnectionResult.SUCCESS;
	}
}
