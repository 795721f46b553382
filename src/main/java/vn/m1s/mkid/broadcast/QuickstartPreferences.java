/*
 * Two string keys: registration complete, and token sent to server.
 */
package vn.m1s.mkid.broadcast;

public class QuickstartPreferences {

	public static final String REGISTRATION_COMPLETE = "registrationComplete";
	public static final String SENT_TOKEN_TO_SERVER = "sentTokenToServer";
}
