/*
 * Shows a web page inside the app, titled with a header passed in the launching intent. Before the
 * page loads, cookies for the API domain are set: a language value always, plus the stored login
 * cookie when a user is present. Every link the page follows stays in the same view, and an info
 * alert appears once when an iTunes app page finishes loading.
 */
package vn.m1s.mkid.web;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;

import vn.m1s.mkid.BaseFragmentActivity;
import vn.m1s.mkid.R;
import vn.m1s.mkid.api.ApiDefine;

public class WebActivity extends BaseFragmentActivity {
	private String header = "";
	private String link = "";
	private WebView webView;
	private TextView txtHeaderPage;
	/**
	 * Set on the first iTunes page, so the alert shows at most once per activity instance.
	 */
	boolean showItune = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web);

		header = getIntent().getStringExtra("EXTRA_HEADER");
		link = getIntent().getStringExtra("EXTRA_LINK");

		initBaseActivity();

		// mapping view
		RelativeLayout mainLayout = (RelativeLayout) findViewById(R.id.mainLayout);
		webView = (WebView) findViewById(R.id.webView);
		txtHeaderPage = (TextView) findViewById(R.id.txtHeaderPage);
		txtHeaderPage.setText(header);

		String customUserAgent = "Mozilla/5.0 (Linux; Android 4.1.1; HTC One X Build/JRO03C) " +
			"AppleWebKit/537.31 (KHTML, like Gecko) Chrome/26.0.1410.58 Mobile Safari/537.31";

		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setUserAgentString(customUserAgent);
		
		// config cookie
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);
		CookieSyncManager.createInstance(this);
		// An English locale maps to "uk"; any other language maps to "vi".
		String language = getResources().getConfiguration().locale.getLanguage().equals("en") ? "uk" : "vi";
		if (userInfo != null) {
			// The login cookie is appended after the language pair and a ';', then set again alone
			// on the next line.
			CookieManager.getInstance().setCookie(ApiDefine.ONLY_DOMAIN, "PLAY_LANG=" + language + ";" + mkidPreference.getLoginCookie());
			CookieManager.getInstance().setCookie(ApiDefine.ONLY_DOMAIN, mkidPreference.getLoginCookie());
		} else {
			CookieManager.getInstance().setCookie(ApiDefine.ONLY_DOMAIN, "PLAY_LANG=" + language);
		}
		// Syncing happens before loadUrl below, so the first request can carry these cookies.
		CookieSyncManager.getInstance().sync();
		
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// Only a finished page whose URL starts with the iTunes app prefix triggers the
				// alert.
				if (url.startsWith("https://itunes.apple.com/app") && !showItune) {
					showItune = true;
					mkidApplication.showErrorAlert(WebActivity.this, getResources().getString(R.string.dialog_title_info), getResources().getString(R.string.label_info_open_in_itunes));
				}				
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Log.i("Link", url);
				view.loadUrl(url);
				// Returning true after loading the URL here keeps navigation inside this WebView
				// instead of handing it to another app.
				return true;
			}
		});

		webView.loadUrl(link);
	}
}
