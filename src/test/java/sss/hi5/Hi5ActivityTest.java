/*
 * Drives Hi5Activity under Robolectric and checks how it loads the site, routes links between the
 * main view, the popup's view and the YouTube app, and handles back, menu and options. Each test
 * starts from a fresh resumed activity, sends links through the main view's own WebViewClient via
 * route, and reads the result with last. RendererWebView backs every WebView, so tests can set the
 * reported progress and see whether loading was stopped.
 */
package sss.hi5;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Hi5ActivityTest.RendererWebView.class)
public class Hi5ActivityTest {

	/** Stands in for the renderer's progress, which Robolectric's WebView always gives as 0. */
	@Implements(WebView.class)
	public static class RendererWebView extends ShadowWebView {
		/**
		 * Defaults to 100 so the activity sees a finished page unless a test lowers it.
		 */
		int progress = 100;
		/**
		 * Set by stopLoading so a test can check that back halted a load.
		 */
		boolean stopped;

		@Implementation
		protected int getProgress() {
			return progress;
		}

		@Implementation
		protected void stopLoading() {
			stopped = true;
		}
	}

	ActivityController<Hi5Activity> controller;
	Hi5Activity activity;

	@Before
	public void start() {
		// setup carries the activity through create, start and resume.
		controller = Robolectric.buildActivity(Hi5Activity.class).setup();
		activity = controller.get();
	}

	boolean route(WebView view, String url) {
		// Calls the client the view was actually given, so the activity's own routing decides.
		return shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url);
	}

	String last(WebView view) {
		// Only the latest load is kept, so each check must follow its route call.
		return shadowOf(view).getLastLoadedUrl();
	}

	@Test
	public void startLoadsTheSiteAndFollowsProgress() {
		assertEquals("http://www.hi5.com/mobile/", last(activity.webview));
		assertTrue(activity.webview.getSettings().getJavaScriptEnabled());
		assertTrue(activity.webview.getSettings().getDomStorageEnabled());
		WebChromeClient chrome = shadowOf(activity.webview).getWebChromeClient();
		// The bar hides at 100 and shows again at 30 with that value, so it tracks both
		// directions.
		chrome.onProgressChanged(activity.webview, 100);
		assertEquals(View.GONE, activity.progressBar.getVisibility());
		chrome.onProgressChanged(activity.webview, 30);
		assertEquals(View.VISIBLE, activity.progressBar.getVisibility());
		assertEquals(30, activity.progressBar.getProgress());
	}

	@Test
	public void routesSitePagesToWeb1AndOthersToThePopup() {
		// Both the m. and bare hi5 hosts stay in the main view without opening the popup.
		assertTrue(route(activity.webview, "http://m.hi5.com/friends"));
		assertTrue(route(activity.webview, "http://hi5.com/home"));
		assertEquals("http://hi5.com/home", last(activity.webview));
		assertFalse(activity.pop.isShowing());

		// Off-site links open the popup and load in popupWeb instead.
		route(activity.webview, "http://nothi5.com/");
		assertTrue(activity.pop.isShowing());
		assertEquals("http://nothi5.com/", last(activity.popupWeb));
		// While the popup shows, this path on the site's own host still goes to popupWeb, and the
		// main view keeps its page.
		route(activity.webview, "http://www.hi5.com/hlpgvvltrsfpfco");
		assertEquals("http://www.hi5.com/hlpgvvltrsfpfco", last(activity.popupWeb));
		// Links routed from inside the popup stay in it.
		route(activity.popupWeb, "http://www.hi5.com/inside");
		assertEquals("http://www.hi5.com/inside", last(activity.popupWeb));
		assertEquals("http://hi5.com/home", last(activity.webview));
	}

	@Test
	public void videoLinksOpenTheYouTubeAppFoundOnResume() {
		// The package is installed between pause and resume so the activity's resume-time lookup
		// finds it.
		controller.pause();
		PackageInfo youtube = new PackageInfo();
		youtube.packageName = "com.google.android.youtube";
		shadowOf(activity.getPackageManager()).installPackage(youtube);
		controller.resume();

		// The v parameter becomes the id and the following &t part is dropped: abc12.
		assertTrue(route(activity.webview, "http://m.youtube.com/watch?v=abc12&t=5"));
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("vnd.youtube:abc12", intent.getDataString());
		assertEquals(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, intent.getFlags());
		route(activity.webview, "http://www.hi5.com/go?u=http%3A%2F%2Fyoutube.com%2Fvideos%2Fxyz9%23t");
		assertEquals("vnd.youtube:xyz9", shadowOf(activity).getNextStartedActivity().getDataString());

		// A YouTube link without a video id starts nothing and goes to the popup.
		route(activity.webview, "http://m.youtube.com/");
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals("http://m.youtube.com/", last(activity.popupWeb));
		// With the youtube option off, even a watch link goes to the popup.
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("youtube", false).commit();
		route(activity.webview, "http://m.youtube.com/watch?v=abc12");
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals("http://m.youtube.com/watch?v=abc12", last(activity.popupWeb));
	}

	@Test
	public void popupShowsItsProgressAndIsBlankedOnDismissal() {
		route(activity.webview, "http://example.com/");
		ProgressBar progress = (ProgressBar) activity.pop.getContentView().findViewById(R.id.progressp);
		shadowOf(activity.popupWeb).getWebChromeClient().onProgressChanged(activity.popupWeb, 40);
		assertEquals(40, progress.getProgress());
		// Dismissal blanks popupWeb and clears its history and cache, so the next popup starts
		// empty.
		activity.pop.dismiss();
		assertEquals("about:blank", last(activity.popupWeb));
		assertTrue(shadowOf(activity.popupWeb).wasClearHistoryCalled());
		assertTrue(shadowOf(activity.popupWeb).wasClearCacheCalled());

		route(activity.webview, "http://example.com/");
		// Destroying the activity with the popup open must leave it closed.
		controller.pause().stop().destroy();
		assertFalse(activity.pop.isShowing());
	}

	@Test
	public void backStopsLoadingThenGoesBackThenAsksToClose() {
		RendererWebView web1 = Shadow.extract(activity.webview);
		// Progress below 100 counts as still loading, so this back press only stops the load.
		web1.progress = 50;
		activity.onBackPressed();
		assertTrue(web1.stopped);
		web1.progress = 100;
		web1.setCanGoBack(true);
		activity.onBackPressed();
		assertEquals(1, web1.getGoBackInvocations());

		route(activity.webview, "http://example.com/");
		// With the popup open, back closes it before touching the main view.
		activity.onBackPressed();
		assertFalse(activity.pop.isShowing());

		web1.setCanGoBack(false);
		// With nothing to stop or go back to, a confirmation dialog appears; its positive button
		// finishes the activity once the main looper runs.
		activity.onBackPressed();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Close application?", shadowOf(dialog).getMessage());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void menuRefreshesTheShownPageAndOpensOptions() {
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		assertEquals("Options", menu.findItem(R.id.options).getTitle());
		// Refresh reloads the view on screen: the main view first, then only popupWeb while the
		// popup shows.
		activity.onOptionsItemSelected(menu.findItem(R.id.refresh));
		assertEquals(1, shadowOf(activity.webview).getReloadInvocations());
		route(activity.webview, "http://example.com/");
		activity.onOptionsItemSelected(menu.findItem(R.id.refresh));
		assertEquals(1, shadowOf(activity.popupWeb).getReloadInvocations());
		assertEquals(1, shadowOf(activity.webview).getReloadInvocations());

		activity.onOptionsItemSelected(menu.findItem(R.id.options));
		assertEquals(Preferences.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void optionsSwitchesStartOnAndTurnThePopupOff() {
		// Both checkboxes start checked; unchecking popup changes the preference the activity
		// reads on its next routing.
		Preferences options = Robolectric.setupActivity(Preferences.class);
		CheckBoxPreference youtube = (CheckBoxPreference) options.findPreference("youtube");
		CheckBoxPreference popup = (CheckBoxPreference) options.findPreference("popup");
		assertTrue(youtube.isChecked());
		assertTrue(popup.isChecked());
		popup.setChecked(false);

		// With the popup off, an off-site link loads in the main view instead.
		route(activity.webview, "http://example.com/");
		assertFalse(activity.pop.isShowing());
		assertEquals("http://example.com/", last(activity.webview));
	}
}
