package vn.m1s.mkid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import stubserver.TrackingServer;

/**
 * Starts the stand-in tracking server in this JVM once, points the app at it before the app's
 * classes load, and drives the main looper while loopj's answers arrive from its own threads.
 */
public abstract class AppTestBase {

	protected static final TrackingServer server = TrackingServer.start(0);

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

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
