package vn.m1s.mkid.login;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import vn.m1s.mkid.AppTestBase;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest extends AppTestBase {

	@Test
	public void withNoStoredUserTheStartReachesTheLoginScreen() {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		assertEquals(LoginActivity.class, next(splash).getClass());
	}
}
