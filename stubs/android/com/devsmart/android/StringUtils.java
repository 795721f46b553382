// Stand-in for devsmart's com.devsmart.android.StringUtils.
package com.devsmart.android;

public class StringUtils {

	public static boolean isEmptyString(String str) {
		return str == null || str.length() == 0;
	}
}
