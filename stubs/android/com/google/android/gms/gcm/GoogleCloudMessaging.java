// Stand-in for Google Cloud Messaging's GoogleCloudMessaging: the token is a SHA-256 (hex) of the sender ids and the app's package.
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class GoogleCloudMessaging {

	private final Context context;

	private GoogleCloudMessaging(Context context) {
		this.context = context;
	}

	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging(context);
	}

	/**
	 * Works out the token locally with no network call, unlike Google Cloud Messaging, whose
	 * register asks Google's servers for one.
	 */
	public String register(String... senderIds) throws IOException {
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			for (String senderId : senderIds) {
				digest.update((senderId + ",").getBytes("UTF-8"));
			}
			digest.update(context.getPackageName().getBytes("UTF-8"));
			StringBuilder token = new StringBuilder();
			for (byte b : digest.digest()) {
				token.append(String.format("%02x", b));
			}
			return token.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IOException(e);
		}
	}
}
