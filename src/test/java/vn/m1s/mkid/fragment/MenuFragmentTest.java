/*
 * Checks the map screen's left drawer against a live server. The drawer shows the name and picture
 * set on the account and opens with one sub-menu expanded. The sub-menus switch with matching
 * arrow icons. The product, contact and guide pages open with the session cookie set, and the
 * device list leads back to the map. accountWithPicture sets the profile on the server before
 * signIn, so the drawer must pick it up at sign-in.
 */
package vn.m1s.mkid.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

import javax.imageio.ImageIO;

import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.entity.ContentType;
import cz.msebera.android.httpclient.entity.mime.MultipartEntityBuilder;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import vn.m1s.mkid.AppTestBase;
import vn.m1s.mkid.R;
import vn.m1s.mkid.activity.DeviceActivity;
import vn.m1s.mkid.activity.MapsActivity;
import vn.m1s.mkid.api.ApiDefine;
import vn.m1s.mkid.web.WebActivity;

@RunWith(RobolectricTestRunner.class)
public class MenuFragmentTest extends AppTestBase {

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/**
	 * Returns the resource id that the arrow's drawable was created from, so it can be compared
	 * with R.drawable.arrow_down or arrow_right.
	 */
	private static int arrow(View menu, int id) {
		return shadowOf(((ImageView) menu.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/** A new account whose name and picture were set from another phone of it. */
	private static String accountWithPicture(String name) throws Exception {
		String email = newAccount();
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		// A blank 40x40 JPEG is enough for the server to store an avatar; later the test checks
		// only that a bitmap appears.
		ImageIO.write(new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
		HttpPost upload = new HttpPost(ApiDefine.API_UPDATE_PROFILE);
		// The upload carries the session cookie from a separate login, read from the login
		// answer's "cookie" field. optString gives an empty string if that field is absent.
		upload.addHeader("Cookie", post(null, "/app/login", "email", email, "password", PASSWORD).optString("cookie"));
		upload.setEntity(MultipartEntityBuilder.create().addTextBody("username", name).addTextBody("phone", "")
				.addBinaryBody("avatar", jpeg.toByteArray(), ContentType.create("image/jpeg"), "me.jpg").build());
		// The response is not read; the effect is checked only through what the drawer shows after
		// sign-in.
		new DefaultHttpClient().execute(upload);
		return email;
	}

	@Test
	public void theDrawerShowsTheUserAndOpensOneSubMenuAtATime() throws Exception {
		MapsActivity map = (MapsActivity) signIn(accountWithPicture("Mai"), PASSWORD);
		View menu = map.findViewById(R.id.navigation_drawer_left);
		assertEquals("Mai", text(menu, R.id.txtFullName));
		ImageView avatar = (ImageView) menu.findViewById(R.id.imgAvatar);
		// The avatar loads in the background, so the test waits until the image holds a bitmap.
		waitUntil(() -> avatar.getDrawable() instanceof BitmapDrawable);

		map.onMenuClick(menu);
		DrawerLayout drawer = (DrawerLayout) map.findViewById(R.id.drawerLayout);
		// The drawer slides on each drawn frame: computeScroll stands for the frames drawn.
		waitUntil(() -> {
			// Each call advances the drawer's slide by one step, so the loop ends once the drawer
			// reports itself open.
			drawer.computeScroll();
			return drawer.isDrawerOpen(Gravity.LEFT);
		});
		View profile = menu.findViewById(R.id.layoutSubProfile);
		View category = menu.findViewById(R.id.layoutSubCategory);
		View language = menu.findViewById(R.id.layoutSubLanguage);
		// At first only the category sub-menu is expanded.
		assertTrue(category.isShown() && !profile.isShown() && !language.isShown());

		// Opening the profile sub-menu closes category, so the account arrow points down and the
		// menu arrow points right.
		map.onCollapseProfileMenu(null);
		assertTrue(profile.isShown() && !category.isShown() && !language.isShown());
		assertEquals(R.drawable.arrow_down, arrow(menu, R.id.arrowAccount));
		assertEquals(R.drawable.arrow_right, arrow(menu, R.id.arrowMenu));
		map.onCollapseLanguageMenu(null);
		assertTrue(language.isShown() && !profile.isShown() && !category.isShown());
		assertEquals(R.drawable.arrow_right, arrow(menu, R.id.arrowAccount));
		// A second tap on the language entry closes it, which leaves every sub-menu shut.
		map.onCollapseLanguageMenu(null);
		assertTrue(!language.isShown() && !profile.isShown() && !category.isShown());
		assertEquals(R.drawable.arrow_right, arrow(menu, R.id.arrowLanguage));
		// The category toggle reopens category alone and turns its arrow down again.
		map.onCollapseCateloryMenu(null);
		assertTrue(category.isShown() && !profile.isShown() && !language.isShown());
		assertEquals(R.drawable.arrow_down, arrow(menu, R.id.arrowMenu));
	}

	/**
	 * Takes the activity the menu click started and checks its header text. It checks that the URL
	 * loaded is WEB_DOMAIN plus path and that the cookie manager holds a PLAY_SESSION cookie for
	 * it. Then it checks that the page, fetched directly, contains the path without its slash,
	 * e.g. "product" for "/product".
	 */
	private static void assertPage(MapsActivity map, int header, String path) throws Exception {
		WebActivity web = (WebActivity) next(map);
		assertEquals(map.getString(header), text(web.getWindow().getDecorView(), R.id.txtHeaderPage));
		String url = shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl();
		assertEquals(ApiDefine.WEB_DOMAIN + path, url);
		assertTrue(CookieManager.getInstance().getCookie(url).contains("PLAY_SESSION="));
		try (InputStream in = new URL(url).openStream(); Scanner page = new Scanner(in, "UTF-8")) {
			// The "\\A" delimiter makes Scanner return the whole stream as a single token.
			assertTrue(page.useDelimiter("\\A").next().contains(path.substring(1)));
		}
	}

	@Test
	public void theProductContactAndGuidePagesOpenAtTheServersPages() throws Exception {
		MapsActivity map = (MapsActivity) signIn(newAccount(), PASSWORD);
		map.onMenuProductClick(null);
		assertPage(map, R.string.menu_product, "/product");
		map.onMenuContactClick(null);
		assertPage(map, R.string.menu_contact, "/contact");
		map.onMenuGuidelineClick(null);
		assertPage(map, R.string.menu_guideline, "/Guide");
	}

	@Test
	public void manageOpensTheDeviceListAndMapReturnsToTheMap() {
		String email = newAccount();
		addDevice(email, "860000000000011", "482913", "Bi");
		MapsActivity map = (MapsActivity) signIn(email, PASSWORD);
		map.onManageClick(null);
		DeviceActivity devices = (DeviceActivity) next(map);
		// The map button starts the map and finishes the device list.
		devices.onMapClick(null);
		assertEquals(MapsActivity.class, next(devices).getClass());
		assertTrue(devices.isFinishing());
	}
}
