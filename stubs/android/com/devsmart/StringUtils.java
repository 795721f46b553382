// Stand-in for devsmart's com.devsmart.StringUtils.
package com.devsmart;

public class StringUtils {

	public static boolean isEmptyString(String str) {
		return str == null || str.length() == 0;
	}
}
