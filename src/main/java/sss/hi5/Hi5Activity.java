/*
 * Runs a hi5 mobile site in a full-screen WebView and opens links that leave the site in a popup
 * window holding a second WebView. Each link click goes through
 * MyWebViewClient.shouldOverrideUrlLoading, which picks one of three routes. If the YouTube app is
 * installed and the "youtube" preference is on, a video id is handed to the YouTube app. Site URLs
 * load in the main view. Other links go to the popup when the "popup" preference allows it. The
 * static youtubeExists flag and sharedPrefs are shared state, and the back key unwinds the popup
 * first, then the main view, then asks before closing.
 */
package sss.hi5;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.ProgressBar;

import java.net.URLDecoder;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Hi5Activity extends Activity {

	protected WebView webview;
	protected ProgressBar progressBar;
	protected PopupWindow pop;
	protected WebView popupWeb;
	/**
	 * Static and rechecked in onResume as well as onCreate, so installing or removing YouTube
	 * while the activity is paused is noticed.
	 */
	public static boolean youtubeExists = false;
	private SharedPreferences sharedPrefs;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		webview = (WebView) findViewById(R.id.web1);
		webview.getSettings().setJavaScriptEnabled(true);
		webview.getSettings().setDomStorageEnabled(true);
		progressBar = (ProgressBar) findViewById(R.id.progress1);
		webview.setWebChromeClient(new WebChromeClient() {
			public void onProgressChanged(WebView view, int progress) {
				// Shows the bar again when a new load starts after an earlier one finished and hid
				// it at 100.
				if (progress < 100 && progressBar.getVisibility() == ProgressBar.GONE) {
					progressBar.setVisibility(ProgressBar.VISIBLE);
				}
				progressBar.setProgress(progress);
				if (progress == 100) {
					progressBar.setVisibility(ProgressBar.GONE);
				}
			}
		});
		youtubeExists = isAppInstalled("com.google.android.youtube");

		sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		LayoutInflater inflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		// Sized from the display less fixed margins, e.g. a 1080x1920 screen gives a 1060x1770
		// popup; the last argument makes it non-focusable.
		pop = new PopupWindow(inflater.inflate(R.layout.popup, null, false),
				metrics.widthPixels - 20, metrics.heightPixels - 150, false);
		pop.setOutsideTouchable(true);
		pop.setTouchable(true);
		pop.setBackgroundDrawable(getResources()
				.getDrawable(R.drawable.bg));
		// Blanks the popup and clears its cache and history so the next showing starts empty
		// instead of on the last page.
		pop.setOnDismissListener(new OnDismissListener() {
			public void onDismiss() {
				popupWeb.loadUrl("about:blank");
				popupWeb.clearHistory();
				popupWeb.clearCache(false);
				popupWeb.clearView();
			}
		});
		popupWeb = (WebView) pop.getContentView().findViewById(R.id.webp);
		popupWeb.getSettings().setJavaScriptEnabled(true);
		popupWeb.getSettings().setDomStorageEnabled(true);
		// Uses the no-host client, so siteHost is null and every link clicked inside the popup
		// loads in the popup WebView itself.
		popupWeb.setWebViewClient(new MyWebViewClient());
		final ProgressBar popupProgress = (ProgressBar) pop.getContentView()
				.findViewById(R.id.progressp);
		popupWeb.setWebChromeClient(new WebChromeClient() {
			public void onProgressChanged(WebView view, int progress) {
				if (progress < 100
						&& popupProgress.getVisibility() == ProgressBar.GONE) {
					popupProgress.setVisibility(ProgressBar.VISIBLE);
				}
				popupProgress.setProgress(progress);
				if (progress == 100) {
					popupProgress.setVisibility(ProgressBar.GONE);
				}
			}
		});

		webview.setWebViewClient(new MyWebViewClient(".hi5.com"));
		webview.loadUrl("http://www.hi5.com/mobile/");
	}

	private boolean isAppInstalled(String packageName) {
		PackageManager pm = getPackageManager();
		boolean installed = false;
		try {
			pm.getPackageInfo(packageName,
					PackageManager.GET_ACTIVITIES);
			installed = true;
		} catch (PackageManager.NameNotFoundException e) {
			installed = false;
		}
		return installed;
	}

	public void onPause() {
		// pauseTimers affects all WebViews in the process, so this also pauses the popup.
		webview.pauseTimers();
		super.onPause();
	}

	public void onResume() {
		super.onResume();
		webview.resumeTimers();
		youtubeExists = isAppInstalled("com.google.android.youtube");
		// Replacing the client resets strOut to its default value.
		webview.setWebViewClient(new MyWebViewClient(".hi5.com"));
	}

	public void onDestroy() {
		pop.dismiss();
		super.onDestroy();
	}

	public class MyWebViewClient extends WebViewClient {
		String siteHost;
		/**
		 * Any URL containing this string is routed away from the main view even when its host
		 * matches siteHost.
		 */
		String strOut = "hlpgvvltrsfpfco";

		public MyWebViewClient() {

		}

		public MyWebViewClient(String host) {
			siteHost = host;
		}
		public MyWebViewClient(String host, String stropt) {
			siteHost = host;
			strOut = stropt;
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (youtubeExists
					&& sharedPrefs.getBoolean("youtube", true)) {
				String decodedUrl = url;
				try {
					// Decoding lets ids inside percent-encoded redirect URLs be found; if decoding
					// fails, the raw url is used.
					decodedUrl = URLDecoder.decode(url, "UTF8");
				} catch (Exception e) {
				}

				// Lookbehind takes the text after "watch?v=" or "/videos/" up to "&" or "#", e.g.
				// "m.youtube.com/watch?v=ab12&x=1" gives "ab12". The raw url is tried first.
				String regex = "(?<=watch\\?v=|/videos/)[^&#]*";
				String videoId = "";

				Pattern compiledPattern = Pattern.compile(regex);
				Matcher matcher = compiledPattern.matcher(url);
				Matcher matcherDecoded = compiledPattern
						.matcher(decodedUrl);

				if (matcher.find()) {
					videoId = matcher.group();
				} else if (matcherDecoded.find()) {
					videoId = matcherDecoded.group();
				}

				// Without an id, control falls through to normal routing.
				if (videoId.length() > 0) {
					Intent intent = new Intent("android.intent.action.VIEW",
							Uri.parse("vnd.youtube:" + videoId));
					intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					startActivity(intent);

					// Returning true stops the WebView from loading the video page itself.
					return true;
				}
			}
			
			if (siteHost != null && isSiteHost(url) && !url.contains(strOut) ) {
				view.loadUrl(url);
			} else if (pop != null && webview != null
					&& sharedPrefs.getBoolean("popup", true)) {
				pop.showAtLocation(webview, Gravity.TOP, 0, 55);
				popupWeb.loadUrl(url);
			} else {
				view.loadUrl(url);
			}
			// Always true, because every branch above loads the URL explicitly.
			return true;
		}

		private boolean isSiteHost(String url) {
			String host = Uri.parse(url).getHost();
			if (host == null) {
				return false;
			}
			host = host.toLowerCase(Locale.US);
			String site = siteHost.toLowerCase(Locale.US);
			return host.endsWith(site)
					|| (site.startsWith(".") && host.equals(site.substring(1)));
		}
	}

	@Override
	public void onBackPressed() {//переопределяем стандартное поведение 
								//по нажатию "Назад"--закрываем приложение.
		
		if (pop.isShowing()) {
			// While a page is still loading, back only stops the load.
			if (popupWeb.getProgress() < 100)//если страница грузится,а мы назад-- пусть браузер остановит загрузку.
				popupWeb.stopLoading();
			else if (popupWeb.canGoBackOrForward(-2))
				popupWeb.goBack();
			else
				pop.dismiss();
		} else {
			if (webview.getProgress() < 100)
				webview.stopLoading();
			else { //если основная вб вью--то пытаемся вернуться назад
								//либо закрыть эпликашку
				if (webview.canGoBack())
					webview.goBack();
				else {//нельзя вернуться--закрываем приложение
					// Suggest closing application on Exit by BACK button
					new AlertDialog.Builder(this)
							.setMessage("Close application?")
							.setPositiveButton("Yes",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											Hi5Activity.this.finish();
										}
									}).setNegativeButton("No", null).show();
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.layout.menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.refresh:
			// Refresh acts on whichever WebView is visible, the popup taking priority.
			if (pop.isShowing()) {
				popupWeb.reload();
			} else
				webview.reload();
			break;
		case R.id.options:

			startActivity(new Intent(this, Preferences.class));

			break;
		}
		return true;
	}
}
