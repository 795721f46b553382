package vn.m1s.mkid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import stubserver.TrackingServer;
import vn.m1s.mkid.dialog.MkidLoadingDialog;
import vn.m1s.mkid.login.LoginActivity;

/**
 * Starts the stand-in tracking server in this JVM once, points the app at it before the app's
 * classes load, and drives the main looper while loopj's answers arrive from its own threads.
 */
public abstract class AppTestBase {

	protected static final TrackingServer server = TrackingServer.start(0);
	protected static final String PASSWORD = "secret1";
	private static final AtomicInteger accounts = new AtomicInteger();

	static {
		System.setProperty("mkid.server", "http://127.0.0.1:" + server.getPort());
	}

	/**
	 * Runs the main looper and moves its clock on until the condition holds; fails after 15 s of
	 * real time.
	 */
	protected static void waitUntil(BooleanSupplier condition) {
		if (!waitFor(condition, 15000)) {
			throw new AssertionError("condition not reached");
		}
	}

	/** Like waitUntil, but tells whether the condition came within the given real time. */
	protected static boolean waitFor(BooleanSupplier condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		return true;
	}

	/**
	 * Waits until the activity starts another screen, then creates, starts and resumes that one as
	 * the system would.
	 */
	protected static Activity next(Activity from) {
		final Intent[] started = new Intent[1];
		waitUntil(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
		return Robolectric.buildActivity(activityClass(started[0]), started[0]).setup().get();
	}

	@SuppressWarnings("unchecked")
	protected static Class<? extends Activity> activityClass(Intent intent) {
		try {
			return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Drives the main looper for half a second of real time, so that answers under way arrive. */
	protected static void settle() {
		waitFor(() -> false, 500);
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The message of the dialog shown last, when it is an alert (MkidAlert); else null. */
	protected static String alertMessage() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		TextView message = dialog == null ? null : (TextView) dialog.findViewById(R.id.txtMessage);
		return message == null ? null : message.getText().toString();
	}

	protected static void waitForAlert(String message) {
		waitUntil(() -> message.equals(alertMessage()));
	}

	/** A countdown counts real seconds: moves the screen's to its last second and waits for its end. */
	protected static void endCountdown(Activity verify) throws Exception {
		Field seconds = verify.getClass().getDeclaredField("delaySecondResend");
		seconds.setAccessible(true);
		seconds.setInt(verify, 1);
		waitUntil(() -> verify.findViewById(R.id.txtResendVerifyCode).isClickable());
	}

	/**
	 * Has the stand-in server answer the path with its plain-text 404, or close the connection
	 * unanswered when drop is set, as a server in trouble would; returns what gives its answer back.
	 */
	protected static Runnable failing(String path, boolean drop) throws Exception {
		Field apiField = TrackingServer.class.getDeclaredField("api");
		apiField.setAccessible(true);
		Object api = apiField.get(server);
		synchronized (api) {
			for (String name : new String[] {"open", "signedIn", "owned"}) {
				Field field = api.getClass().getDeclaredField(name);
				field.setAccessible(true);
				@SuppressWarnings("unchecked")
				Map<String, Object> handlers = (Map<String, Object>) field.get(api);
				Object handler = handlers.remove(path);
				if (handler != null) {
					if (drop) {
						Class<?> type = Class.forName("stubserver.TrackingApi$Handler");
						handlers.put(path, Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
							throw new IOException("dropped");
						}));
					}
					return () -> {
						synchronized (api) {
							handlers.put(path, handler);
						}
					};
				}
			}
		}
		throw new IllegalArgumentException(path);
	}

	/**
	 * Runs the action while the stand-in server answers the path with its plain-text "Not found"
	 * page instead of JSON, and waits for the alert that the action leads to; returns its message.
	 */
	protected static String alertWhileNotFound(String path, Runnable action) throws Exception {
		Runnable answerAgain = failing(path, false);
		try {
			Dialog before = ShadowDialog.getLatestDialog();
			action.run();
			waitUntil(() -> ShadowDialog.getLatestDialog() != before && alertMessage() != null);
			return alertMessage();
		} finally {
			answerAgain.run();
		}
	}

	/** Whether a loading dialog is showing. */
	protected static boolean loading() {
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog instanceof MkidLoadingDialog && dialog.isShowing()) {
				return true;
			}
		}
		return false;
	}

	protected static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/**
	 * Posts a form to the stand-in server, as a second client would, with a session cookie or
	 * none, and returns its JSON answer; the session it sets, if any, is under the key "cookie".
	 */
	protected static JSONObject post(String cookie, String path, String... keysAndValues) {
		try {
			StringBuilder body = new StringBuilder();
			for (int i = 0; i < keysAndValues.length; i += 2) {
				body.append(i == 0 ? "" : "&").append(keysAndValues[i]).append('=')
						.append(URLEncoder.encode(keysAndValues[i + 1], "UTF-8"));
			}
			HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getPort() + path).openConnection();
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			if (cookie != null) {
				connection.setRequestProperty("Cookie", cookie);
			}
			try (OutputStream out = connection.getOutputStream()) {
				out.write(body.toString().getBytes("UTF-8"));
			}
			try (InputStream in = connection.getInputStream(); Scanner scanner = new Scanner(in, "UTF-8")) {
				return new JSONObject(scanner.useDelimiter("\\A").next()).put("cookie", connection.getHeaderField("Set-Cookie"));
			}
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** Registers a new account with an e-mail on the server and returns the e-mail. */
	protected static String newAccount() {
		String email = "parent" + accounts.incrementAndGet() + "." + System.nanoTime() + "@mail.test";
		post(null, "/app/registerv2", "email", email, "password", PASSWORD);
		return email;
	}

	/** Adds a tracker of the server's data file to the account, as another phone of it would. */
	protected static void addDevice(String email, String imei, String token, String name) {
		String cookie = post(null, "/app/login", "email", email, "password", PASSWORD).optString("cookie");
		post(cookie, "/app/AddDeviceToUser", "imei", imei, "token", token, "deviceName", name,
				"avatar", "mkid1.png", "phoneNumber", "", "intervalminute", "5");
	}

	/** Signs in on the login screen, as a user would, and returns the screen it opens (the map). */
	protected static Activity signIn(String email, String password) {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.txtEmail, email);
		type(login, R.id.txtPassword, password);
		login.onLoginClick(null);
		return next(login);
	}

	/** A content provider of the phone, as the tests set one up: it answers queries alone. */
	public abstract static class ReadOnlyProvider extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
