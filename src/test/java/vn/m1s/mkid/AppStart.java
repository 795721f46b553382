package vn.m1s.mkid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import vn.m1s.mkid.login.SplashActivity;

/**
 * The start command (see README): launches the manifest's launcher activity under Robolectric, as
 * its host would, against the stand-in server, and follows it screen by screen to the first one
 * that waits for the user, printing each screen it reaches. Not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart extends AppTestBase {

	@Test
	public void start() {
		final Activity[] screen = {Robolectric.buildActivity(SplashActivity.class).setup().get()};
		System.out.println("screen: " + screen[0].getClass().getName());
		final Intent[] started = new Intent[1];
		while (waitFor(() -> (started[0] = shadowOf(screen[0]).getNextStartedActivity()) != null, 10000)) {
			screen[0] = Robolectric.buildActivity(activityClass(started[0]), started[0]).setup().get();
			System.out.println("screen: " + screen[0].getClass().getName());
		}
		System.out.println("waiting for the user on " + screen[0].getClass().getSimpleName());
	}
}
